/*
 * Tests the main screen's language, about and exit commands on one MIDlet, set up with picker
 * entries 0 and 1 and with rates downloaded. setLanguage changes the language through LanguageForm
 * and checks that the main screen is rebuilt with translated names while the currency codes stay
 * as they are. Name order makes c_exitAsks run last, which matters because its final step ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9 to 11: Language, About and Exit from the main screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.startWithStandIn();
    Phone.setUp(0, 1);
    Phone.mainScreenAfterDownload();
  }

  /**
   * index is the LanguageForm choice to select, code is the locale name expected in the settings,
   * and names are the expected field labels in that language. SettingsKeptTest reuses this method.
   */
  static Form setLanguage(int index, String code, String... names) throws Exception {
    Form old = Phone.mainScreen();
    Phone.fire(Phone.lang("setLanguage"));
    Form form = (Form) Phone.waitFor(d -> d instanceof LanguageForm);
    ((ChoiceGroup) form.get(0)).setSelectedIndex(index, true);
    Phone.fire(Phone.lang("set"));
    // The wait asks for a Form other than the old one, so a language change must replace the main
    // screen, not relabel it.
    Form main = Phone.mainScreen(screen -> screen != old);
    assertEquals(new HashSet<>(Arrays.asList(names)), new HashSet<>(Phone.labels(main)));
    Hashtable<?, ?> branch = Phone.branch();
    assertEquals(new HashSet<>(Arrays.asList(names)), branch.keySet());
    // Only the names are translated: the stored codes stay USD and EUR.
    assertEquals(new HashSet<>(Arrays.asList("USD", "EUR")), new HashSet<>(branch.values()));
    assertEquals(code, Currency.settings.getLocale());
    return main;
  }

  @Test
  public void a_languageRebuildsTheMainScreen() throws Exception {
    setLanguage(1, "German", "US-Dollar", "Euro");
    // The command list is read from the newly shown screen, so it checks the new language's
    // labels.
    assertTrue(Phone.commands().contains("Kurse aktualisieren"));
    Form main = setLanguage(2, "Russian", "Доллар США", "Евро");
    assertTrue(Phone.commands().contains("Обновить курсы"));

    // Fired by their literal Russian labels. Backing out of LanguageForm without set must leave
    // the same main Form shown.
    Phone.fire("Язык");
    Phone.waitFor(d -> d instanceof LanguageForm);
    Phone.fire("Назад");
    assertSame(main, Phone.mainScreen());
  }

  @Test
  public void b_aboutShowsNameAndVersion() throws Exception {
    Form main = Phone.mainScreen();
    String jad = new String(Files.readAllBytes(Paths.get("stubs/Currency.jad")), "UTF-8");
    // (?s) lets .* span lines, and the group takes the non-blank run after MIDlet-Version. If the
    // attribute is missing, the whole file text is kept and the check below fails.
    String version = jad.replaceAll("(?s).*MIDlet-Version: *([^\\s]+).*", "$1");
    Phone.fire(Phone.lang("about"));
    String text = Phone.text(Phone.waitTitle(Phone.lang("about")));
    // The shown text is passed as the failure message.
    assertTrue(text, text.contains("Currency+") && text.contains(Phone.lang("version") + " " + version));
    Phone.fire("Ok");
    assertSame(main, Phone.mainScreen());
  }

  @Test
  public void c_exitAsks() throws Exception {
    Form main = Phone.mainScreen();
    Phone.fire(Phone.lang("exit"));
    // Any screen other than main will do. Its text must be exitApp.
    assertEquals(Phone.lang("exitApp"), Phone.text(Phone.waitFor(d -> d != main)));
    Phone.fire(Phone.lang("no"));
    assertSame(main, Phone.mainScreen());
    // no keeps the MIDlet running, while yes must end it.
    assertFalse(Phone.ended());
    Phone.fire(Phone.lang("exit"));
    Phone.waitFor(d -> d != main);
    Phone.fire(Phone.lang("yes"));
    assertTrue(Phone.ended());
  }
}
