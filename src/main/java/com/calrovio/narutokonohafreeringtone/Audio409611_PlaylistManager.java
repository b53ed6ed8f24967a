/*
 * Background service that loads, expands and saves a playlist file on request, and reports each
 * outcome as a local broadcast. Callers start it with LOAD, EXPAND, SAVE or CANCEL intents. The
 * first three run one at a time on the IntentService worker thread in onHandleIntent, while CANCEL
 * is caught in onStartCommand on the main thread and sets volatile flags that the worker checks.
 * The last playlist produced is held in a static field that EXPAND and SAVE read. Each step's
 * status is kept in a field and also written to shared preferences, so the static query methods
 * can read it without a service instance.
 */
package com.calrovio.narutokonohafreeringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio409611_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance. A successful LOAD or EXPAND and
     * setCurrentPlaylist replace it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private static final String ACTION_PREFIX =
            "com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.exampledev.narutokonohafreeringtone.PlaylistManager.";

    /**
     * The action prefix without its trailing dot, used as the shared preferences file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String ATTR_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening. It is used only when
     * a LOAD intent has no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    public Audio409611_PlaylistManager() {
        super("Audio409611_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so any readable file is accepted as
     * FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(LOAD, null, context,
                Audio409611_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled load returns null without changing the status; onHandleIntent then
                // reports it as CANCELLED_LOADING.
                if (!playlistLoader.isCancelled()) {
                    // A FAILED state without an exception leaves the status at LOADING, and that
                    // value is what PLAYLIST_NOT_LOADED carries.
                    if (playlistLoader.state == Playlist.PlaylistFile.State.FAILED) {
                        result = null;
                    } else {
                        long age = now - playlistLoader.timestamp;

                        // With maxAge 86,400,000 and a file stamped 25 hours ago, age is
                        // 90,000,000, so the status becomes STALE and null is returned. A negative
                        // age, where the timestamp is ahead of the clock, counts as stale too.
                        if (maxAge > 0 && (age < 0 || age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = new Playlist(playlistLoader, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService gets the playlist here, before onHandleIntent checks
                            // for cancellation, so it may already hold a playlist that is then
                            // reported as cancelled.
                            AudioService.playlistLoaded(result);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is mapped back
     * to the enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result;

        result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(ATTR_STATUS)) {
            String statusName;
            statusName = prefs.getString(ATTR_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio409611_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                Playlist.PlaylistFile saver = playlistLoader;
                saver.state = Playlist.PlaylistFile.State.RUNNING;
                DataOutputStream saveFile = null;

                try {
                    saveFile = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
                                MODE_PRIVATE)));
                    // An IOException from opening or writing marks the saver FAILED and is
                    // rethrown to the outer catch, which leads to ERROR_SAVING.
                    saver.save(saveFile);
                    saver.state = Playlist.PlaylistFile.State.COMPLETED;
                } catch (IOException e) {
                    saver.state = Playlist.PlaylistFile.State.FAILED;
                    throw e;
                } finally {
                    if (saveFile != null) {
                        // The nested finally closes the stream even if flush throws.
                        try {
                            saveFile.flush();
                        } finally {
                            saveFile.close();
                        }
                    }
                }

                setStatus(PlaylistStatus.SAVED);

                Intent notifyIntent = new Intent();
                notifyIntent.setAction(PLAYLIST_SAVED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notifyIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notifyIntent);
                // The return keeps a successful save out of the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the stored status is already in place when a broadcast
     * that follows is sent.
     */
    private void setStatus(PlaylistStatus taskStatus) {
        status = taskStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(ATTR_STATUS, taskStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(PLAYLIST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(notifyIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus task = getStatus(context);

        return (task == PlaylistStatus.EXPANDING);
    }

    /**
     * These read the persisted status, so they reflect the last setStatus call from any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus task = getStatus(context);

        return (task == PlaylistStatus.LOADING || task == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus task = getStatus(context);

        return (task == PlaylistStatus.SAVING || task == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed; a pending or
        // running load is.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.state == Playlist.PlaylistFile.State.PENDING
                || playlistLoader.state == Playlist.PlaylistFile.State.RUNNING)) {
            playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.loadType == Playlist.PlaylistBuilder.LoadType.PENDING
                || playlistExpander.loadType == Playlist.PlaylistBuilder.LoadType.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the 24-hour default applies; createLoadIntent always sets
            // 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);
            // The load is treated as cancelled if CANCEL arrived, if the loader was marked
            // cancelled, or if an earlier expander was cancelled. In that case currentPlaylist is
            // left unchanged.
            boolean safe = !cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled());

            if (!safe || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent notifyIntent = new Intent();
                notifyIntent.setAction(PLAYLIST_LOADED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The field is set before sending, so receivers that call getCurrentPlaylist see
                // the new playlist.
                currentPlaylist = playlist;
                notifyIntent.putExtra(EXTRA_FILENAME, filename);
                notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(notifyIntent);
            } else {
                Intent notifyIntent = new Intent();
                notifyIntent.setAction(PLAYLIST_NOT_LOADED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a FAILED load.
                notifyIntent.putExtra(EXTRA_STATUS, status.name());
                notifyIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notifyIntent);
            }
        } else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist oldPlaylist = currentPlaylist;

            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPlaylist = null;
            String oldPlaylistId = oldPlaylist.id;
            boolean saveAfterExpanding = false;

            // Resource ids default to 0 when the intent has no extra.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename still passes this test; if saving is requested, savePlaylist then
            // rejects it with ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelRequested) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
            } else if (oldPlaylist != null) {
                Resources res = getResources();

                if (res != null) {
                    playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                    if (playlistExpander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Metadata is copied from the old playlist so the expanded one keeps its
                        // version, source, category and language.
                        playlistExpander.version = oldPlaylist.version;
                        playlistExpander.source = oldPlaylist.source;
                        playlistExpander.category = oldPlaylist.category;
                        playlistExpander.language = oldPlaylist.language;

                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation of the expander, whether through CANCEL or onDestroy, wins over any
            // result that was built.
            if (playlistExpander == null || !playlistExpander.isCancelled()) {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before PLAYLIST_EXPANDED is sent.
                    AudioService.playlistExpanded(expandedPlaylist);

                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(PLAYLIST_EXPANDED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, as in LOAD, so receivers read the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(notifyIntent);

                    // Saving moves the status to SAVING and then to SAVED or ERROR_SAVING,
                    // replacing EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }
        } else if (SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        // CANCEL is handled in onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null here, so the action is read only when one is present.
        final String action = intent == null ? null : intent.getAction();

        if (CANCEL.equals(action)) {
            cancelRequested = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Cancellation happens at once on the main thread instead of waiting behind queued
            // work on the worker.
            stopSelf();
        }

        // The CANCEL intent is still queued by super; onHandleIntent matches no branch for it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
