package com.norvilia.yungo;

import java.io.File;

/**
 * The app as Robolectric runs it (robolectric.properties): a device always has a native library
 * folder, Robolectric leaves it null, and Fresco's SoLoader needs it.
 */
public class TestYungoApp extends YungoApp {
    @Override
    public void onCreate() {
        File lib = new File(getFilesDir(), "lib");
        lib.mkdirs();
        getApplicationInfo().nativeLibraryDir = lib.getPath();
        super.onCreate();
    }
}
