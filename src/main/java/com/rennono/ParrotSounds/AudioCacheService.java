/*
 * Runs as an Android service that owns the in-memory AudioCacheMap for the current cache file and
 * drives the helper services that load, save, download into and update cache files. Requests
 * arrive as intent actions through onStartCommand or as AudioCacheApi calls on the instance that
 * onBind wraps in a LocalBinder. Work goes out by intent to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Their results come back as local broadcasts to four
 * inner receivers registered in onCreate, which update item status in cacheMap and resend results
 * as the service's own broadcasts. Maps pass between components by name through the static
 * fileCaches registry, and savingFileName, loadingFileName and pendingLoadName stop a repeated
 * save or load of the same name while one runs. Queued downloads are counted in activeDownloads
 * and pendingDownloads, and the service stays in the foreground with a progress notification until
 * that count falls back to zero, when unsaved changes are saved.
 */
package com.rennono.ParrotSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.rennono.ParrotSounds.AudioCacheMap.FileRemovalListener;
import com.rennono.ParrotSounds.CacheItem.CacheStatus;
import com.rennono.ParrotSounds.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * The AudioCacheService keeps the AudioCacheMap of the current file and the cache state of its items.
 *  Cache maps are saved and loaded through AudioCacheSaver and AudioCacheLoader, and
 *  files are downloaded into the cache through FileDownloader.
 * */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Holds the intent actions, broadcast actions, extra keys and preference names the service
     * uses. The strings in the nested classes are private, so by the language rules only code
     * inside AudioCacheService can read them.
     */
    public static class Constants {
        /**
         * Actions that onStartCommand dispatches on. START is matched but does nothing beyond
         * starting the service.
         */
        public static class Actions {
            private static final String START = "com.example.ParrotSounds.AudioCache.action.START";
            private static final String SAVE_CACHE = "com.example.ParrotSounds.AudioCache.action.SAVE_CACHE";
            private static final String LOAD_CACHE = "com.example.ParrotSounds.AudioCache.action.LOAD_CACHE";
            private static final String SET_ITEM = "com.example.ParrotSounds.AudioCache.action.SET_ITEM";
            private static final String DOWNLOAD = "com.example.ParrotSounds.AudioCache.action.DOWNLOAD";
            private static final String DELETE = "com.example.ParrotSounds.AudioCache.action.DELETE";
        }
        /**
         * Actions of the local broadcasts this service sends through broadcastManager. Each is
         * sent with CATEGORY_DEFAULT added.
         */
        public static class Broadcasts {
            private static final String SAVED = "com.example.ParrotSounds.AudioCache.broadcast.SAVED";
            private static final String STATUS_CHANGE = "com.example.ParrotSounds.AudioCache.broadcast.STATUS_CHANGE";
            private static final String DOWNLOADING = "com.example.ParrotSounds.AudioCache.broadcast.DOWNLOADING";
            private static final String DOWNLOADED = "com.example.ParrotSounds.AudioCache.broadcast.DOWNLOADED";
            private static final String ALREADY_IN_CACHE = "com.example.ParrotSounds.AudioCache.broadcast.ALREADY_IN_CACHE";
            private static final String DELETED = "com.example.ParrotSounds.AudioCache.broadcast.DELETED";
            private static final String ERROR = "com.example.ParrotSounds.AudioCache.broadcast.ERROR";
            private static final String LOADED = "com.example.ParrotSounds.AudioCache.broadcast.LOADED";
            private static final String CANCELLED = "com.example.ParrotSounds.AudioCache.broadcast.CANCELLED";
        }
        /**
         * Actions heard from FileDownloader. onCreate registers FileDownloaderReceiver for all
         * five.
         */
        public static class DownloaderBroadcasts {
            private static final String DOWNLOADED = "com.example.ParrotSounds.FileDownloader.broadcast.DOWNLOADED";
            private static final String DOWNLOADING = "com.example.ParrotSounds.FileDownloader.broadcast.DOWNLOADING";
            private static final String PROGRESS = "com.example.ParrotSounds.FileDownloader.broadcast.PROGRESS";
            private static final String CANCELLED = "com.example.ParrotSounds.FileDownloader.broadcast.CANCELLED";
            private static final String ERROR = "com.example.ParrotSounds.FileDownloader.broadcast.ERROR";
        }
        /**
         * Actions heard from AudioCacheSaver by AudioCacheSaverReceiver. Each carries a FILENAME
         * extra that is matched against savingFileName.
         */
        public static class SaverBroadcasts {
            private static final String SAVED = "com.example.ParrotSounds.AudioCacheSaver.broadcast.SAVED";
            private static final String CANCELLED = "com.example.ParrotSounds.AudioCacheSaver.broadcast.CANCELLED";
            private static final String ERROR = "com.example.ParrotSounds.AudioCacheSaver.broadcast.ERROR";
        }
        /**
         * Actions heard from AudioCacheLoader by AudioCacheLoaderReceiver. A MERGE_AND_DELETE
         * extra on them selects the merge path instead of the plain load path.
         */
        public static class LoaderBroadcasts {
            private static final String LOADED = "com.example.ParrotSounds.AudioCacheLoader.broadcast.LOADED";
            private static final String FILE_NOT_FOUND = "com.example.ParrotSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            private static final String CANCELLED = "com.example.ParrotSounds.AudioCacheLoader.broadcast.CANCELLED";
            private static final String ERROR = "com.example.ParrotSounds.AudioCacheLoader.broadcast.ERROR";
        }
        /**
         * Actions heard from AudioCacheUpdater by AudioCacheUpdaterReceiver, keyed by the KEY
         * extra of the downloaded item.
         */
        public static class UpdaterBroadcasts {
            private static final String SAVED = "com.example.ParrotSounds.AudioCacheUpdater.broadcast.SAVED";
            private static final String CANCELLED = "com.example.ParrotSounds.AudioCacheUpdater.broadcast.CANCELLED";
            private static final String ERROR = "com.example.ParrotSounds.AudioCacheUpdater.broadcast.ERROR";
        }
        /**
         * The one action sent to AudioCacheUpdater. It is used when a finished download belongs to
         * a cache file other than the current one.
         */
        public static class UpdaterActions {
            private static final String SET_DOWNLOADED = "com.example.ParrotSounds.AudioCacheUpdater.action.SET_DOWNLOADED";
        }
        /**
         * Extra keys shared by requests into this service, by the intents it sends to the helper
         * services, and by the broadcasts in both directions.
         */
        public static class Extras {
            private static final String OVERWRITE = "com.example.ParrotSounds.extra.OVERWRITE";
            private static final String AUTOPLAY = "com.example.ParrotSounds.extra.AUTOPLAY";
            private static final String AUTOPLAY_INTENT = "com.example.ParrotSounds.extra.AUTOPLAY_INTENT";
            private static final String ACCEPT_HEADER = "com.example.ParrotSounds.extra.ACCEPT_HEADER";
            private static final String FROM_URI = "com.example.ParrotSounds.extra.FROM_URI";
            private static final String TO_PATH = "com.example.ParrotSounds.extra.TO_PATH";
            private static final String PROGRESS_BYTES = "com.example.ParrotSounds.extra.PROGRESS_BYTES";
            private static final String TOTAL_BYTES = "com.example.ParrotSounds.extra.TOTAL_BYTES";
            private static final String ERROR_MESSAGE = "com.example.ParrotSounds.extra.ERROR_MESSAGE";
            private static final String TIMESTAMP = "com.example.ParrotSounds.extra.TIMESTAMP";
            private static final String STATUS = "com.example.ParrotSounds.extra.STATUS";
            private static final String FILENAME = "com.example.ParrotSounds.extra.FILENAME";
            private static final String FILE = "com.example.ParrotSounds.extra.FILE";
            private static final String KEY = "com.example.ParrotSounds.extra.KEY";
            private static final String PATH = "com.example.ParrotSounds.extra.PATH";
            private static final String AUDIO_CACHE_FILENAME = "com.example.ParrotSounds.extra.AUDIO_CACHE_FILENAME";
            private static final String MERGE_AND_DELETE = "com.example.ParrotSounds.extra.MERGE_AND_DELETE";
            private static final String UNACCEPTABLE_MIME_TYPES = "com.example.ParrotSounds.extra.UNACCEPTABLE_MIME_TYPES";
            private static final String ONLY_IF_CHANGED = "com.example.ParrotSounds.extra.ONLY_IF_CHANGED";
        }

        /**
         * Name of the private SharedPreferences file that holds the not-found markers written by
         * markNotFound and read by isNotFound.
         */
        public static final String SHARED_PREFERENCES = "AudioCacheService";
        /**
         * Prefix of each not-found marker key. A cache file named a.cache is marked under
         * notfound_a.cache.
         */
        public static final String SHARED_PREF_VALUE_IDENTIFIER = "notfound_";
        /**
         * One channel id serves both the channel created in onCreate and the download notification
         * builder, so the notification lands in that channel.
         */
        public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

        /**
         * Capacity given to each AudioCacheMap the service creates. getDefaultCapacity also
         * returns it.
         */
        private static final int DEFAULT_CAPACITY = 1024;
    }
    /**
     * The four receivers are created and registered in onCreate only while null, and are
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose map is cacheMap, set by setCurrentFile. queueDownload stamps it
     * on each download as AUDIO_CACHE_FILENAME. While it is empty, saveIfChanged starts nothing,
     * because startSaver ignores empty names.
     */
    String currentFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty when there is none. A second save of the same name is
     * skipped, and a load of it is deferred into pendingLoadName.
     */
    private String savingFileName;
    /**
     * Start time of the last successful save. hasUnsavedChanges compares it with lastStatusChange.
     */
    private long lastSave;
    /**
     * Start time of the save in flight. It is copied into lastSave only if that save reports
     * SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the load in flight, or empty. loadCache drops a repeat load of this name.
     */
    private String loadingFileName;
    /**
     * Name of a load waiting for the save of the same name to end. The saver receiver starts it
     * after SAVED, CANCELLED or ERROR.
     */
    private String pendingLoadName = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys of the downloads being tracked. The set is created on first add and set back to null
     * when its last key is removed, so null means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Used by onCreate to create the channel and by the progress handler to repost the download
     * notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of queued downloads that have not yet reported an end. startDownloadForeground raises
     * it and the end handlers lower it, never below zero. Reaching zero saves changes and leaves
     * the foreground.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    /**
     * Time of the last status change or load. statusChangeListener and the loader receiver set it.
     */
    private long lastStatusChange;
    /**
     * Optional outside listener set through setStatusListener. statusChangeListener forwards every
     * change to it after broadcasting.
     */
    private StatusListener statusListener;
    /**
     * Registry of cache maps by file name. It is static, so it outlives any one service instance,
     * and other classes reach it through registerCache and getRegisteredCache. It is created
     * lazily as a ConcurrentHashMap, and onDestroy does not clear it.
     */
    private static Map<String, AudioCacheMap> fileCaches;
    /**
     * Given to each map the service creates or adopts. A map reports each removed file through it,
     * and the deleted flag picks either a DELETED broadcast or an ERROR broadcast naming the path.
     */
    private FileRemovalListener removalListener = new FileRemovalListener() {
        @Override
        public void onFileRemoved(String key, String path, boolean deleted) {
            if(deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else {
                AudioCacheService.this.broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starts as an empty map with no status listener. onCreate attaches statusChangeListener
     * before the service handles any start or bind.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(Constants.DEFAULT_CAPACITY, removalListener);

    /**
     * Attached to the current map as its statusListener. Each change stamps lastStatusChange,
     * which makes hasUnsavedChanges true, then sends STATUS_CHANGE with the enum name in STATUS
     * and the item key in FILE.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            lastStatusChange = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(Constants.Broadcasts.STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Constants.Extras.STATUS, status.name());
            intent.putExtra(Constants.Extras.FILE, key);
            broadcastManager.sendBroadcast(intent);
            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Adds a key to the tracked downloads, creating the set on first use. Adding a key that is
     * already present leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe membership test. It returns false when nothing is tracked or the key is null.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Queues a download with no overwrite, no autoplay and no autoplay intent, and returns
     * queueDownload's result.
     */
    public final boolean download(String key) {
        return queueDownload(key, false, false, null);
    }

    /**
     * Builds the download notification once and returns the same builder afterward, so content
     * text and progress set by one caller stay until changed. The notification is ongoing, has no
     * timestamp and alerts only on its first showing.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), Constants.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts one more active download and puts the service in the foreground. Every call uses the
     * same notification id, so a repeat replaces the shown notification instead of adding one.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFileName only when hasUnsavedChanges is true. It is
     * called when the last active download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name without checking for changes. A null or empty
     * name does nothing.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Publishes the map in the static registry under the name, because the save intent carries
     * only the name, then starts AudioCacheSaver as a foreground service. A save of a name already
     * saving is skipped. A save of another name replaces savingFileName, and the saver receiver
     * then ignores the first save's result.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if(!filename.equals(savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, cacheMap);
                saveIntent.putExtra(Constants.Extras.FILENAME, filename);
                savingFileName = filename;
                // Taken before the saver starts, so a change made while it runs stays newer than
                // the lastSave this produces.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeat load of the file already being loaded is dropped. LOADED for the current
            // file, CANCELLED, or a non-merge FILE_NOT_FOUND or ERROR clears the guard.
            // A load of a file whose save is still running waits in pendingLoadName until the
            // saver receiver hears that the save ended.
            if(filename.equals(savingFileName)) {
                pendingLoadName = filename;
            }
            else if(!filename.equals(loadingFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(Constants.Extras.FILENAME, filename);
                loadingFileName = filename;
                // The loader starts as an ordinary service, while the saver starts as a foreground
                // one.
                startService(loadIntent);
                // Clears the deferred name once its load has actually started.
                if(filename.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Stores the map under the name, or removes the entry when the map is null. A null or empty
     * name is ignored, and the registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if(filename != null && filename.length() > 0) {
            if(AudioCacheService.fileCaches == null) {
                AudioCacheService.fileCaches = new ConcurrentHashMap<>();
            }
            if(AudioCacheService.fileCaches != null) {
                if (cacheMap != null) {
                    AudioCacheService.fileCaches.put(filename, cacheMap);
                } else {
                    AudioCacheService.fileCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the map registered under the name. It returns null for a null or empty name, a
     * registry not yet created, or an unknown name.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        if(filename != null && filename.length() > 0) {
            return (AudioCacheService.fileCaches != null) ? AudioCacheService.fileCaches.get(filename) : null;
        }
        return null;
    }

    /**
     * Makes the named file current. With no registered map, a fresh map is registered, made
     * current and handed to loadCache, and a later LOADED for the file, if still current, calls
     * back here with merge true. With a registered map, the service's listeners are attached to
     * it. If merge is true and it differs from the current map, mergeFrom is called on it with the
     * current map before it takes over. currentFileName changes last in both cases.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getRegisteredCache(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(Constants.DEFAULT_CAPACITY, removalListener);
            // Attached here because the constructor takes only the removal listener.
            cacheMap.statusListener = statusChangeListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            map.removalListener = removalListener;
            map.statusListener = statusChangeListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Gives code outside this class the capacity, since the constant itself is private to it.
     */
    static int getDefaultCapacity() {
        return Constants.DEFAULT_CAPACITY;
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished while their cache file was not
     * current. SAVED announces the download and fires the autoplay intent if asked. SAVED,
     * CANCELLED and ERROR for a tracked key also end that download's count. CANCELLED and ERROR
     * for untracked keys are ignored, and errors are not rebroadcast here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Constants.UpdaterBroadcasts.SAVED.equals(action)) {
                String key = intent.getStringExtra(Constants.Extras.KEY);
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra(Constants.Extras.PATH);
                    // Autoplay fires before the DOWNLOADED broadcast. A cancelled PendingIntent is
                    // skipped silently.
                    if (intent.getBooleanExtra(Constants.Extras.AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(Constants.Extras.AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //NOP
                            }
                        }
                    }
                    // Only a tracked download was counted in activeDownloads, so only a tracked
                    // key is removed and counted down. An untracked key still gets DOWNLOADED.
                    if(isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two queued downloads the count goes 2 to 1 to 0, and the
                        // second end saves and calls stopForeground(true), which removes the
                        // notification. A stray third report would give -1, and the clamp resets
                        // it to 0.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if(Constants.UpdaterBroadcasts.CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(Constants.Extras.KEY);
                if(filename != null && filename.length() > 0) {
                    if(isPendingDownload(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if(Constants.UpdaterBroadcasts.ERROR.equals(action)) {
                String key = intent.getStringExtra(Constants.Extras.KEY);
                if(key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the save in flight. A result is acted on only when its FILENAME equals savingFileName,
     * so results of a save that a later one superseded are dropped. Each of SAVED, CANCELLED and
     * ERROR clears savingFileName and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Constants.SaverBroadcasts.SAVED.equals(action)) {
                String filename = intent.getStringExtra(Constants.Extras.FILENAME);
                if(filename != null && filename.equals(savingFileName)) {
                    // lastSave moves only on a successful save, to the time the save started, so a
                    // change made while it ran stays unsaved. After a cancel or error,
                    // hasUnsavedChanges stays true.
                    lastSave = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(Constants.Broadcasts.SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(Constants.Extras.FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // savingFileName is cleared first so loadCache does not defer this load again.
                    // The reset after the call covers the case where loadCache drops the name
                    // because it is already loading.
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if(Constants.SaverBroadcasts.CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(Constants.Extras.FILENAME);
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if(Constants.SaverBroadcasts.ERROR.equals(action)) {
                String filename = intent.getStringExtra(Constants.Extras.FILENAME);
                if(filename != null && filename.equals(savingFileName)) {
                    // A failed save sends the generic ERROR broadcast, which does not name the
                    // file.
                    broadcastError();
                    savingFileName = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain LOADED for the current file adopts the loaded map
     * through setCurrentFile. A LOADED marked MERGE_AND_DELETE for another file combines that
     * file's map with the current one, makes the result current and retires the other file.
     * Cancel, not-found and error results for the load in flight clear loadingFileName and are
     * rebroadcast; those marked merge leave loadingFileName alone.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.LoaderBroadcasts.LOADED.equals(action)) {
                String filename = intent.getStringExtra(Constants.Extras.FILENAME);
                boolean merge = false;
                if (filename != null && filename.length() > 0) {
                    // If the merged file is the current one or has no registered map, merge stays
                    // false and no LOADED is sent.
                    if (intent.getBooleanExtra(Constants.Extras.MERGE_AND_DELETE, false)) {
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap map = getRegisteredCache(filename);
                            if(map != null) {
                                map.removalListener = removalListener;
                                map.statusListener = statusChangeListener;
                                if(map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                // The loaded map now serves the current file. It is registered
                                // under currentFileName here and removed under its own name below.
                                cacheMap = map;
                                AudioCacheService.registerCache(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                File file = getFileStreamPath(filename);

                                String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleteTask(new DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Marked so that isNotFound reports the merged file as gone from
                                // now on.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.fileCaches != null) {
                                    AudioCacheService.fileCaches.remove(filename);
                                }

                                merge = true;
                            }
                        }
                    } else {
                        // A plain LOADED for a file that is no longer current is ignored.
                        if (filename.equals(currentFileName)) {
                            // setCurrentFile now finds the registered map. Told to merge, it calls
                            // mergeFrom on it with the map that served the file while it loaded,
                            // unless the two are the same object.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            // Stamped so the loaded state counts as unsaved and the next
                            // saveIfChanged writes it.
                            lastStatusChange = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                    if (merge) {
                        lastStatusChange = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            }
            else if (Constants.LoaderBroadcasts.CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(Constants.Extras.FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if(Constants.LoaderBroadcasts.FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(Constants.Extras.FILENAME);
                if (intent.getBooleanExtra(Constants.Extras.MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if (Constants.LoaderBroadcasts.ERROR.equals(action)) {
                String filename = intent.getStringExtra(Constants.Extras.FILENAME);
                if (!intent.getBooleanExtra(Constants.Extras.MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Records in private preferences that the named cache file was not found. apply writes
     * asynchronously, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(Constants.SHARED_PREF_VALUE_IDENTIFIER + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the marker written by markNotFound, giving false for an empty name or a missing
     * marker. The name is dereferenced without a null check, so it must not be null.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if(filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(Constants.SHARED_PREF_VALUE_IDENTIFIER + filename, false);
            }
        }
        return result;
    }

    /**
     * Sent for a plain load of the current file and for a finished merge, in both cases after
     * lastStatusChange is stamped.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Constants.Broadcasts.LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers for a cancelled save or load of the file in flight.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(Constants.Broadcasts.CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tracks FileDownloader results. A result is applied to the current map when it was queued for
     * the current file or its key is in that map. A finished download queued for another file is
     * also handed to AudioCacheUpdater. Progress updates the notification, and each counted
     * download that ends lowers activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file name the download was queued under, as stamped by queueDownload.
            // Comparing it with currentFileName shows whether the current file has changed since.
            String cacheFileName = intent.getStringExtra(AudioCacheService.Constants.Extras.AUDIO_CACHE_FILENAME);
            boolean inCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);
            if (Constants.DownloaderBroadcasts.DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.Constants.Extras.FROM_URI);
                // Also tracks the key, which queueDownload already did for downloads it queued.
                // The set keeps a single copy.
                if (key != null && key.length() > 0 && (inCurrentFile || cacheMap.containsKey(key))) {
                    String path = intent.getStringExtra(AudioCacheService.Constants.Extras.TO_PATH);
                    cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(AudioCacheService.Constants.Broadcasts.DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(AudioCacheService.Constants.Extras.FROM_URI, key);
                    downloadingIntent.putExtra(AudioCacheService.Constants.Extras.TO_PATH, path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if (Constants.DownloaderBroadcasts.DOWNLOADED.equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.Constants.Extras.FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean inPendingDownloads = false;
                    // Applied to the current map when the download belongs to the current file or
                    // its key is known there.
                    if (inCurrentFile || cacheMap.containsKey(key)) {
                        String path = intent.getStringExtra(AudioCacheService.Constants.Extras.TO_PATH);
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra(AudioCacheService.Constants.Extras.AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.Constants.Extras.AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //NOP
                                }
                            }
                        }
                        // A download for the current file counts as tracked even if its key was
                        // not in pendingDownloads, so it lowers activeDownloads.
                        if (inCurrentFile || isPendingDownload(key)) {
                            inPendingDownloads = true;
                        }
                        // The key is removed whether or not it was tracked.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (inPendingDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download queued under another cache file name goes to AudioCacheUpdater
                    // with SET_DOWNLOADED, with all original extras copied so AUTOPLAY and
                    // AUTOPLAY_INTENT go along. The updater's result returns to
                    // AudioCacheUpdaterReceiver. If the name, key or path is missing, nothing is
                    // sent.
                    if(!inCurrentFile) {
                        String path = intent.getStringExtra(AudioCacheService.Constants.Extras.TO_PATH);
                        if(cacheFileName != null && !cacheFileName.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updateIntent =
                                    new Intent(Constants.UpdaterActions.SET_DOWNLOADED,
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(Constants.Extras.AUDIO_CACHE_FILENAME, cacheFileName);
                            updateIntent.putExtra(Constants.Extras.KEY, key);
                            updateIntent.putExtra(Constants.Extras.PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if (Constants.DownloaderBroadcasts.PROGRESS.equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.Constants.Extras.FROM_URI);
                if (key != null && key.length() > 0 && (inCurrentFile || cacheMap.containsKey(key))) {
                    long progress = intent.getLongExtra(AudioCacheService.Constants.Extras.PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(AudioCacheService.Constants.Extras.TOTAL_BYTES, 0);
                    String filename = "";
                    String path = intent.getStringExtra(AudioCacheService.Constants.Extras.TO_PATH);
                    if (path != null) {
                        filename = path;
                        // Keeps only the last path segment, trying '/' first and then '\'. A
                        // TO_PATH of /cache/a.mp3 shows as a.mp3, and a path with neither
                        // separator shows whole.
                        int slashIdx = filename.lastIndexOf('/');
                        if(slashIdx < 0) {
                            slashIdx = filename.lastIndexOf('\\');
                        }
                        if(slashIdx >= 0) {
                            filename = filename.substring(slashIdx + 1);
                        }
                    }
                    // setProgress takes int, so both byte counts are cast, and the bar is not
                    // indeterminate.
                    Notification downloadNotification =
                            getNotificationBuilder().setContentText(filename)
                                    .setProgress((int)total, (int) progress, false).build();
                    // Posting under the foreground id replaces the notification that
                    // startForeground shows.
                    notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                }
            }
            else if (Constants.DownloaderBroadcasts.CANCELLED.equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.Constants.Extras.FROM_URI);
                if (key != null && key.length() > 0) {
                    if (inCurrentFile || cacheMap.containsKey(key)) {
                        // The item is marked CANCELLED. The download count is settled only for the
                        // current file or a tracked key.
                        cacheMap.setStatus(key, CacheStatus.CANCELLED);
                        if (inCurrentFile || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if (Constants.DownloaderBroadcasts.ERROR.equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.Constants.Extras.FROM_URI);
                if (key != null && key.length() > 0) {
                    if (inCurrentFile || cacheMap.containsKey(key)) {
                        // A nonempty ERROR_MESSAGE is resent in the FILE extra of ERROR, without
                        // the item key. Otherwise the generic error is sent.
                        cacheMap.setStatus(key, CacheStatus.ERROR);
                        String msg = intent.getStringExtra(AudioCacheService.Constants.Extras.ERROR_MESSAGE);
                        if (msg != null && msg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheService.Constants.Broadcasts.ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(AudioCacheService.Constants.Extras.FILE, msg);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (inCurrentFile || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Generic ERROR broadcast for failed saves, loads and downloads that have no message. It sets
     * an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(Constants.Broadcasts.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.Extras.FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast for one item, with the key in FILE and the message in ERROR_MESSAGE. The
     * downloader error branch differs: it puts the message in FILE.
     */
    final void broadcastFileError(String key, String msg) {
        Intent intent = new Intent();
        intent.setAction(Constants.Broadcasts.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.Extras.ERROR_MESSAGE, msg);
        intent.putExtra(Constants.Extras.FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets up broadcasting, the notification channel, the current map's listener and the four
     * receivers. Each receiver's filter lists its helper's actions plus CATEGORY_DEFAULT.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Build.VERSION_CODES.O on. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the AudioCacheMap.EMPTY constant, before a listener is
        // attached to it.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(Constants.DEFAULT_CAPACITY, removalListener);
        }
        cacheMap.statusListener = statusChangeListener;
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(Constants.DownloaderBroadcasts.DOWNLOADED);
            filter.addAction(Constants.DownloaderBroadcasts.DOWNLOADING);
            filter.addAction(Constants.DownloaderBroadcasts.PROGRESS);
            filter.addAction(Constants.DownloaderBroadcasts.CANCELLED);
            filter.addAction(Constants.DownloaderBroadcasts.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter(Constants.SaverBroadcasts.SAVED);
            filter.addAction(Constants.SaverBroadcasts.CANCELLED);
            filter.addAction(Constants.SaverBroadcasts.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight guards start empty along with their receivers, so no earlier name
                // blocks a first save or load.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(Constants.LoaderBroadcasts.LOADED);
            filter.addAction(Constants.LoaderBroadcasts.FILE_NOT_FOUND);
            filter.addAction(Constants.LoaderBroadcasts.CANCELLED);
            filter.addAction(Constants.LoaderBroadcasts.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(Constants.UpdaterBroadcasts.SAVED);
            filter.addAction(Constants.UpdaterBroadcasts.CANCELLED);
            filter.addAction(Constants.UpdaterBroadcasts.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches intent requests, reading the intent and its action without null checks. A save or
     * load with no FILENAME falls back to currentFileName. SET_ITEM converts the STATUS extra with
     * CacheStatus.valueOf, which throws for a missing or unknown name.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(Constants.Actions.START)) {

        }
        else if (action.equals(Constants.Actions.SAVE_CACHE)) {
            String filename = intent.getStringExtra(Constants.Extras.FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save is requested only when something changed after the
            // last successful save started. Without it, the save is requested regardless.
            if(!intent.getBooleanExtra(Constants.Extras.ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals(Constants.Actions.LOAD_CACHE)) {
            String filename = intent.getStringExtra(Constants.Extras.FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        }
        else if (action.equals(Constants.Actions.SET_ITEM)) {
            setStatus(
                    intent.getStringExtra(Constants.Extras.KEY),
                    CacheStatus.valueOf(intent.getStringExtra(Constants.Extras.STATUS))
            );
        }
        else if (action.equals(Constants.Actions.DOWNLOAD)) {
            queueDownload(
                    intent.getStringExtra(Constants.Extras.FROM_URI),
                    intent.getBooleanExtra(Constants.Extras.OVERWRITE, false),
                    intent.getBooleanExtra(Constants.Extras.AUTOPLAY, false),
                    intent.getParcelableExtra(Constants.Extras.AUTOPLAY_INTENT)
            );
        }
        else if (action.equals(Constants.Actions.DELETE)) {
            deleteCachedFile(intent.getStringExtra(Constants.Extras.FROM_URI));
        }
        // If the process is killed, the service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Each bind returns a new LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so no helper result reaches the service during teardown.
     * savingFileName was just cleared, so saveIfChanged saves even a name whose save was still
     * running, and it runs while cacheMap is still set. The map stays in the static registry after
     * the service is gone, so its listeners are detached to stop it calling into this instance.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * True when any status change or load happened after the last successful save started. Both
     * stamps come from System.currentTimeMillis().
     */
    private boolean hasUnsavedChanges() {
        return lastStatusChange > lastSave;
    }

    /**
     * Returns true when the key is already tracked, when its cached file is on disk, or after
     * queuing a new download. It returns false for a null or empty key, no map, or no connection.
     * A cached key whose file is missing is downloaded again. Example: calling download(k) twice
     * while connected returns true both times but starts one FileDownloader, because the first
     * call tracks k.
     */
    public final boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) { return true; }
        boolean queued = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                if (new File(path).exists()) {
                    cacheMap.setStatus(key, CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Connectivity is checked only after the cache check, so a cached file on disk is
            // reported without a connection.
            if (ConnectivityUtils.isConnected()) {
                cacheMap.setStatus(key, CacheStatus.QUEUED);
                // Creates the cache directory if it is missing. The file name is assigned to the
                // key before getPath is read for TO_PATH.
                new File(cacheMap.getCacheDirectory()).mkdirs();
                String filename = cacheMap.createFileName(key);
                cacheMap.setFileName(key, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(Constants.Extras.FROM_URI, key);
                intent.putExtra(Constants.Extras.TO_PATH, cacheMap.getPath(key));
                intent.putExtra(Constants.Extras.ACCEPT_HEADER, "audio/*");
                intent.putExtra(Constants.Extras.AUTOPLAY, autoplay);
                // Records the current file name at queue time. FileDownloaderReceiver compares it
                // with currentFileName when the results arrive.
                intent.putExtra(Constants.Extras.AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(Constants.Extras.TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(Constants.Extras.AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(Constants.Extras.OVERWRITE, false); //never overwrite, handled above
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(Constants.Extras.UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                AudioCacheService.this.startService(intent);
                // Counted and in the foreground only once a download is queued.
                startDownloadForeground(getNotificationBuilder()
                        .setContentText("")
                        .build());

                queued = true;
                // Tracking the key makes a repeat call return true early, without a second
                // download.
                addPendingDownload(key);
            }
        }
        return queued;
    }

    /**
     * Returns true whenever the key is marked cached, even when its path is empty and nothing else
     * happens. An existing file is deleted asynchronously, and its item is updated in the
     * callback. A missing file's item is marked uncached and READY at once. An uncached key, an
     * empty key or no map returns false.
     */
    public final boolean deleteCachedFile(String key) {
        boolean queued = false;
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if(path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if(success) {
                                        // Runs after the asynchronous delete and reads cacheMap at
                                        // that moment, which may be a different map by then, or
                                        // none once the service is destroyed.
                                        if(cacheMap != null) {
                                            cacheMap.setCached(key, false);
                                            cacheMap.setStatus(key, CacheStatus.READY);
                                        }
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheStatus.READY);
                        }
                    }
                    queued = true;
                }
            }
        }
        return queued;
    }

    /**
     * Returns an empty string when no map is set, as after onDestroy. The getters below fall back
     * in the same way: getItem to CacheItem.empty(), the boolean ones to false and getFileName to
     * an empty string.
     */
    public final String getCacheDirectory() {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getCacheDirectory();
        }
        return path;
    }

    public final CacheItem getItem(String key) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean containsKey(String key) {
        boolean contains = false;
        if (cacheMap != null) {
            contains = cacheMap.containsKey(key);
        }
        return contains;
    }

    public final boolean isCached(String key) {
        boolean isCached = false;
        if (cacheMap != null) {
            isCached = cacheMap.isCached(key);
        }
        return isCached;
    }

    /**
     * The setters here do nothing when no map is set.
     */
    public final void setCached(String key, boolean isCached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, isCached);
        }
    }

    public final void setFrame(String key, int frame) {
        if (cacheMap != null) {
            cacheMap.setFrame(key, frame);
        }
    }

    public final void setStatus(String key, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setFrameAndStatus(String key, int frame, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setFrameAndStatus(key, frame, status);
        }
    }

    /**
     * Holds one outside listener. A new call replaces the previous one, and null removes it.
     */
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public final String getPath(String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(key);
        }
        return path;
    }

    public final String getFileName(String key) {
        String filename = "";
        if (cacheMap != null) {
            filename = cacheMap.getFileName(key);
        }
        return filename;
    }

    //region -- Broadcasts --

    private void broadcastAlreadyInCache(String key, String path) {
        // Sent instead of DOWNLOADED when queueDownload finds the cached file on disk. It carries
        // the same FROM_URI and TO_PATH extras.
        Intent intent = new Intent();
        intent.setAction(Constants.Broadcasts.ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.Extras.FROM_URI, key);
        intent.putExtra(Constants.Extras.TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The downloader receiver sends this when the current map takes the result. The updater
     * receiver sends it when another file recorded the download.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(Constants.Broadcasts.DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.Extras.FROM_URI, key);
        intent.putExtra(Constants.Extras.TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a successful asynchronous delete, and when a map reports a removed file as
     * deleted.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(Constants.Broadcasts.DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.Extras.FROM_URI, key);
        intent.putExtra(Constants.Extras.TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    //endregion

}
