/*
 * Shows a message on a full-screen form whose title and command depend on the type. An error form
 * offers only an exit command that ends the application, while each other type offers Ok. Ok
 * returns to the screen passed to showMessage or, when none was passed, refreshes the main screen.
 * The form is made current at once.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class MessageAlert implements CommandListener {

	private Command exitCommand = new Command(Currency.properties.getValue("exit"), Command.SCREEN, 50);
	/**
	 * The Ok label is fixed text; the exit label comes from the language properties.
	 */
	private Command okCommand   = new Command("Ok", Command.BACK, 10);    

	/**
	 * Read by commandAction when Ok is pressed; null sends the user to the main screen instead.
	 */
	private Displayable returnTo = null;

	private Form form = null;


	// -----------------------------------------------------------------------------------------------------

	public void showMessage(String message, int type){

		// Passing null as the return screen makes Ok refresh the main screen.
		showMessage(message, type, null);

	}

	// -----------------------------------------------------------------------------------------------------

	public void showMessage( String message, int type, Displayable returnTo ) {

		this.returnTo = returnTo;	

		Item[] items = new Item[1];	

		items[0] = new StringItem(null, message);

		// ERROR and ERROR_RET share the error title; only ERROR ends the app, while ERROR_RET lets
		// the user go back.
		if( type == ERROR ){

			form = new Form(Currency.properties.getValue("error"), items);

			form.addCommand(exitCommand);

		} else if( type == ERROR_RET ){

			form = new Form(Currency.properties.getValue("error"), items);

			form.addCommand(okCommand);

		} else if( type == WARNING ){            

			form = new Form(Currency.properties.getValue("warning"), items);

			form.addCommand(okCommand);

		} else if( type == INFO ){            

			form = new Form(Currency.properties.getValue("info"), items); 

			form.addCommand(okCommand);            

		} else if( type == ABOUT ){

			form = new Form(Currency.properties.getValue("about"), items);

			form.addCommand(okCommand);
		}            

		form.setCommandListener(this);

		Currency.getDisplay().setCurrent(form);        

	}

	// -----------------------------------------------------------------------------------------------------

	public void commandAction(Command c, Displayable d){

		if( c == okCommand ){

			if( returnTo == null ) MainScreen.getInstance().refresh(false);

			else Currency.getDisplay().setCurrent( returnTo );

		} else if( c == exitCommand ) Currency.getInstance().exit();        

	}

	// -----------------------------------------------------------------------------------------------------

	public static final int ERROR = 0;
	public static final int ERROR_RET = 1;
	public static final int WARNING = 2;
	public static final int INFO = 3;
	public static final int ABOUT = 4;

}
