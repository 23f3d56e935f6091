/*
 * Robolectric tests of the favourites screen, reached from the main screen after two sample songs
 * are added as favourites. Each test builds a fresh library in a temporary folder through
 * openFavorites. It then drives the screen with helpers shared from AlbumSongsTest and
 * PlaylistSongsTest and checks the playing title, the service's queue or the favourites file. The
 * screen is expected to list Hey Jude then So What. Every check of the file goes through
 * savedFavorites, which leaves the app before reading.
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
import static renvania.musicplayer.PlaylistSongsTest.id;
import static renvania.musicplayer.PlaylistSongsTest.titles;

import android.widget.AbsListView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import renvania.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class FavoriteSongsTest {

    /**
     * A new folder for each test; writeSamples writes the sample songs into it, and its result is
     * what App.launch starts on.
     */
    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    /** Launches with Hey Jude and So What as favourites and taps the favourites button. */
    ActivityFavoriteSongs openFavorites() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        App.service.addFavorite(id("Hey Jude"));
        App.service.addFavorite(id("So What"));
        // Idles so that both additions are handled before the favourites button is tapped.
        App.idle(0);
        click(main, "favoritesListButtonClicked");
        // The cast fails with a ClassCastException if the tap started some other screen.
        return (ActivityFavoriteSongs) follow(main);
    }

    @Test
    public void favoritesAreListedAndPlayAll() throws Exception {
        ActivityFavoriteSongs screen = openFavorites();
        assertEquals(Arrays.asList("Hey Jude", "So What"), titles(screen));
        click(screen, "playAllButtonClicked");
        assertEquals("Hey Jude", App.service.getCurrentTitle());
        assertEquals(Arrays.asList("Hey Jude", "So What"), queue());
    }

    @Test
    public void tappedSongPlaysWithTheFavoritesAsQueue() throws Exception {
        ActivityFavoriteSongs screen = openFavorites();
        AbsListView list = page(screen, 0);
        // Clicks row 1 through the list's item-click path, with its adapter id, so So What plays
        // while the queue keeps both favourites in list order.
        list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
        assertEquals("So What", App.service.getCurrentTitle());
        assertEquals(Arrays.asList("Hey Jude", "So What"), queue());
    }

    @Test
    public void shuffleQueuesTheFavoritesInShuffle() throws Exception {
        ActivityFavoriteSongs screen = openFavorites();
        click(screen, "shuffleButtonClicked");
        assertEquals(3, App.service.getRepeatMode());
        // Only the queue's length is checked, not its order: both favourites must be in it.
        assertEquals(2, queue().size());
    }

    @Test
    public void draggedFavoriteIsSavedInItsNewPlace() throws Exception {
        ActivityFavoriteSongs screen = openFavorites();
        ((DragSortListView) page(screen, 0)).moveItem(0, 1);
        // Moving item 0 to position 1 swaps the two rows, so [Hey Jude, So What] becomes [So What,
        // Hey Jude]; the idle lets the move reach the list.
        App.idle(0);
        assertEquals(Arrays.asList("So What", "Hey Jude"), titles(screen));
        // Adding "" turns each id into a string so it compares with the file's lines, one id per
        // line in list order.
        assertEquals(Arrays.asList(id("So What") + "", id("Hey Jude") + ""), savedFavorites(screen));
    }

    @Test
    public void removedFavoriteLeavesTheFile() throws Exception {
        ActivityFavoriteSongs screen = openFavorites();
        ((DragSortListView) page(screen, 0)).removeItem(0);
        App.idle(1000);
        // Removing row 0 drops Hey Jude, so only So What is left on screen and in the file.
        assertEquals(Arrays.asList("So What"), titles(screen));
        assertEquals(Arrays.asList(id("So What") + ""), savedFavorites(screen));
    }

    @Test
    public void songMenuRemovesFromFavorites() throws Exception {
        ActivityFavoriteSongs screen = openFavorites();
        // Row 1 is So What, so removing it from favourites leaves only Hey Jude.
        songMenu(screen, 1, R.id.remove_from_favorites);
        assertEquals(Arrays.asList("Hey Jude"), titles(screen));
    }

    @Test
    public void longPressOpensMultiSelect() throws Exception {
        ActivityFavoriteSongs screen = openFavorites();
        // longPress returns the intent it started, and only its target class name is compared.
        assertEquals(ActivityMultiSelectFavoriteSongs.class.getName(), longPress(screen, page(screen, 0), 0).getComponent().getClassName());
    }

    @Test
    public void mainMenuWorks() throws Exception {
        AlbumSongsTest.mainMenuWorks(openFavorites(), music.getRoot(), 2);
    }

    /**
     * Reads what the favourites file holds once the user has left: it picks Exit from the main
     * menu and idles 1000 ms. Only then does it read the file at the service's favoritesFile path
     * line by line. It takes any Activity, so the Exit item is picked on whichever screen is
     * passed in.
     */
    static List<String> savedFavorites(android.app.Activity screen) throws Exception {
        mainMenu(screen, R.id.exit);
        App.idle(1000);
        return Files.readAllLines(new File(App.service.favoritesFile).toPath());
    }
}
