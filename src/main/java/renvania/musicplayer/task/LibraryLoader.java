/*
 * Builds the music library from the Android media store and from text files of song IDs kept by
 * the app, all on a background thread. scanMediaStore fills songs with audio rows that are unique
 * by title and artist and whose file exists, sorts them by title, then applies genres, saved tag
 * edits and the folder and duration filter into filteredSongs. The loaders for favourites, play
 * and shuffle orders and playlists read one ID per line and keep only IDs found in songs, so they
 * rely on the scan having run first. Results stay in public fields that callers read after
 * loading. Most methods catch their own exceptions, leaving partly filled or empty lists instead
 * of failing.
 */
package renvania.musicplayer.task;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.Scanner;

import renvania.musicplayer.model.MediaInfo;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.pro.R;

public class LibraryLoader extends Thread {

    public Context context;
    /**
     * Folder paths without a leading slash, compared case-insensitively with each song's parent
     * folder.
     */
    public ArrayList<String> excludedFolders;
    /**
     * Song IDs read from favoritesFile, pruned to IDs that findSongById can resolve.
     */
    public ArrayList<Long> favorites;
    /**
     * Both orders hold song IDs; pruning checks them against songs, not filteredSongs, so IDs of
     * filtered-out songs can stay.
     */
    public ArrayList<Long> shuffleOrder;
    public ArrayList<Long> playOrder;
    /**
     * Every scanned song, unique by title and artist, sorted by its media store title.
     */
    public ArrayList<Song> songs;
    /**
     * The songs that pass the excluded-folder and minimum-duration checks, kept in the same order
     * as songs.
     */
    public ArrayList<Song> filteredSongs;
    public ArrayList<Playlist> playlists;
    public String excludedFile;
    public String favoritesFile;
    public String shuffleOrderFile;
    public String playOrderFile;
    public String playlistDir;
    /**
     * A song must last strictly longer than this many whole seconds to pass filterSongs.
     */
    public int minDurationSeconds;

    /**
     * Empty until resetShuffle replaces it with the localized all-songs string.
     */
    public String allSongsTitle = "";

    /**
     * Only stores settings; no list is filled until the load methods run, and the ID lookups they
     * use need scanMediaStore to have filled songs first.
     */
    public LibraryLoader(Context context, String excludedFile, int minDurationSeconds,
                         String playlistDir, String favoritesFile, String shuffleOrderFile, String playOrderFile) {
        this.context = context;
        this.excludedFile = excludedFile;
        this.minDurationSeconds = minDurationSeconds;
        this.playlistDir = playlistDir;
        this.favoritesFile = favoritesFile;
        this.shuffleOrderFile = shuffleOrderFile;
        this.playOrderFile = playOrderFile;
    }

