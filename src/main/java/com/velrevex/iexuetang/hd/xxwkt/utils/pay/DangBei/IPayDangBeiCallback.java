/*
 * Adds to the payment outcomes the step that hands the server's order to the DangBei pay screen.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils.pay.DangBei;

import android.support.annotation.NonNull;

import com.velrevex.iexuetang.hd.xxwkt.utils.pay.IPayCallback;

public interface IPayDangBeiCallback extends IPayCallback {
    /**
     * The server made the order: the DangBei pay screen is to be opened with these values.
     */
    void onRequestOpenSDK(@NonNull String PID, @NonNull String order, @NonNull String privateOrderNo, @NonNull String Pname, @NonNull String Pprice, @NonNull String Pdesc, @NonNull String Pchannel);
}
