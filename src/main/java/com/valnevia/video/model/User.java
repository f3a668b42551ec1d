/*
 * Keeps the clerk's id, token and share flag, and copies them into a Parcel and back.
 * writeToParcel and createFromParcel must handle the fields in the same order.
 */
package com.valnevia.video.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in clerk. Parcelable, so SendActivity can keep it in its saved state.
 */
public class User implements Parcelable {

    /**
     * Set and parceled here, but no getter reads it back in this class.
     */
    private String clerk_id;
    private String clerk_token;
    private boolean can_share;

    public void setClerk_id(String clerk_id) {
        this.clerk_id = clerk_id;
    }

    public String getClerk_token() {
        return clerk_token;
    }

    public void setClerk_token(String clerk_token) {
        this.clerk_token = clerk_token;
    }

    public boolean isCan_share() {
        return can_share;
    }

    public void setCan_share(boolean can_share) {
        this.can_share = can_share;
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clerk_id);
        dest.writeString(clerk_token);
        // The flag travels as an int, 1 for true and 0 for false.
        dest.writeInt(can_share ? 1 : 0);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            User user = new User();
            // Reads follow writeToParcel's order (id, token, flag), so adding a field means
            // changing both methods the same way.
            user.clerk_id = in.readString();
            user.clerk_token = in.readString();
            // Only 1 maps back to true; any other int reads as false.
            user.can_share = in.readInt() == 1;
            return user;
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

}
