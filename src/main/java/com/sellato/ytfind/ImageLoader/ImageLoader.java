/*
 * Downloads images on a pool of three worker threads and sets each result on its view from the
 * main thread. A weak map holds the URL most recently requested for each view, and the main-thread
 * callback checks it. So when a view is reused for another URL before an older download ends, the
 * older bitmap is dropped.
 */
package com.sellato.ytfind.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs off the UI thread and sets them on ImageViews. A recycled view shows
 * only the image it was last asked for.
 */
public class ImageLoader {
    /** Scale type given to a view when its image is set. */
    public ImageView.ScaleType ScaleForReady = ImageView.ScaleType.CENTER_CROP;
    /** Set by the callers; the corners stay square. */
    public int Rounded = 0;

    /**
     * Three threads bound the parallel downloads; further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a view be collected while its request is still pending.
     */
    private final Map<ImageView, String> requested = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        // Written before the download starts: asking for A and then B on one view leaves B here,
        // so A's late result fails the check below.
        requested.put(imageView, url);
        // Captured now, so changing ScaleForReady later does not affect this request.
        final ImageView.ScaleType scaleType = ScaleForReady;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null bitmap, from a failed or undecodable download, leaves the view as
                        // it was.
                        if (bitmap != null && url.equals(requested.get(imageView))) {
                            imageView.setScaleType(scaleType);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageLoader_Utils.CopyStream(is, os);
            byte[] bytes = os.toByteArray();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
