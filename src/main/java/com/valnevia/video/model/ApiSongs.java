/*
 * Holds one ApiSong under the property name Song.
 */
package com.valnevia.video.model;

public class ApiSongs {

    private ApiSong Song;

    public ApiSong getSong() {
        return Song;
    }

    public void setSong(ApiSong song) {
        this.Song = song;
    }

}
