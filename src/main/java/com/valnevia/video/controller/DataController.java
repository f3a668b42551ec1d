/*
 * Gives the app one static entry point for its server requests, handing each call to a single
 * shared DataProvider that is created on first use. Each method first makes the provider if the
 * field is null, so any of them may be called first, then forwards its arguments and callback
 * unchanged. Replies come back through the DataProvider callback types, and requestSongs passes
 * only a cache path with no callback. Every method reads and writes the same public static field,
 * so each call, wherever it comes from, goes to one provider.
 */
package com.valnevia.video.controller;

import android.content.Context;
import android.net.Uri;

import com.valnevia.video.provider.DataProvider;

import java.util.Date;

public class DataController {

    /**
     * Public and static, so code elsewhere can read this instance or swap it; once set, the null
     * checks below never replace it.
     */
    public static DataProvider dataProvider;

    public static void requestAppSettings(DataProvider.DataCallbackStartUp callback){
        if(dataProvider == null){ dataProvider = new DataProvider(); }
        dataProvider.getSettings(callback);
    }

    public static void requestAppAds(DataProvider.DataCallbackStartUp callback){
        if(dataProvider == null){ dataProvider = new DataProvider(); }
        dataProvider.getAppAds(callback);
    }

    public static void requestSongs(String cachePath){
        if(dataProvider == null){ dataProvider = new DataProvider(); }
        dataProvider.getSongs(cachePath);
    }

    public static void loginUser(String loginId, String password, DataProvider.DataCallbackLogin callback){
        if(dataProvider == null){ dataProvider = new DataProvider(); }
        dataProvider.loginUser(loginId, password, callback);
    }

    public static void getKeywords(DataProvider.DataCallbackSubmit callback){
        if(dataProvider == null){ dataProvider = new DataProvider(); }
        dataProvider.getKeywords(callback);
    }

    public static void checkPublishDates(String clerkId, String keywordId, Date startDate, Date endDate, DataProvider.DataCallbackSubmit callback){
        if(dataProvider == null){ dataProvider = new DataProvider(); }
        dataProvider.checkPublishDates(clerkId, keywordId, startDate, endDate, callback);
    }

    /**
     * The scheduled date and time go in as two separate Date values, and keywords is a single
     * string.
     */
    public static void submitVideo(Context context, Uri videoUri, String clerkId, Date dateScheduled, Date timeScheduled, String keywords, String name, String message, boolean redeemable, boolean shareable, boolean published, DataProvider.DataCallbackSubmit callback){
        if(dataProvider == null){ dataProvider = new DataProvider(); }
        dataProvider.submitVideo(context, videoUri, clerkId, dateScheduled, timeScheduled, keywords, name, message, redeemable, shareable, published, callback);
    }

    /**
     * Unlike submitVideo, this takes a start and end date range, one keyword id, and the extra
     * replace and broadcast values.
     */
    public static void submitOptIn(Context context, Uri videoUri, String clerkId, Date startDate, Date endDate, String keywordId, String name, String message, boolean redeemable, boolean shareable, boolean published, boolean replace, String broadcast, DataProvider.DataCallbackSubmit callback){
        if(dataProvider == null){ dataProvider = new DataProvider(); }
        dataProvider.submitOptIn(context, videoUri, clerkId, startDate, endDate, keywordId, name, message, redeemable, shareable, published, replace, broadcast, callback);
    }

}
