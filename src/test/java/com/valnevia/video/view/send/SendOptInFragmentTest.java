package com.valnevia.video.view.send;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.valnevia.video.R;
import com.valnevia.video.utility.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendOptInFragmentTest {

    private File video;
    private SendActivity send;

    @Before
    public void setUp() throws Exception {
        startServer();
        logIn("clerk", "clerk-pass");
        video = makeVideo(320, 240, 2);
    }

    private Spinner openForm() throws Exception {
        send = startSend(video).get();
        send.findViewById(R.id.optInForm).performClick();
        shadowOf(getMainLooper()).idle();
        Spinner keywords = (Spinner) send.findViewById(R.id.keywordSpinner);
        waitFor(() -> keywords.getAdapter() != null);
        shadowOf(getMainLooper()).idle();
        return keywords;
    }

    private EditText text(int id) {
        return (EditText) send.findViewById(id);
    }

    private CheckBox box(int id) {
        return (CheckBox) send.findViewById(id);
    }

    private String refusal() {
        send.findViewById(R.id.sendButton).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private void send() {
        send.findViewById(R.id.sendButton).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aCampaignIsCheckedUploadedAndCreatedWithItsBroadcast() throws Exception {
        Spinner keywords = openForm();
        assertEquals(2, keywords.getAdapter().getCount());
        assertEquals("Select Keyword", keywords.getSelectedItem());

        assertEquals("Please enter a Campaign Name", refusal());
        text(R.id.campaignName).setText("Spring news");
        assertEquals("Please enter a Campaign Start Date", refusal());
        pickDate(text(R.id.startDate), 2027, 2, 1);
        assertEquals("Please enter a Campaign End Date", refusal());
        pickDate(text(R.id.endDate), 2027, 2, 10);
        assertEquals("Please select a Keyword", refusal());
        keywords.setSelection(1);
        shadowOf(getMainLooper()).idle();
        assertEquals("Please enter a Campaign Message", refusal());
        text(R.id.campaignText).setText(new String(new char[161]).replace('\0', 'y'));
        assertEquals(String.format(send.getString(R.string.messageMaxLengthErrorMessage), 160), refusal());
        text(R.id.campaignText).setText("News every week");
        box(R.id.chkBroadcast).setChecked(true);
        assertEquals(View.VISIBLE, text(R.id.broadcastDate).getVisibility());
        assertEquals("Please enter a Broadcast Date", refusal());
        pickDate(text(R.id.broadcastDate), 2027, 2, 2);
        assertEquals("Please enter a Broadcast Time", refusal());
        pickTime(text(R.id.broadcastTime), 9, 30);
        box(R.id.chkShareable).setChecked(true);
        send();

        String line = record("optin", "Spring news");
        assertEquals("2027-03-01 2027-03-10 9", field(line, "start_date") + " " + field(line, "end_date") + " " + field(line, "keyword"));
        assertEquals("News every week", field(line, "message"));
        assertEquals("false true false false", field(line, "redeemable") + " " + field(line, "shareable") + " "
                + field(line, "published") + " " + field(line, "replace_existing_optin"));
        assertEquals("true 2027-03-02 09:30:00", field(line, "send_broadcast") + " " + field(line, "broadcast_date") + " " + field(line, "broadcast_time"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(field(line, "file")).toPath()));
        alertMessage(send.getString(R.string.videoSubmitNotificationMessage));
    }

    @Test
    public void withoutKeywordsADocumentsCampaignAsksForOne() throws Exception {
        Constants.API_KEY = "key-revoked";
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/video%3A42");
        send = Robolectric.buildActivity(SendActivity.class, new Intent().putExtra(Constants.EXTRA_SUBMIT_URI, document)).setup().get();
        send.findViewById(R.id.optInForm).performClick();
        alertMessage("Unknown API key.");

        text(R.id.campaignName).setText("No keywords");
        pickDate(text(R.id.startDate), 2027, 6, 1);
        pickDate(text(R.id.endDate), 2027, 6, 2);
        assertEquals("Please select a Keyword", refusal());
    }

    private void fill(String name, int startDay, int endMonth, int endDay) throws Exception {
        openForm().setSelection(0);
        text(R.id.campaignName).setText(name);
        pickDate(text(R.id.startDate), 2027, 4, startDay);
        pickDate(text(R.id.endDate), 2027, endMonth, endDay);
        text(R.id.campaignText).setText("Deals all month");
    }

    @Test
    public void aDateClashIsReportedUnlessTheOverrideIsTicked() throws Exception {
        fill("Deals in May", 1, 4, 31);
        box(R.id.chkOptInOverride).setChecked(true);
        send();
        record("optin", "Deals in May");

        fill("Deals into June", 15, 5, 15);
        send();
        alertMessage("The keyword DEALS already has the opt-in \"Deals in May\" from 2027-05-01 to 2027-05-31.");

        box(R.id.chkOptInOverride).setChecked(true);
        send();
        String line = record("optin", "Deals into June");
        assertEquals("4 true false", field(line, "keyword") + " " + field(line, "replace_existing_optin") + " " + field(line, "send_broadcast"));
    }
}
