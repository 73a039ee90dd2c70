/*
 * Gathers facts about the Android device and the running app and formats each as a short key=value
 * string for request parameters. getConnectionPara fills a DeviceDo with location, a network code,
 * the package name, fixed OS and device codes, SIM operator, version, a numeric brand code, screen
 * size, density, a carrier code and the OS release. getFeedbackParameter fills a DeviceFeedback
 * with a smaller set, mostly in both keyed and bare form. Both rely on getTcnSt for the carrier
 * code, and getConnectionPara also uses getBrandId. Most steps sit in their own try block, so a
 * failure falls back to a default without stopping the steps after it.
 */
package com.velvozo.ad;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.List;

/**
 * Holds no state of its own, so every call builds a fresh result object. DeviceDo and
 * DeviceFeedback are inner, non-static classes, so creating one needs a DeviceInfo instance.
 */
public class DeviceInfo {

    /**
     * adID 廣告參數
     * lat 緯度
     * lng 經度
     * net  網路環境代碼
     * appID 使用App需提供packageName字串
     * osID  手機作業系統 0=Symbian 1=iOS 2=Android 3=BlackBerry 4=MeeGo 5=Windows Phone 6=其他
     * deviceID  有無 SmartCard 0=手機，2=平板    預設平板
     * ipsID 電信商 0=不知道
     * versionNum    版本號
     * deviceBrand   機型 0=其他
     * screenWidth 手機螢幕寬 px
     * screenHigh　手機螢幕高 px
     * dpi 手機螢幕DPI
     * strTcn 電信商
     * osVer 作業系統版本
     */
    public class DeviceDo {
        /**
         * getConnectionPara never assigns adID, so it stays null unless a caller sets it.
         */
        public String adID;
        /**
         * Starts as "lat=0", the form every branch of getConnectionPara writes, so a device with
         * no location providers, or none enabled, also returns it.
         */
        public String lat = String.format("lat=%s", String.valueOf(0));
        public String lng = String.format("lng=%s", String.valueOf(0));
        /**
         * Ends up as n=3 or n=2, and falls back to n=3 whenever the network block throws.
         */
        public String net;
        public String appID;
        public String osID;
        public String deviceID;
        public String ipsID;
        public String versionNum;
        public String deviceBrand;
        public String screenWidth;
        public String screenHigh;
        public String dpi;
        public String strTcn;
        public String osVer;
        /**
         * Set only if the network block reaches getActiveNetworkInfo; an earlier exception leaves
         * it null, so unboxing it directly can throw.
         */
        public Boolean isNetWork;//用來判斷是否有網路連線
        /**
         * No method shown here assigns isNetWork1 or nt, so both stay null.
         */
        public Boolean isNetWork1;
        public String nt;
    }

    /**
     * strLatNoKey  緯度 lat=數字
     * strLngNoKey 經度 lng=數字
     * strNetWork 網路環境 nt=wifi
     * strNetWorkNoKey 網路環境 wifi
     * strTcn 電信商 tcn=TCC
     * strTcnNoKey  電信商 TCC
     * strOsVer  作業系統版本 osVer=5.0
     * strOsVerNoKey  作業系統版本 5.0
     * strBrand  手機品牌 brand=samsung
     * strBrandNoKey 手機品牌 samsung
     * strAppid  app ID  appid=8080
     * strAppidNoKey  app ID  8080
     */
    public class DeviceFeedback {
        /**
         * All fields start as empty strings, so any step that never assigns a field leaves it
         * empty rather than null. Despite their NoKey names, the lat and lng fields hold the keyed
         * form, such as lat=25.03.
         */
        public String strLatNoKey = "";
        public String strLngNoKey = "";
        public String strNetWork = "";
        public String strNetWorkNoKey = "";
        public String strTcn = "";
        public String strTcnNoKey = "";
        public String strOsVer = "";
        public String strOsVerNoKey = "";
        public String strBrand = "";
        public String strBrandNoKey = "";
        public String strAppid = "";
        public String strAppidNoKey = "";
    }

