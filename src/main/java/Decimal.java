/** Class responsible for storing currencies in fixed
 *  point decimal format, allowing arithmetic operations
 *  without floating point types.
 */
public class Decimal {
  /* The final value type. Defines float precision. */
  public long mantissa;
  /* Exponent, defines multiplier. */
  public long exponent;
  /* Nan value of this class. Is returned on division by zero. */
  private static final Decimal NAN = new Decimal(Long.MIN_VALUE, Long.MIN_VALUE);
  /* Zero value of this class. */
  private static final Decimal ZERO = new Decimal();
  /* Identity element for multiplication. */
  private static final Decimal ONE = new Decimal(1);
  /* Used to avoid arithmetic overflow. */
  private long limit = 92233720368547758L;
  
  /* Default constructor. Sets exponent and mantissa to 0. */
  public Decimal() {
    exponent = 0;
    mantissa = 0;
  }

  /* Initializes a new decimal with value specified by mantissa. */
  public Decimal(long mantissa) {
    this.mantissa = mantissa;
    this.exponent = 0;
  }
  
  /* Public constructor allowing to set both parts of decimal manually. */
  public Decimal(long mantissa, long exponent) {
    this.mantissa = mantissa;
    // Zero is kept with exponent 0, so every zero has a single representation.
    if (this.mantissa == 0) {
      this.exponent = 0;
    } else {
      this.exponent = exponent;
    }
  }

  /* Copy constructor that initializes decimal value
   * by copying parameters of another object.
   */
  public Decimal(Decimal decimal) {
    this.mantissa = decimal.mantissa;
    if (this.mantissa == 0) {
      this.exponent = 0;
    } else {
      this.exponent = decimal.exponent;
    }
  }

  /* Checks this object for being NAN by testing both
   * mantissa and exponent against the components
   * of the constant.
   */
  public boolean isNaN() {
    return mantissa == NAN.mantissa && exponent == NAN.exponent;
  }
 
  /* Formats decimal as a plain decimal string. */
  public String toString() {
    if (isNaN()) {
      return "NaN";
    }

    // Normalizing changes this object itself and not a copy. For example, 1200e-2 becomes 12e0.
    normalize();

    String result = Long.toString(mantissa);
    int decimalPlace = result.length();
    boolean isNegative = false;
    
    if (mantissa < 0) {
      isNegative = true;
      result = result.substring(1, decimalPlace);
      decimalPlace -= 1;
    }
    
    StringBuffer buffer = new StringBuffer();
    
    if (exponent < 0) {
      /* Number of digits after the radix point. */
      int offset = (int) Math.abs(exponent);
      
      /* Placing the radix point. */
      if (offset < decimalPlace) {
        buffer.append(result.substring(0, decimalPlace - offset));
        buffer.append('.');
        buffer.append(result.substring(decimalPlace - offset));
      } else {
        buffer.append(result);
        for (int i = 0; i < offset - decimalPlace; ++i) {
          buffer.insert(0, '0');
        }
        buffer.insert(0, "0.");
      }
    } else {
      buffer.append(result);
      for (int i = 0; i < exponent; ++i) {
        buffer.append('0');
      }
    }

    result = buffer.toString();
    if (isNegative) {
      result = new StringBuffer().append('-').append(result).toString();
    }
    return result;
  }
  
