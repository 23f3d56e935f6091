/*
 * Robolectric tests of the search screen. openSearch launches with the sample library and opens
 * search from the main screen's popup menu. type sets the query text without submitting it, and
 * settle then runs the main looper long enough for the search timer and the result to arrive.
 * Tests check the three result lists for songs, albums and artists, then act through row taps,
 * long presses, popup menus, dialogs and MediaLibrary.answerRequest. RefusingLibrary stands in for
 * the media store so that deletes fail.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.stubs.MediaLibraryProvider;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    /**
     * Runs the main looper while the search's 300 ms timer posts its ticks and the search thread
     * posts its result 50 ms (looper clock) later.
     */
    static void settle() {
        // Twelve rounds move the main looper 100 ms each, 1200 ms in all, with App.idle(50)
        // between them. That is well past one 300 ms timer tick plus the 50 ms wait for the
        // result.
        for (int i = 0; i < 12; i++) {
            App.idle(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** From the launcher, the main screen's menu, its search item. */
    ActivitySearch openSearch() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        ArrayList<View> menuButton = new ArrayList<>();
        // The main screen's menu button is found by its "Menu" text; the first match is clicked.
        main.getWindow().getDecorView().findViewsWithText(menuButton, "Menu", View.FIND_VIEWS_WITH_TEXT);
        menuButton.get(0).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.search, 0);
        ActivitySearch search = App.open(ActivitySearch.class, shadowOf(main).getNextStartedActivity());
        settle();
        return search;
    }

    static void type(ActivitySearch search, String query) {
        ((SearchView) search.findViewById(R.id.searchbox)).setQuery(query, false);
        settle();
    }

    /** Picks an item of the popup menu that a row's menu button shows. */
    static void menu(View row, int item) {
        // Each row has its own menu button. Clicking it shows a popup menu, and the latest shown
        // popup is the one acted on.
        row.findViewById(R.id.menu_button).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        settle();
    }

    static long id(String title) {
        for (Song song : App.service.getAllSongs()) {
            if (song.getTitle().equals(title)) return song.getId();
        }
        throw new AssertionError(title);
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The two Miles Davis songs as "title | artist" rows, in the order the song list shows them.
     */
    static final ArrayList<String> MILES_SONGS = new ArrayList<>(Arrays.asList("Blue in Green | Miles Davis", "So What | Miles Davis"));

    @Test
    public void typingListsMatchesNothingShowsEmptyClearingEmpties() throws Exception {
        ActivitySearch search = openSearch();
        type(search, "miles");
        // "miles" matches the artist, so the song list, the album grid and the artist list all
        // fill.
        assertEquals(MILES_SONGS, App.rows(search.songListView));
        assertEquals(Arrays.asList("Kind of Blue | Miles Davis"), App.rows(search.albumGridView));
        assertEquals(Arrays.asList("Miles Davis | 2 songs"), App.rows(search.artistListView));

        type(search, "xyz");
        String empty = search.getString(R.string.empty_list);
        // With no match, each list shows one placeholder row with the empty_list text.
        assertEquals(Arrays.asList(empty), App.rows(search.songListView));
        assertEquals(Arrays.asList(empty), App.rows(search.albumGridView));
        assertEquals(Arrays.asList(empty), App.rows(search.artistListView));
        // The placeholder row spans the grid's width.
        assertEquals(1, search.albumGridView.getNumColumns());

        type(search, "");
        // An empty query clears the lists completely, with no placeholder row.
        assertEquals(Collections.emptyList(), App.rows(search.songListView));
        assertEquals(Collections.emptyList(), App.rows(search.albumGridView));
        assertEquals(Collections.emptyList(), App.rows(search.artistListView));
    }

    @Test
    public void aResultForAQueryTypedOverIsDropped() throws Exception {
        ActivitySearch search = openSearch();
        // Each drawn frame moves the looper clock on 15 ms by default; here only the test moves it.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        SearchView box = search.findViewById(R.id.searchbox);
        box.setQuery("miles", false);
        App.idle(400);   // a timer tick starts the search for "miles"
        App.idle(300);   // its result waits on the looper clock
        box.setQuery("the", false);
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        App.idle(0);     // the "miles" result comes in after the query changed
        // The "miles" result came in after the query changed to "the", so nothing is shown. After
        // settle, only the search for "the" fills the list with the two Beatles songs.
        assertEquals(Collections.emptyList(), App.rows(search.songListView));
        settle();
        assertEquals(Arrays.asList("Hey Jude | The Beatles", "Yellow Submarine | The Beatles"), App.rows(search.songListView));
    }

    @Test
    public void tappingASongPlaysItAnAlbumOrArtistOpensItsSongs() throws Exception {
        ActivitySearch search = openSearch();
        type(search, "miles");
        // Row 1 of the "miles" results is So What.
        search.songListView.getChildAt(1).performClick();
        settle();
        assertEquals(id("So What"), App.service.getCurrentSongId());
        assertTrue(App.service.isPlaying());
        // The queue becomes the whole library.
        assertEquals(4, App.service.getPlayingQueueIds().length);

        search.albumGridView.getChildAt(0).performClick();
        ActivityAlbumSongs album = App.open(ActivityAlbumSongs.class, shadowOf(search).getNextStartedActivity());
        // The album's header ends with the album name, and the album screen lists the same two
        // songs as the search.
        assertTrue(text(album, R.id.header_txt).endsWith("Kind of Blue"));
        assertEquals(MILES_SONGS, App.rows(album.songListView));

        search.artistListView.getChildAt(0).performClick();
        ActivityArtistSongs artist = App.open(ActivityArtistSongs.class, shadowOf(search).getNextStartedActivity());
        assertTrue(text(artist, R.id.header_txt).endsWith("Miles Davis"));
    }

    @Test
    public void songMenuPlaysAddsToANewPlaylistEditsAndDeletes() throws Exception {
        ActivitySearch search = openSearch();
        type(search, "miles");
        menu(search.songListView.getChildAt(1), R.id.play);
        assertEquals(id("So What"), App.service.getCurrentSongId());

        // Add to playlist opens a second popup. make_playlist there shows a name dialog, and
        // "Late" is typed into it and confirmed.
        menu(search.songListView.getChildAt(1), R.id.add_to_playlist);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.make_playlist, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Late");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("So What", App.service.getPlaylistSongs("Late").get(0).getTitle());

        menu(search.songListView.getChildAt(1), R.id.edit_tags);
        Intent edit = shadowOf(search).getNextStartedActivity();
        assertEquals(ActivityEditTags.class.getName(), edit.getComponent().getClassName());
        // The edit screen gets the song id under "sent_song_id". The -1 default makes a missing
        // extra fail the comparison.
        assertEquals(id("So What"), edit.getLongExtra("sent_song_id", -1));

        menu(search.songListView.getChildAt(1), R.id.delete);
        // Answering true grants the delete request. The library drops to three songs, and the
        // search runs again, so only Blue in Green is left in the results.
        MediaLibrary.answerRequest(search, true);
        settle();
        assertEquals(3, App.service.getAllSongs().size());
        assertEquals(Arrays.asList("Blue in Green | Miles Davis"), App.rows(search.songListView));
    }

    /** A media library that refuses every delete, as a device does for a file the app may not remove. */
    public static class RefusingLibrary extends MediaLibraryProvider {
        /**
         * Every delete sent to this provider throws SecurityException.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new SecurityException();
        }
    }

    @Test
    public void aRefusedDeleteKeepsTheSongAndSaysSo() throws Exception {
        ActivitySearch search = openSearch();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // The provider is registered under MediaStore.AUTHORITY, so calls to the media store reach
        // RefusingLibrary.
        Robolectric.buildContentProvider(RefusingLibrary.class).create(info);
        // The delete that runs below Android 11, where no request is asked of the user first.
        search.deleteSongFile(id("So What"));
        settle();
        // The refused delete shows delete_failed_permission_denied, and all four songs remain.
        assertEquals(search.getString(R.string.delete_failed_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(4, App.service.getAllSongs().size());
    }

    @Test
    public void albumMenuPlaysChangesCoverAndRenames() throws Exception {
        ActivitySearch search = openSearch();
        // "blue" matches the album Kind of Blue. Playing it queues just its two songs, Blue in
        // Green and then So What.
        type(search, "blue");
        menu(search.albumGridView.getChildAt(0), R.id.play);
        assertArrayEquals(new long[]{id("Blue in Green"), id("So What")}, App.service.getPlayingQueueIds());
        assertEquals(search.getString(R.string.playing_this_album), ShadowToast.getTextOfLatestToast());

        menu(search.albumGridView.getChildAt(0), R.id.change_cover);
        // Change cover opens the third tag editor with both of the album's songs.
        ActivityEditTags3 cover = App.open(ActivityEditTags3.class, shadowOf(search).getNextStartedActivity());
        assertEquals(2, cover.songs.size());
        assertEquals("Kind of Blue", cover.songs.get(0).getAlbum());

        menu(search.albumGridView.getChildAt(0), R.id.rename);
        ActivityEditTags2 rename = App.open(ActivityEditTags2.class, shadowOf(search).getNextStartedActivity());
        assertEquals(search.getString(R.string.rename_album), text(rename, R.id.header_txt));
        assertEquals("Kind of Blue", text(rename, R.id.song_album));
    }

    @Test
    public void artistMenuRenamesAndDeletesOnlyWhenTheUserAgrees() throws Exception {
        ActivitySearch search = openSearch();
        type(search, "beatles");
        menu(search.artistListView.getChildAt(0), R.id.rename);
        ActivityEditTags2 rename = App.open(ActivityEditTags2.class, shadowOf(search).getNextStartedActivity());
        assertEquals(search.getString(R.string.rename_artist), text(rename, R.id.header_txt));
        assertEquals("The Beatles", text(rename, R.id.song_artist));

        menu(search.artistListView.getChildAt(0), R.id.delete);
        // Answering false declines the request, so the library keeps all four songs. The second
        // delete, answered true, removes both Beatles songs and leaves two.
        MediaLibrary.answerRequest(search, false);
        settle();
        assertEquals(4, App.service.getAllSongs().size());

        menu(search.artistListView.getChildAt(0), R.id.delete);
        MediaLibrary.answerRequest(search, true);
        settle();
        assertEquals(2, App.service.getAllSongs().size());
        // The search runs again over what is left.
        assertEquals(Arrays.asList(search.getString(R.string.empty_list)), App.rows(search.artistListView));
    }

    @Test
    public void longPressOpensMultiSelectOverTheCurrentResults() throws Exception {
        ActivitySearch search = openSearch();
        type(search, "miles");
        // Long-pressing row 1 opens the song multi-select over the current results, with only that
        // row's song, So What, selected.
        search.songListView.getChildAt(1).performLongClick();
        ActivityMultiSelectSearchSongs songs = App.open(ActivityMultiSelectSearchSongs.class, shadowOf(search).getNextStartedActivity());
        assertEquals(MILES_SONGS, App.rows(songs.listView));
        assertEquals(Arrays.asList(id("So What")), songs.selectedIds);

        // Album and artist long presses do the same for their own lists, each with the pressed
        // item selected.
        search.albumGridView.getChildAt(0).performLongClick();
        ActivityMultiSelectSearchAlbums albums = App.open(ActivityMultiSelectSearchAlbums.class, shadowOf(search).getNextStartedActivity());
        assertEquals(Arrays.asList("Kind of Blue | Miles Davis"), App.rows(albums.gridView));
        assertEquals("Kind of Blue", albums.selectedAlbums.get(0).getTitle());

        search.artistListView.getChildAt(0).performLongClick();
        ActivityMultiSelectSearchArtists artists = App.open(ActivityMultiSelectSearchArtists.class, shadowOf(search).getNextStartedActivity());
        assertEquals(Arrays.asList("Miles Davis | 2 songs"), App.rows(artists.listView));
        assertEquals("Miles Davis", artists.selectedItems.get(0).getName());
    }
}
