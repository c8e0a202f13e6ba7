/*
 * Checks, without a running MIDlet, the parts that the screens rest on: every getValue key has
 * text in each language file, PropertiesLoader reads its file format, Decimal does its arithmetic,
 * and Currency.parseQuery reads back the form that Hashtable.toString writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The parts that the jobs rest on and that need no running MIDlet. */
public class PartsTest {

  @Test
  public void everyLanguageFileHoldsEveryKeyTheCodeReads() throws Exception {
    // Captures only string-literal first arguments of getValue calls. A key built at run time is
    // not seen.
    Pattern call = Pattern.compile("getValue\\s*\\(\\s*\"([^\"]+)\"");
    int keys = 0;
    // listFiles reads only the top level of src/main/java and does not look into subfolders.
    for (File source : new File("src/main/java").listFiles()) {
      Matcher matcher = call.matcher(new String(Files.readAllBytes(source.toPath()), "UTF-8"));
      while (matcher.find()) {
        // Each call is counted, so a key read in two places counts twice.
        keys++;
        for (String language : new String[] {"English", "German", "Russian"}) {
          assertFalse(language + " lacks " + matcher.group(1),
                      new PropertiesLoader(language).getValue(matcher.group(1)).isEmpty());
        }
      }
    }
    // Without a floor, a pattern that matched nothing would let this test pass with no checks at
    // all.
    assertTrue(keys >= 42);
  }

  @Test
  public void propertiesLoaderReadsTheFileFormat() {
    PropertiesLoader loader = new PropertiesLoader("loader");
    // The escape sequences in the test file must come out as the characters given here.
    assertEquals("\u00dcber \u0420\u0443", loader.getValue("escaped"));
    // A skipped entry reads as empty, just like an unknown key.
    assertEquals("", loader.getValue("skipped"));
    // Only the first "=" on a line splits key from value, so the value keeps its own "=".
    assertEquals("a=b", loader.getValue("plain"));
    assertEquals("end", loader.getValue("last"));
    assertEquals("", loader.getValue("unknown"));
    // getKey is the reverse lookup, from a value to its key.
    assertEquals("plain", loader.getKey("a=b"));
  }

  @Test
  public void decimalArithmetic() {
    String third = new Decimal(1).divide(new Decimal(3)).toString();
    // 1/3 is allowed 17 to 19 threes, so the test does not pin the exact precision.
    assertTrue(third, third.matches("0\\.3{17,19}"));
    assertTrue(new Decimal(10).divide(new Decimal(0)).isNaN());
    // Division by zero yields NaN, which prints as "NaN", instead of throwing.
    assertEquals("NaN", new Decimal(10).divide(new Decimal(0)).toString());
    assertEquals("-0.25", new Decimal(-1).divide(new Decimal(4)).toString());
    // Decimal(5, -1) is 5 × 10^-1 = 0.5, and -6 × 0.5 = -3.
    assertEquals("-3", new Decimal(-6).multiply(new Decimal(5, -1)).toString());
    // 100 / 0.86 = 116.27906976744186046…: the result keeps 19 significant digits and drops the
    // 20th, a 6, without rounding up.
    assertEquals("116.2790697674418604", new Decimal(100).divide(new Decimal(86, -2)).toString());
    assertEquals("0", new Decimal(7).multiply(new Decimal()).toString());
    assertEquals("0.005", new Decimal(5, -3).toString());
    // The exponent is a power of ten: 12 × 10^3 = 12000.
    assertEquals("12000", new Decimal(12, 3).toString());
    // isEqualTo compares values across exponents: 1200 × 10^-2 equals 12.
    assertTrue(new Decimal(1200, -2).isEqualTo(new Decimal(12)));
    assertTrue(new Decimal(5, -1).isEqualTo(new Decimal(50, -2)));
    assertFalse(new Decimal(5, -1).isEqualTo(new Decimal(51, -2)));
  }

  @Test
  public void parseQueryReadsBackHashtableToString() {
    Hashtable<String, String> branch = new Hashtable<>();
    branch.put("US Dollar", "USD");
    branch.put("Pound Sterling", "GBP");
    branch.put("Euro", "EUR");
    // The round trip must hold for the "{k=v, k=v}" text that Hashtable.toString writes.
    assertEquals(branch, Currency.parseQuery(branch.toString()));
    // Only the first "=" splits, so the value keeps "b=c".
    assertEquals("b=c", Currency.parseQuery("{a=b=c}").get("a"));
  }
}
