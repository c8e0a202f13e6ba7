/*
 * Lets the user choose the currencies to follow and saves them as the branch setting. In MULTIPLE
 * mode it lists the locale's often-used entries, and Set accepts two to five ticks. Otherwise it
 * lists the same entries and offers More to browse a region list and then that region's entries;
 * each Add or select puts one more entry into the current set. Every choice goes into a table from
 * display name to the code read from the properties file of the list it came from. That table's
 * text form is stored as the branch, and the table is handed to MainScreen.start.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

public class RegionPicker extends List implements CommandListener {

	/**
	 * The last constructed picker; commandAction compares displayables with it to tell the main
	 * list from the others.
	 */
	private static RegionPicker instance = null;	

	private Command setCommand    = new Command(Currency.properties.getValue("set"),    Command.SCREEN, 1);
	private Command addCommand    = new Command(Currency.properties.getValue("add"),    Command.SCREEN, 1);
	private Command selectCommand = new Command(Currency.properties.getValue("select"), Command.SCREEN, 2);	
	private Command moreCommand   = new Command(Currency.properties.getValue("more"),   Command.BACK,10);
	private Command backCommand   = new Command(Currency.properties.getValue("back"),   Command.BACK,50);
	private Command exitCommand   = new Command(Currency.properties.getValue("exit"),   Command.BACK,50);
	/**
	 * Created afresh each time the exit confirmation is built.
	 */
	private Command yesCommand    = null;   
	private Command noCommand     = null; 

	private List regionList = null;	
	private List regionItemsList = null;

	private String language = "";

	PropertiesLoader oftenFile = null;
	PropertiesLoader regionsFile = null;
	PropertiesLoader regionItemsFile = null;

	/**
	 * Name-to-code table being built; in single mode it starts from the parsed branch, so Add
	 * extends what was saved.
	 */
	private Hashtable selected = null;

	private int mode = -1;

	// -----------------------------------------------------------------------------------------------------


	public RegionPicker( String title, int listType, boolean hasBackCommand ){

		super(title, listType);

		instance = this;

		language = Currency.settings.getLocale().toLowerCase();

		// Both files are chosen by the lower-cased locale name, e.g. a German locale reads
		// regions/german/Often.
		oftenFile = new PropertiesLoader( "regions/" + language + "/Often" );
		regionsFile = new PropertiesLoader( "regions/regions_" + language );

		String[] oftenItems = oftenFile.getKeys();

		mode = listType;

		if( mode == List.MULTIPLE ){

			for( int i=0; i<oftenItems.length; i++ ) append( oftenItems[i], null );

			addCommand( setCommand );
			addCommand( exitCommand );

			setTicker(new Ticker(Currency.properties.getValue("moreCurrency")));			

		} else {

			for( int i=0; i<oftenItems.length; i++ ){ 

				append( oftenItems[i], null );

				// The branch is parsed on every pass, and the list's selection lands on an often
				// entry that is already in the branch.
				selected = Currency.parseQuery( Currency.settings.getBranch() );

				Enumeration all = selected.keys();				

				while( all.hasMoreElements() ){					

					String name = (String)all.nextElement();

					if( oftenItems[i].equals(name) ) setSelectedIndex( i, true );			 
				}
			}			

			addCommand( addCommand );
			addCommand( moreCommand );

			if( hasBackCommand ) addCommand( backCommand );

		}

		setCommandListener( instance );

	}

	// -----------------------------------------------------------------------------------------------------

	public static Hashtable buildRegionMap( String locale ){

		// Rebuilds a display-name-to-code table for the given locale from the saved branch. Each
		// code in the branch is looked up by value in every region file, and every file that lists
		// it adds an entry under its own name. An empty branch gives an empty table.
		Hashtable currencyMap = new Hashtable();

		if( !Currency.settings.isBranchEmpty() ){

			Hashtable all = Currency.parseQuery( Currency.settings.getBranch() );

			// The region file names are the values of the English region index, so the same file
			// names serve every locale.
			PropertiesLoader regionFiles = new PropertiesLoader( "regions/regions_english" );			

			String[] regionFileNames = regionFiles.getValues();

			for( int i=0; i<regionFileNames.length; i++ ){

				PropertiesLoader regionCurrencies = new PropertiesLoader( "regions/" + locale + '/' + regionFileNames[i] );

				Enumeration en = all.elements();

				while( en.hasMoreElements() ){
					String code = (String)en.nextElement();

					String currencyName = regionCurrencies.getKey( code );

					// An empty getKey result means this file lacks the code; a name seen twice
					// keeps the code put last.
					if( !"".equals(currencyName) ) currencyMap.put( currencyName, code );
				}
			}

		}

		return currencyMap;
	}

	// -----------------------------------------------------------------------------------------------------

	public void commandAction(Command c, Displayable d) {               

		// In MULTIPLE mode a select only toggles a tick; the set is taken later by Set.
		if( c == List.SELECT_COMMAND ) {

			if( d == instance || d == regionItemsList ){

				if( mode != List.MULTIPLE ) addSelected( d );

			} else if( d == regionList ){

				openRegion();
			}

		} else if( c == setCommand ){

			boolean[] selectedFlags = new boolean[instance.size()];

			int currenciesSelected = instance.getSelectedFlags( selectedFlags );			
			
			// Example: one tick warns, six ticks warn, and three ticks are saved; each warning
			// returns to this list.
			if( currenciesSelected <= 1 ) new MessageAlert().showMessage(Currency.properties.getValue("mustSelect1"), MessageAlert.WARNING, instance);

			else if( currenciesSelected > 5 ) new MessageAlert().showMessage(Currency.properties.getValue("mustSelect2"), MessageAlert.WARNING, instance);

			else {				

				// A fresh table, so Set replaces the whole saved branch rather than adding to it.
				selected = new Hashtable();

				for( int i=0; i<selectedFlags.length; i++ ) if( selectedFlags[i] ) storeSelection( instance.getString(i), oftenFile );

				Currency.settings.setBranch( selected.toString() );

				MainScreen.getInstance().start( selected );
			}

		} else if( c == selectCommand ){

			openRegion();

		} else if( c == moreCommand ){

			// A new region list is built on each More, from the region index keys.
			String[] regionNames = regionsFile.getKeys();			

			regionList = new List(Currency.properties.getValue("regions"), List.IMPLICIT, regionNames, null);

			regionList.addCommand( selectCommand );
			regionList.addCommand( backCommand );

			regionList.setCommandListener( instance );

			Currency.getDisplay().setCurrent(regionList);

		} else if( c == addCommand ){

			addSelected( d );

		} else if( c == backCommand ){			

			// Back walks one level up: items list to regions, regions to this picker, and this
			// picker to a refreshed main screen.
			if( d == instance ){
					
				MainScreen.getInstance().refresh(true);

			} else if( d == regionList ){						

				Currency.getDisplay().setCurrent( instance );

			} else if( d == regionItemsList ){

				Currency.getDisplay().setCurrent( regionList );

			}			

		} else if( c == exitCommand ){

			// Exit asks for confirmation first; No comes back to this picker.
			Item[] items = new Item[1];
			items[0] = new StringItem(null, Currency.properties.getValue("exitApp"));
			Form form = new Form(Currency.getAppName(), items);

			yesCommand = new Command(Currency.properties.getValue("yes"),Command.OK,1);
			noCommand  = new Command(Currency.properties.getValue("no"), Command.BACK,  10);

			form.addCommand( yesCommand );
			form.addCommand( noCommand );
			form.setCommandListener( instance );

			Currency.getDisplay().setCurrent(form);

		} else if( c == yesCommand ){

			Currency.getInstance().exit();

		} else if( c == noCommand ){

			Currency.getDisplay().setCurrent(instance);

		}

	}

	// -----------------------------------------------------------------------------------------------------

	private void addSelected( Displayable d ){

		// getSelectedIndex gives -1 when nothing is selected, so nothing happens then.
		int selectedIndex = ((List)d).getSelectedIndex();

		if( selectedIndex >= 0 ){

			String name = ((List)d).getString( selectedIndex );

			// A name already in the set is not stored twice; the warning returns to the list the
			// pick came from.
			if( !selected.containsKey( name ) ){

				// The code must come from the file behind the source list, since region items live
				// in a different file than the often entries.
				storeSelection( name, d == regionItemsList ? regionItemsFile : oftenFile );

				Currency.settings.setBranch( selected.toString() );

				MainScreen.getInstance().start( selected );

			} else if(d==instance) new MessageAlert().showMessage(Currency.properties.getValue("setContain"), MessageAlert.WARNING, instance);

			else new MessageAlert().showMessage(Currency.properties.getValue("setContain"), MessageAlert.WARNING, regionItemsList);

		}

	}

	// -----------------------------------------------------------------------------------------------------

	private void openRegion(){

		int selectedIndex = regionList.getSelectedIndex();

		String regionName = regionList.getString( selectedIndex );

		// The region index maps a display name to the file name holding that region's entries.
		String region = regionsFile.getValue( regionName );

		// Kept in a field so addSelected can look up codes for picks from this region.
		regionItemsFile = new PropertiesLoader( "regions/" + language + "/" + region );			

		String[] currencyNames = regionItemsFile.getKeys();

		regionItemsList = new List(Currency.properties.getValue("region") + ": " + regionName, List.IMPLICIT, currencyNames, null);

		regionItemsList.addCommand( addCommand );
		regionItemsList.addCommand( backCommand );

		regionItemsList.setCommandListener( instance );

		Currency.getDisplay().setCurrent(regionItemsList);

	}

	// -----------------------------------------------------------------------------------------------------

	private void storeSelection( String name, PropertiesLoader file ){

		// The value comes from the file of the list the name was picked from.
		String code = file.getValue(name);

		selected.put(name,code);

	}

}
