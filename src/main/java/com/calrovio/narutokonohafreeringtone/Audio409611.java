/*
 * Runs a soundboard screen that lists playlist tracks, plays them through a bound audio service,
 * and sets a track as ringtone, notification or alarm sound through SetRingtoneService. The
 * playlist is built from resource arrays in onCreate, or loaded or expanded by
 * Audio409611_PlaylistManager. That manager's broadcasts reach PlaylistManagerReceiver, which
 * installs the new playlist, hands it to the service and refreshes the list. onStart binds the
 * audio and cache services and registers three local receivers, and onStop undoes them, so both
 * service fields stay null until their connections arrive. Track info flows from progress dialog
 * 3, which starts a metadata task, to info dialog 2.
 */
package com.calrovio.narutokonohafreeringtone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons, and as the row-click and row-context-menu
 * listener of the PlaylistAdapter it creates in refreshAdapter, passing itself for all three
 * roles.
 */
public class Audio409611 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Set only in onServiceConnected and cleared in onDestroy, so it is null until the bind
     * started in onStart or playTrack connects; most callers check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService in onStart, so a failed bind stays false and onStop skips
     * the unbind; it is also set true on connection and false on disconnection.
     */
    private boolean cacheServiceBound;
    /**
     * Filled on connection. CacheSyncTask reads it from a background thread, and several context
     * menu actions fall back to sending intents to the cache service while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started on every cache service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState,
     * restored in onCreate, applied by a posted scrollTo in onPrepareDialog, and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the sections of dialog 2; a null or empty string hides that section
     * together with its heading and line in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is wanted or running. It is saved as GettingTrackInfo so a
     * recreated activity restores that state, and cleared when info arrives or the fetch is
     * cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is read while metadata tasks run. isNewBadHtml compares a stream uri
     * against it, and it is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * decides loading in onCreate, reloading in onRestart and saving in onStop, and survives
     * recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both the playlist and the service are ready. onCreate sets it
     * false, and both onServiceConnected and refreshAdapter clear it after use.
     */
    private boolean playFirstOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs before a configuration-change
     * destroy, and cleared in onPause; while true, onDestroy and onUserLeaveHint leave playback
     * running.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress request made before the menu existed. onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. onSaveInstanceState uses it to capture the dialog's
     * scroll, and onCreate uses it to pass 0 as the load age.
     */
    boolean showingTrackInfo;
    /**
     * The playlist on screen. It is replaced by the manager's playlist on load or expand, and by
     * the service's own instance when the service already plays an equivalent one.
     */
    private Playlist playlist;
    private ConnectionTask pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last text shown in the track title view, saved so onCreate can show it again.
     */
    private String statusText;
    /**
     * Index of this class name in the activity_000_classes array, found once in onCreate and -1
     * when absent. The share text uses it to look up the screen title when no track text is
     * available.
     */
    int activityIndex = -1;
    /**
     * Together with pendingTrackIndex, holds a set-as-sound request (sound type 1 to 3 and track
     * position) while permission prompts are open; -1 in both means no request is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Created once and reused by setRepeatMode, so each repeat message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * serviceBound becomes true on connection, while serviceStartRequested marks a bind call still
     * awaiting its connection; onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags start true and are never reassigned in this class; they gate the context menu
     * entries and the share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each run of blinkRunnable to alternate the time view between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so its posts run on the main thread; dialog changes coming from
     * metadata callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation recorded in onCreate; onPause compares the current rotation against it.
     */
    private int displayRotation = -1;
    /**
     * Track position from the AutoPlayTrack intent extra, -1 when absent. Whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and the service plays it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the activity to the audio service, reconciles the two playlists, then performs any
     * pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a LocalBinder carrying a reference to the service; the null check
            // below covers a reference that yields no service.
            Audio409611.this.audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            Audio409611.this.serviceBound = true;
            // Without a playlist yet, nothing else happens here; refreshAdapter performs the
            // autoplay once the playlist arrives.
            if (Audio409611.this.playlist != null && Audio409611.this.audioService != null)
            {
                Playlist servicePlaylist = Audio409611.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // The service already holds a non-empty playlist. If it isSameAs this one, the
                    // activity adopts the service's instance so the list shows the index and state
                    // being played; a different playlist in the service is left untouched.
                    if (Audio409611.this.playlist.isSameAs(servicePlaylist))
                    {
                        Audio409611.this.playlist = servicePlaylist;
                        // Player type 1 and disabled notifications are applied each time this
                        // activity hands a playlist to the service.
                        Audio409611.this.audioService.playerType = 1;
                        Audio409611.this.audioService.setNotificationEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio409611.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // A service with no playlist, or an empty one, receives this activity's
                    // playlist.
                    Audio409611.this.audioService.setPlaylist(Audio409611.this.playlist);
                    Audio409611.this.audioService.playerType = 1;
                    Audio409611.this.audioService.setNotificationEnabled(false);
                }
                // An explicit autoplay track takes precedence over playing the first track; both
                // requests are cleared so neither runs a second time.
                if (Audio409611.this.autoPlayTrack >= 0)
                {
                    Audio409611.this.playTrack(Audio409611.this.autoPlayTrack);
                    Audio409611.this.autoPlayTrack = -1;
                    Audio409611.this.playFirstOnConnect = false;
                    return;
                }
                if (Audio409611.this.playFirstOnConnect)
                {
                    Audio409611.this.playTrack(0);
                    Audio409611.this.playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; the audioService field keeps its reference until onDestroy.
            Audio409611.this.serviceBound = false;
        }
    };

    /**
     * Connects to the cache service, makes audio_cache.dat its current file, queues a merge of
     * this activity's own cache file, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Audio409611.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            Audio409611.this.cacheServiceBound = true;
            AudioCacheService cacheService = Audio409611.this.audioCacheService;
            // With a cache map loaded under another file name, that file is saved and its putCache
            // entry cleared before switching. With no name set, or no map at all, it switches
            // directly, each branch passing its own flag to setCurrent.
            if (cacheService.cacheMap != null)
            {
                if (!"audio_cache.dat".equals(cacheService.currentFile))
                {
                    if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0)
                    {
                        cacheService.setCurrent("audio_cache.dat", true);
                    }
                    else
                    {
                        cacheService.saveFile(cacheService.currentFile);
                        AudioCacheService.putCache(cacheService.currentFile, null);
                        cacheService.setCurrent("audio_cache.dat", false);
                    }
                }
            }
            else
            {
                cacheService.setCurrent("audio_cache.dat", false);
            }
            // Merge this activity's own cache file into the shared cache once
            if (!AudioCacheService.isNotFound(cacheService, "Audio409611_cache.dat")
                    && !"Audio409611_cache.dat".equals(cacheService.currentFile))
            {
                // Merging runs in AudioCacheLoader. MERGE_AND_DELETE is passed, and the isNotFound
                // check above stops the same file from being queued again.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.FILENAME", "Audio409611_cache.dat");
                intent.putExtra("com.calrovio.narutokonohafreeringtone.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The activity is assigned before execute, since doInBackground reads its playlist and
            // both services.
            Audio409611.this.cacheSyncTask = new CacheSyncTask();
            Audio409611.this.cacheSyncTask.activity = Audio409611.this;
            Audio409611.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio409611.this.cacheServiceBound = false;
            // pendingTask is dropped along with the binding.
            Audio409611.this.pendingTask = null;
        }
    };

    /**
     * Each run toggles currentTimeView between visible and invisible; the wrapping
     * RepeatingRunnable does the repeating.
     */
    private RepeatingRunnable blinkRunnable = new RepeatingRunnable(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio409611.this.currentTimeView != null)
            {
                if (Audio409611.this.blinkState)
                    Audio409611.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio409611.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio409611.this.blinkState = !Audio409611.this.blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service position, and reposts itself every
     * second only while the service reports playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio409611.this.audioService != null)
            {
                if (Audio409611.this.seekBar != null)
                {
                    int position = Audio409611.this.audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 on the label.
                    if (position != -1)
                    {
                        Audio409611.this.seekBar.setProgress(position);
                        Audio409611.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        Audio409611.this.seekBar.setProgress(position);
                        Audio409611.this.setCurrentTimeText("0:00");
                    }
                    if (Audio409611.this.audioService.isPlaying())
                        Audio409611.this.seekBar.postDelayed(Audio409611.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title with any artist, album and year in parentheses,
     * then the uri for remote items. For title Theme, no artist, album Best and year 2004 the text
     * is Theme (Best, 2004); with only a year it is Theme (2004). A null item gives empty text,
     * and the result always goes through the listening_to string format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote items get a space and then their uri after the title, which is non-empty
                // on this branch.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // An untitled item falls back to its uri alone, for remote items too; with no uri
                // the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of set-as-sound, after the settings check, needing WRITE_EXTERNAL_STORAGE. With
     * the permission it calls setAsSound at once and clears the pending request; without it, it
     * either explains first or asks directly, and onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Any other button, or a cancel, drops the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio409611.this.pendingSoundType = -1;
                                Audio409611.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound type doubles as the request code, so
                                // onRequestPermissionsResult can tell which sound to set; the
                                // pending fields stay set for it.
                                ActivityCompat.requestPermissions(Audio409611.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio409611.this.pendingSoundType);
                                return;
                            default:
                                Audio409611.this.pendingSoundType = -1;
                                Audio409611.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio409611.this.pendingSoundType = -1;
                        Audio409611.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Asked directly when no rationale is due; pendingTrackIndex stays set for the result
            // callback.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
            return;
        }
        // Sound types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types,
        // which getSoundTypeName and SetRingtoneService expect.
        switch (soundType)
        {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Both values are cleared once the sound was set, or an unknown type was ignored.
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Audio409611_playlist.json with the allowed age.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, the latter triggering an expand from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.action.LOAD", null, this, Audio409611_PlaylistManager.class);
        intent.putExtra("com.exampledev.narutokonohafreeringtone.PlaylistManager.extra.FILENAME", "Audio409611_playlist.json");
        intent.putExtra("com.exampledev.narutokonohafreeringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Fills the track info fields from the item and, for streams, the server metadata
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // The reference test against StreamMetadata.empty() treats that shared empty object like
        // null. A server title is appended after a blank line: item Radio with server title Song X
        // gives Radio, two line separators, then Song X.
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getTitle() : item.title;
            // Five lines: online or offline by a nonzero streamStatus, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so sections left over from an earlier file track do
        // not show for this item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The icon that the track info dialog shows; 0 shows none.
     */
    private int trackInfoIcon;

    /**
     * With 0, the info dialog hides its icon view the next time it is prepared.
     */
    void removeTrackInfoIcons()
    {
        this.trackInfoIcon = 0;
    }

    /**
     * Restores the default icon shown in the info dialog.
     */
    void reloadTrackInfoIcons()
    {
        this.trackInfoIcon = R.drawable.track_icon;
    }

    // The info dialog is built again, so it shows the fields and icon that are set now
    void removeTrackInfoDialogs()
    {
        removeDialog(2);
    }

    /**
     * Called when a metadata result arrives. The task and item are cleared at once, so the
     * progress dialog's cancel does nothing more and saved state no longer records a pending
     * fetch; the dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info fields are filled and dialog
                    // 2 is shown, so only one of them is on screen.
                    Audio409611.this.removeDialog(3);
                    Audio409611.this.fillTrackInfo(item, metadata);
                    Audio409611.this.trackInfoScrollY = 0;
                    Audio409611.this.showingTrackInfo = true;
                    Audio409611.this.showDialog(2);
                    Audio409611.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE for
     * getRepeatMode, and shows the message if one is given; the options menu passes null to skip
     * the Toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        SharedPreferences sharedPreferences = getSharedPreferences("com.exampledev.narutokonohafreeringtone.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; back or
     * outside taps go to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False without a cache service or a file name; otherwise it asks the cache service for the
     * file's path and checks that the file exists. CacheSyncTask calls this off the main thread.
     */
    private boolean isCachedFileOnDisk(String fileName)
    {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for any non-null url other than lastBadHtml; a null url gives false, so onPrepareDialog
     * then shows empty stream metadata.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of set-as-sound where canWriteSettings is false. After the rationale, OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * resumes with the pending values; cancel, back or any other button drops the request.
     */
    private void requestSettingsPermission(int soundType, int trackIndex)
    {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio409611.this.pendingSoundType = -1;
                        Audio409611.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + Audio409611.this.getPackageName()));
                        Audio409611.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio409611.this.pendingSoundType = -1;
                        Audio409611.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio409611.this.pendingSoundType = -1;
                Audio409611.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service holds a playlist, the track playing there is carried into newPlaylist
        // before it is handed over; a service without a playlist just receives newPlaylist.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist current = this.playlist;
                boolean same;
                // same is true when the activity's playlist is the service's instance, or matches
                // it in every field listed below.
                if (current != servicePlaylist)
                {
                    if (current instanceof Playlist)
                    {
                        Playlist other = (Playlist) current;
                        same = ObjectUtils.equal(servicePlaylist.source, other.source) && ObjectUtils.equal(servicePlaylist.id, other.id)
                                && ObjectUtils.equal(servicePlaylist.title, other.title) && ObjectUtils.equal(servicePlaylist.folder, other.folder)
                                && ObjectUtils.equal(servicePlaylist.order, other.order) && ObjectUtils.equal(servicePlaylist.description, other.description)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode) && ObjectUtils.equal(servicePlaylist.version, other.version)
                                && ObjectUtils.equal(servicePlaylist.items, other.items) && ObjectUtils.equal(servicePlaylist.activityClassName, other.activityClassName);
                    }
                    else
                    {
                        same = false;
                    }
                }
                else
                {
                    same = true;
                }
                if (!same)
                {
                    // When the service plays a playlist that is not isSameAs the new one, the
                    // service keeps its own and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only if its item is still the service's
                    // current item; otherwise the current item is looked up in newPlaylist, first
                    // by equals and then by a case-insensitive uri match. Example: the service
                    // plays a.MP3 and the new list holds a differing item a.mp3 at position 5,
                    // giving index 5.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback position is copied in every case where the service had a playlist.
                newPlaylist.playbackPosition = this.audioService.getPlaybackPosition();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Looks the title view up lazily and caches it; playTrack and onStop clear the cache so the
     * next call looks it up again.
     */
    private void setStatusText(String text)
    {
        this.statusText = text;
        if (this.trackTitleView == null)
            this.trackTitleView = findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    /**
     * Selects the track in the activity's playlist and takes the item from the adapter's playlist.
     * When both the item and the service exist, it hands the playlist over and sends the play
     * action with TRACK_INDEX; without a service only the selection changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null && adapter.playlist != null)
            audioItem = adapter.playlist.getItem(trackIndex);

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setNotificationEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.exampledev.narutokonohafreeringtone.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            // If the service is not bound yet, the same intent also binds it;
            // serviceStartRequested is set first so onStart does not bind a second time.
            if (!serviceBound)
            {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * ringtoneType is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Each check
     * that fails reports its own Toast and returns.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and telephony for the ringtone type. The work then goes to SetRingtoneService,
        // whose RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex))
                    item = this.playlist.getItem(trackIndex);
                else
                    item = null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.exampledev.narutokonohafreeringtone.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.exampledev.narutokonohafreeringtone.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.exampledev.narutokonohafreeringtone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the ringtone, notification and alarm types are accepted. Any other type, for example 3,
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Gives soundboard_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and save it
     * afterwards. A template with this screen's id, MANUAL source, the current order and repeat
     * mode and this class name is stored as the manager's current playlist before the intent is
     * sent. The refresh progress starts here, and PLAYLIST_EXPANDED or an ERROR broadcast stops
     * it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio409611_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio409611/playlist_848972_731979_409611";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio409611_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.exampledev.narutokonohafreeringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio409611_track_files);
        intent.putExtra("com.exampledev.narutokonohafreeringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio409611_track_titles);
        intent.putExtra("com.exampledev.narutokonohafreeringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio409611_track_descriptions);
        intent.putExtra("com.exampledev.narutokonohafreeringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio409611_track_types);
        intent.putExtra("com.exampledev.narutokonohafreeringtone.PlaylistManager.extra.FILENAME", "Audio409611_playlist.json");
        intent.putExtra("com.exampledev.narutokonohafreeringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first use, scrolls to the position
     * saveListIndex stored (0 by default), then runs any pending autoplay when the service is
     * bound.
     */
    private void refreshAdapter()
    {
        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another playlist. Example: paused on this same playlist, nothing plays
                // but the autoplay request is still consumed.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist)
                    playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            }
            else
            {
                // With no request pending, it returns before clearing anything.
                if (!this.playFirstOnConnect)
                    return;
                boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist)
                    playTrack(0);
            }
            this.playFirstOnConnect = false;
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF's name; valueOf throws
     * IllegalArgumentException on a name that is not a RepeatMode constant. The playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.exampledev.narutokonohafreeringtone.SoundBoardActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;
        if (repeatMode == null)
        {
            if (this.playlist != null)
                return this.playlist.repeatMode;
            if (this.audioService != null)
                return this.audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The result is always SEQUENTIAL, since order is set to that constant before the null test.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
        if (order == null)
        {
            if (this.playlist != null)
                return this.playlist.order;
            if (this.audioService != null)
                return this.audioService.getShuffleMode();
            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's preferences, with -1
     * stored as 0 when no row is fully visible; refreshAdapter scrolls back to it.
     */
    private void saveListIndex()
    {
        if (this.layoutManager != null)
        {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Lazy lookup and cache of the time view, as in setStatusText.
     */
    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    /**
     * True whenever the service is bound and holds a playlist that isSameAs this one, whether or
     * not it is playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check, so it answers true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in startProgressWhenReady so onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress()
    {
        boolean startWhenReady;
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view and drops any recorded request.
     */
    private void stopRefreshProgress()
    {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.startProgressWhenReady = false;
    }

    /**
     * The playlist is put on the manager before the SAVE intent is sent, so the manager writes
     * this instance to Audio409611_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.action.SAVE", null, this, Audio409611_PlaylistManager.class);
        intent.putExtra("com.exampledev.narutokonohafreeringtone.PlaylistManager.extra.FILENAME", "Audio409611_playlist.json");
        Audio409611_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. The ringtone entry also needs telephony,
     * matching setAsSound's refusal without it; track info is always offered, and an invalid
     * position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio409611_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestSettingsPermission. If
     * writing is now allowed and a request is pending, it continues to the storage permission
     * step; otherwise the request is dropped, and super is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1)
                    setSoundWithPermission(this.pendingSoundType, this.pendingTrackIndex);
            }
            else
            {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator; null views are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (this.audioService != null)
            {
                // Play hands the playlist to the service and sends its current index, or 0 with no
                // playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.exampledev.narutokonohafreeringtone.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.exampledev.narutokonohafreeringtone.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist it moves the track itself; otherwise only the
            // local current index moves and the list is redrawn, without starting playback.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null)
            {
                this.playlist.moveToPrevious();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null)
            {
                this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
            {
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            getString(R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a Toast naming the
            // new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The menu item id carries the playlist position, and the group id picks the action. Groups 1
     * to 4 and 6 come from onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // An item id of -1 carries no position and goes to the base class.
        int itemId = menuItem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        // Track info: the item is stored and progress dialog 3 is shown, and onPrepareDialog for
        // that dialog starts the actual fetch.
        if (groupId == 6)
        {
            if (this.playlist != null)
            {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null)
                {
                    item.type.isLiveStream();
                    this.trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
            // Groups 1 to 3 double as the sound types: if settings can be written the storage step
            // runs at once, otherwise the write-settings prompt comes first.
            case 1:
                if (this.ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemId);
                    else
                        requestSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemId);
                    else
                        requestSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemId);
                    else
                        requestSettingsPermission(3, itemId);
                }
                break;
            // Share uses buildNowPlayingText for the item, or the screen title when that text is
            // empty, and sends it as plain text with ACTION_SEND.
            case 4:
                if (this.shareEnabled)
                {
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null)
                        {
                            String text = buildNowPlayingText(item);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Downloads the item and plays it afterwards. The play intent carries the track index,
            // player type 1, playlist id, the manager's action prefix, the title and a
            // PendingIntent that reloads the playlist file, and is wrapped in a PendingIntent for
            // the cache side to fire.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so one
                        // created earlier with an equal intent is not reused in its place.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.exampledev.narutokonohafreeringtone.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.exampledev.narutokonohafreeringtone.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.exampledev.narutokonohafreeringtone.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.exampledev.narutokonohafreeringtone.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.exampledev.narutokonohafreeringtone.extra.PLAYLIST_MANAGER_PREFIX", Audio409611_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.exampledev.narutokonohafreeringtone.extra.TITLE", title);
                        Intent loadIntent = Audio409611_PlaylistManager.createLoadIntent(this, "Audio409611_playlist.json");
                        playIntent.putExtra("com.exampledev.narutokonohafreeringtone.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Through the bound cache service when present, otherwise by a DOWNLOAD
                        // intent carrying the same uri and autoplay intent.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.calrovio.narutokonohafreeringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.calrovio.narutokonohafreeringtone.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.calrovio.narutokonohafreeringtone.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Download without autoplay, through the bound service or a DOWNLOAD intent.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.startDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.calrovio.narutokonohafreeringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.calrovio.narutokonohafreeringtone.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancels a download only while the item is QUEUED or DOWNLOADING, sending
            // FileDownloader the uri, the current time and the current cache file name; any other
            // status falls through and still reports handled.
            case 13:
                if (this.playlist != null && this.audioCacheService != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null)
                    {
                        AudioCacheService cacheService = this.audioCacheService;
                        String uri = item.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.calrovio.narutokonohafreeringtone.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.calrovio.narutokonohafreeringtone.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.calrovio.narutokonohafreeringtone.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Both groups play the row's track.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    this.audioService.playerType = 1;
                    this.audioService.setNotificationEnabled(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    this.audioService.playerType = 1;
                    this.audioService.setNotificationEnabled(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Reset: for the service's current track the player is released and the cache entry
            // reset with 0 if a cache service exists; any other row is reset only through the
            // cache service. The list is redrawn after either.
            case 18:
                if (this.audioService != null && this.playlist != null)
                {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.playerType = 1;
                        this.audioService.setNotificationEnabled(false);
                        this.audioService.releasePlayer();
                        if (this.audioCacheService != null)
                            this.audioCacheService.resetItem(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.resetItem(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file for the item, through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.delete(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.calrovio.narutokonohafreeringtone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.calrovio.narutokonohafreeringtone.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Cases that break, even when their conditions failed, still report the item as handled.
        return true;
    }

    /**
     * Sets up the list, finds activityIndex, restores saved state, reads the autoplay extra, then
     * gets a playlist: built from resources, loaded from the saved file, or awaited from a manager
     * already busy.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio409611_activity_title);
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.activityIndex == -1)
        {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            // Array entries are class names relative to the package: for package p, the entry
            // Audio409611 matches p.Audio409611.
            for (int i = 0; i < classNames.length; i++)
            {
                if (name.equals(prefix + classNames[i]))
                {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        boolean restoringTrackInfo;
        if (bundle != null)
        {
            // restoringTrackInfo ends true if the info dialog was showing or a fetch was pending.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
                restoringTrackInfo = true;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoIcon = bundle.getInt("TrackInfoIcon");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null)
                setStatusText(this.statusText);
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnConnect = false;
        // If the manager is not already loading or expanding, a new load or build starts here;
        // otherwise the activity waits for its broadcast.
        if (!Audio409611_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // A saved playlist up to a day old is loaded. When the track info dialog is being
                // restored, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built from the four track resource arrays with
                // files in assets and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio409611/playlist_848972_731979_409611";
                builder.fileLocation = Playlist.PlaylistBuilder.FileLocation.ASSETS;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio409611_track_files),
                        resources.getStringArray(R.array.Audio409611_track_titles),
                        resources.getStringArray(R.array.Audio409611_track_descriptions),
                        resources.getStringArray(R.array.Audio409611_track_types));
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                this.playlist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            // After recreation these flags come from the bundle; on a fresh start they are
            // computed here.
            if (bundle == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            // An expand already in progress shows the refresh progress, recorded until the menu
            // exists.
            if (Audio409611_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAdLoader.load(this, findViewById(R.id.contentAdLayout));
        // The rotation at creation lets onPause tell a rotation from a real pause.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            this.displayRotation = defaultDisplay.getRotation();
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog to fill; OK or
     * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running fetch and removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        Audio409611.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio409611.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (Audio409611.this.trackInfoTask != null)
                        {
                            Audio409611.this.trackInfoTask.cancel(true);
                            Audio409611.this.trackInfoTask = null;
                            Audio409611.this.trackInfoItem = null;
                            Audio409611.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an always-visible icon when enabled and keeps the refresh item only when
     * needRefreshAction is set, replaying any progress requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        ContentAdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the destroy is part of a configuration change, cancels a running info
     * fetch and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying())
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Unhandled items, including both shuffle items and the repeat items when there is no
     * playlist, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand, since refreshAdapter scrolls
                // back to it when the new playlist arrives.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                // Share text: while the service is active, its now-playing text unless empty or
                // equal to the no_track string, plus the uri of a remote item; otherwise the
                // playlist's current item; with nothing, the screen title.
                String text = "";
                if (this.audioService != null && this.audioService.isActive())
                {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause()
    {
        // Playback stops when the activity pauses while playing at the rotation recorded in
        // onCreate; a different rotation means the pause comes from recreation, so playback
        // continues.
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying())
        {
            Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null)
            {
                int rotation = defaultDisplay.getRotation();
                // Only stop playback when the pause is not caused by a rotation
                if (this.displayRotation == rotation)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        saveListIndex();
        // Cleared here so that only a configuration change following this pause leaves playback
        // running in onDestroy.
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown; dialog 3 starts the
     * fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                ImageView icon = this.trackInfoView.findViewById(R.id.track_icon);
                // Icon 0 clears the image and hides the view.
                icon.setImageResource(this.trackInfoIcon);
                icon.setVisibility(this.trackInfoIcon != 0 ? View.VISIBLE : View.GONE);

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                // Each section with no text is hidden together with its heading and line.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the saved scroll is applied after this preparation rather
                            // than during it.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio409611.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Live streams fetch server metadata only for a uri other than lastBadHtml; otherwise
            // the dialog shows empty stream info at once.
            final AudioItem item = this.trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        this.trackInfoItem = item;
                        UrlMetadataTask.Listener streamListener = new UrlMetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata)
                            {
                                Audio409611.this.showTrackInfo(item, metadata);
                            }
                        };
                        UrlMetadataTask streamTask = new UrlMetadataTask(new TrackInfoStreamCallback(this, item));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                MetadataListener metadataListener = new MetadataListener()
                {
                    @Override
                    public void onMetadataLoaded(String title, String artist, String album, String year)
                    {
                        Audio409611.this.trackInfoTask = null;
                        Audio409611.this.trackInfoItem = null;
                        Audio409611.this.removeDialog(3);
                        Audio409611.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        Audio409611.this.trackInfoArtist = artist;
                        Audio409611.this.trackInfoAlbum = album;
                        Audio409611.this.trackInfoYear = year;
                        Audio409611.this.trackInfoShoutcast = "";
                        Audio409611.this.trackInfoDescription = item.description;
                        Audio409611.this.trackInfoScrollY = 0;
                        Audio409611.this.showingTrackInfo = true;
                        Audio409611.this.showDialog(2);
                    }
                };
                // Asset items read their tags from an asset file descriptor, other items from
                // their uri; results go through TrackInfoTagsCallback and failures through
                // TrackInfoFailure.
                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(new TrackInfoTagsCallback(this, item), new TrackInfoFailure(this));
                    this.trackInfoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = this.playlist.folder;
                        // Folder sounds and uri a.mp3 give sounds/a.mp3; a null or empty folder
                        // leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException exception)
                    {
                        // If the asset cannot be opened, the fetch state is cleared and the info
                        // is shown without tags through a posted TrackInfoWithoutTags.
                        exception.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null)
                            this.handler.post(new TrackInfoWithoutTags(this, item));
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(new TrackInfoTagsCallback(this, item), new TrackInfoFailure(this));
                this.trackInfoTask = metadataTask;
                metadataTask.execute(item.uri);
                return;
            }
            // With no item, the progress dialog is removed by a posted runnable instead of during
            // its own preparation.
            if (this.handler != null)
            {
                this.handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Audio409611.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry matching the stored mode, with OFF as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setSoundWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grantResults array or a denial leaves the sound unset; the pending values are
        // cleared after every code, including ones passed to super.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, the ad loader is reset and the playlist refreshed from the
     * manager's last status: EXPANDED expands again, SAVED reloads a file up to a day old, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            ContentAdLoader.reset();
            PlaylistStatus status = Audio409611_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change, so onDestroy leaves playback running.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. GettingTrackInfo is written only while a fetch is
     * pending, and the scroll is captured from the live dialog only while it is showing; otherwise
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putInt("TrackInfoIcon", this.trackInfoIcon);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        // serviceStartRequested prevents a second bind before the first connection arrives.
        if (!this.serviceBound && !this.serviceStartRequested)
        {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.exampledev.narutokonohafreeringtone.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.exampledev.narutokonohafreeringtone.extra.PLAYER_TYPE", 1);
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound)
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        // Each receiver is registered once and nulled in onStop, so every onStart registers a
        // fresh one.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.exampledev.narutokonohafreeringtone.broadcast.STATE_CHANGED");
            filter.addAction("com.exampledev.narutokonohafreeringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.exampledev.narutokonohafreeringtone.broadcast.POSITION_CHANGED");
            filter.addAction("com.exampledev.narutokonohafreeringtone.broadcast.TRACK_CHANGED");
            filter.addAction("com.exampledev.narutokonohafreeringtone.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.exampledev.narutokonohafreeringtone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.exampledev.narutokonohafreeringtone.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, forgets cached views and stops
     * the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && !Audio409611_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that is still waiting for its connection is undone too.
        if (this.serviceBound || this.serviceStartRequested)
        {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.cacheServiceBound)
        {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the lazy lookups find them again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        // A color of -1 is ignored, keeping the previous value.
        if (color != -1)
            this.toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Leaving by a user action while playing stops playback, except across a configuration
        // change.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying())
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts, registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.exampledev.narutokonohafreeringtone.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.exampledev.narutokonohafreeringtone.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Applies the playlist manager's results: loaded and expanded playlists replace the current
     * one, a failed load falls back to an expand, and an expand error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced, so the service is compared with the
                // playlist shown until now; a service without a playlist counts as matching.
                boolean updateService = false;
                if (Audio409611.this.audioService != null
                        && (Audio409611.this.audioService.getPlaylist() == null || Audio409611.this.audioService.getPlaylist().isSameAs(Audio409611.this.playlist)))
                    updateService = true;
                Playlist.RepeatMode repeatMode = Audio409611.this.getRepeatMode();
                Playlist.PlaylistOrder order = Audio409611.this.getShuffleMode();
                Playlist loadedPlaylist = Audio409611_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The persisted repeat mode and the order from getShuffleMode override
                    // whatever the loaded file held.
                    Audio409611.this.playlist = loadedPlaylist;
                    Audio409611.this.playlist.repeatMode = repeatMode;
                    Audio409611.this.playlist.order = order;
                    Audio409611.this.syncServicePlaylist(Audio409611.this.playlist);
                    Audio409611.this.refreshAdapter();
                    // The loaded playlist is saved again with those settings applied.
                    Audio409611.this.savePlaylist();
                    if (updateService)
                    {
                        Audio409611.this.audioService.setPlaylist(Audio409611.this.playlist);
                        Audio409611.this.audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is built from resources instead.
                Audio409611.this.expandPlaylist();
                return;
            }
            if ("com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = false;
                if (Audio409611.this.audioService != null
                        && (Audio409611.this.audioService.getPlaylist() == null || Audio409611.this.audioService.getPlaylist().isSameAs(Audio409611.this.playlist)))
                    updateService = true;
                Playlist.RepeatMode repeatMode = Audio409611.this.getRepeatMode();
                Playlist.PlaylistOrder order = Audio409611.this.getShuffleMode();
                Playlist expandedPlaylist = Audio409611_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    Audio409611.this.playlist = expandedPlaylist;
                    Audio409611.this.playlist.repeatMode = repeatMode;
                    Audio409611.this.playlist.order = order;
                    Audio409611.this.syncServicePlaylist(Audio409611.this.playlist);
                    // No save here, since expandPlaylist already asked the manager to save after
                    // expanding.
                    Audio409611.this.refreshAdapter();
                    if (updateService)
                    {
                        Audio409611.this.audioService.setPlaylist(Audio409611.this.playlist);
                        Audio409611.this.audioService.playerType = 1;
                    }
                }
                Audio409611.this.stopRefreshProgress();
                return;
            }
            if (!"com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.exampledev.narutokonohafreeringtone.Audio409611.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing status leaves everything as is; only ERROR_EXPANDING stops the refresh
                // progress, and valueOf throws on a name that is not a PlaylistStatus constant.
                String status = intent.getStringExtra("com.exampledev.narutokonohafreeringtone.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio409611.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts only while the service holds this playlist: state changes redraw the list, position
     * changes move the seek bar and time label, and errors show their message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Audio409611.this.isCurrentPlaylistPlaying())
                return;
            if ("com.exampledev.narutokonohafreeringtone.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.exampledev.narutokonohafreeringtone.extra.STATE");
                intent.getIntExtra("com.exampledev.narutokonohafreeringtone.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio409611.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.exampledev.narutokonohafreeringtone.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio409611.this.seekBar != null)
                {
                    int position = intent.getIntExtra("com.exampledev.narutokonohafreeringtone.extra.SEEK_POSITION", 0);
                    Audio409611.this.seekBar.setProgress(position);
                    Audio409611.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.exampledev.narutokonohafreeringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                return;
            if (!"com.exampledev.narutokonohafreeringtone.broadcast.TRACK_CHANGED".equals(action)
                    && "com.exampledev.narutokonohafreeringtone.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.exampledev.narutokonohafreeringtone.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    Audio409611.this.setStatusText(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned before execute by cacheServiceConnection.
         */
        Audio409611 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the main thread and reads the activity's playlist and services directly;
            // the cancelled check in each loop lets onStop end it early.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since the files only need to exist.
                boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean canDownload = DownloadPreferences.canDownload();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, isCurrent has no effect on
                    // statuses, because both rules using it also require isServicePlaylist.
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isServicePlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent;
                        // URIs are normalized and compared ignoring case, so differently written
                        // forms of one file match.
                        if (currentItem != null && item.uri != null && currentItem.uri != null)
                            isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        else
                            isCurrent = false;
                        if (activity.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A downloaded entry whose file is gone, or whose storage is
                            // unavailable, is marked not downloaded.
                            if (cacheItem.downloaded)
                            {
                                if (!(storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.markDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // A DOWNLOADED status without the flag is settled: marked
                                // downloaded if the file exists, otherwise reset to NONE.
                                if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName))
                                    activity.audioCacheService.markDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued items start downloading when downloads are allowed and the
                            // item is downloadable and not a live stream; a PLAYING or STREAMING
                            // status on any item other than the service's current one becomes
                            // STOPPED.
                            if (canDownload && status == CacheItem.Status.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.startDownload(item.uri);
                            }
                            else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!isServicePlaylist || !isCurrent))
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item takes the player's status: STREAMING or PLAYING while
                        // playing, PAUSED when paused; a stopped player leaves it unchanged.
                        if (isServicePlaylist && isCurrent)
                        {
                            CacheItem.Status playerStatus;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    playerStatus = CacheItem.Status.STREAMING;
                                else
                                    playerStatus = CacheItem.Status.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                playerStatus = CacheItem.Status.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, playerStatus);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the downloaded flags are reconciled with
                    // the files on disk.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.markDownloaded(uri, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    continue;
                                if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName))
                                    activity.audioCacheService.markDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            // True when any entry changed, so onPostExecute knows to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
