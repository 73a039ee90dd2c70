package com.velvozo.ad.Listener;

/**
 * Callbacks of AdMaglev: the ad failed to load, loaded, was clicked, or was closed.
 */
public interface AdMaglevListener {
    void onFailToAdMaglev();

    /**
     * MainActivity sets fullad_loaded from this and from onFailToAdMaglev.
     */
    void onSuccessToAdMaglev();

    void onClickToAdMaglev();

    void onCloseToAdMaglev();
}
