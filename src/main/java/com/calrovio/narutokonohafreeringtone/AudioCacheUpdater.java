package com.calrovio.narutokonohafreeringtone;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the current one: the uri is marked
 * downloaded at its path and the file is written back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String SET_DOWNLOADED = AudioCacheSaver.PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(file);
            if (map == null) {
                try (InputStream in = openFileInput(file)) {
                    map = AudioCacheLoader.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)))) {
                AudioCacheSaver.write(map, out);
            }
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // The request's extras, AUTOPLAY and AUTOPLAY_INTENT among them, go back with the answer.
        AudioCacheSaver.broadcast(this, new Intent(AudioCacheSaver.PREFIX + "AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
