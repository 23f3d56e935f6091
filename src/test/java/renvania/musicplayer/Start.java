/*
 * The start command (README): runs the program under Robolectric over a music folder, prints what
 * the main screen lists and writes a screenshot of its window to target/screen.png. Its name keeps
 * it out of the test run; `mvn -q test -Dtest=Start -Dmusic=/path/to/music` runs it.
 */
package renvania.musicplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        String music = System.getProperty("music", "");
        File folder = music.isEmpty() ? App.writeSamples(Files.createTempDirectory("music").toFile()) : new File(music);
        System.out.println("Music folder: " + folder.getAbsolutePath());
        ActivityMain main = App.launch(folder);

        ViewPager pager = main.findViewById(R.id.viewpager);
        ViewPagerAdapter pages = (ViewPagerAdapter) pager.getAdapter();
        for (int i = 0; i < pages.getCount(); i++) {
            System.out.println("== " + pages.getPageTitle(i) + (i == pager.getCurrentItem() ? " (shown)" : ""));
            for (String row : App.rows((AbsListView) pages.getPageView(i))) {
                System.out.println("   " + row);
            }
        }

        View window = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
