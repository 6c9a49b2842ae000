/*
 * Pays by Alipay in two steps on one worker thread. The server makes the order from the user,
 * channel, terminal, month count and product, and the Alipay SDK then takes that order. The
 * outcome maps to IPayCallback: onSuccess or onFailed after the SDK, and onPreOrderFailed for any
 * network or parsing error.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils.pay.AliPay;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alipay.sdk.app.PayTask;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.pay.IPayCallback;

import java.util.Map;
import java.util.TreeMap;

/**
 * An AliPay payment: the server makes the order, the Alipay SDK takes it.
 */
public final class AliPay {

    private static final String URL_PRE_ORDER = "http://www.courses.example/api/order/pre_order";
    // The Alipay SDK's result status of a paid order.
    private static final String STATUS_PAID = "9000";

    private final IPayCallback callback;

    public AliPay(IPayCallback callback) {
        this.callback = callback;
    }

    /**
     * All values go into the form as given; pay_type is always "alipay".
     */
    public void pay(final Activity activity, String uid, String channelId, String terminalId, String monthCount, String productId) {
        Map<String, String> args = new TreeMap<>();
        args.put("uid", uid);
        args.put("channel_id", channelId);
        args.put("terminal_id", terminalId);
        args.put("month_count", monthCount);
        args.put("product_id", productId);
        args.put("pay_type", "alipay");
        new NetworkRequest(new NetworkRequest.RequestDataHandler() {
            @Override
            public Object onResponse(@NonNull String url, @NonNull String response) throws Exception {
                // A reply code other than 200 or a missing order_info throws here and ends in
                // onPreOrderFailed.
                String orderInfo = NetworkRequest.dataOf(response).getAsJsonObject().get("order_info").getAsString();
                // The SDK blocks until the user leaves its pay screen, so it runs here, off the main thread.
                return STATUS_PAID.equals(new PayTask(activity).payV2(orderInfo, true).get("resultStatus"));
            }

            @Override
            public void onRequestCompleted(@NonNull String url, @Nullable Object paid) {
                // Boolean.TRUE.equals also treats a null or non-Boolean result as failure.
                if (Boolean.TRUE.equals(paid))
                    callback.onSuccess();
                else
                    callback.onFailed();
            }

            @Override
            public void onNetworkTimeout(@NonNull String url) {
                // Any transport failure on the order request ends here, before the SDK is reached.
                callback.onPreOrderFailed();
            }

            @Override
            public void onDataError(@NonNull String url, @NonNull Exception exception) {
                // This also runs for exceptions thrown inside payV2, since it is called within
                // onResponse.
                callback.onPreOrderFailed();
            }
        }).newAsyncRequest(URL_PRE_ORDER, args);
    }
}
