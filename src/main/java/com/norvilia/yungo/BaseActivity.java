package com.norvilia.yungo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/**
 * Base of the Yungo screens: an activity with {@code @Subscribe} methods is on the EventBus from
 * the end of its creation to onDestroy, so events posted while it is stopped still reach it.
 */
public class BaseActivity extends AppCompatActivity {

    /** After the subclass' onCreate, so sticky events (the call state) find its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (hasSubscribers()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    private boolean hasSubscribers() {
        for (Class<?> c = getClass(); c != BaseActivity.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Subscribe.class)) return true;
            }
        }
        return false;
    }
}
