package com.norvilia.yungo;

import com.google.firebase.FirebaseApp;

import java.io.File;

/**
 * The app as Robolectric runs it (robolectric.properties): a device always has a native library
 * folder, Robolectric leaves it null, and Fresco's SoLoader needs it; on a device the manifest's
 * FirebaseInitProvider starts FirebaseApp before the application, Robolectric starts no provider;
 * each test is a new process on a device, but the older settings instance is a static that outlives
 * a Robolectric test.
 */
public class TestYungoApp extends YungoApp {
    @Override
    public void onCreate() {
        File lib = new File(getFilesDir(), "lib");
        lib.mkdirs();
        getApplicationInfo().nativeLibraryDir = lib.getPath();
        FirebaseApp.initializeApp(this);
        releaseSettings();
        super.onCreate();
    }
}
