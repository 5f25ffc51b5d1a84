package com.rennono.ParrotSounds;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
