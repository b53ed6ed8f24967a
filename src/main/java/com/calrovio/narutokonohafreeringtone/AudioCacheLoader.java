/*
 * Loads a saved cache map from a private app file on a worker thread and gives it to the cache
 * service under the file's name. The file holds an entry count, then each entry's key, file name,
 * downloaded flag and status name, the layout AudioCacheSaver.write produces. The outcome goes out
 * as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.calrovio.narutokonohafreeringtone;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files and registers its map under the file's name. With
 * MERGE_AND_DELETE the cache service then merges it into its current map and deletes the file.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = AudioCacheSaver.PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // The map gets no delete callback, and progress is not in the file, so each loaded item
        // starts at progress 0.
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less reads no entries; a file cut short throws EOFException, which is
        // an IOException and reports ERROR.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            // An unknown status name makes valueOf throw IllegalArgumentException, which is also
            // reported as ERROR.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        // The stream is closed whether or not reading succeeds.
        try (InputStream in = openFileInput(file)) {
            AudioCacheService.putCache(file, read(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // A request without the merge flag passes false on to the receiver.
        AudioCacheSaver.broadcast(this, new Intent(AudioCacheSaver.PREFIX + "AudioCacheLoader.broadcast." + result)
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, file)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
