/*
 * Gives every screen a toast helper, a single waiting dialog, and a few device and product
 * queries. checkUpdate sends the product id to the server through NetworkRequest. It compares the
 * server's version_code with the installed versionCode on the worker thread, then shows a toast
 * only when the server's is higher.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of every screen: toasts, the waiting dialog and what the server calls carry.
 */
public class BaseActivity extends Activity {

    /**
     * Sent as product_id by checkUpdate through getProductID, which subclasses can override.
     */
    private static final String PRODUCT_ID = "21";

    /**
     * At most one dialog at a time: showWaitingDialog replaces it and dismissWaitingDialog clears
     * it.
     */
    private ProgressDialog waitingDialog;

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showWaitingDialog(String message, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        // The old dialog is closed first, so a second call never leaves an earlier dialog on
        // screen.
        dismissWaitingDialog();
        waitingDialog = new ProgressDialog(this);
        waitingDialog.setMessage(message);
        waitingDialog.setCancelable(cancelable);
        waitingDialog.setOnCancelListener(onCancelListener);
        waitingDialog.show();
    }

    public void dismissWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            // Cleared after dismissing, so calling this again or with no dialog open does nothing.
            waitingDialog = null;
        }
    }

    public String getProductID() {
        return PRODUCT_ID;
    }

    public float getDimension(int dimenRes) {
        return getResources().getDimension(dimenRes);
    }

    public boolean isTVMode() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // True only when the system reports television UI mode.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Asks the server for the product's newest version and tells the user when it is newer than
     * this one. A failed check says nothing.
     */
    protected void checkUpdate() {
        Map<String, String> args = new HashMap<>();
        args.put("product_id", getProductID());
        new NetworkRequest(new NetworkRequest.RequestDataHandler() {
            @Override
            public Object onResponse(@NonNull String url, @NonNull String response) throws Exception {
                JsonObject version = NetworkRequest.dataOf(response).getAsJsonObject();
                // Runs on the worker thread. For example, a server version_code of 12 with 11
                // installed returns version_name, while 11 with 11 installed returns null.
                int installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                return version.get("version_code").getAsInt() > installed ? version.get("version_name").getAsString() : null;
            }

            @Override
            public void onRequestCompleted(@NonNull String url, @Nullable Object result) {
                // A null result means no newer version, so nothing is shown.
                if (result != null)
                    showToast("发现新版本 " + result + " , 请前往应用市场更新");
            }

            @Override
            public void onNetworkTimeout(@NonNull String url) {
            }

            @Override
            public void onDataError(@NonNull String url, @NonNull Exception exception) {
            }
        }).newAsyncRequest("http://www.courses.example/api/product/get_version", args);
    }
}
