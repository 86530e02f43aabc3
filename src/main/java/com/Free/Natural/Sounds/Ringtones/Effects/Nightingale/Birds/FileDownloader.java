/*
 * Downloads one URL per intent on the IntentService's worker thread, broadcasting DOWNLOADING,
 * then PROGRESS for each chunk read, then DOWNLOADED or ERROR. Bytes go to TO_PATH plus ".part",
 * and TO_PATH is written only by the rename after the stream ends. Any IOException or
 * RuntimeException deletes the partial file and ends as ERROR with the exception's text.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into a partial file beside TO_PATH, then moves it to TO_PATH. Each broadcast
 * carries every extra the download was started with.
 */
public class FileDownloader extends IntentService {

    static final String PARTIAL_SUFFIX = ".part";

    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.extra.";
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File partial = new File(target.getPath() + PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        // DOWNLOADING goes out before any check, so even a refused overwrite sends DOWNLOADING and
        // then ERROR.
        broadcast(intent, "DOWNLOADING");
        try {
            // An existing target without OVERWRITE is an error, and no connection is opened.
            if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException("File already exists: " + target);
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 is an error, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameter is compared, and case-sensitively:
            // "text/html; charset=utf-8" becomes "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is passed on as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                // One PROGRESS broadcast is sent per read of up to 16384 bytes, so a 40000-byte
                // body sends at least three.
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Each PROGRESS broadcast is a copy of the request plus the two counters, so
                    // it carries the request's extras.
                    Intent progress = new Intent(intent);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcast(progress, "PROGRESS");
                }
            } finally {
                out.close();
                in.close();
            }
            // renameTo reports failure by returning false, so it is turned into an IOException
            // here.
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to move " + partial + " to " + target);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // This covers every failure after the partial file was opened; when none exists,
            // delete only returns false.
            partial.delete();
            Intent error = new Intent(intent);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
            broadcast(error, "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The request's extras are copied into each broadcast, so FROM_URI and TO_PATH always travel
     * with it.
     */
    private void broadcast(Intent extras, String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
