/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent unpacks
 * the item, the asset folder and the tone type, and setTone picks the public directory, copies the
 * sound there through open, registers the copy in the media store and installs it as the default
 * for that type. A false from setTone, or any IOException or RuntimeException on the way, ends in
 * the ERROR broadcast, so every request gets exactly one reply.
 */
package com.miritix.babirye;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its sound file into the
 * public folder for that kind of tone, adds it to the media store and makes it the default.
 * Replies with the local broadcast RINGTONE_SET, or ERROR when the tone could not be set.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.miritix.babirye.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set;
        try {
            set = setTone((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the tone", e);
            set = false;
        }
        Intent reply = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Intent matching requires every category of the intent to be in the filter, so a receiver
        // must declare CATEGORY_DEFAULT to get this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private boolean setTone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // A missing type extra reads as 0, which matches none of the three cases, so the request
        // ends as ERROR.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // This is checked before any storage is touched, so an invalid request creates no
        // directory or file.
        if (item == null || item.uri == null)
            return false;

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored; if the directory cannot be made, FileOutputStream
        // throws IOException and the reply is ERROR.
        dir.mkdirs();
        // The file name is the uri's last path segment, so ".../ep12.mp3" becomes "ep12.mp3"; a
        // file of that name already in the folder is overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name);
        // The source is opened before the output file is created, so a source that fails to open
        // leaves no empty file behind.
        InputStream in = open(item, folder);
        // The nested blocks close out before in, and close both even when a read or a write
        // throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, the one that matches the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The audio table, internal or external, is chosen from the file's path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A tone set before from the same file is replaced, not added twice.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri tone = getContentResolver().insert(table, values);
        // When the insert fails, the current default tone is left as it was.
        if (tone == null)
            return false;
        RingtoneManager.setActualDefaultRingtoneUri(this, type, tone);
        return true;
    }

    /** The item's sound: the bundled asset, the downloaded copy in the cache, or the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        // The downloaded copy is preferred, so the remote file is fetched only for tracks that are
        // not in the cache.
        File cached = AudioCacheService.getCachedFile(item.uri);
        if (cached != null)
            return new FileInputStream(cached);
        return new URL(item.uri).openStream();
    }
}
