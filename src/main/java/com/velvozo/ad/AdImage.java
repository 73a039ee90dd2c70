package com.velvozo.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The library's own images, shipped as PNG files beside this class: the hand under AdMaglev, the
 * close button, the attribution logo and the mute and unmute icons of PreRollAdView.
 */
public class AdImage {

    private static Bitmap load(String name) {
        // Decodes the file again on each call, so a caller that reuses an image should keep the
        // bitmap.
        return BitmapFactory.decodeStream(AdImage.class.getResourceAsStream(name + ".png"));
    }

    public static Bitmap up() {
        return load("up");
    }

    public static Bitmap dialogClose() {
        return load("close");
    }

    public static Bitmap mfLogo() {
        return load("logo");
    }

    public static Bitmap mute() {
        return load("mute");
    }

    public static Bitmap Unmute() {
        return load("unmute");
    }
}
