package com.norvilia.yungo;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.portsip.PortSipSdk;

import org.webrtc.ContextUtils;

/**
 * The application: keeps the one PortSIP engine and sets up what the screens expect at start.
 */
public class YungoApp extends Application {

    private static YungoApp sInstance;
    private PortSipSdk mEngine;

    public static YungoApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mEngine = new PortSipSdk();
        ContextUtils.initialize(this);
        Fresco.initialize(this);
    }

    public PortSipSdk getPortSipEngine() {
        return mEngine;
    }
}
