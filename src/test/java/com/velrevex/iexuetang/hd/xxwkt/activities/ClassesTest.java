/*
 * The class screen of a category, against the server's class data. It covers paging by arrows and
 * D-pad, a failed page request, tabs per category, and how the total and the free/paid fields
 * become the page label and the need to pay. It also checks what a tap on a free, paid or newly
 * paid class starts. Pages hold six classes, and the page label reads "current/total 页".
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velrevex.iexuetang.hd.xxwkt.AppTest;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.activities.video.IjkDisplayVideoActivity;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassDataItem;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassItem;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class ClassesTest extends AppTest {

    /**
     * Parsing in the screen is keyed by this URL, so feeding it to onResponse runs the same path
     * as a real page request.
     */
    private static final String LIST_URL = "http://www.learning.example/api/resource.resources/get_resources_list";

    /**
     * The grid's item count is the number of classes on the shown page.
     */
    private static int shownClasses(Activity classes) {
        return ((RecyclerView) classes.findViewById(R.id.recycleView)).getAdapter().getItemCount();
    }

    private static String className(Activity classes, int position) {
        return ((TextView) tile(classes, position).findViewById(R.id.item_class_name)).getText().toString();
    }

    private static String playedVideo(Intent play) {
        // Starting the player intent and waiting for its VideoView path shows which file it plays.
        VideoView video = ((Activity) start(play)).findViewById(R.id.video_view);
        await(() -> shadowOf(video).getVideoPath() != null);
        return shadowOf(video).getVideoPath();
    }

    @Test
    public void aTileOpensItsCategorysLogoAndFirstPage() {
        // 童话故事: eight classes, six a page
        FixedClassActivity classes = openTile(1);
        // Eight classes at six a page round up to 2 pages.
        assertEquals("1/2 页", pageState(classes));
        assertEquals(6, shownClasses(classes));
        ImageView logo = classes.findViewById(R.id.class_logo);
        assertEquals(R.drawable.class_thgs, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void arrowsAndDpadPageThroughTheClasses() {
        FixedClassActivity classes = openTile(1);
        classes.findViewById(R.id.class_right).performClick();
        await(() -> "2/2 页".equals(pageState(classes)));
        // The second page holds the remaining 8 - 6 = 2 classes.
        assertEquals(2, shownClasses(classes));
        classes.findViewById(R.id.class_right).performClick();
        // On the last page, the right arrow only toasts and sends no request, so no wait is
        // needed.
        assertEquals("已经是最后一页了哦", ShadowToast.getTextOfLatestToast());

        // Robolectric's activity reports as focused the view that it is told.
        shadowOf(classes).setCurrentFocus(classes.findViewById(R.id.class_left));
        // With the left arrow focused, D-pad left pages back just as clicking that arrow does.
        classes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        await(() -> "1/2 页".equals(pageState(classes)));
        classes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("已经是第一页了哦", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedPageRequestKeepsTheShownPage() throws Exception {
        FixedClassActivity classes = openTile(1);
        // Removing course "102" makes the next page request fail; the toast carries the server's
        // message.
        server.data().getAsJsonObject("classes").remove("102");
        clickAndAwaitToast(classes, R.id.class_right, "请求发生异常 java.lang.Exception: 课程不存在");
        // After the reset the same arrow loads page 2, which shows the failed request left the
        // screen on page 1.
        server.reset();
        classes.findViewById(R.id.class_right).performClick();
        await(() -> "2/2 页".equals(pageState(classes)));
    }

    @Test
    public void eachCategoryGetsATabThatLoadsItsFirstPage() {
        ArrayList<ClassDataItem> categories = new ArrayList<>();
        String[][] named = {{"童话故事", "102"}, {"伊索寓言", "106"}};
        for (String[] category : named) {
            // Each category carries product_id and course_id as request arguments. Course "106"
            // has at most six classes, as its 1/1 label shows.
            ClassDataItem item = new ClassDataItem(category[0], 0);
            item.putArg("product_id", "21");
            item.putArg("course_id", category[1]);
            categories.add(item);
        }
        FixedClassActivity classes = start(new Intent(app, FixedClassActivity.class).putParcelableArrayListExtra(FixedClassActivity.EXTRA_DATA_LIST, categories));
        LinearLayout tabs = classes.findViewById(R.id.class_header_container);
        // One tab is added per category in the list.
        assertEquals(2, tabs.getChildCount());
        await(() -> "1/2 页".equals(pageState(classes)));
        assertEquals("小红帽", className(classes, 0));

        tabs.getChildAt(1).performClick();
        await(() -> "1/1 页".equals(pageState(classes)));
        assertEquals("龟兔赛跑", className(classes, 0));
    }

    @Test
    public void pageCountAndNeedsPayFollowTheServersFields() throws Exception {
        FixedClassActivity classes = openTile(1);
        // The shared start of one class; is_free and is_pay are appended for each of the three
        // items.
        String item = "{\"id\":\"1\",\"name\":\"n\",\"remark\":\"\",\"bigimg\":\"\",\"teacher_name\":null,";
        @SuppressWarnings("unchecked")
        ArrayList<ClassItem> page = (ArrayList<ClassItem>) classes.onResponse(LIST_URL, "{\"code\":200,\"data\":{\"total\":13,\"list\":["
                + item + "\"is_free\":1,\"is_pay\":2}," + item + "\"is_free\":2,\"is_pay\":1}," + item + "\"is_free\":2,\"is_pay\":2}]}}");
        // A class needs pay only when both fields are 2: is_free 1 is free, and is_pay 1 has been
        // paid.
        assertFalse(page.get(0).isNeedPay());
        assertFalse(page.get(1).isNeedPay());
        assertTrue(page.get(2).isNeedPay());
        classes.onRequestCompleted(LIST_URL, page);
        assertEquals("1/3 页", pageState(classes));

        // The total from this parse drives the label, even though the old page is passed again: 12
        // / 6 gives exactly 2 pages.
        classes.onResponse(LIST_URL, "{\"code\":200,\"data\":{\"total\":12,\"list\":[]}}");
        classes.onRequestCompleted(LIST_URL, page);
        assertEquals("1/2 页", pageState(classes));
    }

    @Test
    public void tappingAFreeClassPlaysItsVideo() {
        FixedClassActivity classes = openTile(1);
        classes.findViewById(R.id.class_right).performClick();
        await(() -> "2/2 页".equals(pageState(classes)));
        // 皇帝的新装, the seventh class of 童话故事
        tile(classes, 0).performClick();
        Intent play = shadowOf(classes).getNextStartedActivity();
        // The position counts across pages: page 2, slot 0 is 6 × 1 + 0 = 6.
        assertEquals(6, play.getIntExtra("EXTRA_PLAY_VIDEO_POSITION", -1));
        assertEquals("http://www.learning.example/video/1009.mp4", playedVideo(play));
    }

    @Test
    public void aClassThatNeedsPayNowEndsThePlayerWithResultOneAndAsksForSignIn() {
        FixedClassActivity classes = openTile(1);
        // The class is marked not free on the server only after the page was shown, so the tile
        // still starts the player as for a free class.
        server.data().getAsJsonObject("classes").getAsJsonArray("102").get(0).getAsJsonObject().addProperty("is_free", 2);
        tile(classes, 0).performClick();
        ShadowActivity.IntentForResult play = shadowOf(classes).getNextStartedActivityForResult();
        IjkDisplayVideoActivity player = start(play.intent);
        await(player::isFinishing);
        // The player ends with result 1, and that result makes the class screen open sign-in.
        assertEquals(1, shadowOf(player).getResultCode());

        shadowOf(classes).receiveResult(play.intent, 1, null);
        assertEquals(LoginActivity.class.getName(), shadowOf(classes).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPaidClassAsksASignedOutUserToSignInThenPlaysForAVip() {
        FixedClassActivity classes = openTile(1);
        // 灰姑娘 needs pay
        tile(classes, 2).performClick();
        // A signed-out user gets the toast at once, and sign-in is started for a result with the
        // SMS panel.
        assertEquals("此视频资源需要进行购买", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult login = shadowOf(classes).getNextStartedActivityForResult();
        assertEquals(LoginActivity.PanelType.短信便捷, login.intent.getSerializableExtra("EXTRA_PANEL_TYPE"));

        LoginActivity screen = start(login.intent);
        type(screen, R.id.login_phone, "13800000002");
        clickAndAwaitToast(screen, R.id.login_get_code, "验证码已发送!");
        type(screen, R.id.login_code, server.codeSentTo("13800000002"));
        screen.findViewById(R.id.login_submit).performClick();
        await(screen::isFinishing);
        // The server's user for 13800000002 is a VIP, and the sign-in saves that state.
        assertTrue(SPHelper.getInstance().isVIP());

        // The player starts even though the result is RESULT_CANCELED, once the sign-in has saved
        // a VIP user.
        shadowOf(classes).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        Intent play = shadowOf(classes).getNextStartedActivity();
        // 灰姑娘 is slot 2 of page 1, so its position is 2.
        assertEquals(2, play.getIntExtra("EXTRA_PLAY_VIDEO_POSITION", -1));
        assertEquals("http://www.learning.example/video/1005.mp4", playedVideo(play));
    }
}
