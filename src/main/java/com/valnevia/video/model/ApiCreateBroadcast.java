package com.valnevia.video.model;

/**
 * The create_video_broadcast and create_video_optin reply: the result, and a message when it failed.
 */
public class ApiCreateBroadcast {

    private String result;
    private String message;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

}
