package com.connectsdk.service.samsung;

/**
 * Returns the SamsungRemote the caller should use.
 */
public interface ISamsungRemoteProvider {
	public SamsungRemote getRemoteContorol();
}