    /**
     * Linear search returning the first song with the given ID, or null when there is none or
     * songs is still null.
     */
    public Song findSongById(long id) {

        try {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getId() == id) {
                    return songs.get(i);
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Case-insensitive on both title and artist; the media store scan uses it to skip a later row
     * with the same pair, so the first row read wins.
     */
    public Song findSongByTitleAndArtist(String title, String artist) {

        try {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getTitle().equalsIgnoreCase(title) && songs.get(i).getArtist().equalsIgnoreCase(artist)) {
                    return songs.get(i);
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    public void resetShuffle() {

        try {
            // playOrder takes the filtered songs' IDs in list order; if filteredSongs is null the
            // exception leaves playOrder as a new empty list and shuffleOrder as it was.
            playOrder = new ArrayList<>();
            for (int i = 0; i < filteredSongs.size(); i++) {
                playOrder.add(filteredSongs.get(i).getId());
            }
            shuffleOrder = new ArrayList<>();
            // shuffleOrder starts as a copy of the same IDs, so shuffling only reorders them and
            // both orders hold the same set.
            shuffleOrder.addAll(playOrder);
            shuffleIds();
            allSongsTitle = context.getString(R.string.all_songs);
        } catch (Exception ignored) {
        }
    }

    /**
     * True only for an existing regular file of non-zero length; an empty path string fails the
     * exists check and a null path throws, which is caught and gives false.
     */
    public boolean isValidFile(String path) {

        boolean isValid = false;

        try {
            File file = new File(path);

            if (file.exists() && file.isFile() && file.length() > 0) {
                isValid = true;
            }
        } catch (Exception ignored) {
        }

        return isValid;
    }

    /**
     * Exact, case-insensitive comparison with each entry; false if excludedFolders was never
     * loaded.
     */
    public boolean containsExcludedFolder(String folderPath) {

        try {
            for (int i = 0; i < excludedFolders.size(); i++) {
                if (excludedFolders.get(i).equalsIgnoreCase(folderPath)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    // Parent folder of the path, without the leading slash
    public String getFolderPath(String path) {

        // For /storage/Music/a.mp3 this gives storage/Music. With no slash lastIndexOf returns -1,
        // and for /a.mp3 it returns 0; both make substring throw, so the result is an empty
        // string, as it is for null.
        try {
            return path.substring(1, path.lastIndexOf("/"));
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * Takes a song's file path and compares only its immediate parent, so a file in a subfolder of
     * an excluded folder is not matched by that entry.
     */
    public boolean isFolderExcluded(String folderPath) {

        return containsExcludedFolder(getFolderPath(folderPath));
    }

    /**
     * Text after the last slash, so /storage/Music/a.mp3 gives a.mp3; a path with no slash is
     * returned whole, since lastIndexOf gives -1 and the start becomes 0, and null gives an empty
     * string.
     */
    public String getFileName(String path) {

        try {
            return path.substring(path.lastIndexOf("/") + 1);
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * One folder per line, kept exactly as written; a missing file is created empty. Entries only
     * match when written without the leading slash, because getFolderPath removes it.
     */
    public void loadExcludedFolders() {

        try {
            excludedFolders = new ArrayList<>();
            File excludedFoldersFile = new File(excludedFile);
            if (excludedFoldersFile.exists()) {
                Scanner scanner = new Scanner(excludedFoldersFile);
                while (scanner.hasNextLine()) {
                    excludedFolders.add(scanner.nextLine());
                }
                scanner.close();
            } else {
                excludedFoldersFile.createNewFile();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Needs songs filled first: pruneFavorites keeps only IDs that findSongById resolves, so with
     * songs still null every favourite is dropped.
     */
    public void loadFavorites() {

        try {
            favorites = new ArrayList<>();
            File favoritesList = new File(favoritesFile);
            if (favoritesList.exists()) {
                Scanner scanner = new Scanner(favoritesList);
                try {
                    while (scanner.hasNextLine()) {
                        // A non-numeric line throws; the finally closes the scanner, the outer
                        // catch ends the load, and the IDs already read stay unpruned.
                        favorites.add(Long.parseLong(scanner.nextLine()));
                    }
                } finally {
                    scanner.close();
                }
            } else {
                favoritesList.createNewFile();
            }
            pruneFavorites();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads both orders in the same one-ID-per-line form, then drops unknown IDs, rebuilds both
     * orders from filteredSongs when the play order ends up empty, and removes repeated IDs. Needs
     * songs and filteredSongs loaded first.
     */
    public void loadOrders() {

        try {
            shuffleOrder = new ArrayList<>();
            File shuffleList = new File(shuffleOrderFile);
            if (shuffleList.exists() && shuffleList.isFile()) {
                Scanner scanner = new Scanner(shuffleList);
                try {
                    while (scanner.hasNextLine()) {
                        // A bad line here ends the whole method before the play order file is
                        // opened, so playOrder keeps its previous value.
                        shuffleOrder.add(Long.parseLong(scanner.nextLine()));
                    }
                } finally {
                    scanner.close();
                }
            } else {
                shuffleList.createNewFile();
            }

            playOrder = new ArrayList<>();
            File orderList = new File(playOrderFile);
            if (orderList.exists() && orderList.isFile()) {
                Scanner scanner = new Scanner(orderList);
                try {
                    while (scanner.hasNextLine()) {
                        playOrder.add(Long.parseLong(scanner.nextLine()));
                    }
                } finally {
                    scanner.close();
                }
            } else {
                orderList.createNewFile();
            }

            pruneOrders();
            // An empty play order is rebuilt from the filtered songs, together with a freshly
            // shuffled shuffle order.
            if (playOrder.size() == 0) {
                resetShuffle();
            }
            removeDuplicates();
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces songs with a fresh scan of external audio, then sorts and runs loadGenres, loadTags
     * and filterSongs in that order. An exception during the scan keeps the songs added so far,
     * and the later steps still run on them.
     */
    public void scanMediaStore() {

        try {

            songs = new ArrayList<>();

            String[] projection;

            // Genre columns are only available on the media table from Android 11
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                projection = new String[]{
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DATE_ADDED,
                        MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.GENRE,
                        MediaStore.Audio.Media.GENRE_ID,
                        MediaStore.Audio.Media.YEAR
                };
            } else {
                projection = new String[]{
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DATE_ADDED,
                        MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.YEAR
                };
            }

            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {

                int titleColumnId = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int songIdColumnId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int artistColumnId = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int albumColumnId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int albumIdColumnId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int durationColumnId = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int pathColumnId = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int dateAddedColumnId = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
                int trackColumnId = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);

                // Year is read on every version; the genre indexes stay 0 and are only used from
                // Android 11.
                int yearColumnId = 0;
                int genreIdColumnId = 0;
                int genreColumnId = 0;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    genreIdColumnId = cursor.getColumnIndex(MediaStore.Audio.Media.GENRE_ID);
                    genreColumnId = cursor.getColumnIndex(MediaStore.Audio.Media.GENRE);
                }
                yearColumnId = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR);

                do {

                    long songId = cursor.getLong(songIdColumnId);
                    String songTitle = cursor.getString(titleColumnId);
                    String artist = cursor.getString(artistColumnId);
                    String album = cursor.getString(albumColumnId);
                    long albumId = cursor.getLong(albumIdColumnId);
                    long duration = cursor.getLong(durationColumnId);
                    String path = cursor.getString(pathColumnId);
                    long dateAdded = cursor.getLong(dateAddedColumnId);
                    int trackNumber = cursor.getInt(trackColumnId);
                    // Before Android 11 the genre stays empty here, becomes the unknown string
                    // below, and may later be replaced by loadGenres.
                    long genreId = 0;
                    String genre = "";
                    int year = cursor.getInt(yearColumnId);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        genreId = cursor.getLong(genreIdColumnId);
                        genre = cursor.getString(genreColumnId);
                    }

                    // Blank or null text fields get the localized unknown string, so the trim and
                    // compare calls below never run on null.
                    if (songTitle == null || songTitle.isEmpty()) {
                        songTitle = context.getString(R.string.unknown);
                    }

                    if (artist == null || artist.isEmpty()) {
                        artist = context.getString(R.string.unknown);
                    }

                    if (album == null || album.isEmpty()) {
                        album = context.getString(R.string.unknown);
                    }

                    if (path == null || path.isEmpty()) {
                        path = context.getString(R.string.unknown);
                    }

                    if (genre == null || genre.isEmpty()) {
                        genre = context.getString(R.string.unknown);
                    }

                    // Songs without a usable title are named after their file
                    if (songTitle.equalsIgnoreCase("unknown") ||
                            songTitle.equalsIgnoreCase(context.getString(R.string.unknown))) {
                        // A row titled unknown with path /storage/Music/a.mp3 is stored as a.mp3.
                        songTitle = getFileName(path);
                    }

                    // Values are trimmed before both the duplicate check and storage, so titles
                    // that differ only in surrounding spaces count as one song and the first such
                    // row is kept. Each check scans the songs added so far. Rows whose file is
                    // missing or empty are skipped.
                    if (findSongByTitleAndArtist(songTitle.trim(), artist.trim()) == null
                            && isValidFile(path.trim())) {
                        songs.add(new Song(songId, songTitle.trim(), artist.trim(), album.trim(), albumId,
                                duration, path.trim(), dateAdded, trackNumber, 0, genreId, genre.trim(), "", year));
                    }

                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ignored) {
        }

        try {
            // Compares upper-cased titles, so apple sorts before Banana; titles changed later by
            // loadTags do not move songs.
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song lhs, Song rhs) {
                    return lhs.getTitle().toUpperCase().compareTo(rhs.getTitle().toUpperCase());
                }
            });
        } catch (Exception ignored) {
        }

        loadGenres();
        loadTags();
        filterSongs();
    }

    // Up to Android 10 genres are read from the separate genres table
    public void loadGenres() {

        try {

            String[] projection;

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                projection = new String[]{
                        MediaStore.Audio.Genres.NAME,
                        MediaStore.Audio.Genres._ID
                };

                // Each genre row leads to a query of that genre's members; a song listed under
                // several genres ends up with the last genre visited.
                Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {

                    int genreColumnId = cursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
                    int genreIdColumnId = cursor.getColumnIndex(MediaStore.Audio.Genres._ID);

                    do {

                        String genre = cursor.getString(genreColumnId);
                        if (genre == null || genre.isEmpty()) {
                            genre = context.getString(R.string.unknown);
                        }

                        // The ID column is read as text and parsed; a non-numeric value throws and
                        // ends the whole genre pass.
                        long genreId = Long.parseLong(cursor.getString(genreIdColumnId));

                        String[] genreProjection = new String[]{
                                MediaStore.Audio.Genres.Members._ID
                        };

                        Cursor genreCursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), genreProjection, null, null, null);
                        if (genreCursor != null && genreCursor.moveToFirst()) {

                            int songIdColumnId = genreCursor.getColumnIndex(MediaStore.Audio.Genres.Members._ID);

                            do {
                                long songId = genreCursor.getLong(songIdColumnId);

                                // Member IDs not in songs, such as rows skipped as duplicates or
                                // for missing files, are ignored.
                                if (findSongById(songId) != null) {
                                    findSongById(songId).setGenreId(genreId);
                                    findSongById(songId).setGenre(genre.trim());
                                }

                            } while (genreCursor.moveToNext());
                        }

                        if (genreCursor != null) {
                            genreCursor.close();
                        }

                    } while (cursor.moveToNext());
                }

                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Treats every file in playlistDir as one playlist named after the file and holding one song
     * ID per line. IDs not found in songs are dropped, so it must run after scanMediaStore.
     */
    public void loadPlaylists() {

        try {
            playlists = new ArrayList<>();
            File list = new File(playlistDir);
            File[] playlistFiles = list.listFiles();
            // A missing folder makes listFiles return null and the exception leaves playlists
            // empty; a non-numeric line in any file ends the load with the playlists read so far,
            // unsorted.
            for (int i = 0; i < playlistFiles.length; i++) {
                ArrayList<Long> songIds = new ArrayList<>();
                ArrayList<Song> playlistSongs = new ArrayList<>();
                Scanner scanner = new Scanner(playlistFiles[i]);
                try {
                    while (scanner.hasNextLine()) {
                        long songId = Long.parseLong(scanner.nextLine());
                        songIds.add(songId);
                    }
                } finally {
                    scanner.close();
                }

                for (int m = 0; m < songIds.size(); m++) {
                    if (findSongById(songIds.get(m)) != null) {
                        playlistSongs.add(findSongById(songIds.get(m)));
                    }
                }

                playlists.add(new Playlist(playlistFiles[i].getName(), playlistFiles[i].getAbsolutePath(), playlistSongs));
            }

            // Case-insensitive name order, the same rule used for song titles.
            Collections.sort(playlists, new Comparator<Playlist>() {
                public int compare(final Playlist lhs, final Playlist rhs) {
                    return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
                }
            });
        } catch (Exception ignored) {
        }
    }

    // Applies tags edited in the app on top of the media store values
    public void loadTags() {

        try {

            // The tag file uses Java serialization: an int count followed by that many MediaInfo
            // objects.
            String infoFile = context.getFilesDir().getPath() + "/music_player/tags";
            ArrayList<MediaInfo> mediaInfo = new ArrayList<>();

            if ((new File(infoFile)).exists()) {

                FileInputStream fis = new FileInputStream(infoFile);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    int size = ois.readInt();

                    // A read or cast failure on one entry is ignored and the loop goes on to the
                    // next.
                    for (int i = 0; i < size; i++) {
                        try {
                            mediaInfo.add((MediaInfo) ois.readObject());
                        } catch (Exception ignored) {
                        }
                    }

                    ois.close();
                } finally {
                    fis.close();
                }
            }

            // Entries are matched to songs by ID; an entry whose song is not in the current scan
            // is skipped.
            for (int i = 0; i < mediaInfo.size(); i++) {
                Song song = findSongById(mediaInfo.get(i).getId());

                if (song != null) {
                    song.setTitle(mediaInfo.get(i).getTitle());
                    song.setArtist(mediaInfo.get(i).getArtist());
                    song.setAlbum(mediaInfo.get(i).getAlbum());
                    song.setGenre(mediaInfo.get(i).getYear());
                    song.noOp(mediaInfo.get(i).getGenre());

                    // When the stored text does not parse as an integer, the song keeps its media
                    // store value.
                    try {
                        song.setYear(Integer.parseInt(mediaInfo.get(i).getPath()));
                    } catch (Exception ignored) {
                    }

                    try {
                        song.setTrackNumber(Integer.parseInt(mediaInfo.get(i).getFolder()));
                    } catch (Exception ignored) {
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }

    // Keeps songs outside excluded folders that are longer than the minimum duration
    public void filterSongs() {

        try {
            filteredSongs = new ArrayList<>();

            for (int i = 0; i < songs.size(); i++) {
                // Duration is in milliseconds and divided as a long, so with a 30 second minimum
                // 30999 ms gives 30 and is dropped, while 31000 ms gives 31 and is kept.
                if (!isFolderExcluded(songs.get(i).getPath()) &&
                        songs.get(i).getDuration() / 1000 > minDurationSeconds) {
                    filteredSongs.add(songs.get(i));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps the first occurrence of each ID in its place, so 5, 3, 5, 7, 3 becomes 5, 3, 7. Both
     * lists are cleared and refilled rather than replaced, so other references to them see the
     * result.
     */
    public void removeDuplicates() {

        try {
            ArrayList<Long> ids = new ArrayList<>();

            for (int i = 0; i < playOrder.size(); i++) {
                if (!ids.contains(playOrder.get(i))) {
                    ids.add(playOrder.get(i));
                }
            }

            playOrder.clear();
            playOrder.addAll(ids);

            ids = new ArrayList<>();
            for (int i = 0; i < shuffleOrder.size(); i++) {
                if (!ids.contains(shuffleOrder.get(i))) {
                    ids.add(shuffleOrder.get(i));
                }
            }

            shuffleOrder.clear();
            shuffleOrder.addAll(ids);
        } catch (Exception ignored) {
        }
    }

    // Fisher-Yates shuffle of the shuffle order
    public void shuffleIds() {

        try {
            Random random = new Random();
            // Walks from the last index down to 1, swapping each slot with a random index from 0
            // to i inclusive; for three IDs that is one pick from 0 to 2, then one from 0 to 1.
            // Lists with zero or one ID are left unchanged.
            for (int i = shuffleOrder.size() - 1; i > 0; i--) {
                final int m = random.nextInt(i + 1);
                final long n = shuffleOrder.get(m);
                shuffleOrder.set(m, shuffleOrder.get(i));
                shuffleOrder.set(i, n);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The index only advances when an ID is kept, because remove shifts later entries down. An int
     * index is passed, so remove works by position, not by the Long value.
     */
    public void pruneFavorites() {

        try {
            int i = 0;
            while (i < favorites.size()) {
                if (findSongById(favorites.get(i)) == null) {
                    favorites.remove(i);
                } else {
                    i++;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same in-place pruning for both orders, then both are rebuilt from filteredSongs if the play
     * order is left empty; an empty shuffle order on its own is not rebuilt.
     */
    public void pruneOrders() {

        try {
            int i = 0;
            while (i < shuffleOrder.size()) {
                if (findSongById(shuffleOrder.get(i)) == null) {
                    shuffleOrder.remove(i);
                } else {
                    i++;
                }
            }

            i = 0;
            while (i < playOrder.size()) {
                if (findSongById(playOrder.get(i)) == null) {
                    playOrder.remove(i);
                } else {
                    i++;
                }
            }

            if (playOrder.size() == 0) {
                resetShuffle();
            }
        } catch (Exception ignored) {
        }
    }
}
