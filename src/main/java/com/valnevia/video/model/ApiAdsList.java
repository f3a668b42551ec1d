package com.valnevia.video.model;

import java.util.ArrayList;

/**
 * The get_video_app_ads reply: each ad is an image address and the link it opens.
 */
public class ApiAdsList {

    private String result;
    private String message;
    private ArrayList<ApiAd> ads;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<ApiAd> getAds() {
        return ads;
    }

    public static class ApiAd {

        private String image;
        private String url;

        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }

    }

}
