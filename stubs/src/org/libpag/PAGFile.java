/* Stand-in for libpag (not served on Maven Central; a native renderer): only the members the app calls. */
package org.libpag;

import android.graphics.BitmapFactory;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A loaded animation file; the stand-in renderer takes its size from the file's image bounds. */
public class PAGFile {
    public interface LoadListener {
        void onLoad(PAGFile pagFile);
    }

    private final int width;
    private final int height;

    private PAGFile(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Reads the file on a thread of its own and calls back there, with null when it can't be read. */
    public static void LoadAsync(String path, LoadListener listener) {
        new Thread(() -> listener.onLoad(Load(path)), "PAGFile.LoadAsync").start();
    }

    public static PAGFile Load(String path) {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // Any file that is not a bitmap image gives null here, including a real PAG file, unlike
        // libpag, which parses PAG data.
        return bounds.outWidth > 0 && bounds.outHeight > 0 ? new PAGFile(bounds.outWidth, bounds.outHeight) : null;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
