package com.rennono.ParrotSounds;

import static com.rennono.ParrotSounds.AudioCacheExample.ACTION;
import static com.rennono.ParrotSounds.AudioCacheExample.BROADCAST;
import static com.rennono.ParrotSounds.AudioCacheExample.EXTRA;
import static com.rennono.ParrotSounds.AudioCacheExample.recordBroadcasts;
import static com.rennono.ParrotSounds.AudioCacheExample.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.rennono.ParrotSounds.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/*
 * Each job runs from an intent or the binder through AudioCacheService and its helper services,
 * which AudioCacheExample.runStartedServices runs as the host would, against a sound server on
 * 127.0.0.1.
 * */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private HttpServer server;
    private String accept;
    private Runnable midway;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;
    private List<Intent> broadcasts;
    private final ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
    private final String currentFile = "test" + System.nanoTime() + ".cache";

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Serves each path as the sound's bytes; /missing answers 404, /page is an HTML page,
        // /cut ends before its length and /slow runs midway between its two halves.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            byte[] body = path.getBytes();
            int parts = path.startsWith("/slow") ? 2 : 1;
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length * parts + (path.startsWith("/cut") ? 1 : 0));
            for (int part = 0; part < parts; part++) {
                if (part > 0) {
                    midway.run();
                }
                exchange.getResponseBody().write(body);
                exchange.getResponseBody().flush();
            }
            exchange.close();
        });
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        broadcasts = recordBroadcasts(service);
        service.onStartCommand(new Intent(ACTION + "START"), 0, 1);
        api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        service.setCurrentFile(currentFile, false);
        runStartedServices();
        broadcasts.clear();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // LocalBroadcastManager is a singleton: without this, this test's receivers hear the next.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Intent intent) {
        service.onStartCommand(intent, 0, 2);
    }

    private Intent download(String path) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url(path));
    }

    private String newFile() {
        return "other" + System.nanoTime() + ".cache";
    }

    /**
     * The given extra of each broadcast of that name, in the order sent.
     */
    private List<String> sent(String name, String extra) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> values = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().equals(BROADCAST + name)) {
                values.add(broadcast.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    private AudioCacheMap readSaved(String filename) throws Exception {
        try (InputStream in = service.openFileInput(filename)) {
            return AudioCacheMap.readFrom(in);
        }
    }

    private void writeSaved(String filename, AudioCacheMap map) throws Exception {
        try (OutputStream out = service.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    /**
     * Gives the key a file in the cache directory and marks it cached.
     */
    private File cachedFile(AudioCacheMap map, String key) throws Exception {
        map.setFileName(key, map.createFileName(key + ".mp3"));
        map.setCached(key, true);
        new File(map.getCacheDirectory()).mkdirs();
        File file = new File(map.getPath(key));
        assertTrue(file.createNewFile());
        return file;
    }

    // -- Start and stop --

    @Test
    public void startsWithChannelAndReceivers() throws Exception {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("com.example.ParrotSounds.FileDownloader.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", "a")
                        .putExtra(EXTRA + "TO_PATH", "/a.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", currentFile));
        assertEquals(List.of("/a.mp3"), sent("DOWNLOADING", "TO_PATH"));
        assertEquals(CacheStatus.DOWNLOADING, api.getItem("a").getStatus());
    }

    @Test
    public void stoppingAfterStatusChangeSavesCurrentFile() throws Exception {
        api.setStatus("a", CacheStatus.READY);
        controller.destroy();
        Intent saver = host.getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals(currentFile, saver.getStringExtra(EXTRA + "FILENAME"));
    }

    // -- Downloads and deletes --

    @Test
    public void downloadsTwoSounds() throws Exception {
        final Notification[] progress = new Notification[1];
        final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        api.setStatusListener((key, status) -> {
            if (status == CacheStatus.DOWNLOADED) {
                progress[0] = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        });
        PendingIntent play = PendingIntent.getBroadcast(service, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        start(download("/one.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        assertTrue(api.download(url("/two.mp3")));
        runStartedServices();

        assertEquals("audio/*", accept);
        List<String> paths = new ArrayList<>();
        for (String path : new String[] {"/one.mp3", "/two.mp3"}) {
            assertTrue(api.isCached(url(path)));
            paths.add(api.getPath(url(path)));
            assertTrue(api.getPath(url(path)).startsWith(api.getCacheDirectory() + "/"));
            assertEquals(path, new String(Files.readAllBytes(new File(api.getPath(url(path))).toPath())));
        }
        assertEquals(List.of("QUEUED", "QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), sent("STATUS_CHANGE", "STATUS"));
        assertEquals(paths, sent("DOWNLOADING", "TO_PATH"));
        assertEquals(paths, sent("DOWNLOADED", "TO_PATH"));
        assertEquals(1, host.getBroadcastIntents().stream().filter(intent -> "play".equals(intent.getAction())).count());
        assertEquals(new File(paths.get(1)).getName(), progress[0].extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/two.mp3".length(), progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(List.of(currentFile), sent("SAVED", "FILENAME"));
        assertTrue(readSaved(currentFile).isCached(url("/two.mp3")));
    }

    @Test
    public void cachedSoundIsNotDownloadedAgainUnlessOverwritten() throws Exception {
        start(download("/one.mp3"));
        runStartedServices();
        String path = api.getPath(url("/one.mp3"));
        broadcasts.clear();

        start(download("/one.mp3"));
        assertEquals(List.of(path), sent("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(CacheStatus.READY, api.getItem(url("/one.mp3")).getStatus());
        assertNull(host.peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(api.queueDownload(url("/one.mp3"), true, false, null));
        runStartedServices();
        assertNotEquals(path, api.getPath(url("/one.mp3")));
        assertEquals(List.of(api.getPath(url("/one.mp3"))), sent("DOWNLOADED", "TO_PATH"));
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        assertFalse(api.download(""));
        assertNull(host.peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        start(download("/missing.mp3"));
        start(download("/page.mp3"));
        runStartedServices();
        List<String> errors = sent("ERROR", "FILE");
        assertEquals(2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        assertTrue(errors.get(1), errors.get(1).contains("text/html"));
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            assertEquals(CacheStatus.ERROR, api.getItem(url(path)).getStatus());
            assertFalse(new File(api.getPath(url(path))).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesCachedFile() throws Exception {
        start(download("/one.mp3"));
        runStartedServices();
        String path = api.getPath(url("/one.mp3"));

        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url("/one.mp3")));
        runStartedServices();
        assertEquals(List.of(path), sent("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isCached(url("/one.mp3")));
        assertEquals(CacheStatus.READY, api.getItem(url("/one.mp3")).getStatus());
        assertFalse(api.deleteCachedFile(url("/one.mp3")));

        // Deleting needs no network, and a delete that ends after the service is destroyed still
        // removes the file.
        File other = cachedFile(service.cacheMap, "b");
        assertTrue(api.deleteCachedFile("b"));
        controller.destroy();
        runStartedServices();
        assertFalse(other.exists());
    }

    @Test
    public void mapOverCapacityDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap(2, null);
        AudioCacheService.registerCache(currentFile, map);
        service.setCurrentFile(currentFile, false);
        File first = cachedFile(map, "a");
        api.setStatus("b", CacheStatus.READY);
        api.getItem("a");
        api.setStatus("c", CacheStatus.READY);
        // b was used least recently and is not cached: it goes without a report.
        assertFalse(api.containsKey("b"));
        assertTrue(first.exists());
        assertEquals(List.of(), sent("DELETED", "TO_PATH"));

        api.setStatus("d", CacheStatus.READY);
        assertFalse(api.containsKey("a"));
        assertFalse(first.exists());
        assertEquals(List.of(first.getPath()), sent("DELETED", "TO_PATH"));

        // A file that can't be deleted, a folder with a file in it, ends in ERROR with a message.
        File folder = cachedFile(map, "e");
        assertTrue(folder.delete() && folder.mkdir() && new File(folder, "x").createNewFile());
        api.setStatus("f", CacheStatus.READY);
        api.setStatus("g", CacheStatus.READY);
        assertEquals(List.of(service.getString(R.string.unable_to_delete_file, folder.getPath())), sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(List.of("e"), sent("ERROR", "FILE"));
    }

    @Test
    public void downloaderErrorPathsLeaveNoFile() throws Exception {
        new File(api.getCacheDirectory()).mkdirs();
        for (String path : new String[] {"/cut.mp3", "/slow.mp3", "/one.mp3"}) {
            File to = new File(api.getCacheDirectory(), System.nanoTime() + path.substring(1));
            Intent intent = new Intent(service, FileDownloader.class)
                    .putExtra(EXTRA + "FROM_URI", url(path))
                    .putExtra(EXTRA + "TO_PATH", to.getPath())
                    .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", currentFile);
            IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create();
            // /slow is destroyed during its download.
            midway = downloader.get()::onDestroy;
            if (path.equals("/one.mp3")) {
                assertTrue(to.createNewFile());
            }
            downloader.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(path.equals("/one.mp3"), to.exists());
        }
        // /cut fails, /slow is cancelled, and without OVERWRITE the file that is there is kept
        // and reported DOWNLOADED, not fetched.
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "CANCELLED", "DOWNLOADED"), sent("STATUS_CHANGE", "STATUS"));
    }

    // -- Cache files --

    @Test
    public void savesOnlyIfChanged() throws Exception {
        String other = newFile();
        api.setStatus("a", CacheStatus.READY);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", other));
        runStartedServices();
        assertEquals(List.of(other), sent("SAVED", "FILENAME"));
        assertTrue(readSaved(other).containsKey("a"));

        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(host.peekNextStartedService());
        Thread.sleep(1);
        api.setStatus("b", CacheStatus.READY);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runStartedServices();
        assertEquals(List.of(other, currentFile), sent("SAVED", "FILENAME"));
        assertTrue(readSaved(currentFile).containsKey("b"));

        // A change made while a save runs is left for the next change-only save.
        start(new Intent(ACTION + "SAVE_CACHE"));
        Thread.sleep(1);
        api.setStatus("c", CacheStatus.READY);
        runStartedServices();
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNotNull(host.peekNextStartedService());
    }

    @Test
    public void loadsFileKeepingItemsSetWhileLoading() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setCached("a", true);
        writeSaved(currentFile, saved);
        start(new Intent(ACTION + "LOAD_CACHE"));
        api.setStatus("b", CacheStatus.QUEUED);
        runStartedServices();
        assertEquals(List.of(currentFile), sent("LOADED", "FILENAME"));
        assertTrue(api.isCached("a"));
        assertTrue(api.containsKey("b"));

        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", newFile()));
        runStartedServices();
        assertEquals(List.of(""), sent("ERROR", "FILE"));
    }

    @Test
    public void loadWaitsForTheSaveOfItsFile() throws Exception {
        api.setStatus("a", CacheStatus.READY);
        start(new Intent(ACTION + "SAVE_CACHE"));
        start(new Intent(ACTION + "LOAD_CACHE"));
        assertEquals(1, host.getAllStartedServices().size());
        runStartedServices();
        assertEquals(List.of(currentFile), sent("SAVED", "FILENAME"));
        assertEquals(List.of(currentFile), sent("LOADED", "FILENAME"));
        assertTrue(api.containsKey("a"));
    }

    @Test
    public void switchesCurrentFile() throws Exception {
        String other = newFile();
        api.setFrame("a", 1);
        service.setCurrentFile(other, false);
        assertEquals(other, host.getNextStartedService().getStringExtra(EXTRA + "FILENAME"));
        assertFalse(api.containsKey("a"));
        service.setCurrentFile(currentFile, false);
        assertTrue(api.containsKey("a"));
        service.setCurrentFile(other, true);
        assertTrue(api.containsKey("a"));
        assertNull(host.peekNextStartedService());
    }

    @Test
    public void mergesAnotherSavedFile() throws Exception {
        String other = newFile();
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setFrame("a", 1);
        saved.setFrame("b", 1);
        writeSaved(other, saved);
        api.setFrame("b", 2);
        Intent merge = new Intent(service, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", other)
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        service.startService(merge);
        runStartedServices();
        assertEquals(List.of(other), sent("LOADED", "FILENAME"));
        assertEquals(1, api.getItem("a").getFrame());
        // The current map's items win over the merged file's.
        assertEquals(2, api.getItem("b").getFrame());
        assertSame(service.cacheMap, AudioCacheService.getRegisteredCache(currentFile));
        assertNull(AudioCacheService.getRegisteredCache(other));
        assertFalse(service.getFileStreamPath(other).exists());
        assertTrue(AudioCacheService.isNotFound(service, other));

        // The file is gone, so a second merge of it answers FILE_NOT_FOUND and no error.
        writeSaved(other, saved);
        service.startService(merge);
        runStartedServices();
        assertEquals(List.of(other), sent("LOADED", "FILENAME"));
        assertEquals(List.of(), sent("ERROR", "FILE"));
    }

    @Test
    public void lateDownloadIsRecordedInItsFile() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(service, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        start(download("/one.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        String path = api.getPath(url("/one.mp3"));
        service.setCurrentFile(newFile(), false);
        runStartedServices();
        assertFalse(api.containsKey(url("/one.mp3")));
        assertEquals(List.of(path), sent("DOWNLOADED", "TO_PATH"));
        assertEquals(1, host.getBroadcastIntents().stream().filter(intent -> "play".equals(intent.getAction())).count());
        assertTrue(shadowOf(service).isForegroundStopped());

        AudioCacheService.registerCache(currentFile, null);
        service.setCurrentFile(currentFile, false);
        runStartedServices();
        assertTrue(api.isCached(url("/one.mp3")));
        assertEquals(CacheStatus.DOWNLOADED, api.getItem(url("/one.mp3")).getStatus());
    }

    // -- Bound API and SET_ITEM --

    @Test
    public void boundCallerHearsStatusChanges() throws Exception {
        List<String> heard = new ArrayList<>();
        api.setStatusListener((key, status) -> heard.add(key + " " + status));
        assertEquals(CacheStatus.READY, api.getItem("a").getStatus());
        assertFalse(api.containsKey("a"));
        api.setFrameAndStatus("a", 7, CacheStatus.QUEUED);
        api.setCached("a", true);
        assertEquals(7, api.getItem("a").getFrame());
        assertTrue(api.isCached("a"));
        assertEquals("", api.getPath("a"));
        assertEquals(List.of("a QUEUED"), heard);
        assertEquals(List.of("QUEUED"), sent("STATUS_CHANGE", "STATUS"));
        assertEquals(List.of("a"), sent("STATUS_CHANGE", "FILE"));
    }

    @Test
    public void setItemSetsStatus() throws Exception {
        start(new Intent(ACTION + "SET_ITEM").putExtra(EXTRA + "KEY", "a").putExtra(EXTRA + "STATUS", "ERROR"));
        assertEquals(CacheStatus.ERROR, api.getItem("a").getStatus());
        assertEquals(List.of("ERROR"), sent("STATUS_CHANGE", "STATUS"));
    }
}
