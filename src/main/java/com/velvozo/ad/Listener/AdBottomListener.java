/*
 * MainActivity uses only load success, on which it shows the banner.
 */
package com.velvozo.ad.Listener;

/**
 * Callbacks of AdBottomView.
 */
public interface AdBottomListener {
    void OnAdBottomLoadFail();

    void OnAdBottomLoadSuccess();

    void OnAdBottomClick();

    void OnAdBottomClose();
}
