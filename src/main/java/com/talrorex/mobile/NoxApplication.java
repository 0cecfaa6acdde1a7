package com.talrorex.mobile;

import android.app.Application;
import android.content.Context;

/**
 * Simple Application class to store a static reference to the application Context.
 */
public class NoxApplication extends Application {

    /**
     * Set only in onCreate, so it stays null until the Application has been created.
     */
    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
