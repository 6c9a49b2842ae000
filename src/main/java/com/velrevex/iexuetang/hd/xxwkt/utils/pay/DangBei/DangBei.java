/*
 * Talks to the course server around a DangBei payment. preOrder asks the server to create an
 * order, and the server's answer tells the callback to open the DangBei pay screen; orderConfirm
 * later asks whether that order was paid. Both requests go through one NetworkRequest that calls
 * back into this object, and every callback method tells the two requests apart by URL. preOrder
 * stores the name, description and channel that its answer later hands on. Failures and timeouts
 * of the pre-order reach onPreOrderFailed, while those of the state request reach onFailed.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils.pay.DangBei;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;

import java.util.Map;
import java.util.TreeMap;

/**
 * The server side of a DangBei payment: the order before the DangBei pay screen, its state after.
 */
public final class DangBei implements NetworkRequest.RequestDataHandler {

    private static final String URL_PRE_ORDER = "http://www.courses.example/api/order/pre_order";
    private static final String URL_ORDER_STATE = "http://www.courses.example/api/order/get_order_state";

    private final IPayDangBeiCallback callback;
    private final NetworkRequest networkRequest = new NetworkRequest(this);
    /**
     * Set by preOrder and read when its answer completes, so the callback gets these values from
     * here, not from the server. A second preOrder before the first answer arrives replaces them.
     */
    private String name, desc, channelId;

    public DangBei(IPayDangBeiCallback callback) {
        this.callback = callback;
    }

    public void preOrder(String uid, String channelId, String terminalId, String monthCount, String productId, String name, String desc) {
        this.name = name;
        this.desc = desc;
        this.channelId = channelId;
        // A TreeMap keeps the arguments iterated in key order, the same on every call.
        Map<String, String> args = new TreeMap<>();
        args.put("uid", uid);
        args.put("channel_id", channelId);
        args.put("terminal_id", terminalId);
        args.put("month_count", monthCount);
        args.put("product_id", productId);
        networkRequest.newAsyncRequest(URL_PRE_ORDER, args);
    }

    public void orderConfirm(String privateOrderNo) {
        Map<String, String> args = new TreeMap<>();
        // Only the private order number that onRequestOpenSDK handed out is sent; the answer is
        // read for is_pay in onRequestCompleted.
        args.put("private_order_no", privateOrderNo);
        networkRequest.newAsyncRequest(URL_ORDER_STATE, args);
    }

    @Override
    public Object onResponse(@NonNull String url, @NonNull String response) throws Exception {
        // onRequestCompleted reads this result as a JsonObject.
        return NetworkRequest.dataOf(response);
    }

    @Override
    public void onRequestCompleted(@NonNull String url, @Nullable Object result) {
        JsonObject data = (JsonObject) result;
        if (url.equals(URL_PRE_ORDER)) {
            // Server fields (product id, both order numbers, price) are mixed with the values
            // stored by preOrder. A field missing from the answer makes get() return null, so the
            // call throws.
            callback.onRequestOpenSDK(data.get("product_id").getAsString(), data.get("order_no").getAsString(),
                    data.get("private_order_no").getAsString(), name, data.get("price").getAsString(), desc, channelId);
        } else if (data.get("is_pay").getAsInt() == 1) {
            callback.onSuccess();
        } else {
            callback.onFailed();
        }
    }

    @Override
    public void onNetworkTimeout(@NonNull String url) {
        // A timeout is handled as a data error, so it is split by URL in the same way.
        onDataError(url, new Exception());
    }

    @Override
    public void onDataError(@NonNull String url, @NonNull Exception exception) {
        if (url.equals(URL_PRE_ORDER))
            callback.onPreOrderFailed();
        else
            callback.onFailed();
    }
}
