/*
 * Covers the first setup, the silent first download, update, conversion between each pair of
 * fields, the number warnings, clear and clearAll, and parseNumber, all on one MIDlet. The tests
 * run in name order because a_ performs the setup and stores the main screen in main, which every
 * later test uses. rates holds stubs/main.rates as the server sends it, so the expected values can
 * be worked out here independently of the app's own arithmetic.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2 to 6: setup, download and update of the rates, convert, clear. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RatesTest {
  /**
   * The lines are joined with no separator, just as RatesServer joins them, so the text equals the
   * stored rates.
   */
  static String rates;
  static Form main;

  @BeforeClass
  public static void start() throws Exception {
    rates = String.join("", Files.readAllLines(Paths.get("stubs/main.rates")));
    Phone.startWithStandIn();
  }

  @Test
  public void a_setupDownloadsRatesSilently() throws Exception {
    long began = System.currentTimeMillis();
    // Three ticks give the three fields named below.
    Phone.setUp(0, 1, 2);
    main = Phone.mainScreenAfterDownload();
    assertEquals(new HashSet<>(Arrays.asList("US Dollar", "Euro", "Pound Sterling")), new HashSet<>(Phone.labels(main)));
    Hashtable<?, ?> branch = Phone.branch();
    assertEquals(new HashSet<>(Arrays.asList("USD", "EUR", "GBP")), new HashSet<>(branch.values()));
    // posts is RatesServer's request count: setup must cause exactly one request.
    assertEquals(1, RatesServer.posts);
    assertEquals(rates, Currency.settings.getRates());
    assertTrue(Currency.settings.getRatesTime() >= began);
    // After a pause the main screen is still shown: the first download brings up no info screen.
    Thread.sleep(300);
    assertSame(main, Phone.display().getCurrent());
  }

  @Test
  public void b_updateSaysUpdated() throws Exception {
    Phone.fire(Phone.lang("update"));
    assertEquals(Phone.lang("successUpdate"), Phone.text(Phone.waitTitle(Phone.lang("info"))));
    // The update is the second request.
    assertEquals(2, RatesServer.posts);
    Phone.fire("Ok");
    assertSame(main, Phone.mainScreen());
  }

  @Test
  public void c_convertFromEachField() throws Exception {
    for (String source : new String[] {"US Dollar", "Euro", "Pound Sterling"}) {
      TextField field = Phone.field(main, source);
      field.setString("100");
      Phone.fire(field, Phone.lang("exchange"));
      for (int i = 0; i < main.size(); i++) {
        TextField target = (TextField) main.get(i);
        if (target != field) {
          // The rates are per one US dollar, so the expected value is 100 / source rate × target
          // rate. For example, rates of 2 and 3 give 100 / 2 × 3 = 150. DECIMAL64 keeps 16 digits,
          // and the values are compared as doubles within 1e-9.
          BigDecimal expected = new BigDecimal(100).divide(rate(source), MathContext.DECIMAL64).multiply(rate(target.getLabel()));
          assertEquals(source + " to " + target.getLabel(), expected.doubleValue(), Double.parseDouble(target.getString()), 1e-9);
        }
      }
    }
  }

  @Test
  public void d_convertWarnsOnEmptyOrWrongNumber() throws Exception {
    TextField field = (TextField) main.get(0);
    // An empty field gives enterNumber, and "12a" gives wrongNumber. Each case must return to the
    // same main Form.
    String[][] cases = {{"", "enterNumber"}, {"12a", "wrongNumber"}};
    for (String[] input : cases) {
      field.setString(input[0]);
      Phone.fire(field, Phone.lang("exchange"));
      assertEquals(Phone.lang(input[1]), Phone.text(Phone.waitTitle(Phone.lang("warning"))));
      Phone.fire("Ok");
      assertSame(main, Phone.mainScreen());
    }
  }

  @Test
  public void e_clearAndClearAll() throws Exception {
    for (int i = 0; i < main.size(); i++) {
      ((TextField) main.get(i)).setString("5");
    }
    // clear empties only its own field, while clearAll empties every field. The values are read in
    // form order.
    Phone.fire((TextField) main.get(1), Phone.lang("clear"));
    assertEquals(Arrays.asList("5", "", "5"), Arrays.asList(Phone.values(main)));
    Phone.fire((TextField) main.get(0), Phone.lang("clearAll"));
    assertEquals(Arrays.asList("", "", ""), Arrays.asList(Phone.values(main)));
  }

  @Test
  public void f_parseNumber() {
    MainScreen screen = MainScreen.getInstance();
    assertTrue(screen.parseNumber("12.34").isEqualTo(new Decimal(1234, -2)));
    assertTrue(screen.parseNumber("7").isEqualTo(new Decimal(7)));
    // A leading "." and a minus sign are accepted. The three inputs below must throw
    // NumberFormatException.
    assertTrue(screen.parseNumber(".5").isEqualTo(new Decimal(5, -1)));
    assertTrue(screen.parseNumber("-2.5").isEqualTo(new Decimal(-25, -1)));
    for (String wrong : new String[] {"12a", "", "1.2.3"}) {
      try {
        screen.parseNumber(wrong);
        throw new AssertionError(wrong + " was read as a number");
      } catch (NumberFormatException expected) {
      }
    }
  }

  /* The rate of a currency of the main screen, read from the stand-in's rates file. */
  static BigDecimal rate(String label) {
    String code = (String) Phone.branch().get(label);
    // Skips past "CODE= " and reads up to the next ';'. For example, "EUR= 0.9;" gives 0.9.
    int start = rates.indexOf(code + "= ") + code.length() + 2;
    return new BigDecimal(rates.substring(start, rates.indexOf(';', start)));
  }
}
