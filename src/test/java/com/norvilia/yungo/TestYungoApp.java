package com.norvilia.yungo;

import java.io.File;

import unique.packagename.VippieApplication;

/**
 * The app as Robolectric runs it (robolectric.properties): a device always has a native library
 * folder, Robolectric leaves it null, and Fresco's SoLoader needs it. Each test gets a new app in
 * the same JVM, where a device starts a new process: the older settings singleton is dropped so it
 * does not keep writing to the last test's files.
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
