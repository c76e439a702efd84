/*
 * Sends HTTP requests and returns the response body as text. get, post, put and delete join
 * scheme, authority and endpoint into a URL and pass it to one of two private request methods. The
 * request methods form-encode the body with makeBodyString, put it in the query string for GET and
 * DELETE or in the body for POST, apply the headers, and read the reply line by line. Both request
 * methods retry by calling themselves and count attempts in the static tryCount, which is set back
 * to 1 after a success or a final failure. upload sends a multipart POST through Apache HttpClient
 * from parts built with makeBody, and download copies a URL into a file.
 */
package com.solronix.network;

import android.text.TextUtils;
import android.util.Log;

import com.solronix.finemileagelog.FineRemoconApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.util.EntityUtils;

/**
 * Every member is static, so callers use the class without an instance.
 */
public class Network {
	private static final String TAG = "Network__";
	/**
	 * Total number of tries allowed: the upper bound in the five-argument request, and the
	 * retryCount the timed get overload passes on.
	 */
	private static final int RETRY_COUNT = 3;
	/**
	 * Number of the current try, starting at 1. It is static, so both request overloads and every
	 * caller share one counter. With RETRY_COUNT 3, repeated failures take it 1 → 2 → 3, then the
	 * request throws and the counter goes back to 1.
	 */
	private static int tryCount = 1;
	
	/**
	 * Uses 5000 ms as both the connect and the read timeout. The body becomes query text, so
	 * endpoint "/x" with body {a=1} is requested as "/x?&a=1".
	 */
	public static String get(String scheme, String authority, String endpoint, Properties header, Properties body) throws NetworkException {
		Log.v(TAG, "get");
		
		String url = scheme + "://" + authority + endpoint;
		
		return request(url, "GET", header, body, 5000);
	}

	/**
	 * Takes separate connect and read timeouts. The request overload it calls also retries when
	 * the status is not 200, up to RETRY_COUNT tries.
	 */
	public static String get(String scheme, String authority, String endpoint, Properties header, Properties body, int connectTimeout, int readTimeout) throws NetworkException {
		Log.v(TAG, "get");
		
		String url = scheme + "://" + authority + endpoint;
		
		return request(url, "GET", header, body, connectTimeout, readTimeout, RETRY_COUNT);
	}

	/**
	 * The form-encoded body, leading '&' included, is written as the request body.
	 */
	public static String post(String scheme, String authority, String endpoint, Properties header, Properties body) throws NetworkException {
		Log.v(TAG, "post");
		
		String url = scheme + "://" + authority + endpoint;
		
		return request(url, "POST", header, body, 5000);
	}
	
	/**
	 * When header is non-null, the override entry is added to the caller's own Properties object.
	 */
	public static String put(String scheme, String authority, String endpoint, Properties header, Properties body) throws NetworkException {
		Log.v(TAG, "post");
		
		String url = scheme + "://" + authority + endpoint;
		
		if(header == null){
			header = new Properties();
		}
		// sent as POST; the server reads the real method from this header
		header.put("X-HTTP-Method-Override", "PUT");
		
		return request(url, "POST", header, body, 5000);
	}
	
	/**
	 * Like get, the body is sent in the query string and nothing is written to the request body.
	 */
	public static String delete(String scheme, String authority, String endpoint, Properties header, Properties body) throws NetworkException {
		Log.v(TAG, "delete");
		
		String url = scheme + "://" + authority + endpoint;
		
		return request(url, "DELETE", header, body, 5000);
	}
	
	/**
	 * header and body must be non-null, because both are iterated directly. The response text is
	 * returned whatever the status code is, and a failed attempt is not retried.
	 */
	public static String upload(String scheme, String authority, String endpoint, Properties header, List<MultipartBody> body) throws NetworkException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// The JVM's proxy settings (http(s).proxyHost/http(s).proxyPort), as every other call honours them.
		httpClient.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
		// The platform's own SSLSocketFactory is the one loaded; registered this way it can also be
		// layered over a proxy tunnel.
		httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		String url = scheme + "://" + authority + endpoint;
		Log.v(TAG, "upload - endpoint : " + url);
		
