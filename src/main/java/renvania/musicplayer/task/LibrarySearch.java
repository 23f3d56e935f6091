/*
 * Searches snapshot copies of the song, album and Artist lists for a query and leaves the results
 * in the matched fields. For each category, search first takes entries whose normalized,
 * lowercased fields start with the query, or whose year or genre equals it. A second pass then
 * takes entries where the query begins a later word. The contains helpers keep the second pass
 * from re-adding entries, and each result list is sorted by title or name, ignoring case. Any
 * exception is swallowed, which can leave the results partly filled.
 */
package renvania.musicplayer.task;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.Song;

public class LibrarySearch extends Thread {
    public ArrayList<Song> songs;
    public ArrayList<Album> albums;
    public ArrayList<Artist> playlists;

    public ArrayList<Song> matchedSongs;
    public ArrayList<Album> matchedAlbums;
    public ArrayList<Artist> matchedPlaylists;
    public long[] matchedSongIds;

    public String query;

    /**
     * Copies the entries into new lists, so later additions to or removals from the caller's lists
     * do not change what is searched.
     */
    public LibrarySearch(Context context,ArrayList<Song> songs,ArrayList<Album> albums,ArrayList<Artist> playlists, String query){
        this.query = query;
        this.songs = new ArrayList<>();
        this.songs.addAll(songs);
        this.albums = new ArrayList<>();
        this.albums.addAll(albums);
        this.playlists = new ArrayList<>();
        this.playlists.addAll(playlists);
    }

