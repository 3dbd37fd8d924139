/*
 * Copies a track into the public external folder for the requested sound type, records it in the
 * MediaStore audio table and makes that entry the system default for the type. onHandleIntent
 * reads the item, asset folder and type from the intent, opens the track with openTrack and writes
 * it with copy, then replaces any row for the same path before inserting. The action starts as
 * ERROR and becomes RINGTONE_SET only once a row is inserted and set as default. Either action is
 * broadcast after an IOException or RuntimeException is caught.
 */
package com.quaviren.rezpectordev;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to external storage and makes it the default ringtone, notification sound or alarm sound.
 * Broadcasts RINGTONE_SET or ERROR through the LocalBroadcastManager when done.
 */
public class SetRingtoneService extends IntentService {
    public static final String RINGTONE_SET = "com.quaviren.rezpectordev.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.quaviren.rezpectordev.SetRingtoneService.ERROR";
    public static final String EXTRA_AUDIO_ITEM = "com.quaviren.rezpectordev.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.quaviren.rezpectordev.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.quaviren.rezpectordev.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is a ringtone; any value other than the alarm or notification
        // constant goes to the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ERROR;
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored; if the folder is missing, the FileOutputStream in copy throws
            // an IOException and ERROR is broadcast.
            folder.mkdirs();
            // The name is the uri's last segment, e.g. "audio/bell.mp3" gives "bell.mp3", so
            // tracks sharing a segment overwrite one another.
            File file = new File(folder, Uri.parse(item.uri).getLastPathSegment());
            copy(openTrack(item, audioFolder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the flag of the chosen type is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Removing a row with the same path first keeps a repeated copy from leaving two
            // entries for one file.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri ringtoneUri = resolver.insert(table, values);
            // A null uri leaves the default unchanged and ERROR is broadcast.
            if (ringtoneUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
                action = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Opens the track: an asset from the audio folder, else the file at its uri.
     * The offline copy in the audio cache is not used: the track is read again from its uri.
     */
    private InputStream openTrack(AudioItem item, String audioFolder) throws IOException {
        if (item.isAsset()) {
            // Folder "sounds" with uri "bell.mp3" opens "sounds/bell.mp3"; a null or empty folder
            // opens the uri as is.
            return getAssets().open(audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + item.uri : item.uri);
        }

        return new URL(item.uri).openStream();
    }

    /**
     * Copies a stream into a file and closes the stream.
     */
    private static void copy(InputStream in, File file) throws IOException {
        // Both streams are closed even when a read or write fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
