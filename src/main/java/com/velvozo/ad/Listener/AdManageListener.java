package com.velvozo.ad.Listener;

import com.velvozo.ad.WebServiceDO;

/**
 * Answers of AdManage.AdRequest: a parsed ad with the advertising id, a request error URL (empty
 * when there is none to report), or parsed third-party tracking lists.
 */
public interface AdManageListener {
    void getJsonObj(WebServiceDO.ResultDO resultDO, String adid);

    void getOnRequestErrorURL(String errorURL);

    void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem thirdPartyItem);
}
