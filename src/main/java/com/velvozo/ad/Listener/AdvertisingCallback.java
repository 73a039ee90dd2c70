package com.velvozo.ad.Listener;

/**
 * Receives the advertising id, "0" when it could not be read.
 */
public interface AdvertisingCallback {
    /**
     * Compare with "0" to tell a missing id from a real one.
     */
    void result(String advertisingStr);
}