    /**
     * 回傳裝置所需的參數
     * @param context
     * @return DeviceDo的物件
     */
    public DeviceDo getConnectionPara(Context context) {
        // Each field is filled in its own step and read by nothing else, so the steps can be
        // reordered; only the location and network steps share a local system service.
        DeviceDo deviceDo = new DeviceDo();
        //獲取緯度 經度
        try {
            LocationManager mLocationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            // getAllProviders also lists disabled providers; the loop below skips those through
            // isProviderEnabled.
            List<String> providers = mLocationManager.getAllProviders();
            PackageManager pm = context.getPackageManager();
            // Both the fine and the coarse permission must be granted at runtime before any last
            // known location is read.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Walks providers in list order and stops at the first enabled one with a non-null
                // last fix. An enabled provider with no fix writes zeros and the loop goes on, so
                // a later provider can still supply real values. Example: with gps enabled but no
                // fix, followed by network with a fix, the result is the network's coordinates.
                for (String provider : providers) {
                    if (mLocationManager.isProviderEnabled(provider)) {
                        Location location = mLocationManager.getLastKnownLocation(provider);
                        if (location != null) {
                            if (String.valueOf(location.getLatitude()) != null && String.valueOf(location.getLongitude()) != null) {
                                // String.valueOf on a double gives the plain decimal form, so a
                                // fix at 25.033 becomes lat=25.033.
                                deviceDo.lat = String.format("lat=%s", String.valueOf(location.getLatitude()));
                                deviceDo.lng = String.format("lng=%s", String.valueOf(location.getLongitude()));
                                break;
                            } else {
                                deviceDo.lat = String.format("lat=%s", String.valueOf(0));
                                deviceDo.lng = String.format("lng=%s", String.valueOf(0));
                            }
                        } else {
                            deviceDo.lat = String.format("lat=%s", String.valueOf(0));
                            deviceDo.lng = String.format("lng=%s", String.valueOf(0));
                        }
                    }
                }
            } else if (pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED && pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                // Reached when checkSelfPermission did not report both permissions; this branch
                // asks PackageManager whether the package holds them and then runs the same
                // provider loop.
                for (String provider : providers) {
                    if (mLocationManager.isProviderEnabled(provider)) {
                        Location location = mLocationManager.getLastKnownLocation(provider);
                        if (location != null) {
                            if (String.valueOf(location.getLatitude()) != null && String.valueOf(location.getLongitude()) != null) {
                                deviceDo.lat = String.format("lat=%s", String.valueOf(location.getLatitude()));
                                deviceDo.lng = String.format("lng=%s", String.valueOf(location.getLongitude()));
                                break;
                            } else {
                                deviceDo.lat = String.format("lat=%s", String.valueOf(0));
                                deviceDo.lng = String.format("lng=%s", String.valueOf(0));
                            }
                        } else {
                            deviceDo.lat = String.format("lat=%s", String.valueOf(0));
                            deviceDo.lng = String.format("lng=%s", String.valueOf(0));
                        }
                    }
                }
            } else {
                // Without both permissions, the zero values are written explicitly; they match the
                // field initialisers.
                deviceDo.lat = String.format("lat=%s", String.valueOf(0));
                deviceDo.lng = String.format("lng=%s", String.valueOf(0));
            }
        } catch (Exception e) {
            // Covers failures such as a missing LocationManager or a SecurityException from
            // getLastKnownLocation, and resets both coordinates to zero.
            e.printStackTrace();
            deviceDo.lat = String.format("lat=%s", String.valueOf(0));
            deviceDo.lng = String.format("lng=%s", String.valueOf(0));
        }
        try {
            ConnectivityManager MyConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked before wifi, so if both are connected the result is n=3. Having
            // neither connected also gives n=3, so n=2 means wifi is up while mobile is not. A
            // device without a mobile radio has no mobile network info, and counts as mobile down.
            NetworkInfo mobileInfo = MyConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.DISCONNECTED : mobileInfo.getState();
            NetworkInfo.State wifi = MyConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                deviceDo.net = String.format("n=%s", "3");
            } else {
                if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                    deviceDo.net = String.format("n=%s", "2");
                } else {
                    deviceDo.net = String.format("n=%s", "3");
                }
            }
            // getActiveNetworkInfo returns null when there is no default network, which sets
            // isNetWork to false.
            NetworkInfo info = MyConnectivityManager.getActiveNetworkInfo();
            //用來判斷是否有網路連線
            if (info != null && info.isConnected()) {
                deviceDo.isNetWork = true;
            } else {
                deviceDo.isNetWork = false;
            }
        } catch (Exception e) {
            // getNetworkInfo can return null for a device without wifi. The resulting exception
            // lands here and defaults net to n=3.
            deviceDo.net = String.format("n=%s", "3");
        }
        //獲取描述App包的字符串
        if (context.getPackageName() != null) {
            // Gives a value such as appid=com.example.app.
            deviceDo.appID = String.format("appid=%s", context.getPackageName());
        } else {
            deviceDo.appID = String.format("appid=%s", "0");
        }
        //獲取作業系統名稱
        deviceDo.osID = String.format("o=%s", "6");
        //使用裝置
        deviceDo.deviceID = String.format("d=%s", "2");//如果是手機則為0

        //获取详细电信商
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSimOperator usually yields the SIM's MCC and MNC digits, and an empty string when
            // no SIM is ready, giving i= with nothing after it.
            String operator = tm.getSimOperator();
            if (operator != null) {
                deviceDo.ipsID = String.format("i=%s", operator);
            } else {
                deviceDo.ipsID = String.format("i=%s", "");
            }
        } catch (Exception e) {
            // Reached, for example, when the telephony service is unavailable.
            deviceDo.ipsID = String.format("i=%s", "");
        }

        //獲取版本號
        deviceDo.versionNum = String.format("v=%s", WebServiceDO.VERSION);
        //機型
        String deviceBrand = getBrandId();//品牌 機型的縮寫
        // getBrandId assigns a literal on every branch, so the else branch here is a guard only;
        // unlisted brands already arrive as "0" and give dn=0.
        if (deviceBrand != null) {
            deviceDo.deviceBrand = String.format("dn=%s", deviceBrand);
        } else {
            deviceDo.deviceBrand = String.format("dn=%s", "0");
        }

        //獲取手機螢幕解析度
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Width and height come from the default display's metrics, so a 1080 by 1920 panel gives
        // w=1080 and h=1920.
        wm.getDefaultDisplay().getMetrics(dm);
        if (String.valueOf(dm.widthPixels) != null) {
            deviceDo.screenWidth = String.format("w=%s", String.valueOf(dm.widthPixels));
        } else {
            deviceDo.screenWidth = String.format("w=%s", "0");
        }
        if (String.valueOf(dm.heightPixels) != null) {
            deviceDo.screenHigh = String.format("h=%s", String.valueOf(dm.heightPixels));
        } else {
            deviceDo.screenHigh = String.format("h=%s", "0");
        }
        // densityDpi is an int such as 480, giving dip=480.
        String dpi = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
        if (dpi != null) {
            deviceDo.dpi = String.format("dip=%s", dpi);
        } else {
            deviceDo.dpi = String.format("dip=%s", "0");
        }
        //獲取手機電信商(tcn)
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getTcnSt returns a short code or "0". If the operator name is null it throws, and
            // the catch below gives tcn=0.
            String tcnSt = getTcnSt(manager);//電信業者手機
            if (tcnSt != null) {
                // The %S conversion upper-cases the whole argument. The codes are already upper
                // case and "0" is unaffected.
                deviceDo.strTcn = String.format("tcn=%S", tcnSt);
            } else {
                deviceDo.strTcn = String.format("tcn=%s", "0");
            }
        } catch (Exception e) {
            deviceDo.strTcn = String.format("tcn=%s", "0");
        }
        //獲取作業系統
        try {
            // Build.VERSION.RELEASE is the user-visible release string, for example "13", giving
            // osVer=13.
            String osVer = Build.VERSION.RELEASE;
            if (osVer != null) {
                deviceDo.osVer = String.format("osVer=%s", osVer);
            } else {
                deviceDo.osVer = String.format("osVer=%s", "0");
            }
        } catch (Exception e) {
            deviceDo.osVer = String.format("osVer=%s", "0");
        }
        return deviceDo;
    }
    /**
     * 取得網路環境
     * @param context
     * @return String type
     */
    public  String getNetWork(Context context){
        // Every network in getAllNetworks is checked, and the type name of the last CONNECTED one
        // wins, for example "WIFI" or "MOBILE". No connected network returns "". Only an
        // exception, such as getNetworkInfo returning null for a network that has gone away,
        // returns "wifi".
        try {
            ConnectivityManager MyConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = MyConnectivityManager.getAllNetworks();
            String networkType = "";
            NetworkInfo networkInfo;
            for(Network mNetwork : networks){
                networkInfo = MyConnectivityManager.getNetworkInfo(mNetwork);
                if(networkInfo.getState().equals(NetworkInfo.State.CONNECTED)){
                    networkType = networkInfo.getTypeName();
                }
            }
            return networkType;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "wifi";
    }

    /**
     * 組出要回傳的資訊
     * @param context
     * @return DeviceFeedback type
     */
    public DeviceFeedback getFeedbackParameter(Context context) {
        // The location step reads last known locations without checking permissions; a
        // SecurityException goes to the catch and gives zeros.
        DeviceFeedback deviceFeedback = new DeviceFeedback();
        //獲取緯度 經度
        try {
            LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = mLocationManager.getAllProviders();
            // If no provider is enabled the loop writes nothing, so both fields keep their empty
            // initial values. This differs from DeviceDo, which starts at lat=0 and lng=0.
            for (String provider : providers) {
                if (mLocationManager.isProviderEnabled(provider)) {
                    Location location = mLocationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        if (String.valueOf(location.getLatitude()) != null && String.valueOf(location.getLongitude()) != null) {
                            deviceFeedback.strLatNoKey = String.format("lat=%s", String.valueOf(location.getLatitude()));
                            deviceFeedback.strLngNoKey = String.format("lng=%s", String.valueOf(location.getLongitude()));
                            break;
                        } else {
                            deviceFeedback.strLatNoKey = String.format("lat=%s", String.valueOf(0));
                            deviceFeedback.strLngNoKey = String.format("lng=%s", String.valueOf(0));
                        }
                    } else {
                        deviceFeedback.strLatNoKey = String.format("lat=%s", String.valueOf(0));
                        deviceFeedback.strLngNoKey = String.format("lng=%s", String.valueOf(0));
                    }
                }
            }
        } catch (Exception e) {
            deviceFeedback.strLatNoKey = String.format("lat=%s", String.valueOf(0));
            deviceFeedback.strLngNoKey = String.format("lng=%s", String.valueOf(0));
        }

        //獲取手機電信商(tcn)
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // strTcn holds the keyed, upper-cased form and strTcnNoKey the bare code, such as
            // tcn=CHT and CHT.
            String tcnSt = getTcnSt(manager);//電信業者手機
            if (tcnSt != null) {
                deviceFeedback.strTcn = String.format("tcn=%S", tcnSt);
                deviceFeedback.strTcnNoKey = tcnSt;
            } else {
                deviceFeedback.strTcn = String.format("tcn=%s", "0");
                deviceFeedback.strTcnNoKey = "0";
            }
        } catch (Exception e) {
            deviceFeedback.strTcn = String.format("tcn=%s", "0");
            deviceFeedback.strTcnNoKey = "0";
        }

        //获取網路環境
        try {
            ConnectivityManager MyConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = MyConnectivityManager.getAllNetworks();
            NetworkInfo networkInfo;
            // Follows the same last-connected-wins rule as getNetWork. With no connected network,
            // both fields stay empty; only an exception sets them to wifi.
            for(Network mNetwork : networks){
                networkInfo = MyConnectivityManager.getNetworkInfo(mNetwork);
                if(networkInfo.getState().equals(NetworkInfo.State.CONNECTED)){
                    deviceFeedback.strNetWork = String.format("nt=%s", networkInfo.getTypeName());
                    deviceFeedback.strNetWorkNoKey = networkInfo.getTypeName();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            deviceFeedback.strNetWork = String.format("nt=%s", "wifi");
            deviceFeedback.strNetWorkNoKey = "wifi";
        }
        //获取作業系統
        try {
            String osVer = Build.VERSION.RELEASE;
            if (osVer != null) {
                deviceFeedback.strOsVer = String.format("osVer=%s", osVer);
                deviceFeedback.strOsVerNoKey = osVer;
            } else {
                deviceFeedback.strOsVer = String.format("osVer=%s", "0");
                deviceFeedback.strOsVerNoKey = "0";
            }
        } catch (Exception e) {
            deviceFeedback.strOsVer = String.format("osVer=%s", "0");
            deviceFeedback.strOsVerNoKey = "0";
        }

        //获取手機品牌
        try {
            // Uses Build.BRAND exactly as reported, without the upper-casing that getBrandId
            // applies.
            String brand =  Build.BRAND;
            if(brand != null ){
                deviceFeedback.strBrand = String.format("brand=%s",brand);
                deviceFeedback.strBrandNoKey = brand;
            }else{
                deviceFeedback.strBrand = String.format("brand=%s","unKnow");
                deviceFeedback.strBrandNoKey = "unKnow";
            }
        }catch (Exception e){
            deviceFeedback.strBrand = String.format("brand=%s","unKnow");
            deviceFeedback.strBrand = "unKnow";
        }
        //獲取描述App包的字符串
        if (context.getPackageName() != null) {
            // Both forms carry the package name, keyed as appid=... and bare.
            deviceFeedback.strAppid = String.format("appid=%s", context.getPackageName());
            deviceFeedback.strAppidNoKey = context.getPackageName();
        } else {
            deviceFeedback.strAppid = String.format("appid=%s", "0");
            deviceFeedback.strAppidNoKey = "0";
        }
        return deviceFeedback;
    }

    /**
     * 獲取手機電信商
     * @param manager
     * @return String type
     */
    public String getTcnSt(TelephonyManager manager) {
        // Compares the network operator name exactly against six known names and maps them to five
        // codes, since two names both give TCC. Any other name, including the empty name of an
        // unregistered device, gives "0". A null name throws NullPointerException, which both
        // callers catch.
        String tcnSt = null;
        //電信業者手機
        tcnSt = manager.getNetworkOperatorName();
        if (tcnSt.equals("遠傳電信")) {
            tcnSt = "FET";
        } else if (tcnSt.equals("台灣大哥大")) {
            tcnSt = "TCC";
        } else if (tcnSt.equals("中華電信")) {
            tcnSt = "CHT";
        } else if (tcnSt.equals("亞太電信")) {
            tcnSt = "APBW";
        } else if (tcnSt.equals("威寶電信")) {
            tcnSt = "VIBO";
        } else if (tcnSt.equals("TW Mobile")) {
            tcnSt = "TCC";
        }else {
            tcnSt = "0";
        }
        return tcnSt;
    }

    /**
     * 取得品牌縮寫
     * @return
     */
    public String getBrandId() {
        // Upper-cases Build.BRAND and matches it exactly against twelve names, which map to the
        // codes "2" through "13". Case differences don't matter, but a brand string that only
        // contains a listed name gets "0".
        String deviceBrand = "";
        String BuildBrandStr = Build.BRAND.toUpperCase();
        if (BuildBrandStr.equals("HTC")) {
            deviceBrand = "2";//HTC
        } else if (BuildBrandStr.equals("SAMSUNG")) {
            deviceBrand = "3";//SAMSUNG
        } else if (BuildBrandStr.equals("SONY")) {
            deviceBrand = "4";//SONY
        } else if (BuildBrandStr.equals("ASUS")) {
            deviceBrand = "5";//ASUS
        } else if (BuildBrandStr.equals("LG")) {
            deviceBrand = "6";//LG
        } else if (BuildBrandStr.equals("HUAWEI")) {
            deviceBrand = "7";//HUAWEI
        } else if (BuildBrandStr.equals("MI")) {
            deviceBrand = "8";//小米
        } else if (BuildBrandStr.equals("INFOCUS")) {
            deviceBrand = "9";//富克
        } else if (BuildBrandStr.equals("OPPO")) {
            deviceBrand = "10";//OPPO
        } else if (BuildBrandStr.equals("NOKIA")) {
            deviceBrand = "11";//NOKIA
        } else if (BuildBrandStr.equals("MOTOROLA")) {
            deviceBrand = "12";//motorola
        } else if (BuildBrandStr.equals("NEXUS")) {
            deviceBrand = "13";//Google Nexus
        } else {
            deviceBrand = "0";
        }
        return deviceBrand;
    }

    //獲取手機裝置名稱
    public static String getDeviceName() {
        // The prefix test is case-sensitive. If the model already starts with the manufacturer,
        // only the model is returned, capitalised; otherwise the result is the capitalised
        // manufacturer, a space and the model. Example: manufacturer "acme" and model "X1" give
        // "Acme X1", and model "acme X1" also gives "Acme X1".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * 取得手機螢幕高度
     * @param context
     * @return int
     */
    public static int getScreenHeight(Context context){
        // Reads the same default-display metrics that give the h= value in getConnectionPara.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        return  dm.heightPixels;
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word and leaves every other
     * character unchanged. Null or empty input is returned as it is.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            // Non-letters keep the flag set, so "9abc x" becomes "9Abc X", and letters after the
            // first one in a word keep their case.
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }
}
