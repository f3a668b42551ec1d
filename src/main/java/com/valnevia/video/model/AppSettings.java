package com.valnevia.video.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * App settings from the server: the ad rotation time and the longest video in seconds, and the
 * longest message in characters. Parcelable, so SendActivity can keep it in its saved state.
 */
public class AppSettings implements Parcelable {

    private int ad_rotation_time;
    private int max_video_length;
    private int max_message_length;

    public int getAd_rotation_time() {
        return ad_rotation_time;
    }

    public int getMax_video_length() {
        return max_video_length;
    }

    public int getMax_message_length() {
        return max_message_length;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ad_rotation_time);
        dest.writeInt(max_video_length);
        dest.writeInt(max_message_length);
    }

    public static final Parcelable.Creator<AppSettings> CREATOR = new Parcelable.Creator<AppSettings>() {
        @Override
        public AppSettings createFromParcel(Parcel in) {
            AppSettings settings = new AppSettings();
            settings.ad_rotation_time = in.readInt();
            settings.max_video_length = in.readInt();
            settings.max_message_length = in.readInt();
            return settings;
        }

        @Override
        public AppSettings[] newArray(int size) {
            return new AppSettings[size];
        }
    };

}
