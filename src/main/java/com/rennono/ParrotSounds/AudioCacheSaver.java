package com.rennono.ParrotSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Writes the map registered under FILENAME to the app's file of that name. Started as a
 * foreground service, so it shows a notification while it works.
 * */
public class AudioCacheSaver extends IntentService {

    // The same literal strings as AudioCacheService.Constants, whose constants are private.
    private static final String SAVED = "com.example.ParrotSounds.AudioCacheSaver.broadcast.SAVED";
    private static final String CANCELLED = "com.example.ParrotSounds.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ERROR = "com.example.ParrotSounds.AudioCacheSaver.broadcast.ERROR";
    private static final String FILENAME = "com.example.ParrotSounds.extra.FILENAME";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = intent.getStringExtra(FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getRegisteredCache(filename);
        String action = CANCELLED;
        if (cacheMap != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.writeTo(out);
                action = SAVED;
            } catch (IOException e) {
                action = ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
