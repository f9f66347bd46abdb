// Stand-in for the ad SDK (com.google.android.gms:play-services-ads, not served here): just what
// MainActivity calls. It contacts nothing and serves no ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {}

    public void onAdOpened() {}

    public void onAdImpression() {}

    public void onAdClicked() {}

    public void onAdClosed() {}
}
