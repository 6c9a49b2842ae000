/*
 * Stand-in of stubs/ for the DangBei billing SDK's pay screen, which no registry serves. It takes
 * the extras that the app sends and returns RESULT_OK with "back" = 2 (not paid); only a test's
 * own call of payNextOrder() makes the next one answer 1 (paid). It takes no money.
 */
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {

    private static boolean payNext;

    public static void payNextOrder() {
        payNext = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("back", payNext ? 1 : 2));
        payNext = false;
        finish();
    }
}
