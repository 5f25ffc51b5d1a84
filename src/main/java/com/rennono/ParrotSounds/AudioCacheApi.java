package com.rennono.ParrotSounds;

import android.app.PendingIntent;

import com.rennono.ParrotSounds.CacheItem.CacheStatus;

/*
 * What a bound caller can do with the AudioCacheService that LocalBinder hands it.
 * */
public interface AudioCacheApi {
    boolean download(String key);
    boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteCachedFile(String key);
    String getCacheDirectory();
    CacheItem getItem(String key);
    boolean containsKey(String key);
    boolean isCached(String key);
    void setCached(String key, boolean isCached);
    void setFrame(String key, int frame);
    void setStatus(String key, CacheStatus status);
    void setFrameAndStatus(String key, int frame, CacheStatus status);
    String getPath(String key);
    String getFileName(String key);
    void setStatusListener(StatusListener listener);
}
