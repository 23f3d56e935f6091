/*
 * Shared Robolectric tests for screens that show one group's songs on page 0 and its albums on
 * page 1. A subclass passes in the main-screen page that holds the group, the screen class the tap
 * must open, and the two multi-select screens a long press must start. JUnit then runs the
 * inherited tests once for each subclass. Every test starts from openMilesDavis and checks rows,
 * the service's queue, playlists or started intents, mostly through AlbumSongsTest's helpers and
 * the albumMenu helper below.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static renvania.musicplayer.AlbumSongsTest.click;
import static renvania.musicplayer.AlbumSongsTest.longPress;
import static renvania.musicplayer.AlbumSongsTest.mainMenu;
import static renvania.musicplayer.AlbumSongsTest.page;
import static renvania.musicplayer.AlbumSongsTest.pick;
import static renvania.musicplayer.AlbumSongsTest.queue;
import static renvania.musicplayer.AlbumSongsTest.row;
import static renvania.musicplayer.AlbumSongsTest.songMenu;
import static renvania.musicplayer.AlbumSongsTest.tapRow;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;

import renvania.musicplayer.pro.R;

/**
 * The jobs of the artist and genre screens, which list the songs and albums of one group. Each
 * subclass runs them all on its screen, opened on the group of Miles Davis's two songs.
 */
