/*
 * Stand-in for the IMA SDK (an ad service not served here): only what PreRollAdView calls.
 */
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    /**
     * Both values are discarded in this stub, unlike the IMA SDK.
     */
    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
    }
}
