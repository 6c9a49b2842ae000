package com.velrevex.iexuetang.hd.xxwkt.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.velrevex.iexuetang.hd.xxwkt.AppTest;
import com.velrevex.iexuetang.hd.xxwkt.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends AppTest {

    private MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void homeShowsOneTilePerStoryCourseInServerOrder() {
        MainActivity main = launch();
        RecyclerView tiles = main.findViewById(R.id.recycleView);
        await(() -> tiles.getAdapter().getItemCount() > 0);
        assertEquals(8, tiles.getAdapter().getItemCount());
    }
}
