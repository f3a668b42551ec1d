/*
 * Drives EditorActivity under Robolectric against a local server, a shadowed gallery scanner and
 * real video files, checking playback, song choice, trimming, text overlays and the saved render.
 * Each case builds the editor through open, which registers the video, gives the shadow player its
 * duration and frame size, lays out the VideoView and fires its prepared callback, so later clicks
 * find a ready player. Helpers click views and then idle the main looper, so posted work runs
 * before any assertion; others read private fields of the container fragment by reflection. Saved
 * files are measured with ffmpeg for duration, size, band volume and PSNR against the source.
 */
package com.valnevia.video.view.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.edmodo.rangebar.RangeBar;
import com.valnevia.video.Gallery;
import com.valnevia.video.R;
import com.valnevia.video.model.VideoText;
import com.valnevia.video.utility.Constants;
import com.valnevia.video.view.editor.fragments.SongDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static com.valnevia.video.TestSupport.ffmpeg;
import static com.valnevia.video.TestSupport.loadSettingsAndSongs;
import static com.valnevia.video.TestSupport.makeVideo;
import static com.valnevia.video.TestSupport.probe;
import static com.valnevia.video.TestSupport.registerVideo;
import static com.valnevia.video.TestSupport.size;
import static com.valnevia.video.TestSupport.startServer;
import static com.valnevia.video.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Gallery.Scanner.class)
public class EditorActivityTest {

