package com.valnevia.video;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device's media provider for the tests: a scanned file gets a content uri, as the
 * platform asks when it hands a camera a file to write to, and as MediaScannerConnection reports
 * to its listener (through the shadow Scanner).
 */
public class Gallery extends ContentProvider {

    /** The paths scanned, in order; the nth has the uri content://media/external/video/media/n. */
    public static final List<String> scanned = new ArrayList<>();

    public static void install() {
        scanned.clear();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        scanned.add(arg);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/" + scanned.size()));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** No row: the tests reach their videos by file path. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                Uri uri = MediaStore.scanFile(context.getContentResolver(), new File(path));
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }
}
