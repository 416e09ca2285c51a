package com.norvilia.yungo;

import java.io.File;

import unique.packagename.VippieApplication;

/**
 * The app as Robolectric runs it (robolectric.properties): a device always has a native library
 * folder, Robolectric leaves it null, and Fresco's SoLoader needs it. Robolectric keeps static
 * state from test to test: the older settings are read again from this test's app.
 */
public class TestYungoApp extends YungoApp {
    @Override
    public void onCreate() {
        File lib = new File(getFilesDir(), "lib");
        lib.mkdirs();
        getApplicationInfo().nativeLibraryDir = lib.getPath();
        VippieApplication.releaseSettings();
        super.onCreate();
    }
}
