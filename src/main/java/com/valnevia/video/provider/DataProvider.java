/*
 * Queues calls to a remote web API and runs them one after another on a background thread, then
 * reports each outcome through callback interfaces. Each public request method fills a QueueItem
 * with a call type, generic string and boolean slots and a callback, and queueItem adds it to a
 * shared queue and makes sure a worker thread is running. QueueRunner.run holds the runner's lock
 * while it drains the queue and switches on the call type. Each case builds a URL, fetches it with
 * getAPIConnection, parses the JSON with Gson, may write static fields on Constants (SETTINGS,
 * API_KEY, songsList) and then calls back on the worker thread, not on the caller's thread. Login
 * stores the API key that later keyword, date check and upload requests put into their URLs, so
 * those calls depend on a login having succeeded first.
 */
package com.valnevia.video.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.valnevia.video.R;
import com.valnevia.video.model.ApiAdsList;
import com.valnevia.video.model.ApiAppInfo;
import com.valnevia.video.model.ApiCheckDates;
import com.valnevia.video.model.ApiChunkUpload;
import com.valnevia.video.model.ApiClerkLogin;
import com.valnevia.video.model.ApiCreateBroadcast;
import com.valnevia.video.model.ApiFinishUpload;
import com.valnevia.video.model.ApiKeywords;
import com.valnevia.video.model.ApiSmsKeyword;
import com.valnevia.video.model.ApiSong;
import com.valnevia.video.model.ApiSongs;
import com.valnevia.video.model.ApiStartUpload;
import com.valnevia.video.model.AppKeyWord;
import com.valnevia.video.model.User;
import com.valnevia.video.utility.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

public class DataProvider
{
    /**
     * Size in bytes of each upload chunk, 64000 rather than 65536. It is also the size of the read
     * buffer and the divisor used for the progress count.
     */
    private final int CHUNK_SIZE = 64 * 1000;

    /**
     * Log tag for every Log.d call in this class, the worker included.
     */
    private String TAG = "DataProvider";

    /**
     * Pending requests. Caller threads add to it and the worker polls from it, and the concurrent
     * queue lets both sides use it without an extra lock. It is FIFO, so requests run in the order
     * they were queued.
     */
    private ConcurrentLinkedQueue<QueueItem> Queue = new ConcurrentLinkedQueue<QueueItem>();
    /**
     * A single runner instance serves every worker thread, so the synchronized block in run locks
     * the same object for all of them and only one drains at a time.
     */
    private QueueRunner runner = new QueueRunner();
    /**
     * The newest worker thread. queueItem replaces it with a fresh Thread on the same runner once
     * it has left the NEW state.
     */
    private Thread thread = new Thread(runner);
    /**
     * Becomes true when the first worker is started. getAndSet lets exactly one caller win that
     * start.
     */
    private final AtomicBoolean threadStarted = new AtomicBoolean(false);

    /**
     * Nothing runs at construction. The first worker starts only when the first request is queued.
     */
    public DataProvider()
    {
    }

    /**
     * Every public request method ends here. The item is in the queue before any thread check, so
     * a worker that is still draining, or one started below, will pick it up.
     */
    private void queueItem(QueueItem i)
    {
        Queue.add(i);
        // The item is added before the thread check. The AtomicBoolean makes sure the first thread
        // is started only once, even when two callers see NEW at the same moment.
        if (thread.getState() == Thread.State.NEW && !threadStarted.getAndSet(true))
        {
            // This is the thread built by the field initializer, started once on the first
            // request.
            thread.start();
        }
        else
        {
            // A running worker may already have left its drain loop, and a Thread cannot be
            // restarted, so a fresh one is created on the same runner, whose lock lets the workers
            // drain one at a time.
            if (thread.getState() != Thread.State.NEW)
            {
                thread = new Thread(runner);
                thread.start();
            }
        }
    }

    /**
     * Queues a Settings request. On success Constants.SETTINGS is replaced and settingsLoaded
     * runs. Otherwise dataError gets the server message, a fixed text or the exception text. With
     * a null callback only the Constants write remains.
     */
    public void getSettings(DataCallbackStartUp callback)
    {
        QueueItem q = new QueueItem();
        q.callType = DataCallType.Settings;
        q.callbackStartup = callback;
        queueItem(q);
    }

    /**
     * Queues a Songs request, which has no callback. The result goes to Constants.songsList and to
     * files. cachePath is joined directly to each file name with no separator added, so "/cache/"
     * plus "track.mp3" gives "/cache/track.mp3".
     */
    public void getSongs(String cachePath)
    {
        QueueItem q = new QueueItem();
        q.callType = DataCallType.Songs;
        q.stringValueOne = cachePath;
        queueItem(q);
    }

    public void getSong(DataCallbackStartUp callback)
    {
        QueueItem q = new QueueItem();
        q.callType = DataCallType.Song;
        q.callbackStartup = callback;
        queueItem(q);
    }

