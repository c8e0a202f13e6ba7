import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** Class responsible for main application operations
 *  such as loading of application and user settings,
 *  displaying the next screen and storing currency branch.
 */
public class Currency extends MIDlet {
  private static Currency instance = null; // instance of application
  private Display display = null; // application display
  /* Helper class for fetching exchange rates. */
  private ResponseFetcher rateService = null;
  /* Grace period before requesting updated exchange rates. */
  public final long cacheMillis = 1000 * 60 * 60 * 24;
  /* Handler for saving and restoring persistent user settings. */
  public static SettingsStore settings = SettingsStore.getInstance();
  /* Abstraction for loading locale-specific strings from storage. */
  public static PropertiesLoader properties = null;

  /* Constructor. Initializes internal references. */
  public Currency() {
    instance = this;
    display = Display.getDisplay(instance);
    properties = new PropertiesLoader(settings.getLocale());
  }

  /* Delegates control to splash screen when the application starts. */
  public void startApp() {
    // On resume after a pause the current screen is kept, and the splash is shown only on the
    // first start.
    Displayable old = Display.getDisplay(instance).getCurrent();
    if (old == null) {
      showSplash();
    } else {
      Display.getDisplay(instance).setCurrent(old);
    }
  }

  /* Dummy method. */
  public void pauseApp() {
  }

  /* Dummy method. */
  public void destroyApp(boolean unconditional) {
  }
  
  /* Getter for display as singleton. */
  public static Display getDisplay() {
    return instance.display;
  }
  
  /* Getter for rate fetcher; a new one is created when the old one has stopped. */
  public ResponseFetcher getRateService() {
    // A stopped fetcher is replaced rather than reused, so every request after a stop gets a fresh
    // instance.
    if (rateService == null || rateService.isStopped()) {
      rateService = new ResponseFetcher();
    }
    return rateService;
  }
  
  /* Application name getter. */
  public static String getAppName() {
    return "Currency+";
  }
  
  /* Getter for application. */
  public static Currency getInstance() {
    // The MIDlet constructor also assigns instance, so this branch only runs before the platform
    // has created the application.
    if (instance == null) {
      instance = new Currency();
    }
    return instance;
  }
  
  /* Terminates application. */
  public void exit() {
    destroyApp(false);
    notifyDestroyed();
  }

  /* Parses a string of the form {key=value, key=value}
   * into a table of currencies.
   */
  public static Hashtable parseQuery(String query) {
    Hashtable currencies = new Hashtable();
    StringBuffer buffer = new StringBuffer();
    // The outer brace pair is dropped and a trailing comma is added so that the last pair is
    // closed like all the others. An input shorter than two characters throws, and "{}" yields ","
    // with no '=' in it, which also throws.
    buffer.append(query.substring(1, query.length() - 1)).append(',');
    query = buffer.toString();
    int comma, start = 0;
    for (comma = query.indexOf(','); comma != -1;
         start = comma + 2, comma = query.indexOf(',', comma + 1)) {
      String pair = query.substring(start, comma);
      int equals = pair.indexOf('=');
      // Only the first '=' splits a pair, so a value may itself contain '='. A pair without '='
      // throws StringIndexOutOfBoundsException.
      currencies.put(pair.substring(0, equals),
                     pair.substring(equals + 1, pair.length()));
    }
    return currencies;
  }

  /* Shows the splash screen. */
  private void showSplash() {
    Display.getDisplay(instance).setCurrent(new SplashCanvas());
  }

  /* Provides access to main screen of application. */
  public void openMainScreen() {
    // With no saved currency branch the user has to choose a region first; otherwise the main
    // screen checks its rates on startup.
    if (settings.isBranchEmpty()) {
      Display.getDisplay(instance).
        setCurrent(new RegionPicker(properties.getValue("setCurrency"),
                                    2, false));
    } else {
      MainScreen.getInstance().refresh(true);
    }
  }
}
