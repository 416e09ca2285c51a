/*
 * Delivers an intent to PortSipService by binding to it with BIND_AUTO_CREATE, which creates the
 * service if needed. The intent is then passed to SipBinder.startService, and the binding is
 * released at once.
 */
package com.norvilia.yungo.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class StartSipService {
    public StartSipService() {
    }

    public void init(Intent sipIntent, Context context) {
        context.bindService(new Intent(context, PortSipService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof PortSipService.SipBinder)
                    ((PortSipService.SipBinder) service).startService(context, sipIntent);
                // Unbinding inside the callback keeps the connection from outliving this one
                // delivery. A binder of any other type is unbound without the intent being
                // delivered.
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