    /**
     * Queues an Ads request. The worker downloads every ad image before calling adsLoaded, so the
     * callback arrives only after all the image fetches finish.
     */
    public void getAppAds(DataCallbackStartUp callback)
    {
        QueueItem q = new QueueItem();
        q.callType = DataCallType.Ads;
        q.callbackStartup = callback;
        queueItem(q);
    }

    /**
     * Queues a Login request. On the worker both values are URL-encoded and placed in the login
     * endpoint. A successful reply yields a User and stores the API key used by every later call.
     */
    public void loginUser(String loginId, String password, DataCallbackLogin callback)
    {
        QueueItem q = new QueueItem();
        q.callType = DataCallType.Login;
        q.stringValueOne = loginId;
        q.stringValueTwo = password;
        q.callbackLogin = callback;

        queueItem(q);
    }

    /**
     * Queues a Keywords request. The URL carries Constants.API_KEY, so this depends on a login
     * having stored the key.
     */
    public void getKeywords(DataCallbackSubmit callback)
    {
        QueueItem q = new QueueItem();
        q.callType = DataCallType.Keywords;
        q.callbackSubmit = callback;
        queueItem(q);
    }

    /**
     * The four values go into the date check endpoint after the API key, in this order: clerk id,
     * keyword id, start date, end date. On success the callback receives
     * checkOptInDatesComplete(true), and any other outcome goes to dataError.
     */
    public void checkPublishDates(final String clerkId, final String keywordId, final Date startDate, final Date endDate, final DataCallbackSubmit callback)
    {
        // SimpleDateFormat is not thread-safe, so each call makes its own. Dates are formatted on
        // the calling thread, in the default time zone, before the request is queued. Locale.US
        // keeps the digits ASCII, as the server reads them.
        final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        QueueItem q = new QueueItem();
        q.callType = DataCallType.CheckPublishDates;

        q.stringValueOne = clerkId;
        q.stringValueTwo = keywordId;
        q.stringValueThree = sdfDate.format(startDate);
        q.stringValueFour = sdfDate.format(endDate);
        q.callbackSubmit = callback;
        queueItem(q);
    }

    /**
     * Two separate Date objects are formatted, so only the date part of dateScheduled and only the
     * time part of timeScheduled are used. keywords is a comma-separated id list that the worker
     * later turns into indexed keyword parameters. The message goes in slot five and the name in
     * slot six.
     */
    public void submitVideo(final Context context, final Uri videoUri, final String clerkId, final Date dateScheduled,
                            final Date timeScheduled, final String keywords, final String name, final String message,
                            final boolean redeemable, final boolean shareable, final boolean published, final DataCallbackSubmit callback)
    {
        // Each call makes its own formatters, as checkPublishDates does. The pattern fixes the
        // date as four-digit year, month and day joined by hyphens.
        final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // HH is the 24-hour clock, so afternoon times are sent as 13 to 23.
        final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

        QueueItem q = new QueueItem();
        q.callType = DataCallType.SubmitVideo;

        // The context is kept so the worker can open the video through its content resolver and
        // read string resources for error messages.
        q.context = context;
        q.uriValue = videoUri;
        q.stringValueOne = clerkId;
        q.stringValueTwo = sdfDate.format(dateScheduled);
        q.stringValueThree = sdfTime.format(timeScheduled);
        q.stringValueFour = keywords;
        q.stringValueFive = message;
        q.stringValueSix = name;
        q.booleanValueOne = redeemable;
        q.booleanValueTwo = shareable;
        q.booleanValueThree = published;
        q.callbackSubmit = callback;

        queueItem(q);
    }

    /**
     * Both dates are formatted as dates only. broadcast is either the text "false" or three
     * comma-separated parts (send flag, date, time), which the worker splits into broadcast_array
     * parameters. replace travels in the fourth boolean slot.
     */
    public void submitOptIn(final Context context, final Uri videoUri, final String clerkId, final Date startScheduled,
                            final Date endScheduled, final String keywordId, final String name, final String message,
                            final boolean redeemable, final boolean shareable, final boolean published, final boolean replace,
                            final String broadcast, final DataCallbackSubmit callback)
    {
        final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        QueueItem q = new QueueItem();
        q.callType = DataCallType.SubmitOptIn;

        q.context = context;
        q.uriValue = videoUri;
        q.stringValueOne = clerkId;
        q.stringValueTwo = sdfDate.format(startScheduled);
        q.stringValueThree = sdfDate.format(endScheduled);
        q.stringValueFour = keywordId;
        q.stringValueFive = message;
        q.stringValueSix = name;
        q.booleanValueOne = redeemable;
        q.booleanValueTwo = shareable;
        q.booleanValueThree = published;
        q.booleanValueFour = replace;
        q.stringValueSeven = broadcast;
        q.callbackSubmit = callback;

        queueItem(q);
    }