    /**
     * The matched fields are null until this runs. With an empty query the three lists come back
     * empty and matchedSongIds is not assigned.
     */
    public void search(){
        try {
            matchedSongs = new ArrayList<Song>();
            matchedAlbums = new ArrayList<Album>();
            matchedPlaylists = new ArrayList<Artist>();

            if (!query.isEmpty() && query.length() > 0) {
                for (int i = 0; i < songs.size(); i++) {
                    // The else-if chain adds a song at most once per pass. Because normalize also
                    // trims, surrounding spaces in the query do not matter, and a query like "sha"
                    // becomes "s".
                    if (normalize(songs.get(i).getTitle().toLowerCase()).startsWith(normalize(query.toLowerCase())) && !containsSongId(songs.get(i).getId())) {
                        matchedSongs.add(songs.get(i));
                    } else if (normalize(songs.get(i).getAlbum().toLowerCase()).startsWith(normalize(query.toLowerCase())) && !containsSongId(songs.get(i).getId())) {
                        matchedSongs.add(songs.get(i));
                    } else if (normalize(songs.get(i).getArtist().toLowerCase()).startsWith(normalize(query.toLowerCase())) && !containsSongId(songs.get(i).getId())) {
                        matchedSongs.add(songs.get(i));
                    } else if (songs.get(i).getYearText().equals(query.trim()) && !containsSongId(songs.get(i).getId())) {
                        matchedSongs.add(songs.get(i));
                    } else if (songs.get(i).getGenre().toLowerCase().equals(query.trim().toLowerCase()) && !containsSongId(songs.get(i).getId())) {
                        matchedSongs.add(songs.get(i));
                    }
                }

                for (int i = 0; i < songs.size(); i++) {
                    // Prefixing a space finds the query at the start of an inner word. For
                    // example, "so" matches the title "the song", which was not a prefix match in
                    // the first pass.
                    if (normalize(songs.get(i).getTitle().toLowerCase()).contains(" " + normalize(query.toLowerCase())) && !containsSongId(songs.get(i).getId())) {
                        matchedSongs.add(songs.get(i));
                    } else if (normalize(songs.get(i).getAlbum().toLowerCase()).contains(" " + normalize(query.toLowerCase())) && !containsSongId(songs.get(i).getId())) {
                        matchedSongs.add(songs.get(i));
                    } else if (normalize(songs.get(i).getArtist().toLowerCase()).contains(" " + normalize(query.toLowerCase())) && !containsSongId(songs.get(i).getId())) {
                        matchedSongs.add(songs.get(i));
                    }
                }

                // Collections.sort is stable, so songs with equal titles keep the order in which
                // the passes found them.
                Collections.sort(matchedSongs, new Comparator<Song>() {
                    @Override
                    public int compare(final Song a, final Song b) {
                        return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());

                    }
                });

                // The ids follow the sorted order, so index j here matches index j in
                // matchedSongs.
                matchedSongIds = new long[matchedSongs.size()];
                for (int j = 0; j < matchedSongs.size(); j++) {
                    matchedSongIds[j] = matchedSongs.get(j).getId();
                }

                for (int i = 0; i < albums.size(); i++) {
                    if (normalize(albums.get(i).getTitle().toLowerCase()).startsWith(normalize(query.toLowerCase())) && !containsAlbumName(albums.get(i).getTitle(), albums.get(i).getArtist())) {
                        matchedAlbums.add(albums.get(i));
                    } else if (normalize(albums.get(i).getArtist().toLowerCase()).startsWith(normalize(query.toLowerCase())) && !containsAlbumName(albums.get(i).getTitle(), albums.get(i).getArtist())) {
                        matchedAlbums.add(albums.get(i));
                    } else if (albums.get(i).getTrack(0).getYearText().equals(query.trim()) && !containsAlbumName(albums.get(i).getTitle(), albums.get(i).getArtist())) {
                        matchedAlbums.add(albums.get(i));
                    } else if (albums.get(i).getTrack(0).getGenre().toLowerCase().equals(query.trim().toLowerCase()) && !containsAlbumName(albums.get(i).getTitle(), albums.get(i).getArtist())) {
                        matchedAlbums.add(albums.get(i));
                    }
                }

                for (int i = 0; i < albums.size(); i++) {
                    if (normalize(albums.get(i).getTitle().toLowerCase()).contains(" " + normalize(query.toLowerCase())) && !containsAlbumName(albums.get(i).getTitle(), albums.get(i).getArtist())) {
                        matchedAlbums.add(albums.get(i));
                    } else if (normalize(albums.get(i).getArtist().toLowerCase()).contains(" " + normalize(query.toLowerCase())) && !containsAlbumName(albums.get(i).getTitle(), albums.get(i).getArtist())) {
                        matchedAlbums.add(albums.get(i));
                    }
                }
                Collections.sort(matchedAlbums, new Comparator<Album>() {
                    @Override
                    public int compare(final Album a, final Album b) {
                        return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                    }
                });

                // Artist entries match by a name prefix or by the genre of their first song.
                // Unlike songs and albums, they have no year check.
                for (int i = 0; i < playlists.size(); i++) {
                    if (normalize(playlists.get(i).getName().toLowerCase()).startsWith(normalize(query.toLowerCase())) && !containsPlaylistName(playlists.get(i).getName())) {
                        matchedPlaylists.add(playlists.get(i));
                    } else if (playlists.get(i).getSong(0).getGenre().toLowerCase().equals(query.trim().toLowerCase()) && !containsPlaylistName(playlists.get(i).getName())) {
                        matchedPlaylists.add(playlists.get(i));
                    }
                }

                for (int i = 0; i < playlists.size(); i++) {
                    if (normalize(playlists.get(i).getName().toLowerCase()).contains(" " + normalize(query.toLowerCase())) && !containsPlaylistName(playlists.get(i).getName())) {
                        matchedPlaylists.add(playlists.get(i));
                    }
                }
                Collections.sort(matchedPlaylists, new Comparator<Artist>() {
                    @Override
                    public int compare(final Artist a, final Artist b) {
                        return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                    }
                });
            }
        }catch (Exception e){}
    }

    /**
     * A linear scan, so each duplicate check costs time in proportion to the matches collected so
     * far.
     */
    public boolean containsSongId(long id){
        for(int i=0;i<matchedSongs.size();i++){
            if(matchedSongs.get(i).getId()==id){
                return true;
            }
        }
        return false;
    }

    /**
     * Names are compared ignoring case, so entries differing only in case count as one.
     */
    public boolean containsPlaylistName(String name){
        for(int i=0;i<matchedPlaylists.size();i++){
            if(matchedPlaylists.get(i).getName().equalsIgnoreCase(name)){
                return true;
            }
        }
        return false;
    }

    /**
     * Album duplicates are found by exact, case-sensitive title equality against the albums
     * already collected.
     */
    public boolean containsAlbumName(String name, String artist){
        for(int i=0;i<matchedAlbums.size();i++){
            if(matchedAlbums.get(i).getTitle().equals(name)){
                return true;
            }
        }
        return false;
    }


    // Folds separators and common spelling variants together so loosely typed queries still match.
    public String normalize(String s){
        try {
            // Hyphens and underscores become spaces and dots are dropped, then runs of spaces
            // collapse to one, so "hip-hop" and "hip hop" compare equal.
            s = s.replace("-", " ");
            s = s.replace("_", " ");
            s = s.replace(".", "");
            s = s.replaceAll(" +", " ");
            // Each replacement works on the result of the one before, so the order matters.
            // "phool" becomes "phul" through the "oo" rule and then "ful" through the "ph" rule.
            s = s.replace("au", "o");
            s = s.replace("aa", "a");
            s = s.replace("ee", "i");
            s = s.replace("oo", "u");
            s = s.replace("ai", "e");
            s = s.replace("sh", "s");
            s = s.replace("q", "k");
            s = s.replace("gh", "g");
            s = s.replace("z", "j");
            s = s.replace("ph", "f");
            s = s.replace("chh", "ch");
            s = s.replace("kkh", "kh");
            s = s.replace("ei", "e");
            s = s.replace("iya", "ia");
            s = s.replace("iyo", "io");
            s = s.replace("yeh", "ye");
            // Turns a trailing apostrophe form like "lovin'" into "loving". Both the query and the
            // field go through this, so either spelling matches.
            s = s.replace("in'", "ing");
            s = s.trim();
        }catch (Exception e){}
        return s;
    }

}
