/*
 * Runs every GroupSongsTest check on the genre screen, reached from main-screen page 5.
 */
package renvania.musicplayer;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenreSongsTest extends GroupSongsTest {

    public GenreSongsTest() {
        super(5, ActivityGenreSongs.class, ActivityMultiSelectGenreSongs.class, ActivityMultiSelectGenreAlbums.class);
    }
}
