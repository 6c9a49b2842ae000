/*
 * Shows a two-button leave dialog whose only output is its activity result. Both buttons share one
 * click handler, and the session is reported to Umeng while the screen is in front.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;

/**
 * Asks whether to leave. Confirming finishes with result 1, which closes the home screen;
 * cancelling or Back finishes with no result.
 */
public final class ExitConfirmActivity extends BaseActivity implements View.OnClickListener {

    public static final int RESULT_CODE_EXIT = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit_confirm);
        findViewById(R.id.exit_confirm).setOnClickListener(this);
        findViewById(R.id.exit_cancel).setOnClickListener(this);
        // Focus starts on cancel, so pressing select straight away on a remote keeps the user in
        // the app.
        findViewById(R.id.exit_cancel).requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Any other click, which can only be cancel, keeps the default result RESULT_CANCELED (0),
        // which the caller can tell apart from RESULT_CODE_EXIT.
        if (v.getId() == R.id.exit_confirm)
            setResult(RESULT_CODE_EXIT);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause below so Umeng counts the time this screen is in
        // front.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