    /**
     * Kept so tearDown can drive the editor to destroyed, and so a case can call recreate and then
     * fetch the new activity.
     */
    private ActivityController<EditorActivity> controller;
    private EditorActivity editor;
    /**
     * The player that open prepares and hands to the VideoView's prepared listener; play and pause
     * are asserted on its state.
     */
    private MediaPlayer player;
    /**
     * Filled by the create listener in setUp in creation order, so the last entry is the player
     * made most recently, such as a song or its preview.
     */
    private final List<MediaPlayer> created = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server must be up before anything loads, and settings and songs are loaded before
        // any editor is built, since the song dialog and the length check read them.
        startServer();
        Gallery.install();
        loadSettingsAndSongs(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(mediaPlayer));
    }

    @After
    public void tearDown() {
        // A null default makes the JVM fall back to the system zone again, undoing the zone one
        // case sets.
        TimeZone.setDefault(null);
        // Skips the lifecycle when no editor was opened or a case already destroyed it; the null
        // check on controller short-circuits before editor is touched.
        if (controller != null && !editor.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the editor on the video, and prepares the player for its VideoView, which takes the video's size as on a device. */
    private void open(File video) throws Exception {
        // Uses the file's own file uri; the overload below takes any uri, such as a content uri
        // with no file behind it.
        open(video, Uri.fromFile(video));
    }

    private void open(File video, Uri uri) throws Exception {
        controller = Robolectric.buildActivity(EditorActivity.class, new Intent().putExtra(Constants.EXTRA_EDITOR_URI, uri)).setup();
        editor = controller.get();
        int duration = registerVideo(editor, uri, video);
        // Gives the shadow player the registered duration and a preparation delay of zero for this
        // path, so prepare completes at once with that duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
        player = new MediaPlayer();
        player.setDataSource(video.getPath());
        player.prepare();
        // size answers "width,height", such as "320,240", which is split and parsed into the two
        // ints below.
        String[] size = size(video).split(",");
        VideoView view = (VideoView) editor.findViewById(R.id.videoPlayback);
        int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
        // Both the shadow player and the VideoView's private fields get the size, so the view's
        // own measuring sees a video of that shape.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", width);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", height);
        ReflectionHelpers.setField(view, "mVideoWidth", width);
        ReflectionHelpers.setField(view, "mVideoHeight", height);
        view.requestLayout();
        // Runs the pending layout pass before the view's size is read.
        shadowOf(getMainLooper()).idle();
        // The view measures to the video's aspect; processVideo takes the orientation from it.
        assertEquals((double) width / height, (double) view.getWidth() / view.getHeight(), 0.01);
        // Fires the editor's prepared listener with the prepared player, standing in for the
        // VideoView preparing itself.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Idling after the click runs what the handler posted, so the next assertion sees its effect.
     */
    private void click(int id) {
        editor.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    private RangeBar rangeBar() {
        return (RangeBar) editor.findViewById(R.id.rangebar1);
    }

    /**
     * The fragment in the container holds the editor state that the reflective reads depend on,
     * under the field names textList and musicSelectIndex.
     */
    private Object fragment() {
        return editor.getFragmentManager().findFragmentById(R.id.container);
    }

    private List<VideoText> texts() {
        return ReflectionHelpers.getField(fragment(), "textList");
    }

    /** Answers the add-text dialog that the text or add button opened. */
    private void enterText(String value) {
        // The latest alert dialog is the one the text button just opened; its custom view is the
        // EditText and its positive button adds the text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void chooseSong(int row) {
        click(R.id.selectMusic);
        // The song dialog is found by its fragment tag; the row clicked becomes the chosen song
        // once the positive button confirms it.
        SongDialog songs = (SongDialog) editor.getFragmentManager().findFragmentByTag("song_dialog");
        AlertDialog dialog = (AlertDialog) songs.getDialog();
        shadowOf(dialog).clickOnItem(row);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void touch(View view, int action, float x, float y) {
        // Event times and meta state are zero; the views under test read only the action and
        // coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void waitForThumbnails(int count) throws Exception {
        // Polls the shared preview list until it holds exactly count frames, since the thumbnails
        // are made off the main thread.
        waitFor(() -> Constants.previewImages != null && Constants.previewImages.size() == count);
    }

    @Test
    public void playAndPauseMoveTheVideoTheMusicAndTheTime() throws Exception {
        open(makeVideo(320, 240, 4));
        chooseSong(3);
        // The newest player after a confirmed choice is the one playing the song alongside the
        // video.
        MediaPlayer music = created.get(created.size() - 1);
        assertFalse(player.isPlaying());

        click(R.id.playPauseButton);
        assertTrue(player.isPlaying());
        assertTrue(music.isPlaying());
        // Advances the looper clock by 1500 ms; the displayed time is then polled, as it may lag
        // behind.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        // A string compare works because the time is zero-padded and fixed width, so "00:01.4"
        // sorts before "00:01.5".
        waitFor(() -> text(R.id.currentValue).compareTo("00:01.5") >= 0);

        click(R.id.playPauseButton);
        assertFalse(player.isPlaying());
        assertFalse(music.isPlaying());
        String paused = text(R.id.currentValue);
        // One more second of looper time must leave the paused label unchanged.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(paused, text(R.id.currentValue));
    }

    @Test
    public void theSongDialogHandsTheChosenSongToTheEditor() throws Exception {
        open(makeVideo(320, 240, 2));

        chooseSong(1);
        assertEquals(1, (int) ReflectionHelpers.getField(fragment(), "musicSelectIndex"));
        // The newest player's data source must be the chosen song's saved path, resolved the same
        // way against the editor.
        assertEquals(DataSource.toDataSource(editor, Uri.parse(Constants.songsList.get(1).getSavePath())),
                shadowOf(created.get(created.size() - 1)).getDataSource());

        chooseSong(0);
        assertEquals(0, (int) ReflectionHelpers.getField(fragment(), "musicSelectIndex"));

        // The back key stops a preview.
        click(R.id.selectMusic);
        AlertDialog dialog = (AlertDialog) ((SongDialog) editor.getFragmentManager().findFragmentByTag("song_dialog")).getDialog();
        // Clicking a row without confirming starts a preview player, taken as the newest one
        // created.
        shadowOf(dialog).clickOnItem(3);
        MediaPlayer preview = created.get(created.size() - 1);
        assertTrue(preview.isPlaying());
        dialog.cancel();
        shadowOf(getMainLooper()).idle();
        // Cancelling the dialog must release the preview, which leaves the shadow player in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());

        // After a rotation the song reaches the restored editor.
        controller.recreate();
        editor = controller.get();
        // A choice made after recreate must land in the new editor's fragment, not the destroyed
        // one.
        chooseSong(1);
        assertEquals(1, (int) ReflectionHelpers.getField(fragment(), "musicSelectIndex"));
    }

    @Test
    public void trimFollowsTheThumbsShowsFramesAndDropsOrClampsTexts() throws Exception {
        // Times are durations, whatever the zone's offset.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        open(makeVideo(320, 240, 4));
        click(R.id.addText);
        enterText("First");
        click(R.id.addNewText);
        enterText("Late");
        // The start thumb at tick 35 gives 3500 ms, so each tick is 100 ms; the four-second video
        // then has 40 ticks, which is why 40 thumbnails are awaited.
        rangeBar().setThumbIndices(35, 38);
        assertEquals(3500, texts().get(1).getStartTime());
        click(R.id.confirmButton);

        click(R.id.trimVideo);
        assertEquals(View.VISIBLE, rangeBar().getVisibility());
        waitForThumbnails(40);
        // A press on the bar brings up the frame preview container.
        touch(rangeBar(), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.videoPreviewContainer).getVisibility());
        ImageView frame = (ImageView) editor.findViewById(R.id.videoFramePreview);
        // The thumbs are set again on each poll because the frame is loaded asynchronously and
        // shows only after a thumb moves with frames ready.
        waitFor(() -> {
            rangeBar().setThumbIndices(10, 20);
            return frame.getVisibility() == View.VISIBLE;
        });
        assertNotNull(frame.getDrawable());
        assertEquals("00:01.0", text(R.id.minValue));
        assertEquals("00:02.0", text(R.id.maxValue));
        click(R.id.confirmButton);

        // Trimming to ticks 10 and 20 keeps 1000 to 2000 ms: "Late" starts at 3500 ms, past the
        // end, and is dropped, while "First" is clamped to the new window.
        assertEquals(1, texts().size());
        assertEquals("First", texts().get(0).getText());
        assertEquals(1000, texts().get(0).getStartTime());
        assertEquals(2000, texts().get(0).getEndTime());
        assertEquals(1, ((Spinner) editor.findViewById(R.id.textSelect)).getAdapter().getCount());
    }

    @Test
    public void textsAreMovedResizedAndDeletedByTouchAndShownInTheirWindow() throws Exception {
        open(makeVideo(320, 240, 4));
        click(R.id.addText);
        enterText("Hello there, and welcome to the winter sale today");
        VideoText hello = texts().get(0);
        // Added at the trim start for 3010 ms; selecting it puts its window on the bar's ticks.
        assertEquals(0, hello.getStartTime());
        assertEquals(2900, hello.getEndTime());
        View overlay = editor.findViewById(R.id.drawingContainer);

        // A press on the text's centre picks it up; moving to 200,150 drags it so that its centre
        // lands there.
        touch(overlay, MotionEvent.ACTION_DOWN, (hello.getLeft() + hello.getRight()) / 2, (hello.getTop() + hello.getBottom()) / 2);
        touch(overlay, MotionEvent.ACTION_MOVE, 200, 150);
        touch(overlay, MotionEvent.ACTION_UP, 200, 150);
        assertEquals(200 - hello.getWidth() / 2, hello.getX(), 0.01f);
        assertEquals(150 - hello.getHeight() / 2, hello.getY(), 0.01f);

        float size = hello.getTextSize();
        // Dragging outward by 20 px from the bottom-right corner resizes the text, so its size
        // must grow.
        touch(overlay, MotionEvent.ACTION_DOWN, hello.getRight(), hello.getBottom());
        touch(overlay, MotionEvent.ACTION_MOVE, hello.getRight() + 20, hello.getBottom() + 20);
        touch(overlay, MotionEvent.ACTION_UP, hello.getRight(), hello.getBottom());
        assertTrue(hello.getTextSize() > size);

        click(R.id.confirmButton);
        // After a second of playback the text, whose window is 0 to 2900 ms, is drawn; after 3.5 s
        // in all it is past its end and is no longer drawn.
        click(R.id.playPauseButton);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(hello::isDrawn);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        waitFor(() -> !hello.isDrawn());

        // With the text screen open again, a press on the text's top-left corner removes it from
        // the list.
        click(R.id.addText);
        touch(overlay, MotionEvent.ACTION_DOWN, hello.getLeft(), hello.getTop());
        assertTrue(texts().isEmpty());
    }

    @Test
    public void saveRefusesAVideoOverTheMaximumLength() throws Exception {
        // A 61-second video exceeds the 60-second maximum the loaded settings give.
        open(makeVideo(64, 48, 61));

        click(R.id.saveButton);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.durationLengthErrorTitle), shadowOf(dialog).getTitle().toString());
        // The refusal leaves the editor open rather than finishing it.
        assertFalse(editor.isFinishing());
    }

    /**
     * Clicks save and waits for the editor to finish with RESULT_OK; the returned uri's number
     * equals the count of scanned files, so the first save yields media id 1, and the last scanned
     * path is returned.
     */
    private File save() throws Exception {
        click(R.id.saveButton);
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Uri result = shadowOf(editor).getResultIntent().getData();
        assertEquals(Uri.parse("content://media/external/video/media/" + Gallery.scanned.size()), result);
        return new File(Gallery.scanned.get(Gallery.scanned.size() - 1));
    }

    /** PSNR of a rendered frame against the source frame at the same point: low where text is drawn. */
    private static double psnr(File source, double sourceTime, File output, double outputTime) throws Exception {
        // Each input is seeked with its own -ss before -i, so one frame from each is compared at
        // the given times.
        String log = ffmpeg("-ss", "" + sourceTime, "-i", source.getPath(), "-ss", "" + outputTime, "-i", output.getPath(),
                "-frames:v", "1", "-lavfi", "psnr", "-f", "null", "-");
        // The regex keeps only the number after "average:"; if no PSNR line is printed the whole
        // log remains and parsing throws.
        return Double.parseDouble(log.replaceAll("(?s).*average:([0-9.]+).*", "$1"));
    }

    /** Mean volume in dB of the band around a song's pitch. */
    private static double volumeAt(File output, int hertz) throws Exception {
        // A band-pass 20 Hz wide around the given pitch isolates one song's tone before
        // volumedetect measures it.
        String log = ffmpeg("-i", output.getPath(), "-vn", "-af", "bandpass=f=" + hertz + ":width_type=h:w=20,volumedetect", "-f", "null", "-");
        // Pulls the mean_volume figure, which may be negative, out of the ffmpeg log.
        return Double.parseDouble(log.replaceAll("(?s).*mean_volume: (-?[0-9.]+) dB.*", "$1"));
    }

    @Test
    public void saveRendersTheTrimTheMusicAndTheText() throws Exception {
        File source = makeVideo(320, 240, 4);
        open(source);
        click(R.id.trimVideo);
        // Ticks 10 and 30 trim the four-second video to 1.0 to 3.0 s, so the output lasts 2.0 s.
        rangeBar().setThumbIndices(10, 30);
        click(R.id.confirmButton);
        chooseSong(3);
        click(R.id.addText);
        enterText("Sale");
        click(R.id.confirmButton);

        File output = save();

        assertEquals(2.0, Double.parseDouble(probe(output, "format=duration")), 0.15);
        assertEquals("320,240", size(output));
        // Song row 3 carries an 880 Hz tone: loud in the output, nearly silent in the source.
        assertTrue(volumeAt(output, 880) > -40);
        assertTrue(volumeAt(source, 880) < -45);
        // Output time 0.5 is source time 1.5 because the trim starts at 1.0 s; a PSNR under 30
        // shows the text changed that frame.
        assertTrue(psnr(source, 1.5, output, 0.5) < 30);
    }

    @Test
    public void aGalleryVideoWithoutAFilePathStillGoesToTheRender() throws Exception {
        open(makeVideo(320, 240, 2), Uri.parse("content://media/external/video/media/99"));

        // The click is not followed by an idle, so the progress dialog is checked as soon as the
        // render starts.
        editor.findViewById(R.id.saveButton).performClick();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(editor::isFinishing);
    }

    @Test
    public void leavingWhileTheRenderRunsStillScansTheVideo() throws Exception {
        open(makeVideo(320, 240, 2));

        editor.findViewById(R.id.saveButton).performClick();
        // Destroying the editor straight after save must not stop the render or the scan that
        // follows it.
        controller.pause().stop().destroy();

        waitFor(() -> Gallery.scanned.size() == 1);
        // A two-second source renders to about 1.9 s.
        assertEquals(1.9, Double.parseDouble(probe(new File(Gallery.scanned.get(0)), "format=duration")), 0.15);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void aPortraitVideoWithTextIsRenderedInTwoPasses() throws Exception {
        File source = makeVideo(240, 320, 4);
        open(source);
        click(R.id.addText);
        enterText("Hi");
        click(R.id.confirmButton);

        File output = save();

        assertEquals("240,320", size(output));
        assertEquals(3.9, Double.parseDouble(probe(output, "format=duration")), 0.15);
        // At 1.0 s the text lies inside its window and lowers the PSNR; at 3.5 s it has ended and
        // the frame matches the source.
        assertTrue(psnr(source, 1.0, output, 1.0) < 30);
        assertTrue(psnr(source, 3.5, output, 3.5) > 35);
        // No file whose name starts with TMP_ may be left beside the output once both passes are
        // done.
        File[] left = output.getParentFile().listFiles((dir, name) -> name.startsWith("TMP_"));
        assertEquals(0, left.length);
    }
}
