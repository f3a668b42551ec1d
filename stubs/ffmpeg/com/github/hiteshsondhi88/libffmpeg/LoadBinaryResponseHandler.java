/*
 * Stand-in for FFmpegAndroid's handler of loadBinary's callbacks (see FFmpeg in this folder).
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
