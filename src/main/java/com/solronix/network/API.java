/*
 * Wraps the app's HTTP calls to its servers as static helpers. Each request method first checks
 * that an active network exists, builds an https URL from a host chosen by the test-server build
 * flag plus a path, and either returns the reply as a JSONObject or throws NetworkException. The
 * get variants require the body to be a JSON object with Result 0 and can follow a single redirect
 * through getRedirect; post, put, delete, upload and getString hand the transfer to Network. The
 * send helpers read the key stored on the application object and return without sending while it
 * is empty; getFucKey fills that key in through a Command.
 */
package com.solronix.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solronix.common.Utils;
import com.solronix.finemileagelog.DataInstance;
import com.solronix.finemileagelog.FineRemoconApp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Application - API <br>
 *
 */
public class API {
	
	
	/**
	 * Legacy host string; in this class only getString uses it.
	 */
	public static String LEGACY_URL = "legacy.example:8196/dayscore.do";	//legacy server
	
	/**
	 * Host strings end with a slash because callers append the path directly after them, as in
	 * PROTOCOL + "://" + host + "REQF105?KEY=...".
	 */
	public static String HOST_8081 = "api.example:8081/";
	public static String HOST_14807 = "api.example:14807/";
	
	/**
	 * Test counterparts, returned instead of the two hosts above when
	 * FineRemoconApp.BUILD_USE_TEST_SERVER is set.
	 */
	public static String HOST_TEST_8081 = "203.0.113.10:8081/";
	public static String HOST_TEST_14807 = "203.0.113.10:14807/";

	/**
	 * Host used by get(path), get_shortDelay, post, put, delete and the upload overload that takes
	 * no host.
	 */
	public static String getURL_8081(){
		if(FineRemoconApp.BUILD_USE_TEST_SERVER){
			return HOST_TEST_8081;
		}else{
			return HOST_8081;
		}
	}

	/**
	 * Host used by getFucKey and the send helpers, which pass it to get(path, hosturl).
	 */
	public static String getURL_14807(){
		if(FineRemoconApp.BUILD_USE_TEST_SERVER){
			return HOST_TEST_14807;
		}else{
			return HOST_14807;
		}
	}
	
	/**
	 * get_shortDelay, both get overloads, post, put, delete, upload and getString request over
	 * https; getRedirect uses the Location URL as given.
	 */
	private static final String PROTOCOL = "https";
	private static final String TAG = "API";
	
