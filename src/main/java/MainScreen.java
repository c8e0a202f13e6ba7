import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/** Class responsible for drawing and managing main view
 *  of the application.
 */
public class MainScreen implements CommandListener, ItemCommandListener {
  private static MainScreen instance = null; // single instance of class
  /* Exchange digital string to available rates. */
  private Command exchangeCommand = null; 
  /* Update rates. */
  private Command updateCommand = null;
  /* Clears the selected field. */
  private Command clearCommand = null;
  /* Clears all fields. */
  private Command clearAllCommand = null;
  /* Adds a currency. */
  private Command addCommand = null;
  /* Removes the selected currency. */
  private Command removeCommand = null;
  /* Setter for runtime language. */
  private Command languageCommand = null;
  /* Displays plain-text description of application. */
  private Command aboutCommand = null;
  /* Program shutdown. */
  private Command exitCommand = null;
  /** Two commands for handling confirmation dialog. */
  private Command yesCommand = null;
  private Command noCommand = null;
  private static String rates = ""; // saved exchange rate data
  private Hashtable currencies = null; // hash map of selected currencies
  private Form form = null; // main screen form
  
  /* Constructor. Sets application as listener and reads settings. */
  private MainScreen() {
    instance = this;
    // The saved branch must be in Hashtable.toString() form, because parseQuery reads it back.
    currencies = Currency.parseQuery(Currency.settings.getBranch());
    // Setting the currencies rebuilds all commands and the form and then shows the form, so any
    // text typed into the fields is lost.
    setCurrencies(currencies);
  }
  
  /* Sets currencies for display and in controller for conversions. */
  public void setCurrencies(Hashtable currencies) {
    this.currencies = currencies;
    exchangeCommand =
      new Command(Currency.properties.getValue("exchange"),
                  Command.STOP, 1);
    clearCommand =
      new Command(Currency.properties.getValue("clear"),
                  Command.SCREEN, 2);
    clearAllCommand =
      new Command(Currency.properties.getValue("clearAll"),
                  Command.SCREEN, 5);
    addCommand =
      new Command(Currency.properties.getValue("addCurrency"),
                  Command.SCREEN, 6);
    removeCommand =
      new Command(Currency.properties.getValue("remCurrency"),
                  Command.SCREEN, 10);
    updateCommand = 
      new Command(Currency.properties.getValue("update"),
                  Command.SCREEN, 15);
    languageCommand =
      new Command(Currency.properties.getValue("setLanguage"),
                  Command.SCREEN, 20);
    aboutCommand =
      new Command(Currency.properties.getValue("about"),
                  Command.SCREEN, 30);
    exitCommand =
      new Command(Currency.properties.getValue("exit"),
                  Command.SCREEN, 50);
    Enumeration elements = currencies.keys();
    TextField[] fields = new TextField[currencies.size()];
    int current = 0;
    while (elements.hasMoreElements()) {
      String name = (String) elements.nextElement();
      TextField field =
        new TextField(name, "", 15, TextField.ANY);
      field.setInitialInputMode("IS_LATIN_DIGITS");
      field.addCommand(exchangeCommand);
      field.addCommand(clearCommand);
      field.addCommand(clearAllCommand);
      // Add is offered only while fewer than five currencies are shown.
      if (currencies.size() < 5) {
        field.addCommand(addCommand);
      }
      field.addCommand(removeCommand);
      // The listener is instance and not this. Inside the constructor both refer to the same
      // object, because instance is assigned first.
      field.setItemCommandListener(instance);
      fields[current++] = field;
    }
    form = new Form(Currency.getAppName(), fields);
    form.addCommand(updateCommand);
    form.addCommand(languageCommand);
    form.addCommand(aboutCommand);
    form.addCommand(exitCommand);
    form.setCommandListener(instance);
    Currency.getDisplay().setCurrent(form);
  }
  
  /* Handles user selections in menus. */
  public void commandAction(Command command, Displayable displayable) {
    if (command == updateCommand) {
      fetchRates();
    } else if (command == languageCommand) {
      Currency.getDisplay().setCurrent(new LanguageForm());
    } else if (command == aboutCommand) {
      String message = new StringBuffer().append(Currency.getAppName())
                                         .append(" ").append("\n\n")
                                         .append(Currency.properties
                                                 .getValue("version"))
                                         .append(" ")
                                         .append(Currency.getInstance().
                                                 getAppProperty
                                                 ("MIDlet-Version"))
                                         .append(" ")
                                         .append("\n\u00a9 2004-2006 ")
                                         .append("\nAcme Mobile ")
                                         .append("\n\nwww.acme-mobile.example ")
                                         .toString();
      new MessageAlert().showMessage(message, MessageAlert.ABOUT);
    } else if (command == exitCommand) {
      Item[] items = new Item[1];
      items[0] = new StringItem(null,
                                Currency.properties.getValue("exitApp"));
      Displayable confirm = new Form(Currency.getAppName(), items);
      yesCommand = new Command(Currency.properties.getValue("yes"),
                               Command.OK, 1);
      noCommand = new Command(Currency.properties.getValue("no"),
                              Command.BACK, 10);
      confirm.addCommand(yesCommand);
      confirm.addCommand(noCommand);
      confirm.setCommandListener(instance);
      Currency.getDisplay().setCurrent(confirm);
    } else if (command == yesCommand) {
      Currency.getInstance().exit();
    } else if (command == noCommand) {
      Currency.getDisplay().setCurrent(form);
    }
  }

