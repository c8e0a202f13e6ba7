/**
 * Receives what ResponseFetcher's thread fetched: the response body, or an error text.
 */
public interface ResultListener {    
	
    public void onResult( String data );
    public void onError( String msg );

}
