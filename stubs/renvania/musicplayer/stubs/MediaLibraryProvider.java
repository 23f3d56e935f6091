/*
 * Stand-in for the device's media library: the MediaStore content provider (authority "media").
 * It reads a folder of audio files with jaudiotagger and answers the queries the program makes:
 * audio rows (content://media/external/audio/media[/<id>]), genres and their members, the album
 * art of content://media/external/audio/albumart/<album_id>, the audio files themselves, deletes,
 * updates and the delete/write requests of MediaStore.createDeleteRequest / createWriteRequest.
 * The rows live in an in-memory SQLite database, so selections, their arguments and sort orders
 * work as on a device. Deleting a row leaves its file in place.
 */
package renvania.musicplayer.stubs;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaLibraryProvider extends ContentProvider {

    static final int MEDIA = 1, MEDIA_ID = 2, MEDIA_GENRES = 3, GENRES = 4, GENRE_ID = 5, MEMBERS = 6, ALBUMART = 7;
    static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI("media", "*/audio/media", MEDIA);
        matcher.addURI("media", "*/audio/media/#", MEDIA_ID);
        matcher.addURI("media", "*/audio/media/#/genres", MEDIA_GENRES);
        matcher.addURI("media", "*/audio/genres", GENRES);
        matcher.addURI("media", "*/audio/genres/#", GENRE_ID);
        matcher.addURI("media", "*/audio/genres/#/members", MEMBERS);
        matcher.addURI("media", "*/audio/albumart/#", ALBUMART);
    }

    static SQLiteDatabase db;
    // Album, artist and genre ids by name, as the media library gives one id to each name.
    static Map<String, Long> albumIds, artistIds, genreIds;
    static int requestCount;

    /**
     * Points the library at a folder and scans it (and its subfolders) anew. Files are taken in
     * path order, so the same folder gets the same ids; files jaudiotagger cannot read are left out.
     */
    public static synchronized void setFolder(File folder) {
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, artist TEXT,"
                + " artist_id INTEGER, album TEXT, album_id INTEGER, genre TEXT, genre_id INTEGER, duration INTEGER,"
                + " date_added INTEGER, year INTEGER, track INTEGER)");
        db.execSQL("CREATE VIEW genres AS SELECT DISTINCT genre_id AS _id, genre AS name FROM audio WHERE genre_id IS NOT NULL");
        db.execSQL("CREATE VIEW members AS SELECT *, _id AS audio_id FROM audio WHERE genre_id IS NOT NULL");
        albumIds = new HashMap<>();
        artistIds = new HashMap<>();
        genreIds = new HashMap<>();
        List<File> files = new ArrayList<>();
        listFiles(folder, files);
        for (File file : files) {
            try {
                AudioFile audioFile = AudioFileIO.read(file);
                Tag tag = audioFile.getTag();
                ContentValues values = new ContentValues();
                values.put("_data", file.getAbsolutePath());
                values.put("_display_name", file.getName());
                String title = text(tag, FieldKey.TITLE);
                // Without a title tag the library shows the file name without its extension.
                if (title == null) {
                    title = file.getName().replaceFirst("\\.[^.]*$", "");
                }
                values.put("title", title);
                values.put("artist", text(tag, FieldKey.ARTIST));
                values.put("album", text(tag, FieldKey.ALBUM));
                values.put("genre", text(tag, FieldKey.GENRE));
                values.put("duration", Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000));
                values.put("date_added", file.lastModified() / 1000);
                values.put("year", number(text(tag, FieldKey.YEAR)));
                values.put("track", number(text(tag, FieldKey.TRACK)));
                putIds(values);
                db.insert("audio", null, values);
            } catch (Exception ignored) {
            }
        }
    }

    static void listFiles(File folder, List<File> files) {
        File[] list = folder.listFiles();
        if (list == null) {
            return;
        }
        Arrays.sort(list);
        for (File file : list) {
            if (file.isDirectory()) {
                listFiles(file, files);
            } else {
                files.add(file);
            }
        }
    }

    static String text(Tag tag, FieldKey key) {
        try {
            String value = tag.getFirst(key).trim();
            return value.isEmpty() ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    // The leading number of a tag such as "3/12" or "2001-05-01"; 0 without one.
    static int number(String value) {
        try {
            return Integer.parseInt(value.replaceFirst("^\\s*(\\d+).*$", "$1"));
        } catch (Exception e) {
            return 0;
        }
    }

    // Sets album_id, artist_id and genre_id for the names the values hold.
    static void putIds(ContentValues values) {
        if (values.containsKey("album")) {
            values.put("album_id", idOf(albumIds, values.getAsString("album")));
        }
        if (values.containsKey("artist")) {
            values.put("artist_id", idOf(artistIds, values.getAsString("artist")));
        }
        if (values.containsKey("genre")) {
            String genre = values.getAsString("genre");
            if (genre == null || genre.isEmpty()) {
                values.putNull("genre_id");
            } else {
                values.put("genre_id", idOf(genreIds, genre));
            }
        }
    }

    static synchronized long idOf(Map<String, Long> ids, String name) {
        String key = name == null ? "" : name;
        Long id = ids.get(key);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(key, id);
        }
        return id;
    }

    static String where(String own, String selection) {
        if (selection == null || selection.isEmpty()) {
            return own;
        }
        return own == null ? selection : own + " AND (" + selection + ")";
    }

    static String[] args(String[] own, String[] selectionArgs) {
        if (selectionArgs == null) {
            return own;
        }
        if (own == null) {
            return selectionArgs;
        }
        String[] all = Arrays.copyOf(own, own.length + selectionArgs.length);
        System.arraycopy(selectionArgs, 0, all, own.length, selectionArgs.length);
        return all;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (db == null) {
            return null;
        }
        String table;
        String own = null;
        String[] ownArgs = null;
        switch (matcher.match(uri)) {
            case MEDIA:
                table = "audio";
                break;
            case MEDIA_ID:
                table = "audio";
                own = "_id=?";
                ownArgs = new String[]{uri.getPathSegments().get(3)};
                break;
            case MEDIA_GENRES:
                table = "genres";
                own = "_id IN (SELECT genre_id FROM audio WHERE _id=?)";
                ownArgs = new String[]{uri.getPathSegments().get(3)};
                break;
            case GENRES:
                table = "genres";
                break;
            case GENRE_ID:
                table = "genres";
                own = "_id=?";
                ownArgs = new String[]{uri.getPathSegments().get(3)};
                break;
            case MEMBERS:
                table = "members";
                own = "genre_id=?";
                ownArgs = new String[]{uri.getPathSegments().get(3)};
                break;
            default:
                return null;
        }
        Cursor cursor = db.query(table, projection, where(own, selection), args(ownArgs, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Every URI gets null as its type here, while the device's media provider returns a MIME type
     * for its audio collections and items.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * An insert adds no row and gives null here, unlike the device's media provider, which adds
     * the item and returns its new content URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        if (db == null || (match != MEDIA && match != MEDIA_ID)) {
            return 0;
        }
        String own = match == MEDIA_ID ? "_id=?" : null;
        String[] ownArgs = match == MEDIA_ID ? new String[]{uri.getLastPathSegment()} : null;
        int count = db.delete("audio", where(own, selection), args(ownArgs, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        if (db == null || (match != MEDIA && match != MEDIA_ID)) {
            return 0;
        }
        values = new ContentValues(values);
        putIds(values);
        String own = match == MEDIA_ID ? "_id=?" : null;
        String[] ownArgs = match == MEDIA_ID ? new String[]{uri.getLastPathSegment()} : null;
        int count = db.update("audio", values, where(own, selection), args(ownArgs, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * An audio item opens its file (for reading, or for writing with "w"); an album art URI opens
     * the artwork embedded in the first file of that album that has one.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = matcher.match(uri);
        if (db != null && match == MEDIA_ID) {
            Cursor cursor = db.query("audio", new String[]{"_data"}, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
            String path = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
            if (path != null) {
                return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
            }
        } else if (db != null && match == ALBUMART) {
            Cursor cursor = db.query("audio", new String[]{"_data"}, "album_id=?", new String[]{uri.getLastPathSegment()}, null, null, "_id");
            try {
                while (cursor.moveToNext()) {
                    try {
                        Artwork artwork = AudioFileIO.read(new File(cursor.getString(0))).getTag().getFirstArtwork();
                        if (artwork != null && artwork.getBinaryData() != null) {
                            File file = File.createTempFile("albumart", null, getContext().getCacheDir());
                            FileOutputStream out = new FileOutputStream(file);
                            out.write(artwork.getBinaryData());
                            out.close();
                            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                            file.delete();
                            return descriptor;
                        }
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                cursor.close();
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    /**
     * MediaStore.createDeleteRequest and createWriteRequest ask here for the PendingIntent that
     * asks the user. Its Intent has the method as action and the URIs as ClipData; whoever plays
     * the user answers it with answerRequest.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method) && !"create_write_request".equals(method)) {
            return null;
        }
        Intent intent = new Intent(method);
        intent.setClipData((ClipData) extras.getParcelable("clip_data"));
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), ++requestCount, intent, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /**
     * The user's yes to a request from call(): a delete request deletes its rows, a write request
     * needs nothing more.
     */
    public static void answerRequest(Context context, Intent request) {
        ClipData clip = request.getClipData();
        if ("create_delete_request".equals(request.getAction()) && clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                context.getContentResolver().delete(clip.getItemAt(i).getUri(), null, null);
            }
        }
    }
}
