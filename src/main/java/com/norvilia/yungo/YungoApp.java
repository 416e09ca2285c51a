package com.norvilia.yungo;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.portsip.PortSipSdk;

import org.webrtc.ContextUtils;

import unique.packagename.VippieApplication;

/**
 * The application: keeps the one PortSIP engine and sets up what the screens expect at start; the
 * older classes' start (VippieApplication) runs first.
 */
public class YungoApp extends VippieApplication {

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
