/*
 * Test helper, shared by the start command and the tests: registers the stand-in media library
 * (renvania.musicplayer.stubs.MediaLibraryProvider, authority "media") with Robolectric over a
 * folder of audio files, and tells Robolectric's MediaPlayer and MediaMetadataRetriever about
 * each file, so that the player can prepare it and read its tags.
 */
package renvania.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import renvania.musicplayer.stubs.MediaLibraryProvider;

public class MediaLibrary {

    /**
     * Scans the folder, registers the provider for authority "media" and gives each audio row's
     * content URI and file path its duration (MediaPlayer) and tags (MediaMetadataRetriever).
     * Call it again after changing the folder.
     */
    public static MediaLibraryProvider register(Context context, File folder) {
        MediaLibraryProvider.setFolder(folder);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        MediaLibraryProvider provider = Robolectric.buildContentProvider(MediaLibraryProvider.class).create(info).get();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data", "duration", "title", "artist", "album"}, null, null, null);
        while (cursor.moveToNext()) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            for (DataSource source : new DataSource[]{DataSource.toDataSource(context, uri), DataSource.toDataSource(cursor.getString(1))}) {
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(cursor.getInt(2), 0));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, cursor.getString(2));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, cursor.getString(3));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, cursor.getString(4));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, cursor.getString(5));
            }
        }
        cursor.close();
        return provider;
    }

    /**
     * Plays the user answering the last MediaStore.createDeleteRequest / createWriteRequest the
     * activity started: with yes the request is carried out (a delete request deletes its rows),
     * and the activity gets RESULT_OK, else RESULT_CANCELED.
     */
    public static void answerRequest(Activity activity, boolean yes) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        PendingIntent pendingIntent = ((RoboIntentSender) request.intentSender).getPendingIntent();
        if (yes) {
            MediaLibraryProvider.answerRequest(activity, shadowOf(pendingIntent).getSavedIntent());
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }
}
