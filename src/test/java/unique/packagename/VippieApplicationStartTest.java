/*
 * Checks what the application start leaves set up in the older package: context, logging, the
 * uncaught exception handler, the database, the service executor, the image loader, settings and
 * the SIP manager. The first test also writes two settings through the editor, releases the
 * settings and reads them again, expecting the committed values back. The second builds the Main
 * activity with no account and expects it to finish, open the welcome screen, start two services
 * in a set order and record the first launch date.
 */
package unique.packagename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unique.packagename.events.service.EventsService;
import unique.packagename.notification.NotificationService;
import unique.packagename.registration.signup.WelcomeActivity;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.AndroidLogger;
import unique.packagename.util.imageloader.AppImageLoader;

/** The app's start sets up the older classes; Main, their launch screen, runs the first run. */
@RunWith(RobolectricTestRunner.class)
public class VippieApplicationStartTest {
    /**
     * The Robolectric application, which must be the very object the app class returns as its
     * context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startGivesSettingsAndSipManager() {
        assertSame(app, VippieApplication.getContext());
        // A warning written through the Log helper must be the latest entry under AndroidLogger's
        // tag, so the helper is expected to pass messages on to it.
        com.jalvatra.util.Log.w("warning");
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag(AndroidLogger.TAG);
        assertEquals("warning", logged.get(logged.size() - 1).msg);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof VippieUncaughtExceptionHandler);
        assertTrue(VippieDatabase.getDatabase().isOpen());
        assertNotNull(ServiceExecutorProvider.getServiceExecutor());
        assertTrue(AppImageLoader.getInstance().isInited());
        // Before any edit the SIP port reads 5060, the standard SIP port.
        assertEquals(5060, VippieApplication.getSettings().getSipPort());

        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_user_name").setValue("alice");
        editor.get("settings_key_sip_port").setValue(5070);
        // commit() writes both edited values; after releaseSettings(), getSettings() returns
        // "alice" and 5070.
        editor.commit();
        VippieApplication.releaseSettings();
        assertEquals("alice", VippieApplication.getSettings().getUserName());
        assertEquals(5070, VippieApplication.getSettings().getSipPort());

        assertNotNull(VippieApplication.getSipManager());
        assertFalse(VippieApplication.getSipManager().isRegistered());
    }

    /** Without an account Main starts the background services and opens the welcome screen. */
    @Test
    public void mainRunsTheFirstRunAndOpensTheWelcomeScreen() {
        Main main = Robolectric.setupActivity(Main.class);
        assertTrue(main.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The services are checked in start order: the events service first, then the notification
        // service.
        assertEquals(EventsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The first launch date is stored as a string holding a positive number.
        assertTrue(Long.parseLong(VippieApplication.getSettings().getEditor().get("key_first_launch_date").getValue()) > 0);
    }
}
