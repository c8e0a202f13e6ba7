/*
 * Wraps each setting in a getter and setter that open the record store, read or write one record
 * and close it again. Strings are stored with writeUTF and longs with writeLong. Store failures
 * are swallowed, so a missing or unreadable record reads as an empty string or zero. Writing to a
 * record number that does not exist yet first appends placeholder records up to it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the settings as single records in the "Currency" record store. Record 1 is the branch, 2
 * the locale, 3 the exchange rates, 4 the time they were stored.
 */
public class SettingsStore {

    /**
     * Set by every constructor call, so the newest instance is what getInstance returns.
     */
    private static SettingsStore inst = null;
    /**
     * One shared handle reopened by each access; a failed open leaves the previous handle here.
     */
    private static RecordStore store = null;

    /**
     * The branch record has no constant and is addressed as 1 directly.
     */
    private final int localeRecord = 2;
    private final int ratesRecord = 3;
    private final int ratesTimeRecord = 4;

    public SettingsStore(){

    	inst = this;

    }

    public static SettingsStore getInstance() {

    	if( inst == null ) inst = new SettingsStore();

        return inst;
    }

    public boolean isBranchEmpty(){
    	
    	// A fresh store has no record 1, which reads as empty.
    	String branch = readString(1);
    	
    	return "".equals(branch);
    	
    }
    
    public String getRates(){

    	return readString(ratesRecord);
    	
    }
    
    public void setRates( String value ){
    	
    	writeString(value,ratesRecord);
    	
    }
    
    public long getRatesTime(){

    	return readLong(ratesTimeRecord);
    	
    }
    
    public void setRatesTime( long value ){
    	
    	writeLong(value,ratesTimeRecord);
    	
    }
    
    public String getLocale(){

    	String locale = readString(localeRecord);
    	
    	// A missing stored locale triggers detection, which also saves the result, so the next
    	// call reads it back.
    	if( "".equals(locale) ) return detectLocale();    		
    	
    	return locale;
    }

    public void setLocale( String locale ){

    	writeString(locale,localeRecord);
    	
    }
    
    public String detectLocale(){
    	
    	String msl = System.getProperty("microedition.locale");

        // Only the first two letters count: de-DE gives German, ru gives Russian, and fr or no
        // property gives English.
        String language = ( msl == null || "".equals(msl) ? "en" : msl.substring(0,2));

        if( "de".equals(language) )	language = "German";

        else if( "ru".equals(language) ) language = "Russian";

        else language = "English";
    	
        setLocale( language );
        
        return language;
    }

    public String getBranch(){

    	return readString(1);
    	
    }
    
    public void setBranch( String value ){
    	
    	writeString(value,1);
    	
    }
    
    private void openStore(){
    	
    	try {
    		
    		// Passing true creates the store on first use.
    		store = RecordStore.openRecordStore("Currency", true);

    	} catch(RecordStoreException rse){

    	} catch(Exception e){

        }
        
    }
    
    private void closeStore(){
    	
    	try {
    		
			// Every open is matched by this close, since MIDP keeps a store open until each open
			// has been closed.
			store.closeRecordStore();
			
		} catch (RecordStoreException e) {
			
		} catch (Exception e) {
			
		}
    	
    }
    
    private String readString( int record ){    	

    	String value = "";

    	openStore();
    	
        try {

        	// A record that does not exist throws, and the caught exception leaves the empty
        	// default.
        	byte[] b = store.getRecord( record );

    		ByteArrayInputStream bin = new ByteArrayInputStream( b );

            DataInputStream din = new DataInputStream( bin );

            value = din.readUTF();            
            
        } catch(RecordStoreException rse) {

        } catch(IOException ioe) {

        } catch(Exception e){

        }
        
        closeStore();
        
        return value;
    }

    private void writeString( String value, int record ){
    	
    	ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream( bOutput );
    	
    	openStore();

    	try {

        	dos.writeUTF( value );

        	// setRecord only works on an existing record; a new one falls to the catch below.
        	store.setRecord(record,bOutput.toByteArray(),0,bOutput.toByteArray().length);

        } catch(InvalidRecordIDException ire){

        	// addRecord returns the next record id, so one-byte placeholders are added until the
        	// wanted id exists. On an empty store, writing record 3 adds records 1, 2 and 3, then
        	// fills 3. The placeholders read back as empty or zero, being too short to decode.
        	int rec = 0;        	

        	try {

        		while( rec != record ) rec = store.addRecord( new byte[1], 0, 1 );

        		store.setRecord(record,bOutput.toByteArray(),0,bOutput.toByteArray().length);

        	} catch(Exception e){

        	}

        } catch(RecordStoreException rse) {

        } catch(IOException ioe) {

        } catch(Exception e){

        }

        closeStore();

    }   

    private long readLong( int record ){    	

    	long value = 0;

    	openStore();

        try {

        	byte[] b = store.getRecord( record );

    		ByteArrayInputStream bin = new ByteArrayInputStream( b );

            DataInputStream din = new DataInputStream( bin );

            // A placeholder's single byte is too short for a long, so it reads as 0.
            value = din.readLong();            

        } catch(RecordStoreException rse) {

        } catch(IOException ioe) {

        } catch(Exception e){

        }

        closeStore();
        
        return value;
    }

    private void writeLong( long value, int record ){    	
    	
    	ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream( bOutput );
    	
    	openStore();

    	try {

        	dos.writeLong( value );

        	store.setRecord(record,bOutput.toByteArray(),0,bOutput.toByteArray().length);

        } catch(InvalidRecordIDException ire){

        	// Same padding as in writeString.
        	int rec = 0;
        	
        	try {

        		while( rec != record ) rec = store.addRecord( new byte[1], 0, 1 );

        		store.setRecord(record,bOutput.toByteArray(),0,bOutput.toByteArray().length);

        	} catch(Exception e){

        	}

        } catch(RecordStoreException rse) {

        } catch(IOException ioe) {

        } catch(Exception e){

        }

        closeStore();

    }

}
