/*
 * Opens each feature screen under Robolectric from the intent its starter builds, and checks that
 * it shows a known view and is not finishing; two more tests check the profile values and the
 * attachment viewer's position. The helpers save image attachments, write a small JPEG into the
 * cache directory, build explicit intents against the test application, and open a screen and then
 * idle it. A shadow reports Google Play services as available, so the map screens get past their
 * availability check.
 */
package unique.packagename.features;

import static com.norvilia.yungo.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import com.norvilia.yungo.Screen;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.archive.ArchivedEventsActivity;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.features.attachment.MultiAttachmentsActivity;
import unique.packagename.features.balance.bonus.BonusGetActivity;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.gallery.GalleryActivity;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.features.geolocation.MapActivityMultiMarkers;
import unique.packagename.features.geolocation.VippieMark;
import unique.packagename.features.plans.Plan;
import unique.packagename.features.plans.PlanInfoFragmentActivity;
import unique.packagename.features.plans.PlansFragmentActivity;
import unique.packagename.features.player.GalleryAudioPlayerActivity;
import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.qrCode.LoginViaQrCodeActivity;
import unique.packagename.features.rates.RatesActivity;
import unique.packagename.features.recharge.InAppPurchaseFragmentActivity;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.features.tellfriend.Tweet;
import unique.packagename.features.views.ImageViewer;
import unique.packagename.features.views.VideoViewer;
import unique.packagename.features.wallpaper.WallpaperGalleryActivity;
import unique.packagename.widget.PolicyOptionsChatFragment.ChatType;

