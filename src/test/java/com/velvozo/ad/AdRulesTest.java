/*
 * Checks the ad library's parsing and device rules without driving the app's screens. The checks
 * cover how parserAd maps the JSON of each bannerType onto ResultDO fields, how third-party lists
 * are read, the 36-digit hash, and how DeviceInfo turns carrier names, brands, model names and
 * network state into key=value parts. Build fields and the telephony and connectivity shadows are
 * set just before the assertions that read them, so each step sees only the values it sets.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    @Test
    public void parserAdReadsEachBannerTypesContent() {
        // For bannerType 37 the html content goes to bannerImage, p comes from the item's P rather
        // than the top-level p, and icon defaults to an empty string.
        WebServiceDO.ResultDO html = AdManage.parserAd("{\"result\":\"1\",\"p\":\"x\",\"item\":{\"bannerType\":37,"
                + "\"mediaType\":\"html\",\"bannerContent\":\"<b>ad</b>\",\"bannerUrl\":\"u\",\"P\":\"1:2\",\"hasAction\":\"1\"}}");
        assertEquals("1", html.result);
        assertEquals(37, html.item.bannerType);
        assertEquals("<b>ad</b>", html.item.bannerImage);
        assertEquals("1:2", html.item.p);
        assertEquals("0", html.item.hasAction);
        assertEquals("", html.item.icon);

        // For bannerType 6 bannerContent is an object: background goes to bannerImage, video to
        // videoUrl, topUrl replaces bannerUrl, and interstitial_ad is read from zone.
        WebServiceDO.ResultDO classified = AdManage.parserAd("{\"result\":\"1\",\"item\":{\"bannerType\":6,\"bannerUrl\":\"old\","
                + "\"zone\":{\"interstitial_ad\":\"1\"},\"bannerContent\":{\"background\":\"bg\",\"video\":\"v\",\"topUrl\":\"top\"}}}");
        assertEquals("bg", classified.item.bannerImage);
        assertEquals("v", classified.item.videoUrl);
        assertEquals("top", classified.item.bannerUrl);
        assertEquals("1", classified.item.interstitial_ad);

        // Type 9 maps title, content, button_text and image onto tilte, body, buttonText and
        // imagURL.
        WebServiceDO.ResultDO nativeAd = AdManage.parserAd("{\"result\":\"1\",\"item\":{\"bannerType\":9,\"zone\":{},"
                + "\"bannerContent\":{\"title\":\"t\",\"content\":\"c\",\"button_text\":\"go\",\"image\":\"i\"}}}");
        assertEquals("t", nativeAd.item.tilte);
        assertEquals("c", nativeAd.item.body);
        assertEquals("go", nativeAd.item.buttonText);
        assertEquals("i", nativeAd.item.imagURL);

        // Type 15 fills the fv_ fields and leaves bannerImage null.
        WebServiceDO.ResultDO video = AdManage.parserAd("{\"result\":\"1\",\"item\":{\"bannerType\":15,"
                + "\"bannerContent\":{\"video\":\"v\",\"image\":\"i\",\"topUrl\":\"t\",\"bottomUrl\":\"b\"}}}");
        assertEquals("v", video.item.fv_videoUrl);
        assertEquals("b", video.item.fv_bottomBtnUrl);
        assertNull(video.item.bannerImage);

        // A result of 0 gives a ResultDO without an item; text that is not JSON gives null itself.
        assertNull(AdManage.parserAd("{\"result\":\"0\"}").item);
        assertNull(AdManage.parserAd("not json"));
    }

    @Test
    public void parserThirdPartyKeepsImpressionsWhenClicksAreMissing() {
        AdManage manage = new AdManage();
        // A missing click array gives an empty list rather than null, and the impressions are
        // still kept.
        WebServiceDO.thirdPartyItem both = manage.parserThirdParty("{\"imp\":[\"a\",\"b\"],\"click\":[\"c\"]}");
        assertEquals(List.of("a", "b"), both.getImp());
        assertEquals(List.of("c"), both.getClick());
        WebServiceDO.thirdPartyItem impOnly = manage.parserThirdParty("{\"imp\":[\"a\"]}");
        assertEquals(List.of("a"), impOnly.getImp());
        assertTrue(impOnly.getClick().isEmpty());
    }

    @Test
    public void chtHashIsTheFirst36HexDigitsOfSha256() {
        // The expected string is the SHA-256 digest of "0" cut to 36 hex digits; a longer input
        // still gives 36.
        assertEquals("5feceb66ffc86f38d952786c6d696c79c2db", AdManage.setCHTHashid36("0"));
        assertEquals(36, AdManage.setCHTHashid36("a-long-advertising-id").length());
    }

    @Test
    public void deviceInfoMapsCarriersBrandsAndNames() {
        DeviceInfo info = new DeviceInfo();
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each carrier name maps to a short code, two names share one code, and an unknown name
        // gives 0.
        String[][] carriers = {{"中華電信", "CHT"}, {"台灣大哥大", "TCC"}, {"TW Mobile", "TCC"}, {"遠傳電信", "FET"}, {"Other", "0"}};
        for (String[] c : carriers) {
            shadowOf(telephony).setNetworkOperatorName(c[0]);
            assertEquals(c[1], info.getTcnSt(telephony));
        }
        // The last name set, Other, shows through in the connection parameters as tcn=0.
        assertEquals("tcn=0", info.getConnectionPara(context).strTcn);

        // Build's fields are static finals, so they are set by reflection. One known brand gives
        // id 3, both alone and as dn=3, and an unknown brand gives 0.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "samsung");
        assertEquals("3", info.getBrandId());
        assertEquals("dn=3", info.getConnectionPara(context).deviceBrand);
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "acme");
        assertEquals("0", info.getBrandId());

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "htc");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "one m8");
        // When the model does not start with the manufacturer, the capitalised manufacturer goes
        // in front: "one m8" gives "Htc one m8".
        assertEquals("Htc one m8", DeviceInfo.getDeviceName());
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "htc desire");
        // When the model starts with the manufacturer, the model alone is used, capitalised word
        // by word: "htc desire" gives "Htc Desire".
        assertEquals("Htc Desire", DeviceInfo.getDeviceName());

        // The other parts also take key=value form: lat=0 with no location set here, the app id,
        // the version name and the screen width.
        DeviceInfo.DeviceDo device = info.getConnectionPara(context);
        assertEquals("lat=0", device.lat);
        assertEquals("appid=com.sellato.ytfind", device.appID);
        assertEquals("v=3.12.0", device.versionNum);
        assertTrue(device.screenWidth.startsWith("w="));

        // a Wi-Fi tablet has no mobile network
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // With no mobile network and Wi-Fi active, net reads n=2 and isNetWork is true.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        DeviceInfo.DeviceDo tablet = info.getConnectionPara(context);
        assertEquals("n=2", tablet.net);
        assertTrue(tablet.isNetWork);
    }
}
