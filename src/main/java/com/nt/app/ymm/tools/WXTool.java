/*
 * Shares a web page link into a WeChat chat. It builds the API client for Constant.WX_ID, stops
 * with a toast when WeChat is missing, registers the app and sends one webpage message request.
 */
package com.nt.app.ymm.tools;

import android.content.Context;

import com.nt.app.uilib.utils.Utils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享
 */
public class WXTool {

    /**
     * Shares a web page (url, title, description) to a WeChat chat under Constant.WX_ID.
     */
    public static void shareUrl(Context context, String url, String title, String description) {
        // The final false turns off the SDK's signature check.
        IWXAPI api = WXAPIFactory.createWXAPI(context, Constant.WX_ID, false);
        if (!api.isWXAppInstalled()) {
            Utils.showToast(context, "请先安装微信");
            return;
        }
        // Registration has to happen before sendReq.
        api.registerApp(Constant.WX_ID);
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(page);
        message.title = title;
        message.description = description;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A time-based transaction string makes each request distinct.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // WXSceneSession sends to a chat and not to Moments.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
