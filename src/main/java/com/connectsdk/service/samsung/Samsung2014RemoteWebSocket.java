/*
 * Overrides Samsung2015RemoteWebSocket's mouse input to send touch moves. Each move goes out as a
 * "callCommon" command whose body is a ProcessTouchDevice "move" request for the RemoteControl
 * plugin. mBaseX and mBaseY keep a running absolute position across calls.
 */
package com.connectsdk.service.samsung;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Samsung2014RemoteWebSocket extends Samsung2015RemoteWebSocket {

	private static final String LOGTAG = "SSWebSocket14";

	/**
	 * Start at 0 and accumulate across calls. Nothing shown resets them.
	 */
	int mBaseX = 0;
	int mBaseY = 0;
	
	public Samsung2014RemoteWebSocket(String ipAddress, String key, int sessionId,String pinCode, ISamsungWebSocketListener listener ) {
		
		super(ipAddress, key, sessionId,pinCode, listener);
		
	}
	
	/**
	 * When mChannel is set, the base moves by 7 times each delta before sending. For example, x=2,
	 * y=-1 from 0,0 gives param3 "14,-7,2,-1". With only mSocket set, the base is sent unchanged
	 * together with the raw delta.
	 */
	@Override
	public void mouse(boolean relative, int x, int y) throws IOException {
		
		if (mChannel != null) {
			try {
				mBaseX += 7 * x;
				mBaseY += 7 * y;

				String param3 = mBaseX + "," + mBaseY + "," + x + "," + y;

				JSONObject obj = new JSONObject();
				obj.put("api", "ProcessTouchDevice");
				obj.put("param1", mDUID);
				obj.put("param2", "move");
				obj.put("param3", param3);
				obj.put("plugin", "RemoteControl");
				obj.put("version", "1.000");
				
				JSONObject params = new JSONObject(sTemplate);
				params.put("body", obj);
				sendCommand("callCommon", params);
			} catch (JSONException ex) {
				Log.e(LOGTAG, ex.getMessage());
			}
		} else if (mSocket != null) {
			try {
				String param3 = mBaseX + "," + mBaseY + "," + x + "," + y;

				JSONObject obj = new JSONObject();
				obj.put("api", "ProcessTouchDevice");
				obj.put("param1", mDUID);
				obj.put("param2", "move");
				obj.put("param3", param3);
				obj.put("plugin", "RemoteControl");
				obj.put("version", "1.000");
				
				JSONObject params = new JSONObject(sTemplate);
				params.put("body", obj);
				sendCommand("callCommon", params);

				Log.d(LOGTAG, param3);
			} catch (JSONException ex) {
				Log.e(LOGTAG, ex.getMessage());
			}
		}
	}

}
