/*
 * Asks the server for the signed-in user's record and fills the phone and VIP labels from it. The
 * uid comes from SPHelper. The same request runs again only when the phone change screen reports
 * RESULT_CODE_CHANGED. Replies go through NetworkRequest.dataOf, so any code other than 200
 * reaches onDataError, never onRequestCompleted.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import java.util.Map;
import java.util.TreeMap;

/**
 * Shows the signed-in user's phone and VIP state as the server has them, and opens the phone
 * change.
 */
public final class UserCenterActivity extends BaseActivity implements NetworkRequest.RequestDataHandler {

    /**
     * Matches the change screen's result in onActivityResult to the request that started it.
     */
    private static final int REQUEST_CODE_CHANGE_PHONE = 1;

    private NetworkRequest networkRequest;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        findViewById(R.id.user_change_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(UserCenterActivity.this, ChangePhoneNumberActivity.class), REQUEST_CODE_CHANGE_PHONE);
            }
        });
        networkRequest = new NetworkRequest(this);
        // Runs on every creation, so the labels always come from the server and never from stored
        // values.
        requestUserInfo();
    }

    private void requestUserInfo() {
        Map<String, String> args = new TreeMap<>();
        // When nobody is signed in, SPHelper gives "0" and that is what is sent.
        args.put("uid", SPHelper.getInstance().getUserID());
        // The dialog can be cancelled, but cancelling only hides it: the request still runs, and
        // the labels are filled in when it returns.
        showWaitingDialog("正在获取用户信息", true, null);
        networkRequest.newAsyncRequest("http://www.edu-app.example/api/user/get_user_info", args);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed change gives another result code, so the labels are not fetched
        // again.
        if (requestCode == REQUEST_CODE_CHANGE_PHONE && resultCode == ChangePhoneNumberActivity.RESULT_CODE_CHANGED)
            requestUserInfo();
    }

    @Override
    public Object onResponse(@NonNull String url, @NonNull String response) throws Exception {
        // Throws on any code other than 200 with the server's msg, sending the outcome to
        // onDataError.
        return NetworkRequest.dataOf(response);
    }

    @Override
    public void onRequestCompleted(@NonNull String url, @Nullable Object result) {
        dismissWaitingDialog();
        // result here is always the data element that dataOf returned.
        JsonObject user = (JsonObject) result;
        ((TextView) findViewById(R.id.user_phone)).setText("手机号: " + user.get("phone").getAsString());
        ((TextView) findViewById(R.id.user_vip)).setText(user.get("is_vip").getAsInt() == 1 ? "VIP会员" : "普通用户");
    }

    @Override
    public void onNetworkTimeout(@NonNull String url) {
        dismissWaitingDialog();
        showToast("网络请求异常");
    }

    @Override
    public void onDataError(@NonNull String url, @NonNull Exception exception) {
        dismissWaitingDialog();
        showToast("数据异常 " + exception);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
