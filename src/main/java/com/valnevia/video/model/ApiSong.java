package com.valnevia.video.model;

/**
 * A song from get_songs. savePath is where the file is downloaded, and noSong marks the "None"
 * entry that stands for no music.
 */
public class ApiSong {

    private String name;
    private String ssl_url;
    private String savePath;
    private boolean noSong;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSsl_url() {
        return ssl_url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public boolean isNoSong() {
        return noSong;
    }

    public void setNoSong(boolean noSong) {
        this.noSong = noSong;
    }

}
