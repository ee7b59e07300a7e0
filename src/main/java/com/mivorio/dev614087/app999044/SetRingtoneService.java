/*
 * Runs one ringtone job per intent on the IntentService worker thread. open picks the source
 * stream, and save copies it and registers it with the MediaStore. The resulting content URI
 * becomes the system default sound of the chosen type. Reading, writing and settings failures all
 * end in the same ERROR broadcast rather than in an exception.
 */
package com.mivorio.dev614087.app999044;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track (AUDIO_ITEM) as the ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). It copies the track into the shared folder for that kind of sound, where
 * the system can play it, and adds the copy to the MediaStore: an asset from the playlist's folder
 * in the assets (AUDIO_FOLDER), or a web track from its copy in the download cache, else from the
 * web. It makes the copy the default sound of the type, then broadcasts RINGTONE_SET, or ERROR when
 * any step fails, locally with category DEFAULT. It needs WRITE_EXTERNAL_STORAGE and
 * WRITE_SETTINGS, which the screens ask for first.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra and result action name, so the names cannot clash with other apps'
     * actions.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app999044.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // Without the extra, the copy is set as the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";
        // The try block closes the source stream whether or not saving succeeds.
        try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(in, item, type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        // Sent on both paths, so a waiting screen always hears back exactly once.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Saves the track in the shared folder of its sound type, under its own file name, and adds it
     * to the MediaStore. From Android 10 the MediaStore writes the file itself.
     */
    private Uri save(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than alarm or notification is stored with the ringtones.
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // Keeps the part after the last slash: "sounds/bell.mp3" becomes "bell.mp3", and a uri
        // without a slash is used whole.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file extension; it can be null for an extension it does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the ringtone, notification and alarm flags is true, and the sound is kept
        // out of the music library.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // From Android 10 the row is inserted first and its content stream written; a null row
        // skips the copy and fails below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                copy(in, resolver.openOutputStream(uri));
            }
        } else {
            // Before Android 10 the file is written directly, and then its path goes in DATA so
            // the inserted row points at it.
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        if (uri == null) {
            throw new IOException("not added to the media store: " + name);
        }
        return uri;
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closes out even when the copy fails; in stays open for the caller to close.
            out.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "music" and uri "bell.mp3" the asset path is "music/bell.mp3"; a null or
            // empty folder uses the uri as is.
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE);
        // A cached copy is used only if its file still exists; otherwise the track is fetched from
        // the web again.
        if (cache != null && cache.getItem(item.uri).cachedLocally) {
            File cached = new File(cache.getFilePath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        // Last resort: the track's own uri is opened as a URL.
        return new URL(item.uri).openStream();
    }
}
