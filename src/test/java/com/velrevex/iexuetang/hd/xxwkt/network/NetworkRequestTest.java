/*
 * Checks which NetworkRequest callback each outcome reaches, and on which thread: the handler
 * prefixes every string with "main: " or "background: " by comparing the current looper with the
 * main looper. outcomeOf clears the shared outcomes list, starts one async request with a uid
 * argument, waits for the first callback and returns its entry. Each call clears the same list, so
 * requests must run one after another.
 */
package com.velrevex.iexuetang.hd.xxwkt.network;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velrevex.iexuetang.hd.xxwkt.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class NetworkRequestTest extends AppTest {

    private static final String HOST = "http://www.edu-app.example/api/";

    /**
     * Callback code adds to this list and the test reads it, so it is a synchronized list. Only
     * the first entry after each clear counts.
     */
    private final List<String> outcomes = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Records each outcome with the thread that it ran on.
     */
    private final NetworkRequest request = new NetworkRequest(new NetworkRequest.RequestDataHandler() {
        @Override
        public Object onResponse(@NonNull String url, @NonNull String response) throws Exception {
            // The first test expects this to run off the main looper. Whatever it returns arrives
            // as result in onRequestCompleted, which nests the tags: "main: completed with
            // background: {...}".
            return mainThread() + NetworkRequest.dataOf(response);
        }

        @Override
        public void onRequestCompleted(@NonNull String url, @Nullable Object result) {
            outcomes.add(mainThread() + "completed with " + result);
        }

        @Override
        public void onNetworkTimeout(@NonNull String url) {
            outcomes.add(mainThread() + "timeout");
        }

        @Override
        public void onDataError(@NonNull String url, @NonNull Exception exception) {
            outcomes.add(mainThread() + "error " + exception.getMessage());
        }

        private String mainThread() {
            return Looper.myLooper() == Looper.getMainLooper() ? "main: " : "background: ";
        }
    });

    private String outcomeOf(String endpoint, String uid) {
        TreeMap<String, String> args = new TreeMap<>();
        args.put("uid", uid);
        outcomes.clear();
        request.newAsyncRequest(HOST + endpoint, args);
        // Waits, through AppTest's await, until some callback has added an entry. A later callback
        // for the same request is never looked at.
        await(() -> !outcomes.isEmpty());
        return outcomes.get(0);
    }

    @Test
    public void theBodyIsParsedOffTheMainThreadAndAnExceptionGoesToOnDataError() {
        assertEquals("main: completed with background: {\"uid\":\"1\",\"phone\":\"13800000001\",\"is_vip\":2}", outcomeOf("user/get_user_info", "1"));
        // For uid 9 the expected text is the server's msg. It reaches onDataError as the
        // exception's message, with no data object.
        assertEquals("main: error 用户不存在", outcomeOf("user/get_user_info", "9"));
    }

    @Test
    public void aNon200StatusOrAFailedConnectionGoesToOnNetworkTimeout() {
        // An unknown path answers with a non-200 status, and that goes to onNetworkTimeout rather
        // than onDataError.
        assertEquals("main: timeout", outcomeOf("no_such_endpoint", "1"));
        // Setting the proxy port to 1 makes the connection itself fail. The test expects this to
        // be reported as a timeout too.
        System.setProperty("http.proxyPort", "1");
        assertEquals("main: timeout", outcomeOf("user/get_user_info", "1"));
    }
}
