/*
 * Drives the app's main screen under Robolectric. Each test writes sample audio into a temporary
 * folder, launches ActivityMain over it, then clicks rows, row menus, the header menu and dialogs.
 * It checks both what the six ViewPager pages list and what App.service reports. The helpers share
 * the field main, so launch (or a test's own App.launch) must run before any page, row or text
 * lookup. Popups and dialogs are read through Robolectric's latest-popup and latest-dialog
 * shadows, so each step acts on whatever the screen showed most recently; App.idle runs the main
 * looper so queued work lands before assertions.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;

/** Jobs of the main screen's lists: tabs, sorting, playing from a list and the row menus. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Page indexes in the pager, in the order the tab titles are asserted. FOLDERS is also the
     * value stored as start_screen in the first test.
     */
    static final int PLAYLISTS = 0, SONGS = 1, ARTISTS = 2, FOLDERS = 3, ALBUMS = 4, GENRES = 5;

    /**
     * A fresh folder for each test. The library is loaded from what App.writeSamples puts there,
     * so no test sees another test's files.
     */
    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    /**
     * Set by launch or by a test that launches by hand; every instance helper reads it.
     */
    ActivityMain main;

    void launch() throws Exception {
        // writeSamples returns the folder it wrote to, and App.launch uses that folder as the
        // music root.
        main = App.launch(App.writeSamples(music.getRoot()));
    }

    static AbsListView page(ActivityMain main, int i) {
        // The page's list comes from ViewPagerAdapter by index, so any of the six pages can be
        // read whatever the current tab is; the first test reads them all while FOLDERS is shown.
        ViewPager pager = main.findViewById(R.id.viewpager);
        return (AbsListView) ((ViewPagerAdapter) pager.getAdapter()).getPageView(i);
    }

    AbsListView page(int i) {
        return page(main, i);
    }

    /** The laid-out row of a page whose texts start with the given text. */
    View row(int page, String text) {
        AbsListView list = page(page);
        // Only children currently laid out in the list are searched, not the adapter's whole data.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching on the start of the joined texts lets a caller give just the title: "Hey
            // Jude" matches "Hey Jude | The Beatles". The first match in layout order wins, so on
            // the albums page "Hey Jude" finds the album row.
            if (App.texts(list.getChildAt(i)).startsWith(text)) {
                return list.getChildAt(i);
            }
        }
        // The message lists every row text, so a mistyped label shows at once in the test output.
        throw new AssertionError("no row " + text + " in " + App.rows(list));
    }

    /** Opens the row's menu (its menu button names the handler) and picks an item. */
    void rowMenu(int page, String text, int itemId) {
        // Each row has its own menu button; clicking it shows a popup that pick then reads as the
        // latest one.
        row(page, text).findViewById(R.id.menu_button).performClick();
        pick(itemId);
    }

    /** Picks an item of the popup menu the screen showed last, as its listener gets it. */
    static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The screen's listener is invoked directly with the item found by id, the same object its
        // handler gets for a real choice. Ids assigned while building the menu, such as 0 for the
        // first playlist in the add-to-playlist tests, are found the same way.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        // An idle of zero runs only work already due, so effects the choice posts at once are
        // visible to the next assertion.
        App.idle(0);
    }

    /** The header's "Menu" text names menuButtonClicked. */
    static PopupMenu openMainMenu(ActivityMain main) {
        ViewGroup header = main.findViewById(R.id.header);
        // The menu button is taken as the header's last child; a view added after it in the header
        // layout would make this click something else.
        header.getChildAt(header.getChildCount() - 1).performClick();
        // Returning the latest popup lets callers inspect its items, as the sort test does with
        // findItem.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static AlertDialog dialog() {
        // The latest dialog is cast to the AppCompat AlertDialog, so every dialog the tests touch
        // must be of that type.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        // The 100 ms idle lets the button's handler and any posted list refresh run before the
        // caller checks the pages.
        App.idle(100);
    }

    /**
     * The create, make-playlist and rename dialogs all take the name in edit_text, so one helper
     * serves them all.
     */
    static void typeAndOk(String text) {
        ((TextView) dialog().findViewById(R.id.edit_text)).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Runs the main looper until the condition holds (the bottom bar follows a 200 ms timer). */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        // At most 60 rounds of 50 ms, about 3 s of looper time. It returns without failing if the
        // condition never holds, leaving the assertions that follow to report it.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            App.idle(50);
        }
    }

    static long id(String title) {
        // Ids are looked up among the service's playable songs by exact title, so they are known
        // only once the library has loaded. An unknown title fails with the title as message.
        for (Song song : App.service.getPlayableSongs()) {
            if (song.getTitle().equals(title)) {
                return song.getId();
            }
        }
        throw new AssertionError(title);
    }

    static Uri uri(String title) {
        // The external audio content URI with the song id appended, the form the share and
        // ringtone checks compare against.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id(title));
    }

    static ArrayList<Long> ids(ArrayList<Song> songs) {
        // Playlist contents are compared as id lists made by the service's own conversion.
        return App.service.toSongIds(songs);
    }

    Intent started() {
        // Each call takes the next started activity off the shadow's queue, so it is read once per
        // action that starts one.
        return shadowOf(main).getNextStartedActivity();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsListTheLibraryFromTheChosenStartPage() throws Exception {
        // The start page is stored before launch so the activity reads it while building the
        // pager. commit writes synchronously, so the value is there when launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_settings", Context.MODE_PRIVATE).edit().putInt("start_screen", FOLDERS).commit();
        launch();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Tab titles are compared in lower case, so the check holds whatever letter case the tab
        // layout shows.
        assertEquals("Playlists Songs Artists Folders Albums Genres".toLowerCase(), (tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " "
                + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText() + " " + tabs.getTabAt(4).getText() + " " + tabs.getTabAt(5).getText()).toLowerCase());
        assertEquals(FOLDERS, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        // With no playlists, the page shows a single row holding the empty_list string.
        assertEquals(Arrays.asList(main.getString(R.string.empty_list)), App.rows(page(PLAYLISTS)));
        // The sample library has two Miles Davis songs in jazz and two Beatles songs in rock. The
        // songs page lists them by title, A to Z.
        assertEquals(Arrays.asList("Blue in Green | Miles Davis", "Hey Jude | The Beatles", "So What | Miles Davis", "Yellow Submarine | The Beatles"), App.rows(page(SONGS)));
        assertEquals(Arrays.asList("Miles Davis | 2 songs", "The Beatles | 2 songs"), App.rows(page(ARTISTS)));
        assertEquals(Arrays.asList("jazz | 2 songs", "rock | 2 songs"), App.rows(page(FOLDERS)));
        // Hey Jude is both a song title and an album title, which row() relies on when it is given
        // a page.
        assertEquals(Arrays.asList("Hey Jude | The Beatles", "Kind of Blue | Miles Davis", "Revolver | The Beatles"), App.rows(page(ALBUMS)));
        assertEquals(Arrays.asList("Jazz | 2 songs", "Rock | 2 songs"), App.rows(page(GENRES)));
    }

    @Test
    public void sortChooserResortsTheSongs() throws Exception {
        App.writeSamples(music.getRoot());
        // Moving so_what.mp3's modification time 86400000 ms, one day, ahead makes it the newest
        // file, so the date sort puts it first.
        new File(music.getRoot(), "jazz/so_what.mp3").setLastModified(System.currentTimeMillis() + 86400000L);
        main = App.launch(music.getRoot());
        // The playlists page has no sort dialog, so its menu has no sort item.
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(PLAYLISTS);
        assertNull(openMainMenu(main).getMenu().findItem(R.id.sort));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(SONGS);
        openMainMenu(main);
        pick(R.id.sort);
        RadioGroup chooser = dialog().findViewById(R.id.sort_songs_chooser);
        // Name sort is checked when the dialog first opens.
        assertEquals(R.id.name, chooser.getCheckedRadioButtonId());
        ((RadioButton) dialog().findViewById(R.id.date)).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        // The service keeps the chosen order as the string "date".
        assertEquals("date", App.service.getSongsSortOrder());
        assertEquals(Arrays.asList("So What | Miles Davis", "Blue in Green | Miles Davis", "Hey Jude | The Beatles", "Yellow Submarine | The Beatles"), App.rows(page(SONGS)));
        openMainMenu(main);
        pick(R.id.sort);
        ((RadioButton) dialog().findViewById(R.id.artist)).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        // Artist order puts Miles Davis before The Beatles, and titles within each artist stay A
        // to Z.
        assertEquals(Arrays.asList("Blue in Green | Miles Davis", "So What | Miles Davis", "Hey Jude | The Beatles", "Yellow Submarine | The Beatles"), App.rows(page(SONGS)));
    }

    @Test
    public void sortChoosersOfTheOtherPages() throws Exception {
        App.writeSamples(music.getRoot());
        // A fifth Beatles file makes the counts differ, 3 against 2, so count sorts give an order
        // unlike the name order.
        TestAudio.write(new File(music.getRoot(), "rock/help.mp3"), 3000, "Help", "The Beatles", "Help", "Rock", "1965", "1");
        main = App.launch(music.getRoot());
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Pairs of a page and the radio button to pick on it; the genres page is sorted by its
        // albums count.
        int[][] choices = {{ARTISTS, R.id.songs_count}, {FOLDERS, R.id.songs_count}, {ALBUMS, R.id.songs_count}, {GENRES, R.id.albums_count}};
        for (int[] choice : choices) {
            pager.setCurrentItem(choice[0]);
            openMainMenu(main);
            pick(R.id.sort);
            ((RadioButton) dialog().findViewById(choice[1])).setChecked(true);
            press(AlertDialog.BUTTON_POSITIVE);
        }
        // Count sorts put the larger group first: The Beatles with 3 songs, then Miles Davis with
        // 2.
        assertEquals(Arrays.asList("The Beatles | 3 songs", "Miles Davis | 2 songs"), App.rows(page(ARTISTS)));
        assertEquals(Arrays.asList("rock | 3 songs", "jazz | 2 songs"), App.rows(page(FOLDERS)));
        // Only the first album is checked: Kind of Blue holds 2 songs, while each Beatles album
        // holds 1.
        assertEquals("Kind of Blue | Miles Davis", App.rows(page(ALBUMS)).get(0));
        // Rock has three albums (Hey Jude, Revolver, Help) and Jazz one, so Rock comes first.
        assertEquals(Arrays.asList("Rock | 3 songs", "Jazz | 2 songs"), App.rows(page(GENRES)));
    }

    @Test
    public void tappingASongPlaysItAndTheBottomBarFollows() throws Exception {
        launch();
        // Tapping a song row plays it with the whole songs list as the queue, hence the queue
        // length of 4 below.
        row(SONGS, "Hey Jude").performClick();
        // Waits for both the activity's playing flag and the bottom bar's title, since the bar
        // changes on its timer after the service starts.
        waitFor(() -> main.playing && "Hey Jude".equals(text(R.id.song_name)));
        assertEquals(id("Hey Jude"), App.service.getCurrentSongId());
        assertTrue(App.service.isPlaying());
        assertEquals(4, App.service.getPlayingQueueIds().length);
        assertEquals("Hey Jude", text(R.id.song_name));
        assertEquals("The Beatles", text(R.id.artist_name));
        main.findViewById(R.id.play_pause).performClick();
        waitFor(() -> !main.playing);
        assertFalse(App.service.isPlaying());
        main.findViewById(R.id.play_pause).performClick();
        waitFor(() -> main.playing);
        assertTrue(App.service.isPlaying());
        // Shuffle leaves playback running and sets repeat mode 3, the mode the service test shows
        // shuffling the queue.
        main.findViewById(R.id.shuffle_button).performClick();
        App.idle(300);
        assertTrue(App.service.isPlaying());
        assertEquals(3, App.service.getRepeatMode());
        assertEquals(main.getString(R.string.shuffling_this_list), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void songMenuQueuesSharesShowsDetailsAndEditsTags() throws Exception {
        launch();
        row(SONGS, "Hey Jude").performClick();
        // Playing a song first gives the queue a current index for play next to insert after.
        App.idle(300);
        rowMenu(SONGS, "So What", R.id.play_next);
        long[] queue = App.service.getPlayingQueueIds();
        // Play next puts the song directly after the current queue index.
        assertEquals(id("So What"), queue[App.service.getCurrentQueueIndex() + 1]);
        rowMenu(SONGS, "Blue in Green", R.id.add_to_queue);
        queue = App.service.getPlayingQueueIds();
        // Add to queue appends at the end.
        assertEquals(id("Blue in Green"), queue[queue.length - 1]);

        rowMenu(SONGS, "So What", R.id.share);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does, and the
        // song's content URI is its stream.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri("So What"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        rowMenu(SONGS, "So What", R.id.details);
        assertEquals("So What", ((TextView) dialog().findViewById(R.id.name)).getText().toString());
        // So What is three seconds long, shown as hours, minutes and seconds: 00:00:03.
        assertEquals("00:00:03", ((TextView) dialog().findViewById(R.id.dur)).getText().toString());
        assertEquals(new File(music.getRoot(), "jazz/so_what.mp3").getPath(), ((TextView) dialog().findViewById(R.id.file_path)).getText().toString());

        rowMenu(SONGS, "So What", R.id.edit_tags);
        Intent edit = started();
        assertEquals(ActivityEditTags.class.getName(), edit.getComponent().getClassName());
        // The tag editor receives the song as the long extra sent_song_id.
        assertEquals(id("So What"), edit.getLongExtra("sent_song_id", 0));
    }

    @Test
    public void songMenuAddsToAPlaylistOrANewOne() throws Exception {
        launch();
        App.service.createPlaylist("Road");
        // A playlist created straight on the service needs an idle before the screen's menus and
        // lists see it.
        App.idle(100);
        rowMenu(SONGS, "So What", R.id.add_to_playlist);
        // The picker's item ids follow the menu order, so id 0 is the first playlist listed.
        assertEquals("Road", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(0).getTitle().toString());
        pick(0);
        assertEquals(Arrays.asList(id("So What")), ids(App.service.getPlaylistSongs("Road")));
        rowMenu(SONGS, "Hey Jude", R.id.add_to_playlist);
        // make_playlist opens the name dialog, and the playlist made from it receives the song.
        pick(R.id.make_playlist);
        typeAndOk("Mix");
        assertEquals(Arrays.asList(id("Hey Jude")), ids(App.service.getPlaylistSongs("Mix")));
        // Playlists list A to Z, with "1 song" in the singular.
        assertEquals(Arrays.asList("Mix | 1 song", "Road | 1 song"), App.rows(page(PLAYLISTS)));
    }

    /** The menu lists the playlists by name; the one picked is the one that gets the songs. */
    @Test
    public void addToPlaylistAddsToThePlaylistPicked() throws Exception {
        launch();
        App.service.createPlaylist("Zeta");
        App.service.createPlaylist("Alpha");
        App.idle(100);
        rowMenu(SONGS, "So What", R.id.add_to_playlist);
        assertEquals("Alpha", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(0).getTitle().toString());
        pick(0);
        // Adding a folder row adds all its songs in the folder's order, after So What.
        rowMenu(FOLDERS, "rock", R.id.add_to_playlist);
        pick(0);
        assertEquals(Arrays.asList(id("So What"), id("Hey Jude"), id("Yellow Submarine")), ids(App.service.getPlaylistSongs("Alpha")));
        assertEquals(0, App.service.getPlaylistSongs("Zeta").size());
    }

    /** Play next of a list that holds the current song puts the rest right after it, in order. */
    @Test
    public void playNextKeepsTheListsOrderAfterTheCurrentSong() throws Exception {
        launch();
        // Mix holds Yellow Submarine, Hey Jude and Blue in Green, in that order; Hey Jude is made
        // current next.
        App.service.createPlaylistWithSongs(new ArrayList<>(Arrays.asList(id("Yellow Submarine"), id("Hey Jude"), id("Blue in Green"))), "Mix");
        App.idle(100);
        row(SONGS, "Hey Jude").performClick();
        App.idle(300);
        rowMenu(PLAYLISTS, "Mix", R.id.play_next);
        // The queue was the four songs A to Z with Hey Jude current. Play next takes Mix's other
        // songs out of their old places and puts them after Hey Jude in Mix's order. Blue in Green
        // moves from before Hey Jude to after Yellow Submarine, and So What ends up last.
        assertEquals(Arrays.asList(id("Hey Jude"), id("Yellow Submarine"), id("Blue in Green"), id("So What")),
                Arrays.stream(App.service.getPlayingQueueIds()).boxed().collect(Collectors.toList()));
    }

    /** Deleting every song of the queue refills it from the songs that remain. */
    @Test
    public void deletingTheWholeQueueLeavesNoDeletedSongCurrent() throws Exception {
        launch();
        // Playing the Hey Jude album makes that single song the whole queue.
        rowMenu(ALBUMS, "Hey Jude", R.id.play);
        long deleted = id("Hey Jude");
        // On the songs page, "Hey Jude" matches the song row.
        rowMenu(SONGS, "Hey Jude", R.id.delete);
        // The deletion waits on a request, which is answered here with consent.
        MediaLibrary.answerRequest(main, true);
        App.idle(100);
        long[] queue = App.service.getPlayingQueueIds();
        // The refilled queue holds the three songs that remain.
        assertEquals(3, queue.length);
        assertFalse(Arrays.stream(queue).anyMatch(id -> id == deleted));
        assertTrue(Arrays.stream(queue).anyMatch(id -> id == App.service.getCurrentSongId()));
    }

    @Test
    public void ringtoneIsSetOnlyWithTheWriteSettingsGrant() throws Exception {
        launch();
        AppOpsManager appOps = (AppOpsManager) main.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored, the ringtone item must open this package's grant
        // screen and set nothing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ERRORED);
        rowMenu(SONGS, "Hey Jude", R.id.set_ringtone);
        Intent grant = started();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals("package:" + main.getPackageName(), grant.getDataString());
        assertEquals(main.getString(R.string.write_settings_permission_required), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));

        // Once the op is allowed, the same item sets the song's content URI as the default
        // ringtone.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ALLOWED);
        rowMenu(SONGS, "Hey Jude", R.id.set_ringtone);
        assertEquals(uri("Hey Jude"), RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
        assertEquals(main.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createPlaylistRefusesAnEmptyName() throws Exception {
        launch();
        main.findViewById(R.id.create_playlist_button).performClick();
        // A name of only spaces is refused with a toast, and no playlist is made.
        typeAndOk("   ");
        assertEquals(main.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, App.service.getPlaylists().size());
        main.findViewById(R.id.create_playlist_button).performClick();
        // Spaces around a name are trimmed to "Road", and a new playlist shows "0 songs".
        typeAndOk(" Road ");
        assertEquals(Arrays.asList("Road | 0 songs"), App.rows(page(PLAYLISTS)));
    }

    @Test
    public void albumMenuPlaysRenamesAndDeletes() throws Exception {
        launch();
        // Playing an album queues its two songs with the first by title current and the album name
        // as the queue title.
        rowMenu(ALBUMS, "Kind of Blue", R.id.play);
        assertEquals(id("Blue in Green"), App.service.getCurrentSongId());
        assertEquals("Kind of Blue", App.service.getQueueTitle());
        assertEquals(2, App.service.getPlayingQueueIds().length);
        assertEquals(main.getString(R.string.playing_this_album), ShadowToast.getTextOfLatestToast());

        rowMenu(ALBUMS, "Kind of Blue", R.id.rename);
        Intent rename = started();
        assertEquals(ActivityEditTags2.class.getName(), rename.getComponent().getClassName());
        assertEquals("rename_album", rename.getStringExtra("edit_type"));
        // After the rename item, the service's queue snapshot holds the album's songs, Blue in
        // Green then So What.
        assertEquals(Arrays.asList(id("Blue in Green"), id("So What")), ids(App.service.getQueueSnapshotSongs()));

        rowMenu(ALBUMS, "Kind of Blue", R.id.delete);
        MediaLibrary.answerRequest(main, true);
        App.idle(100);
        // Deleting the album removes both of its songs, so the songs page loses them as well.
        assertEquals(Arrays.asList("Hey Jude | The Beatles", "Revolver | The Beatles"), App.rows(page(ALBUMS)));
        assertEquals(Arrays.asList("Hey Jude | The Beatles", "Yellow Submarine | The Beatles"), App.rows(page(SONGS)));
    }

    @Test
    public void artistGenreAndFolderMenus() throws Exception {
        launch();
        row(SONGS, "Hey Jude").performClick();
        App.idle(300);
        // Play next on an artist puts that artist's songs right after the current one, in title
        // order.
        rowMenu(ARTISTS, "Miles Davis", R.id.play_next);
        long[] queue = App.service.getPlayingQueueIds();
        int current = App.service.getCurrentQueueIndex();
        assertEquals(Arrays.asList(id("Blue in Green"), id("So What")), Arrays.asList(queue[current + 1], queue[current + 2]));
        rowMenu(ARTISTS, "The Beatles", R.id.rename);
        assertEquals("rename_artist", started().getStringExtra("edit_type"));

        rowMenu(GENRES, "Jazz", R.id.play);
        assertEquals(id("Blue in Green"), App.service.getCurrentSongId());
        // Playing a genre uses the genre name as the queue title.
        assertEquals("Jazz", App.service.getQueueTitle());
        rowMenu(GENRES, "Rock", R.id.add_to_queue);
        queue = App.service.getPlayingQueueIds();
        // Rock's two songs added to the two-song Jazz queue make four.
        assertEquals(4, queue.length);
        rowMenu(GENRES, "Rock", R.id.rename);
        assertEquals("rename_genre", started().getStringExtra("edit_type"));

        rowMenu(FOLDERS, "rock", R.id.share);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // A folder shares all its songs at once with ACTION_SEND_MULTIPLE and a list of their
        // content URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(uri("Hey Jude"), uri("Yellow Submarine")), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        rowMenu(FOLDERS, "rock", R.id.add_to_playlist);
        pick(R.id.make_playlist);
        typeAndOk("Rock list");
        assertEquals(Arrays.asList(id("Hey Jude"), id("Yellow Submarine")), ids(App.service.getPlaylistSongs("Rock list")));
    }

    @Test
    public void playlistMenuPlaysRenamesAndDeletes() throws Exception {
        launch();
        App.service.createPlaylist("Empty");
        App.service.createPlaylistWithSongs(new ArrayList<>(Arrays.asList(id("So What"), id("Hey Jude"))), "Mix");
        App.idle(100);
        rowMenu(PLAYLISTS, "Empty", R.id.play);
        assertEquals(main.getString(R.string.empty_list), ShadowToast.getTextOfLatestToast());
        // Playing an empty playlist shows the empty_list toast and leaves no song current,
        // reported as -1.
        assertEquals(-1, App.service.getCurrentSongId());

        rowMenu(PLAYLISTS, "Mix", R.id.play);
        assertEquals(id("So What"), App.service.getCurrentSongId());
        assertEquals("Mix", App.service.getQueueTitle());

        rowMenu(PLAYLISTS, "Mix", R.id.rename);
        // The rename dialog opens with the current name filled in.
        assertEquals("Mix", ((TextView) dialog().findViewById(R.id.edit_text)).getText().toString());
        typeAndOk("Evening");
        assertEquals(Arrays.asList("Empty | 0 songs", "Evening | 2 songs"), App.rows(page(PLAYLISTS)));

        rowMenu(PLAYLISTS, "Empty", R.id.delete);
        // Deleting a playlist first asks for confirmation in a dialog.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Evening | 2 songs"), App.rows(page(PLAYLISTS)));
    }
}
