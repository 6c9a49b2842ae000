/*
 * The home screen: tiles built from the server's courses, toasts for a failed request or for no
 * matching course, the back-key exit confirmation, and Umeng session logging. Each scenario
 * launches home from the launcher intent and waits on the adapter, a toast or the logs.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.AppTest;
import com.velrevex.iexuetang.hd.xxwkt.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    @Test
    public void homeShowsATilePerStoryCourseInTheServersOrder() {
        MainActivity home = launchHome();
        RecyclerView tiles = home.findViewById(R.id.recycleView);
        await(() -> tiles.getAdapter().getItemCount() > 0);
        // Nine courses come back; 英语启蒙 matches no story label.
        assertEquals(8, tiles.getAdapter().getItemCount());
        // The tile's item view is the ImageView itself, and its drawable shows which selector the
        // first course got.
        ImageView first = (ImageView) tile(home, 0);
        assertEquals(R.drawable.selector_main_gs_8, shadowOf(first.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void homeToastsOnAFailedRequestAndOnNoMatchingCourse() throws Exception {
        // The home request has to fail here; the toast awaited next is the home screen's failure
        // message.
        System.setProperty("http.proxyPort", "1");
        launchHome();
        await(() -> "获取数据失败啦 , 请检查您的网络后重新进入 故事小屋".equals(ShadowToast.getTextOfLatestToast()));

        // A fresh server is started with its data back in place, then its course list is cut down
        // to one course that matches no story label.
        startServer();
        JsonArray courses = server.data().getAsJsonArray("courses");
        JsonArray noStory = new JsonArray();
        noStory.add(courses.get(4));
        server.data().add("courses", noStory);
        launchHome();
        await(() -> "暂无可用的课程哦".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backAsksFirstAndOnlyAConfirmationClosesHome() {
        MainActivity home = launchHome();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowActivity.IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        // Back does not close home; it starts the exit confirmation for a result with request code
        // 114.
        assertEquals(114, ask.requestCode);
        ExitConfirmActivity cancel = start(ask.intent);
        cancel.findViewById(R.id.exit_cancel).performClick();
        // The confirmation's result is handed back by hand. A cancel leaves home open, and only a
        // confirm makes it finish.
        shadowOf(home).receiveResult(ask.intent, shadowOf(cancel).getResultCode(), null);
        assertFalse(home.isFinishing());

        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ask = shadowOf(home).getNextStartedActivityForResult();
        ExitConfirmActivity confirm = start(ask.intent);
        confirm.findViewById(R.id.exit_confirm).performClick();
        shadowOf(home).receiveResult(ask.intent, shadowOf(confirm).getResultCode(), null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void screensReportTheirSessionsToUmeng() {
        // In debug mode the Umeng SDK logs under the tag MobclickAgent, which Robolectric's
        // ShadowLog collects.
        MobclickAgent.setDebugMode(true);
        launchHome();
        // Umeng starts a session, or extends the one that an earlier screen of this run started.
        await(() -> ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(log -> log.msg.contains(" session: ")));
    }
}
