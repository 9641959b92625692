// Stand-in for Google Mobile Ads' ad listener; no ad ever loads, so only tests fire it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
