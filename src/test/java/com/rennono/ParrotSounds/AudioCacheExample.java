package com.rennono.ParrotSounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/*
 * The start: AudioCacheService under Robolectric, which stands in for Android. Android is the
 * host, so this example does the host's part: it creates each service that the code starts,
 * delivers its intent and idles the main looper.
 *   mvn -B test -Dtest=AudioCacheExample -Dsounds=http://127.0.0.1:8000/a.mp3,http://127.0.0.1:8000/b.mp3
 * */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    // AudioCacheService.Constants are private; these are the same literal strings.
    static final String ACTION = "com.example.ParrotSounds.AudioCache.action.";
    static final String BROADCAST = "com.example.ParrotSounds.AudioCache.broadcast.";
    static final String EXTRA = "com.example.ParrotSounds.extra.";

    private static PausedExecutorService asyncTasks;

    /**
     * Creates and runs each service that was started, and the AsyncTasks, until nothing is left.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        if (asyncTasks == null) {
            asyncTasks = new PausedExecutorService();
        }
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        Intent started;
        do {
            asyncTasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                Class<?> service = Class.forName(started.getComponent().getClassName());
                Robolectric.buildIntentService((Class<IntentService>) service, started).create().handleIntent().destroy();
            }
        } while (started != null || asyncTasks.hasQueuedTasks());
    }

    /**
     * Collects the service's own broadcasts.
     */
    static List<Intent> recordBroadcasts(Context context) {
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"SAVED", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        List<Intent> broadcasts = recordBroadcasts(service);
        service.onStartCommand(new Intent(ACTION + "START"), 0, 1);
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.setCurrentFile("example.cache", false);
        String[] sounds = System.getProperty("sounds", "").split(",");
        for (String sound : sounds) {
            service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", sound), 0, 2);
        }
        runStartedServices();
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 3);
        runStartedServices();
        for (Intent broadcast : broadcasts) {
            System.out.println(broadcast.getAction().substring(BROADCAST.length()) + " " + broadcast.getExtras());
        }
        System.out.println("cache directory: " + bound.getCacheDirectory());
        for (String sound : sounds) {
            System.out.println(sound + " " + bound.getItem(sound).getStatus() + " " + bound.getPath(sound));
        }
    }
}
