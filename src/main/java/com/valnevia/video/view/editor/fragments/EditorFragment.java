package com.valnevia.video.view.editor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.edmodo.rangebar.RangeBar;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.valnevia.video.R;
import com.valnevia.video.model.VideoText;
import com.valnevia.video.utility.Constants;
import com.valnevia.video.utility.Functions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * The fields are declared at the end of the class. Most of them are first set in onCreateView, and
 * every listener and helper below reads them, so nothing here works until onCreateView has run.
 */
public class EditorFragment extends Fragment {
    private final String TAG = "EditorFragment";

    /**
     * Inflates the layout and binds each widget to a field before any listener is attached,
     * because listeners can fire as soon as they are registered. Preparing the video, loading the
     * ffmpeg binary and building thumbnails then happen asynchronously through the callbacks set
     * up here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_editor, container, false);

        // The editor starts in preview mode: the range bar stays hidden until trimming or text
        // editing is chosen.
        currentState = EditStates.Preview;
        rangeBar = (RangeBar) rootView.findViewById(R.id.rangebar1);
        progressBar = (ProgressBar) rootView.findViewById(R.id.videoProgress);
        minText = (TextView) rootView.findViewById(R.id.minValue);
        maxText = (TextView) rootView.findViewById(R.id.maxValue);
        currentText = (TextView) rootView.findViewById(R.id.currentValue);
        videoPreviewContainer = (LinearLayout) rootView.findViewById(R.id.videoPreviewContainer);
        videoFramePreview = (ImageView) rootView.findViewById(R.id.videoFramePreview);
        confirmButton = (ImageButton) rootView.findViewById(R.id.confirmButton);
        trimVideoButton = (ImageButton) rootView.findViewById(R.id.trimVideo);
        musicSelectButton = (ImageButton) rootView.findViewById(R.id.selectMusic);
        // Index 0 means no background song. updateSelectedMusic and processVideo both treat 0 that
        // way.
        musicSelectIndex = 0;
        textVideoButton = (ImageButton) rootView.findViewById(R.id.addText);
        saveVideoButton = (ImageButton) rootView.findViewById(R.id.saveButton);
        addTextVideoButton = (ImageButton) rootView.findViewById(R.id.addNewText);
        textSpinner = (Spinner) rootView.findViewById(R.id.textSelect);
        // The hosting activity's intent must carry the EXTRA_EDITOR_URI extra. There is no null
        // check here.
        originalUri = getActivity().getIntent().getExtras().getParcelable(Constants.EXTRA_EDITOR_URI);
        textList = new ArrayList<VideoText>();
        drawView = (ImageView) rootView.findViewById(R.id.drawingContainer);

        // Two retrievers serve the thumbnail thread. The platform one is asked first, and the
        // FFmpeg-based one is a fallback when the platform returns no frame.
        retriever = new FFmpegMediaMetadataRetriever();
        OSretriever  = new MediaMetadataRetriever();
        // The path comes from the MediaStore data column, or from the URI's own path when the
        // lookup fails. An exception from setDataSource is only printed, so a retriever can be
        // left without a source. The thumbnail thread then gets null frames or exceptions, and
        // handlePreviewError deals with them.
        try {
            Log.d(TAG, "path = " + originalUri.getPath());
            String absPath =  getRealPathFromURI(getActivity(), originalUri);
            Log.d(TAG, "absPath = "+ absPath);
            retriever.setDataSource(absPath);
            OSretriever.setDataSource(absPath);
        }
        catch(IllegalArgumentException ex) {
            ex.printStackTrace();
        }catch (RuntimeException ex) {
            ex.printStackTrace();
        }

        // One timer per fragment. Its task is scheduled once in onPrepared, and the timer is
        // cancelled in onDestroy.
        timer = new Timer();
        myBackgroundMusic = null;

        myVideoView = (VideoView) rootView.findViewById(R.id.videoPlayback);

        myVideoView.setVideoURI(originalUri);
        myVideoView.requestFocus();

        // The three flags coordinate onPrepared, the thumbnail thread and the mode buttons.
        // editorOpen makes autoplay happen only on the first prepare.
        previewLoadComplete = false;
        previewLoading = false;
        editorOpen = false;

        // Everything that depends on the clip's duration waits for this callback, because mp stays
        // null until it runs. The editorOpen and isScheduled guards keep a repeated prepare from
        // autoplaying again or scheduling the timer task twice.
        myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mp = mediaPlayer;
                // The progress bar counts 100 ms steps, so a 12,345 ms clip gives a max of 123.
                progressBar.setMax(mp.getDuration() / 100);
                minText.setText(Functions.FormatTime(0));
                currentText.setText(Functions.FormatTime(0));
                maxText.setText(Functions.FormatTime(mp.getDuration()));

                if (!editorOpen) {
                    Log.d(TAG, "play start 2");
                    mp.start();
                }

                editorOpen = true;
                videoStart = 0;
                // The trim window is reset to the whole clip minus 100 ms. For a 12,345 ms clip,
                // videoEnd becomes 12,245, and the timer task stops playback once the position
                // reaches 12,145.
                videoEnd = mp.getDuration() - 100;

                if (!isScheduled) {
                    // The task runs every 5 ms with no initial delay. Each run posts its work to
                    // the UI thread.
                    timer.scheduleAtFixedRate(videoUpdateTask, 0, 5);
                    isScheduled = true;
                }

                // There is one range-bar tick per 100 ms, rounded down by integer division, so a
                // 12,345 ms clip has 123 ticks. Thumbnails use the same count, which lets a tick
                // index address Constants.previewImages directly.
                maxTickCount = mp.getDuration() / 100;
                rangeBar.setTickCount(maxTickCount);

                // Constants.previewImages is static, so a list already there is reused as it is. A
                // new load starts only when no list exists and no load is running.
                if (!previewLoading && Constants.previewImages == null) {
                    Constants.previewImages = new ArrayList<Bitmap>();

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // previewLoading is set on the worker thread, so it becomes true only
                            // once the thread is running.
                            previewLoading = true;
                            int i = 0;
                            Log.d(TAG, "Frames = " + maxTickCount);
                            for (i = 0; i < maxTickCount; i++) {
                                Log.d(TAG, "GET IMAGE "+ i);
                                Bitmap bmp;
                                try {
                                    // getFrameAtTime takes microseconds. Frame i is taken at i ×
                                    // 100 ms, so frame 5 is requested at 500,000 µs, snapped to
                                    // the nearest sync frame.
                                    bmp = OSretriever.getFrameAtTime(i*100*1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                                }catch(Exception e){
                                    handlePreviewError();
                                    return;
                                }catch(OutOfMemoryError e) {
                                    handlePreviewError();
                                    return;
                                }

                                try {
                                    // First fallback: an exact frame from the FFmpeg retriever.
                                    // When the player reports a height greater than its width, the
                                    // frame is rotated 90 degrees. Running out of memory during
                                    // the copy aborts the whole load through handlePreviewError.
                                    if (bmp == null) {
                                        Log.d(TAG, "try bmp from FFMpeg");
                                        bmp = retriever.getFrameAtTime(i * 100 * 1000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
                                        if (mp.getVideoHeight() > mp.getVideoWidth()) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(90);
                                            try {
                                                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                                            }catch(OutOfMemoryError e) {
                                                handlePreviewError();
                                                return;
                                            }
                                        }
                                    }

                                    // Second fallback: the FFmpeg retriever's nearest sync frame,
                                    // with the same portrait rotation.
                                    if (bmp == null){
                                        Log.d(TAG, "try bmp from FFMpeg closest sync");
                                        try {
                                            bmp = retriever.getFrameAtTime(i * 100 * 1000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                                        }catch(OutOfMemoryError e) {
                                            handlePreviewError();
                                            return;
                                        }
                                        if (mp.getVideoHeight() > mp.getVideoWidth()) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(90);
                                            try {
                                                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                                            }catch(OutOfMemoryError e) {
                                                handlePreviewError();
                                                return;
                                            }
                                        }
                                    }

                                    // A frame that is still null is skipped and nothing is added
                                    // for it. Every later thumbnail then sits one index lower than
                                    // its tick.
                                    if (bmp == null) {
                                        Log.d(TAG, "bmp is null!!!");
                                    } else {
                                        Bitmap scaledBitmap;
                                        int scaleY;
                                        int scaleX;
                                        // The longer side becomes previewImageSize dp in pixels,
                                        // and the other side keeps the aspect ratio. With a
                                        // density of 2.0, a 1920×1080 frame scales to 60×33 and a
                                        // 1080×1920 frame to 33×60.
                                        if( bmp.getHeight() > bmp.getWidth()) {
                                            scaleY = (int)(previewImageSize * Constants.DEVICE_DENSITY);
                                            scaleX = (int)((previewImageSize * Constants.DEVICE_DENSITY)*bmp.getWidth()/bmp.getHeight());
                                        }else {
                                            scaleY = (int) ((previewImageSize * Constants.DEVICE_DENSITY) * bmp.getHeight()/bmp.getWidth());
                                            scaleX = (int)(previewImageSize * Constants.DEVICE_DENSITY);
                                        }
                                        try {
                                            scaledBitmap = Bitmap.createScaledBitmap(bmp, scaleX, scaleY, false);
                                        }catch(OutOfMemoryError e) {
                                            handlePreviewError();
                                            return;
                                        }
                                        Constants.previewImages.add(scaledBitmap);
                                        final int step = i;
                                        // Progress is the percentage of ticks processed. Step 61
                                        // of 123 shows 49. The dialog exists only when
                                        // checkPreviewLoad opened one, and the update is posted
                                        // because dialogs must be touched on the UI thread.
                                        if (progressDialogPreviewImages != null && getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialogPreviewImages.setProgress((int) (step * 100f / maxTickCount));
                                                }
                                            });
                                        }
                                    }
                                }catch(Exception e) {
                                    handlePreviewError();
                                    return;
                                }
                            }
                            // After the last frame, any waiting dialog is dismissed on the UI
                            // thread and the field is cleared, so later code sees no dialog.
                            if (progressDialogPreviewImages != null && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialogPreviewImages.dismiss();
                                        progressDialogPreviewImages = null;
                                    }
                                });
                            }
                            // Setting previewLoadComplete lets the range-bar listener start
                            // reading thumbnails.
                            previewLoading = false;
                            previewLoadComplete = true;
                        }
                    });
                    t.start();
                } else {
                    // This branch runs when a list already exists or a load is already running.
                    // Both cases mark the preview as complete here.
                    previewLoadComplete = true;
                }

                myVideoView.seekTo(100);
                myVideoView.seekTo(0);
            }
        });

        // At the natural end of the clip, playback rewinds to the trim start and the song to its
        // beginning. The time label shows the position relative to videoStart, so it reads zero
        // after the rewind.
        myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (myBackgroundMusic != null) {
                    myBackgroundMusic.pause();
                }
                mp.seekTo(videoStart);
                if (myBackgroundMusic != null) {
                    myBackgroundMusic.seekTo(0);
                }
                playPause.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.ic_media_play));
                progressBar.setProgress(0);
                currentText.setText(Functions.FormatTime(mp.getCurrentPosition() - videoStart));
            }
        });

        playPause = (ImageButton) rootView.findViewById(R.id.playPauseButton);

        // The thumbnail container appears only while a finger is on the bar and thumbnails exist.
        // Returning false lets the RangeBar handle the same events to move its thumbs.
        rangeBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (Constants.previewImages != null) {
                            videoPreviewContainer.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        videoPreviewContainer.setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        });

        // Thumb indexes become milliseconds by multiplying by 100. In trimming mode they are
        // positions in the whole clip. In text-editing mode the bar covers only the trimmed clip,
        // so videoStart is added: with videoStart 2000, left index 5 makes the text start at 2500
        // ms.
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
                int leftValue = leftThumbIndex * 100;
                int rightValue = rightThumbIndex * 100;
                minText.setText(Functions.FormatTime(leftValue));
                maxText.setText(Functions.FormatTime(rightValue));

                try {
                    // Moving a thumb pauses the video and the song. IllegalStateException and
                    // Resources.NotFoundException are swallowed, so a player in a bad state does
                    // not stop the range update.
                    if (mp != null) {
                        if (mp.isPlaying()) {
                            Log.d(TAG, "video pause 1");
                            mp.pause();
                            if (myBackgroundMusic != null) {
                                myBackgroundMusic.pause();
                            }
                            playPause.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.ic_media_play));
                        }
                    }
                }catch(IllegalStateException e) {

                }catch(Resources.NotFoundException ee) {

                }
                if (currentState == EditStates.Trimming) {
                    videoStart = leftValue;
                    videoEnd = rightValue;
                } else if (currentState == EditStates.TextEditing) {
                    if (textList.size() > 0 && textList.get(currentVideoText) != null) {
                        textList.get(currentVideoText).setStartTime(videoStart + leftValue);
                        textList.get(currentVideoText).setEndTime(videoStart + rightValue);
                    }
                }

                if (currentState == EditStates.Trimming || currentState == EditStates.TextEditing) {
                    if (previewLoadComplete) {
                        int index;
                        // Compares with the indexes from the previous call to find which thumb
                        // moved. If the left index did not change, the right thumb is taken as the
                        // mover.
                        if (leftThumbIndex != prevLeftIndex) {
                            index = leftThumbIndex;
                        } else {
                            index = rightThumbIndex;
                        }

                        // thumbnailOffsetIndex turns the bar index into an absolute 100 ms tick.
                        // It is 0 in trimming mode and videoStart / 100 in text-editing mode. The
                        // bounds check keeps a short list, from skipped frames, from throwing.
                        if ((thumbnailOffsetIndex + index) < Constants.previewImages.size() && Constants.previewImages.get(thumbnailOffsetIndex + index) != null) {
                            Bitmap preview = Constants.previewImages.get(thumbnailOffsetIndex + index);
                            float h;
                            float w;

                            // The preview's longer side is 80 dp, chosen by the player's video
                            // orientation, and the other side follows the thumbnail's aspect
                            // ratio.
                            if (mp.getVideoHeight() > mp.getVideoWidth()) {
                                h = 80 * Constants.DEVICE_DENSITY;
                                w = (h / preview.getHeight()) * preview.getWidth();
                            } else {
                                w = 80 * Constants.DEVICE_DENSITY;
                                h = (w / preview.getWidth()) * preview.getHeight();
                            }

                            int leftMarging;
                            int marginMax;
                            int marginWidth;
                            // The screen extent along the bar is the device width in portrait and
                            // the device height in landscape.
                            marginWidth = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? Constants.DEVICE_WIDTH : Constants.DEVICE_HEIGHT;
                            marginWidth -= (int) w;
                            marginMax = marginWidth * 2;
                            // Slides the preview under the thumb. leftMargin runs from
                            // -marginWidth at the start to +marginWidth at the end. For example,
                            // with a 1080 px screen and a 160 px preview, marginWidth is 920, and
                            // halfway along the margin is 0. The bar has maxTickCount ticks when
                            // trimming and one per 100 ms of the trimmed clip when editing text.
                            float percent = (float) index / (float) (currentState == EditStates.Trimming ? maxTickCount : (videoEnd - videoStart) / 100);
                            leftMarging = (int) (marginMax * percent) - marginWidth;

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) w, (int) h);
                            lp.leftMargin = leftMarging;
                            videoFramePreview.setLayoutParams(lp);
                            videoFramePreview.setImageBitmap(preview);
                            videoFramePreview.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Stored for the next call's check of which thumb moved.
                prevLeftIndex = leftThumbIndex;
                prevRightIndex = rightThumbIndex;
            }
        });

        // Pauses or resumes the video and song together. A resume from outside the trim window
        // first seeks to videoStart. Only in that case does the song also restart from 0, so an
        // ordinary resume keeps both in step.
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mp.isPlaying()) {
                        Log.d(TAG, "video pause 2");
                        mp.pause();
                        if (myBackgroundMusic != null) {
                            myBackgroundMusic.pause();
                        }
                        playPause.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.ic_media_play));
                    } else {
                        if (mp.getCurrentPosition() < videoStart || mp.getCurrentPosition() > videoEnd) {
                            mp.seekTo(videoStart);
                            if (myBackgroundMusic != null) {
                                myBackgroundMusic.seekTo(0);
                            }
                        }
                        mp.start();
                        if (myBackgroundMusic != null) {
                            myBackgroundMusic.start();
                        }
                        playPause.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.ic_media_pause));
                    }
                }catch(IllegalStateException e) {

                }catch(Resources.NotFoundException ee) {

                }
            }
        });

        // Stops and rewinds to the trim start before opening the song picker, and resets the
        // progress bar to 0. The current song index goes to SongDialog under the "which" argument.
        musicSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mp != null) {
                        if (mp.isPlaying()) {
                            Log.d(TAG, "video pause 3");
                            mp.pause();
                            playPause.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.ic_media_play));
                        }
                        mp.seekTo(videoStart);
                        progressBar.setProgress((mp.getCurrentPosition() - videoStart) / 100);
                        currentText.setText(Functions.FormatTime(mp.getCurrentPosition() - videoStart));
                    }
                }catch(IllegalStateException e) {

                }catch(Resources.NotFoundException ee) {

                }
                FragmentManager fm = EditorFragment.this.getFragmentManager();
                SongDialog dialog = new SongDialog();
                Bundle args = new Bundle();
                args.putInt("which", musicSelectIndex);
                dialog.setArguments(args);
                dialog.show(fm, "song_dialog");
            }
        });

        // Trimming mode: the bar covers the whole clip with maxTickCount ticks, and the thumbs sit
        // at the current window in ticks, so videoStart 2000 puts the left thumb at 20.
        // prevLeftIndex and prevRightIndex are set from the bar so the first change detects the
        // right thumb. If thumbnails are still loading, checkPreviewLoad shows a blocking dialog.
        trimVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trimVideoButton.setVisibility(View.GONE);
                textVideoButton.setVisibility(View.GONE);
                musicSelectButton.setVisibility(View.GONE);
                rangeBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                currentText.setVisibility(View.GONE);
                saveVideoButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.VISIBLE);

                thumbnailOffsetIndex = 0;
                minText.setText(Functions.FormatTime(videoStart));
                maxText.setText(Functions.FormatTime(videoEnd));
                rangeBar.setTickCount(maxTickCount);
                rangeBar.setThumbIndices(videoStart / 100, videoEnd / 100);
                prevLeftIndex = rangeBar.getLeftIndex();
                prevRightIndex = rangeBar.getRightIndex();
                currentState = EditStates.Trimming;
                confirmButton.setOnClickListener(confirmTrimListener);
                if (previewLoading) {
                    checkPreviewLoad();
                }
            }
        });

        // Text-editing mode: the bar covers only the trimmed clip, so 2000–12,245 ms gives 102
        // ticks, and thumbnails are offset by 20. Entering this mode with no texts opens the
        // add-text dialog. Otherwise the first text is selected. Spinner.setSelection on the
        // position already selected fires no callback, so index 0 calls updateEditorSelection
        // directly.
        textVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trimVideoButton.setVisibility(View.GONE);
                textVideoButton.setVisibility(View.GONE);
                musicSelectButton.setVisibility(View.GONE);
                textSpinner.setVisibility(View.VISIBLE);
                addTextVideoButton.setVisibility(View.VISIBLE);

                thumbnailOffsetIndex = videoStart / 100;
                rangeBar.setVisibility(View.VISIBLE);
                rangeBar.setTickCount((videoEnd - videoStart) / 100);
                progressBar.setVisibility(View.GONE);
                currentText.setVisibility(View.GONE);
                saveVideoButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.VISIBLE);
                currentState = EditStates.TextEditing;
                confirmButton.setOnClickListener(confirmTextEditListener);
                if (previewLoading) {
                    checkPreviewLoad();
                }

                if (textList.size() == 0) {
                    addNewTextToVideo();
                } else if (currentVideoText != 0) {
                    currentVideoText = 0;
                    textSpinner.setSelection(currentVideoText);
                } else {
                    updateEditorSelection(0);
                }
            }
        });

        addTextVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewTextToVideo();
            }
        });

        // Any spinner choice, or a cleared choice, redraws the overlay for that text with its
        // controls and moves the bar thumbs to its time span.
        textSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "set onItemSelected currentVideoText=" + position);
                updateEditorSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d(TAG, "onNothingSelected");
                updateEditorSelection(currentVideoText);
            }
        });

        drawView.setOnTouchListener(drawViewListener);

        // ffmpeg is a singleton. The result of loading the binary is only logged, and processVideo
        // relies on it having loaded.
        ffmpeg = FFmpeg.getInstance(getActivity());
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                    Log.d(TAG, "ffmpeg.loadBinary onFailure");
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "ffmpeg.loadBinary onSuccess");
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }

        // The trimmed length is checked against the maximum in seconds times 1000. With a 60 s
        // limit, a clip of 60,001 ms shows the error dialog. Otherwise playback pauses, and the
        // export runs at original quality with the selected song.
        saveVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "save click");
                if (videoEnd - videoStart > (Constants.SETTINGS.getMax_video_length() * 1000)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.durationLengthErrorTitle);
                    builder.setMessage(String.format(getString(R.string.durationLengthErrorMessage), Constants.SETTINGS.getMax_video_length()));
                    builder.setPositiveButton(getString(R.string.button_ok), null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    try {
                        if (mp.isPlaying()) {
                            Log.d(TAG, "video pause 4");
                            mp.pause();
                            if (myBackgroundMusic != null) {
                                myBackgroundMusic.pause();
                            }
                            playPause.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.ic_media_play));
                        }
                    }catch(IllegalStateException e) {

                    }catch(Resources.NotFoundException ee) {

                    }
                    processVideo(QualityDialog.QualityTypes.Original, musicSelectIndex);
                }
            }
        });

        return rootView;
    }

    /**
     * Runs on the thumbnail thread. Clearing the shared list drops any partial thumbnails, and a
     * later prepare with no load running starts a new load. previewLoadComplete is left as it was,
     * so the range bar does not read the list afterwards. The toast is skipped while the fragment
     * is paused, and isPaused stays true until the first onResume.
     */
    public void handlePreviewError() {
        Constants.previewImages = null;
        previewLoading = false;

        if (progressDialogPreviewImages != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialogPreviewImages.dismiss();
                    progressDialogPreviewImages = null;
                }
            });
        }

        if (getActivity() != null && !isPaused) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), " Your device doesn't have enough memory to support video preview thumbnails during the edit process.  Video preview thumbnails are disabled.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * Looks up the file path in the MediaStore data column for the URI. Any exception falls back
     * to the URI's own path. That covers a null cursor, a missing column, and an empty result
     * where getString throws after moveToFirst fails. The cursor is closed on every path.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
         } catch (Exception e) {
            return contentUri.getPath();
         } finally {
            if (cursor != null) {
                cursor.close();
            }
         }
    }

    /**
     * Clearing isPaused lets handlePreviewError show its toast again.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    /**
     * newCurrent must be a valid index into textList. A new transparent ARGB bitmap the size of
     * the VideoView backs the overlay, so the view must already be laid out with a non-zero size.
     * drawHighlightedText also stores the text's layout, which resizing and export read. The
     * text's times are then clamped to the trim window. The end thumb uses end − 100: with
     * videoStart 2000 and a text at 2000–5010, the thumbs land at 0 and 29.
     */
    private void updateEditorSelection(int newCurrent){
        currentVideoText = newCurrent;
        VideoText videoText = textList.get(currentVideoText);

        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        drawBitmap = Bitmap.createBitmap(myVideoView.getWidth(), myVideoView.getHeight(), conf);
        drawCanvas = new Canvas(drawBitmap); // now we have a canvas ready to

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(myVideoView.getWidth(), myVideoView.getHeight());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        drawView.setLayoutParams(layoutParams);
        drawBitmap.eraseColor(Color.TRANSPARENT);
        drawHighlightedText(drawCanvas, videoText, true);
        drawView.setImageBitmap(drawBitmap);

        if(videoText.getStartTime() < videoStart){
            videoText.setStartTime(videoStart);
        }

        if(videoText.getEndTime() > videoEnd){
            videoText.setEndTime(videoEnd);
        }

        rangeBar.setThumbIndices((int)(videoText.getStartTime() - videoStart) / 100, (int) (videoText.getEndTime() - 100 - videoStart) / 100);
        minText.setText(Functions.FormatTime(videoText.getStartTime() - videoStart));
        maxText.setText(Functions.FormatTime(videoText.getEndTime() - videoStart));
    }

    /**
     * Active only in text-editing mode with at least one text. A press is tested in order against
     * the delete icon, the resize icon and the text body, so the icons win where they overlap the
     * box. Returning true keeps the later move and up events coming to this view.
     */
    private View.OnTouchListener drawViewListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean redraw = false;
            if (textList.size() > 0 && currentState == EditStates.TextEditing) {
                VideoText videoText = textList.get(currentVideoText);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Deleting rebuilds the spinner and blanks the overlay. If texts remain,
                        // the first becomes current and is drawn with its controls.
                        if (videoText.isDeleteIcon(event.getX(), event.getY(), getActivity())) {
                            textList.remove(currentVideoText);
                            updateAddTextSpinner();

                            drawView.setImageBitmap(null);
                            if(textList.size() > 0) {
                                currentVideoText = 0;
                                videoText = textList.get(currentVideoText);
                                redraw = true;
                            }
                        } else if (videoText.isResizeIcon(event.getX(), event.getY(), getActivity())) {
                            currentResizeX = event.getX();
                            currentResizeY = event.getY();
                            redraw = true;
                            videoText.setResizing(true);
                        } else if (videoText.isTouchInHitBox(event.getX(), event.getY())) {
                            // Dragging centres the text box on the finger, using the width and
                            // height the text reports.
                            videoText.setX(event.getX() - (videoText.getWidth() / 2f));
                            videoText.setY(event.getY() - (videoText.getHeight() / 2f));
                            redraw = true;
                            videoText.setMoving(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        videoText.setMoving(false);
                        videoText.setResizing(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (videoText.isMoving()) {
                            videoText.setX(event.getX() - (videoText.getWidth() / 2f));
                            videoText.setY(event.getY() - (videoText.getHeight() / 2f));
                            redraw = true;
                        } else if (videoText.isResizing()) {
                            float difference;
                            // The axis the finger moved further along decides.
                            if (Math.abs(currentResizeX - event.getX()) > Math.abs(currentResizeY - event.getY())) {
                                difference = currentResizeX - event.getX();
                            } else {
                                difference = currentResizeY - event.getY();
                            }
                            // Dividing by the line count scales the change per line. Dragging
                            // right by 30 px on a two-line text gives a difference of −30 and a
                            // size 15 larger, while dragging left or up shrinks it. The text
                            // layout exists because drawHighlightedText set it when the text was
                            // selected.
                            videoText.setTextSize(videoText.getTextSize() - (difference / videoText.getTextLayout().getLineCount()));
                            currentResizeX = event.getX();
                            currentResizeY = event.getY();
                            redraw = true;
                        }
                        break;
                }
                // The whole bitmap is cleared, so only the selected text and its controls are
                // shown while editing.
                if (redraw) {
                    drawBitmap.eraseColor(Color.TRANSPARENT);
                    drawHighlightedText(drawCanvas, videoText, true);
                    drawView.setImageBitmap(drawBitmap);
                }
            }
            return true;
        }
    };

    /**
     * Runs on the Timer thread every 5 ms and posts its work to the UI thread while attached. Any
     * exception is swallowed. The progress bar counts 100 ms steps from videoStart. When the
     * position reaches videoEnd − 100, playback pauses and rewinds to the trim start, and the song
     * rewinds to 0.
     */
    private TimerTask videoUpdateTask = new TimerTask() {
        @Override
        public void run () {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mp.isPlaying()) {
                                progressBar.setProgress((mp.getCurrentPosition() - videoStart) / 100);
                                currentText.setText(Functions.FormatTime(mp.getCurrentPosition() - videoStart));
                            }

                            if (currentState == EditStates.Preview && mp.isPlaying()) {
                                checkVideoTextforDisplay(mp.getCurrentPosition(), false);
                            }

                            if (mp.isPlaying() && mp.getCurrentPosition() >= videoEnd - 100) {
                                Log.d(TAG, "restart");
                                Log.d(TAG, "video pause 5");
                                mp.pause();
                                if (myBackgroundMusic != null) {
                                    myBackgroundMusic.pause();
                                }
                                mp.seekTo(videoStart);
                                if (myBackgroundMusic != null) {
                                    myBackgroundMusic.seekTo(0);
                                }
                                playPause.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.ic_media_play));
                                progressBar.setProgress(0);
                                currentText.setText(Functions.FormatTime(mp.getCurrentPosition() - videoStart));
                            }
                        }catch(Exception e) {
                            //do nothing
                        }
                    }
                });
            }
        }
    };

    /**
     * Keeps each text that overlaps the new window and clamps it to the window, and drops the
     * rest. With a window of 2000–8000, a text at 7000–10,000 becomes 7000–8000, and one at
     * 9000–10,000 is removed. The spinner is rebuilt so its positions still match textList. The
     * controls return to preview with the progress bar counting 100 ms steps of the trimmed clip.
     */
    private View.OnClickListener confirmTrimListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Iterator<VideoText> i = textList.iterator();
            while (i.hasNext()) {
                VideoText videoText = i.next();
                if (videoText.getEndTime() >= videoStart && videoText.getStartTime() <= videoEnd) {
                    if (videoText.getStartTime() < videoStart) {
                        videoText.setStartTime(videoStart);
                    }
                    if (videoText.getEndTime() > videoEnd) {
                        videoText.setEndTime(videoEnd);
                    }
                }else {
                    i.remove();
                }
            }
            updateAddTextSpinner();

            trimVideoButton.setVisibility(View.VISIBLE);
            textVideoButton.setVisibility(View.VISIBLE);
            musicSelectButton.setVisibility(View.VISIBLE);
            progressBar.setMax((videoEnd - videoStart) / 100);
            progressBar.setProgress(0);
            minText.setText(Functions.FormatTime(0));
            maxText.setText(Functions.FormatTime(videoEnd - videoStart));
            mp.seekTo(videoStart);
            if (myBackgroundMusic != null) {
                myBackgroundMusic.seekTo(0);
            }
            rangeBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            currentText.setVisibility(View.VISIBLE);
            saveVideoButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            currentState = EditStates.Preview;
            confirmButton.setOnClickListener(null);
        }
    };

    /**
     * Restores the preview controls without changing any text times. The forced redraw replaces
     * the editing view, with its box and icons, by the texts visible at the current position,
     * drawn without controls.
     */
    private View.OnClickListener confirmTextEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            trimVideoButton.setVisibility(View.VISIBLE);
            textVideoButton.setVisibility(View.VISIBLE);
            musicSelectButton.setVisibility(View.VISIBLE);
            textSpinner.setVisibility(View.GONE);
            addTextVideoButton.setVisibility(View.GONE);
            progressBar.setMax((videoEnd - videoStart) / 100);
            progressBar.setProgress((mp.getCurrentPosition() - videoStart) / 100);
            minText.setText(Functions.FormatTime(0));
            maxText.setText(Functions.FormatTime(videoEnd - videoStart));
            rangeBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            currentText.setVisibility(View.VISIBLE);
            saveVideoButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            currentState = EditStates.Preview;
            confirmButton.setOnClickListener(null);
            checkVideoTextforDisplay(mp.getCurrentPosition(), true);
        }
    };

    /**
     * Opens a dialog for the overlay text. A new text starts at videoStart and lasts 3010 ms, or
     * runs to videoEnd when the trimmed clip is 3000 ms or shorter. It starts at size 80, 30 dp
     * from the left and half the player height down. It is appended, the spinner is rebuilt, and
     * the new last entry is selected. Cancelling while no texts exist clicks the confirm button,
     * which leaves text-editing mode.
     */
    public void addNewTextToVideo() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Add Text");
        alert.setMessage("Enter a new overlay text.");

        final EditText input = new EditText(getActivity());
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                  String value = input.getText().toString();
                  Log.d(TAG, value);
                  int height = myVideoView.getHeight();

                  VideoText text = new VideoText();
                  text.setStartTime(videoStart);

                //code for 3 seconds only
                if((videoEnd - videoStart) > 3000) {
                    text.setEndTime(videoStart + 3010);
                } else {
                    text.setEndTime(videoEnd);
                }

                  text.setTextSize(80f);
                  text.setText(value);
                  text.setX(30 * Constants.DEVICE_DENSITY);
                  text.setY(height/2);
                  Log.d(TAG, "X="+ text.getX()+" Y=" + text.getY());
                  textList.add(text);
                  updateAddTextSpinner();
                currentVideoText = textList.size() - 1;
                textSpinner.setSelection(currentVideoText);
            }
        });

        alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              if (textList.size() == 0) {
                  confirmButton.callOnClick();
              }
            }
        });

        alert.show();
    }

    /**
     * Draws one text at its x and y on the canvas, wrapped to the canvas width with a shadow
     * offset of 8 px. The StaticLayout is stored on the text, so line counts for resizing and
     * export reflect the last draw. With controls, a box is drawn from the text's bounds, with the
     * close icon centred on its top-left corner and the resize icon on its bottom-right corner.
     * The touch hit tests use those two corners.
     */
    private void drawHighlightedText(Canvas c, VideoText videoText, boolean drawControls) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(videoText.getTextPaint().getColor());
        textPaint.setShadowLayer(1, 8, 8, getResources().getColor(R.color.videoTextShadow));
        textPaint.setTextSize(videoText.getTextSize());
        textPaint.setTypeface(Typeface.create("sans", Typeface.NORMAL));
        StaticLayout textLayout = new StaticLayout(videoText.getText(), textPaint, c.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        videoText.setTextLayout(textLayout);
        // draw text at the text's position on the Canvas
        c.save();
        c.translate(videoText.getX(), videoText.getY());
        textLayout.draw(c);
        c.restore();

        if(drawControls) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(videoText.getText(), 0, videoText.getText().length(), bounds);
            c.drawRect(videoText.getLeft(), videoText.getTop(), videoText.getRight(), videoText.getBottom(), videoText.getStrokePaint());
            Bitmap closeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.close_icon);
            c.drawBitmap(closeIcon, videoText.getLeft()-(closeIcon.getWidth() / 2), videoText.getTop()-(closeIcon.getHeight() / 2), null);
            Bitmap resizeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.resize_icon);
            c.drawBitmap(resizeIcon, videoText.getRight()-(resizeIcon.getWidth() / 2), videoText.getBottom()-(resizeIcon.getHeight() / 2), null);
        }
    }

    /**
     * Does nothing until updateEditorSelection has created the overlay bitmap. The first pass
     * flips each text's drawn flag when the position enters or leaves its span, and it redraws
     * only on a flip or when forced. Entry uses strict bounds and exit uses inclusive ones: a text
     * at 2000–5010 is drawn at 2005 ms but not at 2000 or 5010. The second pass redraws every text
     * strictly inside its span, without controls.
     */
    private void checkVideoTextforDisplay(int currentPosition, boolean forceRedaw){
        if(drawBitmap != null) {
            boolean redraw = false;
            Iterator<VideoText> textIterator = textList.iterator();
            for (; textIterator.hasNext(); ) {
                VideoText videoText = textIterator.next();
                if (videoText.getStartTime() < currentPosition && currentPosition < videoText.getEndTime() && !videoText.isDrawn()) {
                    videoText.setDrawn(true);
                    redraw = true;
                } else if (!(videoText.getStartTime() <= currentPosition && currentPosition <= videoText.getEndTime()) && videoText.isDrawn()) {
                    videoText.setDrawn(false);
                    redraw = true;
                }
            }
            if(forceRedaw){
                redraw = true;
            }
            if(redraw) {
                Log.d(TAG, "checkVideoTextforDisplay - redraw");
                drawBitmap.eraseColor(Color.TRANSPARENT);
                textIterator = textList.iterator();
                for (; textIterator.hasNext(); ) {
                    VideoText videoText = textIterator.next();
                    if (videoText.getStartTime() < currentPosition && currentPosition < videoText.getEndTime()) {
                        drawHighlightedText(drawCanvas, videoText, false);
                    }
                }
                drawView.setImageBitmap(drawBitmap);
            }
        }
    }

    /**
     * isPaused suppresses the low-memory toast. Only the background song is paused here, and the
     * button shows the play icon.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        if (myBackgroundMusic != null) {
            myBackgroundMusic.pause();
        }
        playPause.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.ic_media_play));
    }

    /**
     * Releases the song player, cancels the timer so the update task stops posting, and releases
     * both retrievers. Any exception from releasing is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (myBackgroundMusic != null) {
            myBackgroundMusic.pause();
            myBackgroundMusic.release();
            myBackgroundMusic = null;
        }

        timer.cancel();

        try {
            retriever.release();
            retriever = null;
            OSretriever.release();
            OSretriever = null;
        }catch(Exception e) {

        }
   }

    /**
     * Builds the spinner items in textList order, so a spinner position equals a textList index.
     * currentVideoText and updateEditorSelection rely on that.
     */
    public void updateAddTextSpinner() {
        ArrayList<String> items = new ArrayList<String>();
        Iterator<VideoText> textIterator = textList.iterator();
        for (;textIterator.hasNext();) {
            VideoText text = textIterator.next();
            items.add(text.getText());
        }

        ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
        textSpinner.setAdapter(adp);
    }

    /**
     * Any previous song is stopped and released first. Index 0 leaves no song. Any other index is
     * looked up in Constants.songsList. MediaPlayer.create returns null when it cannot prepare the
     * song, and every use of myBackgroundMusic is null-checked.
     */
    public void updateSelectedMusic(int which) {
        musicSelectIndex = which;

        if (myBackgroundMusic != null) {
            myBackgroundMusic.stop();
            myBackgroundMusic.release();
            myBackgroundMusic = null;
        }

        if (musicSelectIndex != 0) {
            myBackgroundMusic = MediaPlayer.create(getActivity(), Uri.parse(Constants.songsList.get(musicSelectIndex).getSavePath()));
        }
    }

    /**
     * Each line of each text goes to its own file, numbered by the running counter i, and becomes
     * one drawtext filter in a comma-joined chain. Times are whole seconds from integer division:
     * 2500 ms becomes 2. Size and position scale from view pixels to video pixels: a size 80 in an
     * 800 px player over 1080 px video becomes 108. The line offset grows by (size + 8 dp) ×
     * ratio.
     */
    public void processVideo(QualityDialog.QualityTypes selectedQuality, int songIndex) {
        // Kept for the media scan, which runs even when the user has left the screen.
        final Context appContext = getActivity().getApplicationContext();
        File outputFile = Functions.getOutputMediaFile(getActivity(), false);
        File tempFile = Functions.getOutputMediaFile(getActivity(), true);
        // No cursor, no row or no data column: the URI path is used as it is.
        String filePath = getRealPathFromURI(getActivity(), originalUri);

        // Portrait is judged from the VideoView's shape on screen, not from the video's own
        // dimensions.
        boolean isPortrait = myVideoView.getHeight() > myVideoView.getWidth();
        int i = 0;
        ArrayList<File> textFiles =  new ArrayList<File>();
        Log.d(TAG, "orientation="+isPortrait);
        String textPrint = "";
        for (VideoText videoText : textList) {
            int lineheight = 0;
            for (int line = 0; line < videoText.getTextLayout().getLineCount(); line++) {
                String text = videoText.getTextLayout().getText().subSequence(videoText.getTextLayout().getLineStart(line), videoText.getTextLayout().getLineEnd(line)).toString().trim();
                Log.d(TAG, "text=" + text);
                File textFile = Functions.getTextFile(getActivity(), i);
                textFiles.add(textFile);
                i++;
                try {
                    PrintWriter writer = new PrintWriter(textFile.getPath(), "UTF-8");
                    writer.println(text);
                    writer.close();
                    textPrint = textPrint + ((textPrint.equals(""))?"":",")+"drawtext=fontfile=/system/fonts/DroidSans.ttf:textfile="+textFile.getPath()+":"+
                            "enable'=between(t,"+videoText.getStartTime() / 1000+","+videoText.getEndTime() / 1000+")':fontcolor=white:"+
                            "fontsize="+(videoText.getTextSize() * mp.getVideoHeight()/myVideoView.getHeight())+":x="+((videoText.getLeft()+(8* Constants.DEVICE_DENSITY)) * mp.getVideoWidth()/myVideoView.getWidth())+":y="
                            +(((videoText.getTop()+(8* Constants.DEVICE_DENSITY)) * mp.getVideoHeight()/myVideoView.getHeight())+lineheight)+":shadowcolor=#00000099:shadowx=8:shadowy=8:expansion=none";
                    Log.d(TAG, "Player Height=" + (float) myVideoView.getHeight());
                    Log.d(TAG, "Video Height=" + (float) mp.getVideoHeight());
                    float ratio = (float) mp.getVideoHeight() / (float) myVideoView.getHeight();
                    Log.d(TAG, "ratio = " + ratio);
                    lineheight = lineheight + (int) ((videoText.getTextSize() + (8* Constants.DEVICE_DENSITY)) * ratio);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        }
        // Compressed output is 150 px tall, with a width that keeps the aspect ratio: a landscape
        // 1920×1080 clip gives 266x150.
        try {
            float ratio;
            if(isPortrait) {
                ratio = (float) mp.getVideoHeight() / (float) mp.getVideoWidth();
            } else {
                ratio = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();
            }
            String compressedRatio = Integer.toString((int) (150f * ratio)) + "x150";

            // When a song is chosen, it is mixed in with amix and the output stops at the shorter
            // input. A portrait clip with text is first rotated with transpose=1, then the
            // drawtext filters run and the result goes to the temporary file. Otherwise it is
            // written straight to the output file. The trim is applied through -ss and -t from
            // FormatTime. Compressed quality adds a 96k video bitrate and the 150 px size.
            String cmd = "-y -i "+filePath+" "+((songIndex != 0)?"-i " + Constants.songsList.get(songIndex).getSavePath() +" -filter_complex amix=inputs=2:duration=shortest ":"")+
                    ((textPrint.equals(""))?"":"-vf " + ((isPortrait)?"transpose=1,":""))+textPrint+((textPrint.equals(""))?"":" ")+"-ss 00:"+Functions.FormatTime(videoStart)+" "+"-t 00:"+Functions.FormatTime(videoEnd-videoStart)+" "+
                    ((selectedQuality == QualityDialog.QualityTypes.Compressed)? "-b:v 96k -bufsize 96k -s " + compressedRatio + " " :"")+"-strict experimental -preset ultrafast -ar 44100 "+
                    ((isPortrait && !textPrint.equals(""))?tempFile.getPath():outputFile.getPath());

            Log.d(TAG, cmd);
            // A final copy for use in the handlers below.
            final String textPrintOutput = textPrint;

            // Runs asynchronously. Progress, start and finish arrive through this handler.
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    Log.d(TAG, "onSuccess - " + message);
                }

                // Takes the first "time=… bitrate" match from ffmpeg's output. Parsed as UTC, the
                // date's millisecond value is the elapsed time. time=00:00:05.00 against a 10,000
                // ms trimmed clip sets 50%.
                @Override
                public void onProgress(String message) {
                    int intDuration = videoEnd - videoStart;
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SS");
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Pattern pattern = Pattern.compile("time=(.*?) bitrate");
                    Matcher matcher = pattern.matcher(message);
                    while (matcher.find()) {
                        try {
                            Date date = formatter.parse(matcher.group(1));
                            int diff = (int)date.getTime();
                            Log.d(TAG, matcher.group(1)+" "+diff+" "+intDuration);
                            progressDialog.setProgress((int) (diff * 100f / intDuration));

                            break;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(String message) {
                    Log.d(TAG, "onFailure - " + message);
                }

                // The dialog is not cancellable. Its message mentions pass 1 when a rotation pass
                // will follow.
                @Override
                public void onStart() {
                    Log.d(TAG, "onStart");
                    if (getActivity() != null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("Processing...\nDepending on video size, this may take a few minutes..."+((isPortrait && !textPrintOutput.equals(""))?"\n Pass 1 of 2...":""));

                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setProgress(0);
                        progressDialog.setMax(100);
                        progressDialog.show();
                    }
                }

                // Runs after the first pass ends. A portrait clip with text needs the second pass.
                // Any other clip is already in its final file.
                @Override
                public void onFinish() {
                    Log.d(TAG, "onFinish");
                    // A dialog whose activity is gone has lost its window.
                    if (progressDialog != null && getActivity() != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    if (isPortrait && !textPrintOutput.equals("")) {
                        // transpose=2 rotates 90 degrees counterclockwise, undoing the clockwise
                        // transpose=1 of the first pass, so the text drawn on the rotated frame
                        // ends up rotated back with the picture.
                        String cmd = "-y -i " + tempFile.getPath() + " -vf transpose=2 -strict experimental -preset ultrafast " + outputFile.getPath();

                        try {
                            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                                @Override
                                public void onSuccess(String message) {
                                    Log.d(TAG, "onSuccess - " + message);
                                }

                                @Override
                                public void onProgress(String message) {
                                    int intDuration = videoEnd - videoStart;
                                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SS");
                                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Pattern pattern = Pattern.compile("time=(.*?) bitrate");
                                    Matcher matcher = pattern.matcher(message);
                                    while (matcher.find()) {
                                        try {
                                            Date date = formatter.parse(matcher.group(1));
                                            int diff = (int) date.getTime();
                                            Log.d(TAG, matcher.group(1) + " " + diff + " " + intDuration);
                                            progressDialog.setProgress((int) (diff * 100f / intDuration));

                                            break;
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(String message) {
                                    Log.d(TAG, "onFailure - " + message);
                                }

                                @Override
                                public void onStart() {
                                    Log.d(TAG, "onStart");
                                    if (getActivity() != null) {
                                        progressDialog = new ProgressDialog(getActivity());
                                        progressDialog.setCancelable(false);
                                        progressDialog.setMessage("Processing...\nPass 2 of 2...");
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressDialog.setProgress(0);
                                        progressDialog.setMax(100);
                                        progressDialog.show();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    Log.d(TAG, "onFinish");
                                    if (progressDialog != null && getActivity() != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    // Removes the temporary video and the text files. The media
                                    // scan gives the output a content URI, which becomes the
                                    // activity's RESULT_OK data before the activity finishes.
                                    tempFile.delete();
                                    for (File tFile : textFiles) {
                                        if (tFile.exists()) tFile.delete();
                                    }

                                    MediaScannerConnection.scanFile(appContext,
                                            new String[]{outputFile.getAbsolutePath()}, null,
                                            new MediaScannerConnection.OnScanCompletedListener() {
                                                @Override
                                                public void onScanCompleted(String path, Uri uri) {
                                                    if (getActivity() != null) {
                                                        Intent i = new Intent();
                                                        i.setData(uri);
                                                        getActivity().setResult(Activity.RESULT_OK, i);
                                                        getActivity().finish();
                                                    }
                                                }
                                            });

                                }
                            });
                        } catch (FFmpegCommandAlreadyRunningException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // In the single-pass case only the text files need deleting before the
                        // same scan and finish.
                        for (File tFile : textFiles) {
                            if (tFile.exists()) tFile.delete();
                        }
                        MediaScannerConnection.scanFile(appContext,
                                new String[]{outputFile.getAbsolutePath()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        if (getActivity() != null) {
                                            Intent i = new Intent();
                                            i.setData(uri);
                                            getActivity().setResult(Activity.RESULT_OK, i);
                                            getActivity().finish();
                                        }
                                    }
                                });
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a blocking percentage dialog only while thumbnails are still loading. The thumbnail
     * thread updates it and dismisses it, and handlePreviewError also dismisses it.
     */
    private void checkPreviewLoad() {
        if (getActivity() != null && !previewLoadComplete) {
            progressDialogPreviewImages = new ProgressDialog(getActivity());
            progressDialogPreviewImages.setCancelable(false);
            progressDialogPreviewImages.setMessage("Preparing editing components and generating preview thumbnails....");
            progressDialogPreviewImages.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialogPreviewImages.setProgress(0);
            progressDialogPreviewImages.setMax(100);
            progressDialogPreviewImages.show();
        }
    }

    /**
     * Preview plays the trimmed clip with overlays shown. Trimming puts the range bar over the
     * whole clip. TextEditing puts it over the trimmed clip to set the selected text's span.
     */
    public enum EditStates {
        Preview,
        Trimming,
        TextEditing
    }

    private EditStates currentState;
    /**
     * Starts true, so no toast appears before the first onResume.
     */
    private boolean isPaused = true;
    /**
     * Keeps videoUpdateTask from being scheduled twice, since scheduling a TimerTask again throws.
     */
    private boolean isScheduled = false;

    /**
     * One tick per 100 ms of the full clip, set in onPrepared.
     */
    private int maxTickCount;
    /**
     * The thumb indexes from the previous range-bar change, used to tell which thumb moved.
     */
    private int prevLeftIndex;
    private int prevRightIndex;
    /**
     * Added to a bar index to get an absolute thumbnail index: 0 in trimming mode and videoStart /
     * 100 in text-editing mode.
     */
    private int thumbnailOffsetIndex;
    private ImageButton confirmButton;
    private ImageButton trimVideoButton;
    private ImageButton textVideoButton;
    private ImageButton addTextVideoButton;
    private ImageButton playPause;
    private ImageButton saveVideoButton;
    private Spinner textSpinner;
    private RangeBar rangeBar;
    private VideoView myVideoView;
    private ArrayList<VideoText> textList;
    private ProgressBar progressBar;
    /**
     * Export progress dialog. Each ffmpeg pass replaces it in onStart and clears it in onFinish.
     */
    private ProgressDialog progressDialog;
    /**
     * Thumbnail-loading dialog. It is set by checkPreviewLoad and cleared on the UI thread when
     * loading ends or fails.
     */
    private ProgressDialog progressDialogPreviewImages;
    private TextView minText;
    private TextView maxText;
    private TextView currentText;
    private LinearLayout videoPreviewContainer;
    private ImageView videoFramePreview;
    /**
     * Trim window in milliseconds of the full clip. It is reset in onPrepared and changed only by
     * the range bar in trimming mode.
     */
    private int videoStart;
    private int videoEnd;
    /**
     * The VideoView's player, null until the first onPrepared.
     */
    private MediaPlayer mp;
    private MediaPlayer myBackgroundMusic;
    /**
     * Index of the selected text in textList, which is also its spinner position.
     */
    private int currentVideoText = 0;
    private Timer timer;
    private FFmpeg ffmpeg;
    private Uri originalUri;
    private ImageView drawView;
    /**
     * Last finger point during a resize drag. Each move measures its change from here and then
     * updates it.
     */
    private float currentResizeX;
    private float currentResizeY;
    private ImageButton musicSelectButton;
    /**
     * Index into Constants.songsList. 0 means no song.
     */
    private int musicSelectIndex;
    /**
     * Length of the longer side of each cached thumbnail.
     */
    private final int previewImageSize = 30;// dp
    /**
     * The overlay bitmap is created by updateEditorSelection and reused by every later draw until
     * the next selection replaces it.
     */
    private Bitmap drawBitmap;
    private Canvas drawCanvas;
    /**
     * True once thumbnails can be read by the range-bar listener.
     */
    private boolean previewLoadComplete;
    private boolean previewLoading;
    /**
     * False until the first prepare, and it stops later prepares from autoplaying.
     */
    private boolean editorOpen;
    private FFmpegMediaMetadataRetriever retriever;
    private MediaMetadataRetriever OSretriever;
}