  /* Extracts and stores the exchange data of a server response;
   * false when it holds none. */
  private boolean parseRates(String results) {
    if (null != results && !"".equals(results)) {
      // For example, "Exchange=X&y" gives index 8 and data "X". A response without "Exchange="
      // is rejected like one that can't be cut.
      int index = results.indexOf("Exchange=") + "Exchange".length();
      // This takes the first '&' in the whole response, even one that comes before "Exchange=".
      int next = results.indexOf("&");
      try {
        if (index < "Exchange".length()) {
          throw new IllegalArgumentException(results);
        }
        String data = null;
        if (next != -1) {
          data = results.substring(index + 1, next);
        } else {
          data = results.substring(index + 1, results.length());
        }
        Currency.settings.setRates(data);
        rates = data;
        Currency.settings.setRatesTime((new Date()).getTime());
        return true;
      } catch (IndexOutOfBoundsException e) {
        int cause = MessageAlert.ERROR;
        // cause is ERROR_RET when old rates are still stored and ERROR when there are none.
        if (!"".equals(Currency.settings.getRates())) {
          cause = MessageAlert.ERROR_RET;
        }
        new MessageAlert().showMessage(Currency.properties.
                                       getValue("tryAgain") +
                                       Currency.properties.
                                       getValue("notFull"),
                                       cause);
      } catch (Exception pe) {
        int cause = MessageAlert.ERROR;
        if (!"".equals(Currency.settings.getRates())) {
          cause = MessageAlert.ERROR_RET;
        }
        new MessageAlert().showMessage(Currency.properties.
                                       getValue("tryAgain") +
                                       Currency.properties.
                                       getValue("notFull"),
                                       cause);
      }
    }
    return false;
  }
  
  /* Abstraction for converting input to all available
   * currencies by formula: value / source-rate * target-rate.
   * Application must have all rates saved locally.
   */
  private void convert(String value, String currency) {
    try {
      // key is the rates code mapped from the field label in the currencies table.
      String key = (String) currencies.get(currency);
      Decimal number = null;
      try {
        number = parseNumber(value);
      } catch (Exception e) {
        new MessageAlert().showMessage(Currency.properties.getValue("wrongNumber"),
                                       MessageAlert.WARNING);
        return;
      }
      // Each rate is read from after "= " up to the next ';'. For example, "USD= 1.25;" gives
      // "1.25". A key that is missing makes indexOf return -1, and the whole conversion fails
      // silently.
      int startIndex = rates.indexOf(key);
      if (startIndex == -1) {
        throw new IllegalArgumentException(key);
      }
      int equalsIndex = rates.indexOf("=", startIndex);
      int semicolonIndex = rates.indexOf(";", equalsIndex);
      Decimal sourceRate =
        parseNumber(rates.substring(equalsIndex + 2, semicolonIndex));
      for (int i = 0; i < form.size(); ++i) {
        TextField field = (TextField) form.get(i);
        if (!currency.equals(field.getLabel())) {
          String name = (String) currencies.get(field.getLabel());
          startIndex = rates.indexOf(name);
          if (startIndex == -1) {
            throw new IllegalArgumentException(name);
          }
          equalsIndex = rates.indexOf("=", startIndex);
          semicolonIndex = rates.indexOf(";", equalsIndex);
          Decimal rate =
            parseNumber(rates.substring(equalsIndex + 2, semicolonIndex));
          // For example, with 10 typed, source rate 2 and rate 3, the result is 10 / 2 * 3 = 15.
          // multiply may scale the mantissas of its operands in place.
          field.setString(truncate(number.divide(sourceRate).multiply(rate).toString()));
        }
      }
    } catch (Exception e) {
      // Conversion errors are ignored.
    }
  }
  
  /* Helper method for making a string fit in one row of text field. */
  private String truncate(String value) {
    // 15 matches the TextField capacity set in setCurrencies.
    if (value.length() <= 15) {
      return value;
    } else {
      return value.substring(0, 15);
    }
  }
  
  /* Abstraction for converting decimal-formatted string to fixed point
   * decimal. */
  public Decimal parseNumber(String value) {
    int decimal = value.indexOf(".");
    if (decimal == -1) {
      return new Decimal(Long.parseLong(value));
    }
    // For example, "12.34" has decimal 2, so digits is 2, mantissa is 1234, and the value is
    // 1234e-2. A sign or an empty part before the point makes parseLong throw.
    long digits = value.length() - (decimal + 1);
    long mantissa = Long.parseLong(value.substring(0, decimal).
                          concat(value.substring(decimal + 1, value.length())));
    return new Decimal(mantissa, -digits);
  }
  
