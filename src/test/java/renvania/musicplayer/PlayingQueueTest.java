/*
 * Robolectric tests of the playing-queue screen. Each test first calls openQueue, which starts
 * playback from the main screen, opens the player and then the queue screen. The test then drives
 * the list with synthetic touches, clicks and popup-menu actions. Checks read two things: the
 * rendered rows through App.rows, and the shared App.service queue through queueTitles. That way a
 * change that shows on screen but never reaches the service, or the reverse, still fails.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import renvania.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class PlayingQueueTest {

    /**
     * A fresh temporary folder for each test; its root is the music location handed to
     * PlayerTest.openPlayer.
     */
    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    /** Plays One (queue One, Three, Two) from the main screen and opens the queue from the player. */
    ActivityPlayingQueue openQueue() throws Exception {
        ActivityPlayer player = PlayerTest.openPlayer(music.getRoot(), 0);
        PlayerTest.click(player, "Queue");
        // The queue activity is built from the intent the player just started. Idling 300 ms lets
        // the list lay out its rows, so the tests' getChildAt calls find children.
        ActivityPlayingQueue queue = App.open(ActivityPlayingQueue.class, shadowOf(player).getNextStartedActivity());
        App.idle(300);
        return queue;
    }

    /** A finger put down on the middle of the view, moved down by dy in steps (held a second for a negative dy), and lifted. */
    static void touch(Activity activity, View view, float dy) {
        // Events go to the window's decor view, not to the target view, so they are hit-tested
        // down the hierarchy as real input would be and reach parents such as the drag-sort list.
        View root = activity.getWindow().getDecorView();
        int[] at = new int[2];
        // The finger lands at the view's centre in screen coordinates. A view at (0, 100) that is
        // 200 by 60 pixels gives x = 100 and y = 130.
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A negative dy means a long press: the finger is held for 1000 ms of looper time, then dy
        // becomes 0, so the move loop is skipped and the finger lifts where it landed.
        if (dy < 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            dy = 0;
        }
        // Twenty moves, 10 ms apart, each one twentieth further along. A dy of 120 moves 6 px a
        // step and ends at y + 120. A dy of 0 sends no moves, which makes a plain tap.
        for (int i = 1; dy != 0 && i <= 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            t = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
        }
        // The lift reuses the last move's time. The 500 ms idle afterwards lets the list finish
        // its drop or click handling before the caller asserts.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Titles in the service's original queue order. They are read from the service, not from the
     * screen, so they show what the player itself holds.
     */
    static ArrayList<String> queueTitles() {
        ArrayList<String> titles = new ArrayList<>();
        for (long id : App.service.getOriginalQueueIds()) {
            titles.add(App.service.findSongById(id).getTitle());
        }
        return titles;
    }

    /**
     * The text colour of a row's txt1 view is how the tests tell the playing row from the others.
     */
    static int titleColor(AbsListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.txt1)).getCurrentTextColor();
    }

    @Test
    public void listsTheQueueWithThePlayingSongMarked() throws Exception {
        ActivityPlayingQueue queue = openQueue();
        assertEquals(Arrays.asList("One | Alpha", "Three | Gamma", "Two | Beta"), App.rows(queue.listView));
        int playing = queue.getColor(R.color.playingSongColor1);
        int other = queue.getColor(R.color.songColor1);
        assertEquals(Arrays.asList(playing, other, other), Arrays.asList(titleColor(queue.listView, 0), titleColor(queue.listView, 1), titleColor(queue.listView, 2)));
        // After Next the playing marker moves from row 0 (One) to row 1 (Three), while the row
        // order stays the same.
        PlayerTest.click(queue, "Next");
        App.idle(300);
        assertEquals(Arrays.asList(other, playing, other), Arrays.asList(titleColor(queue.listView, 0), titleColor(queue.listView, 1), titleColor(queue.listView, 2)));
    }

    @Test
    public void draggingARowMovesItInTheQueue() throws Exception {
        ActivityPlayingQueue queue = openQueue();
        View first = queue.listView.getChildAt(0);
        // The drag starts on row 0's img1 view and moves down 2.2 row heights, which carries One
        // past both other rows to the end.
        touch(queue, first.findViewById(R.id.img1), first.getHeight() * 2.2f);
        assertEquals(Arrays.asList("Three | Gamma", "Two | Beta", "One | Alpha"), App.rows(queue.listView));
        assertEquals(Arrays.asList("Three", "Two", "One"), queueTitles());
        assertTrue(App.service.isQueueModified());
    }

    @Test
    public void removingARowDropsItFromTheQueueButNotThePlayingOne() throws Exception {
        ActivityPlayingQueue queue = openQueue();
        // Row 1 is Three, which is not playing, so it goes. Row 0 is the playing One, so its
        // remove only shows a toast, and the queue and the rows stay as they were.
        touch(queue, queue.listView.getChildAt(1).findViewById(R.id.remove), 0);
        assertEquals(Arrays.asList("One", "Two"), queueTitles());
        assertEquals(Arrays.asList("One | Alpha", "Two | Beta"), App.rows(queue.listView));
        touch(queue, queue.listView.getChildAt(0).findViewById(R.id.remove), 0);
        assertEquals(queue.getString(R.string.currently_playing_song_can_not_be_removed_from_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("One", "Two"), queueTitles());
        assertEquals(Arrays.asList("One | Alpha", "Two | Beta"), App.rows(queue.listView));
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        ActivityPlayingQueue queue = openQueue();
        // Position 2 is Two, the last row of One, Three, Two.
        queue.listView.performItemClick(queue.listView.getChildAt(2), 2, 2);
        App.idle(300);
        assertEquals("Two", App.service.getCurrentTitle());
        assertTrue(App.service.isPlaying());
    }

    @Test
    public void savesTheQueueAsAPlaylistUnderANonBlankName() throws Exception {
        ActivityPlayingQueue queue = openQueue();
        PlayerTest.click(queue, "Save as playlist");
        ((EditText) PlayerTest.dialog().findViewById(R.id.edit_text)).setText("  ");
        PlayerTest.ok();
        assertEquals(queue.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, App.service.getPlaylists().size());
        PlayerTest.click(queue, "Save as playlist");
        ((EditText) PlayerTest.dialog().findViewById(R.id.edit_text)).setText("Road");
        PlayerTest.ok();
        // The playlist keeps the queue's order, not the order of titles.
        assertEquals(Arrays.asList("One", "Three", "Two"), PlayerTest.titles(App.service.getPlaylistSongs("Road")));
    }

    /** Long-presses a queue row and opens the multi-select screen it starts. */
    static ActivityMultiSelectPlayingQueue multiSelect(ActivityPlayingQueue queue, int row) {
        // A dy of -1 makes touch hold the finger down on the row's text container, which is a long
        // press.
        touch(queue, queue.listView.getChildAt(row).findViewById(R.id.text_container), -1);
        ActivityMultiSelectPlayingQueue select = App.open(ActivityMultiSelectPlayingQueue.class, shadowOf(queue).getNextStartedActivity());
        App.idle(300);
        return select;
    }

    @Test
    public void multiSelectRemovesTheSelectedSongsFromTheQueue() throws Exception {
        ActivityPlayingQueue queue = openQueue();
        ActivityMultiSelectPlayingQueue select = multiSelect(queue, 1);
        // The long-pressed row starts out selected; clicking row 2 adds a second one.
        assertEquals("1 selected", PlayerTest.text(select, R.id.header_txt));
        select.listView.getChildAt(2).performClick();
        assertEquals("2 selected", PlayerTest.text(select, R.id.header_txt));
        PlayerTest.click(select, "Menu");
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.remove_from_queue, 0);
        // Three and Two are removed and only the playing One is left. The multi-select screen
        // finishes and starts the queue screen again.
        assertEquals(Arrays.asList("One"), queueTitles());
        assertEquals(Arrays.asList("One | Alpha"), App.rows(queue.listView));
        assertTrue(select.isFinishing());
        Intent back = shadowOf(select).getNextStartedActivity();
        assertEquals(ActivityPlayingQueue.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void multiSelectKeepsTheQueueWhenThePlayingSongIsSelected() throws Exception {
        ActivityPlayingQueue queue = openQueue();
        ActivityMultiSelectPlayingQueue select = multiSelect(queue, 1);
        // Row 0, the playing song, joins the selection. The whole removal is then refused with a
        // toast, even though row 1 alone could go.
        select.listView.getChildAt(0).performClick();
        PlayerTest.click(select, "Menu");
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.remove_from_queue, 0);
        assertEquals(select.getString(R.string.currently_playing_song_can_not_be_removed_from_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("One", "Three", "Two"), queueTitles());
    }
}