  /* Multiplies this number by other. Mantissas are scaled down
   * (in place) until their product can't overflow.
   */
  public Decimal multiply(Decimal other) {
    // Comparing with zero first also keeps the later division by a mantissa from dividing by zero.
    if (other.isEqualTo(ZERO) || isEqualTo(ZERO)) {
      return new Decimal(ZERO);
    }
    if (other.isEqualTo(ONE)) {
      return new Decimal(this);
    }

    boolean negativeThis = mantissa < 0;
    // The signs are removed in place on both this and other and restored afterwards. Any digits
    // dropped while scaling stay lost in both objects.
    if (negativeThis)
      this.mantissa = -mantissa;
    boolean negativeOther = other.mantissa < 0;
    if (negativeOther)
      other.mantissa = -other.mantissa;
    
    while (true) {
      if (other.mantissa > mantissa) {
        // The larger mantissa is divided by 10 until the product fits in a long, and each step
        // increases its exponent by one. For example, with 10^10 and 10^10, the loop keeps going
        // until the product is no more than Long.MAX_VALUE.
        if (Long.MAX_VALUE / mantissa < other.mantissa) {
          other.mantissa /= 10;
          other.exponent += 1;
        } else {
          break;
        }
      } else {
        if (Long.MAX_VALUE / other.mantissa < mantissa) {
          mantissa /= 10;
          exponent += 1;
        } else {
          break;
        }
      }
    }
    
    if (negativeThis) {
      mantissa = -mantissa;
    }
    if (negativeOther) {
      other.mantissa = -other.mantissa;
    }
    
    long exponent = this.exponent + other.exponent; 
    long mantissa = this.mantissa * other.mantissa;
    
    return new Decimal(mantissa, exponent);
  }

  /* Long division producing one digit per step until
   * the remainder is zero or the result would overflow.
   */
  public Decimal divide(Decimal other) {
    if (other.isEqualTo(ONE)) {
      return new Decimal(this);
    }
    // Each digit step scales the dividend by 10 and lowers I, so the result value is result ×
    // 10^(I−J).
    long I = exponent, J = other.exponent;
    long divisor = other.mantissa;
    if (divisor == 0) {
      return new Decimal(NAN);
    }
    long dividend = mantissa;
    if (dividend == 0) {
      return new Decimal(ZERO);
    }

    long result = 0;
    while (true) {
      result += dividend / divisor;
      dividend = dividend % divisor;

      // The loop stops on an exact quotient or once one more digit would overflow. For example,
      // 1/3 yields about eighteen 3s before it stops.
      if (dividend == 0 ||
          Math.abs(result) > (Long.MAX_VALUE / 10)) {
        break;
      } else if (Math.abs(dividend) > (Long.MAX_VALUE / 10)) {
        divisor /= 10;
        J += 1;
      } else {
        dividend *= 10;
        I -= 1;
      }

      result *= 10;
    }

    // For example, 10e0 / 2e0 gives result 5 with I−J equal to 0, so the output is 5.
    Decimal output = new Decimal(result, I - J);
    output.normalize();

    return output;
  }
  
  /* Shifts radix point to decrease the mantissa without
   * loss of information and drop extra zeroes from right.
   */
  public void normalize() {
    if (mantissa == 0) {
      return;
    } else if (mantissa % 10 == 0) {
      mantissa /= 10;
      exponent += 1;
      normalize();
    }
  }
  
  /* Computes whether this object has the same value as other. */
  public boolean isEqualTo(Decimal decimal) {
    long I = exponent, J = decimal.exponent;
    long m1 = mantissa, m2 = decimal.mantissa;
    if ((m1 == 0 && m2 == 0) ||
        (m1 == m2 && I == J)) {
      return true;
    }

    // Exponents that differ by more than 20 are reported as unequal without any scaling, even when
    // both values are tiny.
    if (Math.abs(I - J) > 20) {
      return false;
    }

    while (I != J) {
      if (I > J) {
        // The smaller-exponent side is scaled up while this stays safe. Otherwise the other side
        // is scaled down, which can drop digits and make the comparison approximate.
        if (Math.abs(m1) < limit) {
          m1 *= 10;
          I -= 1;
        } else {
          m2 /= 10;
          J += 1;
        }
      } else if (I < J) {
        if (Math.abs(m2) < limit) {
          m2 *= 10;
          J -= 1;
        } else {
          m1 /= 10;
          I += 1;
        }
      }
    }

    return m1 == m2;
  }
}
