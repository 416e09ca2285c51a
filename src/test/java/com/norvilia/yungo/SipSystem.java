package com.norvilia.yungo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.norvilia.yungo.service.PortSipService;
import com.norvilia.yungo.utils.sip.CallManager;
import com.norvilia.yungo.view.call.CallActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * JUnit @Rule playing Android's part for PortSipService in a Robolectric test: binding to it
 * reaches the one running service, and the intents the app starts it with are handed to it. The
 * call lines start idle and unregistered, as in a new process.
 */
public class SipSystem extends ExternalResource {

    public PortSipService service;
    private ServiceController<PortSipService> controller;

    @Override
    protected void before() {
        CallManager.Instance().regist = false;
        CallManager.Instance().resetAll();
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(PortSipService.class).create();
        service = controller.get();
        Intent bind = new Intent(app, PortSipService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, PortSipService.class), service.onBind(bind));
    }

    @Override
    protected void after() {
        controller.destroy();
    }

    /** Hands the service the intents it was started with, running what is due after each. */
    public void deliverStarts() {
        ApiRule.idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (PortSipService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
            ApiRule.idle();
        }
    }

    /** A call screen for a UK number, opened as the dial tab opens it, with what is due run. */
    public static ActivityController<CallActivity> dial() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class)
                .putExtra(CallActivity.EXTRA_DESTINATION_NUMBER, "+442079460123");
        ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, intent).setup();
        ApiRule.idle();
        return call;
    }
}
