/*
 * Plays one class from a flat index over every page. onCreate turns the caller's JSON request into
 * form arguments and works out which page to fetch, from the page size in "limits", and where the
 * class sits on it. onResponse then picks that entry on a worker thread. onRequestCompleted either
 * plays the video or finishes with RESULT_CODE_NEED_PAY. The screen closes on failure and when
 * playback ends.
 */
package com.velrevex.iexuetang.hd.xxwkt.activities.video;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;
import com.velrevex.iexuetang.hd.xxwkt.utils.BaseActivity;

import java.util.Map;
import java.util.TreeMap;

/**
 * Plays one class: asks the server for the page that holds the class at EXTRA_PLAY_VIDEO_POSITION
 * (its index over all pages) with the class list request of EXTRA_PLAY_REQUEST_JSON. A class that
 * still needs pay ends the screen with RESULT_CODE_NEED_PAY.
 */
public final class IjkDisplayVideoActivity extends BaseActivity implements NetworkRequest.RequestDataHandler {

    public static final int RESULT_CODE_NEED_PAY = 1;

    /**
     * Set on the main thread before the request starts and read later by onResponse on the worker
     * thread.
     */
    private int indexOnPage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Every key of the request JSON becomes a form argument, with its value taken as a string.
        JsonObject request = new JsonParser().parse(getIntent().getStringExtra("EXTRA_PLAY_REQUEST_JSON")).getAsJsonObject();
        int position = getIntent().getIntExtra("EXTRA_PLAY_VIDEO_POSITION", 0);
        Map<String, String> args = new TreeMap<>();
        for (String key : request.keySet())
            args.put(key, request.get(key).getAsString());
        // "limits" must be present and a positive integer; otherwise parsing or the division below
        // fails in onCreate.
        int pageSize = Integer.parseInt(args.get("limits"));
        // Pages are numbered from 1 and this replaces any "curr" in the request. For example,
        // position 25 with limits 10 gives curr 3 and indexOnPage 5, and position 0 gives curr 1
        // and index 0.
        args.put("curr", String.valueOf(position / pageSize + 1));
        indexOnPage = position % pageSize;
        showWaitingDialog("正在加载视频", false, null);
        new NetworkRequest(this).newAsyncRequest("http://www.learning.example/api/resource.resources/get_resources_list", args);
    }

    /**
     * @return the class's video address, or null when the class still needs pay
     */
    @Override
    public Object onResponse(@NonNull String url, @NonNull String response) throws Exception {
        JsonArray list = NetworkRequest.dataOf(response).getAsJsonObject().getAsJsonArray("list");
        // A last page shorter than expected ends here, through onDataError, which shows a toast
        // and closes the screen.
        if (indexOnPage >= list.size())
            throw new Exception("课程不存在");
        JsonObject classObject = list.get(indexOnPage).getAsJsonObject();
        // The same rule as the class grid: it needs pay when neither is_pay nor is_free is 1.
        if (classObject.get("is_pay").getAsInt() != 1 && classObject.get("is_free").getAsInt() != 1)
            return null;
        return classObject.get("video").getAsString();
    }

    @Override
    public void onRequestCompleted(@NonNull String url, @Nullable Object result) {
        dismissWaitingDialog();
        // A null result means the class is not paid for. The caller gets RESULT_CODE_NEED_PAY and
        // nothing plays.
        if (result == null) {
            setResult(RESULT_CODE_NEED_PAY);
            finish();
            return;
        }
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        // When playback ends the screen closes and returns to its caller.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setVideoPath((String) result);
        videoView.start();
    }

    @Override
    public void onNetworkTimeout(@NonNull String url) {
        dismissWaitingDialog();
        showToast("网络请求超时或服务器异常");
        // The screen closes on failure, so the user is never left with an empty player.
        finish();
    }

    @Override
    public void onDataError(@NonNull String url, @NonNull Exception exception) {
        dismissWaitingDialog();
        showToast("请求发生异常 " + exception);
        finish();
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
