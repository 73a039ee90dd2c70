package com.sellato.ytfind;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.ConnectionFactory;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Transport and JSON parser shared by every YouTube Data API client of the app. When the system
 * property "ytfind.youtube.root" is set, requests for the API's own root go to that address
 * instead.
 */
public class Auth {
    public static final String API_ROOT = "https://www.googleapis.com/";

    public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport.Builder()
            .setConnectionFactory(new ConnectionFactory() {
                @Override
                public HttpURLConnection openConnection(URL url) throws IOException {
                    // Read on every connection, so a property set after this class loads still
                    // applies; when it is unset, URLs pass unchanged.
                    String root = System.getProperty("ytfind.youtube.root");
                    if (root != null && url.toString().startsWith(API_ROOT)) {
                        url = new URL(root + url.toString().substring(API_ROOT.length()));
                    }
                    return (HttpURLConnection) url.openConnection();
                }
            }).build();

    public static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
}
