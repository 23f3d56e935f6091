/*
 * A Robolectric test of the normal start: the main screen launched over the sample folder shows
 * pager page 1, and that page lists the four sample songs as "title | artist" rows ordered by
 * title.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.viewpager.widget.ViewPager;

import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    @Test
    public void splashLeadsToTheMainScreenListingTheFolder() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        // Page 1 is read through ViewPagerAdapter.getPageView, the same index the pager is
        // asserted to show.
        assertEquals(Arrays.asList("Blue in Green | Miles Davis", "Hey Jude | The Beatles", "So What | Miles Davis", "Yellow Submarine | The Beatles"),
                App.rows((android.widget.AbsListView) ((ViewPagerAdapter) pager.getAdapter()).getPageView(1)));
    }
}
