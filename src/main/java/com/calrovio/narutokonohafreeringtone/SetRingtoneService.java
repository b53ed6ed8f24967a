/*
 * Handles each intent on the IntentService worker thread. onHandleIntent reads the AudioItem,
 * asset folder and sound type, then setSound picks the public folder and inserts a MediaStore row.
 * setSound then copies the bytes into that row from the assets or the track's URL, and sets the
 * row as the default for the type. The result goes out as a local broadcast: RINGTONE_SET with the
 * new content uri, or ERROR with a message for the user. Any IOException or RuntimeException
 * counts as failure.
 */
package com.calrovio.narutokonohafreeringtone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.exampledev.narutokonohafreeringtone.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // 1 ringtone, 2 notification, 4 alarm: RingtoneManager's TYPE_ values.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            // The exception's own message is dropped, so listeners get only the string resource.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type value other than 2 or 4 uses the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the text after the last '/': "sounds/kage.mp3" gives "kage.mp3", and a
        // uri with no '/' is used whole.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the extension alone and is case-sensitive: ".mp3" is
        // audio/mpeg, ".ogg" is audio/ogg and anything else, ".MP3" included, is audio/x-wav.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg" : "audio/x-wav");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri collection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 the MediaStore places the file itself, in the public folder named here.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            // Before Android 10 the path is given through DATA, and the folder is created here.
            // getContentUriForPath then picks the collection that matches the path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            String path = new File(dir, name).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            collection = MediaStore.Audio.Media.getContentUriForPath(path);
        }
        Uri uri = getContentResolver().insert(collection, values);
        // A refused insert becomes an IOException and so an ERROR broadcast.
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        // Assets are opened under the folder extra when it is non-empty: folder "sounds" and uri
        // "kage.mp3" open "sounds/kage.mp3". Other items are read from their uri as a URL.
        try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream(); OutputStream out = getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Writing the default needs permission to modify system settings. A SecurityException
        // thrown here is a RuntimeException and is reported as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
