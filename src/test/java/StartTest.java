/*
 * Tests the first start up to the first-run picker on one MIDlet with an empty in-memory store, in
 * name order. Setup is never completed, so the picker stays current for every test until
 * d_exitAsks ends the MIDlet. The tests cover the splash and its timing, the rule that setup needs
 * two to five currencies, how the settings records start out, how the locale is chosen, and the
 * exit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2 up to the first download: start, the first-run picker's rules, and its Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.startWithStandIn();
  }

  @Test
  public void a_splashWithLogoThenFirstRunPicker() throws Exception {
    SplashCanvas splash = (SplashCanvas) Phone.waitFor(d -> d instanceof SplashCanvas);
    // The splash's private image field is read through reflection and must be loaded.
    Field image = SplashCanvas.class.getDeclaredField("image");
    image.setAccessible(true);
    assertNotNull(image.get(splash));
    long shown = System.currentTimeMillis();
    RegionPicker picker = (RegionPicker) Phone.waitFor(d -> d instanceof RegionPicker);
    // The picker must appear more than 2 seconds after the splash was first seen.
    assertTrue(System.currentTimeMillis() - shown > 2000);
    assertEquals(Phone.lang("setCurrency"), picker.getTitle());
    String[] items = new String[picker.size()];
    for (int i = 0; i < items.length; i++) {
      items[i] = picker.getString(i);
    }
    // The picker's entries must be the keys of regions/english/Often, in the same order.
    assertEquals(Arrays.asList(new PropertiesLoader("regions/english/Often").getKeys()), Arrays.asList(items));

    // Pausing and starting again must keep the same picker current instead of starting over.
    Currency.getInstance().pauseApp();
    Currency.getInstance().startApp();
    Thread.sleep(300);
    assertSame(picker, Phone.display().getCurrent());
  }

  @Test
  public void b_setupWantsTwoToFiveCurrencies() throws Exception {
    List picker = (List) Phone.waitFor(d -> d instanceof RegionPicker);
    picker.setSelectedIndex(0, true);
    Phone.fire(Phone.lang("set"));
    // A single tick is refused with mustSelect1, and Ok is the only command offered.
    assertEquals(Phone.lang("mustSelect1"), Phone.text(Phone.waitTitle(Phone.lang("warning"))));
    assertEquals(Arrays.asList("Ok"), Phone.commands());
    Phone.fire("Ok");
    assertSame(picker, Phone.waitFor(d -> d instanceof RegionPicker));

    // Together with entry 0, this ticks six entries, which is refused with mustSelect2.
    for (int i = 1; i < 6; i++) {
      picker.setSelectedIndex(i, true);
    }
    Phone.fire(Phone.lang("set"));
    assertEquals(Phone.lang("mustSelect2"), Phone.text(Phone.waitTitle(Phone.lang("warning"))));
    Phone.fire("Ok");
    assertSame(picker, Phone.waitFor(d -> d instanceof RegionPicker));
    // Both refused sets leave the branch record empty.
    assertTrue(Currency.settings.isBranchEmpty());
  }

  @Test
  public void c_settingsRecordsAndLocale() {
    // Records 1 (branch) and 2 (locale) exist since the start; record 4 is written before 3.
    Currency.settings.setRatesTime(42);
    assertEquals(42, Currency.settings.getRatesTime());
    assertEquals("", Currency.settings.getRates());
    assertEquals("", Currency.settings.getBranch());

    // de-DE maps to German and ru to Russian, while fr-FR and "" fall back to English.
    String[][] cases = {{"de-DE", "German"}, {"ru", "Russian"}, {"fr-FR", "English"}, {"", "English"}};
    for (String[] locale : cases) {
      System.setProperty("microedition.locale", locale[0]);
      // setLocale("") makes the next read derive the locale from microedition.locale.
      Currency.settings.setLocale("");
      assertEquals(locale[1], Currency.settings.getLocale());
      // Changing the property afterwards must not change the result, so the derived locale is kept
      // rather than read again.
      System.setProperty("microedition.locale", "xx");
      assertEquals(locale[1], Currency.settings.getLocale());
    }
  }

  @Test
  public void d_exitAsks() throws Exception {
    RegionPicker picker = (RegionPicker) Phone.waitFor(d -> d instanceof RegionPicker);
    Phone.fire(Phone.lang("exit"));
    assertEquals(Phone.lang("exitApp"), Phone.text(Phone.waitFor(d -> d != picker)));
    // no returns to the same picker and keeps the MIDlet running, while yes ends it.
    Phone.fire(Phone.lang("no"));
    assertSame(picker, Phone.waitFor(d -> d instanceof RegionPicker));
    assertFalse(Phone.ended());
    Phone.fire(Phone.lang("exit"));
    Phone.waitFor(d -> d != picker);
    Phone.fire(Phone.lang("yes"));
    assertTrue(Phone.ended());
  }
}
