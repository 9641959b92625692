// Stand-in for Google Mobile Ads' reward; none is ever granted.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    int getAmount();
}
