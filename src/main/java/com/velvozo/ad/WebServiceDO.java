/*
 * Holds the SDK's fixed endpoints and the plain data holders passed between the request code and
 * the ad parser. Several URL constants carry {n} placeholders of the kind MessageFormat fills, and
 * callers supply the values. WebServiceFuncDO describes one POST request and, through ParserType,
 * chooses how the reply is parsed. ResultDO and ItemDO receive the parsed ad. The holder classes
 * are inner, not static, so each needs an enclosing instance, as in new WebServiceDO().new
 * ResultDO().
 */
package com.velvozo.ad;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class WebServiceDO {

    public final static String VERSION = "3.12.0";
    public static final String SERVER_URL = "https://ad.adtrack.example/adserver/app.json?z=";
    public static final String FEEBACK_IMPRE = "impre";
    public static final String FEEBACK_CLICK = "click";
    public static final String FEEBACK_APP_TRACK = "apptrack";
    public static final String FEEBACK_ACTION_CLICK = "actionclick";
    /**
     * {0} follows the "?" directly, so it takes a whole query fragment rather than a single
     * parameter value.
     */
    public static final String SERVER_FEEBACK_URL = "http://cf.addelivery.example/delivery/?{0}&p={1}&device=android";
    /**
     * The tracker fills this with {0} the advertising ID, {1} the comma-joined coordinates and {2}
     * the z value.
     */
    public static final String SERVER_FEEBACK_APP_TRACK_URL = "https://cft.adtrack.example/dmp/sdkcfcht?adid={0}&lbs={1}&z={2}";
    public static final String SERVER_FEEBACK_VELVOZO_URL = "https://cft.adtrack.example/dmp/sdk?";
    public static final String SERVER_FEEBACK_ELAND_1_URL = "https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}";
    public static final String SERVER_FEEBACK_ELAND_2_URL = "https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}";

    public static final String SERVER_Error_URL = "https://t.adtrack.example/e?p={0}&errorType={1}";
    /**
     * {0} sits in the host name, so the value given decides which server receives the request.
     */
    public final static String SERVER_FEEBACK_CHNGHWA_URL = "https://{0}.t.ssp.hinet.net/dot?bd={1}&t={2}";
    public class ResultDO {
        public String result;
        public String error_msg;
        public String p;
        public ItemDO item;
    }

    /**
     * The request URL is WebServiceUrl followed directly by FuncName, so any separator must be
     * part of one of them. lstParams starts empty and becomes the form-encoded body.
     */
    public class WebServiceFuncDO {
        public String WebServiceUrl;
        public String FuncName;
        public boolean IsKeepCacheKey = false;
        public List<BasicNameValuePair> lstParams = new ArrayList<>();
        public ParserType ParserType;
    }

    /**
     * ParserAd puts a ResultDO in the Message and ParserFeeBack puts the raw reply text there.
     * ParserAppTrack gets neither, which leaves the Message at what 0.
     */
    public enum ParserType {
        ParserAd,
        ParserFeeBack,
        ParserAppTrack,
    }

    // 廣告內容資訊
    public class ItemDO {
        public String p;

        /**
         * The parser branches on 6, 8 and 9. A missing key becomes 0 and is handled like any other
         * value.
         */
        public int bannerType;
        public String bannerCode;
        public String bannerName;
        public String bannerHtmlUrl;
        public String bannerImage;
        public String bannerSize;
        public String bannerText;

        public String actionName;
        public String actionStartDate;
        public String actionEndDate;
        public String actionText;
        public String actionText2;
        public String actionIcon;

        public String vTrack;
        public String mediaType;
        public String icon;
        public String iconDisplay;
        public String iconUrl;
        public String videoUrl;
        public String bannerUrlType;
        /**
         * For bannerType 6 the parser overwrites this with topUrl.
         */
        public String bannerUrl;
        public String appID;
        public String trackUrl;
        public String hasTrack;
        public String hasAction;


        // For third party
        public String clickMarco;
        public String thirdPartyTrack;
        public String thirdPartyTrackUrl;

        public String impTarck;
        public String v_imageUrl;
        public String v_videoUrl;
        public String fv_topBtnUrl;
        public String fv_imageUrl;
        public String fv_vTrack;
        public String fv_videoUrl;
        public String fv_bottomBtnUrl;
        public String leftImage;
        public String rightImage;
        public String leftUrl;
        public String rightUrl;
        public String topUrl;
        //native Banner
        public String tilte;
        public String body;
        public String advertiser;
        public String buttonText;
        public String imagURL;

        /**
         * This is filled only for bannerType 8, with bannerContent kept as unparsed text.
         */
        public String bannerFBContent;
        public String interstitial_ad;

        public String bluekaiValue;
    }

    /**
     * Both lists start empty and the setters ignore null, so the getters never return null. A list
     * passed to a setter is stored as given, so later changes the caller makes to it are visible
     * through the getter.
     */
    public class thirdPartyItem{
        private ArrayList<String> imp;
        private ArrayList<String> click;

        public thirdPartyItem(){
            imp = new ArrayList<String>();
            click = new ArrayList<String>();
        }

        public void setImp(ArrayList<String> imp){
            if(imp == null)
                return;
            this.imp = imp;
        }
        public void setClick(ArrayList<String> click){
            if(click == null)
                return;
            this.click = click;
        }

        public ArrayList<String> getImp(){
            return imp;
        }
        public ArrayList<String> getClick(){
            return click;
        }
    }
}