public abstract class GroupSongsTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    /**
     * Index of the main-screen page whose row 0 opens the group.
     */
    final int mainPage;
    /**
     * groupScreen is the class the tap must open; the other two are the screens a long press on
     * page 0 and on page 1 must start.
     */
    final Class<? extends Activity> groupScreen, multiSelectSongs, multiSelectAlbums;

    GroupSongsTest(int mainPage, Class<? extends Activity> groupScreen, Class<? extends Activity> multiSelectSongs, Class<? extends Activity> multiSelectAlbums) {
        this.mainPage = mainPage;
        this.groupScreen = groupScreen;
        this.multiSelectSongs = multiSelectSongs;
        this.multiSelectAlbums = multiSelectAlbums;
    }

    /** Taps the group's row on its page of the main screen. */
    Activity openMilesDavis() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        // Class.cast throws ClassCastException when the tap opened a screen other than
        // groupScreen, which fails the test at this point.
        return groupScreen.cast(tapRow(main, page(main, mainPage), 0));
    }

    @Test
    public void listsSongsAndAlbumsAndPlaysAll() throws Exception {
        Activity screen = openMilesDavis();
        // Page 0 holds the group's songs and page 1 its albums, both as title | artist rows.
        assertEquals(Arrays.asList("Blue in Green | Miles Davis", "So What | Miles Davis"), App.rows(page(screen, 0)));
        assertEquals(Arrays.asList("Kind of Blue | Miles Davis"), App.rows(page(screen, 1)));
        click(screen, "playAllButtonClicked");
        assertEquals("Blue in Green", App.service.getCurrentTitle());
        assertEquals(Arrays.asList("Blue in Green", "So What"), queue());
    }

    @Test
    public void tappedSongPlaysWithTheGroupAsQueue() throws Exception {
        Activity screen = openMilesDavis();
        row(page(screen, 0), 1).performClick();
        assertEquals("So What", App.service.getCurrentTitle());
        assertEquals(Arrays.asList("Blue in Green", "So What"), queue());
    }

    @Test
    public void shuffleQueuesTheGroupInShuffle() throws Exception {
        Activity screen = openMilesDavis();
        click(screen, "shuffleButtonClicked");
        assertEquals(3, App.service.getRepeatMode());
        assertEquals(2, queue().size());
    }

    @Test
    public void songMenuAddsTheSongToAPlaylist() throws Exception {
        Activity screen = openMilesDavis();
        // With only one playlist, pick(0) in the playlist chooser selects Mix.
        App.service.createPlaylist("Mix");
        songMenu(screen, 1, R.id.add_to_playlist);
        pick(0);
        // Row 1 is So What, so it becomes the first song of Mix.
        assertEquals("So What", App.service.getPlaylistSongs("Mix").get(0).getTitle());
    }

    @Test
    public void sortByAlbumReordersTheSongs() throws Exception {
        // Airegin is by Miles Davis on Workin', so it joins the group as a third song from a
        // second album.
        TestAudio.write(new File(music.getRoot(), "jazz/airegin.mp3"), 3000, "Airegin", "Miles Davis", "Workin'", "Jazz", "1956", "1");
        Activity screen = openMilesDavis();
        assertEquals("Airegin | Miles Davis", App.rows(page(screen, 0)).get(0));
        mainMenu(screen, R.id.sort);
        AlbumSongsTest.choose(R.id.album);
        // By album, Kind of Blue sorts before Workin', which moves Airegin from row 0 to row 2.
        assertEquals("Airegin | Miles Davis", App.rows(page(screen, 0)).get(2));
    }

    @Test
    public void tappedAlbumOpensItsSongs() throws Exception {
        Activity screen = openMilesDavis();
        ActivityAlbumSongs album = (ActivityAlbumSongs) tapRow(screen, page(screen, 1), 0);
        // Row 0 of page 1 is Kind of Blue, whose two songs fill the album screen's song page.
        assertEquals(2, App.rows(page(album, 0)).size());
    }

    @Test
    public void albumMenuPlaysQueuesAndAddsToPlaylist() throws Exception {
        Activity screen = openMilesDavis();
        albumMenu(screen, R.id.add_to_queue);
        // Queueing places the album's two songs behind the entries at indices 0 and 1, so they are
        // read back from indices 2 and 3.
        assertEquals(Arrays.asList("Blue in Green", "So What"), queue().subList(2, 4));
        albumMenu(screen, R.id.play);
        assertEquals("Blue in Green", App.service.getCurrentTitle());
        // Playing the album replaces the queue with its two songs and starts the first.
        assertEquals(Arrays.asList("Blue in Green", "So What"), queue());
        App.service.createPlaylist("Mix");
        albumMenu(screen, R.id.add_to_playlist);
        pick(0);
        // Adding the album to a playlist puts both of its songs into Mix.
        assertEquals(2, App.service.getPlaylistSongs("Mix").size());
    }

    @Test
    public void albumMenuOpensRenameCoverAndShare() throws Exception {
        Activity screen = openMilesDavis();
        albumMenu(screen, R.id.rename);
        Intent rename = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityEditTags2.class.getName(), rename.getComponent().getClassName());
        assertEquals("rename_album", rename.getStringExtra("edit_type"));
        // Once the rename screen is started, the service's queue snapshot holds the album's two
        // songs.
        assertEquals(2, App.service.getQueueSnapshotSongs().size());
        albumMenu(screen, R.id.change_cover);
        assertEquals(ActivityEditTags3.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        albumMenu(screen, R.id.share);
        // The started intent carries the share intent in EXTRA_INTENT, and that one holds a stream
        // URI for each song, two here.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void albumMenuDeletesTheAlbumOnceTheUserAgrees() throws Exception {
        Activity screen = openMilesDavis();
        albumMenu(screen, R.id.delete);
        MediaLibrary.answerRequest(screen, true);
        App.idle(0);
        // Deleting Kind of Blue removes its two songs, so 2 of the 4 samples remain.
        assertEquals(2, App.service.getAllSongs().size());
        assertFalse(App.rows(page(screen, 1)).contains("Kind of Blue | Miles Davis"));
    }

    @Test
    public void longPressOpensMultiSelectOfSongsOrAlbums() throws Exception {
        Activity screen = openMilesDavis();
        assertEquals(multiSelectSongs.getName(), longPress(screen, page(screen, 0), 0).getComponent().getClassName());
        assertEquals(multiSelectAlbums.getName(), longPress(screen, page(screen, 1), 0).getComponent().getClassName());
    }

    @Test
    public void mainMenuWorks() throws Exception {
        AlbumSongsTest.mainMenuWorks(openMilesDavis(), music.getRoot(), 3);
    }

    /**
     * Opens the menu of row 0 on page 1 and picks the given item, so every album-menu test acts on
     * Kind of Blue.
     */
    static void albumMenu(Activity screen, int item) {
        row(page(screen, 1), 0).findViewById(R.id.menu_button).performClick();
        pick(item);
    }
}