		HttpPost httpPost = new HttpPost(url);
		// Set before the caller's headers. addHeader appends rather than replaces, so a caller's
		// Cache-Control is sent as a second header.
		httpPost.setHeader("Cache-Control", "max-age=0");
		// Properties keys are typed as Object, hence the raw cast; a key that is not a String
		// fails here with ClassCastException.
		for(String key : (Set<String>) (Set) header.keySet()){
			httpPost.addHeader(key, header.getProperty(key));
		}
		
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		for(MultipartBody m : body){
			ContentBody contentBody = m.getPartBody();
			// Only the logging depends on the part type. Byte parts are logged without their
			// content, string parts with their text, and parts of any other type are added without
			// a log line.
			if(contentBody instanceof ByteArrayBody){
				Log.v(TAG, "name : " + m.getPartName() + ",  value : " + contentBody.getCharset() + ", " + contentBody.getContentLength() + 
						", " + contentBody.getFilename() + ", " + contentBody.getMediaType() + ", " + contentBody.getMimeType() + ", " + 
						contentBody.getSubType() + ", " + contentBody.getTransferEncoding());
			} else if(contentBody instanceof StringBody){
				StringBody stringBody = (StringBody) contentBody;
				
				Log.v(TAG, "name : " + m.getPartName() + ",  value : " + contentBody.getCharset() + ", " + contentBody.getContentLength() + 
						", " + contentBody.getFilename() + ", " + contentBody.getMediaType() + ", " + contentBody.getMimeType() + ", " + 
						contentBody.getSubType() + ", " + contentBody.getTransferEncoding() + ", " + ReaderToString(stringBody.getReader()));
			}
			// Parts are added in list order, so they go out in that order.
			reqEntity.addPart(m.getPartName(), m.getPartBody());
		}
		httpPost.setEntity(reqEntity);
		
