package com.rennono.ParrotSounds;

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

/*
 * Downloads FROM_URI to TO_PATH and reports each step with a local broadcast that carries the
 * start intent's extras, so AudioCacheService can tell which item and cache file it belongs to.
 * */
public class FileDownloader extends IntentService {

    // The same literal strings as AudioCacheService.Constants, whose constants are private.
    private static final String DOWNLOADED = "com.example.ParrotSounds.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADING = "com.example.ParrotSounds.FileDownloader.broadcast.DOWNLOADING";
    private static final String PROGRESS = "com.example.ParrotSounds.FileDownloader.broadcast.PROGRESS";
    private static final String CANCELLED = "com.example.ParrotSounds.FileDownloader.broadcast.CANCELLED";
    private static final String ERROR = "com.example.ParrotSounds.FileDownloader.broadcast.ERROR";
    private static final String OVERWRITE = "com.example.ParrotSounds.extra.OVERWRITE";
    private static final String ACCEPT_HEADER = "com.example.ParrotSounds.extra.ACCEPT_HEADER";
    private static final String FROM_URI = "com.example.ParrotSounds.extra.FROM_URI";
    private static final String TO_PATH = "com.example.ParrotSounds.extra.TO_PATH";
    private static final String PROGRESS_BYTES = "com.example.ParrotSounds.extra.PROGRESS_BYTES";
    private static final String TOTAL_BYTES = "com.example.ParrotSounds.extra.TOTAL_BYTES";
    private static final String ERROR_MESSAGE = "com.example.ParrotSounds.extra.ERROR_MESSAGE";
    private static final String UNACCEPTABLE_MIME_TYPES = "com.example.ParrotSounds.extra.UNACCEPTABLE_MIME_TYPES";

    // Set when the service is destroyed, which cancels the download under way.
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(TO_PATH));
        if (!intent.getBooleanExtra(OVERWRITE, false) && file.exists()) {
            broadcast(intent, new Intent(DOWNLOADED));
            return;
        }
        broadcast(intent, new Intent(DOWNLOADING));
        HttpURLConnection connection = null;
        try {
            String from = intent.getStringExtra(FROM_URI);
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + from);
                return;
            }
            // An error page served with status 200 is not a sound file.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    if (contentType.startsWith(mimeType)) {
                        broadcastError(intent, "Unacceptable content type " + contentType + ": " + from);
                        return;
                    }
                }
            }
            long total = connection.getContentLengthLong();
            long progress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    broadcast(intent, new Intent(PROGRESS).putExtra(PROGRESS_BYTES, progress).putExtra(TOTAL_BYTES, total));
                }
                // DOWNLOADED only when the file is whole.
                if (!cancelled && total >= 0 && progress < total) {
                    throw new IOException("Unexpected end of stream after " + progress + " of " + total + " bytes: " + from);
                }
            }
            if (cancelled) {
                file.delete();
                broadcast(intent, new Intent(CANCELLED));
            }
            else {
                broadcast(intent, new Intent(DOWNLOADED));
            }
        } catch (IOException e) {
            // No partial file is left behind.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcastError(Intent startIntent, String message) {
        broadcast(startIntent, new Intent(ERROR).putExtra(ERROR_MESSAGE, message));
    }

    private void broadcast(Intent startIntent, Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(startIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
