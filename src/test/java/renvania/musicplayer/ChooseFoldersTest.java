package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import renvania.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class ChooseFoldersTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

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
            if (App.texts(row).endsWith("/" + name)) {
                row.performClick();
                return ((CheckBox) row.findViewById(R.id.checkbox)).isChecked();
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void anUntickedFolderLeavesTheLibraryUntilTickedAgain() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        AbsListView songs = EditTagsTest.page(main, 1);
        ActivityChooseFolders folders = openFolders(main);
        assertEquals(2, folders.listView.getAdapter().getCount());
        assertFalse(tick(folders, "jazz"));
        EditTagsTest.handlerView(folders, "okClicked").performClick();
        assertTrue(folders.isFinishing());
        App.idle(0);
        assertEquals(Arrays.asList("Hey Jude | The Beatles", "Yellow Submarine | The Beatles"), App.rows(songs));

        folders = openFolders(main);
        assertTrue(tick(folders, "jazz"));
        EditTagsTest.handlerView(folders, "okClicked").performClick();
        App.idle(0);
        assertEquals(Arrays.asList("Blue in Green | Miles Davis", "Hey Jude | The Beatles", "So What | Miles Davis", "Yellow Submarine | The Beatles"), App.rows(songs));
    }
}
