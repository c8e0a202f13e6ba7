/*
 * Lets the user pick one of three interface languages, preselecting the stored locale. On "set" it
 * saves the chosen code, reloads the string table, rebuilds the currency map for that language,
 * stores it and restarts the main screen; "back" just redisplays the main screen.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Class responsible for data views of language selection forms. */
public class LanguageForm extends Form implements CommandListener {
  private Command setCommand =
    new Command(Currency.properties.getValue("set"),
                Command.SCREEN, 1);
  private Command backCommand =
    new Command(Currency.properties.getValue("back"),
                Command.BACK, 20);
  private String[] languageNames;
  private String[] languageCodes;
  private ChoiceGroup choice = null;
  
  /* Constructor. Sets up language menu with supported languages. */
  public LanguageForm() {
    super(Currency.properties.getValue("setLanguage"));
    languageNames = new String[3];
    languageCodes = new String[3];
    languageNames[0] = Currency.properties.getValue("english");
    languageNames[1] = Currency.properties.getValue("german");
    languageNames[2] = Currency.properties.getValue("russian");
    // Codes run in step with languageNames; a code is both the saved locale and the name of its
    // properties file.
    languageCodes[0] = "English";
    languageCodes[1] = "German";
    languageCodes[2] = "Russian";
    choice = new ChoiceGroup("", Choice.EXCLUSIVE, languageNames, null);
    append(choice);
    String locale = Currency.settings.getLocale();
    for (int i = 0; i < languageCodes.length; ++i) {
      if (languageCodes[i].equals(locale)) {
        choice.setSelectedIndex(i, true);
        break;
      }
    }
    addCommand(setCommand);
    addCommand(backCommand);
    setCommandListener(this);
  }
  
  /* Menu item handler. */
  public void commandAction(Command command, Displayable displayable) {
    if (command == setCommand) {
      int index = choice.getSelectedIndex();
      Currency.settings.setLocale(languageCodes[index]);
      // Must run before start, since setCurrencies labels its commands from Currency.properties.
      Currency.properties = new PropertiesLoader(languageCodes[index]);
      Hashtable currencies = RegionPicker.
                             buildRegionMap(languageCodes[index].toLowerCase());
      // Hashtable.toString yields "{key=value, key=value}", the form Currency.parseQuery reads
      // back by skipping the comma and space.
      Currency.settings.setBranch(currencies.toString());
      MainScreen.getInstance().start(currencies);
    } else if (command == backCommand) {
      MainScreen.getInstance().refresh(true);
    }
  }
}
