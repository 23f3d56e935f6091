/*
 * Robolectric tests of LibrarySearch over a fixed library of four songs by two artists. The search
 * helper builds the songs, one Album per song and two Artists, and calls search() before
 * returning, so each test can read the matched lists. The tests pin case-insensitive matching at
 * word starts, whole-word genre and year matching, folding of "-" to a space, and that an empty
 * query finds nothing.
 */
package renvania.musicplayer.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.Song;

@RunWith(RobolectricTestRunner.class)
public class LibrarySearchTest {

    static Song song(long id, String title, String artist, String album, String genre, int year) {
        // Each song's file path is /music/ followed by its title, and the id is passed in two
        // places: first and again after the album.
        return new Song(id, title, artist, album, id, 1000, "/music/" + title, 0, 1, 0, 0, genre, "", year);
    }

    LibrarySearch search(String query) {
        ArrayList<Song> songs = new ArrayList<>(Arrays.asList(
                song(1, "Yellow Submarine", "The Beatles", "Revolver", "Rock", 1966),
                song(2, "Hey Jude", "The Beatles", "Hey Jude", "Rock", 1968),
                song(3, "So What", "Miles Davis", "Kind of Blue", "Jazz", 1959),
                song(4, "blue in green", "Miles Davis", "Kind of Blue", "Jazz", 1959)));
        ArrayList<Album> albums = new ArrayList<>();
        ArrayList<Artist> artists = new ArrayList<>(Arrays.asList(new Artist(1, "The Beatles"), new Artist(2, "Miles Davis")));
        for (Song s : songs) {
            Album album = new Album(s.getAlbumId(), s.getAlbum(), s.getArtist());
            album.addTrack(s);
            albums.add(album);
            // Artist names starting with "The" go to The Beatles at index 0, and all others go to
            // Miles Davis at index 1.
            artists.get(s.getArtist().startsWith("The") ? 0 : 1).addSong(s);
        }
        LibrarySearch search = new LibrarySearch(RuntimeEnvironment.getApplication(), songs, albums, artists, query);
        search.search();
        return search;
    }

    static ArrayList<String> titles(ArrayList<Song> songs) {
        ArrayList<String> titles = new ArrayList<>();
        for (Song s : songs) titles.add(s.getTitle());
        return titles;
    }

    @Test
    public void findsSongsAlbumsAndArtistsIgnoringCase() {
        LibrarySearch search = search("BLUE");
        // "blue in green" by its title's start, "So What" by its album's second word.
        assertEquals(Arrays.asList("blue in green", "So What"), titles(search.matchedSongs));
        // The ids follow the same order as matchedSongs: 4 for blue in green, then 3 for So What.
        assertArrayEquals(new long[]{4, 3}, search.matchedSongIds);
        assertEquals(1, search.matchedAlbums.size());
        assertEquals("Kind of Blue", search.matchedAlbums.get(0).getTitle());
        assertTrue(search.matchedPlaylists.isEmpty());

        search = search("miles");
        // An artist that matches comes back in matchedPlaylists.
        assertEquals(1, search.matchedPlaylists.size());
        assertEquals("Miles Davis", search.matchedPlaylists.get(0).getName());
        assertEquals(Arrays.asList("blue in green", "So What"), titles(search.matchedSongs));
    }

    @Test
    public void matchesGenreAndYearWholeAndFoldsSpelling() {
        // Spaces around the query are ignored, and jazz matches both Miles Davis songs by genre.
        assertEquals(Arrays.asList("blue in green", "So What"), titles(search(" jazz ").matchedSongs));
        assertEquals(Arrays.asList("Hey Jude"), titles(search("1968").matchedSongs));
        // "-" folds to a space, so "hey-jude" finds "Hey Jude".
        assertEquals(Arrays.asList("Hey Jude"), titles(search("hey-jude").matchedSongs));
        // A word's middle does not match, and an empty query finds nothing.
        assertTrue(search("ubmarine").matchedSongs.isEmpty());
        assertTrue(search("").matchedSongs.isEmpty());
    }
}
