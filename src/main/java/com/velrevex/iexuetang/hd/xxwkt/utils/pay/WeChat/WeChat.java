/*
 * Sends a WeChat Pay request through the WeChat open SDK: pay creates an API handle, registers the
 * app ID, stores it statically, then sends a payment request carrying that ID.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils.pay.WeChat;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChat {
    IWXAPI api;
    public static String ACTION_BROADCAST_WE_CHAT_PAY="asdas";

    public static String WX_APPID = "";

    public void pay(Context c,String appID){

        // Each call replaces the handle held in api.
        api = WXAPIFactory.createWXAPI(c, null);
        api.registerApp(appID);
        // Overwritten on every pay call, so it holds the most recent app ID.
        WX_APPID = appID;

        PayReq request = new PayReq();
        request.appId = appID;
        request.partnerId = "";
        request.prepayId= "";
        request.packageValue = "";
        request.nonceStr= "";
        request.timeStamp= "";
        request.sign= "";
        api.sendReq(request);


    }

}
