/*
 * Takes a VIP order passed in the launching intent, shows an icon for its order type, and starts a
 * payment when a payment button is tapped. It then hands a result code back to the caller.
 * onCreate finishes at once if the order is missing or has fewer than one month. Tapping the
 * AliPay button pays through a lazily created AliPay, which reports back through the IPayCallback
 * methods; each one dismisses the waiting dialog and sets the result, but only onSuccess closes
 * the screen.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;
import com.velrevex.iexuetang.hd.xxwkt.utils.pay.AliPay.AliPay;
import com.velrevex.iexuetang.hd.xxwkt.utils.pay.IPayCallback;

public class HDWePayAliPayActivity extends BaseActivity implements View.OnClickListener, IPayCallback {

    /**
     * The intent extra key under which the launcher puts the parcelable VipActivity.VIPOrderBean.
     */
    public static final String EXTRA_PAY_OBJECT = "EXTRA_PAY_OBJECT";

    public static final int RESULT_CODE_ERROR = -2;
    public static final int RESULT_CODE_NOT_PAID = 0;
    public static final int RESULT_CODE_PAID = 200;
    public static final int RESULT_CODE_SERVER_ERROR = -1;
    public static final int RESULT_CODE_UNKNOWN = -3;

    private VipActivity.VIPOrderBean orderBean = null;

    private AliPay aliPay;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        // This is the default result, so closing without paying, or after a rejected order,
        // reports RESULT_CODE_NOT_PAID.
        setResult(RESULT_CODE_NOT_PAID);
        setContentView(R.layout.activity_hd_wepay_alipay);
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().hasExtra(EXTRA_PAY_OBJECT)) {
            showToast("无效支付信息数据");
            finish();
        } else {
            orderBean = getIntent().getExtras().getParcelable(EXTRA_PAY_OBJECT);
            // A month count below 1 is treated the same as a missing order.
            if (orderBean == null || orderBean.getMonthCount() < 1) {
                showToast("无效支付信息数据");
                finish();
            } else {
                initCallbacks();
                switchOrderType(orderBean.isRecommend());
            }
        }
    }

    private void initCallbacks() {
        findViewById(R.id.pay_aliPay).setOnClickListener(this);
        findViewById(R.id.pay_weChat).setOnClickListener(this);
    }

    private void switchOrderType(boolean isRecommend) {
        ((ImageView) findViewById(R.id.pay_type_icon)).setImageResource(isRecommend ? R.drawable.pay_type_recommend : R.drawable.pay_type_normal);
    }

    private void switchPayment(final int type) {
        switch (type) {
            case 2:
                // AliPay is created on first use and reused for later attempts on this screen.
                if (aliPay == null)
                    aliPay = new AliPay(this);

                // Passes the user ID, the literal strings as they stand, the month count as text,
                // and getProductID(). The waiting dialog shown next is closed by whichever
                // callback fires.
                aliPay.pay(this, SPHelper.getInstance().getUserID(), "2", "4", String.valueOf(orderBean.getMonthCount()), getProductID());
                showWaitingDialog("正在处理支付中 , 请稍候", false, null);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_weChat:
                switchPayment(1);
                break;
            case R.id.pay_aliPay:
                switchPayment(2);
                break;
        }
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
    public void onSuccess() {
        dismissWaitingDialog();
        setResult(RESULT_CODE_PAID);
        finish();
    }

    @Override
    public void onFailed() {
        // A failed payment leaves the screen open so the user can try again. A later onSuccess
        // still replaces the result code.
        dismissWaitingDialog();
        showToast("支付失败");
        setResult(RESULT_CODE_NOT_PAID);
    }

    @Override
    public void onPreOrderFailed() {
        // A failed server-side order sets RESULT_CODE_SERVER_ERROR but also leaves the screen open
        // for another attempt.
        dismissWaitingDialog();
        showToast("后台下单失败");
        setResult(RESULT_CODE_SERVER_ERROR);
    }
}
