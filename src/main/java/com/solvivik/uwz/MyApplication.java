/*
 * Holds the running Application in a static field and creates one PreferenceHelper for it in
 * onCreate, which other classes reach through get().
 */
package com.solvivik.uwz;

import android.app.Application;

import com.solvivik.uwz.util.PreferenceHelper;

/**
 * Application of the app: hands out its PreferenceHelper
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    private PreferenceHelper preferenceHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // get() returns null until onCreate has run.
        instance = this;
        preferenceHelper = new PreferenceHelper(this);
    }

    public static MyApplication get() {
        return instance;
    }

    public PreferenceHelper getPreferenceHelper() {
        return preferenceHelper;
    }
}
