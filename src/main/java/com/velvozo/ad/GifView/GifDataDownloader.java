/*
 * Only the first parameter is fetched, and the whole body is buffered in memory before it is
 * returned.
 */
package com.velvozo.ad.GifView;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the bytes of one URL off the UI thread; a failure gives null to onPostExecute.
 */
public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {

    @Override
    protected byte[] doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at end of stream; only the count read is written, since the last
            // chunk is usually partial.
            while ((read = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // conn stays null when building the URL or opening the connection throws.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
