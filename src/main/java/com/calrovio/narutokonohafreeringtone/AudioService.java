/*
 * Plays one playlist at a time: onStartCommand turns action intents into play, pause, stop,
 * previous and next, and play builds a fresh MediaPlayer that prepares asynchronously. The
 * player's callbacks drive a state machine of STOPPED, PREPARING, PLAYING and PAUSED, and each
 * change is broadcast as STATE_CHANGED and refreshes the foreground notification. A static
 * reference to the live instance lets playlist code hand it playlists without binding.
 */
package com.calrovio.narutokonohafreeringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer. Clients bind it for its state and send it the play, pause,
 * stop, previous and next actions; it broadcasts its changes locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    /**
     * Prefix of every action, extra and broadcast name this service uses.
     */
    static final String PREFIX = "com.exampledev.narutokonohafreeringtone.";
    /**
     * Without this extra, play uses the playlist's current index, or 0 when there is no playlist.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * Read from every action intent; when absent the previous player type is kept.
     */
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    private enum State {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }

    /** The running service, so the playlist manager can tell it about playlists. */
    private static AudioService running;

    /** Which client drives playback; 1 is a soundboard screen. */
    int playerType;
    /**
     * Null until a client sets it or playlistLoaded fills it; every action checks for null first.
     */
    private Playlist playlist;
    /**
     * Used only while there is no playlist; once one exists, the playlist's own repeat mode is the
     * one read.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private State state = State.STOPPED;
    private boolean notificationEnabled = true;
    /**
     * Set in onCreate; broadcasts sent before then are dropped.
     */
    private LocalBroadcastManager broadcaster;

    /** A loaded playlist goes to a service that has none, so a later play request can use it. */
    static void playlistLoaded(Playlist loaded) {
        // Only an empty slot is filled, so a service that already has a playlist keeps it.
        if (running != null && running.playlist == null) {
            running.playlist = loaded;
        }
    }

    /** A stopped service takes a playlist that has just been expanded in place of its old form. */
    static void playlistExpanded(Playlist expanded) {
        // Only while stopped, so a playing or paused track is never swapped out; isSameAs decides
        // whether the expanded list replaces the held one.
        if (running != null && !running.isActive() && expanded.isSameAs(running.playlist)) {
            running.playlist = expanded;
        }
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if this instance is still the one recorded.
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (action.equals(getPlayAction())) {
                // Example: a play intent with no index while the playlist is at track 3 plays
                // track 3, resuming it if it is the paused one.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0));
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPreviousAction())) {
                // Nothing plays when the playlist reports it could not move back.
                if (playlist != null && playlist.moveToPrevious()) {
                    play(playlist.getCurrentIndex());
                }
            } else if (action.equals(getNextAction())) {
                // Nothing plays when moveToNext reports no move for a manual skip.
                if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /** Plays the track at the index, or resumes it when it is the paused one. */
    private void play(int index) {
        // An invalid index or missing playlist is ignored without any broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resuming the paused track continues from its position without preparing again.
        if (state == State.PAUSED && playlist.isCurrentIndex(index)) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // releasePlayer sets STOPPED first, so on a track change listeners see STOPPED and then
        // PREPARING.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or empty
                // folder opens the uri alone. openFd needs the asset stored uncompressed.
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // setDataSource has taken what it needs from the descriptor, so it can be closed
                // right away.
                descriptor.close();
            } else {
                // Remote and any other uris go through Uri.parse.
                player.setDataSource(this, Uri.parse(item.uri));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        setState(State.PREPARING);
        // Track and now-playing changes are announced only once preparing has started.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    private void pause() {
        // A pause while PREPARING, PAUSED or STOPPED is ignored.
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
        }
    }

    private void stop() {
        // With no player this sends nothing; otherwise listeners are told the position is back at
        // 0.
        if (player != null) {
            releasePlayer();
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", 0));
        }
    }

    /** Releases the MediaPlayer; playback is stopped. */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Runs even with no player, but setState sends nothing when the state is already STOPPED.
        setState(State.STOPPED);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(State.PLAYING);
    }

    /** At a track's end the playlist's repeat mode picks what plays next, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist's repeat mode decides through TRACK_END whether it moves on.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_END)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        broadcastError("Playback error " + what);
        // Returning true marks the error handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        // Setting the current state again sends no broadcast and leaves the notification as it is.
        if (state == newState) {
            return;
        }
        state = newState;
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // The current player type travels with every state change.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        updateNotification();
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        if (broadcaster != null) {
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.sendBroadcast(intent);
        }
    }

    /** While playing with its notification enabled, the service runs in the foreground. */
    private void updateNotification() {
        if (notificationEnabled && state == State.PLAYING) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from Android O; creating one again with the same id does not add
            // a second.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
                manager.createNotificationChannel(new NotificationChannel("audio_playback", getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
            Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                    .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getNowPlayingText()).setOngoing(true).build();
            // The service stays in the foreground for as long as it is PLAYING with the
            // notification enabled.
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            // Pausing, preparing, stopping or disabling the notification removes it and leaves the
            // foreground.
            stopForeground(true);
        }
    }

    public void setNotificationEnabled(boolean enabled) {
        notificationEnabled = enabled;
        // The change shows at once instead of waiting for the next state change.
        updateNotification();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The position in the current track in milliseconds, -1 while nothing is loaded. */
    public int getCurrentPosition() {
        // Only PLAYING and PAUSED ask the player; PREPARING and STOPPED give -1.
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    public int getPlaybackPosition() {
        // -1 is clamped, so preparing or stopped reports 0.
        return Math.max(getCurrentPosition(), 0);
    }

    public boolean isPlaying() {
        // PREPARING counts as playing here.
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isActive() {
        // Active means PREPARING, PLAYING or PAUSED.
        return state != State.STOPPED;
    }

    /** True while the current track comes over the network. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A remote current item counts only while active, so a stopped service never reports
        // streaming.
        return isActive() && item != null && item.isRemote();
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode wins when there is a playlist.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaylistOrder getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The current track's title while one is loaded, else the no_track text. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // no_track also shows when stopped with a current item, or when that item's title is null.
        return isActive() && item != null && item.title != null ? item.title : getString(R.string.no_track);
    }
}
