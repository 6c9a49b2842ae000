/*
 * Prepares the shared preference store once at process start by handing the application to
 * SPHelper.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import android.app.Application;

import com.velrevex.iexuetang.hd.xxwkt.utils.SPHelper;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Every screen reads SPHelper, so it is made ready before the first one starts.
        SPHelper.init(this);
    }
}
