package com.rennono.ParrotSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/*
 * Reads the app's file FILENAME into a map and registers it under that name. With
 * MERGE_AND_DELETE, a file that AudioCacheService marked not found is not read again.
 * */
public class AudioCacheLoader extends IntentService {

    // The same literal strings as AudioCacheService.Constants, whose constants are private.
    private static final String LOADED = "com.example.ParrotSounds.AudioCacheLoader.broadcast.LOADED";
    private static final String FILE_NOT_FOUND = "com.example.ParrotSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ERROR = "com.example.ParrotSounds.AudioCacheLoader.broadcast.ERROR";
    private static final String FILENAME = "com.example.ParrotSounds.extra.FILENAME";
    private static final String MERGE_AND_DELETE = "com.example.ParrotSounds.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        boolean merge = intent.getBooleanExtra(MERGE_AND_DELETE, false);
        String action;
        if (merge && AudioCacheService.isNotFound(this, filename)) {
            action = FILE_NOT_FOUND;
        }
        else {
            try (InputStream in = openFileInput(filename)) {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(in));
                action = LOADED;
            } catch (FileNotFoundException e) {
                action = FILE_NOT_FOUND;
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                action = ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FILENAME, filename);
        result.putExtra(MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
