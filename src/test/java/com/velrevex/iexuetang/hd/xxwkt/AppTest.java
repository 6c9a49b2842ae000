/*
 * Base for the Robolectric tests. Before each test it starts an ApiServer, kept in server so tests
 * can edit its data or read the codes it sent. After each test it waits until the AsyncTask pool
 * is empty and runs the main looper. Helpers start activities from the intents that the app
 * records, and await interleaves main-looper work with real time for the background requests. Most
 * UI outcomes are checked through toasts, page labels and isFinishing.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrevex.iexuetang.hd.xxwkt.activities.FixedClassActivity;
import com.velrevex.iexuetang.hd.xxwkt.activities.MainActivity;
import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * The app under Robolectric against the API server stand-in, set back to its data file for each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Context app = RuntimeEnvironment.getApplication();
    protected ApiServer server;

    @Before
    public void startServer() throws IOException {
        server = ApiServer.start();
    }

    /**
     * Lets the requests that a test left running end within it, not in the next one.
     */
    @After
    public void finishRequests() {
        // Android's AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, which makes the active
        // count and queue readable.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        // Lets callbacks that finished requests posted to the main thread run now, before the next
        // test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the app as its users do: the launcher intent of the manifest.
     */
    protected MainActivity launchHome() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the activity that the intent names, as Android would.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) {
        try {
            // The class is loaded by the name in the intent's component. A missing class fails the
            // test as an AssertionError instead of a checked exception.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and becoming visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps a home tile and returns the category screen that it opens, with its first page shown.
     */
    protected FixedClassActivity openTile(int index) {
        MainActivity home = launchHome();
        tile(home, index).performClick();
        // getNextStartedActivity takes the intent that the click recorded off the queue, so a
        // later read sees only newer starts.
        FixedClassActivity classes = start(shadowOf(home).getNextStartedActivity());
        // The page label stays empty until the first page of classes has been loaded and shown.
        await(() -> pageState(classes).length() > 0);
        return classes;
    }

    protected static View tile(Activity screen, int index) {
        RecyclerView grid = screen.findViewById(R.id.recycleView);
        // View holders appear only after the adapter has data and the grid has laid out on the
        // main looper. An index past the item count times out.
        await(() -> grid.findViewHolderForAdapterPosition(index) != null);
        return grid.findViewHolderForAdapterPosition(index).itemView;
    }

    protected static String pageState(Activity classes) {
        return ((TextView) classes.findViewById(R.id.class_page_state)).getText().toString();
    }

    protected static void type(Activity screen, int editTextId, String text) {
        ((EditText) screen.findViewById(editTextId)).setText(text);
    }

    /**
     * Runs the main looper until the condition holds, while the requests run on their threads.
     */
    protected static void await(BooleanSupplier condition) {
        // The limit is 15 s. On timeout the message carries the latest toast, because the app
        // reports request errors that way.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out; latest toast: " + ShadowToast.getTextOfLatestToast());
            // Each round moves the main looper on by 10 ms, running what has come due, then sleeps
            // 5 ms of real time so request threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void clickAndAwaitToast(Activity screen, int viewId, String toast) {
        // Clears old toasts so an earlier toast with the same text cannot satisfy the wait at
        // once.
        ShadowToast.reset();
        screen.findViewById(viewId).performClick();
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void signIn(String uid, boolean vip) {
        // Writes the user id and VIP flag straight into SPHelper without going through the sign-in
        // screen.
        SPHelper.getInstance().save(SPHelper.KEY_USER_ID, uid);
        SPHelper.getInstance().setVIPState(vip);
    }
}
