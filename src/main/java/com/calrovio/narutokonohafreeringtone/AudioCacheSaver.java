/*
 * Persists a cache map on a worker thread: it looks up the map the cache service holds for the
 * requested file name, writes it in the layout AudioCacheLoader.read expects, and reports the
 * outcome as a local broadcast. write, broadcast, startForeground, PREFIX and EXTRA_FILENAME are
 * shared with the loader and updater services.
 */
package com.calrovio.narutokonohafreeringtone;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/** Writes the cache map registered under a file name into the app's file of that name. */
public class AudioCacheSaver extends IntentService {
    static final String PREFIX = "com.calrovio.narutokonohafreeringtone.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The cache helpers are started as foreground services, so each shows the cache notification. */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build();
        // Every cache helper uses this same notification id, so they share one notification.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    static void broadcast(Context context, Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter has to list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void write(AudioCacheMap map, DataOutputStream out) throws IOException {
        // The count goes first so read knows how many entries follow; progress is not written.
        out.writeInt(map.items.size());
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            // Status is stored by name, so renaming a Status constant makes older files fail to
            // load with ERROR.
            out.writeUTF(item.status.name());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(file);
        // A name with no registered map writes nothing and reports CANCELLED.
        String result = "CANCELLED";
        if (map != null) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)))) {
                write(map, out);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action ends in SAVED, CANCELLED or ERROR and carries the file name.
        broadcast(this, new Intent(PREFIX + "AudioCacheSaver.broadcast." + result).putExtra(EXTRA_FILENAME, file));
    }
}
