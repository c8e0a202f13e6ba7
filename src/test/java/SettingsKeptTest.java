/*
 * Checks that the saved settings outlive restarts. Each step runs in a child JVM that shares one
 * home folder, so the file record store carries over, while this JVM runs RatesServer and counts
 * its requests. setup picks two currencies, downloads and switches to German. age restarts,
 * reports the labels and locale, then back-dates the rates time. restart must then download again
 * and show the update info.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Job 12: each step is a start of the MIDlet in a JVM of its own (main below) on one file record
 * store, under a temporary home; the stand-in runs here and counts the downloads.
 */
public class SettingsKeptTest {

  @Test
  public void settingsSurviveRestarts() throws Exception {
    int port = Phone.serve(0, "stubs").getAddress().getPort();
    Path home = Files.createTempDirectory("phone");
    assertEquals("", run(home, port, "setup"));
    assertEquals(1, RatesServer.posts);
    // A start with fresh rates reports German labels and makes no request.
    assertEquals("[Euro, US-Dollar] German", run(home, port, "age"));
    assertEquals(1, RatesServer.posts);
    // The back-dated rates time makes this start download, which is the second request.
    assertEquals("[Euro, US-Dollar] German", run(home, port, "restart"));
    assertEquals(2, RatesServer.posts);
  }

  static String run(Path home, int port, String step) throws Exception {
    // The child runs this class's main with the same class path. user.home points at home, so the
    // file record store is kept there. Its output goes to a file named after the step.
    Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                                       "-cp", System.getProperty("java.class.path"), "SettingsKeptTest",
                                       String.valueOf(port), step)
      .redirectError(ProcessBuilder.Redirect.INHERIT).redirectOutput(home.resolve(step).toFile()).start();
    // A nonzero exit means the step threw an exception.
    assertEquals(step + " failed", 0, child.waitFor());
    // Everything up to and including "RESULT " is dropped, so any emulator output printed before
    // it is ignored.
    return new String(Files.readAllBytes(home.resolve(step)), "UTF-8").replaceAll("(?s).*RESULT ", "").trim();
  }

  /* One start: first-run setup in German, or a restart that reports the main screen. */
  public static void main(String[] args) {
    try {
      System.out.println("RESULT " + step(Integer.parseInt(args[0]), args[1]));
      // The explicit exit code tells the parent whether the step passed.
      System.exit(0);
    } catch (Throwable e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  static String step(int port, String step) throws Exception {
    // --rms file stores the records in files, so they remain for the next start.
    Phone.start(port, "--rms", "file");
    String result = "";
    if (step.equals("setup")) {
      Phone.setUp(0, 1);
      Phone.mainScreenAfterDownload();
      MenuTest.setLanguage(1, "German", "US-Dollar", "Euro");
    } else {
      long began = System.currentTimeMillis();
      Phone.skipSplash();
      if (step.equals("restart")) {
        // When the stored rates are too old, the start downloads and shows successUpdate before
        // the main screen.
        assertEquals(Phone.lang("successUpdate"), Phone.text(Phone.waitTitle(Phone.lang("info"))));
        Phone.fire("Ok");
      }
      Form main = Phone.mainScreen();
      // The TreeSet sorts the labels, so the result does not depend on field order, for example
      // "[Euro, US-Dollar] German".
      result = new TreeSet<>(Phone.labels(main)) + " " + Currency.settings.getLocale();
      if (step.equals("age")) {
        Thread.sleep(500);
        // Sets the rates time cacheMillis plus one minute before this start, so the next start
        // finds the rates expired.
        Currency.settings.setRatesTime(began - Currency.getInstance().cacheMillis - 60000);
      }
    }
    return result;
  }
}
