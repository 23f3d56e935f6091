package renvania.musicplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.InputStream;

// Reloads the album art whenever the service reports a different song.
class HeadsetSettingsArtUpdater implements Runnable
{

    final HeadsetSettingsArtTask task;

    HeadsetSettingsArtUpdater(HeadsetSettingsArtTask task) {

        this.task = task;
    }


    @Override
    public void run() {

        // Until the connection callback sets this flag, service may still be null, so each tick
        // does nothing.
        if(task.settings.serviceBound)
        {
            try
            {
                // URIs are compared as strings because getSongUri may return a new Uri object for
                // the same song. The first tick always reloads when the service's id is not -1,
                // since lastSongId starts at -1.
                if (task.settings.lastSongId != task.settings.service.getSongId() || !task.settings.songUri.toString().equals(task.settings.service.getSongUri().toString()))
                {
                    task.settings.artLoaded = false;
                    // Recorded before loading, so a failed load is not retried on the next tick
                    // for the same song.
                    task.settings.lastSongId = task.settings.service.getSongId();
                    task.settings.songUri = task.settings.service.getSongUri();

                    if (!task.settings.songUri.toString().equals("one://one"))
                    {

                        // A URI with another scheme matches neither branch, so albumArt keeps the
                        // previous song's bitmap.
                        if (task.settings.songUri.getScheme().equals("content"))
                        {
                            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                            ContentResolver res = task.settings.getContentResolver();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;

                            Uri uri = ContentUris.withAppendedId(sArtworkUri, task.settings.service.getContentAlbumId());

                            try
                            {
                                InputStream in = res.openInputStream(uri);
                                task.settings.albumArt = BitmapFactory.decodeStream(in, null, options);
                                in.close();
                            }

                            catch (Exception e)
                            {
                                task.settings.albumArt = null;
                            }
                        }

                        else if (task.settings.songUri.getScheme().equals("file"))
                        {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;

                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

                            try
                            {
                                // A failed data source is ignored here; the exception is
                                // effectively handled by the catch blocks below.
                                mediaMetadataRetriever.setDataSource(task.settings.songUri.getPath());
                            }

                            catch (Exception e) {}

                            // getEmbeddedPicture returns null when the file has no picture;
                            // data.length then throws, and the catch below sets albumArt to null.
                            byte[] data = mediaMetadataRetriever.getEmbeddedPicture();
                            // The retriever is released before decoding because only the copied
                            // bytes are needed from here on.
                            mediaMetadataRetriever.release();

                            try
                            {
                                task.settings.albumArt = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            }

                            catch (Exception e)
                            {
                                task.settings.albumArt = null;
                            }
                        }
                    }

                    else
                    {
                        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                        ContentResolver res = task.settings.getContentResolver();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;

                        // Unlike the content branch, this path uses getAlbumId rather than
                        // getContentAlbumId.
                        Uri uri = ContentUris.withAppendedId(sArtworkUri, task.settings.service.getAlbumId());

                        try
                        {
                            InputStream in = res.openInputStream(uri);
                            task.settings.albumArt = BitmapFactory.decodeStream(in, null, options);
                            in.close();
                        }

                        catch (Exception e)
                        {
                            task.settings.albumArt = null;
                        }
                    }
                }
            }

            catch (Exception e)
            {
                // This covers failures such as a null URI from the service. If the failure comes
                // after lastSongId and songUri are updated, the same song is not retried.
                task.settings.albumArt = null;
            }
        }
    }
}
