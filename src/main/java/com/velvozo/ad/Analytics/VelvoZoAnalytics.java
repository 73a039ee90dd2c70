/*
 * Sends an app-tracking request built from the advertising ID, the device's coordinates and a
 * caller-supplied value z. The advertising ID and the device info are cached in static fields of
 * TrackerInfo. Only a call that finds the ID empty fetches it, asynchronously. Later calls build
 * the request at once. Both paths fill dDeviceDo before sendRequest runs, because sendRequest
 * reads its lat and lng.
 */
package com.velvozo.ad.Analytics;

import android.content.Context;

import com.velvozo.ad.AdManage;
import com.velvozo.ad.DeviceInfo;
import com.velvozo.ad.Listener.AdvertisingCallback;
import com.velvozo.ad.TrackerInfo;
import com.velvozo.ad.UserInfo;
import com.velvozo.ad.WebServiceDO;

import java.text.MessageFormat;

public class VelvoZoAnalytics {

    public static void sendTracker(Context context, String z){
        getInfo(context, z);
    }


    private static void getInfo(final Context context, final String z){
        if(TrackerInfo.advertisingStr.isEmpty()){
            UserInfo.getAdvertisingId(context, new AdvertisingCallback() {
                @Override
                public void result(String advertisingStr) {
                    // The request is sent from inside this callback, so it goes out only once the
                    // ID has arrived.
                    TrackerInfo.advertisingStr = advertisingStr;

                    if(TrackerInfo.dDeviceDo == null)
                        TrackerInfo.dDeviceDo = new DeviceInfo().getConnectionPara(context);

                    sendRequest(z);
                }
            });
        }else{
            if(TrackerInfo.dDeviceDo == null)
                TrackerInfo.dDeviceDo = new DeviceInfo().getConnectionPara(context);

            sendRequest(z);
        }

    }


    private static void sendRequest(String z){

        // MessageFormat fills the placeholders in order: {0} the advertising ID, {1} both
        // coordinates joined by a comma after the first four characters of each are dropped, and
        // {2} z.
        String param =
                MessageFormat.format(WebServiceDO.SERVER_FEEBACK_APP_TRACK_URL,
                        TrackerInfo.advertisingStr,
                        TrackerInfo.dDeviceDo.lat.substring(4) + "," + TrackerInfo.dDeviceDo.lng.substring(4),
                        z);
        AdManage.sendTrackURL(param);
    }
}
