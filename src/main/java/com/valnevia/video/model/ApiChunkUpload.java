package com.valnevia.video.model;

/**
 * The uploadchunk reply: the result, and a message when it failed.
 */
public class ApiChunkUpload {

    private String result;
    private String message;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

}
