/*
 * Stand-in for FFmpegAndroid's FFmpeg class, whose library ships an ffmpeg binary built for
 * Android devices. This one hands each command to the machine's own ffmpeg (Debian's package), and
 * reports to the handler on the main thread, as the library does on a device.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    private String binary = "ffmpeg";
    private volatile boolean running;

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Looks for ffmpeg on the PATH.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.canExecute()) {
                binary = file.getPath();
                handler.onStart();
                handler.onSuccess();
                handler.onFinish();
                return;
            }
        }
        throw new FFmpegNotSupportedException("ffmpeg was not found on the PATH");
    }

    /**
     * Runs ffmpeg with the command split on spaces as its arguments. onStart comes before this
     * returns; then onProgress for each output line, onSuccess or onFailure by the exit status,
     * and onFinish.
     */
    public void execute(String cmd, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("an ffmpeg command is already running");
        }
        running = true;
        final List<String> command = new ArrayList<String>();
        command.add(binary);
        command.addAll(Arrays.asList(cmd.split(" ")));
        final Handler mainThread = new Handler(Looper.getMainLooper());

        handler.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                int exitCode = -1;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    exitCode = process.waitFor();
                } catch (IOException e) {
                    output.append(e);
                } catch (InterruptedException e) {
                    output.append(e);
                }
                running = false;
                final boolean success = exitCode == 0;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }
}
