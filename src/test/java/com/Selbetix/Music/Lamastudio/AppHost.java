/*
 * Stands in for the Android system in Robolectric tests. The constructor fixes media durations,
 * makes AsyncTask work run synchronously and routes binds of AudioService to one instance.
 * service() keeps one created instance per class name. run() alternately idles the loopers and
 * hands queued start intents to those instances. Tests call run() after each action so that
 * bindings, starts and posted work have settled before they assert.
 */
package com.Selbetix.Music.Lamastudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: it creates the app's own services when the
 * app binds or starts them, hands each service its start intents, and runs the loopers until all
 * is quiet. MediaPlayer is told every sound lasts two seconds, as a device would find out.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so the instance bound in the constructor is the same one that run()
     * later starts and that tests fetch.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and incremented before each delivery, so the first start of any
     * service gets id 1.
     */
    private int startId;

    AppHost() {
        // Every data source reports a duration of 2000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Background work of AsyncTasks runs at once, so run() sees its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioService audioService = service(AudioService.class);
        // Binds to AudioService get the binder of the instance from service(), so the activity and
        // the test work with the same AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    /**
     * The running instance of an app's service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Delivers each started service's intent and idles the main and background loopers until
     * nothing is left to do.
     */
    void run() {
        // Capped at 50 rounds, so services that keep starting one another make run() return
        // instead of hanging.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                shadowOf(Looper.getMainLooper()).idle();
                // Idling the main looper may have queued another start; the host is quiet only
                // when none is pending.
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            try {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                // The recorded start intent is delivered straight to the cached instance, with
                // flags 0 and the next shared start id.
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
