// Stand-in for the ad SDK (com.google.android.gms:play-services-ads, not served here): just what
// MainActivity calls. It contacts nothing and serves no ad.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
