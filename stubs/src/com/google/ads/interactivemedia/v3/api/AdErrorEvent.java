/*
 * Stand-in for the IMA SDK (an ad service not served here): only what PreRollAdView calls.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {
    interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }

    AdError getError();
}
