// Stand-in for the ad SDK (com.google.android.gms:play-services-ads, not served here): just what
// MainActivity calls. It contacts nothing and serves no ad.
package com.google.android.gms.ads;

import java.util.List;

/** Test devices matter only to a real ad server, so the stand-in keeps none. */
public class RequestConfiguration {
    public static class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
