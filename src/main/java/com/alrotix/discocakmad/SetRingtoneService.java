package com.alrotix.discocakmad;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its audio into the
 * public folder of that kind of sound, registers the copy with the media store and sets it through
 * RingtoneManager. The screen hears RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The item must be present, because setSound reads it without a null check.
        AudioItem item = intent.getParcelableExtra("com.alrotix.discocakmad.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.alrotix.discocakmad.SetRingtoneService.AUDIO_FOLDER");
        // Without a type, the track becomes the ringtone.
        int type = intent.getIntExtra("com.alrotix.discocakmad.SetRingtoneService.RINGTONE_TYPE",
            RingtoneManager.TYPE_RINGTONE);

        // Stays ERROR unless setSound returns true, so a false return and an IOException are
        // reported the same way.
        String action = "com.alrotix.discocakmad.SetRingtoneService.ERROR";
        try {
            if (setSound(item, folder, type)) {
                action = "com.alrotix.discocakmad.SetRingtoneService.RINGTONE_SET";
            }
        }
        catch (IOException e) {
            // The track could not be read or the copy written: reported as ERROR below.
        }
        Intent result = new Intent(action);
        // Receivers whose filter names the default category only match intents that carry it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false when a remote track has no cached file or the media store returns no row.
     * Throws IOException when reading or writing fails. The default is set only after the whole
     * copy is written.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String assetPath = null;
        File file = null;
        if (item.isAsset()) {
            // Asset tracks live under the playlist's folder, as the player opens them.
            assetPath = item.url;
            // A null or empty folder leaves the asset at the root of the assets.
            if ((folder != null) && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
            }
        }
        else {
            // Any other track can only be copied from the file the screen's cache downloaded.
            String cachedPath = AudioService.getCachedPath(item.url);
            if (cachedPath == null) {
                return false;
            }
            file = new File(cachedPath);
        }
        // The copy keeps the file name of its source, for example "tone.mp3" from
        // "sounds/tone.mp3".
        String name = (file != null) ? file.getName() : new File(assetPath).getName();

        // Any type other than notification or alarm goes to the ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Stays null from Android 10, which writes through the row's URI instead.
        File target = null;
        if (Build.VERSION.SDK_INT >= 29) {
            // From Android 10 the media store makes the file itself, in the folder it is given,
            // and the audio is written through the row it returns.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        }
        else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Creates the public folder if it is absent; an existing folder is left as it is.
            dir.mkdirs();
            target = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, target.getPath());
        }
        // The track is opened first, so a missing file leaves no row behind.
        InputStream in = (file != null) ? new FileInputStream(file) : getAssets().open(assetPath);
        try {
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            // Before Android 10 the audio is written straight to the path recorded in the row.
            OutputStream out = (target != null) ? new FileOutputStream(target)
                : getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
            // Runs only after out is closed, so the new default points at a complete file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        finally {
            in.close();
        }
        return true;
    }
}
