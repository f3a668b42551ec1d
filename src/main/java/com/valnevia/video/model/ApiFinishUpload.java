/*
 * Holds only a result string, read through its single getter.
 */
package com.valnevia.video.model;

/**
 * The finishupload reply.
 */
public class ApiFinishUpload {

    private String result;

    public String getResult() {
        return result;
    }

}
