/*
 * Robolectric tests that open each multi-select screen the way the main screen or an album's song
 * list does, then drive it through row taps, header buttons and popup menu items. launch() writes
 * the samples into a fresh temporary folder and stores the main screen in main; page() and
 * longPress() read that field, so launch() must run first in every test. longPress() checks which
 * screen was started, keeps a copy of its extras in opened and opens it. Results are read from the
 * screen's header and check boxes, from the intent it leaves with (backTo), and from App.service's
 * queue, playlists and library.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;

/**
 * The multi-select screens, opened as the main screen opens them (a long press on a row of one of
 * its pages) and worked through their own rows, header buttons and popup menus. The sample songs
 * (App.writeSamples) have ids 1 Blue in Green, 2 So What (jazz, Miles Davis, Kind of Blue), 3 Hey
 * Jude, 4 Yellow Submarine (rock, The Beatles).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectTest {

    /**
     * Page indices of the main screen's ViewPager, as page() passes them to setCurrentItem and to
     * the adapter's getPageView.
     */
    static final int PLAYLISTS = 0, SONGS = 1, ARTISTS = 2, FOLDERS = 3, ALBUMS = 4, GENRES = 5;

    /**
     * JUnit makes a new empty folder for each test and deletes it afterwards, so no test sees
     * another's songs or files.
     */
    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    /**
     * Set by launch(); page(), longPress() and openAgain() work on this screen, so each test calls
     * launch() before them.
     */
    ActivityMain main;
    /** The extras the last long press sent, before the screen takes them. */
    Bundle opened;

    ActivityMain launch() throws Exception {
        main = App.launch(App.writeSamples(music.getRoot()));
        return main;
    }

    /**
     * The idle after setCurrentItem lets the pager settle before the page's list is read;
     * getChildAt on the result indexes rows now on screen, not adapter positions.
     */
    AbsListView page(int page) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(page);
        App.idle(0);
        return (AbsListView) ((ViewPagerAdapter) pager.getAdapter()).getPageView(page);
    }

    /** Long-presses a shown row of a main page and opens the multi-select screen it starts. */
    <T extends Activity> T longPress(int page, int row, Class<T> screen) {
        // The row index counts visible children, so after a scroll row 0 is the first row shown,
        // not the first song; the class check fails the test when a different screen was started.
        page(page).getChildAt(row).performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        opened = new Bundle(intent.getExtras());
        return App.open(screen, intent);
    }

    /**
     * Each multi-select screen has its own ViewPager whose page 0 holds the selectable list.
     */
    static AbsListView list(Activity screen) {
        return (AbsListView) ((ViewPagerAdapter) ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter()).getPageView(0);
    }

    /**
     * The header reads "N selected" on these screens, e.g. "2 selected" after a second row is
     * ticked.
     */
    static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.header_txt)).getText().toString();
    }

    /**
     * A row counts as selected only while its check box image is VISIBLE; GONE and INVISIBLE both
     * read as unticked.
     */
    static boolean ticked(View row) {
        return row.findViewById(R.id.check_box_img).getVisibility() == View.VISIBLE;
    }

    /** Clicks the header view with this text (the layouts' Back and Menu buttons). */
    static void clickText(Activity screen, String text) {
        // FIND_VIEWS_WITH_TEXT matches by case-insensitive substring, so the first view whose text
        // contains the words is clicked; performClick returns false when no click listener is set,
        // and the assertion fails on that.
        ArrayList<View> views = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(views.get(0).performClick());
    }

    /** Opens the screen's menu and picks an item of the popup it shows. */
    static void menu(Activity screen, int item) {
        clickText(screen, "Menu");
        // Runs the chosen item's handler as a tap would; the idle lets work the handler posts
        // finish before the test checks results.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        App.idle(0);
    }

    /** The intent the screen left with: back to the main screen with its scroll position. */
    static Intent backToMain(Activity screen, String extra) {
        return backTo(screen, ActivityMain.class, extra);
    }

    /**
     * The screen must be finishing and have started its opener with an "intent_extra" that names
     * the screen, e.g. "multiselect_albums"; the intent is returned so a test can hand it back to
     * the opener.
     */
    static Intent backTo(Activity screen, Class<? extends Activity> opener, String extra) {
        assertTrue(screen.isFinishing());
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(opener.getName(), back.getComponent().getClassName());
        assertEquals(extra, back.getStringExtra("intent_extra"));
        return back;
    }

    /**
     * Boxed list so it compares by equals, in order, with a playlist's getSongIds().
     */
    static ArrayList<Long> ids(long... ids) {
        ArrayList<Long> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id);
        }
        return list;
    }

    /**
     * Ids of the service's playable songs, in the service's order.
     */
    static ArrayList<Long> libraryIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (Song song : App.service.getPlayableSongs()) {
            ids.add(song.getId());
        }
        return ids;
    }

    @Test
    public void songsTickByTapCountInTitleAndBackKeepsTheScroll() throws Exception {
        // Twelve more songs titled Track A to Track L ('A' + i), track numbers 1 to 12, make
        // sixteen in all, enough rows to scroll to position 5.
        for (int i = 0; i < 12; i++) {
            TestAudio.write(new File(music.getRoot(), "more/song" + i + ".mp3"), 1000, "Track " + (char) ('A' + i), "Band", "Tracks", "Pop", "2000", "" + (i + 1));
        }
        launch();
        AbsListView songs = page(SONGS);
        // First visible row becomes position 5, its top 7 px above the list's top; the long press
        // then hits that row and sends 5 and -7 as tmp1 and tmp2.
        songs.setSelectionFromTop(5, -7);
        App.idle(0);
        ActivityMultiSelect screen = longPress(SONGS, 0, ActivityMultiSelect.class);
        assertEquals(5, opened.getInt("tmp1"));
        assertEquals(-7, opened.getInt("tmp2"));
        // Here the service connects before the screen's first layout, which drops the scroll the
        // screen sets from tmp1/tmp2; the user's scroll stands in for it.
        AbsListView rows = list(screen);
        rows.setSelectionFromTop(5, -7);
        App.idle(0);
        // The long-pressed song arrives already ticked, so the count starts at 1 before any tap.
        assertEquals("1 selected", title(screen));
        assertTrue(ticked(rows.getChildAt(0)));
        assertFalse(ticked(rows.getChildAt(1)));

        // A tap toggles one row: ticking the second row gives 2, tapping it again gives 1.
        rows.getChildAt(1).performClick();
        assertTrue(ticked(rows.getChildAt(1)));
        assertEquals("2 selected", title(screen));
        rows.getChildAt(1).performClick();
        assertFalse(ticked(rows.getChildAt(1)));
        assertEquals("1 selected", title(screen));

        clickText(screen, "Back");
        Intent back = backToMain(screen, "multiselect");
        // The main list goes back to the top, so the 5 and -7 checked after openAgain can only
        // come from the intent the screen returned.
        songs.setSelection(0);
        App.idle(0);
        openAgain(main, back);
        assertEquals(5, songs.getFirstVisiblePosition());
        assertEquals(-7, songs.getChildAt(0).getTop());
    }

    @Test
    public void albumSongsTapTicksTheTappedSong() throws Exception {
        launch();
        // Albums row 1 is Kind of Blue (list order Hey Jude, Kind of Blue, Revolver), whose songs
        // are ids 1 and 2.
        page(ALBUMS).getChildAt(1).performClick();
        ActivityAlbumSongs album = App.open(ActivityAlbumSongs.class, shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList("Blue in Green | Miles Davis", "So What | Miles Davis"), App.rows(list(album)));
        // Long-pressing So What (id 2) ticks it; tapping Blue in Green (id 1) next makes two.
        list(album).getChildAt(1).performLongClick();
        ActivityMultiSelectAlbumSongs screen = App.open(ActivityMultiSelectAlbumSongs.class, shadowOf(album).getNextStartedActivity());
        AbsListView rows = list(screen);
        assertFalse(ticked(rows.getChildAt(0)));
        assertTrue(ticked(rows.getChildAt(1)));
        rows.getChildAt(0).performClick();
        assertTrue(ticked(rows.getChildAt(0)));
        assertEquals("2 selected", title(screen));
        menu(screen, R.id.add_selected_to_queue);
        // Indices 2 and 3 hold 1 then 2, so the two songs follow the two entries already queued,
        // in list order and not in the order they were ticked.
        assertArrayEquals(new long[]{1, 2}, Arrays.copyOfRange(App.service.getPlayingQueueIds(), 2, 4));
        backTo(screen, ActivityAlbumSongs.class, "multiselect_album_songs");
    }

    @Test
    public void albumsPlaySelectedPlaysTheirSongsAsTheQueue() throws Exception {
        launch();
        // Row 0, Hey Jude (song 3), is ticked by the long press; tapping row 1 adds Kind of Blue
        // (songs 1 and 2), while Revolver (song 4) stays out.
        ActivityMultiSelectAlbums screen = longPress(ALBUMS, 0, ActivityMultiSelectAlbums.class);
        assertEquals(Arrays.asList("Hey Jude | The Beatles", "Kind of Blue | Miles Davis", "Revolver | The Beatles"), App.rows(list(screen)));
        list(screen).getChildAt(1).performClick();
        assertEquals("2 selected", title(screen));
        menu(screen, R.id.play_selected);
        // The queue follows album list order, 3 then 1 and 2, so song 3 plays first.
        assertEquals(3, App.service.getCurrentSongId());
        assertArrayEquals(new long[]{3, 1, 2}, App.service.getOriginalQueueIds());
        assertEquals(screen.getString(R.string.playing_selected_albums), ShadowToast.getTextOfLatestToast());
        backToMain(screen, "multiselect_albums");
    }

    @Test
    public void artistsPlayNextPutsTheirSongsAfterTheCurrentOne() throws Exception {
        launch();
        // Hey Jude (id 3) plays before the screen opens, so there is a current song to insert
        // after.
        App.service.playSong(3);
        App.idle(0);
        ActivityMultiSelectArtists screen = longPress(ARTISTS, 0, ActivityMultiSelectArtists.class);
        assertEquals("1 selected", title(screen));
        assertTrue(ticked(list(screen).getChildAt(0)));
        menu(screen, R.id.play_selected_next);
        long[] queue = App.service.getPlayingQueueIds();
        int at = -1;
        // Takes the last index holding 3; the two entries right after it must be Miles Davis's
        // songs 1 and 2, as artists row 0 is Miles Davis.
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] == 3) {
                at = i;
            }
        }
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(queue[at + 1], queue[at + 2]));
        assertEquals(screen.getString(R.string.added_to_queue_next), ShadowToast.getTextOfLatestToast());
        backToMain(screen, "multiselect_artists");
    }

    @Test
    public void genresAddToQueuePutsTheirSongsLast() throws Exception {
        launch();
        App.service.playSong(1);
        App.idle(0);
        // Genres row 1 is Rock (songs 3 and 4), ticked by the long press.
        ActivityMultiSelectGenres screen = longPress(GENRES, 1, ActivityMultiSelectGenres.class);
        assertEquals(Arrays.asList("Jazz | 2 songs", "Rock | 2 songs"), App.rows(list(screen)));
        assertTrue(ticked(list(screen).getChildAt(1)));
        menu(screen, R.id.add_selected_to_queue);
        long[] queue = App.service.getPlayingQueueIds();
        // A length of 4 with 3 and 4 at the end shows the Rock songs were appended after the two
        // entries already queued.
        assertEquals(4, queue.length);
        assertEquals(Arrays.asList(3L, 4L), Arrays.asList(queue[2], queue[3]));
        backToMain(screen, "multiselect_genres");
    }

    @Test
    public void foldersAddToAnExistingPlaylistAndShare() throws Exception {
        launch();
        // "Mine" starts with song 1; the folder's songs are checked to land after it.
        App.service.createPlaylistWithSongs(ids(1), "Mine");
        ActivityMultiSelectFolders screen = longPress(FOLDERS, 1, ActivityMultiSelectFolders.class);
        assertEquals(Arrays.asList("jazz | 2 songs", "rock | 2 songs"), App.rows(list(screen)));
        assertEquals("1 selected", title(screen));
        menu(screen, R.id.add_selected_to_playlist);
        // The second popup lists existing playlists; item id 0 is the first, "Mine", and adding
        // folder rock (3, 4) gives 1, 3, 4.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        assertEquals(ids(1, 3, 4), App.service.getPlaylists().get(0).getSongIds());
        backToMain(screen, "multiselect_folders");

        screen = longPress(FOLDERS, 0, ActivityMultiSelectFolders.class);
        menu(screen, R.id.share_selected);
        // The chooser is taken before backToMain reads the next started intent, because
        // getNextStartedActivity returns started intents one at a time in start order.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        backToMain(screen, "multiselect_folders");
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Folder jazz shares one stream URI per song, ids 1 and 2, in order.
        assertEquals(Arrays.asList(uri(1), uri(2)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    static Uri uri(long id) {
        // MediaStore's external audio URI with the id appended as the last path segment.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Test
    public void songsAddToANewPlaylistNamedInTheDialog() throws Exception {
        launch();
        // Songs sort by title: Blue in Green 1, Hey Jude 3, So What 2, Yellow Submarine 4;
        // long-pressing row 1 and tapping row 3 selects 3 and 4.
        ActivityMultiSelect screen = longPress(SONGS, 1, ActivityMultiSelect.class);
        list(screen).getChildAt(3).performClick();
        menu(screen, R.id.add_selected_to_playlist);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.make_playlist, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(" Road ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(0);
        assertEquals("Road", App.service.getPlaylists().get(0).getName());
        assertEquals(ids(3, 4), App.service.getPlaylists().get(0).getSongIds());
        backToMain(screen, "multiselect");
    }

    @Test
    public void albumsDeleteThroughTheSystemRequest() throws Exception {
        launch();
        // Kind of Blue (songs 1 and 2) goes to the system delete request; the screen stays open
        // until the request is answered.
        ActivityMultiSelectAlbums screen = longPress(ALBUMS, 1, ActivityMultiSelectAlbums.class);
        menu(screen, R.id.delete_selected);
        assertFalse(screen.isFinishing());
        // Answering yes deletes the rows in the provider and returns RESULT_OK, after which only
        // songs 3 and 4 are left.
        MediaLibrary.answerRequest(screen, true);
        App.idle(0);
        assertEquals(ids(3, 4), libraryIds());
        assertEquals(screen.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
        backToMain(screen, "multiselect_albums");
    }

    @Test
    public void playlistsDeleteTheSelectedPlaylistsAfterTheConfirmDialog() throws Exception {
        launch();
        App.service.createPlaylistWithSongs(ids(1), "One");
        App.service.createPlaylistWithSongs(ids(2), "Two");
        // Lets the two new playlists reach the playlists page before the long press picks its row
        // 0, "One".
        App.idle(0);
        ActivityMultiSelectPlaylists screen = longPress(PLAYLISTS, 0, ActivityMultiSelectPlaylists.class);
        assertEquals(Arrays.asList("One | 1 song", "Two | 1 song"), App.rows(list(screen)));
        menu(screen, R.id.delete_selected);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(0);
        assertEquals(1, App.service.getPlaylists().size());
        assertEquals("Two", App.service.getPlaylists().get(0).getName());
        // Deleting a playlist leaves all four songs in the library.
        assertEquals(4, libraryIds().size());
        backToMain(screen, "multiselect_playlists");
    }

    @Test
    public void clearingTheSelectionReturnsAndAnEmptySelectionOnlyTellsSo() throws Exception {
        launch();
        long[] queue = App.service.getPlayingQueueIds();
        ActivityMultiSelect screen = longPress(SONGS, 0, ActivityMultiSelect.class);
        // Tapping the only ticked row leaves nothing selected, and the screen finishes at once,
        // back to the main screen.
        list(screen).getChildAt(0).performClick();
        assertFalse(ticked(list(screen).getChildAt(0)));
        assertEquals("0 selected", title(screen));
        backToMain(screen, "multiselect");
        // The menu still works on the finishing screen: with no selection it only shows a toast,
        // starts nothing, leaves the queue as it was and keeps the current song id at -1.
        menu(screen, R.id.play_selected);
        assertEquals(screen.getString(R.string.no_song_selected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertArrayEquals(queue, App.service.getPlayingQueueIds());
        assertEquals(-1, App.service.getCurrentSongId());
    }

    /** A screen opened again comes to the front with the new intent. */
    static void openAgain(Activity screen, Intent intent) {
        // Pause, new intent, resume: the order Android uses when an activity that is already open
        // gets an intent again; the idle lets the screen finish handling it.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnNewIntent(screen, intent);
        instrumentation.callActivityOnResume(screen);
        App.idle(0);
    }

    @Test
    public void aSongPressedAgainIsSelectedOnceAndOneTapClearsIt() throws Exception {
        launch();
        ActivityMultiSelect screen = longPress(SONGS, 0, ActivityMultiSelect.class);
        // The same song's extras arrive a second time; the count stays 1 rather than 2, and one
        // tap brings it to 0.
        openAgain(screen, new Intent(screen, ActivityMultiSelect.class).putExtras(opened));
        assertEquals("1 selected", title(screen));
        list(screen).getChildAt(0).performClick();
        assertEquals("0 selected", title(screen));
    }

    @Test
    public void aSongWithoutAGenreLeavesTheOtherGenresListed() throws Exception {
        launch();
        for (Song song : App.service.getPlayableSongs()) {
            if (song.getTitle().equals("Hey Jude")) {
                // Clears the genre on the service's own Song object, so the genres screen reads it
                // without a rescan.
                song.setGenre(null);
            }
        }
        ActivityMultiSelectGenres screen = longPress(GENRES, 0, ActivityMultiSelectGenres.class);
        // The song with no genre gets no row of its own; Rock counts only Yellow Submarine.
        assertEquals(Arrays.asList("Jazz | 2 songs", "Rock | 1 song"), App.rows(list(screen)));
    }
}
