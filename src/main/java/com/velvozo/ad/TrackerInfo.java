/*
 * Static holders for an advertising id string and a device record.
 */
package com.velvozo.ad;

/**
 * 設定裝置ID
 */
public class TrackerInfo {
    public static String advertisingStr="";
    //device 靜態變數
    public static DeviceInfo.DeviceDo dDeviceDo;
}
