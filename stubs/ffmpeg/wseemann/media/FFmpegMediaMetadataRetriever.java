/*
 * Stand-in for FFmpegMediaMetadataRetriever, whose library holds only Android native code. This
 * one decodes each frame with the machine's own ffmpeg (Debian's package).
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FFmpegMediaMetadataRetriever {

    /** The key frame nearest to the time. */
    public static final int OPTION_CLOSEST_SYNC = 0x02;
    /** The frame at the time, whether or not it is a key frame. */
    public static final int OPTION_CLOSEST = 0x03;

    private String path;

    public void setDataSource(String path) throws IllegalArgumentException {
        if (path == null || !new File(path).isFile()) {
            throw new IllegalArgumentException("no such file: " + path);
        }
        this.path = path;
    }

    /**
     * Returns the frame at timeUs (microseconds), or null where the video has none.
     */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        if (path == null) {
            throw new IllegalStateException("no data source");
        }
        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.add("-v");
        command.add("error");
        if (option == OPTION_CLOSEST_SYNC) {
            command.add("-noaccurate_seek");
        }
        command.add("-ss");
        command.add(String.format(Locale.US, "%.3f", timeUs / 1000000.0));
        command.add("-i");
        command.add(path);
        for (String arg : "-frames:v 1 -f image2pipe -c:v png -".split(" ")) {
            command.add(arg);
        }
        try {
            Process process = new ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.to(new File("/dev/null")))
                    .start();
            InputStream in = process.getInputStream();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                png.write(buffer, 0, read);
            }
            process.waitFor();
            return png.size() == 0 ? null : BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void release() {
        path = null;
    }
}
