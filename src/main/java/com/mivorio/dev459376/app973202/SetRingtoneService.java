/*
 * Handles one request per intent on the IntentService worker thread. It reads the episode, the
 * sound type and the asset folder from the extras, then creates a media-store audio row flagged
 * for that type. It copies the episode's bytes into that row and sets it as the default sound for
 * the type. Any IOException or RuntimeException becomes an ERROR broadcast carrying the
 * exception's message, and both answers go out through LocalBroadcastManager.
 */
package com.mivorio.dev459376.app973202;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an episode into the media store, in the folder of its sound type, and makes it the
 * phone's ringtone, notification or alarm sound. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the action and extra names this service reads and answers with.
     */
    private static final String P = "com.mivorio.dev459376.app973202.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            if (item == null) throw new IOException(getString(R.string.error_could_not_get_selected_item));
            // TYPE_ALARM and TYPE_NOTIFICATION pick their own folders; every other type value, not
            // only TYPE_RINGTONE, falls to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = new File(Uri.parse(item.uri).getPath()).getName();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Exactly one flag is true for the three known types; any other type value leaves all
            // three false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The source is opened first, so one that can't be read leaves no row in the media store.
            try (InputStream in = open(item, folder)) {
                Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) throw new IOException(getString(R.string.unable_to_set_sound, item.title));
                try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                }
                // Runs only after the output stream has been closed, so the new default points at
                // the complete copy.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            }
            answer = new Intent(P + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            answer = new Intent(P + "ERROR").putExtra("com.mivorio.dev459376.app973202.extra.ERROR_MESSAGE", e.getMessage());
        }
        // Every request extra is copied into the answer, success or error alike, so a receiver
        // gets back the item and type it asked about.
        answer.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * The episode's bytes: from the asset folder, a local file or its web address.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // An asset name gets the folder as a prefix when one is given: folder "audio" and uri
        // "ep1.mp3" open "audio/ep1.mp3". A null or empty folder opens the uri alone.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocal()) {
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        return new URL(item.uri).openStream();
    }
}
