/*
 * Runs GroupSongsTest's tests under Robolectric for artists, passing it 2 and the artist song,
 * multi-select song and multi-select album screens.
 */
package renvania.musicplayer;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArtistSongsTest extends GroupSongsTest {

    public ArtistSongsTest() {
        super(2, ActivityArtistSongs.class, ActivityMultiSelectArtistSongs.class, ActivityMultiSelectArtistAlbums.class);
    }
}