    /**
     * Worker body shared by all worker threads. run handles one item at a time, and the helper
     * methods below do the HTTP work, the chunk uploads, image reads and song downloads for the
     * cases in run.
     */
    private class QueueRunner implements Runnable
    {
        @SuppressWarnings("TryFinallyCanBeTryWithResources")
        @Override
        public void run()
        {
            // Every thread locks the same runner, so a second worker waits here until the first
            // one leaves, then finds either new items or an empty queue and ends.
            synchronized (this)
            {
                // A worker ends as soon as it sees the queue empty. A later request makes
                // queueItem start another worker.
                while (!Queue.isEmpty())
                {
                    // Only workers poll, and only under this lock, so the item just seen by
                    // isEmpty is still there and poll does not return null here.
                    QueueItem item = Queue.poll();
                    String urlString;
                    // Holds the raw response body at first, then is overwritten with "success" or
                    // "failed". That final value alone chooses between the success callback and
                    // dataError.
                    String result = "";
                    String errorMessage = "";

                    switch (item.callType)
                    {
                        case Settings:
                            try
                            {
                                urlString = Constants.API_URL + Constants.APP_SETTINGS_ENDPOINT;
                                Log.d(TAG, "Settings url=" + urlString);
                                // An empty string is how getAPIConnection reports an IOException
                                // or an empty body, which is why each case tests for "" before
                                // parsing.
                                result = getAPIConnection(urlString);
                                if (!result.equals(""))
                                {
                                    Gson gson = new Gson();
                                    ApiAppInfo appSettings = gson.fromJson(result, ApiAppInfo.class);
                                    // Only the exact text "success" counts. Any other result value
                                    // passes on the server's message.
                                    if (appSettings.getResult().equals("success"))
                                    {
                                        // A static field written from the worker thread. Other
                                        // threads can rely on it once settingsLoaded has been
                                        // called.
                                        Constants.SETTINGS = appSettings.getInfo();
                                        result = "success";
                                    }
                                    else
                                    {
                                        result = "failed";
                                        errorMessage = appSettings.getMessage();
                                    }
                                }
                                else
                                {
                                    result = "failed";
                                    errorMessage = "Unable to retrieve data.";
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                result = "failed";
                                errorMessage = e.toString();
                            }
                            // With no callback the outcome is dropped, and only the Constants
                            // write on success remains.
                            if (item.callbackStartup != null)
                            {
                                if (result.equals("success"))
                                {
                                    item.callbackStartup.settingsLoaded();
                                }
                                else
                                {
                                    item.callbackStartup.dataError(errorMessage);
                                }
                            }
                            break;

                        case Ads:
                            // Both lists stay null unless the reply succeeds, and adsLoaded is
                            // called only on success, so the callback never sees them null.
                            ArrayList<String> urls = null;
                            ArrayList<Bitmap> ads = null;

                            try
                            {
                                urlString = Constants.API_URL + Constants.ADS_ENDPOINT;
                                Log.d(TAG, "Ads url=" + urlString);
                                result = getAPIConnection(urlString);
                                if (!result.equals(""))
                                {
                                    Gson gson = new Gson();
                                    ApiAdsList apiAdsList = gson.fromJson(result, ApiAdsList.class);
                                    if (apiAdsList.getResult().equals("success"))
                                    {
                                        ads = new ArrayList<>();
                                        urls = new ArrayList<>();
                                        // Index i of ads and index i of urls belong to the same
                                        // ad. A read that fails gives a null bitmap at that index,
                                        // so the two lists stay aligned.
                                        for (ApiAdsList.ApiAd ad : apiAdsList.getAds())
                                        {
                                            // Each image is fetched in turn on this worker thread
                                            // before the callback runs.
                                            ads.add(readBitmapFromNetwork(ad.getImage()));
                                            urls.add(ad.getUrl());
                                        }
                                        result = "success";
                                    }
                                    else
                                    {
                                        result = "failed";
                                        errorMessage = apiAdsList.getMessage();
                                    }
                                }
                                else
                                {
                                    result = "failed";
                                    errorMessage = "Unable to retrieve ads.";
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                result = "failed";
                                errorMessage = e.toString();
                            }
                            if (item.callbackStartup != null)
                            {
                                if (result.equals("success"))
                                {
                                    item.callbackStartup.adsLoaded(ads, urls);
                                }
                                else
                                {
                                    item.callbackStartup.dataError(errorMessage);
                                }
                            }
                            break;

                        case Songs:
                            ArrayList<ApiSong> songList = null;
                            try
                            {
                                urlString = Constants.API_URL + Constants.SONGS_ENDPOINT;
                                Log.d(TAG, "songs url=" + urlString);
                                result = getAPIConnection(urlString);
                                if (!result.equals(""))
                                {
                                    Gson gson = new Gson();
                                    // The reply is a JSON array of wrapper objects, and each
                                    // wrapper is unwrapped to its song, which is marked as a real
                                    // song.
                                    ApiSongs[] songs = gson.fromJson(result, ApiSongs[].class);
                                    songList = new ArrayList<>();
                                    for (ApiSongs songEntry : songs)
                                    {
                                        songEntry.getSong().setNoSong(false);
                                        songList.add(songEntry.getSong());
                                    }
                                    result = "success";
                                }
                                else
                                {
                                    result = "failed";
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                result = "failed";
                                errorMessage = e.toString();
                            }
                            // On failure Constants.songsList keeps its previous value and no
                            // download runs.
                            if (result.equals("success"))
                            {
                                // A placeholder entry named "None" with the no-song flag set goes
                                // first at index 0. downloadSongs skips it.
                                ApiSong noSong = new ApiSong();
                                noSong.setNoSong(true);
                                noSong.setName("None");
                                songList.add(0, noSong);
                                Constants.songsList = songList;
                                // Downloads read Constants.songsList, which was assigned just
                                // above, so this step must come after that assignment.
                                downloadSongs(item.stringValueOne);
                            }
                            break;

                        case Login:
                            User clerk = null;
                            try
                            {
                                // Encoding keeps characters such as & or = in the values from
                                // splitting parameters, so a password "a&b" is sent as "a%26b".
                                // String.valueOf turns a null into the text "null".
                                String postData = String.format(Constants.LOGIN_ENDPOINT,
                                        URLEncoder.encode(String.valueOf(item.stringValueOne), "utf-8"),
                                        URLEncoder.encode(String.valueOf(item.stringValueTwo), "utf-8"));
                                urlString = Constants.API_URL + postData;
                                // the password is masked in the log
                                Log.d(TAG, "login url=" + Constants.API_URL
                                        + String.format(Constants.LOGIN_ENDPOINT, item.stringValueOne, "***"));
                                result = getAPIConnection(urlString);
                                if (!result.equals(""))
                                {
                                    Gson gson = new Gson();
                                    ApiClerkLogin response = gson.fromJson(result, ApiClerkLogin.class);
                                    if (response.getResult().equals("success"))
                                    {
                                        clerk = new User();
                                        clerk.setClerk_id(response.getClerk_id());
                                        clerk.setClerk_token(response.getClerk_token());
                                        // Only the text "1" grants sharing, and any other value
                                        // gives false. A missing field throws
                                        // NullPointerException, which is caught below and
                                        // reported.
                                        clerk.setCan_share(response.getCan_share().equals("1"));
                                        // Shared static key that the Keywords, CheckPublishDates
                                        // and upload cases insert into their URLs.
                                        Constants.API_KEY = response.getApi_key();
                                        result = "success";
                                    }
                                    else
                                    {
                                        result = "failed";
                                        errorMessage = response.getMessage();
                                    }
                                }
                                else
                                {
                                    result = "failed";
                                    errorMessage = "Unable to retrieve data.";
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                result = "failed";
                                errorMessage = e.toString();
                            }
                            if (item.callbackLogin != null)
                            {
                                if (result.equals("success"))
                                {
                                    item.callbackLogin.loginSuccessful(clerk);
                                }
                                else
                                {
                                    item.callbackLogin.dataError(errorMessage);
                                }
                            }
                            break;

                        case Keywords:
                            ArrayList<AppKeyWord> keywords = null;

                            try
                            {
                                // The API key is inserted as it is, without URL encoding.
                                String postData = String.format(Constants.KEYWORDS_ENDPOINT, Constants.API_KEY);
                                urlString = Constants.API_URL + postData;
                                // The URL is logged through maskCredentials so the API key is
                                // shown as ***.
                                Log.d(TAG, "Keywords url=" + maskCredentials(urlString));
                                result = getAPIConnection(urlString);
                                if (!result.equals(""))
                                {
                                    Gson gson = new Gson();
                                    ApiKeywords response = gson.fromJson(result, ApiKeywords.class);
                                    keywords = new ArrayList<>();
                                    if (response.getResult().equals("success"))
                                    {
                                        // Keywords keep the server's order. The list is handed
                                        // over only when the result is "success".
                                        for (ApiSmsKeyword k : response.getKeywords())
                                        {
                                            keywords.add(k.getSmsKeyword());
                                        }
                                        result = "success";
                                    }
                                    else
                                    {
                                        result = "failed";
                                        errorMessage = response.getMessage();
                                    }
                                }
                                else
                                {
                                    result = "failed";
                                    errorMessage = "Unable to retrieve data.";
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                result = "failed";
                                errorMessage = e.toString();
                            }
                            if (item.callbackSubmit != null)
                            {
                                if (result.equals("success"))
                                {
                                    item.callbackSubmit.keywordsLoaded(keywords);
                                }
                                else
                                {
                                    item.callbackSubmit.dataError(errorMessage);
                                }
                            }
                            break;

                        case CheckPublishDates:
                            try
                            {
                                String postData = String.format(Constants.CHECK_PUBLISH_DATES_ENDPOINT,
                                        Constants.API_KEY, item.stringValueOne, item.stringValueTwo, item.stringValueThree, item.stringValueFour);
                                urlString = Constants.API_URL + postData;

                                Log.d(TAG, "CheckPublishDates url=" + maskCredentials(urlString));

                                result = getAPIConnection(urlString);

                                Gson gson = new Gson();
                                ApiCheckDates response = gson.fromJson(result, ApiCheckDates.class);

                                if (response.getResult().equals("success"))
                                {
                                    result = "success";
                                }
                                else
                                {
                                    result = "failed";
                                    errorMessage = response.getMessage();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                result = "failed";
                                errorMessage = e.toString();
                            }
                            if (item.callbackSubmit != null)
                            {
                                if (result.equals("success"))
                                {
                                    item.callbackSubmit.checkOptInDatesComplete(true);
                                }
                                else
                                {
                                    item.callbackSubmit.dataError(errorMessage);
                                }
                            }
                            break;

                        // Both submission types share one sequence: start an upload to get an
                        // upload id, stream the file in chunks, finish the upload, then create
                        // either a broadcast or an opt-in for that upload id.
                        case SubmitVideo:
                        case SubmitOptIn:
                            InputStream fileInputStream = null;
                            try
                            {
                                String postData = String.format(Constants.START_UPLOAD_ENDPOINT,
                                        Constants.API_KEY, item.stringValueOne);

                                urlString = Constants.API_URL + postData;
                                Log.d(TAG, "start Upload url=" + maskCredentials(urlString));

                                result = getAPIConnection(urlString);

                                Gson gson = new Gson();
                                // The upload id from this reply is reused for every chunk, the
                                // finish call and the create call.
                                ApiStartUpload responseUpload = gson.fromJson(result, ApiStartUpload.class);

                                // Opened through the content resolver so content URIs from pickers
                                // can be read. It is closed in the finally block on every path.
                                fileInputStream = item.context.getContentResolver().openInputStream(item.uriValue);

                                // One buffer is reused for every chunk. IOUtils.read fills it
                                // completely unless the stream ends, so each chunk except the last
                                // is exactly CHUNK_SIZE bytes.
                                byte[] bytes = new byte[CHUNK_SIZE];
                                int sizeRead = 0;
                                // The chunk count for the progress is the number of bytes
                                // available when the stream opens, divided by the chunk size, plus
                                // one. With 150000 bytes available: 150000 / 64000 = 2, plus 1
                                // gives 3. A provider's stream may report fewer, so chunks are
                                // filled and sent until the stream ends: 64000, 64000 and 22000
                                // bytes.
                                int max = (fileInputStream.available() / CHUNK_SIZE) + 1;
                                boolean error = false;

                                // i is the chunk id sent to the server, counting up from 0. The
                                // loop ends when read returns 0 at the end of the stream.
                                for (int i = 0; (sizeRead = IOUtils.read(fileInputStream, bytes)) > 0; i++)
                                {
                                    // uploadChunk retries on its own, so the response seen here is
                                    // the last attempt. An IOException inside it leaves the loop
                                    // through the catch below.
                                    ApiChunkUpload responseChunkUpload = uploadChunk(item, responseUpload.getUpload_id(), i, bytes, sizeRead, 0);

                                    if (responseChunkUpload.getResult().equals("success"))
                                    {
                                        result = "success";
                                    }
                                    else
                                    {
                                        result = "failed";
                                        error = true;
                                        // The message joins a localized prefix with the server's
                                        // text for the chunk that failed.
                                        errorMessage = item.context.getString(R.string.chunkUploadError) + " " + responseChunkUpload.getMessage();
                                        break;
                                    }

                                    if (!error && item.callbackSubmit != null)
                                    {
                                        // Progress is reported after each successful chunk, using
                                        // the index before it is incremented. With max 3 the
                                        // values are 0, 0.33 and 0.67, and completion is signalled
                                        // by videoSubmitted instead.
                                        item.callbackSubmit.videoProgress((float) i / max);
                                    }
                                }

                                // The finish call and the create call run only after every chunk
                                // has succeeded.
                                if (!error)
                                {
                                    postData = String.format(Constants.FINISH_UPLOAD_ENDPOINT,
                                            Constants.API_KEY, item.stringValueOne, responseUpload.getUpload_id());
                                    urlString = Constants.API_URL + postData;

                                    Log.d(TAG, "finish Upload url=" + maskCredentials(urlString));

                                    result = getAPIConnection(urlString);

                                    ApiFinishUpload responseFinish = gson.fromJson(result, ApiFinishUpload.class);

                                    // The finish result is only logged. Whether the submission
                                    // counts as a success is decided by the create step that
                                    // follows.
                                    Log.d(TAG, "finish Upload result=" + responseFinish.getResult());

                                    if (item.callType == DataCallType.SubmitVideo)
                                    {
                                        String keywordList = "";
                                        // Ids "12,15" become "keyword[0]=12&keyword[1]=15". After
                                        // encoding and restoring = and & this is sent as
                                        // "keyword%5B0%5D=12&keyword%5B1%5D=15", so the brackets
                                        // stay encoded.
                                        String[] ids = item.stringValueFour.split(",");
                                        for (int i = 0; i < ids.length; i++)
                                        {
                                            keywordList += (i > 0 ? "&" : "") + "keyword[" + i + "]=" + ids[i];
                                        }
                                        // The name is taken from slot six and the message from
                                        // slot five, matching how submitVideo stored them. Both
                                        // are URL-encoded, while the date and time go in as
                                        // formatted.
                                        postData = String.format(Constants.CREATE_VIDEO_BROADCAST_ENDPOINT,
                                                Constants.API_KEY, item.stringValueOne, responseUpload.getUpload_id(), URLEncoder.encode(item.stringValueSix, "utf-8"),
                                                item.stringValueTwo, item.stringValueThree, URLEncoder.encode(keywordList, "utf-8").replace("%3D", "=").replace("%26", "&"),
                                                URLEncoder.encode(item.stringValueFive, "utf-8"), item.booleanValueOne, item.booleanValueTwo, item.booleanValueThree);
                                        urlString = Constants.API_URL + postData;

                                        Log.d(TAG, "create broadcast url=" + maskCredentials(urlString));

                                        result = getAPIConnection(urlString);
                                        ApiCreateBroadcast responseBroadcast = gson.fromJson(result, ApiCreateBroadcast.class);

                                        // Only the literal result "error" counts as a failure
                                        // here, and any other result value is treated as success.
                                        if (responseBroadcast.getResult().equals("error"))
                                        {
                                            Log.d(TAG, "create broadcast result=" + responseBroadcast.getResult() + " message=" + responseBroadcast.getMessage());
                                            result = "failed";
                                            errorMessage = item.context.getString(R.string.messageBroadcastCreationError) + " " + responseBroadcast.getMessage();
                                        }
                                        else
                                        {
                                            Log.d(TAG, "create broadcast result=" + responseBroadcast.getResult());
                                            result = "success";
                                        }
                                    }
                                    else
                                    {
                                        String shareString;
                                        // The text "false" produces only send_broadcast=false.
                                        // Otherwise three comma parts are expected, so "true,d,t"
                                        // gives send_broadcast=true plus broadcast_date=d and
                                        // broadcast_time=t. Fewer parts throw an index exception,
                                        // which is reported through dataError.
                                        String[] parts = item.stringValueSeven.split(",");
                                        if (item.stringValueSeven.equals("false"))
                                        {
                                            shareString = "broadcast_array[send_broadcast]=" + item.stringValueSeven;
                                        }
                                        else
                                        {
                                            shareString = "broadcast_array[send_broadcast]=" + parts[0];
                                            shareString += "&broadcast_array[broadcast_date]=" + parts[1];
                                            shareString += "&broadcast_array[broadcast_time]=" + parts[2];
                                        }

                                        // Unlike the video case, the keyword id in slot four is
                                        // inserted as it is. The fourth boolean carries the
                                        // replace flag.
                                        postData = String.format(Constants.CREATE_OPT_IN_ENDPOINT,
                                                Constants.API_KEY, item.stringValueOne, responseUpload.getUpload_id(), URLEncoder.encode(item.stringValueSix, "utf-8"),
                                                item.stringValueTwo, item.stringValueThree, item.stringValueFour, URLEncoder.encode(item.stringValueFive, "utf-8"),
                                                item.booleanValueOne, item.booleanValueTwo, item.booleanValueThree, item.booleanValueFour,
                                                URLEncoder.encode(shareString, "utf-8").replace("%3D", "=").replace("%26", "&").replace("%3A", ":"));
                                        urlString = Constants.API_URL + postData;

                                        Log.d(TAG, "create optin url=" + maskCredentials(urlString));

                                        // The raw reply is kept in its own variable so it can be
                                        // logged before it is parsed.
                                        String response = getAPIConnection(urlString);

                                        Log.d(TAG, "create optin response=" + response);

                                        ApiCreateBroadcast responseOptIn = gson.fromJson(response, ApiCreateBroadcast.class);

                                        if (responseOptIn.getResult().equals("error"))
                                        {
                                            Log.d(TAG, "create optin result=" + responseOptIn.getResult() + " message=" + responseOptIn.getMessage());
                                            result = "failed";
                                            errorMessage = item.context.getString(R.string.messageOptInCreationError) + " " + responseOptIn.getMessage();
                                        }
                                        else
                                        {
                                            Log.d(TAG, "create optin result=" + responseOptIn.getResult());
                                            result = "success";
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                result = "failed";
                                errorMessage = e.toString();
                            }
                            finally
                            {
                                // closeQuietly accepts null and ignores close errors, so it also
                                // covers failures that happen before the stream was opened.
                                IOUtils.closeQuietly(fileInputStream);
                            }
                            // Each submission ends with exactly one of videoSubmitted or dataError
                            // when a callback is set.
                            if (item.callbackSubmit != null)
                            {
                                if (result.equals("success"))
                                {
                                    item.callbackSubmit.videoSubmitted();
                                }
                                else
                                {
                                    item.callbackSubmit.dataError(errorMessage);
                                }
                            }
                            break;
                    }
                }
            }
        }

        /**
         * POSTs one chunk's bytes as the raw request body. The URL carries the API key, clerk id,
         * upload id, chunk id and byte count. A reply that is not "success" is retried by
         * recursion with retrycount + 1, which allows at most 11 attempts in total, and
         * IOExceptions are left to the caller.
         */
        public ApiChunkUpload uploadChunk(QueueItem item, int upload_id, int chunkId, byte[] array, int size, int retrycount) throws IOException
        {
            OutputStream outputStream = null;
            InputStream responseStream = null;

            HttpURLConnection connection = null;

            URL uploadUrl;

            String urlString = Constants.API_URL + String.format(Constants.CHUNK_UPLOAD_ENDPOINT,
                    Constants.API_KEY, item.stringValueOne, upload_id, chunkId, size);
            Log.d(TAG, "chunk Upload url=" + maskCredentials(urlString));

            uploadUrl = new URL(urlString);
            connection = (HttpURLConnection) uploadUrl.openConnection();

            connection.setRequestMethod("POST");
            // The declared length equals size, so only the first size bytes of the reused buffer
            // are described.
            connection.setRequestProperty("Content-Length", Integer.toString(size));
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            outputStream = connection.getOutputStream();
            // Writing only size bytes keeps leftover bytes from the previous, fuller chunk out of
            // the last chunk.
            outputStream.write(array, 0, size);

            outputStream.flush();
            outputStream.close();

            // Reading the response completes the request. HttpURLConnection throws an IOException
            // here for error status codes.
            responseStream = connection.getInputStream();

            Gson gson = new Gson();
            StringWriter writer = new StringWriter();

            IOUtils.copy(responseStream, writer, "UTF-8");
            ApiChunkUpload responseChunkUpload = gson.fromJson(writer.toString(), ApiChunkUpload.class);

            responseStream.close();
            outputStream.close();

            // a failed chunk is retried up to 10 times
            if (!responseChunkUpload.getResult().equals("success"))
            {
                Log.d(TAG, "chunk failed - " + responseChunkUpload.getMessage());
                if (retrycount < 10)
                {
                    responseChunkUpload = uploadChunk(item, upload_id, chunkId, array, size, retrycount + 1);
                }
            }
            return responseChunkUpload;
        }

        /**
         * Opens the URL and decodes the whole stream into a Bitmap. Any exception while connecting
         * or decoding is printed and leaves the result null. An IOException from closing the
         * streams still reaches the caller.
         */
        private Bitmap readBitmapFromNetwork(String url) throws IOException
        {
            Log.d(TAG, "readBitmapFromNetwork url=" + url);

            InputStream is = null;
            BufferedInputStream bis = null;
            Bitmap bmp = null;
            try
            {
                URLConnection conn = new URL(url).openConnection();
                conn.connect();
                is = conn.getInputStream();
                bis = new BufferedInputStream(is);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // Decoding is not limited to bounds, so the full image is loaded into memory. The
                // Rect is passed as the padding output.
                bmp = BitmapFactory.decodeStream(bis, new Rect(0, 0, 0, 0), options);
                options.inTempStorage = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (null != is)
            {
                is.close();
            }
            if (null != bis)
            {
                bis.close();
            }

            return bmp;
        }

        /**
         * Downloads each real song to the directory prefix plus the last segment of its URL,
         * skipping files that already exist so earlier downloads act as a cache. The save path is
         * set on every real song even when nothing is downloaded.
         */
        private void downloadSongs(String applicationDirectory)
        {
            for (ApiSong song : Constants.songsList)
            {
                if (song.isNoSong())
                {
                    continue;
                }
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try
                {
                    Log.d(TAG, "download song = " + song.getName());

                    // Takes the text after the last '/', so a URL ending in /media/track.mp3 gives
                    // "track.mp3". Two songs with the same final segment share one file.
                    String saveString = song.getSsl_url().substring(song.getSsl_url().lastIndexOf('/') + 1, song.getSsl_url().length());
                    song.setSavePath(applicationDirectory + saveString);

                    File f = new File(song.getSavePath());

                    // An existing file of any size counts as downloaded.
                    if (!f.exists())
                    {
                        // download the file
                        URL url = new URL(song.getSsl_url());
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();

                        // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        {
                            // continue still runs the finally block, which disconnects. No file
                            // has been created yet because the output stream is opened only after
                            // this check.
                            continue;
                        }

                        // download the file
                        input = connection.getInputStream();
                        output = new FileOutputStream(song.getSavePath());

                        byte data[] = new byte[4096];
                        int count;
                        // Copies in 4096-byte blocks until read returns -1, writing only the count
                        // read each time.
                        while ((count = input.read(data)) != -1)
                        {
                            output.write(data, 0, count);
                        }
                    }
                    else
                    {
                        Log.d(TAG, "file exists - no download");
                    }
                }
                catch (Exception e)
                {
                    // An exception for one song moves on to the next one, and a partly written
                    // file is deleted so that a later run downloads it again. The finally block
                    // still closes the streams and disconnects.
                    if (output != null)
                    {
                        new File(song.getSavePath()).delete();
                    }
                    continue;
                }
                finally
                {
                    try
                    {
                        if (output != null)
                        {
                            output.close();
                        }
                        if (input != null)
                        {
                            input.close();
                        }
                    }
                    catch (IOException ignored)
                    {
                    }

                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }
            }
        }

        /**
         * Used only for log lines. The value after api_key=, clerk_token= or password= is replaced
         * up to the next &, so "x?api_key=K&b=1" is logged as "x?api_key=***&b=1".
         */
        private String maskCredentials(String url)
        {
            return url.replaceAll("(api_key|clerk_token|password)=[^&]*", "$1=***");
        }

        /**
         * Performs a GET and returns the body decoded as UTF-8. Any IOException, which includes
         * the error status codes that make getInputStream throw, is printed and turns into "".
         * Callers test for that empty string.
         */
        private String getAPIConnection(String urlString)
        {
            URL url;
            HttpURLConnection con = null;
            InputStream is;
            StringWriter writer;
            String result = "";
            try
            {
                url = new URL(urlString);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.connect();
                is = con.getInputStream();
                writer = new StringWriter();

                IOUtils.copy(is, writer, "UTF-8");
                is.close();
                result = writer.toString();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Picks which branch of the switch in run handles an item.
     */
    public enum DataCallType
    {
        Settings, Ads, Login, Keywords, CheckPublishDates, SubmitVideo, SubmitOptIn, Songs, Song
    }

    /**
     * Shared failure path. The message is the server's text, a fixed string or an exception's
     * toString, and it is delivered on the worker thread.
     */
    public interface DataCallBackBase
    {
        void dataError(String errorMessage);
    }

    public interface DataCallbackStartUp extends DataCallBackBase
    {
        void settingsLoaded();

        /**
         * Both lists are the same length, and the image at each index belongs to the link at that
         * index.
         */
        void adsLoaded(ArrayList<Bitmap> ads, ArrayList<String> urls);
    }

    public interface DataCallbackLogin extends DataCallBackBase
    {
        void loginSuccessful(User clerk);
    }

    /**
     * Callbacks for the submit flow: keyword loading, the opt-in date check, upload progress and
     * the final result, all called on the worker thread.
     */
    public interface DataCallbackSubmit extends DataCallBackBase
    {
        void keywordsLoaded(ArrayList<AppKeyWord> keywords);

        void checkOptInDatesComplete(boolean datesAvailable);

        /**
         * The value is i / max, a fraction rather than a percentage.
         */
        void videoProgress(float pctComplete);

        void videoSubmitted();
    }

    /**
     * Generic carrier of one request. Its slots mean different things per call type, and only the
     * fields the chosen case reads are filled.
     */
    private final class QueueItem
    {
        /**
         * Only the callback family matching the call type is set. The others stay null and are not
         * read.
         */
        public DataCallbackStartUp callbackStartup;
        public DataCallbackLogin callbackLogin;
        public DataCallbackSubmit callbackSubmit;

        public DataCallType callType;

        public Uri uriValue;
        public Context context;

        /**
         * Login uses One for the id and Two for the password. Songs uses One for the cache path.
         * CheckPublishDates uses One to Four for clerk, keyword, start and end. The submit calls
         * put the clerk id in One, date or dates in Two and Three, keyword data in Four, message
         * in Five and name in Six, and the opt-in broadcast spec in Seven.
         */
        public String stringValueOne;
        public String stringValueTwo;
        public String stringValueThree;
        public String stringValueFour;
        public String stringValueFive;
        public String stringValueSix;
        public String stringValueSeven;

        /**
         * For both submit calls the first three booleans are redeemable, shareable and published.
         * Four holds replace and is used only by opt-in.
         */
        public boolean booleanValueOne;
        public boolean booleanValueTwo;
        public boolean booleanValueThree;
        public boolean booleanValueFour;
    }
}
