package com.norvilia.yungo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the tests read off a shown screen: a bottom tab, a tab's page, the texts of list rows. */
public final class Screen {

    private Screen() {
    }

    /** Selects a bottom tab of MainActivity and returns the fragment it shows. */
    public static Fragment openTab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        idle();
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The list (id recycler_view) of the page of this type among the fragment's pages. */
    public static RecyclerView page(Fragment parent, Class<?> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView().findViewById(R.id.recycler_view);
        }
        throw new AssertionError("no page " + type);
    }

    /** The texts of the views with this id in the list's rows on screen. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /** The text of the TextView with this id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the activity the intent names, as Android would: created, started and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Intent intent) {
        try {
            return Robolectric.buildActivity(
                    (Class<T>) Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen this one started last, as Android would, and lets it load. */
    public static Activity next(Activity from) {
        Activity opened = open(shadowOf(from).getNextStartedActivity()).get();
        idle();
        return opened;
    }

    /** Lets work on other threads (loaders, API calls) and the layout passes reach the main looper. */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
