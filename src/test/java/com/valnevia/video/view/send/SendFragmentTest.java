/*
 * Drives the broadcast form of SendActivity through its views against the server from startServer,
 * then reads what that server logged. The tests cover the order of the form's refusals, how picked
 * dates and times are shown and sent, and the chunked upload compared byte for byte with the
 * video. They also cover the closing alert, notification and result, a content document whose
 * stream reports no size, and the alerts for a refused clerk token and API key. Each test starts
 * logged in, with a four-second 320x240 video and the broadcast form open.
 */
package com.valnevia.video.view.send;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valnevia.video.R;
import com.valnevia.video.model.User;
import com.valnevia.video.utility.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static com.valnevia.video.TestSupport.alertMessage;
import static com.valnevia.video.TestSupport.field;
import static com.valnevia.video.TestSupport.logIn;
import static com.valnevia.video.TestSupport.makeVideo;
import static com.valnevia.video.TestSupport.pickDate;
import static com.valnevia.video.TestSupport.pickTime;
import static com.valnevia.video.TestSupport.record;
import static com.valnevia.video.TestSupport.startSend;
import static com.valnevia.video.TestSupport.startServer;
import static com.valnevia.video.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendFragmentTest {

    private File video;
    private SendActivity send;

    @Before
    public void setUp() throws Exception {
        startServer();
        logIn("clerk", "clerk-pass");
        video = makeVideo(320, 240, 4);
        send = startSend(video).get();
        send.findViewById(R.id.broadcastForm).performClick();
        // Idling runs the fragment transaction the click posted, so the form's views exist before
        // any test reads them.
        shadowOf(getMainLooper()).idle();
    }

    private EditText text(int id) {
        return (EditText) send.findViewById(id);
    }

    /**
     * Refusals appear as toasts, so a click that is turned down leaves its text as the latest
     * toast.
     */
    private String refusal() {
        send.findViewById(R.id.sendButton).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private LinearLayout keywords() throws Exception {
        LinearLayout keywords = (LinearLayout) send.findViewById(R.id.keywordContainer);
        // The keyword boxes are added only when the keyword request answers, and this server sends
        // two of them.
        waitFor(() -> keywords.getChildCount() == 2);
        return keywords;
    }

    /** Ticks the keyword, fills the form and sends it. */
    private void sendBroadcast(int keyword, String name) throws Exception {
        keywords().getChildAt(keyword).performClick();
        text(R.id.broadcastName).setText(name);
        // Months count from 0, so 11 is December.
        pickDate(text(R.id.broadcastDate), 2026, 11, 24);
        pickTime(text(R.id.broadcastTime), 9, 30);
        text(R.id.broadcastText).setText("Hello");
        send.findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void aBroadcastIsCheckedUploadedAndCreated() throws Exception {
        LinearLayout keywords = keywords();
        assertEquals("DEALS", ((CheckBox) keywords.getChildAt(0)).getText().toString());

        assertEquals("Please enter a Broadcast Name", refusal());
        text(R.id.broadcastName).setText("Winter sale");
        assertEquals("Please enter a Broadcast Date", refusal());
        pickDate(text(R.id.broadcastDate), 2026, 11, 24);
        assertEquals("12/24/2026", text(R.id.broadcastDate).getText().toString());
        assertEquals("Please enter a Broadcast Time", refusal());
        pickTime(text(R.id.broadcastTime), 14, 5);
        assertEquals("2:05 PM", text(R.id.broadcastTime).getText().toString());
        assertEquals("Please enter a Broadcast Text", refusal());
        // This is 161 characters, one over the 160 the settings allow, and the length check comes
        // before the keyword check.
        text(R.id.broadcastText).setText(new String(new char[161]).replace('\0', 'x'));
        assertEquals(String.format(send.getString(R.string.messageMaxLengthErrorMessage), 160), refusal());
        text(R.id.broadcastText).setText("Half price & more, today");
        assertEquals(send.getString(R.string.messageKeywordNotSelected), refusal());

        ((CheckBox) keywords.getChildAt(0)).setChecked(true);
        ((CheckBox) keywords.getChildAt(1)).setChecked(true);
        ((CheckBox) send.findViewById(R.id.chkRedeemable)).setChecked(true);
        ((CheckBox) send.findViewById(R.id.chkPublished)).setChecked(true);
        send.findViewById(R.id.sendButton).performClick();
        // The progress dialog shows at once, while the upload goes on.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // Waits until the server has logged the broadcast of this name.
        String line = record("broadcast", "Winter sale");
        // The choice is shown as 12/24/2026 and 2:05 PM, but it is sent as an ISO date and a
        // 24-hour time.
        assertEquals("2026-12-24", field(line, "date_scheduled"));
        assertEquals("14:05:00", field(line, "time_scheduled"));
        // These are the ids of both ticked keywords, joined by a comma.
        assertEquals("4,9", field(line, "keywords"));
        assertEquals("Half price & more, today", field(line, "message"));
        // Ticking Redeemable and Published yields redeemable and queued true, while shareable,
        // left unticked, is false.
        assertEquals("true false true", field(line, "redeemable") + " " + field(line, "shareable") + " " + field(line, "queued"));
        // The video is over 64000 bytes, so the upload takes more than one chunk.
        assertTrue(video.length() > 64000);
        // The server joins the chunks into one file, and equal bytes show that none was lost or
        // reordered.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(field(line, "file")).toPath()));

        alertMessage(send.getString(R.string.videoSubmitNotificationMessage));
        NotificationManager notifications = (NotificationManager) send.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(send.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
    }

    @Test
    public void aDocumentWhoseStreamTellsNoSizeIsSentWholeInFullChunks() throws Exception {
        // Pads the video to whole 64000-byte chunks: 150000 bytes becomes (2 + 1) * 64000 =
        // 192000, and a length that is already whole, such as 128000, still grows by one chunk.
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            file.setLength((video.length() / 64000 + 1) * 64000);
        }
        // A provider's stream, like a pipe's, may report no bytes available.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/video%3A41");
        // available() stays 0, so only reading to the end of the stream yields the whole file.
        shadowOf(send.getContentResolver()).registerInputStream(document, new FilterInputStream(new FileInputStream(video)) {
            @Override
            public int available() {
                return 0;
            }
        });
        // A new activity is needed, because the one from setUp holds the file uri rather than the
        // document.
        send = Robolectric.buildActivity(SendActivity.class, new Intent().putExtra(Constants.EXTRA_SUBMIT_URI, document)).setup().get();
        send.findViewById(R.id.broadcastForm).performClick();
        shadowOf(getMainLooper()).idle();
        sendBroadcast(0, "Whole chunks");

        String line = record("broadcast", "Whole chunks");
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(field(line, "file")).toPath()));
    }

    @Test
    public void aRefusedChunkAndRefusedKeywordsAreReported() throws Exception {
        // The server does not know this token, so it refuses the upload, and its message follows
        // the app's own text in the alert.
        User stale = new User();
        stale.setClerk_token("tok-expired");
        Constants.CURRENT_USER = stale;
        sendBroadcast(1, "Stale session");
        alertMessage(send.getString(R.string.chunkUploadError) + " Unknown clerk token.");

        // With an unknown API key, the keyword request fails as soon as the new form opens, and
        // the server's message is shown alone.
        Constants.API_KEY = "key-revoked";
        send = startSend(video).get();
        send.findViewById(R.id.broadcastForm).performClick();
        alertMessage("Unknown API key.");
    }
}
