/*
 * Drives the running MIDlet through adding currencies to the main screen and removing them again.
 * The tests run in name order because each one starts from the screen and the saved branch that
 * the one before left behind: the screen grows from 2 fields to 3, 4 and 5, then shrinks back to
 * 2. openPicker and add are the shared steps: open the picker through the first field's
 * addCurrency command, then select a named entry, fire add and wait for the expected field count.
 * Each result is checked on the screen and in Phone.branch, the saved name-to-code record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7 and 8: add a currency from the frequently used list or a region's, remove one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddRemoveTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.startWithStandIn();
    // Entries 0 and 1 of the first-run picker give the two fields that every later count starts
    // from.
    Phone.setUp(0, 1);
    // Waits until rates are stored, so the conversion in b_ has rates to use.
    Phone.mainScreenAfterDownload();
  }

  /**
   * The addCurrency command belongs to the first field rather than to the screen, so it is fired
   * through that item's listener. The cast holds because Phone.mainScreen only accepts forms whose
   * item 0 is a TextField.
   */
  static RegionPicker openPicker(Form main) throws Exception {
    Phone.fire((TextField) main.get(0), Phone.lang("addCurrency"));
    return (RegionPicker) Phone.waitFor(d -> d instanceof RegionPicker);
  }

  /**
   * Selects each entry whose text equals name. If no entry matches, nothing is added and the wait
   * below fails after 10 seconds.
   */
  static Form add(List list, String name, int fields) throws Exception {
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(name)) {
        list.setSelectedIndex(i, true);
      }
    }
    Phone.fire(Phone.lang("add"));
    // fields must be the size after the add. For example, the first add here goes from 2 to 3.
    return Phone.mainScreen(screen -> screen.size() == fields);
  }

  @Test
  public void a_addFromFrequentlyUsed() throws Exception {
    RegionPicker picker = openPicker(Phone.mainScreen());
    assertEquals(Phone.lang("addCurrency"), picker.getTitle());
    Form main = add(picker, "Pound Sterling", 3);
    Phone.field(main, "Pound Sterling");
    assertEquals("GBP", Phone.branch().get("Pound Sterling"));

    // Entry 1 was ticked at setup, so the test expects that adding it again is refused with a
    // setContain warning.
    picker = openPicker(main);
    picker.setSelectedIndex(1, true);
    Phone.fire(Phone.lang("add"));
    assertEquals(Phone.lang("setContain"), Phone.text(Phone.waitTitle(Phone.lang("warning"))));
    Phone.fire("Ok");
    // Ok must return to the very same picker object, and back must return to the unchanged main
    // Form.
    assertSame(picker, Phone.waitFor(d -> d instanceof RegionPicker));
    Phone.fire(Phone.lang("back"));
    assertSame(main, Phone.mainScreen());
  }

  @Test
  public void b_addFromRegionConvertsWithItsRate() throws Exception {
    RegionPicker picker = openPicker(Phone.mainScreen());
    // The more, select and back steps must retrace to the same regions list and picker objects,
    // not to rebuilt ones.
    Phone.fire(Phone.lang("more"));
    List regions = (List) Phone.waitTitle(Phone.lang("regions"));
    regions.setSelectedIndex(0, true);
    Phone.fire(Phone.lang("select"));
    Phone.waitTitle(Phone.lang("region") + ": Europe");
    Phone.fire(Phone.lang("back"));
    assertSame(regions, Phone.waitTitle(Phone.lang("regions")));
    Phone.fire(Phone.lang("back"));
    assertSame(picker, Phone.waitFor(d -> d instanceof RegionPicker));

    Phone.fire(Phone.lang("more"));
    ((List) Phone.waitTitle(Phone.lang("regions"))).setSelectedIndex(0, true);
    Phone.fire(Phone.lang("select"));
    // The second walk adds Polish Zloty from the Europe region list, which takes the screen from 3
    // fields to 4.
    Form main = add((List) Phone.waitTitle(Phone.lang("region") + ": Europe"), "Polish Zloty", 4);
    assertEquals("PLN", Phone.branch().get("Polish Zloty"));
    TextField dollar = Phone.field(main, "US Dollar");
    dollar.setString("100");
    // Conversion starts from 100 in the US Dollar field. The expected texts are what the rates in
    // stubs/main.rates give for that amount.
    Phone.fire(dollar, Phone.lang("exchange"));
    assertEquals("364", Phone.field(main, "Polish Zloty").getString());
    assertEquals("75", Phone.field(main, "Pound Sterling").getString());
  }

  @Test
  public void c_addNotOfferedAtFive() throws Exception {
    Form main = Phone.mainScreen();
    // At 4 fields the first field still offers addCurrency. After the fifth add, none of the five
    // fields may offer it.
    assertNotNull(Phone.itemCommand(main.get(0), Phone.lang("addCurrency")));
    main = add(openPicker(main), "Swiss Franc", 5);
    for (int i = 0; i < main.size(); i++) {
      assertNull(Phone.itemCommand(main.get(i), Phone.lang("addCurrency")));
    }
  }

  @Test
  public void d_removeDownToTwo() throws Exception {
    // The loop passes through fields = 5, 4 and 3, removing the first field each time and leaving
    // 4, 3 and then 2.
    for (int fields = 5; fields > 2; fields--) {
      TextField field = (TextField) Phone.mainScreen().get(0);
      Phone.fire(field, Phone.lang("remCurrency"));
      // Copied into a local that the lambda can capture.
      int left = fields - 1;
      Phone.mainScreen(screen -> screen.size() == left);
      assertEquals(left, Phone.branch().size());
      // field still holds the removed item, so its label can be checked against the saved branch.
      assertFalse(Phone.branch().containsKey(field.getLabel()));
    }
    // A removal at 2 fields must be refused with can'tRemove, and the branch must stay at 2.
    Phone.fire((TextField) Phone.mainScreen().get(0), Phone.lang("remCurrency"));
    assertEquals(Phone.lang("can'tRemove"), Phone.text(Phone.waitTitle(Phone.lang("warning"))));
    assertEquals(2, Phone.branch().size());
  }
}
