package com.norvilia.yungo.custom_classes;

import android.content.Context;
import android.content.Intent;

import com.norvilia.yungo.service.PortSipService;
import com.norvilia.yungo.service.StartSipService;

/**
 * Starts the SIP service, or wakes the running one, with the register action: the service
 * registers to the SIP server when it is not registered yet.
 */
public class RefreshRegistration {

    public void init(Context context) {
        Intent intent = new Intent(context, PortSipService.class);
        intent.setAction(PortSipService.ACTION_SIP_REGIEST);
        new StartSipService().init(intent, context.getApplicationContext());
    }
}
