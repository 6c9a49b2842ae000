/*
 * Runs a two-step phone rebinding flow. The user first requests and enters a code for the current
 * number on the old panel, then switches to the new panel, requests a code for the new number and
 * submits both codes together. Code requests and the final change go through one NetworkRequest:
 * onResponse parses each reply into a Boolean, a message String or null, and onRequestCompleted
 * acts on that on the screen. onOldPanel decides which code ID a code reply fills, and one shared
 * 60-second countdown disables both get-code buttons at once.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class ChangePhoneNumberActivity extends BaseActivity implements View.OnClickListener, NetworkRequest.RequestDataHandler {

    public static final int RESULT_CODE_CHANGED = 1;
    public static final int RESULT_CODE_UNCHANGED = 0;

    private View oldPanel, newPanel;

    /**
     * Seconds left in the resend countdown. startGetCodeTimer resets it to 60 and
     * updateCodeButtonText lowers it once per tick.
     */
    private int countTime = 60;
    private Handler updateCodeTextHandler;

    private NetworkRequest networkRequest;

    /**
     * True until the old code is accepted locally. onResponse reads it when a code reply is
     * parsed, so a reply that arrives after the panel switch is stored as newCodeID.
     */
    private boolean onOldPanel = true;

    /**
     * The code IDs come from get-code replies, and an empty string means none has been received
     * yet. oldCodeString keeps the typed old code after its panel is hidden, so it can go out with
     * the final request.
     */
    private String oldCodeID = "", oldCodeString = "", newCodeID = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");

        // This is the default result, so leaving by any path without a confirmed change reports
        // RESULT_CODE_UNCHANGED. Only a TRUE reply to the change request overrides it.
        setResult(RESULT_CODE_UNCHANGED);

        setContentView(R.layout.activity_change_phone_number);

        oldPanel = findViewById(R.id.oldPhone_Panel);
        newPanel = findViewById(R.id.newPhone_Panel);

        findViewById(R.id.update_phone_done).setOnClickListener(this);
        findViewById(R.id.update_new_phone_done).setOnClickListener(this);
        findViewById(R.id.update_phone_get_code).setOnClickListener(this);
        findViewById(R.id.update_new_phone_get_code).setOnClickListener(this);

        networkRequest = new NetworkRequest(this);

        // Countdown ticks run on the main looper so they can update the buttons.
        // removeCallbacksAndMessages(null) clears every pending tick at once.
        updateCodeTextHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_phone_get_code:
                String number = ((EditText) findViewById(R.id.update_phone_number)).getText().toString();
                if (!TextUtils.isEmpty(number)) {
                    // Both get-code buttons share one rate limit. requestCode refuses while the
                    // countdown has the buttons disabled.
                    if (!requestCode(number))
                        showToast("不能频繁请求验证码哦");
                } else
                    showToast("请填写手机号哦");
                break;
            case R.id.update_new_phone_get_code:
                String new_number = ((EditText) findViewById(R.id.update_new_phone_number)).getText().toString();
                if (!TextUtils.isEmpty(new_number)) {
                    if (!requestCode(new_number))
                        showToast("不能频繁请求验证码哦");
                } else {
                    showToast("请填写手机号哦");
                }
                break;
            case R.id.update_phone_done:
                // The user can only move on after a successful old-number code request has stored
                // a code ID. A typed code alone is not enough, and the code itself is only checked
                // for being non-empty here.
                if (!TextUtils.isEmpty(oldCodeID)) {
                    // the server checks this code with the new phone's when the change is sent
                    oldCodeString = ((EditText) findViewById(R.id.update_phone_code)).getText().toString();
                    if (!TextUtils.isEmpty(oldCodeString)) {
                        // Stopping the timer re-enables both buttons, so the new number can
                        // request its code at once instead of waiting out the old countdown.
                        stopGetCodeTimer();
                        onOldPanel = false;
                        oldPanel.setVisibility(View.GONE);
                        newPanel.setVisibility(View.VISIBLE);
                        findViewById(R.id.update_new_phone_done).requestFocus();
                    } else
                        showToast("请填写验证码");
                } else
                    showToast("请先完成当前手机号验证");
                break;
            case R.id.update_new_phone_done:
                String phoneNumber = ((EditText) findViewById(R.id.update_new_phone_number)).getText().toString();
                String codeString = ((EditText) findViewById(R.id.update_new_phone_code)).getText().toString();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // All six values go out in one request. The old code and its ID were captured
                    // before leaving the first panel.
                    if (!TextUtils.isEmpty(codeString))
                        updatePhoneNumber(phoneNumber, SPHelper.getInstance().getUserID(), oldCodeID, oldCodeString, newCodeID, codeString);
                    else
                        showToast("请填写验证码");
                } else
                    showToast("请填写手机号");
                break;
        }
    }

    /**
     * Sends the user ID, both code and ID pairs and the new number in one asynchronous request.
     * The waiting dialog cannot be cancelled and stays up until a completion, timeout or
     * data-error callback dismisses it.
     */
    private void updatePhoneNumber(String number, String uid, String oldCodeID, String oldCode, String newCodeID, String newCode) {
        Map<String, String> arg = new TreeMap<>();
        arg.put("uid", uid);
        arg.put("old_verifycode", oldCode);
        arg.put("old_verifycode_id", oldCodeID);
        arg.put("verifycode", newCode);
        arg.put("verifycode_id", newCodeID);
        arg.put("new_phone", number);

        showWaitingDialog("正在更新手机号", false, null);

        networkRequest.newAsyncRequest("http://www.edu-app.example/api/user/change_bind_phone", arg);
    }

    /**
     * Returns false without sending if either button is disabled, which means a countdown is
     * running. The timer starts before the request, so a second tap while the request is in flight
     * is already refused.
     */
    private boolean requestCode(String number) {
        if (findViewById(R.id.update_phone_get_code).isEnabled() && findViewById(R.id.update_new_phone_get_code).isEnabled()) {
            startGetCodeTimer();
            Map<String, String> arg = new TreeMap<>();
            arg.put("phone", number);

            showWaitingDialog("正在请求验证码", false, null);

            networkRequest.newAsyncRequest("http://www.edu-app.example/api/user/get_phone_code", arg);

            return true;
        } else
            return false;
    }

    /**
     * Any pending tick is cleared first so two tick chains never run at once. The first
     * updateCodeButtonText call shows 59 immediately.
     */
    private void startGetCodeTimer() {
        countTime = 60;
        updateCodeTextHandler.removeCallbacksAndMessages(null);
        updateCodeButtonText();
    }

    /**
     * Called when the old code is accepted or a code request comes back with no result. It returns
     * both buttons to the idle, enabled state.
     */
    private void stopGetCodeTimer() {
        updateCodeTextHandler.removeCallbacksAndMessages(null);
        TextView codeButton = (TextView) findViewById(R.id.update_phone_get_code);
        TextView new_codeButton = (TextView) findViewById(R.id.update_new_phone_get_code);
        codeButton.setEnabled(true);
        new_codeButton.setEnabled(true);
        codeButton.setText("获取验证码");
        new_codeButton.setText("获取验证码");
    }

    /**
     * Each tick lowers the count and then shows it, and at zero it restores the buttons and stops.
     * Starting from 60, the buttons read 59, 58 and so on down to 0. One second after 0 they are
     * enabled again, 60 seconds in all.
     */
    private void updateCodeButtonText() {
        TextView codeButton = (TextView) findViewById(R.id.update_phone_get_code);
        TextView new_codeButton = (TextView) findViewById(R.id.update_new_phone_get_code);
        if (countTime == 0) {
            codeButton.setText("获取验证码");
            new_codeButton.setText("获取验证码");
            codeButton.setEnabled(true);
            new_codeButton.setEnabled(true);
            updateCodeTextHandler.removeCallbacksAndMessages(null);
        } else {
            countTime--;
            codeButton.setText(String.format(Locale.CHINESE, "%d秒后重试", countTime));
            new_codeButton.setText(String.format(Locale.CHINESE, "%d秒后重试", countTime));
            codeButton.setEnabled(false);
            new_codeButton.setEnabled(false);
            updateCodeTextHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCodeButtonText();
                }
            }, 1000);
        }
    }

    @Override
    public Object onResponse(@NonNull String requestURL, @NonNull String response) throws Exception {
        // A reply without code 200 and a data member throws with the server's msg. Non-JSON text
        // or a missing code or msg member also throws, from the Gson calls themselves.
        JsonObject baseJson = new JsonParser().parse(response).getAsJsonObject();
        if (baseJson.get("code").getAsInt() == 200 && baseJson.has("data")) {
            // the change request's data is not read
            JsonObject data = requestURL.equals("http://www.edu-app.example/api/user/change_bind_phone") ? null : baseJson.get("data").getAsJsonObject();
            switch (requestURL) {
                case "http://www.edu-app.example/api/user/get_phone_code":
                    if (baseJson.get("code").getAsInt() == 200) {
                        // The ID is stored by which panel is showing when the reply is parsed, not
                        // by which number was requested.
                        if (onOldPanel) {
                            oldCodeID = data.get("verifycode_id").getAsString();
                        } else {
                            newCodeID = data.get("verifycode_id").getAsString();
                        }
                        return true;
                    } else
                        return baseJson.get("msg").getAsString();
                case "http://www.edu-app.example/api/user/change_bind_phone":
                    return baseJson.get("code").getAsInt() == 200 ? Boolean.TRUE : baseJson.get("msg").getAsString();
            }

            // Any URL other than the two known ones yields null.
            return null;
        } else
            throw new Exception(baseJson.get("msg").getAsString());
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending ticks so no countdown callback touches the views after the activity is
        // destroyed.
        updateCodeTextHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestCompleted(@NonNull String requestURL, @Nullable Object result) {
        // The dialog is dismissed first for every outcome, since each request shows one before it
        // starts.
        dismissWaitingDialog();
        switch (requestURL) {
            case "http://www.edu-app.example/api/user/get_phone_code":
                // With no result the countdown is stopped, so the user can request a code again at
                // once.
                if (result == null) {
                    showToast("请求出现异常");
                    stopGetCodeTimer();
                }
                if (result instanceof Boolean) {
                    if ((Boolean) result)
                        showToast("验证码已发送!");
                } else if (result instanceof String)
                    showToast(result.toString());
                break;
            case "http://www.edu-app.example/api/user/change_bind_phone":
                if (result == null) {
                    showToast("绑定失败");
                }
                if (result instanceof Boolean) {
                    // Only a TRUE result sets RESULT_CODE_CHANGED and closes the screen. A String
                    // shows the server message and leaves the user on the new panel to retry.
                    if ((Boolean) result) {
                        showToast("手机号更换成功 !");
                        setResult(RESULT_CODE_CHANGED);
                        finish();
                    }
                } else if (result instanceof String)
                    showToast(result.toString());
                break;
        }
    }

    @Override
    public void onNetworkTimeout(@NonNull String requestURL) {
        // A timeout only dismisses the dialog and shows a toast. A running countdown keeps going,
        // so the user waits it out before asking for another code.
        dismissWaitingDialog();
        showToast("网络请求异常");
    }

    @Override
    public void onDataError(@NonNull String requestURL, @NonNull Exception e) {
        dismissWaitingDialog();
        showToast("数据异常 " + e);
    }
}
