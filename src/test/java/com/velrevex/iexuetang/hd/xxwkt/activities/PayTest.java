/*
 * The VIP shop and payment screens. The DangBei flow runs from choosing the yearly package to the
 * SDK's answer. DangBeiPayActivity.payNextOrder and server.payOrders decide whether an order comes
 * back paid, and PayTask.payNextOrder does the same for Alipay. Results between screens are passed
 * by hand with receiveResult, and the outcome is read from toasts, result codes and the VIP flag
 * in SPHelper. WeChat is checked only through the SDK's log lines.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.velrevex.iexuetang.hd.xxwkt.AppTest;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;
import com.velrevex.iexuetang.hd.xxwkt.utils.pay.WeChat.WeChat;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppTest {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the packages, takes the yearly one and returns the DangBei pay screen's request.
     */
    private static ShadowActivity.IntentForResult orderYearly(VipActivity shop) {
        // The yearly price stays empty until the packages arrive from the server.
        await(() -> text(shop, R.id.vip_shop_big_price).length() > 0);
        shop.findViewById(R.id.vip_shop_big).performClick();
        // The latest start comes first: wait until it is the DangBei pay screen.
        await(() -> shadowOf(shop).peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(DangBeiPayActivity.class.getName()));
        return shadowOf(shop).getNextStartedActivityForResult();
    }

    private static void answerFromDangBei(VipActivity shop, ShadowActivity.IntentForResult pay) {
        DangBeiPayActivity sdk = start(pay.intent);
        // The pay screen sets its result while being started, and that code and data are handed to
        // the shop as DangBei's answer.
        shadowOf(shop).receiveResult(pay.intent, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
    }

    @Test
    public void vipShopShowsItsPackagesAndAnUnpaidDangBeiOrderChangesNothing() {
        signIn("1", false);
        MainActivity home = launchHome();
        home.findViewById(R.id.main_vip_center).performClick();
        VipActivity shop = start(shadowOf(home).getNextStartedActivity());
        ShadowActivity.IntentForResult pay = orderYearly(shop);
        await(() -> text(shop, R.id.vip_shop_server_phone).length() > 0);
        assertEquals("198.0元/年", text(shop, R.id.vip_shop_big_price));
        assertEquals("25.0元/月", text(shop, R.id.vip_shop_small_price));
        assertEquals("客服电话: 400-800-1234", text(shop, R.id.vip_shop_server_phone));
        // PID and Pprice carry the product id and price from the server's pre-order answer, which
        // is why the price here is "198.00" while the shop shows "198.0元/年".
        assertEquals("vip_year", pay.intent.getStringExtra("PID"));
        assertEquals("198.00", pay.intent.getStringExtra("Pprice"));

        answerFromDangBei(shop, pay);
        // Without payNextOrder the SDK answers not paid: a toast, the shop stays open, and the
        // user is not made a VIP.
        assertEquals("当贝SDK 支付未完成", ShadowToast.getTextOfLatestToast());
        assertFalse(shop.isFinishing());
        assertFalse(SPHelper.getInstance().isVIP());
    }

    @Test
    public void aPaidDangBeiOrderMakesTheUserVipAndReplaysThePaidClass() {
        signIn("1", false);
        FixedClassActivity classes = openTile(1);
        // 灰姑娘 needs pay
        tile(classes, 2).performClick();
        ShadowActivity.IntentForResult toShop = shadowOf(classes).getNextStartedActivityForResult();
        VipActivity shop = start(toShop.intent);
        ShadowActivity.IntentForResult pay = orderYearly(shop);
        // Both must say paid: the SDK's next answer and the order state on the server.
        DangBeiPayActivity.payNextOrder();
        server.payOrders();
        answerFromDangBei(shop, pay);
        await(shop::isFinishing);
        assertEquals(VipActivity.RESULT_CODE_PAID, shadowOf(shop).getResultCode());
        assertTrue(SPHelper.getInstance().isVIP());

        // The shop's paid result sends the class screen on to play 灰姑娘, at position 2.
        shadowOf(classes).receiveResult(toShop.intent, shadowOf(shop).getResultCode(), null);
        Intent play = shadowOf(classes).getNextStartedActivity();
        assertEquals(2, play.getIntExtra("EXTRA_PLAY_VIDEO_POSITION", -1));
    }

    @Test
    public void aliPayScreenAnswers200OnlyWhenPaid() {
        signIn("1", false);
        VipActivity.VIPOrderBean yearly = new VipActivity.VIPOrderBean("年度会员", "", 198, "vip_year", true, 3);
        HDWePayAliPayActivity screen = start(new Intent(app, TVWePayAliPayActivity.class).putExtra(HDWePayAliPayActivity.EXTRA_PAY_OBJECT, yearly));
        // Without payNextOrder the first tap fails: a toast, the screen stays open, and the result
        // is set to not paid.
        clickAndAwaitToast(screen, R.id.pay_aliPay, "支付失败");
        assertFalse(screen.isFinishing());
        assertEquals(HDWePayAliPayActivity.RESULT_CODE_NOT_PAID, shadowOf(screen).getResultCode());

        // The next order now comes back paid, so the same tap ends the screen with the paid
        // result.
        PayTask.payNextOrder();
        screen.findViewById(R.id.pay_aliPay).performClick();
        await(screen::isFinishing);
        assertEquals(HDWePayAliPayActivity.RESULT_CODE_PAID, shadowOf(screen).getResultCode());
    }

    @Test
    public void payScreenRefusesAMissingOrInvalidOrder() {
        HDWePayAliPayActivity missing = start(new Intent(app, HDWePayAliPayActivity.class));
        // A missing order is refused while the screen starts: a toast, and the screen finishes.
        assertEquals("无效支付信息数据", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());

        ShadowToast.reset();
        VipActivity.VIPOrderBean noMonths = new VipActivity.VIPOrderBean("?", "", 1, "x", false, 0);
        // An order the screen deems invalid is refused in the same way.
        HDWePayAliPayActivity invalid = start(new Intent(app, HDWePayAliPayActivity.class).putExtra(HDWePayAliPayActivity.EXTRA_PAY_OBJECT, noMonths));
        assertEquals("无效支付信息数据", ShadowToast.getTextOfLatestToast());
        assertTrue(invalid.isFinishing());
    }

    @Test
    public void weChatPayRegistersTheAppIdAndSendsTheRequestThroughTheSdk() {
        // pay stores the app id in the static WX_APPID before calling the SDK.
        new WeChat().pay(app, "wx0123456789");
        assertEquals("wx0123456789", WeChat.WX_APPID);
        // No WeChat app is installed here, so the SDK turns down both steps: each one reached it.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(log -> log.msg.startsWith("register app")));
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(log -> log.msg.startsWith("sendReq")));
    }
}
