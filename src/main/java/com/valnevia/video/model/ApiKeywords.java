package com.valnevia.video.model;

import java.util.ArrayList;

/**
 * The get_keywords reply: each keyword comes wrapped in an ApiSmsKeyword.
 */
public class ApiKeywords {

    private String result;
    private String message;
    private ArrayList<ApiSmsKeyword> keywords;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<ApiSmsKeyword> getKeywords() {
        return keywords;
    }

}
