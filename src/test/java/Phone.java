/*
 * Test helper that runs the MIDlet in headless MicroEmulator and drives its screens from JUnit.
 * start copies the JAD with the rates URL moved to a given port and hands it to the emulator.
 * Every wait goes through waitFor, which polls the current Displayable. Commands are fired through
 * the display for screen commands, or through MainScreen for a field's item commands. Saved
 * settings and translated labels are read from the static Currency.settings and
 * Currency.properties, so they always show the state of the one MIDlet in this JVM.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

/** Test helper: runs the MIDlet in headless MicroEmulator (one start per JVM) and drives its screens. */
public class Phone {

  /* Starts the rates server stand-in on port (0: a free one) with the rates files of folder. */
  static HttpServer serve(int port, String folder) throws Exception {
    // RatesServer binds 127.0.0.1. With port 0 the system picks a free port, which callers read
    // back from getAddress.
    return RatesServer.start(port, new File(folder));
  }

  /* Starts the MIDlet with the README's JAD, pointed at the stand-in on port. */
  static void start(int port, String... emulatorArgs) throws Exception {
    String jad = new String(Files.readAllBytes(Paths.get("stubs/Currency.jad")), "UTF-8");
    Path file = Files.createTempFile("currency", ".jad");
    // Swaps ":8765/" for the real port so that the MIDlet's rates URL reaches the local server. If
    // the JAD lacks that text, it is written unchanged.
    Files.write(file, jad.replace(":8765/", ":" + port + "/").getBytes("UTF-8"));
    List<String> args = new ArrayList<>(Arrays.asList(emulatorArgs));
    // These options go after the caller's own, and the class to run comes last.
    args.addAll(Arrays.asList("--appclassloader", "system", "--propertiesjad", file.toString(), "Currency"));
    Headless.main(args.toArray(new String[0]));
  }

  /* Starts the stand-in with the rates of stubs/, then the MIDlet with its record store in memory. */
  static void startWithStandIn() throws Exception {
    // --rms memory keeps the record store in memory, so each JVM starts with no saved settings.
    start(serve(0, "stubs").getAddress().getPort(), "--rms", "memory");
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static boolean ended() {
    // The tests take a launcher context to mean that the MIDlet has exited.
    return MIDletBridge.getMIDletContext().isLauncher();
  }

  static Displayable waitFor(Predicate<Displayable> shown) throws InterruptedException {
    // Polls every 50 ms for up to 10 seconds. The predicate is only tested on a current screen
    // that is not null.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      Displayable current = display().getCurrent();
      if (current != null && shown.test(current)) {
        return current;
      }
    }
    // The failure message shows the screen that is shown instead, with its title and text.
    throw new AssertionError("not shown; current: " + display().getCurrent().getTitle() + " " + text(display().getCurrent()));
  }

  static Displayable waitTitle(String title) throws InterruptedException {
    return waitFor(d -> title.equals(d.getTitle()));
  }

  static Form mainScreen() throws InterruptedException {
    // Any screen that passes the main-screen test below counts.
    return mainScreen(form -> true);
  }

  /* The main screen once rates are stored: at the first start it shows before the download. */
  static Form mainScreenAfterDownload() throws InterruptedException {
    // The stored rates are read through Currency.settings, so this also waits for the download to
    // be saved.
    return mainScreen(form -> !Currency.settings.getRates().isEmpty());
  }

  static Form mainScreen(Predicate<Form> also) throws InterruptedException {
    // The main screen is recognised as a Form whose first item is a TextField. The size check
    // keeps get(0) in range.
    return (Form) waitFor(d -> d instanceof Form && ((Form) d).size() > 0 && ((Form) d).get(0) instanceof TextField
                               && also.test((Form) d));
  }

  static void skipSplash() throws InterruptedException {
    waitFor(d -> d instanceof SplashCanvas);
    // Pressing key 5 on the splash moves on without waiting for its timer.
    display().keyPressed(Canvas.KEY_NUM5);
  }

  /* Skips the splash, ticks the first-run picker's entries and sets them. */
  static void setUp(int... ticks) throws InterruptedException {
    skipSplash();
    RegionPicker picker = (RegionPicker) waitFor(d -> d instanceof RegionPicker);
    for (int i : ticks) {
      // Indices are ticked in the order given and must exist in the picker.
      picker.setSelectedIndex(i, true);
    }
    fire(lang("set"));
  }

  /* The saved branch record, currency name to code. */
  static Hashtable<?, ?> branch() {
    // The record is stored in the "{name=code, …}" form that parseQuery reads.
    return Currency.parseQuery(Currency.settings.getBranch());
  }

  static String lang(String key) {
    // Reads the current language's properties, so after a language change it returns the new text.
    // An unknown key gives "".
    return Currency.properties.getValue(key);
  }

  static String text(Displayable screen) {
    StringBuilder text = new StringBuilder();
    // Joins the texts of the StringItems in form order, with no separator. A screen that is not a
    // Form gives "".
    for (int i = 0; screen instanceof Form && i < ((Form) screen).size(); i++) {
      if (((Form) screen).get(i) instanceof StringItem) {
        text.append(((StringItem) ((Form) screen).get(i)).getText());
      }
    }
    return text.toString();
  }

  static List<String> commands() {
    List<String> labels = new ArrayList<>();
    // Labels come from the current screen's command UI, in the order the emulator keeps them.
    for (Object ui : display().getCurrentUI().getCommandsUI()) {
      labels.add(((CommandUI) ui).getCommand().getLabel());
    }
    return labels;
  }

  /* Fires a command of the screen shown through the app's listener. */
  static void fire(String label) {
    for (Object ui : display().getCurrentUI().getCommandsUI()) {
      Command command = ((CommandUI) ui).getCommand();
      // The first command with an exactly equal label is sent, with the current screen as its
      // source.
      if (command.getLabel().equals(label)) {
        display().commandAction(command, display().getCurrent());
        return;
      }
    }
    // The failure message lists the labels that were on offer.
    throw new AssertionError("no command " + label + " in " + commands());
  }

  static TextField field(Form screen, String label) {
    for (int i = 0; i < screen.size(); i++) {
      if (screen.get(i).getLabel().equals(label)) {
        return (TextField) screen.get(i);
      }
    }
    throw new AssertionError("no field " + label);
  }

  static List<String> labels(Form screen) {
    List<String> labels = new ArrayList<>();
    for (int i = 0; i < screen.size(); i++) {
      labels.add(screen.get(i).getLabel());
    }
    return labels;
  }

  /**
   * Assumes every item of the screen is a TextField.
   */
  static String[] values(Form screen) {
    String[] values = new String[screen.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = ((TextField) screen.get(i)).getString();
    }
    return values;
  }

  static Command itemCommand(Item item, String label) throws Exception {
    // Item in MIDP has no public way to list its commands, so its private commands field is read
    // through reflection. The result is the first command with an equal label, or null.
    Field commands = Item.class.getDeclaredField("commands");
    commands.setAccessible(true);
    for (Object command : (Vector<?>) commands.get(item)) {
      if (((Command) command).getLabel().equals(label)) {
        return (Command) command;
      }
    }
    return null;
  }

  /* Fires a field's command through its listener, the main screen. */
  static void fire(TextField field, String label) throws Exception {
    Command command = itemCommand(field, label);
    if (command == null) {
      throw new AssertionError("no command " + label + " on " + field.getLabel());
    }
    // Item commands go straight to MainScreen's listener with the field as the item, so only
    // main-screen fields work with this method.
    MainScreen.getInstance().commandAction(command, field);
  }
}
