package com.elromex.family;

import android.app.Application;

/**
 * Keeps the application's context for the classes that are called without one.
 */
public class FamilyApplication extends Application {

    static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
