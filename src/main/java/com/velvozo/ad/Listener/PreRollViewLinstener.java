package com.velvozo.ad.Listener;

/**
 * Callbacks of PreRollAdView: the ad failed, or the content video may start.
 */
public interface PreRollViewLinstener {
    void onFailedToPreRollAd();

    /**
     * MainActivity starts the content video from this and from onFailedToPreRollAd alike.
     */
    void onStartPlayVideo();
}
