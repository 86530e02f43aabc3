/*
 * Static helpers: a check that external storage is mounted, and whole-file UTF-8 reads and writes
 * of app-private files through openFileInput and openFileOutput.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * External storage state, and the text files that the caches and the playlist keep in
 * app-private storage.
 */
final class StorageUtils {

    private StorageUtils() {
    }

    static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Throws FileNotFoundException when the app has no such file.
     */
    static String readFile(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // The whole file is gathered in memory before decoding.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8, matching the encoding writeFile uses.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    static void writeFile(Context context, String filename, String text) throws IOException {
        // MODE_PRIVATE replaces any existing content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
