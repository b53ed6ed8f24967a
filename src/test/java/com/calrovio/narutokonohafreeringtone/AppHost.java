package com.calrovio.narutokonohafreeringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, which records startService and bindService but runs no
 * service: it creates each service once, hands its binder to bindService, and delivers the
 * started intents to it. Media files play for 400 ms and AsyncTasks run on the calling thread.
 */
final class AppHost {
    static final int TRACK_MILLIS = 400;
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** Robolectric lists bound intents among the started ones; these are only bound. */
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    AppHost() {
        // Robolectric keeps static fields between tests in one sandbox; each test gets a new process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "running", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileDownloader.class, "cancels").clear();
        Audio409611_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(new Intent("com.exampledev.narutokonohafreeringtone.soundboard.action.START", null, app, SoundboardService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** Starts the launcher activity as the system does, then runs what it started. */
    ActivityController<Audio409611> launch() {
        ActivityController<Audio409611> controller = Robolectric.buildActivity(Audio409611.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        runServices();
        return controller;
    }

    private void bindable(Intent intent) {
        bindIntents.add(intent);
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
            Service service = running.get(type);
            if (service == null) {
                service = Robolectric.buildService(type).create().get();
                running.put(type, service);
            }
            return (T) service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers one intent; an IntentService's worker finishes it before this returns. */
    void start(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers every intent the app has started, and those that they start, in turn. */
    void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (bindIntents.stream().noneMatch(intent::filterEquals)) {
                start(intent);
            }
        }
    }
}
