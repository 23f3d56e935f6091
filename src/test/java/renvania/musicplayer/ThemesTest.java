/*
 * A Robolectric test that picking a theme changes the window background and night mode of the
 * screens opened afterwards. background reads which drawable resource the decor view's background
 * was loaded from. The test compares that resource before and after the second theme in the themes
 * grid is tapped.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renvania.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    static int background(Activity screen) {
        // getCreatedFromResId is the resource id Robolectric recorded for the drawable, so screens
        // are compared by resource and not by pixels.
        return shadowOf(screen.getWindow().getDecorView().getBackground()).getCreatedFromResId();
    }

    @Test
    public void aChosenThemeIsTheBackgroundAndNightModeOfTheScreensOpenedAfter() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        assertEquals(R.drawable.z_bk_1, background(main));
        // AppCompatDelegate holds the default night mode for the whole process, so it is read
        // directly and not from a screen.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        ActivitySettings settings = SettingsTest.openSettings(main);
        EditTagsTest.handlerView(settings, "onThemesClicked").performClick();
        ActivityThemes themes = App.open(ActivityThemes.class, shadowOf(settings).getNextStartedActivity());
        GridView grid = (GridView) themes.pager.getChildAt(0);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getAdapter().getItemId(1));
        assertTrue(themes.isFinishing());

        ActivityMain next = App.open(ActivityMain.class, new Intent(settings, ActivityMain.class));
        assertEquals(R.drawable.z_bk_2, background(next));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        ActivityAbout about = App.open(ActivityAbout.class, new Intent(settings, ActivityAbout.class));
        assertEquals(R.drawable.z_bk_2, background(about));
    }
}