	/**
	 * Requests a key in the background and stores it on the application object. On failure the
	 * field stays empty, so the next caller asks again.
	 */
	public static void getFucKey(final Context context){

		// A non-empty stored key ends the call at once; only an empty or null key leads to a
		// request.
		if(!TextUtils.isEmpty(FineRemoconApp.getApp().smartFineFUCKey)) 
			return;

		// One-element arrays let the anonymous command and its listener share the command
		// reference and the parsed reply, since locals captured by inner classes must be
		// effectively final.
		final Command[] commandRegister = new Command[1];
		final JSONObject[] registerResult = new JSONObject[1];

		commandRegister[0] = new Command(context) {				
			@Override
			public void doAction(Bundle data) throws NetworkException, JSONException {
				String emailAddr = DataInstance.createInstance(context.getApplicationContext()).getAccount();
				if (TextUtils.isEmpty(emailAddr)) {
					Log.e(TAG, "NetworkException.ERROR_CLIENT no account");
					// Stops the request when no account is stored.
					throw new NetworkException(NetworkException.ERROR_CLIENT, "no account");
				}

				// If the package lookup fails, the request goes out with an empty VER value.
				String version = "";
				try {
					version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException ex) {
					ex.printStackTrace();
				}

				String args = "REQF101?MAC=" + Utils.getMACAddress(context.getApplicationContext()) + "&EML=" + emailAddr + "&VER=" + version;
				// get throws on a non-JSON body or a non-zero Result, so a value stored here
				// always has Result 0.
				registerResult[0] = API.get(args, API.getURL_14807());
			}
		}.setOnCommandListener(new Command.CommandListener() {

			@Override
			public void onSuccess(Command command, Bundle data) {
				// Only the registration command's result is read. A missing SmartFineFUCKey field
				// is logged and leaves the stored key unchanged.
				if (command == commandRegister[0]) {
					try {
						String strSmartFineFUCKey= registerResult[0].getString("SmartFineFUCKey");
						FineRemoconApp.getApp().smartFineFUCKey = strSmartFineFUCKey;
						Log.i(TAG, "getFUCKey : " + strSmartFineFUCKey);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFail(Command command, int reason, String message) {
				
			}
		}).showWaitDialog(false, null).start();
	}

	public static void sendScreenIndex(final String index){
		
		// The key is read once, when this method is called, and captured by the command; with no
		// key, the index is dropped without a request.
		final String key = FineRemoconApp.getApp().smartFineFUCKey;
		
		if(TextUtils.isEmpty(key)) return;
		
		Command cmd = new Command(FineRemoconApp.getApp()) {
			
			@Override
			public void doAction(Bundle param) throws NetworkException, JSONException {
				// VER is fixed at 3000 here, unlike getFucKey, which sends the installed version
				// name. The reply is discarded.
				API.get("REQF102?KEY="+key+"&VER=3000&IDX="+index, API.getURL_14807());
			}
		};
		
		cmd.start();
	}
	
	/**
	 * Runs on the caller's thread, unlike sendScreenIndex, and lets NetworkException and
	 * JSONException from get reach the caller. With no key it returns without sending.
	 */
	public static void sendTargetReserve(String id, String latlng, Boolean onFriday, String startTime) throws NetworkException, JSONException{

		String smartKey = FineRemoconApp.getApp().smartFineFUCKey;
		
		if(TextUtils.isEmpty(smartKey)) return;
		
		try
		{
			// VAL is a comma-joined list: the UTF-8 URL-encoded id, then latlng as given, then
			// startTime only when onFriday is true. For id "a b", latlng "37,127" and startTime
			// "0830" it becomes a+b,37,127,0830.
			if(onFriday){
				API.get("REQF102?KEY=" + smartKey + 
						"&VER=3000&IDX=00010809&VAL=" + URLEncoder.encode(id, "UTF-8")+"," + latlng + "," + startTime, API.getURL_14807());
			}else{
				API.get("REQF102?KEY=" + smartKey + 
						"&VER=3000&IDX=00010809&VAL=" + URLEncoder.encode(id, "UTF-8")+"," + latlng, API.getURL_14807());
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			e.printStackTrace();
		}
	}
	
	public static void sendRecentDriveInfoDelete(String locationName) throws NetworkException, JSONException{
		
		String smartKey = FineRemoconApp.getApp().smartFineFUCKey;
		
		if(TextUtils.isEmpty(smartKey)) return;
		
		try
		{
			// Only the location name is URL-encoded. REQF107 is sent on the caller's thread, and
			// any error from get reaches the caller.
			API.get("REQF107?KEY=" + smartKey + 
					"&POI=" + URLEncoder.encode(locationName, "UTF-8"), API.getURL_14807());
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void sendSchduledDstDelete(){
		
		final String key = FineRemoconApp.getApp().smartFineFUCKey;
		
		if(TextUtils.isEmpty(key))
			return;
		
		Command cmd = new Command(FineRemoconApp.getApp())
		{
			
			@Override
			public void doAction(Bundle param) throws NetworkException,
					JSONException
			{
				// Every exception from the request is caught inside doAction, so the command never
				// receives a failure from REQF105.
				try
				{
					API.get("REQF105?KEY=" + key, API.getURL_14807());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		
		cmd.start();
				
	}
	
	/*
	 *	get 1 sec timeout
	 *
	 * 	param - path : request path
	 * 	return - JSON Object
	 */
	public static JSONObject get_shortDelay(String path) throws NetworkException, JSONException {

		// Every request method starts with this check. It fails with code 10010 when no network is
		// active but does not test whether the server is reachable.
		if( !checkNetwork() )
			throw new NetworkException(10010, "no available network");
		
		Log.v(TAG, "get_shortDelay : " + path);
		
		HttpRequestFactory mRequestFactory;
		HttpTransport transport = new NetHttpTransport();
		mRequestFactory = transport.createRequestFactory(new HttpRequestInitializer()
		{
			@Override
			public void initialize(HttpRequest request) throws IOException
			{
				request.setParser(new JsonObjectParser(new JacksonFactory()));
				// One-second connect and read timeouts with two retries, compared with 30 seconds
				// and no retries in the other get methods.
				request.setConnectTimeout(1000);
				request.setReadTimeout(1000);
				request.setNumberOfRetries(2);
			}
		});
		
		try
		{
			GenericUrl url = new GenericUrl(PROTOCOL + "://" + getURL_8081() + path);
			Log.d(TAG, "get_shortDelay : " + url.toString());
			HttpRequest request = mRequestFactory.buildGetRequest(url);
			String result = request.execute().parseAsString();
			Log.d(TAG, "get - response : " + result);
			// The body must start with an opening brace and carry Result 0. A non-zero Result
			// becomes a NetworkException whose code comes from FineError.getFineError and whose
			// message is the whole body.
			if (!result.startsWith("{")){
				Log.e(TAG, "get - NetworkException.ERROR_RESPONSE response : " + result);
				throw new NetworkException(NetworkException.ERROR_RESPONSE, "invalid response");
			}

			// This method has no JSONException handler, so unparsable JSON or a missing Result
			// reaches the caller as JSONException rather than as NetworkException, as it would in
			// get.
			JSONObject jObject = new JSONObject(result);
			int ret = jObject.getInt("Result");
			if (ret != 0){
				Log.e(TAG, "result : " + ret);
				throw new NetworkException(NetworkException.FineError.getFineError(ret), result);
			}
			return jObject;

		}
		catch (HttpResponseException e)
		{
			Log.e(TAG, "get - HttpResponseException : " + e.getMessage());
			boolean redirect = false;
			int status = e.getStatusCode();
			// Statuses 300 through 307, except 306, count as redirects. One with a Location header
			// is fetched once through getRedirect, so a 302 with Location x returns
			// getRedirect(x); any other error status becomes ERROR_RESPONSE.
			if (status >= 300 && status <= 307 && status != 306)
				redirect = true;
			if (redirect)
			{
				List<String> headerLocation = e.getHeaders().getHeaderStringValues("Location");
				if( headerLocation != null && headerLocation.size() > 0 ) {
					Log.e(TAG, e.getStatusCode() + " " + e.getStatusMessage() + " " + headerLocation.size() + " " + headerLocation.get(0));
					return getRedirect(headerLocation.get(0));
				}
			}

			throw new NetworkException(NetworkException.ERROR_RESPONSE, e.getMessage());
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			Log.e(TAG, "get - IOException : " + e1.getMessage());
			// Transport failures such as timeouts are mapped to code 10005.
			throw new NetworkException(10005, e1.getMessage());
		}

	}
	
	/*
	 *	get
	 *
	 * 	param - path : request path
	 * 	return - JSON Object
	 */
	public static JSONObject get(String path) throws NetworkException, JSONException {

		if( !checkNetwork() )
			throw new NetworkException(10010, "no available network");
		
		Log.v(TAG, "get : " + path);
		
		HttpRequestFactory mRequestFactory;
		HttpTransport transport = new NetHttpTransport();
		mRequestFactory = transport.createRequestFactory(new HttpRequestInitializer()
		{
			@Override
			public void initialize(HttpRequest request) throws IOException
			{
				request.setParser(new JsonObjectParser(new JacksonFactory()));
				// Thirty-second timeouts and no retries, against the 8081 host.
				request.setConnectTimeout(30000);
				request.setReadTimeout(30000);
				request.setNumberOfRetries(0);
			}
		});
		
		try
		{
			GenericUrl url = new GenericUrl(PROTOCOL + "://" + getURL_8081() + path);
			Log.d(TAG, "get : " + url.toString());
			HttpRequest request = mRequestFactory.buildGetRequest(url);
			String result = request.execute().parseAsString();
			Log.d(TAG, "get - response : " + result);
			if (!result.startsWith("{")){
				Log.e(TAG, "get - NetworkException.ERROR_RESPONSE response : " + result);
				throw new NetworkException(NetworkException.ERROR_RESPONSE, "invalid response");
			}

			JSONObject jObject = new JSONObject(result);
			int ret = jObject.getInt("Result");
			if (ret != 0){
				Log.e(TAG, "result : " + ret);
				throw new NetworkException(NetworkException.FineError.getFineError(ret), result);
			}
			return jObject;

		}
		catch (JSONException e)
		{
			// A body that starts with a brace but fails to parse, or that lacks an integer Result,
			// is converted to ERROR_RESPONSE here.
			Log.e(TAG, "get - JSONException : " + e.getMessage());
			throw new NetworkException(NetworkException.ERROR_RESPONSE, e.getMessage());
		}
		catch (HttpResponseException e){
			Log.e(TAG, "get - HttpResponseException : " + e.getMessage());
			boolean redirect = false;
			int status = e.getStatusCode();
			if (status >= 300 && status <= 307 && status != 306)
				redirect = true;
			if (redirect)
			{
				List<String> headerLocation = e.getHeaders().getHeaderStringValues("Location");
				if( headerLocation != null && headerLocation.size() > 0 ) {
					Log.e(TAG, e.getStatusCode() + " " + e.getStatusMessage() + " " + headerLocation.size() + " " + headerLocation.get(0));
					return getRedirect(headerLocation.get(0));
				}
			}

			throw new NetworkException(NetworkException.ERROR_RESPONSE, e.getMessage());
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			Log.e(TAG, "get - IOException : " + e1.getMessage());
			throw new NetworkException(10005, e1.getMessage());
		}

	}
	
	
	/*	
	 *	param - path : request path
	 *	param - hosturl : host
	 * 	return - JSON Object
	 */
	public static JSONObject get(String path, String hosturl) throws NetworkException, JSONException {
		
		if( !checkNetwork() )
			throw new NetworkException(10010, "no available network");
		
		Log.v(TAG, "get : " + path);
		
		HttpRequestFactory mRequestFactory;
		HttpTransport transport = new NetHttpTransport();
		mRequestFactory = transport.createRequestFactory(new HttpRequestInitializer()
		{
			@Override
			public void initialize(HttpRequest request) throws IOException
			{
				request.setParser(new JsonObjectParser(new JacksonFactory()));
				request.setConnectTimeout(30000);
				request.setReadTimeout(30000);
				request.setNumberOfRetries(0);
			}
		});
		
		try
		{
			// The caller's host is joined to the path with no separator, so it must carry its own
			// trailing slash, as the host constants above do.
			GenericUrl url = new GenericUrl(PROTOCOL + "://" + hosturl + path);
			Log.d(TAG, "get baseUrl : " + url.toString());
			HttpRequest request = mRequestFactory.buildGetRequest(url);
			String result = request.execute().parseAsString();
			Log.d(TAG, "get baseUrl - response : " + result);
			if (!result.startsWith("{")){
				Log.e(TAG, "get baseUrl - NetworkException.ERROR_RESPONSE response : " + result);
				throw new NetworkException(NetworkException.ERROR_RESPONSE, "invalid response");
			}

			JSONObject jObject = new JSONObject(result);
			int ret = jObject.getInt("Result");
			if (ret != 0){
				Log.e(TAG, "get baseUrl result : " + ret);
				throw new NetworkException(NetworkException.FineError.getFineError(ret), result);
			}
			return jObject;

		}
		catch (JSONException e)
		{
			Log.e(TAG, "get baseUrl - JSONException : " + e.getMessage());
			throw new NetworkException(NetworkException.ERROR_RESPONSE, e.getMessage());
		}
		catch (HttpResponseException e){
			Log.e(TAG, "get baseUrl - HttpResponseException : " + e.getMessage());
			boolean redirect = false;
			int status = e.getStatusCode();
			if (status >= 300 && status <= 307 && status != 306)
				redirect = true;
			if (redirect)
			{
				List<String> headerLocation = e.getHeaders().getHeaderStringValues("Location");
				if( headerLocation != null && headerLocation.size() > 0 ) {
					Log.e(TAG, e.getStatusCode() + " " + e.getStatusMessage() + " " + headerLocation.size() + " " + headerLocation.get(0));
					return getRedirect(headerLocation.get(0));
				}
			}

			throw new NetworkException(NetworkException.ERROR_RESPONSE, e.getMessage());
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			Log.e(TAG, "get baseUrl - IOException : " + e1.getMessage());
			throw new NetworkException(10005, e1.getMessage());
		}

	}

    /*
     *  get - redirect
     *
     *  param - url : redirect url
     *  return - JSON Object
     */
     public static JSONObject getRedirect(String url) throws NetworkException, JSONException {
        
        if( !checkNetwork() )
            throw new NetworkException(10010, "no available network");
        
        Log.v(TAG, "getRedirect : " + url);
        
        HttpRequestFactory mRequestFactory;
        HttpTransport transport = new NetHttpTransport();
        mRequestFactory = transport.createRequestFactory(new HttpRequestInitializer()
        {
            @Override
            public void initialize(HttpRequest request) throws IOException
            {
                request.setParser(new JsonObjectParser(new JacksonFactory()));
                request.setConnectTimeout(30000);
                request.setReadTimeout(30000);
                request.setNumberOfRetries(0);
            }
        });
        
        try
        {
            // The Location value is used as a complete URL; PROTOCOL is not added.
            GenericUrl redirecturl = new GenericUrl(url);
            
            Log.d(TAG, "getRedirect : " + redirecturl.toString());
            HttpRequest request = mRequestFactory.buildGetRequest(redirecturl);
            String result = request.execute().parseAsString();
            Log.d(TAG, "getRedirect - response : " + result);
            if (!result.startsWith("{")){
                Log.e(TAG, "getRedirect - NetworkException.ERROR_RESPONSE response : " + result);
                throw new NetworkException(NetworkException.ERROR_RESPONSE, "invalid response");
            }
     
            JSONObject jObject = new JSONObject(result);
            int ret = jObject.getInt("Result");
            if (ret != 0){
                Log.e(TAG, "getRedirect - result : " + ret);
                throw new NetworkException(NetworkException.FineError.getFineError(ret), result);
            }
            return jObject;
     
        }
        catch (JSONException e)
        {
            Log.e(TAG, "getRedirect - JSONException : " + e.getMessage());
            throw new NetworkException(NetworkException.ERROR_RESPONSE, e.getMessage());
        }
        catch (HttpResponseException e)
        {
            Log.e(TAG, "getRedirect - HttpResponseException : " + e.getMessage());
            // An HTTP error here, including another redirect status, becomes code 10005 and is not
            // followed, so a get call follows at most one redirect.
            throw new NetworkException(10005, e.getMessage());
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            Log.e(TAG, "getRedirect - IOException : " + e1.getMessage());
            throw new NetworkException(10005, e1.getMessage());
        }

    }


	/*
	 *	post
	 * 	param - path : request path
	 * 	param - properties : parameters
	 * 	return - JSON Object
	 */
	public static JSONObject post(String path, Properties properties, Properties header) throws NetworkException, JSONException {

		if( !checkNetwork() )
			throw new NetworkException(10010, "no available network");
		
		// Network performs the POST. Only the shape of the body is checked here; the Result field
		// is not inspected.
		String result = Network.post(PROTOCOL, getURL_8081(), path, properties, header);
		JSONObject obj;

		// An object body is returned as parsed. An array body is wrapped under "data", so [1,2]
		// becomes {"data":[1,2]}. Anything else throws ERROR_RESPONSE.
		if( result.startsWith("{") ){
			obj = new JSONObject(result);
		}else if( result.startsWith("[") ){
			obj = new JSONObject();
			obj.put("data", new JSONArray(result));
		}else{
			Log.e(TAG, "get - response : " + result);
			throw new NetworkException(NetworkException.ERROR_RESPONSE, "invalid response");
		}
		
		return obj;
	}
	
	public static String upload(String path, Properties param, List<MultipartBody> multipart) throws JSONException, NetworkException{
		if( !checkNetwork() )
			throw new NetworkException(10010, "no available network");
		     
		// A null parameter set is replaced by an empty one before Network.upload is called.
		if (param== null){
			param = new Properties();
		}
		    
		String ret = Network.upload(PROTOCOL, getURL_8081(), path, param, multipart);
		// Success means the body equals "Upload complete." ignoring case; any other text throws
		// ERROR_RESPONSE.
		if(!ret.equalsIgnoreCase("Upload complete.")){
		    throw new NetworkException(NetworkException.ERROR_RESPONSE, "Upload Error!!");
		}
		
		return ret;
	}
	

	/**
	 * Same as the upload above, except that the caller supplies the host instead of the 8081 host.
	 */
	public static String upload(String path, Properties param, List<MultipartBody> multipart, String host) throws JSONException, NetworkException{
		if( !checkNetwork() )
			throw new NetworkException(10010, "no available network");
		     
		if (param== null){
			param = new Properties();
		}
		    
		String ret = Network.upload(PROTOCOL, host, path, param, multipart);
		if(!ret.equalsIgnoreCase("Upload complete.")){
		    throw new NetworkException(NetworkException.ERROR_RESPONSE, "Upload Error!!");
		}
		
		return ret;
	}
	
	/*
	 *	put
	 * 	param - path : request path
	 * 	param - properties : parameters
	 * 	return - JSON Object
	 */
	public static JSONObject put(String path, Properties properties, Properties header) throws NetworkException, JSONException {
		
		if( !checkNetwork() )
			throw new NetworkException(10010, "no available network");

		String result = Network.put(PROTOCOL, getURL_8081(), path, properties, header);
		
		// There is no prefix check here: a non-JSON body raises JSONException from the
		// constructor, and Result is not checked.
		return new JSONObject(result);
	}
	
	/*
	 *	delete
	 *	
	 * 	param - path : request path
	 */
	public static void delete(String path, Properties properties, Properties header) throws NetworkException, JSONException {

		if( !checkNetwork() )
			throw new NetworkException(10010, "no available network");
		
		// The result of Network.delete is not used.
		Network.delete(PROTOCOL, getURL_8081(), path, properties, header);
	}
	
	/*
	 *	get
	 *
	 * 	param - path : request path
	 * 	return - response string
	 */
	public static String getString(String path) throws NetworkException, JSONException {

		if( !checkNetwork() )
			throw new NetworkException(10010, "no available network");
		
		
		// Returns the raw body from the legacy host, with no JSON parsing and no Result check.
		return 	Network.get(PROTOCOL, LEGACY_URL , path, null, null);

	}
	
	
	/*
	 * 	네트워크 환경 체크 
	 */	
	private static boolean checkNetwork(){
		ConnectivityManager cm = (ConnectivityManager)FineRemoconApp .getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active; any non-null value passes,
		// even for a network that is still connecting.
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		return info != null;
	}
	
}
