/*
 * Stand-in for the IMA SDK (an ad service not served here): only what PreRollAdView calls.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

/**
 * init() sends LOADED; start() plays the ad through: STARTED, CONTENT_RESUME_REQUESTED and
 * ALL_ADS_COMPLETED.
 */
public class AdsManager {
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();

    /**
     * Ignores the listener in this stub, while the IMA SDK reports errors to it.
     */
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    private void send(final AdEvent.AdEventType type) {
        for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
            listener.onAdEvent(new AdEvent() {
                @Override
                public AdEventType getType() {
                    return type;
                }
            });
        }
    }

    public void init() {
        send(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        send(AdEvent.AdEventType.STARTED);
        send(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        send(AdEvent.AdEventType.ALL_ADS_COMPLETED);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        eventListeners.clear();
    }
}
