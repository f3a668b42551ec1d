package com.valnevia.video.model;

/**
 * An SMS keyword: its id, as the server sends it back, and its text.
 */
public class AppKeyWord {

    private String id;
    private String keyword;

    public String getId() {
        return id;
    }

    public String getKeyword() {
        return keyword;
    }

}
