/*
 * Payment outcomes; DangBei sends onPreOrderFailed when creating the order fails or times out.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils.pay;

/**
 * The outcome of a payment, reported on the main thread.
 */
public interface IPayCallback {
    void onSuccess();

    void onFailed();

    void onPreOrderFailed();
}
