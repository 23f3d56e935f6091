package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;

/**
 * The album screen, opened by tapping an album on the main screen. Its static helpers below are
 * used by the tests of the artist, genre, folder, playlist and favourites screens too.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumSongsTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    ActivityAlbumSongs openKindOfBlue() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        return (ActivityAlbumSongs) tapRow(main, page(main, 4), 1);
    }

    /** Album tracks are listed by name until the user sorts them by track number. */
    @Test
    public void albumListsItsSongsAndPlaysAll() throws Exception {
        ActivityAlbumSongs screen = openKindOfBlue();
        assertEquals(Arrays.asList("Blue in Green | Miles Davis", "So What | Miles Davis"), App.rows(page(screen, 0)));
        click(screen, "playAllButtonClicked");
        assertEquals("Blue in Green", App.service.getCurrentTitle());
        assertEquals(Arrays.asList("Blue in Green", "So What"), queue());
    }

    @Test
    public void tappedSongPlaysWithTheAlbumAsQueue() throws Exception {
        ActivityAlbumSongs screen = openKindOfBlue();
        row(page(screen, 0), 1).performClick();
        assertEquals("So What", App.service.getCurrentTitle());
        assertEquals(Arrays.asList("Blue in Green", "So What"), queue());
    }

    @Test
    public void shuffleQueuesTheAlbumInShuffle() throws Exception {
        ActivityAlbumSongs screen = openKindOfBlue();
        click(screen, "shuffleButtonClicked");
        assertEquals(screen.getString(R.string.shuffling_this_list), ShadowToast.getTextOfLatestToast());
        assertEquals(3, App.service.getRepeatMode());
        assertEquals(2, queue().size());
    }

    @Test
    public void songMenuAddsTheSongToTheQueue() throws Exception {
        ActivityAlbumSongs screen = openKindOfBlue();
        songMenu(screen, 1, R.id.add_to_queue);
        assertTrue(queue().contains("Blue in Green"));
    }

    @Test
    public void sortByTrackNumberReordersTheSongs() throws Exception {
        ActivityAlbumSongs screen = openKindOfBlue();
        mainMenu(screen, R.id.sort);
        choose(R.id.track_number);
        assertEquals(Arrays.asList("So What | Miles Davis", "Blue in Green | Miles Davis"), App.rows(page(screen, 0)));
    }

    @Test
    public void longPressOpensMultiSelect() throws Exception {
        ActivityAlbumSongs screen = openKindOfBlue();
        assertEquals(ActivityMultiSelectAlbumSongs.class.getName(), longPress(screen, page(screen, 0), 0).getComponent().getClassName());
    }

    @Test
    public void mainMenuWorks() throws Exception {
        mainMenuWorks(openKindOfBlue(), music.getRoot(), 3);
    }

    // ---- helpers shared by the tests of the album, artist, genre, folder, playlist and favourites screens

    /** The list (or grid) on page i of the screen's view pager. */
    static AbsListView page(Activity screen, int i) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        return (AbsListView) ((ViewPagerAdapter) pager.getAdapter()).getPageView(i);
    }

    /** Taps row i of the list and opens the screen the tap starts. */
    static Activity tapRow(Activity from, AbsListView list, int i) throws Exception {
        row(list, i).performClick();
        return follow(from);
    }

    static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        return App.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The row as the list shows it, laid out in the list so that its handlers find their parents. */
    static View row(AbsListView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    static Intent longPress(Activity screen, AbsListView list, int i) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), i, list.getItemIdAtPosition(i));
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Opens row i's own menu (its menu_button) and picks the item. */
    static void songMenu(Activity screen, int i, int item) {
        row(page(screen, 0), i).findViewById(R.id.menu_button).performClick();
        pick(item);
    }

    static void pick(int item) {
        App.idle(0);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        App.idle(0);
    }

    static void mainMenu(Activity screen, int item) {
        click(screen, "menuButtonClicked");
        pick(item);
    }

    /** Clicks the view whose android:onClick names the handler. */
    static void click(Activity screen, String handler) {
        View view = find(screen.getWindow().getDecorView(), handler);
        assertNotNull(handler, view);
        view.performClick();
        App.idle(0);
    }

    static View find(View view, String handler) {
        Object info = ReflectionHelpers.getField(view, "mListenerInfo");
        Object listener = info == null ? null : ReflectionHelpers.getField(info, "mOnClickListener");
        if (listener != null && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")
                && handler.equals(ReflectionHelpers.getField(listener, "mMethodName"))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), handler);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Checks the radio button in the latest dialog and presses its OK. */
    static void choose(int radio) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(radio).performClick();
        ok(dialog);
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(0);
    }

    /** The titles of the queue in list order (the playing queue itself is kept shuffled). */
    static List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (long id : App.service.getOriginalQueueIds()) {
            titles.add(App.service.findSongById(id).getTitle());
        }
        return titles;
    }

    /**
     * Equalizer, settings and search open their screens; the sleep timer starts; refresh reloads
     * the library with a song added to Kind of Blue (Miles Davis, Jazz, folder jazz) and the list
     * on page 0 then has rows rows (or is left unchecked for -1); exit stops the service.
     */
    static void mainMenuWorks(Activity screen, File music, int rows) throws Exception {
        int[] items = {R.id.equalizer, R.id.settings, R.id.search};
        Class<?>[] screens = {ActivityEqualizer.class, ActivitySettings.class, ActivitySearch.class};
        for (int i = 0; i < items.length; i++) {
            mainMenu(screen, items[i]);
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        mainMenu(screen, R.id.sleep_timer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sleep_timer_seekbar)).setProgress(30);
        ok(dialog);
        assertEquals(30 * 60000L, App.service.getSleepTimerRemaining(), 100);
        TestAudio.write(new File(music, "jazz/freddie.mp3"), 3000, "Freddie Freeloader", "Miles Davis", "Kind of Blue", "Jazz", "1959", "2");
        MediaLibrary.register(screen, music);
        mainMenu(screen, R.id.refresh);
        App.waitForLibrary();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertFalse(shown.get(shown.size() - 1).isShowing());
        assertEquals(5, App.service.getAllSongs().size());
        if (rows >= 0) {
            assertEquals(rows, App.rows(page(screen, 0)).size());
        }
        mainMenu(screen, R.id.exit);
        App.idle(1000);
        assertTrue(shadowOf(App.service).isStoppedBySelf());
    }
}
