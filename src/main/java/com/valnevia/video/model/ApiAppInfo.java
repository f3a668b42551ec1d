package com.valnevia.video.model;

/**
 * The get_video_app_info reply: the result, an error message, and the app settings on success.
 */
public class ApiAppInfo {

    private String result;
    private String message;
    private AppSettings info;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public AppSettings getInfo() {
        return info;
    }

}
