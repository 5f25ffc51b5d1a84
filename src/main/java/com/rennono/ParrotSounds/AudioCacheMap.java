package com.rennono.ParrotSounds;

import android.net.Uri;

import com.rennono.ParrotSounds.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/*
 * The cache items by key, the sound's address. It holds at most capacity items: adding one more
 * drops the least recently used item, and deletes that item's file when it is cached.
 * Saved and loaded whole with Java serialization through writeTo and readFrom.
 * */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface FileRemovalListener {
        void onFileRemoved(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    // Access order, so the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    // The listeners belong to the service that uses the map, so they are not saved with it.
    transient StatusListener statusListener;
    transient FileRemovalListener removalListener;

    public AudioCacheMap(int capacity, FileRemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    /**
     * Puts the other map's items into this one, replacing items with the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() > capacity) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> removed = eldest.next();
            eldest.remove();
            String path = getPath(removed.getValue());
            if (removed.getValue().cached && path.length() > 0) {
                boolean deleted = new File(path).delete();
                if (removalListener != null) {
                    removalListener.onFileRemoved(removed.getKey(), path, deleted);
                }
            }
        }
    }

    /**
     * Setters create the item when the key is new.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns CacheItem.empty() for an unknown key, never null.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean isCached) {
        item(key).cached = isCached;
    }

    public synchronized void setFrame(String key, int frame) {
        item(key).frame = frame;
    }

    public void setStatus(String key, CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Called outside the lock, as the listener may call back into the map.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setFrameAndStatus(String key, int frame, CacheStatus status) {
        setFrame(key, frame);
        setStatus(key, status);
    }

    /**
     * The folder audio in java.io.tmpdir, which Android sets to the app's cache directory.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A new file name that no other item uses, with the extension of the address's path.
     */
    public String createFileName(String key) {
        String extension = "";
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            extension = segment.substring(segment.lastIndexOf('.'));
        }
        return UUID.randomUUID() + extension;
    }

    public synchronized void setFileName(String key, String filename) {
        item(key).fileName = filename;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The cache directory, a slash and the file name, or "" when the item has no file name.
     */
    public synchronized String getPath(String key) {
        return getPath(getItem(key));
    }

    private String getPath(CacheItem item) {
        return (item.fileName.length() > 0) ? getCacheDirectory() + "/" + item.fileName : "";
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        ObjectOutputStream objectOut = new ObjectOutputStream(out);
        objectOut.writeObject(this);
        objectOut.flush();
    }

    public static AudioCacheMap readFrom(InputStream in) throws IOException, ClassNotFoundException {
        return (AudioCacheMap) new ObjectInputStream(in).readObject();
    }
}
