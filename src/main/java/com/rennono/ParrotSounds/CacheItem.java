package com.rennono.ParrotSounds;

import java.io.Serializable;

/*
 * The cache state of one sound: its status, whether its file is in the cache, the frame that
 * callers keep with it, and the name of its file in the cache directory.
 * */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    boolean cached;
    int frame;
    String fileName = "";

    /**
     * An item with no file, not cached and READY, for keys that are not in a map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheStatus getStatus() {
        return status;
    }

    public boolean isCached() {
        return cached;
    }

    public int getFrame() {
        return frame;
    }

    public String getFileName() {
        return fileName;
    }
}