/** The feature screens open as their starters open them, showing their layouts and data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeaturesScreensTest.PlayServicesPresent.class)
public class FeaturesScreensTest {

    /** The device has Google Play services (Robolectric installs none), so the map screens set up their map. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // SUCCESS is returned for any context passed in, so no screen sees a missing or
            // outdated services state.
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The test application serves as the context for saved events, the cache files and every
     * intent built here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each table row is opened, its view is looked up, and the screen must not be finishing. The
     * screen is then torn down before the next row opens, so one screen's lifecycle never overlaps
     * another's.
     */
    @Test
    public void everyFeatureScreenOpensWithItsLayout() throws IOException {
        // chats and their screens are reached signed in: the app's account exists
        Authenticator.registerAppAccount(app, "alice", "secret", "token");
        // This saved image is the event handed to AttachmentViewerActivity through the
        // "extra_data" extra below.
        ImageAttachmentEventData image = saveImage("bob", 1000L);
        // Builds an outgoing voice attachment for GalleryAudioPlayerActivity, addressed to the
        // formatted SIP uri of the same number the other chat screens use.
        AudioAttachmentEventData audio = AudioAttachmentEventData.newOutgoingAttachment(
                new SipUri("bob").buildFormattedUri(), "/sdcard/voice.3gp");
        // It is typed as a message before saving, just as saveImage types its images.
        audio.setType(EventsContract.Message.CONTENT_ITEM_TYPE);
        audio.setAttSourceId("voice");
        // The audio is saved with its processing finished, while saveImage only saves its images
        // for processing.
        audio.saveAndFinishProcessing(app);
        // the device would read the recording; Robolectric's player needs its length told
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getOrigPath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The same picture file backs the MultiAttachmentsActivity list and the ImageViewer.
        Uri picture = Uri.fromFile(picture());
        // The list holds one mark and goes to MapActivity under "intent_received_markers", so the
        // received-markers path is covered as well as the own-markers one.
        LinkedList<VippieMark> marks = new LinkedList<>();
        marks.add(new VippieMark(21.01, 52.23, "Warsaw"));
        // PlanInfoFragmentActivity gets a plan that has only a name set; its view plan_info_name
        // is the one the test checks.
        Plan plan = new Plan();
        plan.setName("Europe 100");
        // This set-up activity is the starting context that MultiAttachmentsActivity.newInstance
        // builds its intent from.
        FragmentActivity chat = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // Each row is {Intent, Integer view id}. The loop casts both cells, so a row holding other
        // types fails with ClassCastException. MapActivity and StarredMessagesActivity each appear
        // twice, once for each set of extras their starters pass.
        Object[][] screens = {
                {intent(ArchivedEventsActivity.class), R.id.search_fragment_container},
                {intent(AttachmentViewerActivity.class).putExtra("extra_data", image), R.id.viewpager},
                {MultiAttachmentsActivity.newInstance(chat, list(picture), new SipUri("bob"), EventsContract.Message.CONTENT_ITEM_TYPE, null, null), R.id.recycler_view},
                {intent(BonusGetActivity.class), R.id.web_view_screen},
                {intent(DidActivity.class), R.id.did_numbers_list},
                {intent(GalleryActivity.class).putExtra("contactnumber", "bob").putExtra("chattype", ChatType.FREE_CHAT), R.id.tabs},
                {intent(MediaPickerActivity.class), R.id.tabs},
                {intent(MapActivity.class).putExtra("intent_markers", true), R.id.map_layout},
                {intent(MapActivity.class).putExtra("intent_received_markers", marks), R.id.map_layout},
                {intent(MapActivityMultiMarkers.class).putExtra("contactnumber", "bob").putExtra("chattype", ChatType.FREE_CHAT), R.id.map_layout},
                {intent(PlansFragmentActivity.class), R.id.plan_terms_row},
                {intent(PlanInfoFragmentActivity.class).putExtra("key_plan", plan), R.id.plan_info_name},
                {intent(GalleryAudioPlayerActivity.class).putExtra("number", "bob").putExtra("data", audio), R.id.button_play},
                {intent(MyProfileActivity.class), R.id.profile_first_name},
                {intent(DetailsActivity.class), R.id.profile_first_name_val},
                {intent(UserDidNumberActivity.class), R.id.radiogroup_holder},
                {intent(LoginViaQrCodeActivity.class), R.id.web_scan_qr},
                {intent(RatesActivity.class), R.id.rates_country_spiner},
                {intent(InAppPurchaseFragmentActivity.class), R.id.recharge_list},
                {intent(TopUpPopUp.class), R.id.web_view_screen},
                {intent(StarredMessagesActivity.class).putExtra("all", true), android.R.id.list},
                {intent(StarredMessagesActivity.class).putExtra("number", "bob").putExtra("chattype", ChatType.FREE_CHAT), android.R.id.list},
                {intent(TellFriendActivity.class).putExtra("extra_share", true), R.id.tell_invite_by_vippie},
                {intent(Tweet.class), R.id.tweet_text},
                {ImageViewer.newInstance(app, picture), R.id.image},
                {VideoViewer.newInstance(app, Uri.fromFile(new File(app.getCacheDir(), "clip.mp4"))), R.id.surface},
                {intent(WallpaperGalleryActivity.class), R.id.gallery_recycler},
        };
        // The screens open one after another in table order, and the same application carries the
        // events saved above into each of them.
        for (Object[] screen : screens) {
            Intent intent = (Intent) screen[0];
            // The short class name labels the assertion messages. Every intent here must name its
            // component, or getComponent() returns null and the loop throws.
            String name = intent.getComponent().getShortClassName();
            // open() also idles after starting the screen, so views filled in by posted work exist
            // before the lookup below.
            ActivityController<? extends Activity> opened = open(intent);
            assertNotNull(name + " shows its layout", opened.get().findViewById((Integer) screen[1]));
            assertFalse(name + " stays open", opened.get().isFinishing());
            // Ending each screen through pause, stop and destroy releases it before the next one
            // opens.
            opened.pause().stop().destroy();
        }
    }

    /**
     * Writes a profile and a registration number, then reads them back from the profile screen's
     * views.
     */
    @Test
    public void myProfileShowsTheStoredProfile() {
        // commit() stores the first name, last name and city that the three assertions below
        // expect.
        MyProfileProvider.getProfile().edit().setFirstName("Alice").setLastName("Smith").setCity("Paris").commit();
        // The number is stored without a plus. The screen shows it as "+48123456789", so the plus
        // is added for display.
        VippieApplication.getSettings().setRegistrationNumber("48123456789");

        // Only the activity is needed here; the controller is not used for teardown.
        Activity profile = open(intent(MyProfileActivity.class)).get();

        assertEquals("Alice", text(profile, R.id.profile_first_name));
        assertEquals("Smith", text(profile, R.id.profile_last_name));
        assertEquals("Paris", text(profile, R.id.profile_city_val));
        assertEquals("+48123456789", text(profile, R.id.profile_your_number_val));
    }

    /**
     * Three images are saved: two to one chat at times 1000 and 2000, and one to another chat at
     * 3000. The viewer is opened on the image at 1000.
     */
    @Test
    public void attachmentViewerOpensOnTheChosenImageOfTheChat() throws IOException {
        ImageAttachmentEventData older = saveImage("bob", 1000L);
        saveImage("bob", 2000L);
        saveImage("carol", 3000L);

        Activity viewer = open(intent(AttachmentViewerActivity.class).putExtra("extra_data", older)).get();

        ViewPager pager = viewer.findViewById(R.id.viewpager);
        // A count of 2 shows that the third image, which belongs to the other chat, is left out.
        assertEquals(2, pager.getAdapter().getCount());
        // The image at 1000 sits at index 1, so the newer image at 2000 takes index 0.
        assertEquals(1, pager.getCurrentItem());
        // The status is index plus one over the count: index 1 of 2 gives "2 of 2".
        assertEquals("2 of 2", text(viewer, R.id.viewer_status_text));
        // The toolbar title is "You" because every image saved here is an outgoing attachment.
        assertEquals("You", ((Toolbar) viewer.findViewById(R.id.toolbar)).getTitle().toString());
    }

    /** An image sent to this chat, saved as MultiAttachmentsActivity saves one. */
    private ImageAttachmentEventData saveImage(String number, long timestamp) throws IOException {
        // Each call rewrites the same picture.jpg through picture(), so every saved image points
        // at one path.
        ImageAttachmentEventData image = ImageAttachmentEventData.newOutgoingAttachment(
                new SipUri(number).buildFormattedUri(), picture().getPath());
        image.setType(EventsContract.Message.CONTENT_ITEM_TYPE);
        image.setTimestamp(timestamp);
        // The event is saved for processing, and the returned object is what the caller passes in
        // extras.
        image.saveForProcessing(app);
        return image;
    }

    /**
     * Writes an 8x8 ARGB_8888 bitmap as a quality-90 JPEG into the cache directory and overwrites
     * any earlier file. Try-with-resources closes the stream even when compress throws.
     */
    private File picture() throws IOException {
        File file = new File(app.getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Wraps the single uri in a new ArrayList, the type this test passes to
     * MultiAttachmentsActivity.newInstance.
     */
    private static ArrayList<Uri> list(Uri uri) {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        return uris;
    }

    /**
     * Builds an explicit intent, so getComponent() in the loop has a class name to read.
     */
    private Intent intent(Class<? extends Activity> type) {
        return new Intent(app, type);
    }

    /**
     * Opens the screen through Screen, then idles, and returns the controller so the caller can
     * read the activity and also drive its lifecycle.
     */
    private static ActivityController<? extends Activity> open(Intent intent) {
        ActivityController<? extends Activity> controller = Screen.open(intent);
        Screen.idle();
        return controller;
    }
}
