/*
 * Forwards each received broadcast intent to the public listener field, which callers set after
 * creating the receiver. A broadcast is dropped while the field is null.
 */
package com.norvilia.yungo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PortMessageReceiver extends BroadcastReceiver {

    public BroadcastListener listener;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.OnBroadcastReceiver(intent);
        }
    }

    public interface BroadcastListener {
        void OnBroadcastReceiver(Intent intent);
    }
}
