package com.velvozo.ad;

import android.content.Context;

import com.velvozo.ad.Listener.AdvertisingCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserInfo {
    /**
     * 非同步取得廣告id，結果交給 callback。
     *
     * @param context  用來查詢廣告id的 Context
     * @param callback 接收廣告id的回呼，取得失敗時為 "0"
     */
    public static void getAdvertisingId(final Context context, final AdvertisingCallback callback) {
        // A new single-thread executor is created on every call and shut down once the lookup is
        // handed to it, so its thread ends after the lookup.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The lookup blocks, so it runs off the caller's thread. The callback is also
                // invoked on that worker thread, not the UI thread.
                AdvertisingIdClient.Info adInfo = null;
                String id = "0";
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                    e.printStackTrace();
                }
                // If every failure leaves adInfo null, the callback receives "0". A null getId()
                // result is passed through as null.
                if (adInfo != null) {
                    try {
                        id = adInfo.getId();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.result(id);
                }
            }
        });
        executor.shutdown();
    }




}
