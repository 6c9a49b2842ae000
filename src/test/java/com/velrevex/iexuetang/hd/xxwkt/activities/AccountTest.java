/*
 * Sign-in and phone-change screens against the server's user data. Screens are started from the
 * intents the app records, fields are filled in, and outcomes are read from toasts, SPHelper,
 * result codes and isFinishing. Verification codes come from server.codeSentTo, so a correct or
 * deliberately wrong code can be typed. Results between screens are handed back by hand with
 * receiveResult.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.AppTest;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    private UserCenterActivity openUserCentre() {
        MainActivity home = launchHome();
        home.findViewById(R.id.main_user_center).performClick();
        UserCenterActivity centre = start(shadowOf(home).getNextStartedActivity());
        // The phone label stays empty until the server's user data arrives.
        await(() -> shownPhone(centre).length() > 0);
        return centre;
    }

    private static String shownPhone(UserCenterActivity centre) {
        return ((TextView) centre.findViewById(R.id.user_phone)).getText().toString();
    }

    @Test
    public void passwordSignInSavesTheUserAndOpensTheUserCentre() {
        MainActivity home = launchHome();
        home.findViewById(R.id.main_user_center).performClick();
        LoginActivity login = start(shadowOf(home).getNextStartedActivity());
        type(login, R.id.login_phone, "13800000001");
        type(login, R.id.login_password, "111111");
        login.findViewById(R.id.login_submit).performClick();
        // The sign-in screen finishes only after a successful sign-in, so this is the signal to
        // check SPHelper.
        await(login::isFinishing);
        assertEquals("1", SPHelper.getInstance().getUserID());
        assertFalse(SPHelper.getInstance().isVIP());
        assertEquals(UserCenterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongInput() {
        // Checks run in order, each with its own toast: empty phone first, then empty password,
        // then the server's wrong-password answer.
        LoginActivity login = start(new Intent(app, LoginActivity.class).putExtra("EXTRA_PANEL_TYPE", LoginActivity.PanelType.普通登录));
        clickAndAwaitToast(login, R.id.login_submit, "请填写手机号哦");
        type(login, R.id.login_phone, "13800000001");
        clickAndAwaitToast(login, R.id.login_submit, "请填写密码");
        type(login, R.id.login_password, "222222");
        clickAndAwaitToast(login, R.id.login_submit, "密码错误");

        LoginActivity bySms = start(new Intent(app, LoginActivity.class).putExtra("EXTRA_PANEL_TYPE", LoginActivity.PanelType.短信便捷));
        type(bySms, R.id.login_phone, "13800000001");
        clickAndAwaitToast(bySms, R.id.login_get_code, "验证码已发送!");
        // Appending "0" always gives a wrong code, e.g. "123456" becomes "1234560".
        type(bySms, R.id.login_code, server.codeSentTo("13800000001") + "0");
        clickAndAwaitToast(bySms, R.id.login_submit, "验证码不正确");
        assertFalse(login.isFinishing() || bySms.isFinishing());
        // Neither failed attempt stored a user; SPHelper reports "0" for its user id here.
        assertEquals("0", SPHelper.getInstance().getUserID());
    }

    @Test
    public void userCentreShowsTheServersPhoneAndVipState() {
        // The VIP flag is set locally. The phone shown is the one the server holds for user "2".
        signIn("2", true);
        UserCenterActivity centre = openUserCentre();
        assertEquals("手机号: 13800000002", shownPhone(centre));
        assertEquals("VIP会员", ((TextView) centre.findViewById(R.id.user_vip)).getText().toString());
        centre.findViewById(R.id.user_change_phone).performClick();
        // The phone change is started for a result, which the user centre later uses to reload.
        assertEquals(ChangePhoneNumberActivity.class.getName(), shadowOf(centre).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void phoneChangeRebindsThePhoneOnTheServer() {
        signIn("1", false);
        UserCenterActivity centre = openUserCentre();
        centre.findViewById(R.id.user_change_phone).performClick();
        ShadowActivity.IntentForResult change = shadowOf(centre).getNextStartedActivityForResult();
        ChangePhoneNumberActivity screen = start(change.intent);
        type(screen, R.id.update_phone_number, "13800000001");
        clickAndAwaitToast(screen, R.id.update_phone_get_code, "验证码已发送!");
        type(screen, R.id.update_phone_code, server.codeSentTo("13800000001"));
        screen.findViewById(R.id.update_phone_done).performClick();
        // No wait is needed: a correct old code shows the new-phone panel during the click itself.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.newPhone_Panel).getVisibility());

        type(screen, R.id.update_new_phone_number, "13900000009");
        clickAndAwaitToast(screen, R.id.update_new_phone_get_code, "验证码已发送!");
        type(screen, R.id.update_new_phone_code, server.codeSentTo("13900000009"));
        screen.findViewById(R.id.update_new_phone_done).performClick();
        await(screen::isFinishing);
        assertEquals(ChangePhoneNumberActivity.RESULT_CODE_CHANGED, shadowOf(screen).getResultCode());

        // Robolectric does not pass results between activities built separately, so the change
        // result is handed to the centre here.
        shadowOf(centre).receiveResult(change.intent, shadowOf(screen).getResultCode(), null);
        await(() -> "手机号: 13900000009".equals(shownPhone(centre)));
    }

    @Test
    public void phoneChangeRefusesAWrongCodeAndAskingAgainTooSoon() {
        signIn("1", false);
        ChangePhoneNumberActivity screen = start(new Intent(app, ChangePhoneNumberActivity.class));
        type(screen, R.id.update_phone_number, "13800000001");
        clickAndAwaitToast(screen, R.id.update_phone_get_code, "验证码已发送!");
        // A second request straight after the first is refused at once with a toast, without
        // waiting on the server.
        screen.findViewById(R.id.update_phone_get_code).performClick();
        assertEquals("不能频繁请求验证码哦", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.update_phone_code, server.codeSentTo("13800000001") + "0");
        // The wrong old code is not refused at this step: the flow goes on to the new phone, and
        // the server rejects it only at the final step, as the toast below shows.
        screen.findViewById(R.id.update_phone_done).performClick();
        type(screen, R.id.update_new_phone_number, "13900000009");
        clickAndAwaitToast(screen, R.id.update_new_phone_get_code, "验证码已发送!");
        type(screen, R.id.update_new_phone_code, server.codeSentTo("13900000009"));
        clickAndAwaitToast(screen, R.id.update_new_phone_done, "数据异常 java.lang.Exception: 原手机号验证码不正确");
        assertFalse(screen.isFinishing());
    }
}
