/*
 * Prints the home screen's tile count, or its toast, and then the category name behind each tile.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.velrevex.iexuetang.hd.xxwkt.activities.MainActivity;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassDataItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The start (see README): launches the app from its launcher intent under Robolectric, with the
 * API server stand-in running, and prints what the home screen shows. Not one of the tests.
 */
public class Launcher extends AppTest {

    @Test
    public void start() {
        MainActivity home = launchHome();
        RecyclerView tiles = home.findViewById(R.id.recycleView);
        // Waits for tiles or for a toast, so a failed home request ends the wait instead of timing
        // out.
        await(() -> tiles.getAdapter().getItemCount() > 0 || ShadowToast.getTextOfLatestToast() != null);
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Home screen toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Home screen: " + tiles.getAdapter().getItemCount() + " story tiles");
        // Each click records one started intent, and reading it in the same round keeps each
        // intent with its own tile.
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            // A tile shows its category's name; opening it tells which category that is.
            tile(home, i).performClick();
            // The first item of the category list passed to the class screen is the one whose name
            // is printed.
            ArrayList<?> categories = (ArrayList<?>) shadowOf(home).getNextStartedActivity().getSerializableExtra("EXTRA_DATA_LIST");
            System.out.println("  " + (i + 1) + ". " + ((ClassDataItem) categories.get(0)).getName());
        }
    }
}
