/*
 * Writes the library's saved state to disk on its own thread as plain text with one entry per
 * line. This covers the favourite, shuffle and play order IDs, the excluded folder paths, and each
 * playlist's song IDs in a file of its own. The constructor takes copies of every list first. Each
 * save method deletes its target before writing it again and ignores any failure. Entries use the
 * one-value-per-line form that LibraryLoader parses with Scanner.
 */
package renvania.musicplayer.task;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import renvania.musicplayer.model.Playlist;

public class PlaylistSaver extends Thread {

    String favoritesPath;
    String shuffleOrderPath;
    String playOrderPath;
    String playlistsDir;
    String excludedFoldersPath;
    ArrayList<Long> favorites;
    ArrayList<Long> shuffleOrder;
    ArrayList<Long> playOrder;
    ArrayList<Playlist> playlists;
    ArrayList<String> excludedFolders;

    /**
     * The lists are shallow copies: later adds or removes on the caller's lists do not change what
     * is written, but the Playlist objects themselves are shared.
     */
    public PlaylistSaver(Context context, String favoritesPath, String shuffleOrderPath, String playOrderPath, String playlistsDir, String excludedFoldersPath,
                         ArrayList<Long> favorites, ArrayList<Long> shuffleOrder, ArrayList<Long> playOrder, ArrayList<Playlist> playlists, ArrayList<String> excludedFolders) {

        this.favoritesPath = favoritesPath;
        this.shuffleOrderPath = shuffleOrderPath;
        this.playOrderPath = playOrderPath;
        this.playlistsDir = playlistsDir;
        this.excludedFoldersPath = excludedFoldersPath;

        this.favorites = new ArrayList<>();
        this.favorites.addAll(favorites);

        this.shuffleOrder = new ArrayList<>();
        this.shuffleOrder.addAll(shuffleOrder);

        this.playOrder = new ArrayList<>();
        this.playOrder.addAll(playOrder);

        this.playlists = new ArrayList<>();
        this.playlists.addAll(playlists);

        this.excludedFolders = new ArrayList<>();
        this.excludedFolders.addAll(excludedFolders);
    }

    /**
     * IDs are written in decimal with the platform line separator after each one, including the
     * last, so reading line by line gives exactly one ID per line.
     */
    public void savePlayOrder() {

        try {
            (new File(playOrderPath)).delete();
            FileWriter playOrderFile = new FileWriter(playOrderPath);
            String newLine = System.getProperty("line.separator");
            for (int i = 0; i < playOrder.size(); i++) {
                playOrderFile.write(Long.toString(playOrder.get(i)) + newLine);
            }
            playOrderFile.flush();
            playOrderFile.close();
        } catch (Exception ignored) {
        }
    }

    public void saveExcludedFolders() {

        try {
            (new File(excludedFoldersPath)).delete();
            // Folder strings are written as held, so they must keep the form LibraryLoader
            // compares against, without a leading slash.
            FileWriter excludedFoldersList = new FileWriter(excludedFoldersPath);
            String newLine = System.getProperty("line.separator");
            for (int i = 0; i < excludedFolders.size(); i++) {
                excludedFoldersList.write(excludedFolders.get(i) + newLine);
            }
            excludedFoldersList.flush();
            excludedFoldersList.close();
        } catch (Exception ignored) {
        }
    }

    // Replaces every file in the playlists folder with the current playlists
    public void savePlaylists() {

        try {
            File playlistsDirectory = new File(playlistsDir);
            // A missing folder makes listFiles return null, and the exception that follows means
            // nothing is deleted or written.
            File[] playlistFiles = playlistsDirectory.listFiles();
            // Every old file goes first, so a removed playlist leaves no file behind; if a later
            // write fails, only the playlists written before it remain on disk.
            for (int m = 0; m < playlistFiles.length; m++) {
                playlistFiles[m].delete();
            }
            for (int m = 0; m < playlists.size(); m++) {
                ArrayList<Long> songIds = playlists.get(m).getSongIds();
                // Each playlist is written to the path returned by getDescription, with one ID per
                // line from getSongIds.
                FileWriter playlistFile = new FileWriter(playlists.get(m).getDescription());
                String newLine = System.getProperty("line.separator");

                for (int k = 0; k < songIds.size(); k++) {
                    playlistFile.write(Long.toString(songIds.get(k)) + newLine);
                }

                playlistFile.flush();
                playlistFile.close();
            }
        } catch (Exception ignored) {
        }
    }

    public void saveFavoritesAndShuffle() {

        // Both files share one try block, so a failure while writing favourites leaves the shuffle
        // file unwritten.
        try {
            (new File(favoritesPath)).delete();
            FileWriter favoritesFile = new FileWriter(favoritesPath);
            String newLine = System.getProperty("line.separator");
            for (int m = 0; m < favorites.size(); m++) {
                favoritesFile.write(Long.toString(favorites.get(m)) + newLine);
            }
            favoritesFile.flush();
            favoritesFile.close();

            (new File(shuffleOrderPath)).delete();
            FileWriter shuffleFile = new FileWriter(shuffleOrderPath);
            newLine = System.getProperty("line.separator");
            for (int m = 0; m < shuffleOrder.size(); m++) {
                shuffleFile.write(Long.toString(shuffleOrder.get(m)) + newLine);
            }
            shuffleFile.flush();
            shuffleFile.close();
        } catch (Exception ignored) {
        }
    }
}
