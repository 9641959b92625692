/*
 * Hook that stores a newly issued token and supplies it again later.
 */
package com.connectsdk.service.samsung;

public interface ISamsungPersistentData {
    public void onNewToken(String token);
    public String getToken();
}
