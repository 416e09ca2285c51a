package unique.packagename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.settings.SettingsEditor;

/** The app's start sets up the older classes: settings that persist, and the SIP manager. */
@RunWith(RobolectricTestRunner.class)
public class VippieApplicationStartTest {
    @Test
    public void startGivesSettingsAndSipManager() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, VippieApplication.getContext());
        assertEquals(5060, VippieApplication.getSettings().getSipPort());

        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_user_name").setValue("alice");
        editor.get("settings_key_sip_port").setValue(5070);
        editor.commit();
        VippieApplication.releaseSettings();
        assertEquals("alice", VippieApplication.getSettings().getUserName());
        assertEquals(5070, VippieApplication.getSettings().getSipPort());

        assertNotNull(VippieApplication.getSipManager());
        assertFalse(VippieApplication.getSipManager().isRegistered());
    }
}
