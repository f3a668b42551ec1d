/*
 * Drives HomeActivity against the local server or an unreachable address, checking the settings,
 * ads and songs load, the retry dialog, ad rotation, and how the capture, edit and submit rows
 * route to EditorActivity, LoginActivity and SendActivity. startHome registers one camera app for
 * video capture, so the capture chooser offers it beside the gallery pick. capture and pick act as
 * the camera or gallery by handing results back through ShadowActivity. Assertions read the
 * started intents that ShadowActivity records and the static fields of Constants that the activity
 * fills.
 */
package com.valnevia.video.view.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valnevia.video.Gallery;
import com.valnevia.video.R;
import com.valnevia.video.controller.DataController;
import com.valnevia.video.model.ApiSong;
import com.valnevia.video.utility.Constants;
import com.valnevia.video.view.editor.EditorActivity;
import com.valnevia.video.view.fragments.adFragment;
import com.valnevia.video.view.home.fragments.HomeFragment;
import com.valnevia.video.view.home.fragments.RetryDialog;
import com.valnevia.video.view.login.LoginActivity;
import com.valnevia.video.view.send.SendActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static com.valnevia.video.TestSupport.makeVideo;
import static com.valnevia.video.TestSupport.registerVideo;
import static com.valnevia.video.TestSupport.startServer;
import static com.valnevia.video.TestSupport.unreachableServer;
import static com.valnevia.video.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private HomeActivity home;
    private ShadowActivity shadowHome;

    @Before
    public void setUp() throws Exception {
        startServer();
        Gallery.install();
    }

    /**
     * The camera resolve info is added after setup, so only intents the activity builds later,
     * such as the capture chooser, see it.
     */
    private void startHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowHome = shadowOf(home);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.VideoActivity";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
    }

    private ViewPager pager() {
        return (ViewPager) home.findViewById(R.id.adPager);
    }

    private void startHomeAndLoad() throws Exception {
        startHome();
        waitForLoad();
    }

    /** Waits for the settings' chain: both ads in the pager and the songs listed. */
    private void waitForLoad() throws Exception {
        // Two ads come from the loaded settings; songsList stays null until the song list arrives.
        waitFor(() -> pager().getAdapter().getCount() == 2 && Constants.songsList != null);
    }

    private RetryDialog retryDialog() throws Exception {
        // waitFor returns the supplier's value, here the retry dialog fragment once it has been
        // added under its tag.
        return waitFor(() -> (RetryDialog) home.getFragmentManager().findFragmentByTag("retry_dialog"));
    }

    /** Picks the capture row, and plays a camera app that records the video into EXTRA_OUTPUT. */
    private Uri capture(File video) throws Exception {
        home.findViewById(R.id.captureVideoOption).performClick();
        // The chooser wraps a video pick from the gallery and offers the registered camera app as
        // its single initial intent.
        Intent chooser = shadowHome.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("video/*", gallery.getType());
        Parcelable[] cameras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, cameras.length);
        Intent cameraIntent = (Intent) cameras[0];
        assertEquals("com.example.camera.VideoActivity", cameraIntent.getComponent().getClassName());
        // The platform has the media provider scan the file, and hands the camera its content uri.
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri's media id equals the scanned count, so the file was already scanned when
        // the capture intent was built.
        assertEquals(Uri.parse("content://media/external/video/media/" + Gallery.scanned.size()), output);
        File file = new File(Gallery.scanned.get(Gallery.scanned.size() - 1));

        // Copies the video over the scanned path, as the camera would when recording into
        // EXTRA_OUTPUT.
        Files.copy(video.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        registerVideo(home, Uri.fromFile(file), video);
        // The result carries no data, so the activity must use the output uri it made for the
        // capture.
        shadowHome.receiveResult(chooser, Activity.RESULT_OK, null);
        // Clearing the recorded intents means later reads see only what the activity starts
        // afterwards.
        shadowHome.clearNextStartedActivities();
        return Uri.fromFile(file);
    }

    /** Picks a video from the gallery, under a content uri of its own. */
    private Uri pick(int id, File video) throws Exception {
        home.findViewById(R.id.captureVideoOption).performClick();
        Uri picked = Uri.parse("content://media/external/video/media/" + id);
        registerVideo(home, picked, video);
        // The picked content uri comes back as the result's data, as from the gallery.
        shadowHome.receiveResult(shadowHome.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        return picked;
    }

    @Test
    public void startLoadsSettingsAdsAndSongsAndRotatesTheAds() throws Exception {
        startHomeAndLoad();

        // The loaded settings cap the length at 60 s, and the screen's width and density are
        // stored for later use.
        assertEquals(60, Constants.SETTINGS.getMax_video_length());
        assertEquals(home.getResources().getDisplayMetrics().widthPixels, Constants.DEVICE_WIDTH);
        assertEquals(home.getResources().getDisplayMetrics().density, Constants.DEVICE_DENSITY, 0f);
        // Four songs are listed, with a "None" row first; rows 1 and 3 are downloaded into the
        // cache directory.
        assertEquals(4, Constants.songsList.size());
        assertEquals("None", Constants.songsList.get(0).getName());
        // The lost song's download answers 404; the song after it still comes.
        for (ApiSong song : Arrays.asList(Constants.songsList.get(1), Constants.songsList.get(3))) {
            assertTrue(waitFor(() -> song.getSavePath() != null && new File(song.getSavePath()).length() > 0));
            assertEquals(home.getCacheDir(), new File(song.getSavePath()).getParentFile());
        }
        assertFalse(new File(Constants.songsList.get(2).getSavePath()).exists());

        assertEquals(0, pager().getCurrentItem());
        // Each five seconds of looper time moves the pager on one page, and with two ads it wraps
        // from page 1 back to 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager().getCurrentItem());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void loadFailureShowsRetryDialogAndRetryLoadsAgain() throws Exception {
        // With the settings request failing, the retry dialog appears; once the server is back,
        // its positive button loads again.
        Constants.API_URL = unreachableServer();
        startHome();
        RetryDialog retry = retryDialog();

        startServer();
        ((AlertDialog) retry.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitForLoad();
        assertNotNull(Constants.SETTINGS);
    }

    @Test
    public void cancelLoadsNothingAndThePlaceholderAdOpensNothing() throws Exception {
        Constants.API_URL = unreachableServer();
        startHome();
        ((AlertDialog) retryDialog().getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The sleep gives any background request time to end before the looper runs what it
        // posted.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();

        assertNull(home.getFragmentManager().findFragmentByTag("retry_dialog"));
        assertNull(Constants.SETTINGS);
        // With nothing loaded the pager holds only its placeholder page, and tapping it starts no
        // activity.
        assertEquals(1, pager().getAdapter().getCount());
        currentAdPage().getView().performClick();
        assertNull(shadowHome.getNextStartedActivity());
    }

    private Fragment currentAdPage() {
        // The pager keeps neighbouring pages attached, so the showing one must be a child of the
        // pager and also carry the visible hint.
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            if (page instanceof adFragment && page.getView() != null
                    && pager().indexOfChild(page.getView()) >= 0 && page.getUserVisibleHint()) {
                return page;
            }
        }
        throw new AssertionError("no ad page is showing");
    }

    @Test
    public void aClosedHomeStopsRotatingAndIgnoresALateSettingsAnswer() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        waitForLoad();
        HomeFragment fragment = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // The activity is destroyed first, then a settings answer is delivered late.
        controller.pause().stop().destroy();

        fragment.settingsLoaded();
        ((Thread) ReflectionHelpers.getField(DataController.dataProvider, "thread")).join(60000);
        Handler rotation = ReflectionHelpers.getField(fragment, "rotateHandler");
        // No rotation step may be left pending on the destroyed home.
        assertFalse(rotation.hasCallbacks((Runnable) ReflectionHelpers.getField(fragment, "rotator")));
    }

    @Test
    public void tapOnAnAdOpensItsLink() throws Exception {
        startHomeAndLoad();

        // The showing ad's link is opened with ACTION_VIEW.
        currentAdPage().getView().performClick();

        Intent view = shadowHome.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.video-app.example/offers"), view.getData());
    }

    @Test
    public void aCapturedOrPickedVideoShowsItsThumbnailAndACancelKeepsIt() throws Exception {
        startHomeAndLoad();
        capture(makeVideo(320, 240, 4));
        View preview = home.findViewById(R.id.capturePreview);
        assertEquals(View.VISIBLE, preview.getVisibility());

        // The preview is hidden by hand so that the pick has to show it again.
        preview.setVisibility(View.GONE);
        Uri picked = pick(7, makeVideo(240, 320, 2));
        assertEquals(View.VISIBLE, preview.getVisibility());

        home.findViewById(R.id.captureVideoOption).performClick();
        // A cancelled capture or pick keeps the last video, so the editor is opened with the
        // picked uri.
        shadowHome.receiveResult(shadowHome.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowHome.clearNextStartedActivities();
        home.findViewById(R.id.editVideoOption).performClick();

        Intent editor = shadowHome.getNextStartedActivityForResult().intent;
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(picked, editor.getParcelableExtra(Constants.EXTRA_EDITOR_URI));
    }

    @Test
    public void aPickedDocumentWithoutAMediaIdShowsTheProcessingError() throws Exception {
        startHome();
        home.findViewById(R.id.captureVideoOption).performClick();
        // A documents-provider uri whose id is not a plain number cannot yield a media id.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/video%3A12");
        shadowHome.receiveResult(shadowHome.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document));

        assertEquals("An error occured processing video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editRowNeedsAVideoAndSettings() throws Exception {
        startHomeAndLoad();
        home.findViewById(R.id.editVideoOption).performClick();
        assertEquals(home.getString(R.string.select_video_error), ShadowToast.getTextOfLatestToast());

        capture(makeVideo(320, 240, 4));
        // With the settings cleared, the edit row loads them again and starts no editor.
        Constants.SETTINGS = null;
        home.findViewById(R.id.editVideoOption).performClick();

        waitFor(() -> Constants.SETTINGS != null);
        assertNull(shadowHome.getNextStartedActivity());
    }

    @Test
    public void submitChecksTheLengthThenLogsInBeforeSending() throws Exception {
        startHomeAndLoad();
        // 61 s exceeds the 60 s maximum, and the toast shows that maximum in its message.
        capture(makeVideo(64, 48, 61));
        home.findViewById(R.id.submitVideoOption).performClick();
        assertEquals(String.format(home.getString(R.string.durationLengthErrorMessage), 60), ShadowToast.getTextOfLatestToast());
        assertNull(shadowHome.getNextStartedActivity());

        Uri unreadable = pick(8, makeVideo(64, 48, 1));
        // Registering an IOException for this source makes opening it in a MediaPlayer fail, which
        // yields the open-error toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(home, unreadable), new IOException("unreadable"));
        home.findViewById(R.id.submitVideoOption).performClick();
        assertEquals(home.getString(R.string.video_open_error), ShadowToast.getTextOfLatestToast());

        Uri video = capture(makeVideo(320, 240, 4));
        home.findViewById(R.id.submitVideoOption).performClick();
        // With no user logged in, submit first starts LoginActivity, carrying the video's uri.
        Intent login = shadowHome.getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(video, login.getParcelableExtra(Constants.EXTRA_SUBMIT_URI));

        // A RESULT_OK from login goes on to SendActivity with the same uri.
        shadowHome.receiveResult(login, Activity.RESULT_OK, null);
        Intent send = shadowHome.getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(video, send.getParcelableExtra(Constants.EXTRA_SUBMIT_URI));

        // With a user and an API key already set, submit skips login and opens SendActivity.
        Constants.CURRENT_USER = new com.valnevia.video.model.User();
        Constants.API_KEY = "key-17-93be";
        home.findViewById(R.id.submitVideoOption).performClick();
        assertEquals(SendActivity.class.getName(), shadowHome.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEditedVideoIsShownAndSubmitted() throws Exception {
        startHomeAndLoad();
        File video = makeVideo(320, 240, 4);
        capture(video);
        home.findViewById(R.id.editVideoOption).performClick();
        Intent editor = shadowHome.getNextStartedActivityForResult().intent;

        Uri edited = Uri.parse("content://media/external/video/media/42");
        registerVideo(home, edited, video);
        // The editor's result uri replaces the captured one, so the edit preview shows and submit
        // sends the edited video.
        shadowHome.receiveResult(editor, Activity.RESULT_OK, new Intent().setData(edited));

        assertEquals(View.VISIBLE, home.findViewById(R.id.editPreview).getVisibility());
        home.findViewById(R.id.submitVideoOption).performClick();
        assertEquals(edited, shadowHome.getNextStartedActivityForResult().intent.getParcelableExtra(Constants.EXTRA_SUBMIT_URI));
    }
}
