/*
 * Holds app-wide values: intent extra and argument keys, device metrics, session state kept in
 * mutable static fields, the server query templates and picker tags. The device fields start at 1
 * until the app sets them. Each endpoint is a String.format pattern that is added to the end of
 * API_URL.
 */
package com.valnevia.video.utility;

import android.graphics.Bitmap;

import com.valnevia.video.model.ApiSong;
import com.valnevia.video.model.AppSettings;
import com.valnevia.video.model.User;

import java.util.ArrayList;

public class Constants {

    public static final String EXTRA_EDITOR_URI = "editorExtraUri";
    public static final String EXTRA_SUBMIT_URI = "submitExtraUri";
    /**
     * Keys are matched by their string value, so the side that puts a value and the side that
     * reads it must both use these constants.
     */
    public static final String ARG_DAY = "argDay";
    public static final String ARG_MONTH = "argMoth";
    public static final String ARG_YEAR = "argYear";
    public static final String ARG_HOUR = "argHour";
    public static final String ARG_MINUTE = "argMinute";
    public static final String ARG_AD_URL = "adUrl";
    public static final String ARG_AD_BITMAP = "adBitmap";

    /**
     * At the default of 1.0, sizes scaled by density, such as the padding and stroke in VideoText,
     * equal raw pixels.
     */
    public static float DEVICE_DENSITY = 1.0f;
    public static int DEVICE_WIDTH = 1;
    public static int DEVICE_HEIGHT = 1;
    /**
     * Null until it is set, and the templates with an api_key field take it as an argument.
     */
    public static String API_KEY = null;

    /**
     * All four are null until they are filled in at run time, so anything that reads them must
     * handle null.
     */
    public static AppSettings SETTINGS = null;
    public static User CURRENT_USER = null;
    public static ArrayList<Bitmap> previewImages = null;
    public static ArrayList<ApiSong> songsList = null;

    /**
     * The server's API address, ending in "?", to which each query string below is appended. The
     * system property video.api.url points the app at another server.
     */
    public static String API_URL = System.getProperty("video.api.url", "https://www.video-app.example/app/api/v2/json?");

    public static final String SONGS_ENDPOINT = "method=get_songs";
    public static final String APP_SETTINGS_ENDPOINT = "method=get_video_app_info";
    public static final String ADS_ENDPOINT = "method=get_video_app_ads";
    /**
     * String.format puts the values in exactly as given, so any URL escaping must happen before
     * formatting.
     */
    public static final String LOGIN_ENDPOINT = "method=get_clerk_token&login_id=%s&password=%s";
    public static final String KEYWORDS_ENDPOINT = "method=get_keywords&api_key=%s";
    public static final String CHECK_PUBLISH_DATES_ENDPOINT = "method=check_publish_dates&api_key=%s&clerk_token=%s&keyword_id=%s&start_date=%s&end_date=%s";
    public static final String START_UPLOAD_ENDPOINT = "method=startupload&api_key=%s&clerk_token=%s";
    /**
     * The %d fields need integer arguments, and a String there throws
     * IllegalFormatConversionException. For example, ids 7 and 0 with size 1048576 give
     * upload_id=7&chunk_id=0&size=1048576.
     */
    public static final String CHUNK_UPLOAD_ENDPOINT = "method=uploadchunk&api_key=%s&clerk_token=%s&upload_id=%d&chunk_id=%d&size=%d";
    public static final String FINISH_UPLOAD_ENDPOINT = "method=finishupload&api_key=%s&clerk_token=%s&upload_id=%d";
    /**
     * The bare %s between time_scheduled and message has no key, so its argument must carry its
     * own name=value text. Together with the %d, the pattern takes eleven arguments.
     */
    public static final String CREATE_VIDEO_BROADCAST_ENDPOINT = "method=create_video_broadcast&api_key=%s&clerk_token=%s&upload_id=%d&name=%s&date_scheduled=%s&time_scheduled=%s&%s&message=%s&redeemable=%s&shareable=%s&queued=%s";
    /**
     * Takes thirteen arguments, and the last one is a bare name=value pair added after a final &.
     */
    public static final String CREATE_OPT_IN_ENDPOINT = "method=create_video_optin&api_key=%s&clerk_token=%s&upload_id=%d&name=%s&start_date=%s&end_date=%s&keyword_id=%s&message=%s&redeemable=%s&shareable=%s&published=%s&replace_existing_optin=%s&%s";

    /**
     * These picker tags are not final, so any code can reassign them.
     */
    public static String TAG_SEND_TIME = "timePickSend";
    public static String TAG_CAMPAIGN_SEND_TIME = "timePickSendCampaign";
    public static String TAG_SEND_DATE_BROADCAST = "datePickSendBroadcast";
    public static String TAG_SEND_DATE_CAMPAIGN_BROADCAST = "datePickSendCampaignBroadcast";
    public static String TAG_SEND_DATE_CAMPAIGN_START = "datePickSendCampaignStart";
    public static String TAG_SEND_DATE_CAMPAIGN_END = "datePickSendCampaignEnd";

}
