/*
 * Single-method contract for an object that shows full ads on request.
 */
package com.jallaza.ssremotec;

public interface IFullAdsProvider {

    void showFullAds();
}
