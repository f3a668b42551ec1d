package com.valnevia.video.model;

/**
 * The startupload reply: the id that every chunk and the create call of this upload carry.
 */
public class ApiStartUpload {

    private String result;
    private int upload_id;

    public int getUpload_id() {
        return upload_id;
    }

}
