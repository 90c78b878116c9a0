package com.galravik.unitedstatesradio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Makes a playlist item the ringtone, notification sound or alarm sound: copies its audio (a file
 * URL or an asset) to the public folder of that type on external storage, adds the copy to the
 * MediaStore and sets it as the default of the type, then broadcasts RINGTONE_SET, or ERROR when
 * any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.galravik.unitedstatesradio.SetRingtoneService.";
    private static final int TIMEOUT = 30000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            String directory = Environment.DIRECTORY_RINGTONES;
            String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            }
            else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            }

            Uri uri = copyAudio(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), directory,
                flag);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = PREFIX + "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the item's audio, under the last segment of its URI, into the public directory on
     * external storage, as a MediaStore sound with the flag set; returns its MediaStore URI.
     */
    private Uri copyAudio(AudioItem item, String folder, String directory, String flag)
            throws IOException {
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri
                : (folder + "/" + item.uri));
        }
        else {
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Throws for an HTTP error status such as 404.
            in = connection.getInputStream();
        }

        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)
            .toLowerCase(Locale.US)));
        values.put(flag, true);
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        try (InputStream input = in) {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore makes the file, in the directory, and gives it to write.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = (uri == null) ? null : resolver.openOutputStream(uri);
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = (uri == null) ? null : new FileOutputStream(file);
            }
            if (uri == null) {
                throw new IOException("The MediaStore did not take " + name);
            }

            try (OutputStream output = out) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, count);
                }
            }
            return uri;
        }
        catch (IOException | RuntimeException e) {
            // The half-written sound is taken out of the MediaStore, which deletes its file.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            throw e;
        }
    }
}
