package com.rennono.ParrotSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.rennono.ParrotSounds.CacheItem.CacheStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Handles SET_DOWNLOADED: records a download that finished after AudioCacheService switched to
 * another file, in the file it was queued for (AUDIO_CACHE_FILENAME), and saves that file.
 * Started as a foreground service, so it shows a notification while it works.
 * */
public class AudioCacheUpdater extends IntentService {

    // The same literal strings as AudioCacheService.Constants, whose constants are private.
    private static final String SAVED = "com.example.ParrotSounds.AudioCacheUpdater.broadcast.SAVED";
    private static final String ERROR = "com.example.ParrotSounds.AudioCacheUpdater.broadcast.ERROR";
    private static final String KEY = "com.example.ParrotSounds.extra.KEY";
    private static final String AUDIO_CACHE_FILENAME = "com.example.ParrotSounds.extra.AUDIO_CACHE_FILENAME";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(KEY);
        String action = ERROR;
        try {
            // The file's registered map is the newest, else its saved copy is read.
            AudioCacheMap cacheMap = AudioCacheService.getRegisteredCache(filename);
            if (cacheMap == null) {
                try (InputStream in = openFileInput(filename)) {
                    cacheMap = AudioCacheMap.readFrom(in);
                }
            }
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.writeTo(out);
            }
            action = SAVED;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            //NOP, ERROR is sent
        }
        // The start intent's extras carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