  /* Requests fresh rates while showing a wait screen. An error
   * message is shown if no answer arrives within a minute.
   */
  public void fetchRates() {
    final TimerTask timeout = new TimerTask() {
      public void run() {
        int cause = MessageAlert.ERROR;
        if (!"".equals(Currency.settings.getRates())) {
          cause = MessageAlert.ERROR_RET;
        }
        new MessageAlert().showMessage(Currency.properties.
                                       getValue("tryAgain") +
                                       " " +
                                       Currency.properties.
                                       getValue("can'tConnect"),
                                       cause);
      }
    };
    final String savedRates = Currency.settings.getRates();
    // The timer is cancelled only by onResult or onError. If neither arrives within 60 s, the
    // error alert is shown even while the wait screen stays up.
    final Timer timer = new Timer();
    timer.schedule(timeout, 60000);
    Item[] items = new Item[1];
    items[0] = new StringItem(null, Currency.properties.getValue("wait"));
    Form waitForm = new Form(Currency.properties.getValue("connect"), items);
    Currency.getDisplay().setCurrent(waitForm);
    ResultListener callback = new ResultListener() {
      public void onResult(String result) {
        timer.cancel();
        // A response that parseRates rejects leaves its error alert up.
        if (!parseRates(result)) {
          return;
        }
        Currency.getDisplay().setCurrent(form);
        // The success message is shown only when rates existed before this update. A first
        // download returns silently.
        if (!"".equals(savedRates)) {
          new MessageAlert().showMessage(Currency.properties.
                                         getValue("successUpdate"),
                                         MessageAlert.INFO);
        }
      }

      public void onError(String message) {
        timer.cancel();
        String text;
        if (null != message && !"".equals(message)) {
          text = message;
        } else {
          text = Currency.properties.getValue("can'tConnect") +
                 " " +
                 Currency.properties.getValue("unknownError");
        }
        int cause = MessageAlert.ERROR;
        if (!"".equals(Currency.settings.getRates())) {
          cause = MessageAlert.ERROR_RET;
        }
        new MessageAlert().showMessage(text, cause);
      }
    };
    // The same fetcher is fetched twice. Both calls give the same object unless it stops in
    // between.
    Currency.getInstance().getRateService().setCallback(callback);
    Currency.getInstance().getRateService().request("", "main");
  }
  
  /* Checks whether saved rates exist and are less than a day old. */
  private boolean hasFreshRates() {
    long ratesTime = Currency.settings.getRatesTime();
    // This method also loads the saved rates into the static rates field that convert reads.
    rates = Currency.settings.getRates();
    if ("".equals(rates) ||
        (new Date()).getTime() > ratesTime + Currency.getInstance().cacheMillis) {
      return false;
    }
    return true;
  }
  
  /* Shows the main form; on startup rates are checked first. */
  public void refresh(boolean isStartup) {
    if (isStartup) {
      start(null);
    } else {
      Currency.getDisplay().setCurrent(form);
    }
  }
  
  /* Optionally replaces currencies, then shows the form if rates
   * are fresh or fetches new ones otherwise. */
  public void start(Hashtable currencies) {
    if (null != currencies) {
      setCurrencies(currencies);
    }
    if (hasFreshRates()) {
      Currency.getDisplay().setCurrent(form);
    } else {
      fetchRates();
    }
  }
  
  /* Getter for MainScreen as singleton. */
  public static MainScreen getInstance() {
    if (instance == null) {
      instance = new MainScreen();
    }
    return instance;
  }

  /* Responds to selections of tailored menu. */
  public void commandAction(Command command, Item item) {
    TextField field = (TextField) item;
    String label = field.getLabel();
    if (command == exchangeCommand) {
      String value = field.getString();
      if ("".equals(value)) {
        new MessageAlert().showMessage(Currency.properties.getValue("enterNumber"),
                                       MessageAlert.WARNING);
      } else {
        convert(value, label);
      }
    } else if (command == clearCommand) {
      field.setString("");
    } else if (command == clearAllCommand) {
      for (int i = 0; i < form.size(); ++i) {
        ((TextField) form.get(i)).setString("");
      }
    } else if (command == addCommand) {
      Currency.getDisplay().setCurrent(new RegionPicker(Currency.properties.getValue("addCurrency"),
                                                        3, true));
    } else if (command == removeCommand) {
      // At least two currencies must remain, so removal is refused when the form has two fields.
      if (form.size() > 2) {
        for (int i = 0; i < form.size(); ++i) {
          if (form.get(i).equals(item)) {
            currencies.remove(label);
            // The branch is saved in Hashtable.toString() form so that parseQuery can read it back
            // at the next start.
            Currency.settings.setBranch(currencies.toString());
            setCurrencies(currencies);
            return;
          }
        }
      } else {
        new MessageAlert().showMessage(Currency.properties.getValue("can'tRemove"),
                                       MessageAlert.WARNING);
      }
    }
  }
}
