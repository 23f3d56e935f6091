/*
 * Robolectric tests of the playlist-songs screen. openMix writes the sample library, creates a
 * playlist "Mix" of two songs through the service and taps it on the main screen's first page.
 * Shared helpers from AlbumSongsTest do the clicking, menus and navigation. Checks read the screen
 * through titles, the service's queue, and, for persistence, the playlist file that savedPlaylist
 * reads after exiting through the menu.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static renvania.musicplayer.AlbumSongsTest.click;
import static renvania.musicplayer.AlbumSongsTest.follow;
import static renvania.musicplayer.AlbumSongsTest.longPress;
import static renvania.musicplayer.AlbumSongsTest.mainMenu;
import static renvania.musicplayer.AlbumSongsTest.page;
import static renvania.musicplayer.AlbumSongsTest.queue;
import static renvania.musicplayer.AlbumSongsTest.row;
import static renvania.musicplayer.AlbumSongsTest.songMenu;
import static renvania.musicplayer.AlbumSongsTest.tapRow;

import android.widget.AbsListView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class PlaylistSongsTest {

    /**
     * Each test gets its own folder of sample files, so playlists and edits never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    /** Launches with a playlist "Mix" of Hey Jude and So What and taps it on the playlists page. */
    ActivityPlaylistSongs openMix() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        // The playlist is made directly through the service. Idling 0 ms runs the posted work, so
        // the playlists page lists Mix before row 0 is tapped.
        App.service.createPlaylistWithSongs(new ArrayList<>(Arrays.asList(id("Hey Jude"), id("So What"))), "Mix");
        App.idle(0);
        return (ActivityPlaylistSongs) tapRow(main, page(main, 0), 0);
    }

    @Test
    public void playlistListsItsSongsAndPlaysAll() throws Exception {
        ActivityPlaylistSongs screen = openMix();
        assertEquals(Arrays.asList("Hey Jude", "So What"), titles(screen));
        click(screen, "playAllButtonClicked");
        assertEquals("Hey Jude", App.service.getCurrentTitle());
        assertEquals(Arrays.asList("Hey Jude", "So What"), queue());
    }

    @Test
    public void tappedSongPlaysWithThePlaylistAsQueue() throws Exception {
        ActivityPlaylistSongs screen = openMix();
        AbsListView list = page(screen, 0);
        // The click passes the adapter's own item id for row 1, as a real tap would, and picks So
        // What.
        list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
        assertEquals("So What", App.service.getCurrentTitle());
        assertEquals(Arrays.asList("Hey Jude", "So What"), queue());
    }

    @Test
    public void draggedSongIsSavedInItsNewPlace() throws Exception {
        ActivityPlaylistSongs screen = openMix();
        ((DragSortListView) page(screen, 0)).moveItem(0, 1);
        App.idle(0);
        assertEquals(Arrays.asList("So What", "Hey Jude"), titles(screen));
        // The file holds song ids as text, one per line, in playlist order. Adding "" turns each
        // id into the matching line.
        assertEquals(Arrays.asList(id("So What") + "", id("Hey Jude") + ""), savedPlaylist(screen));
    }

    @Test
    public void removedSongLeavesThePlaylistFile() throws Exception {
        ActivityPlaylistSongs screen = openMix();
        ((DragSortListView) page(screen, 0)).removeItem(0);
        // A longer idle than after the move lets the removal finish before the rows and the file
        // are read.
        App.idle(1000);
        assertEquals(Arrays.asList("So What"), titles(screen));
        assertEquals(Arrays.asList(id("So What") + ""), savedPlaylist(screen));
    }

    @Test
    public void songMenuRemovesFromThePlaylist() throws Exception {
        ActivityPlaylistSongs screen = openMix();
        songMenu(screen, 1, R.id.remove_from_playlist);
        assertEquals(Arrays.asList("Hey Jude"), titles(screen));
    }

    @Test
    public void addSongsAddsTheChosenSongs() throws Exception {
        ActivityPlaylistSongs screen = openMix();
        // The chooser's rows are found by their text, so the test does not depend on the chooser's
        // sort order.
        click(screen, "addSongsButtonClicked");
        ActivityAddToPlaylist chooser = (ActivityAddToPlaylist) follow(screen);
        AbsListView list = page(chooser, 0);
        List<String> rows = App.rows(list);
        row(list, rows.indexOf("Blue in Green | Miles Davis")).performClick();
        click(chooser, "okClicked");
        assertEquals(Arrays.asList("Hey Jude", "So What", "Blue in Green"), titles(screen));
    }

    @Test
    public void longPressOpensMultiSelect() throws Exception {
        ActivityPlaylistSongs screen = openMix();
        assertEquals(ActivityMultiSelectPlaylistSongs.class.getName(), longPress(screen, page(screen, 0), 0).getComponent().getClassName());
    }

    @Test
    public void mainMenuWorks() throws Exception {
        AlbumSongsTest.mainMenuWorks(openMix(), music.getRoot(), 2);
    }

    /**
     * Linear search of the library by exact title. A missing title fails the test with an
     * AssertionError that names it.
     */
    static long id(String title) {
        for (Song song : App.service.getAllSongs()) {
            if (song.getTitle().equals(title)) {
                return song.getId();
            }
        }
        throw new AssertionError(title);
    }

    /** The titles of the screen's rows (the first text of each). */
    static List<String> titles(android.app.Activity screen) {
        List<String> titles = new ArrayList<>();
        for (String row : App.rows(page(screen, 0))) {
            // The separator is escaped because split takes a regular expression, so "So What |
            // Miles Davis" gives "So What".
            titles.add(row.split(" \\| ")[0]);
        }
        return titles;
    }

    /** Exits through the screen's menu, which saves the session, and reads the playlist file. */
    static List<String> savedPlaylist(android.app.Activity screen) throws Exception {
        // The file is named after the playlist and sits in the service's playlistsDir. The 1000 ms
        // idle gives the exit's save time to write it.
        mainMenu(screen, R.id.exit);
        App.idle(1000);
        return Files.readAllLines(new File(App.service.playlistsDir, "Mix").toPath());
    }
}
