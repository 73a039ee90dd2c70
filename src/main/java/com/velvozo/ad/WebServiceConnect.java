/*
 * Runs one HTTP POST off the main thread and turns the answer into a Message for a caller's
 * Handler. The two-argument constructor checks connectivity once. doInBackground then posts the
 * form parameters of the first WebServiceFuncDO. On a 200 answer it either parses the body into a
 * ResultDO or passes the raw text on, depending on ParserType. onPostExecute hands the Message to
 * the handler on the main thread. Each body that is received is also kept in the static jsonValue,
 * which all instances share.
 */
package com.velvozo.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceConnect extends AsyncTask<WebServiceDO.WebServiceFuncDO, Void, Message> {

    /**
     * Only the two-argument constructor sets this. With the no-argument constructor it stays
     * false, so doInBackground makes no request and returns an empty Message.
     */
    private boolean isConnect = false;
    private Context context;
    private Handler handler;
    private String JSON_RETURN_DATA = "JSON's Data";
    /**
     * Each task that receives a 200 body overwrites this, so it holds the latest body across all
     * instances.
     */
    public static String jsonValue = null;
    public WebServiceConnect() {
    }

    public WebServiceConnect(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        // The network state is read at construction, not when the task runs, so a change in
        // between is not seen.
        this.isConnect = this.checkNetworkStatus();
    }

    @Override
    protected void onPostExecute(Message msg) {
        super.onPostExecute(msg);
        if (handler != null) {
            // Called on the main thread after doInBackground; a failure comes as a what 0 message.
            handler.dispatchMessage(msg);
        }
    }

    private boolean checkNetworkStatus() {

        // get the connectionManager
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // get the active NetworkInfo
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // if not connected to internet or Data network
        if (null == network || !network.isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected Message doInBackground(WebServiceDO.WebServiceFuncDO... params) {
        // A fresh Message has what 0 and obj null. It stays that way when offline, on a non-200
        // answer, on a request error, or when ParserType is neither ParserAd nor ParserFeeBack.
        Message msg = new Message();
        try {
            String result = null;
            if (isConnect) {
                try {
                    // Only params[0] is used. The URL is WebServiceUrl with FuncName appended
                    // directly, and lstParams is sent as a UTF-8 form body.
                    HttpPost request = new HttpPost(params[0].WebServiceUrl + params[0].FuncName);
                    HttpEntity entityParams = new UrlEncodedFormEntity(params[0].lstParams,HTTP.UTF_8);
                    request.setEntity(entityParams);

                    // This is queued from the background thread, so the handler receives an empty
                    // what 1 message before the final one. A successful result also uses what 1
                    // but has obj set.
                    if(handler!=null)
                        handler.sendEmptyMessage(1);

                    HttpParams httpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, 10000); // 10 seconds
                    HttpConnectionParams.setSoTimeout(httpParams, 10000);

                    HttpClient httpclient=new DefaultHttpClient(httpParams);

                    //Get the response of the request
                    HttpResponse httpResponse=httpclient.execute(request);

                    // Only a 200 answer is a result; an error status leaves result null.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                        //Get the response from the server (JSON)
                        result =  EntityUtils.toString(httpResponse.getEntity());
                    // This is skipped when execute throws, since control jumps straight to the
                    // catch.
                    httpclient.getConnectionManager().shutdown();
                }
                catch (Exception ex) {
                    result = null;
                    ex.printStackTrace();
                }
            }
            if(result != null){
                // A body is stored here even when ParserType matches neither branch below.
                jsonValue = result;
                if (params[0].ParserType == WebServiceDO.ParserType.ParserAd) {
                    msg.what = 1;
                    msg.obj = parserAd(result);
                } else if (params[0].ParserType == WebServiceDO.ParserType.ParserFeeBack) {
                    msg.what = 1;
                    msg.obj = result;
                }

            }

            return msg;
        } catch (Exception ex) {
            // A failure, such as a body that is not JSON, reaches the handler as what 0.
            Log.d("VelvoZo AD", String.valueOf(ex.getMessage()));
            return new Message();
        }
    }

    /**
     * Maps the ad JSON onto a ResultDO. The top-level result, error_msg and p are always copied,
     * and optString gives an empty string for a missing key. An ItemDO is built only when an item
     * object exists. bannerContent is read according to bannerType: 6 and 9 as objects with named
     * fields, 8 as raw text kept in bannerFBContent, and any other type as the banner image.
     */
    private WebServiceDO.ResultDO parserAd(String value) {

        JSONObject JSonobj=null;
        WebServiceDO.ResultDO resultDO = new WebServiceDO().new ResultDO();
        try
        {
            // If the body is not valid JSON the exception is only printed and JSonobj stays null,
            // so the next line throws into doInBackground's outer catch, which reports a failure.
            JSonobj=new JSONObject(value);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        resultDO.result = JSonobj.optString("result");
        resultDO.error_msg = JSonobj.optString("error_msg");
        resultDO.p = JSonobj.optString("p");
        JSONObject itemJson = JSonobj.optJSONObject("item");
        if(itemJson == null){
            Log.d("Velvozo","Json is null");
            return resultDO;
        }
        resultDO.item = new WebServiceDO().new ItemDO();
        resultDO.item.bannerUrlType = itemJson.optString("bannerUrlType");
        resultDO.item.bannerUrl = itemJson.optString("bannerUrl");
        resultDO.item.mediaType = itemJson.optString("mediaType");
        resultDO.item.impTarck = itemJson.optString("impTarck");
        resultDO.item.icon = itemJson.optString("icon");
        resultDO.item.iconDisplay = itemJson.optString("iconDisplay");
        resultDO.item.iconUrl = itemJson.optString("iconUrl");
        // optInt returns 0 for a missing or non-numeric key, which falls through to the final else
        // branch and stores bannerContent as bannerImage.
        resultDO.item.bannerType = itemJson.optInt("bannerType");
        if(resultDO.item.bannerType == 6){
            // If bannerContent is missing or not an object, optJSONObject returns null and the
            // next line throws. doInBackground's outer catch then turns this into a what 0
            // Message. The same holds for type 9.
            JSONObject bannerJson = itemJson.optJSONObject("bannerContent");
            resultDO.item.bannerImage = bannerJson.optString("background");
            resultDO.item.videoUrl = bannerJson.optString("video");
            resultDO.item.leftImage = bannerJson.optString("lBtnImg");
            resultDO.item.rightImage = bannerJson.optString("rBtnImg");
            resultDO.item.leftUrl = bannerJson.optString("lBtnUrl");
            resultDO.item.rightUrl = bannerJson.optString("rBtnUrl");
            resultDO.item.topUrl = bannerJson.optString("topUrl");
            resultDO.item.vTrack = bannerJson.optString("vTrack");
            // For type 6, topUrl replaces the bannerUrl read earlier.
            resultDO.item.bannerUrl = resultDO.item.topUrl;
        }else if(resultDO.item.bannerType == 8){
            resultDO.item.bannerFBContent = itemJson.optString("bannerContent");
        }else if(resultDO.item.bannerType == 9){
            JSONObject nativeJson = itemJson.optJSONObject("bannerContent");
            resultDO.item.tilte = nativeJson.optString("title");
            resultDO.item.body = nativeJson.optString("content");
            resultDO.item.advertiser = nativeJson.optString("advertiser");
            resultDO.item.buttonText = nativeJson.optString("button_text");
            resultDO.item.imagURL = nativeJson.optString("image");
        }else{
            resultDO.item.bannerImage = itemJson.optString("bannerContent");
        }
        resultDO.item.hasTrack = itemJson.optString("hasTrack");
        resultDO.item.trackUrl = itemJson.optString("trackUrl");
        // This is set to "0" whatever the JSON holds.
        resultDO.item.hasAction = "0";
        // This reads key "P" in upper case, unlike the top-level "p". JSONObject keys are
        // case-sensitive, so the two are separate values.
        resultDO.item.p = itemJson.optString("P");
        return resultDO;
    }
}
