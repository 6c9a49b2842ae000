/*
 * Collects a phone number plus either a password or an SMS code, and posts it as a form through
 * NetworkRequest. onClick checks the input and starts the request. onResponse parses the reply on
 * a worker thread into a String (server error), Boolean (code sent) or JsonObject (user).
 * onRequestCompleted acts on that type on the main thread. The id from the code request is kept in
 * codeID and must come back with the typed code.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import java.util.Map;
import java.util.TreeMap;

/**
 * Signs in with phone and password (普通登录) or phone and SMS code (短信便捷), the panel named by
 * the extra "EXTRA_PANEL_TYPE". Once signed in it opens the screen of the extra
 * "EXTRA_AFTER_LOGIN", if any, and finishes without setting a result.
 */
public final class LoginActivity extends BaseActivity implements View.OnClickListener, NetworkRequest.RequestDataHandler {

    /**
     * Callers pass a constant of this enum as a Serializable extra; enums serialize by name, so
     * renaming a constant breaks every caller that passes it.
     */
    public enum PanelType {
        普通登录, 短信便捷
    }

    private static final String URL_LOGIN = "http://www.edu-app.example/api/user/login";
    private static final String URL_PHONE_CODE = "http://www.edu-app.example/api/user/get_phone_code";

    /**
     * Fixed in onCreate; it decides which field onClick reads when the user submits.
     */
    private PanelType panelType;
    /**
     * Holds the id of the last code the server sent. onResponse sets it on a worker thread, and
     * onClick later sends it with the typed code.
     */
    private String codeID = "";
    private NetworkRequest networkRequest;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // A missing extra reads as null and falls back to the password panel.
        panelType = (PanelType) getIntent().getSerializableExtra("EXTRA_PANEL_TYPE");
        if (panelType == null)
            panelType = PanelType.普通登录;
        boolean byPassword = panelType == PanelType.普通登录;
        // Only one of the password field and the code panel is ever visible, matching the branch
        // onClick takes.
        findViewById(R.id.login_password).setVisibility(byPassword ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_code_panel).setVisibility(byPassword ? View.GONE : View.VISIBLE);
        findViewById(R.id.login_get_code).setOnClickListener(this);
        findViewById(R.id.login_submit).setOnClickListener(this);
        networkRequest = new NetworkRequest(this);
    }

    /**
     * Trims the text, so input made only of spaces counts as empty.
     */
    private String textOf(int editTextId) {
        return ((EditText) findViewById(editTextId)).getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        // The phone check comes first because both buttons need a phone number.
        String phone = textOf(R.id.login_phone);
        if (TextUtils.isEmpty(phone)) {
            showToast("请填写手机号哦");
            return;
        }
        // A TreeMap keeps the keys sorted, so the form body comes out in key order, for example
        // "password=…&phone=…".
        Map<String, String> args = new TreeMap<>();
        args.put("phone", phone);
        // A code request sends only the phone and returns before the panel checks, so an empty
        // code or password does not block it.
        if (v.getId() == R.id.login_get_code) {
            // The dialog cannot be cancelled, which keeps the user from starting a second request
            // until onRequestCompleted dismisses it.
            showWaitingDialog("正在请求验证码", false, null);
            networkRequest.newAsyncRequest(URL_PHONE_CODE, args);
            return;
        }
        if (panelType == PanelType.普通登录) {
            String password = textOf(R.id.login_password);
            if (TextUtils.isEmpty(password)) {
                showToast("请填写密码");
                return;
            }
            args.put("password", password);
        } else {
            String code = textOf(R.id.login_code);
            if (TextUtils.isEmpty(code)) {
                showToast("请填写验证码");
                return;
            }
            args.put("verifycode", code);
            args.put("verifycode_id", codeID);
        }
        showWaitingDialog("正在登录", false, null);
        networkRequest.newAsyncRequest(URL_LOGIN, args);
    }

    @Override
    public Object onResponse(@NonNull String url, @NonNull String response) throws Exception {
        // Runs off the main thread. A reply code other than 200 returns its msg as a String rather
        // than throwing, so onRequestCompleted can show the server's own text. A reply with no
        // code field throws and ends in onDataError.
        JsonObject baseJson = new JsonParser().parse(response).getAsJsonObject();
        if (baseJson.get("code").getAsInt() != 200)
            return baseJson.get("msg").getAsString();
        JsonObject data = baseJson.get("data").getAsJsonObject();
        // For a code request the id is stored here, and Boolean.TRUE only signals
        // onRequestCompleted to confirm the send.
        if (url.equals(URL_PHONE_CODE)) {
            codeID = data.get("verifycode_id").getAsString();
            return Boolean.TRUE;
        }
        return data;
    }

    @Override
    public void onRequestCompleted(@NonNull String url, @Nullable Object result) {
        dismissWaitingDialog();
        // Tells the outcome apart by the runtime type that onResponse returned.
        if (result instanceof String) {
            showToast((String) result);
        } else if (result instanceof Boolean) {
            showToast("验证码已发送!");
        } else if (result instanceof JsonObject) {
            JsonObject user = (JsonObject) result;
            String uid = user.get("uid").getAsString();
            // The uid and VIP flag are saved before any next screen opens, because later screens
            // read them from SPHelper.
            SPHelper.getInstance().save(SPHelper.KEY_USER_ID, uid);
            SPHelper.getInstance().setVIPState(user.get("is_vip").getAsInt() == 1);
            MobclickAgent.onProfileSignIn(uid);
            // Any screen passed as a Class extra opens once the user is signed in. This screen
            // then finishes, so Back does not return to the login form.
            Class<?> afterLogin = (Class<?>) getIntent().getSerializableExtra("EXTRA_AFTER_LOGIN");
            if (afterLogin != null)
                startActivity(new Intent(this, afterLogin));
            finish();
        }
    }

    @Override
    public void onNetworkTimeout(@NonNull String url) {
        dismissWaitingDialog();
        showToast("网络请求异常");
    }

    @Override
    public void onDataError(@NonNull String url, @NonNull Exception exception) {
        dismissWaitingDialog();
        // Shows the exception's toString, which includes its class name and message.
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
