package com.lorlelio.app;

import com.facebook.soloader.SoLoader;
import com.lorlelio.app.application.MyApplication;

/**
 * The app's own Application, with the one thing Robolectric lacks: SoLoader has no native library
 * folder here, so it is put in test mode before MyApplication initialises Fresco.
 */
public class TestApp extends MyApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
