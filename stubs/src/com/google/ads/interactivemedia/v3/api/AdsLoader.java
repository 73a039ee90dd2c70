/*
 * Stand-in for the IMA SDK (an ad service not served here): only what PreRollAdView calls.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A request whose tag names a zone gives a loaded AdsManager; a tag with an empty zone gives an
 * ad error.
 */
public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    /**
     * Unlike the IMA SDK, which fetches the tag over the network and answers later, this stub
     * answers at once: a tag without a "z=" value gives an error.
     */
    public void requestAds(AdsRequest request) {
        String tag = request.adTagUrl == null ? "" : request.adTagUrl;
        int zone = tag.indexOf("z=");
        if (zone == -1 || tag.startsWith("&", zone + 2) || tag.length() == zone + 2) {
            final AdError error = new AdError("VAST_EMPTY_RESPONSE", "No ad for " + tag);
            for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
                listener.onAdError(new AdErrorEvent() {
                    @Override
                    public AdError getError() {
                        return error;
                    }
                });
            }
            return;
        }
        final AdsManager manager = new AdsManager();
        for (AdsLoadedListener listener : new ArrayList<>(loadedListeners)) {
            listener.onAdsManagerLoaded(new AdsManagerLoadedEvent() {
                @Override
                public AdsManager getAdsManager() {
                    return manager;
                }
            });
        }
    }

    public void release() {
        loadedListeners.clear();
        errorListeners.clear();
    }
}
