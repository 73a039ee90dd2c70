/*
 * Stand-in for the IMA SDK (an ad service not served here): only what PreRollAdView calls.
 */
package com.google.ads.interactivemedia.v3.api.player;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;

public interface VideoAdPlayer {
    /**
     * The IMA SDK's callback also has onLoaded, onBuffering and onVolumeChanged, which this stub
     * leaves out.
     */
    interface VideoAdPlayerCallback {
        void onAdProgress(AdMediaInfo info, VideoProgressUpdate update);

        void onError(AdMediaInfo info);

        void onPlay(AdMediaInfo info);

        void onPause(AdMediaInfo info);

        void onResume(AdMediaInfo info);

        void onEnded(AdMediaInfo info);
    }

    void loadAd(AdMediaInfo info, AdPodInfo podInfo);

    void playAd(AdMediaInfo info);

    void pauseAd(AdMediaInfo info);

    void stopAd(AdMediaInfo info);

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    VideoProgressUpdate getAdProgress();

    void release();

    int getVolume();
}
