package com.valnevia.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.valnevia.video.controller.DataController;
import com.valnevia.video.model.ApiSong;
import com.valnevia.video.view.login.LoginActivity;
import com.valnevia.video.view.send.SendActivity;

import com.valnevia.video.utility.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in server (stubs/server) once per test JVM, makes videos with Debian's ffmpeg,
 * and waits for the app's worker threads while running the main looper.
 */
public final class TestSupport {

    private static final String URL_PROPERTY = "video.api.url";
    private static final File LOG = new File("target/stand-in-server.log");

    private TestSupport() {
    }

    /**
     * Starts the stand-in on a free loopback port unless it runs, points the app at it, and clears
     * the app's shared state, as at a fresh start.
     */
    public static synchronized String startServer() throws Exception {
        // The requests of an earlier test finish first, so that none of them sees this reset.
        if (DataController.dataProvider != null) {
            ((Thread) ReflectionHelpers.getField(DataController.dataProvider, "thread")).join(60000);
            DataController.dataProvider = null;
        }
        Constants.SETTINGS = null;
        Constants.CURRENT_USER = null;
        Constants.API_KEY = null;
        Constants.songsList = null;
        Constants.previewImages = null;
        if (System.getProperty(URL_PROPERTY) == null) {
            String java = System.getProperty("java.home") + "/bin/java";
            final Process server = new ProcessBuilder(java, "stubs/server/VideoApiServer.java", "0")
                    .redirectErrorStream(true).redirectOutput(LOG).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            long end = System.currentTimeMillis() + 60000;
            while (serverLog().isEmpty() && server.isAlive() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            String first = serverLog().isEmpty() ? "" : serverLog().get(0);
            if (!first.startsWith("VideoApiServer listening on ")) {
                fail("the stand-in server did not start: " + first);
            }
            System.setProperty(URL_PROPERTY, first.substring("VideoApiServer listening on ".length()));
        }
        Constants.API_URL = System.getProperty(URL_PROPERTY);
        return Constants.API_URL;
    }

    /** An address on this machine where no server listens. */
    public static String unreachableServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/app/api/v2/json?";
        }
    }

    /** What the stand-in printed: its address, then one line per broadcast or opt-in created. */
    public static List<String> serverLog() throws IOException {
        return Files.readAllLines(LOG.toPath());
    }

    /** The line the stand-in printed for the record named by its first word and its name. */
    public static String record(String what, String name) throws Exception {
        final String start = what + " ", wanted = " name=\"" + name + "\" ";
        return waitFor(new Callable<String>() {
            @Override
            public String call() throws Exception {
                for (String line : serverLog()) {
                    if (line.startsWith(start) && line.contains(wanted)) {
                        return line;
                    }
                }
                return null;
            }
        });
    }

    /** The value of key="value" in a line the stand-in printed. */
    public static String field(String line, String key) {
        int start = line.indexOf(" " + key + "=\"") + key.length() + 3;
        return line.substring(start, line.indexOf('"', start));
    }

    /** Runs the main looper until the condition gives a value other than null or false. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
        return null;
    }

    /** Logs the clerk in through LoginActivity, and loads settings and songs. */
    public static void logIn(String loginId, String password) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(Constants.EXTRA_SUBMIT_URI, Uri.parse("file:///video.mp4"))).setup().get();
        ((EditText) login.findViewById(R.id.loginId)).setText(loginId);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        loadSettingsAndSongs(login);
    }

    /** Starts SendActivity for a video file made by ffmpeg, as Home does after the login. */
    public static ActivityController<SendActivity> startSend(File video) throws Exception {
        Uri uri = Uri.fromFile(video);
        registerVideo(RuntimeEnvironment.getApplication(), uri, video);
        return Robolectric.buildActivity(SendActivity.class, new Intent().putExtra(Constants.EXTRA_SUBMIT_URI, uri)).setup();
    }

    /** Loads the settings, then the songs into the cache folder, as Home does at its start. */
    public static void loadSettingsAndSongs(Context context) throws Exception {
        DataController.requestAppSettings(null);
        DataController.requestSongs(context.getCacheDir().getPath() + File.separator);
        waitFor(() -> Constants.SETTINGS != null && Constants.songsList != null
                && Constants.songsList.get(Constants.songsList.size() - 1).getSavePath() != null
                && new File(Constants.songsList.get(Constants.songsList.size() - 1).getSavePath()).length() > 0);
        for (ApiSong song : Constants.songsList.subList(1, Constants.songsList.size())) {
            if (!new File(song.getSavePath()).exists()) {
                continue;
            }
            int duration = (int) (Double.parseDouble(probe(new File(song.getSavePath()), "format=duration")) * 1000);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(song.getSavePath())),
                    new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
    }

    /** A finger lifted from the view. */
    public static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a date field and picks the date (month from 0) in the picker it opens. */
    public static void pickDate(View field, int year, int month, int day) {
        tap(field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a time field and picks the time in the picker it opens. */
    public static void pickTime(View field, int hour, int minute) {
        tap(field);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the newest alert dialog, once one shows it. */
    public static String alertMessage(String expected) throws Exception {
        return waitFor(() -> {
            Object dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog
                    && expected.equals(shadowOf((AlertDialog) dialog).getMessage().toString()) ? expected : null;
        });
    }

    /** An mp4 made by ffmpeg: a test pattern with a tone, of the given size and length. */
    public static File makeVideo(int width, int height, int seconds) throws Exception {
        File video = File.createTempFile("video", ".mp4");
        ffmpeg("-y", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-shortest",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", video.getPath());
        return video;
    }

    /**
     * Plays the media framework's part for a video at uri: MediaPlayer gets its duration, and for a
     * file, MediaMetadataRetriever its size, duration and middle frame; the gallery's thumbnails
     * show its first frame. Returns the duration in milliseconds.
     */
    public static int registerVideo(Context context, Uri uri, File video) throws Exception {
        int duration = (int) (Double.parseDouble(probe(video, "format=duration")) * 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(duration, 0));
        Bitmap frame = firstFrame(video);
        if ("file".equals(uri.getScheme())) {
            String[] size = size(video).split(",");
            ShadowMediaMetadataRetriever.addMetadata(uri.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
            ShadowMediaMetadataRetriever.addMetadata(uri.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
            ShadowMediaMetadataRetriever.addMetadata(uri.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
            ShadowMediaMetadataRetriever.addFrame(uri.getPath(), duration * 500L, frame);
        }
        ShadowMediaStore.setStubBitmapForThumbnails(frame);
        return duration;
    }

    /** The video stream's "width,height", as ffprobe gives it. */
    public static String size(File video) throws Exception {
        return probe(video, "stream=width,height").split("\n")[0];
    }

    /** The first frame of a video, decoded as the platform would. */
    public static Bitmap firstFrame(File video) throws Exception {
        File png = File.createTempFile("frame", ".png");
        ffmpeg("-y", "-i", video.getPath(), "-frames:v", "1", png.getPath());
        return BitmapFactory.decodeFile(png.getPath());
    }

    /** ffprobe's answer for the entries asked, e.g. "format=duration" or "stream=codec_type". */
    public static String probe(File file, String entries) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", file.getPath());
    }

    /** Runs ffmpeg, and gives what it printed (the filters that measure print there). */
    public static String ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "ffmpeg";
        command[1] = "-hide_banner";
        System.arraycopy(args, 0, command, 2, args.length);
        return run(command);
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            output.append(line).append('\n');
        }
        if (process.waitFor() != 0) {
            fail(String.join(" ", command) + " failed: " + output);
        }
        return output.toString().trim();
    }
}
