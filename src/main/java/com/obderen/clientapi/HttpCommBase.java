package com.obderen.clientapi;

import com.obderen.sdk.ObderenLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Provides HTTP communication capabilities for all 
 * subclasses.
 */
public class HttpCommBase {
	
	private static final String TAG = "com.obderen.clientapi";

	private static final String HEADER_ACCEPT = "Accept";

	private static final String HEADER_USER_AGENT = "User-Agent";
	
	public String makeHttpGetRequest(String requestUrl, ObderenHttpApiParameters httpApiParams) {
		return makeHttpGetRequest(requestUrl, httpApiParams, false);
	}
	
	public String makeHttpGetRequest(String requestUrl, ObderenHttpApiParameters httpApiParams, boolean isJSONRequest) {
		return makeHttpGetRequest(requestUrl, httpApiParams, isJSONRequest, null);
	}
	
	/**
	 * Sends a GET request to the url with the encoded parameters appended.
	 * 
	 * @return the response body, or null if the request failed
	 */
	public String makeHttpGetRequest(String requestUrl, ObderenHttpApiParameters httpApiParams, boolean isJSONRequest, String userAgentHeaderString) {
		// A new client and context are built on every call, so no connection is reused between
		// requests.
		HttpClient httpclient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        
        String query = requestUrl;
        
        // Joined with no separator, so requestUrl must be the bare path and the encoded parameters
        // supply the rest.
        query += httpApiParams.getEncodedParameters();
        
        ObderenLogger.d(TAG, "HTTP Get Query: " + query);
        
        HttpGet httpget = new HttpGet(query);
        // A null value leaves the client's default User-Agent in place.
        if (userAgentHeaderString != null) {
        	httpget.addHeader(HEADER_USER_AGENT, userAgentHeaderString);
        }
        if (isJSONRequest)
          httpget.addHeader(HEADER_ACCEPT, "application/json;charset=UTF-8;");
        
        // Make the request
        HttpResponse response;
        String serverResponseString = null;
		// Any status code is accepted, and the body is returned even for error responses. The
		// status is only logged. Any exception, including a null entity, ends in a null return, so
		// callers must check for null.
		try {
			response = httpclient.execute(httpget, localContext);
			ObderenLogger.d(TAG, "Response Code: " + response.getStatusLine().getStatusCode());
			
			HttpEntity entity = response.getEntity();
			serverResponseString = getASCIIContentFromEntity(entity);
			
			ObderenLogger.d(TAG, "Response Text: " + serverResponseString);
		} catch (Exception e) {
			ObderenLogger.d(TAG, e.getLocalizedMessage());
		}

		return serverResponseString;
	}
	
	/**
	 * Sends a POST request with the encoded parameters as the entity.
	 * 
	 * @return the response body, or an empty string if the request failed
	 */
	public String makeHttpPostRequest(String postUrl, ObderenHttpApiParameters httpApiParams) {
		// Unlike the GET variant, a failure here returns "", so callers cannot tell a failed
		// request from an empty body.
		HttpClient httpclient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        String body = "";

        HttpPost httppost = new HttpPost(postUrl);

        try {
            ObderenLogger.d(TAG, "Post Params for (" + postUrl + "): " + 
            		httpApiParams.getEncodedParameters());
            // The parameters travel in the request body, not in the URL. The URL is used as given.
            httppost.setEntity(httpApiParams.getEncodedEntity());

            HttpResponse response = httpclient.execute(httppost, localContext);
            HttpEntity entity = response.getEntity();
            
            body = getASCIIContentFromEntity(entity);
            ObderenLogger.d(TAG, "Response body: " + body);
            ObderenLogger.d(TAG, "Response code: " + response.getStatusLine());
            
        } catch (Exception e) {
        	ObderenLogger.e(TAG, e.getLocalizedMessage());
        }

		return body;
	}

	/**
	 * Reads the whole entity content into a string using the platform default charset.
	 */
	public String getASCIIContentFromEntity(HttpEntity entity)
			throws IllegalStateException, IOException {
		// in stays null if getContent throws, and the finally block skips close in that case.
		InputStream in = null;
		try {
			in = entity.getContent();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Starts at 1 only so the loop runs once. The loop ends when read returns -1 at end of
			// stream, or 0.
			int n = 1;
			while (n>0) {
				// Chunks of at most 4096 bytes are gathered, and the whole body is decoded at once
				// with the platform default charset, so no character is split between chunks.
				byte[] b = new byte[4096];
				n = in.read(b);
				if (n>0) out.write(b, 0, n);
			}
			return out.toString();
		} finally {
			// The stream is closed on both normal return and exception.
			if (in != null) in.close();
		}
	}

}
