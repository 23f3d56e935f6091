/*
 * Robolectric tests of a folder's song screen, opened by tapping row 0 of the main screen's page
 * 3, the folder holding Blue in Green and So What. Each test opens that screen on a fresh sample
 * library through openJazz. It then plays, shuffles, deletes, sorts or long-presses through
 * AlbumSongsTest's helpers. Finally it checks the rows, the playing title, the queue or the screen
 * that was started.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static renvania.musicplayer.AlbumSongsTest.click;
import static renvania.musicplayer.AlbumSongsTest.longPress;
import static renvania.musicplayer.AlbumSongsTest.mainMenu;
import static renvania.musicplayer.AlbumSongsTest.page;
import static renvania.musicplayer.AlbumSongsTest.queue;
import static renvania.musicplayer.AlbumSongsTest.row;
import static renvania.musicplayer.AlbumSongsTest.songMenu;
import static renvania.musicplayer.AlbumSongsTest.tapRow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import renvania.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class FolderSongsTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    ActivityFolderSongs openJazz() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        // The cast fails if the tap opened a screen other than the folder's.
        return (ActivityFolderSongs) tapRow(main, page(main, 3), 0);
    }

    @Test
    public void folderListsItsSongsAndPlaysAll() throws Exception {
        ActivityFolderSongs screen = openJazz();
        // Rows read as title | artist, one per song of the folder.
        assertEquals(Arrays.asList("Blue in Green | Miles Davis", "So What | Miles Davis"), App.rows(page(screen, 0)));
        click(screen, "playAllButtonClicked");
        assertEquals("Blue in Green", App.service.getCurrentTitle());
        assertEquals(Arrays.asList("Blue in Green", "So What"), queue());
    }

    @Test
    public void tappedSongPlaysWithTheFolderAsQueue() throws Exception {
        ActivityFolderSongs screen = openJazz();
        // Clicking row 1 plays So What, while the queue is the whole folder in list order.
        row(page(screen, 0), 1).performClick();
        assertEquals("So What", App.service.getCurrentTitle());
        assertEquals(Arrays.asList("Blue in Green", "So What"), queue());
    }

    @Test
    public void shuffleQueuesTheFolderInShuffle() throws Exception {
        ActivityFolderSongs screen = openJazz();
        click(screen, "shuffleButtonClicked");
        assertEquals(3, App.service.getRepeatMode());
        assertEquals(2, queue().size());
    }

    @Test
    public void songMenuDeletesTheSongOnceTheUserAgrees() throws Exception {
        ActivityFolderSongs screen = openJazz();
        songMenu(screen, 1, R.id.delete);
        // Answers the system's delete request with a yes, and the idle lets the removal reach the
        // list.
        MediaLibrary.answerRequest(screen, true);
        App.idle(0);
        assertEquals(Arrays.asList("Blue in Green | Miles Davis"), App.rows(page(screen, 0)));
        // The four samples minus the deleted So What leave 3 songs in the service's library.
        assertEquals(3, App.service.getAllSongs().size());
    }

    @Test
    public void sortByAlbumReordersTheSongs() throws Exception {
        // A third jazz song on the album Workin' is written before launch, so the folder holds
        // songs from two albums.
        TestAudio.write(new File(music.getRoot(), "jazz/airegin.mp3"), 3000, "Airegin", "Miles Davis", "Workin'", "Jazz", "1956", "1");
        ActivityFolderSongs screen = openJazz();
        // By title, Airegin comes before Blue in Green and So What, so it starts at row 0.
        assertEquals("Airegin | Miles Davis", App.rows(page(screen, 0)).get(0));
        mainMenu(screen, R.id.sort);
        AlbumSongsTest.choose(R.id.album);
        // By album, Kind of Blue sorts before Workin', so Airegin moves to row 2, the last of
        // three.
        assertEquals("Airegin | Miles Davis", App.rows(page(screen, 0)).get(2));
    }

    @Test
    public void longPressOpensMultiSelect() throws Exception {
        ActivityFolderSongs screen = openJazz();
        assertEquals(ActivityMultiSelectFolderSongs.class.getName(), longPress(screen, page(screen, 0), 0).getComponent().getClassName());
    }

    @Test
    public void mainMenuWorks() throws Exception {
        AlbumSongsTest.mainMenuWorks(openJazz(), music.getRoot(), 3);
    }
}