		HttpResponse httpResponse = null;
		HttpEntity resEntity = null;
		String responseStr = null;
		try {
			httpResponse = httpClient.execute(httpPost);
			resEntity = httpResponse.getEntity();
			// Reads the whole response entity into one string.
			responseStr = EntityUtils.toString(resEntity);
			Log.v(TAG, "post - response : " + responseStr);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "request ; ????? " + e.getLocalizedMessage());
			throw new NetworkException(10001, e.getLocalizedMessage());
		} catch (IOException e) {
			Log.e(TAG, "request ; " + e.getLocalizedMessage());
			throw new NetworkException(NetworkException.ERROR_CLIENT, e.getLocalizedMessage());
		}
		return responseStr;
	}

	/**
	 * No timeouts are set and a failure is not retried. Returns the absolute path of the written
	 * file, and an existing file with the same name is overwritten.
	 */
	public static String download(String endpoint, String path) throws NetworkException {
		Log.v(TAG, "download - endpoint : " + endpoint);
		
		URL url = null;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			Log.w(TAG, "download ; invalid url - " + endpoint);
			throw new NetworkException(10001, "invalid url: " + endpoint);
		}
		
		File file = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			String[] tmpStr = endpoint.split("/");
			
			file = new File(path + "/" + tmpStr[tmpStr.length - 1]);
			inputStream = url.openStream();
			outputStream = new FileOutputStream(file);
			
			int data = -1;
			// Copies one byte per read call until end of stream.
			while ((data = inputStream.read()) != -1) {
				outputStream.write(data);
			}
			outputStream.flush();
			

		} catch (IOException e) {
			Log.w(TAG, "download ; " + e.getLocalizedMessage());
			throw new NetworkException(NetworkException.ERROR_CLIENT, e.getLocalizedMessage());
		} finally {
			try {
				// The output stream is closed before the input stream. A failure while closing is
				// reported as ERROR_CLIENT as well.
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				Log.w(TAG, "download ; " + e.getLocalizedMessage());
				throw new NetworkException(NetworkException.ERROR_CLIENT, e.getLocalizedMessage());
			}
		}
		
		return file.getAbsolutePath();
	}
	
	/**
	 * One timeout value is used for both connecting and reading. A status other than 200 is
	 * reported as a NetworkException that carries the status code.
	 */
	private static String request(String endpoint, String methodType, Properties header, Properties body, int connectTimeout) throws NetworkException {
		String retStr = null;
		
		String param = null;
		int status = HttpURLConnection.HTTP_OK;
		// Keeps the endpoint from before the query is appended, so a retry does not append param a
		// second time.
		String ep = endpoint;
		
		HttpURLConnection conn = null;
		BufferedReader br = null;
		StringBuffer sb = null;
		OutputStream out = null;
		
		try {
			param = makeBodyString(body);
			
			// A null body gives "" and leaves the URL unchanged. Endpoint "/a?x=1" with body {b=2}
			// becomes "/a?x=1&b=2". An empty Properties object gives "&", so "/a" becomes "/a?&".
			if (!TextUtils.isEmpty(param) && (methodType.equals("GET") || methodType.equals("DELETE"))) {
				// param starts with '&', so an endpoint that has a query already takes it as it is
				if(!endpoint.contains("?")){
					endpoint += "?";
				}
				endpoint = endpoint + param;
			} 
			Log.v(TAG, "request 1 - endpoint : " + endpoint + ", tryCount : " + tryCount);
			
			if(methodType.equals("POST")) Log.d(TAG, "request - bodyString : " + param);
			
			URL url = null;
			try {
				url = new URL(endpoint);
			} catch (MalformedURLException e) {
				Log.e(TAG, "request ; invalid url - " + endpoint);
				tryCount = 1;
				throw new NetworkException(10001, e.getLocalizedMessage());
			}
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(connectTimeout);
			conn.setDoInput(true);
			// Only POST writes a body. PUT reaches this point as POST.
			if (methodType.equals("POST"))
				conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod(methodType);
			
			// setRequestProperty replaces existing values, so a caller's Content-Type header
			// overrides this one.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			
			if (header != null) {
				Iterator<Object> iter = header.keySet().iterator();
				Log.v(TAG, "request - header ; start");
				while(iter.hasNext()){
					String key = (String) iter.next();
					String str = header.getProperty(key);
					conn.setRequestProperty(key, str);
					Log.v(TAG, "request - header - key : " + key + ", value : " + str);
				}
				Log.v(TAG, "request - body ; end");
			}
			
			if(methodType.equals("POST")){
				// getBytes uses the platform default charset, which is UTF-8 on Android. The fixed
				// length has to be set before getOutputStream. A null body produces a zero-length
				// POST.
				byte[] bytes = param.getBytes();
				conn.setFixedLengthStreamingMode(bytes.length);
				out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			}
			
			// Sends the request if it has not been sent yet and blocks until the status line
			// arrives.
			status = conn.getResponseCode();
			if("POST".equals(methodType) ||  "GET".equals(methodType) || "DELETE".equals(methodType)) {
				// Any status other than 200 is an error here, including 201 and 204.
				if (status != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "request - status : " + status + ", conn.getResponseMessage() - " + conn.getResponseMessage());
					tryCount = 1;
					throw new NetworkException(status, conn.getResponseMessage());
				}
			}
			// The reply is always decoded as UTF-8. Each line gets "\n" appended, so the text ends
			// with a newline even when the reply did not.
			br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			sb = new StringBuffer();

			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
			br.close();

			retStr = sb.toString();
			Log.v(TAG, "request - response : " + retStr);
			
			tryCount = 1;
			
		} catch (IOException e) {
			// without an active AP the request is retried with the original endpoint, up to RETRY_COUNT tries
			if((FineRemoconApp.getApp() == null || !FineRemoconApp.isApEnabled) && tryCount < RETRY_COUNT){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				tryCount++;
				// Any NetworkException from the nested call leaves through this catch block. This
				// call's connection is disconnected in finally only after the nested call returns.
				retStr = request(ep, methodType, header, body, connectTimeout);	
			} else {
				Log.e(TAG, "request [" + status + "]" + (!TextUtils.isEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : "unknown ioexception"));
				tryCount = 1;
				throw new NetworkException(NetworkException.ERROR_CLIENT, (!TextUtils.isEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : "unknown ioexception"));
			} 
		} finally {
			try {
				// Closing a stream that is already closed has no effect, so closing out and br a
				// second time here is harmless.
				if(out != null) out.close();
				if(br != null) br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return retStr;
	}
	
	/**
	 * retryCount bounds tryCount.
	 */
	private static String request(String endpoint, String methodType, Properties header, Properties body, int connectTimeout, int readTimeout, int retryCount) throws NetworkException {
		// Unlike the five-argument overload, this one also retries on a status other than 200 and
		// takes the read timeout separately.
		String retStr = null;
		
		String param = null;
		int status = HttpURLConnection.HTTP_OK;
		
		// Keeps the endpoint without the appended query, so each retry builds it again.
		String ep = endpoint;
		
		HttpURLConnection conn = null;
		BufferedReader br = null;
		StringBuffer sb = null;
		OutputStream out = null;
		
		try {
			param = makeBodyString(body);
			
			// Same query rule as the other overload: a null body leaves the URL unchanged, and an
			// empty body adds "?&" or "&".
			if (!TextUtils.isEmpty(param) && (methodType.equals("GET") || methodType.equals("DELETE"))) {
				// param starts with '&', so an endpoint that has a query already takes it as it is
				if(!endpoint.contains("?")){
					endpoint += "?";
				}
				endpoint = endpoint + param;
			} 
			
			Log.v(TAG, "request 2 - endpoint : " + endpoint + ", tryCount : " + tryCount);
			
			if(methodType.equals("POST")) Log.d(TAG, "request - bodyString : " + param);
			
			URL url = null;
			try {
				url = new URL(endpoint);
			} catch (MalformedURLException e) {
				Log.e(TAG, "request ; invalid url - " + endpoint);
				tryCount = 1;
				throw new NetworkException(10001, e.getLocalizedMessage());
			}
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(connectTimeout);
			// The read timeout is separate here, unlike the other overload.
			conn.setReadTimeout(readTimeout);
			conn.setDoInput(true);
			if (methodType.equals("POST"))
				conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod(methodType);
			
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			if (header != null) {
				Iterator<Object> iter = header.keySet().iterator();
				Log.v(TAG, "request - header ; start");
				while(iter.hasNext()){
					String key = (String) iter.next();
					String str = header.getProperty(key);
					conn.setRequestProperty(key, str);
					Log.v(TAG, "request - header - key : " + key + ", value : " + str);
				}
				Log.v(TAG, "request - body ; end");
			}
			
			if(methodType.equals("POST")){
				byte[] bytes = param.getBytes();
				conn.setFixedLengthStreamingMode(bytes.length);
				out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			}
			
			
			status = conn.getResponseCode();
			if("POST".equals(methodType) ||  "GET".equals(methodType) || "DELETE".equals(methodType)) {
				if (status != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "request - status : " + status + ", conn.getResponseMessage() - " + conn.getResponseMessage());
					// With retryCount 3, a 500 on tries 1 and 2 leads to a retry after 200 ms; a
					// 500 on try 3 throws a NetworkException that carries status 500.
					if(tryCount >= retryCount){
						tryCount = 1;
						throw new NetworkException(status, conn.getResponseMessage());
					}else {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						tryCount++;
						
						retStr = request(ep, methodType, header, body, connectTimeout, readTimeout, retryCount);
						// The return still runs finally, so this attempt's connection is
						// disconnected after the nested call finishes.
						return retStr;
					}
				}
			}
			br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			sb = new StringBuffer();

			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
			br.close();

			retStr = sb.toString();
			Log.v(TAG, "request - response : " + retStr);
			
			tryCount = 1;
			
		} catch (IOException e) {
			// the retries are limited by retryCount; without an active AP each waits 200 ms first
			if(FineRemoconApp.getApp() != null && FineRemoconApp.isApEnabled){
				if(tryCount >= retryCount){
					Log.e(TAG, "request [" + status + "]" + (!TextUtils.isEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : "unknown ioexception"));
					
					tryCount = 1;
					throw new NetworkException(NetworkException.ERROR_CLIENT, (!TextUtils.isEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : "unknown ioexception"));
				}else {
					Log.e(TAG, "request [" + status + "]" + (!TextUtils.isEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : "unknown ioexception"));
					
					tryCount++;
					retStr = request(ep, methodType, header, body, connectTimeout, readTimeout, retryCount);
					return retStr;
				}
			} else if(tryCount < retryCount){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				tryCount++;
				retStr = request(ep, methodType, header, body, connectTimeout, readTimeout, retryCount);
				return retStr;
			} else {
				tryCount = 1;
				throw new NetworkException(NetworkException.ERROR_CLIENT, (!TextUtils.isEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : "unknown ioexception"));
			} 
		} finally {
			try {
				if(out != null) out.close();
				if(br != null) br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return retStr;
	}
	
	/**
	 * Reads 1024-byte chunks and decodes each one with the platform default charset. After a read
	 * error the stream is closed and the text read so far is returned; after a normal read the
	 * stream is left open.
	 */
	private static String InputStreamToString(InputStream in){
		StringBuffer sb = new StringBuffer();
		byte[] buff = new byte[1024];
		int len = 0;
		try {
			while ((len = in.read(buff)) != -1) {
				sb.append(new String(buff, 0, len));
			}
		} catch (IOException e) {
			Log.v(TAG, e.getLocalizedMessage());
			try {
				in.close();
			} catch (IOException e1) {
				Log.v(TAG, e1.getLocalizedMessage());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Joins the lines without separators, so "a\nb" becomes "ab". After a read error it returns
	 * the text read so far. upload uses it to log string parts.
	 */
	private static String ReaderToString(Reader reader){
		StringBuilder output = new StringBuilder();
		String line;
		try {
			BufferedReader br=new BufferedReader(reader);
			while((line=br.readLine()) != null ) {
				output.append(line);
			}
		} catch (IOException e) {
			Log.w(TAG, e.getLocalizedMessage());
		}
		return output.toString();
	}
	
	/**
	 * A null body returns "". Otherwise the result starts with '&', followed by key=value pairs in
	 * the Properties' iteration order. For example, {name=a b} gives "&name=a+b". Every value has
	 * to be a String, because getProperty returns null for any other value type and startsWith
	 * would then throw.
	 */
	private static String makeBodyString(Properties body) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (body != null) {
			sb.append('&');
			Iterator<Object> iter = body.keySet().iterator();
			Log.v(TAG, "request - body ; start");
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String str = body.getProperty(key);
				Log.v(TAG, "request - body - key : " + key + ", value : " + str);
				// values starting with '[' are sent without URL encoding
				if(!str.startsWith("[")){
					// URLEncoder turns spaces into '+' and escapes reserved characters. Keys are
					// appended without encoding.
					str = URLEncoder.encode(str, "UTF-8");
				}
				sb.append(key).append('=').append(str);
				// The separator goes only between pairs, so there is no trailing '&'.
				if(iter.hasNext()) sb.append('&');
			}
			Log.v(TAG, "reqeust - body ; end");
		}
		
		return sb.toString();
	}
	
	/**
	 * Pairs a part name with its content body, giving the items upload takes in its list.
	 */
	public static MultipartBody makeBody(String name, AbstractContentBody value){
		MultipartBody body = new MultipartBody();
		body.setPartName(name);
		body.setPartBody(value);
		return body;
	}
}
