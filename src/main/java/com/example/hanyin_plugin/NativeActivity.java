package com.example.hanyin_plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Keeps the application context once the activity is created, for Methods to read.
 */
public class NativeActivity extends Activity {

    private static Context appContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
    }

    /**
     * @return the application context, or null until an instance has been created
     */
    public static Context getAppContext() {
        return appContext;
    }
}
