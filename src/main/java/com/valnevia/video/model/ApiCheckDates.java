package com.valnevia.video.model;

/**
 * The check_publish_dates reply: the result, and a message when it failed.
 */
public class ApiCheckDates {

    private String result;
    private String message;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

}
