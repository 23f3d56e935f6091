/*
 * Checks that unticking a folder on the choose-folders screen takes its songs off the main
 * screen's song page, that a library reload keeps them out, and that ticking it again brings them
 * back after a reload. The helpers reach the screen through settings, find a folder row by the end
 * of its text and click it, and reload through the main menu while waiting for the loading dialog.
 * The test runs on the four sample songs in the rock and jazz folders.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.List;

import renvania.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class ChooseFoldersTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    /**
     * Each call opens the screen afresh from the intent the settings button started, so ticks made
     * earlier show only as the screen reloads them.
     */
    static ActivityChooseFolders openFolders(ActivityMain main) {
        ActivitySettings settings = SettingsTest.openSettings(main);
        EditTagsTest.handlerView(settings, "onChooseFoldersClicked").performClick();
        return App.open(ActivityChooseFolders.class, shadowOf(settings).getNextStartedActivity());
    }

    /** Ticks or unticks the folder row that ends with the name and gives its box's state. */
    static boolean tick(ActivityChooseFolders screen, String name) {
        AbsListView list = screen.listView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Matching on "/" plus the name keeps "jazz" from matching a folder whose name merely
            // ends in those letters, such as "myjazz".
            if (App.texts(row).endsWith("/" + name)) {
                row.performClick();
                return ((CheckBox) row.findViewById(R.id.checkbox)).isChecked();
            }
        }
        // No row matched, so the test fails with the folder's name as its message.
        throw new AssertionError(name);
    }

    /** Reloads the library from the main screen's menu and waits until its loading dialog closes. */
    static void refresh(ActivityMain main) {
        EditTagsTest.handlerView(main, "menuButtonClicked").performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.refresh, 0);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The dialog must be showing now; otherwise the wait below would pass at once without any
        // reload having run.
        assertTrue(loading.isShowing());
        LyricsTest.waitFor(() -> !loading.isShowing());
    }

    @Test
    public void anUntickedFolderLeavesTheLibraryAndItsReloadsUntilTickedAgain() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        AbsListView songs = EditTagsTest.page(main, 1);
        ActivityChooseFolders folders = openFolders(main);
        // There is one row per sample folder, rock and jazz.
        assertEquals(2, folders.listView.getAdapter().getCount());
        // Folders start ticked, so this one click unticks jazz and the box reads false.
        assertFalse(tick(folders, "jazz"));
        EditTagsTest.handlerView(folders, "okClicked").performClick();
        assertTrue(folders.isFinishing());
        // Runs what OK posted to the main looper, so the song page is read after the change.
        App.idle(0);
        List<String> rock = Arrays.asList("Hey Jude | The Beatles", "Yellow Submarine | The Beatles");
        // The page fetched before the change now holds only the rock songs, sorted by title.
        assertEquals(rock, App.rows(songs));
        refresh(main);
        assertEquals(rock, App.rows(EditTagsTest.page(main, 1)));

        folders = openFolders(main);
        assertTrue(tick(folders, "jazz"));
        EditTagsTest.handlerView(folders, "okClicked").performClick();
        // No idle follows this OK, because the refresh waits for the reload; after it all four
        // songs show, sorted by title.
        refresh(main);
        assertEquals(Arrays.asList("Blue in Green | Miles Davis", "Hey Jude | The Beatles", "So What | Miles Davis", "Yellow Submarine | The Beatles"),
                App.rows(EditTagsTest.page(main, 1)));
    }
}
