package com.valnevia.video.utility;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.valnevia.video.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers for file paths, time text and media orientation.
 */
public class Functions {

    //TODO there needs to be better file exception handling
    public static File getOutputMediaFile(Context context, boolean isTemp){
        //To be safe, you should check that the SDCard is mounted using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), context.getString(R.string.videoDirectory));


        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // If the directory can't be created, the method returns null, so callers must check
            // for it. Only the directory is created, never the file.
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name has one-second resolution, e.g. VID_yyyyMMdd_HHmmss.mp4. Two calls in the same
        // second with the same isTemp give the same path.
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + (isTemp? "TMP_" : "VID_")+ timeStamp + ".mp4");

        return mediaFile;
    }

    public static File getTextFile(Context context, int i){
        //To be safe, you should check that the SDCard is mounted using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), context.getString(R.string.videoDirectory));


        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The index i keeps files made within the same second apart.
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "TXT_"+ timeStamp + "_" + i + ".txt");

        return mediaFile;
    }


    public static void galleryAddVideo(Context context, Uri videoPathUri) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(videoPathUri);
        // The intent is built either way, but it is only sent when there is a context.
        if(context != null){
            context.sendBroadcast(intent);
        }
    }

    public static String FormatTime(long time) {
        // Negative input is clamped, so the result is never negative.
        if (time < 0) {
            time = 0;
        }
        Date date = new Date(time);
        // Only minutes and seconds are shown, so values of an hour or more wrap, e.g. 61 minutes
        // shows as 01:00.0.
        DateFormat df = new SimpleDateFormat("mm:ss");
        DateFormat df2 = new SimpleDateFormat("SSS");
        // A duration, not a time of day: no zone offset applies.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        String prefinal = df.format(date);
        String last = df2.format(date);

        // Keeps just the tenths digit and truncates rather than rounds: 1234 ms gives 00:01.2.
        prefinal += "." + last.substring(0,1);

        return prefinal;
    }

    // returns the orientation of a file (image or video)
    public static int getMediaOrientation(Context context, Uri previewUri, String type) {
        int rotate = 0;
        // The match ignores case. A null type throws NullPointerException.
        if (type.toLowerCase().equals("image")) {
            String[] columns = {MediaStore.Images.Media.ORIENTATION};
            Cursor cursor = context.getContentResolver().query(previewUri, columns, null, null, null);
            // With no cursor, the orientation is read from EXIF data at the URI path.
            if (cursor == null) {
                rotate = getOrientationAlternate(previewUri);
            } else {
                int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                // An empty cursor leaves the rotation at 0.
                if (cursor.moveToFirst()) {
                    if (cursor.isNull(orientationColumnIndex)) {
                        rotate = 0;
                    } else {
                        rotate = cursor.getInt(orientationColumnIndex);
                    }
                }
                cursor.close();
            }
        } else {
            // Every type other than image, such as video, goes straight to the EXIF path.
            rotate = getOrientationAlternate(previewUri);
        }
        return rotate;
    }

    private static int getOrientationAlternate(Uri previewUri){
        int rotate = 0;
        try {
            // The URI path is used as a file path. An IOException is logged and the result is 0.
            ExifInterface exif = new ExifInterface(previewUri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Orientations other than the three rotations, including the mirrored ones, give 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotate = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotate = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotate = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

}
