/*
 * Callbacks for a websocket opening and for each text message it receives.
 */
package com.connectsdk.service.samsung;

public interface ISamsungWebSocketListener {
	void onOpen();
	
	void onMessage(String message);
}
