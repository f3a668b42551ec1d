/*
 * Holds the login reply's fields as plain strings, including the id, token, share flag and API
 * key; only getters are given, so nothing in this class changes them.
 */
package com.valnevia.video.model;

/**
 * The get_clerk_token reply. can_share is the text "1" or "0".
 */
public class ApiClerkLogin {

    private String result;
    private String message;
    private String clerk_id;
    private String clerk_token;
    /**
     * Kept as text here, while User holds the same flag as a boolean.
     */
    private String can_share;
    private String api_key;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getClerk_id() {
        return clerk_id;
    }

    public String getClerk_token() {
        return clerk_token;
    }

    public String getCan_share() {
        return can_share;
    }

    public String getApi_key() {
        return api_key;
    }

}
