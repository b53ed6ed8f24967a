/*
 * Runs an Android service that keeps the live audio cache map, starts downloads, and saves and
 * loads the map's file through helper services. Requests arrive as start intents in onStartCommand
 * or as direct calls through the binder from onBind; they go to download, delete, saveFile and
 * loadFile, which start FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater.
 * Those helpers answer with local broadcasts, which four inner receivers registered in onCreate
 * turn into cacheMap updates and this service's own AudioCache broadcasts. Shared state is
 * cacheMap with currentFile, the pending-download set and its foreground count, the in-flight save
 * and load names, and two timestamps that mark unsaved changes. onCreate must run before anything
 * broadcasts, since it sets broadcastManager.
 */
package com.calrovio.narutokonohafreeringtone;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl so bound clients can call download, delete and the cache queries
 * directly. Every method that reads cacheMap checks it for null, because onDestroy clears it.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Name of the cache file that cacheMap belongs to; empty until setCurrent runs. SAVE_CACHE and
     * LOAD_CACHE fall back to it when no filename is given, and each download is tagged with it so
     * completions can be matched to the right map.
     */
    String currentFile;
    /**
     * Process-wide registry from cache filename to map, created on the first putCache; until then
     * getCache returns null for every key.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Live map that all status, progress and path calls act on; setCurrent and mergeAndDelete
     * replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager broadcastManager;
    private StatusListener listener;
    /**
     * Uris whose download is in flight. The set is dropped to null when its last entry goes, so
     * every reader first checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * How many download calls still hold the service in the foreground; raised in download and
     * lowered only by onDownloadFinished.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Filenames of the save and load now running; a second request with the same name is skipped
     * until the matching receiver resets the field to "".
     */
    private String savingFile;
    private String loadingFile;
    /**
     * A file to load once the running save ends; the saver receiver loads it on SAVED, CANCELLED
     * or ERROR, and loadFile clears it when that file is loaded by other means.
     */
    private String nextSaveFile = "";
    /**
     * hasChanged compares these: a change stamped at 2000 after a save stamped at 1500 means there
     * is unsaved data.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Given to every map this service owns. A successful delete becomes a DELETED broadcast; a
     * failed one becomes an ERROR broadcast carrying the unable_to_delete_file message with the
     * name.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String path, String name, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(path, name);
            } else {
                AudioCacheService.this.broadcastError(path, AudioCacheService.this.getString(R.string.unable_to_delete_file, name));
            }

        }
    };
    /**
     * Attached to the live map as its status listener. Each status change stamps lastChangeTime,
     * which makes hasChanged true, broadcasts STATUS_CHANGE with the status name and key, then
     * forwards to listener if one is set.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.calrovio.narutokonohafreeringtone.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.STATUS", status.name());
            intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }

        }
    };

    /**
     * The map starts with the delete callback but no status listener; onCreate attaches
     * cacheListener.
     */
    public AudioCacheService() {
        this.currentFile = "";
        this.cacheMap = new AudioCacheMap(this.deleteCallback);
    }

    // Asks AudioCacheUpdater to record a finished download in another cache file.
    private void setDownloaded(final String key, final String uri, final String path, Intent caller) {
        // Sends nothing unless cache filename, uri and path are all non-empty.
        if(key != null && !key.isEmpty()) {
            if(uri != null && !uri.isEmpty()) {
                if(path != null && !path.isEmpty()) {
                    Intent intent = new Intent("com.calrovio.narutokonohafreeringtone.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
                    // The caller's extras are copied first, so values such as AUTOPLAY and its
                    // intent reach the updater, and the puts below then override any same-named
                    // keys.
                    if(caller != null) {
                        intent.putExtras(caller.getExtras());
                    }

                    intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.AUDIO_CACHE_FILENAME", key);
                    intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.KEY", uri);
                    intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.PATH", path);
                    // Starting with startForegroundService on Android 8 and later requires the
                    // started service to call startForeground soon after.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Stores a map under a non-empty key, or removes the entry when cache is null; an empty or
     * null key changes nothing.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if(key != null && key.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if(cacheMaps != null) {
                if(cache != null) {
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }

    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the key; an empty key gives
     * false. A null key would fail on length().
     */
    static boolean isNotFound(Context context, String key) {
        return key.length() > 0?context.getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + key, false):false;
    }

    /**
     * Saves the current map under currentFile only when a change is newer than the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if(this.hasChanged()) {
            this.save(this.currentFile, this.cacheMap);
        }

    }

    /**
     * Skips empty names, a null map and a save of the same name already running. The map is
     * registered under the filename before AudioCacheSaver starts, and the intent carries only
     * that name.
     */
    private void save(String filename, AudioCacheMap cache_map) {
        if(filename != null && filename.length() > 0 && cache_map != null && !filename.equals(this.savingFile)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache_map);
            i.putExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME", filename);
            this.savingFile = filename;
            ContextCompat.startForegroundService(this, i);
        }

    }

    /**
     * Returns null for a null or empty key, before any map is registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getCache(String key) {
        return key != null && key.length() > 0 && cacheMaps != null?cacheMaps.get(key):null;
    }

    /**
     * Records in the "AudioCacheService" preferences that the file is gone, read back by
     * isNotFound; apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if(key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Both times start at 0, so nothing counts as changed until a status change or a load stamps
     * lastChangeTime.
     */
    private boolean hasChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    // Merges a loaded cache file into the current one, then deletes that file.
    private boolean mergeAndDelete(String filename) {
        // Only a file other than the current one is merged, and only when a map for it has been
        // registered.
        if(filename != null && filename.length() > 0 && !filename.equals(this.currentFile)) {
            AudioCacheMap cache = getCache(filename);
            if(cache != null) {
                // The loaded map is taken over: it gets this service's callbacks, and the old live
                // map's entries are merged into it.
                cache.deleteCallback = this.deleteCallback;
                cache.statusListener = this.cacheListener;
                if(cache != this.cacheMap && this.cacheMap != null) {
                    cache.merge(this.cacheMap);
                }

                this.cacheMap = cache;
                // Registers the merged map under the current filename, so the name now resolves to
                // the combined entries.
                putCache(this.currentFile, this.cacheMap);

                // getFileStreamPath resolves the name in the app's private files folder; the
                // delete runs as a task and its result is ignored.
                File file = this.getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if(file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean success) {
                        }
                    });
                    task.execute(path);
                }

                // Marked not found so isNotFound reports it as gone, and its registry entry is
                // dropped since its entries now live in the current map.
                markNotFound(this, filename);
                if(filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * One builder is created lazily and reused, so download and the progress handler only change
     * its text and progress bar on the same "audio_cache" channel.
     */
    private NotificationCompat.Builder buildNotification() {
        if(this.notificationBuilder == null) {
            Context context = this.getApplicationContext();
            this.notificationBuilder = new NotificationCompat.Builder(context, "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Dropping the set when it becomes empty keeps isPending cheap and matches the null state
     * before the first download.
     */
    private void removePending(String uri) {
        if(this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            if(this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }

    }

    // Leaves the foreground state once no download is running.
    private void onDownloadFinished() {
        // Clamped at zero so stray finish events cannot push the count below zero. Example: with
        // one download running the count goes 1 to 0, unsaved changes are saved, and
        // stopForeground(true) removes the notification.
        --this.activeDownloads;
        if(this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }

    }

    // Returns the part of the path after the last '/' (or '\\').
    private static String fileNameOf(String path) {
        // "a/b/song.mp3" gives "song.mp3"; "C:\\x\\y.ogg" gives "y.ogg", since the backslash is
        // tried only when no '/' is present; a path with neither separator comes back unchanged.
        if(path == null) {
            return "";
        } else {
            int idx = path.lastIndexOf('/');
            if(idx < 0) {
                idx = path.lastIndexOf('\\');
            }

            if(idx >= 0) {
                path = path.substring(idx + 1);
            }

            return path;
        }
    }

    /**
     * ArraySet keeps one entry per uri, so a repeated add for the same uri has no effect.
     */
    private void addPending(String uri) {
        if(this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(uri);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no detail is available.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.calrovio.narutokonohafreeringtone.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always writes the live map, whatever name is given.
     */
    final void saveFile(String filename) {
        this.save(filename, this.cacheMap);
    }

    /**
     * Progress, status and downloaded flag all go to the live map and are ignored while it is
     * null.
     */
    public final void setProgress(String uri, int progress) {
        if(this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }

    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if(this.cacheMap != null) {
            this.cacheMap.setStatus(uri, status);
        }

    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calrovio.narutokonohafreeringtone.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI", uri);
        intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map for the file, a fresh empty map is registered and a load is started;
     * its contents arrive later through the loader's LOADED broadcast. With a registered map, that
     * map is adopted and, when merge is true, the previous live map's entries are merged into it.
     * currentFile changes only at the end.
     */
    final void setCurrent(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if(cache == null) {
            this.cacheMap = new AudioCacheMap(this.deleteCallback);
            this.cacheMap.statusListener = this.cacheListener;
            putCache(filename, this.cacheMap);
            this.loadFile(filename);
        } else {
            cache.deleteCallback = this.deleteCallback;
            cache.statusListener = this.cacheListener;
            if(merge && this.cacheMap != null && cache != this.cacheMap) {
                cache.merge(this.cacheMap);
            }

            this.cacheMap = cache;
        }

        this.currentFile = filename;
    }

    /**
     * Returns true when the uri is already pending, is already cached with its file present, or a
     * download was started; returns false when there is no map, the uri is empty or the network is
     * unavailable.
     */
    public final boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent audio_intent) {
        if(this.isPending(uri)) {
            return true;
        } else {
            Notification notification = this.buildNotification().setContentText("").build();
            // Every call that gets past the pending check raises the count and enters the
            // foreground before the cache and network checks below; onDownloadFinished lowers it,
            // here when no download is started, else when the download ends.
            ++this.activeDownloads;
            this.startForeground(R.id.audio_download_notification, notification);
            if(this.cacheMap != null && uri != null && uri.length() > 0) {
                // A cached entry whose file no longer exists falls through and is downloaded
                // again.
                if(!overwrite && this.cacheMap.isCached(uri)) {
                    final String path = this.cacheMap.getPath(uri);
                    if((new File(path)).exists()) {
                        this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.calrovio.narutokonohafreeringtone.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI", uri);
                        intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.TO_PATH", path);
                        this.broadcastManager.sendBroadcast(intent);
                        this.onDownloadFinished();
                        return true;
                    }
                }

                // The entry is queued, the cache folder is created, and a fresh path is stored for
                // the uri before FileDownloader starts.
                if(NetworkUtils.isAvailable()) {
                    this.cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                    (new File(this.cacheMap.getDirectory())).mkdirs();
                    String path = this.cacheMap.createPath(uri);
                    this.cacheMap.setPath(uri, path);
                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI", uri);
                    downloader.putExtra("com.calrovio.narutokonohafreeringtone.extra.TO_PATH", this.cacheMap.getPath(uri));
                    downloader.putExtra("com.calrovio.narutokonohafreeringtone.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.calrovio.narutokonohafreeringtone.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache file so FileDownloaderReceiver can
                    // tell whether the result belongs to the live map.
                    downloader.putExtra("com.calrovio.narutokonohafreeringtone.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    downloader.putExtra("com.calrovio.narutokonohafreeringtone.extra.TIMESTAMP", System.currentTimeMillis());
                    if(audio_intent != null) {
                        downloader.putExtra("com.calrovio.narutokonohafreeringtone.extra.AUTOPLAY_INTENT", audio_intent);
                    }

                    downloader.putExtra("com.calrovio.narutokonohafreeringtone.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloader.putStringArrayListExtra("com.calrovio.narutokonohafreeringtone.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    this.startService(downloader);
                    // The uri is marked pending after the downloader starts; the count stays
                    // raised until a downloader or updater broadcast for this uri reaches
                    // onDownloadFinished.
                    this.addPending(uri);
                    return true;
                }
            }

            // No download started, so the count raised above is lowered right away.
            this.onDownloadFinished();
            return false;
        }
    }

    /**
     * Ignores empty names and a load of the file already loading. The result comes back as an
     * AudioCacheLoader broadcast handled by AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME", filename);
            this.loadingFile = filename;
            this.startService(i);
            if(filename.equals(this.nextSaveFile)) {
                this.nextSaveFile = "";
            }
        }

    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calrovio.narutokonohafreeringtone.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI", uri);
        intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    public final void markDownloaded(String uri, boolean downloaded) {
        if(this.cacheMap != null) {
            this.cacheMap.setDownloaded(uri, downloaded);
        }

    }

    final void broadcastError(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.calrovio.narutokonohafreeringtone.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null key is never pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Plain download: no overwrite, no autoplay, no intent to run afterwards.
     */
    public final boolean startDownload(String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * Returns false unless a map exists, the uri is non-empty, the network is available and the
     * uri is cached. Otherwise returns true: an existing file is deleted on a task whose result
     * sets the entry back to READY and broadcasts, while a missing file resets the entry at once
     * with no broadcast.
     */
    public final boolean delete(final String uri) {
        final String path;
        if(this.cacheMap != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable() && this.cacheMap.isCached(uri)) {
            path = this.cacheMap.getPath(uri);
            if(path != null && path.length() > 0) {
                if((new File(path)).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                            } else {
                                AudioCacheService.this.broadcastError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                }

                this.cacheMap.setDownloaded(uri, false);
                this.cacheMap.setStatus(uri, CacheItem.Status.READY);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The queries fall back to an empty item, false or "" while there is no live map.
     */
    public final CacheItem getItem(String key) {
        return this.cacheMap != null?this.cacheMap.getItem(key):CacheItem.empty();
    }

    public final boolean contains(String key) {
        return this.cacheMap != null?this.cacheMap.contains(key):false;
    }

    public final boolean isCached(String key) {
        return this.cacheMap != null?this.cacheMap.isCached(key):false;
    }

    public final String getPath(String key) {
        return this.cacheMap != null?this.cacheMap.getPath(key):"";
    }

    // The path of a file of this name in the cache folder.
    final String getCacheFilePath(String fileName) {
        // Uses the directory of AudioCacheMap.EMPTY, not of the live map.
        return new File(AudioCacheMap.EMPTY.getDirectory(), fileName).getPath();
    }

    // Forgets the uri's download: the entry goes back to NONE with the given progress.
    final void resetItem(String uri, int progress) {
        if (this.cacheMap != null && this.cacheMap.contains(uri)) {
            this.cacheMap.setDownloaded(uri, false);
            this.cacheMap.setProgress(uri, progress);
            this.cacheMap.setStatus(uri, CacheItem.Status.NONE);
        }
    }

    /**
     * LOADED is broadcast after a load or a merge has been applied to the live map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calrovio.narutokonohafreeringtone.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calrovio.narutokonohafreeringtone.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service; onUnbind returns true, which lets
     * the system call onRebind on a later bind.
     */
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so nothing may broadcast before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance makes no sound, and the secret visibility hides it on the lock screen.
            // On Android 8 and later the channel must exist before anything is posted to
            // "audio_cache".
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A map that is missing or is the shared EMPTY map is replaced, so status changes always
        // land on a map owned by this service.
        if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteCallback);
        }

        // Attached here rather than in the constructor; from now on each status change stamps
        // lastChangeTime and is broadcast.
        this.cacheMap.statusListener = this.cacheListener;
        // Each receiver is registered only while its field is null, so a receiver is never
        // registered twice.
        if(this.downloaderReceiver == null) {
            IntentFilter downloader_filter = new IntentFilter("com.calrovio.narutokonohafreeringtone.FileDownloader.broadcast.DOWNLOADED");
            downloader_filter.addAction("com.calrovio.narutokonohafreeringtone.FileDownloader.broadcast.DOWNLOADING");
            downloader_filter.addAction("com.calrovio.narutokonohafreeringtone.FileDownloader.broadcast.PROGRESS");
            downloader_filter.addAction("com.calrovio.narutokonohafreeringtone.FileDownloader.broadcast.CANCELLED");
            downloader_filter.addAction("com.calrovio.narutokonohafreeringtone.FileDownloader.broadcast.ERROR");
            downloader_filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloader_filter);
            }
        }

        if(this.saverReceiver == null) {
            IntentFilter saver_filter = new IntentFilter("com.calrovio.narutokonohafreeringtone.AudioCacheSaver.broadcast.SAVED");
            saver_filter.addAction("com.calrovio.narutokonohafreeringtone.AudioCacheSaver.broadcast.CANCELLED");
            saver_filter.addAction("com.calrovio.narutokonohafreeringtone.AudioCacheSaver.broadcast.ERROR");
            saver_filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saver_filter);
                // A fresh save receiver starts with no save in flight, so the first save is not
                // skipped.
                this.savingFile = "";
            }
        }

        if(this.loaderReceiver == null) {
            IntentFilter loaded_filter = new IntentFilter("com.calrovio.narutokonohafreeringtone.AudioCacheLoader.broadcast.LOADED");
            loaded_filter.addAction("com.calrovio.narutokonohafreeringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaded_filter.addAction("com.calrovio.narutokonohafreeringtone.AudioCacheLoader.broadcast.CANCELLED");
            loaded_filter.addAction("com.calrovio.narutokonohafreeringtone.AudioCacheLoader.broadcast.ERROR");
            loaded_filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaded_filter);
                // Same for loads: no load in flight once the receiver is registered.
                this.loadingFile = "";
            }
        }

        if(this.updaterReceiver == null) {
            IntentFilter updater_filter = new IntentFilter("com.calrovio.narutokonohafreeringtone.AudioCacheUpdater.broadcast.SAVED");
            updater_filter.addAction("com.calrovio.narutokonohafreeringtone.AudioCacheUpdater.broadcast.CANCELLED");
            updater_filter.addAction("com.calrovio.narutokonohafreeringtone.AudioCacheUpdater.broadcast.ERROR");
            updater_filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updater_filter);
            }
        }

    }

    public void onDestroy() {
        // Receivers are unregistered first, so no helper broadcast touches cacheMap after it is
        // cleared below.
        if(this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if(this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if(this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Unsaved changes are handed to AudioCacheSaver while cacheMap is still set.
        this.saveIfChanged();
        // The map may stay in the static registry, so its callbacks are detached to stop it from
        // calling into this destroyed service.
        if(this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each action reads its own extras. START only brings the service up, SET_ITEM is accepted and
     * ignored, and unknown actions do nothing. getAction() is called on the intent directly.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String file;
        boolean only_if_changed;
        if(action.equals("com.calrovio.narutokonohafreeringtone.AudioCache.action.START")) {
            ;
        } else if(action.equals("com.calrovio.narutokonohafreeringtone.AudioCache.action.SAVE_CACHE")) {
            file = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME");
            // An empty filename falls back to the current file.
            if((file == null || file.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                file = this.currentFile;
            }

            // With ONLY_IF_CHANGED set, the save happens only when hasChanged is true; without it,
            // the save always runs.
            only_if_changed = intent.getBooleanExtra("com.calrovio.narutokonohafreeringtone.extra.ONLY_IF_CHANGED", false);
            if(!only_if_changed || this.hasChanged()) {
                this.saveFile(file);
            }
        } else if(action.equals("com.calrovio.narutokonohafreeringtone.AudioCache.action.LOAD_CACHE")) {
            file = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME");
            if((file == null || file.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                file = this.currentFile;
            }

            this.loadFile(file);
        } else if(!action.equals("com.calrovio.narutokonohafreeringtone.AudioCache.action.SET_ITEM")) {
            // DOWNLOAD passes overwrite, autoplay and the intent to run afterwards straight to
            // download; its return value is not used here.
            if(action.equals("com.calrovio.narutokonohafreeringtone.AudioCache.action.DOWNLOAD")) {
                String uri = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.calrovio.narutokonohafreeringtone.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.calrovio.narutokonohafreeringtone.extra.AUTOPLAY", false);
                PendingIntent audio_intent = intent.getParcelableExtra("com.calrovio.narutokonohafreeringtone.extra.AUTOPLAY_INTENT");
                this.download(uri, overwrite, autoplay, audio_intent);
            } else if(action.equals("com.calrovio.narutokonohafreeringtone.AudioCache.action.DELETE")) {
                String uri = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI");
                this.delete(uri);
            }
        }

        // The system does not restart the service after killing it, so no null intent is
        // delivered.
        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to a cache file
     * other than the live one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            // On SAVED the autoplay intent runs if asked for, and a download still pending here
            // also releases its foreground count; a non-pending key is still broadcast as
            // downloaded.
            if("com.calrovio.narutokonohafreeringtone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.KEY");
                if(key == null || key.length() <= 0) {
                    return;
                }

                path = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.PATH");
                boolean should_play = intent.getBooleanExtra("com.calrovio.narutokonohafreeringtone.extra.AUTOPLAY", false);
                if(should_play) {
                    PendingIntent play_after_broadcast = intent.getParcelableExtra("com.calrovio.narutokonohafreeringtone.extra.AUTOPLAY_INTENT");
                    if(play_after_broadcast != null) {
                        try {
                            play_after_broadcast.send();
                        } catch (PendingIntent.CanceledException canceledException) {
                        }
                    }
                }

                if(AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.onDownloadFinished();
                } else {
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if("com.calrovio.narutokonohafreeringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.KEY");
                if(key == null || key.length() <= 0 || !AudioCacheService.this.isPending(key)) {
                    return;
                }

                AudioCacheService.this.removePending(key);
                AudioCacheService.this.onDownloadFinished();
            } else if("com.calrovio.narutokonohafreeringtone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.KEY");
                if(key == null || key.length() <= 0 || !AudioCacheService.this.isPending(key)) {
                    return;
                }

                AudioCacheService.this.removePending(key);
                AudioCacheService.this.onDownloadFinished();
            }

        }
    }

    /**
     * Handles AudioCacheLoader results, both for loads of the current file and for loads flagged
     * MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file;
            boolean merge_and_delete;
            if("com.calrovio.narutokonohafreeringtone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                file = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME");
                if(file != null && file.length() > 0) {
                    merge_and_delete = intent.getBooleanExtra("com.calrovio.narutokonohafreeringtone.extra.MERGE_AND_DELETE", false);
                    // A merge load folds the file into the live map; when it succeeds, the change
                    // time is stamped so the result is saved later.
                    if(merge_and_delete) {
                        if(AudioCacheService.this.mergeAndDelete(file)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(file);
                        }
                    } else if(file.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheService.this.setCurrent(file, true);
                        if(file.equals(AudioCacheService.this.nextSaveFile)) {
                            AudioCacheService.this.nextSaveFile = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(file);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if("com.calrovio.narutokonohafreeringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight can be cancelled; other names are ignored.
                file = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME");
                if(file != null && file.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if("com.calrovio.narutokonohafreeringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                file = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME");
                merge_and_delete = intent.getBooleanExtra("com.calrovio.narutokonohafreeringtone.extra.MERGE_AND_DELETE", false);
                // A missing merge file is only flagged in preferences; a missing plain load is
                // reported as an error only if it is the load in flight.
                if(merge_and_delete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else if(file != null && file.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if("com.calrovio.narutokonohafreeringtone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME");
                merge_and_delete = intent.getBooleanExtra("com.calrovio.narutokonohafreeringtone.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are ignored; a plain load error is reported only for the
                // load in flight.
                if(!merge_and_delete) {
                    if(file != null && file.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.sendError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight; other filenames are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file;
            if("com.calrovio.narutokonohafreeringtone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                file = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME");
                if(file != null && file.equals(AudioCacheService.this.savingFile)) {
                    // Stamping the save time makes hasChanged false until the next status change.
                    // A queued file is then loaded and the queue cleared.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.calrovio.narutokonohafreeringtone.AudioCache.broadcast.SAVED");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME", file);
                    AudioCacheService.this.broadcastManager.sendBroadcast(i);
                    AudioCacheService.this.savingFile = "";
                    if(AudioCacheService.this.nextSaveFile != null && AudioCacheService.this.nextSaveFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextSaveFile);
                        AudioCacheService.this.nextSaveFile = "";
                    }
                }
            } else if("com.calrovio.narutokonohafreeringtone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the data still counts as
                // unsaved; the queued load still runs.
                file = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME");
                if(file != null && file.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.savingFile = "";
                    if(AudioCacheService.this.nextSaveFile != null && AudioCacheService.this.nextSaveFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextSaveFile);
                        AudioCacheService.this.nextSaveFile = "";
                    }
                }
            } else if("com.calrovio.narutokonohafreeringtone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME");
                // Same for a failed save: a generic error is broadcast, the data stays unsaved,
                // and any queued load starts.
                if(file != null && file.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.savingFile = "";
                    if(AudioCacheService.this.nextSaveFile != null && AudioCacheService.this.nextSaveFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextSaveFile);
                        AudioCacheService.this.nextSaveFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles FileDownloader broadcasts. A result applies to the live map when it was tagged with
     * the current file or when the live map already holds the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audio_cache_filename = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra counts as not current.
            boolean current = audio_cache_filename != null && audio_cache_filename.equals(AudioCacheService.this.currentFile);
            String uri;
            String path;
            if("com.calrovio.narutokonohafreeringtone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI");
                // DOWNLOADING marks the uri pending even for downloads this service did not start,
                // but does not raise the foreground count.
                if(uri != null && uri.length() > 0 && (current || AudioCacheService.this.cacheMap.contains(uri))) {
                    path = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPending(uri);
                    Intent i = new Intent();
                    i.setAction("com.calrovio.narutokonohafreeringtone.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI", uri);
                    i.putExtra("com.calrovio.narutokonohafreeringtone.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(i);
                }
            }

            if("com.calrovio.narutokonohafreeringtone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    boolean counted;
                    boolean autoplay;
                    PendingIntent audio_intent;
                    // The entry is flagged downloaded, any autoplay intent runs, and the uri
                    // leaves the pending set.
                    if(current || AudioCacheService.this.cacheMap.contains(uri)) {
                        path = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        autoplay = intent.getBooleanExtra("com.calrovio.narutokonohafreeringtone.extra.AUTOPLAY", false);
                        if(autoplay) {
                            audio_intent = intent.getParcelableExtra("com.calrovio.narutokonohafreeringtone.extra.AUTOPLAY_INTENT");
                            if(audio_intent != null) {
                                try {
                                    audio_intent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }

                        // The count is lowered only for downloads that were counted: tagged with
                        // the current file, or still pending here.
                        counted = current || AudioCacheService.this.isPending(uri);
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if(counted) {
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there.
                    if(!current) {
                        // This can run after the branch above when the live map also holds the
                        // uri, so both maps record the download.
                        String toPath = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.TO_PATH");
                        AudioCacheService.this.setDownloaded(audio_cache_filename, uri, toPath, intent);
                    }
                }

            } else if("com.calrovio.narutokonohafreeringtone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI");
                // Progress only updates the notification. Example: 512000 of 1024000 bytes gives a
                // bar half full, labelled with the name after the last separator of TO_PATH. The
                // byte counts are cast to int for the bar.
                if(uri != null && uri.length() > 0 && (current || AudioCacheService.this.cacheMap.contains(uri))) {
                    long progress_bytes = intent.getLongExtra("com.calrovio.narutokonohafreeringtone.extra.PROGRESS_BYTES", 0L);
                    long total_bytes = intent.getLongExtra("com.calrovio.narutokonohafreeringtone.extra.TOTAL_BYTES", 0L);
                    path = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.TO_PATH");
                    String filename = path != null?AudioCacheService.fileNameOf(path):"";
                    Notification notification = AudioCacheService.this.buildNotification().setContentText(filename).setProgress((int)total_bytes, (int)progress_bytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if("com.calrovio.narutokonohafreeringtone.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (current || AudioCacheService.this.cacheMap.contains(uri))) {
                    // A cancelled download's entry becomes CANCELLED, and the foreground count is
                    // released for a counted download, as in DOWNLOADED.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    if(current || AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }

            } else if("com.calrovio.narutokonohafreeringtone.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (current || AudioCacheService.this.cacheMap.contains(uri))) {
                    // Errors set ERROR status and broadcast the downloader's message when one is
                    // given, else a generic error; a counted download then releases its foreground
                    // count.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.calrovio.narutokonohafreeringtone.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0) {
                        AudioCacheService.this.broadcastError(uri, message);
                    } else {
                        AudioCacheService.this.sendError();
                    }

                    if(current || AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }

            }
        }
    }
}
