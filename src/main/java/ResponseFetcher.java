/*
 * Fetches rates over HTTP on its own thread, which the constructor starts. request records the
 * branch, queues a token under the object lock and wakes the thread. run takes one token per pass
 * and calls fetch outside the lock, so callers are not held up by the network. fetch posts the
 * branch, retries only on IOException, and reports the body or an error to the callback, which
 * must be set before the first request is answered.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ResponseFetcher implements Runnable {    

	private String url = "http://203.0.113.10/currency/currency";      
	/**
	 * Number of tries fetch allows when an IOException occurs.
	 */
	private int retries = 3;		

	private ResultListener callback = null;
	/**
	 * Checked by run before and after each wait; when true the thread leaves its loop.
	 */
	private volatile boolean stopped = false;	

	private Vector queue = new Vector();	

	private String branch = "";
	/**
	 * Raw Content-Length header text of the last response; null when the server sent none.
	 */
	public static String lastContentLength = "";

	// -----------------------------------------------------------------------------------------------------

	public ResponseFetcher(){

		// The descriptor's Rates-URL, when it has one, points the fetcher at another server.
		String setting = Currency.getInstance().getAppProperty("Rates-URL");

		if( setting != null ) url = setting;

		Thread thread = new Thread(this);
		thread.start(); 

	}    

	// -----------------------------------------------------------------------------------------------------

	public void setCallback( ResultListener callback ){

		this.callback = callback;    

	}

	// -----------------------------------------------------------------------------------------------------

	public synchronized void request( String query, String branch ){		

		this.branch = branch;

		// Only the count of entries matters: each token causes one fetch, and each fetch sends
		// whatever branch was set last. Two requests made before the thread wakes both post the
		// second branch.
		queue.addElement("");

		notify();

	}	

	// -----------------------------------------------------------------------------------------------------

	public void run(){

		while( !stopped ){		

			synchronized( this ) {

				// Loops because wait can return with the queue still empty, for instance after an
				// interrupt.
				while( queue.size() == 0 ){

					try { 

						wait(); 

					} catch(InterruptedException ie){

					}

					if( stopped ) return;	
				}	   

				queue.removeElementAt(0);
			}

			fetch();
		}
	}

	// -----------------------------------------------------------------------------------------------------

	private void fetch(){

		HttpConnection httpConn = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;

		String httpResponse = "";
		StringBuffer errorMsg = new StringBuffer();
		boolean isError = false; 

		int attempts = retries;    

		while( attempts > 0 ){

			try {                
				
				try {
					
					// Closes the connection from a failed previous try before opening a new one.
					if( httpConn != null ) httpConn.close();
					
					httpConn = (HttpConnection)Connector.open(url);
					
				} catch(Error e){					
					
					// A failure to open is not retried; the loop ends at once with the
					// no-connection message.
					isError = true;
					
					errorMsg.append(Currency.properties.getValue("noConnection"));
					
					break;				
					
				} catch(Exception e){					
					
					isError = true;
					
					errorMsg.append(Currency.properties.getValue("noConnection"));
					
					break;
				}

				httpConn.setRequestMethod(HttpConnection.POST);

				String rawData = "Branch=" + branch;				

				// Counts characters, which matches the bytes written only when every character
				// encodes as one byte.
				httpConn.setRequestProperty( "Content-Length", String.valueOf(rawData.length()) );				

				dos = httpConn.openDataOutputStream();

				dos.write(rawData.getBytes());				

				dos.close();

				dis = httpConn.openDataInputStream();
				
				// Without a Content-Length header parsing fails and clen stays 0.
				lastContentLength = httpConn.getHeaderField("Content-Length");

	            int clen = 0;

	            try {

	            	clen = Integer.parseInt(lastContentLength);

	            } catch(NumberFormatException nfe){

	            } catch(Exception e){

	            }

	            int count = 0;                
	            byte[] data;

	            // Example: a Content-Length of 2000 gives an exact 2000-byte buffer, while a
	            // missing header, 0 or 9000 starts from 6000 bytes and grows.
	            if( clen > 0 && clen <= 6000 ) data = new byte[clen];

	            else data = new byte[6000];

	            int ch;

	            while( (ch = dis.read()) != -1 ){

	                if( count < data.length ) data[count++] = (byte)ch;

	                else {
	                    byte oldData[] = data;

	                    // Doubles on overflow, 6000 to 12000 and so on, keeping the bytes read so
	                    // far.
	                    data = new byte[data.length << 1];

	                    System.arraycopy(oldData, 0, data, 0, count);

	                    data[count++] = (byte)ch;
	                }		            	
	            }

	            byte oldData[] = data;

	            data = new byte[count];

	            System.arraycopy(oldData, 0, data, 0, count);

	            httpResponse = new String( data, 0, count, "UTF-8");	        	
	            
				// Marks success so the loop ends after this pass.
				attempts = 0;

				dis.close();
				
				httpConn.close();


			} catch(IOException ioe){				

				// Only IOException retries: with three tries, the first two failures loop again
				// and the third ends the loop with an error.
				if( --attempts <= 0 ){

					isError = true;

					if( null != ioe.getMessage() ) errorMsg.append(ioe.getMessage());
				}

				if( dis != null ){

					try {

						dis.close();

					} catch( IOException ioe2 ){

						ioe2.printStackTrace();

					}

				}

				if( httpConn != null){

					try {

						httpConn.close();						

					} catch( IOException ioe2 ){

						ioe2.printStackTrace();

					}

				}

			} catch( Exception e ){

				// Any other exception ends the loop at once, without retrying.
				e.printStackTrace();

				isError = true;

				if( null != e.getMessage() ) errorMsg.append(e.getMessage());

				if( dis != null ){

					try {

						dis.close();

					} catch( IOException ioe2 ){

						ioe2.printStackTrace();

					}

				}

				if( httpConn != null){					

					try {

						httpConn.close();						

					} catch( IOException ioe2 ){

						ioe2.printStackTrace();

					}

				}

				attempts = 0;


			} catch (Error err) {

				err.printStackTrace();

				isError = true;

				if( null != err.getMessage() ) errorMsg.append(err.getMessage());

				if( dis != null ){

					try {

						dis.close();

					} catch( IOException ioe2 ){

						ioe2.printStackTrace();

					}

				}

				if( httpConn != null){

					try {

						httpConn.close();						

					} catch( IOException ioe2 ){

						ioe2.printStackTrace();

					}

				}

				attempts = 0;

			} 
		}

		// Both a failure and an empty body report the same localized no-connection text.
		if( isError ) callback.onError( Currency.properties.getValue("noConnection") );

		else if( "".equals(httpResponse) ) callback.onError( Currency.properties.getValue("noConnection") );

		else dispatch(httpResponse);

	}

	// -----------------------------------------------------------------------------------------------------

	private void dispatch(String data) {

		// A body containing Error: wherever it appears is passed whole to onError.
		if( data.indexOf("Error: ") != -1 ) callback.onError(data);            

		else callback.onResult(data);

	}

	// -----------------------------------------------------------------------------------------------------

	public boolean isStopped(){

		return this.stopped;

	}

}
