/*
 * Performs the two HTTP steps that open a socket.io connection on port 8000 of the address in a
 * ServiceDescription. initWebSocket asks for a session id. switchWebSocket puts that id into the
 * websocket path and requests a protocol upgrade, so it needs initWebSocket's result first. Both
 * methods return null when the description is null, when the status is unexpected, or when the
 * body is empty.
 */
package com.connectsdk.service;

import android.util.Log;

import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.samsung.SamsungService;

import java.io.IOException;
import java.net.URI;
import java.util.Random;

import org.java_websocket.util.Base64;

public class Samsung20142015Util {

	private static final String LOGTAG = "Samsung20142015";
	/**
	 * Returns the text before the first colon of a 200 response body. For example, a body of
	 * "abc:60:60" yields "abc". A non-200 code or an empty body leaves the result null, and
	 * IOException from execute reaches the caller.
	 */
	public static String initWebSocket(ServiceDescription serviceDescription) throws IOException {
		String session = null;

		if (serviceDescription != null) {
			String initUrl = String.format("http://%s:8000/socket.io/1/", serviceDescription.getIpAddress());
			HttpConnection httpConnection = HttpConnection.newInstance(URI.create(initUrl));
			httpConnection.setHeader("Connection", "Keep-Alive");
			httpConnection.setHeader("Accept-Encoding", "gzip");
			
			httpConnection.execute();
			
			int code = httpConnection.getResponseCode();
			
			if(SamsungService.sDebug) {
				Log.e(LOGTAG, "[initWebSocket] code : " + code);
	        	Log.e(LOGTAG, "[initWebSocket] getResponseString : " + httpConnection.getResponseString());
	        }
			
			if (code == 200) {
	        	String resp = httpConnection.getResponseString();
	        	
	        	if (resp == null || resp.isEmpty()) {
	        		
				} else {
					String[] items = resp.split(":");
					
					// A body made only of colons, such as "::", splits to an empty array because
					// trailing empty strings are dropped, and this check catches that case.
					if (items == null || items.length == 0) {
						
					} else {
						if(SamsungService.sDebug) Log.e(LOGTAG, "[initWebSocket] session : " + items[0]);
						session = items[0];
					}
				}
			}
		}

		return session;
	}
	
	/**
	 * Sends websocket upgrade headers to the session path built from tvSession. Returns the
	 * response body only when the server answers 101.
	 */
	public static String switchWebSocket(ServiceDescription serviceDescription, String tvSession) throws IOException {
		String body = null;
		
		if (serviceDescription == null) {
			
		} else {
			String wsUrl = String.format("http://%s:8000/socket.io/1/websocket/%s", serviceDescription.getIpAddress(), tvSession);

			// The websocket standard asks for a 16-byte random nonce, sent Base64-encoded as
			// Sec-WebSocket-Key.
			byte[] keyBytes = new byte[16];
			Random rand = new Random();
					
						rand.nextBytes(keyBytes);
			String key = Base64.encodeBytes(keyBytes);
			
			HttpConnection httpConnection = HttpConnection.newInstance(URI.create(wsUrl));
			httpConnection.setHeader("Connection", "Upgrade");
			httpConnection.setHeader("Sec-WebSocket-Key", key);
			httpConnection.setHeader("Sec-WebSocket-Version", "13");
			httpConnection.setHeader("Upgrade", "websocket");
			
			httpConnection.execute();
			
			int code = httpConnection.getResponseCode();
	        
	        if(SamsungService.sDebug) {
				Log.e(LOGTAG, "[switchWebSocket] code : " + code);
	        	Log.e(LOGTAG, "[switchWebSocket] getResponseString : " + httpConnection.getResponseString());
	            for(String name : httpConnection.getResponseHeaders().keySet()) {
	            	Log.e(LOGTAG, "[switchWebSocket] " + name + " : " + httpConnection.getResponseHeader(name));
	            }
	        }
	        
	        // 101 is Switching Protocols, and every other code leaves body null.
	        if (code == 101) {
	        	String resp = httpConnection.getResponseString();
	        	
	        	if (resp == null || resp.isEmpty()) {
				} else {
					body = resp;
				}
			}
		}
		return body;
	}
}
