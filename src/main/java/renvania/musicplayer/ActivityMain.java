/*
 * Runs the main library screen of a music player: six swipeable pages list playlists, songs,
 * artists, folders, albums and genres, and a bottom bar shows the track that is playing. Library
 * data, the play queue, playlists and sort orders live in MainService, which the activity starts
 * and binds once media permission is granted. refreshLists then rebuilds the pages from the
 * service's songs and playlists, grouping songs into albums, artists, genres and folders in
 * memory. Clicks, popup menus and dialogs turn choices into service calls or open other screens
 * with intent extras. A timer polls the service every 200 ms for the bottom bar, and song deletion
 * uses a system request on Android 11 and later, or background threads that delete by content URI
 * on older versions.
 */
package renvania.musicplayer;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.Genre;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.UriLoaderThread;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

/**
 * As a VisibilityListener it rebuilds the lists and closes the loading dialog in
 * onVisibilityChanged; as a SelectionListener it finishes itself in onSelectionChanged. It
 * registers itself with the service for both in onServiceConnected and removes itself in
 * onDestroy.
 */
public class ActivityMain extends LocaleActivity implements VisibilityListener,SelectionListener{
    Timer timer;
    TimerTask uiUpdateTask;
    Handler uiHandler;
    /**
     * startScreen is the page to open first, from the start_screen preference (default 1, the
     * songs page). currentPage follows the page the user is on, and refreshLists jumps back to it
     * after every rebuild.
     */
    int startScreen=1;
    int currentPage = 1;
    /**
     * Ids waiting for the system delete confirmation; onActivityResult with code 1236 removes
     * exactly these from the library and then clears the list.
     */
    ArrayList<Long> pendingDeleteIds;
    long pendingDeleteId;
    boolean hasPermission =false;
    /**
     * Theme index from the theme preference. 0 and 1 pick an entry of backgroundResIds, -1 selects
     * a custom wallpaper, and 1 alone also turns night mode off.
     */
    int theme9=0;
    /**
     * Window backgrounds indexed by theme9; an index outside this array other than -1 falls back
     * to entry 0.
     */
    int[] backgroundResIds={R.drawable.z_bk_1,
            R.drawable.z_bk_2};
    /**
     * Minutes chosen in the sleep timer dialog; sleepMinutesChanged records whether the seek bar
     * moved, so pressing OK without touching it does not restart the timer.
     */
    int sleepMinutes=0;
    boolean sleepMinutesChanged=false;
    /**
     * Theme that this instance was created with; applyTheme compares it with the stored theme and
     * recreates the activity when they differ.
     */
    int appliedTheme=0;
    /**
     * Launch count kept in the app_start_times preference; onCreate adds one per launch and
     * onBackPressed uses it to decide when to ask for a rating.
     */
    long appStartCount =0;
    boolean ratingsGiven=false;
    Intent serviceIntent;
    AlertDialog loadingDialog,permissionDialog;
    /**
     * Last play state drawn on the play/pause button; the poll task changes the icon only when the
     * service reports a different state.
     */
    boolean playing=false;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onDestroy, and
     * guards calls that need a live service.
     */
    boolean serviceBound=false;
    /**
     * True once bindService has succeeded, so onResume and startAndBindService do not bind a
     * second time; a failed bind leaves it false so the next attempt can retry.
     */
    boolean bindRequested=false;
    /**
     * Ids of the songs page in its displayed order; songClicked, playSongList and
     * shuffleButtonClicked load the queue from this array.
     */
    long[]songIds;
    /**
     * Id of the track the bottom bar shows; the starting value -1 makes the first poll load title,
     * artist and art unless the service also reports -1.
     */
    long currentSongId=-1;
    LayoutInflater inflater;
    ViewPagerAdapter sectionsAdapter;
    MainService service;
    ArrayList<Song> songs;
    ArrayList<Album> albums;
    ArrayList<Artist> artists;
    ArrayList<Genre> genres;
    ArrayList<Playlist> playlists;
    ArrayList<Folder> folders;
    TabLayout tabLayout;
    ViewPager viewPager;
    ListView playlistsList,songsList,artistsList,foldersList,genresList;
    GridView albumsGrid;
    PlaylistAdapter playlistAdapter;
    SongAdapter songAdapter;
    ArtistAdapter artistAdapter;
    FolderAdapter folderAdapter;
    AlbumAdapter albumAdapter;
    GenreAdapter genreAdapter;
    EmptyListAdapter emptyAdapter;
    ImageView albumArt,playPauseButton,shuffleButton,createPlaylistButton,favoritesButton;
    TextView songNameText,artistNameText;
    /**
     * Scroll positions saved before refreshLists swaps adapters and restored after, so a rebuild
     * does not jump every page back to the top.
     */
    Parcelable playlistsState,songsState,artistsState,foldersState,albumsState,genresState;
    SharedPreferences preferences6;
    SharedPreferences.Editor preferencesEditor;

    /**
     * Once bound, the binder yields the MainService instance and the activity registers itself as
     * a listener. While the service is still loading its library, a loading dialog is shown and
     * the lists wait for onVisibilityChanged; otherwise the lists are built at once and a pending
     * scroll position is restored.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try{
                service = ((MainService.LocalBinder) iBinder).getService();
                serviceBound=true;
                service.addPlaybackListener(ActivityMain.this);
                service.addPlaylistListener(ActivityMain.this);
            }catch (Exception e){}
            // This check sits outside the try, so if the binder cast failed and service stayed
            // null, a NullPointerException is thrown here.
            if(service.loading){
                showLoadingDialog();
            }else{
                refreshLists();
                restoreSelection();
            }
            // An audio URI that opened the app is handled on first connect; later onResume calls
            // handle it again only while bound.
            handleIntentData();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    // On Android 11+ the system asks the user to confirm the deletion; the result arrives in onActivityResult
    private void requestDeleteSongs(ArrayList<Long>ids2){
        // The ids are copied so later changes to the caller's list do not change what
        // onActivityResult removes.
        pendingDeleteIds=new ArrayList<>();
        pendingDeleteIds.addAll(ids2);
        ArrayList<Uri> toBeDeleted = new ArrayList<>();
        for(int i=0;i<ids2.size();i++){
            Uri contentUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids2.get(i));
            toBeDeleted.add(contentUri);
        }
        List<Uri>uris=toBeDeleted.subList(0,toBeDeleted.size());
        // Below Android 11 this method only fills pendingDeleteIds; deleteSongs routes those
        // versions to confirmDeleteSongs instead.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            ContentResolver resolver=getContentResolver();
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(resolver,uris);
            try {
                // Request code 1236 is the one onActivityResult checks before removing
                // pendingDeleteIds; an exception while launching is dropped and nothing is
                // deleted.
                startIntentSenderForResult(pendingIntent.getIntentSender(),1236, null, 0, 0,0);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Single-song form of requestDeleteSongs: pendingDeleteIds holds just songId, and the same
     * request code 1236 returns through onActivityResult.
     */
    private void requestDeleteSong(long songId){
        pendingDeleteIds=new ArrayList<>();
        pendingDeleteIds.add(songId);
        ArrayList<Uri> toBeDeleted = new ArrayList<>();
        Uri contentUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        toBeDeleted.add(contentUri);
        List<Uri>uris=toBeDeleted.subList(0,toBeDeleted.size());
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            ContentResolver resolver=getContentResolver();
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(resolver,uris);
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(),1236, null, 0, 0,0);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Shows the folder sort chooser preset to the service's current order. A choice is saved
     * through the service as soon as a radio button changes; OK closes the dialog and rebuilds the
     * lists so the new order shows.
     */
    public void showFolderSortDialog(){
        try{
            LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.chooser_sort_folders, null);
            RadioGroup rd=linearLayout.findViewById(R.id.sort_folders_chooser);
            String sortOrder=service.getFoldersSortOrder();
            // Only even child positions are used: 0 for name and 2 for songs_count. An order
            // string matching neither leaves no button checked.
            if(sortOrder.equalsIgnoreCase("name")){
                RadioButton rd1=(RadioButton) rd.getChildAt(0);
                rd1.setChecked(true);
            }else if(sortOrder.equalsIgnoreCase("songs_count")){
                RadioButton rd1=(RadioButton) rd.getChildAt(2);
                rd1.setChecked(true);
            }
            // The listener fires on each change, so switching twice before OK saves the last
            // choice only.
            rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    if(i==R.id.name){
                        setFoldersSort("name");
                    }else if(i==R.id.songs_count){
                        setFoldersSort("songs_count");
                    }
                }
            });
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(linearLayout);
            // With cancel disabled, OK is the only way out, which guarantees refreshLists runs
            // after a change.
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    refreshLists();
                }
            });
            alert.show();

        }catch (Exception e){}
    }

    /**
     * Same flow as the folder chooser with a third choice, albums_count, at child position 4.
     */
    public void showGenreSortDialog(){
        try{
            LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.chooser_sort_genres, null);
            RadioGroup rd=linearLayout.findViewById(R.id.sort_genres_chooser);
            String sortOrder=service.getGenresSortOrder();
            if(sortOrder.equalsIgnoreCase("name")){
                RadioButton rd1=(RadioButton) rd.getChildAt(0);
                rd1.setChecked(true);
            }else if(sortOrder.equalsIgnoreCase("songs_count")){
                RadioButton rd1=(RadioButton) rd.getChildAt(2);
                rd1.setChecked(true);
            }else if(sortOrder.equalsIgnoreCase("albums_count")){
                RadioButton rd1=(RadioButton) rd.getChildAt(4);
                rd1.setChecked(true);
            }
            rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    if(i==R.id.name){
                        setGenresSort("name");
                    }else if(i==R.id.songs_count){
                        setGenresSort("songs_count");
                    }else if(i==R.id.albums_count){
                        setGenresSort("albums_count");
                    }
                }
            });
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(linearLayout);
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    refreshLists();
                }
            });
            alert.show();

        }catch (Exception e){}
    }

    /**
     * Song sort chooser: name, date, album and artist sit at child positions 0, 2, 4 and 6 and map
     * to the strings refreshLists reads from getSongsSortOrder.
     */
    public void showSongSortDialog(){
        try{
            LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.chooser_sort_songs, null);
            RadioGroup rd=linearLayout.findViewById(R.id.sort_songs_chooser);
            String sortOrder=service.getSongsSortOrder();
            if(sortOrder.equalsIgnoreCase("name")){
                RadioButton rd1=(RadioButton) rd.getChildAt(0);
                rd1.setChecked(true);
            }else if(sortOrder.equalsIgnoreCase("date")){
                RadioButton rd1=(RadioButton) rd.getChildAt(2);
                rd1.setChecked(true);
            }else if(sortOrder.equalsIgnoreCase("album")){
                RadioButton rd1=(RadioButton) rd.getChildAt(4);
                rd1.setChecked(true);
            }else if(sortOrder.equalsIgnoreCase("artist")){
                RadioButton rd1=(RadioButton) rd.getChildAt(6);
                rd1.setChecked(true);
            }
            rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    if(i==R.id.name){
                        setSongsSort("name");
                    }else if(i==R.id.date){
                        setSongsSort("date");
                    }else if(i==R.id.album){
                        setSongsSort("album");
                    }else if(i==R.id.artist){
                        setSongsSort("artist");
                    }
                }
            });
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(linearLayout);
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    refreshLists();
                }
            });
            alert.show();

        }catch (Exception e){}
    }

    /**
     * Rebuilds every page from the service. Songs are copied and sorted, then albums, artists,
     * genres and folders are grouped from them in that sorted order, and playlists are copied from
     * the service. New adapters are set, the view pager returns to currentPage, and scroll states
     * are put back. Each stage has its own try, so a failure in one, such as a null title, leaves
     * the later stages running.
     */
    public void refreshLists(){
        try{
            // Saved before new adapters are set, because setAdapter resets a list's scroll
            // position.
            playlistsState=playlistsList.onSaveInstanceState();
            songsState=songsList.onSaveInstanceState();
            artistsState=artistsList.onSaveInstanceState();
            foldersState=foldersList.onSaveInstanceState();
            albumsState=albumsGrid.onSaveInstanceState();
            genresState=genresList.onSaveInstanceState();
        }catch (Exception e){}
        try{
            songs =new ArrayList<>();
            songs.addAll(service.getPlayableSongs());
            // Title order is the base sort. Collections.sort is stable, so the second sort below
            // keeps songs with equal keys in title order.
            Collections.sort(songs,new Comparator<Song>() {
                @Override
                public int compare(Song e1,Song e2) {
                    return e1.getTitle().toUpperCase().compareTo(e2.getTitle().toUpperCase());
                }
            });
            String sortOrder=service.getSongsSortOrder();
            if(sortOrder.equalsIgnoreCase("date")){
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        // Newest first: for dateAdded 100 and 200, compare(100, 200) returns 100,
                        // so the song added at 200 comes first.
                        return (int)(o2.getDateAdded()-o1.getDateAdded());
                    }
                });
            }else if(sortOrder.equalsIgnoreCase("album")){
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getAlbum().toUpperCase().compareTo(o2.getAlbum().toUpperCase());
                    }
                });
            }else if(sortOrder.equalsIgnoreCase("artist")){
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getArtist().toUpperCase().compareTo(o2.getArtist().toUpperCase());
                    }
                });
            }
        }catch (Exception e){}
        try{
            // songIds mirrors songs index for index, so it holds the same order as the songs page.
            songIds=new long[songs.size()];
            for(int i=0;i<songs.size();i++){
                songIds[i]=songs.get(i).getId();
            }
        }catch (Exception e){}
        try{
            albums =new ArrayList<>();
            // A song joins the album that findAlbum returns for its title and artist; otherwise a
            // new album is made from this song's album id, title and artist. Because songs are
            // already sorted, tracks enter each album in the songs page order.
            for(int i=0;i<songs.size();i++){
                if(findAlbum(songs.get(i).getAlbum(),songs.get(i).getArtist())!=null){
                    findAlbum(songs.get(i).getAlbum(),songs.get(i).getArtist()).addTrack(songs.get(i));
                }else{
                    Album album=new Album(songs.get(i).getAlbumId(),songs.get(i).getAlbum(),songs.get(i).getArtist());
                    album.addTrack(songs.get(i));
                    albums.add(album);
                }
            }
            Collections.sort(albums,new Comparator<Album>() {
                @Override
                public int compare(Album e1,Album e2) {
                    return e1.getTitle().toUpperCase().compareTo(e2.getTitle().toUpperCase());
                }
            });
            // Albums are sorted by title first, then stably by the chosen key; name or an unknown
            // order keeps title order.
            String sortOrder=service.getAlbumsSortOrder();
            if(sortOrder.equalsIgnoreCase("date")){
                Collections.sort(albums, new Comparator<Album>() {
                    @Override
                    public int compare(Album o1, Album o2) {
                        // Date uses track 0, the first of the album's songs in the current songs
                        // order, not the album's newest track.
                        return (int)(o2.getTrack(0).getDateAdded()-o1.getTrack(0).getDateAdded());
                    }
                });
            }else if(sortOrder.equalsIgnoreCase("artist")){
                Collections.sort(albums, new Comparator<Album>() {
                    @Override
                    public int compare(Album o1, Album o2) {
                        return o1.getArtist().toUpperCase().compareTo(o2.getArtist().toUpperCase());
                    }
                });
            }else if(sortOrder.equalsIgnoreCase("songs_count")){
                Collections.sort(albums, new Comparator<Album>() {
                    @Override
                    public int compare(Album o1, Album o2) {
                        // Descending by track count: albums with 12 and 5 tracks give 5 - 12 = -7,
                        // so the 12-track album comes first; ties keep title order.
                        return o2.getTrackCount()-o1.getTrackCount();
                    }
                });
            }
        }catch (Exception e){}
        try{
            // Artists are grouped by name, ignoring case, through findArtist; a new Artist takes
            // the first matching song's album id and artist name.
            artists =new ArrayList<>();
            for(int i=0;i<songs.size();i++){
                if(findArtist(songs.get(i).getArtist())!=null){
                    findArtist(songs.get(i).getArtist()).addSong(songs.get(i));
                }else{
                    Artist artist=new Artist(songs.get(i).getAlbumId(),songs.get(i).getArtist());
                    artist.addSong(songs.get(i));
                    artists.add(artist);
                }
            }
            Collections.sort(artists,new Comparator<Artist>() {
                @Override
                public int compare(Artist e1,Artist e2) {
                    return e1.getName().toUpperCase().compareTo(e2.getName().toUpperCase());
                }
            });
            String sortOrder=service.getArtistsSortOrder();
            // songs_count and albums_count sort descending like the album counts; name or any
            // other value keeps alphabetical order.
            if(sortOrder.equalsIgnoreCase("songs_count")){
                Collections.sort(artists, new Comparator<Artist>() {
                    @Override
                    public int compare(Artist o1, Artist o2) {
                        return o2.getSongCount()-o1.getSongCount();
                    }
                });
            }else if(sortOrder.equalsIgnoreCase("albums_count")){
                Collections.sort(artists, new Comparator<Artist>() {
                    @Override
                    public int compare(Artist o1, Artist o2) {
                        return o2.getAlbumCount()-o1.getAlbumCount();
                    }
                });
            }
        }catch (Exception e){}
        try{
            genres =new ArrayList<>();
            for(int i=0;i<songs.size();i++){
                // Songs with a null genre are left out of the genres page, which also keeps
                // findGenre from getting a null name.
                if(songs.get(i).getGenre()==null)continue;
                if(findGenre(songs.get(i).getGenre())!=null){
                    findGenre(songs.get(i).getGenre()).addSong(songs.get(i));
                }else{
                    // A new genre starts from this song's genre id and name with an empty list,
                    // then receives the song.
                    Genre genre=new Genre(songs.get(i).getGenreId(),songs.get(i).getGenre(),new ArrayList<>());
                    genre.addSong(songs.get(i));
                    genres.add(genre);
                }
            }
            Collections.sort(genres,new Comparator<Genre>() {
                @Override
                public int compare(Genre e1,Genre e2) {
                    return e1.getName().toUpperCase().compareTo(e2.getName().toUpperCase());
                }
            });
            String sortOrder=service.getGenresSortOrder();
            if(sortOrder.equalsIgnoreCase("songs_count")){
                Collections.sort(genres, new Comparator<Genre>() {
                    @Override
                    public int compare(Genre o1, Genre o2) {
                        return o2.getSongCount()-o1.getSongCount();
                    }
                });
            }else if(sortOrder.equalsIgnoreCase("albums_count")){
                Collections.sort(genres, new Comparator<Genre>() {
                    @Override
                    public int compare(Genre o1, Genre o2) {
                        return o2.getAlbumCount()-o1.getAlbumCount();
                    }
                });
            }
        }catch (Exception e){}
        try{
            playlists =new ArrayList<>();
            // Playlists come straight from the service and are sorted by name, ignoring case;
            // there is no other playlist order.
            playlists.addAll(service.getPlaylists());
            Collections.sort(playlists,new Comparator<Playlist>() {
                @Override
                public int compare(Playlist e1,Playlist e2) {
                    return e1.getName().toUpperCase().compareTo(e2.getName().toUpperCase());
                }
            });
        }catch (Exception e){}
        try{
            folders =new ArrayList<>();
            for(int i=0;i<songs.size();i++){
                // Songs are grouped by the folder part of getPath(), as cut by
                // getFolderFromPath. findFolder ignores case, so paths that differ only in case
                // share one folder entry.
                if(findFolder(getFolderFromPath(songs.get(i).getPath()))!=null){
                    findFolder(getFolderFromPath(songs.get(i).getPath())).addSong(songs.get(i));
                }else{
                    // Folder name is the last part of the folder path; for a song at
                    // /music/rock/a.mp3 the path is music/rock and the name is rock.
                    Folder folder=new Folder(songs.get(i).getAlbumId(),getFileName(getFolderFromPath(songs.get(i).getPath())),getFolderFromPath(songs.get(i).getPath()));
                    folder.addSong(songs.get(i));
                    folders.add(folder);
                }
            }
            Collections.sort(folders,new Comparator<Folder>() {
                @Override
                public int compare(Folder e1,Folder e2) {
                    return e1.getName().toUpperCase().compareTo(e2.getName().toUpperCase());
                }
            });
            String sortOrder=service.getFoldersSortOrder();
            // Folders offer just songs_count besides the default name order.
            if(sortOrder.equalsIgnoreCase("songs_count")){
                Collections.sort(folders, new Comparator<Folder>() {
                    @Override
                    public int compare(Folder o1, Folder o2) {
                        return o2.getSongCount()-o1.getSongCount();
                    }
                });
            }
        }catch (Exception e){}
        try{
            playlistAdapter =new PlaylistAdapter(this, playlists);
            songAdapter =new SongAdapter(this, songs);
            artistAdapter =new ArtistAdapter(this, artists);
            folderAdapter =new FolderAdapter(this, folders);
            albumAdapter =new AlbumAdapter(this, albums);
            genreAdapter =new GenreAdapter(this, genres);
            // One adapter holding a single empty string stands in for any list with no items, so
            // the page shows a placeholder row instead of nothing.
            emptyAdapter=new EmptyListAdapter(this, new ArrayList<String>(Collections.singleton("")));
            playlistsList.setAdapter(playlists.size()>0?playlistAdapter:emptyAdapter);
            songsList.setAdapter(songs.size()>0?songAdapter:emptyAdapter);
            artistsList.setAdapter(artists.size()>0?artistAdapter:emptyAdapter);
            foldersList.setAdapter(folders.size()>0?folderAdapter:emptyAdapter);
            albumsGrid.setAdapter(albums.size()>0?albumAdapter:emptyAdapter);
            genresList.setAdapter(genres.size()>0?genreAdapter:emptyAdapter);
            // With no albums the grid uses one column so the placeholder row spans the width;
            // otherwise columns fit the screen.
            albumsGrid.setNumColumns(albums.size()>0?GridView.AUTO_FIT:1);
        }catch (Exception e){}
        try{
            // No animation, so a rebuild does not visibly swipe; the button visibility below
            // repeats the rule in the page change listener.
            viewPager.setCurrentItem(currentPage,false);
            if(viewPager.getCurrentItem()==0){
                // Page 0 (playlists) shows create-playlist and favorites, page 1 (songs) shows
                // shuffle, the other pages show none of the three.
                createPlaylistButton.setVisibility(View.VISIBLE);
                favoritesButton.setVisibility(View.VISIBLE);
                shuffleButton.setVisibility(View.GONE);
            }else if(viewPager.getCurrentItem()==1){
                createPlaylistButton.setVisibility(View.GONE);
                favoritesButton.setVisibility(View.GONE);
                shuffleButton.setVisibility(View.VISIBLE);
            }else{
                createPlaylistButton.setVisibility(View.GONE);
                favoritesButton.setVisibility(View.GONE);
                shuffleButton.setVisibility(View.GONE);
            }
        }catch (Exception e){}
        try{
            // States saved at the start are put back; if saving failed they may be null or older
            // values.
            playlistsList.onRestoreInstanceState(playlistsState);
            songsList.onRestoreInstanceState(songsState);
            artistsList.onRestoreInstanceState(artistsState);
            foldersList.onRestoreInstanceState(foldersState);
            albumsGrid.onRestoreInstanceState(albumsState);
            genresList.onRestoreInstanceState(genresState);
        }catch (Exception e){}
    }

    /**
     * Scrolls one page to a position carried on the current intent under tmp1 and tmp2, using
     * intent_extra to choose the page.
     */
    public void restoreSelection(){
        try{
            int px=getIntent().getIntExtra("tmp1",-1);
            int py=getIntent().getIntExtra("tmp2",-1);
            // hasExtra is checked because tmp2 holds a top offset that can itself be -1, so the -1
            // default cannot tell a missing value apart.
            boolean hasPy=getIntent().hasExtra("tmp2");
            String s=getIntent().getStringExtra("intent_extra");
            // The extras are removed right away so a later onResume with the same intent does not
            // scroll again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");
            if(px!=-1&&hasPy&&s!=null){
                if(s.equalsIgnoreCase("multiselect_playlists")){
                    playlistsList.setSelectionFromTop(px,py);
                }else if(s.equalsIgnoreCase("multiselect")){
                    songsList.setSelectionFromTop(px,py);
                }else if(s.equalsIgnoreCase("multiselect_artists")){
                    artistsList.setSelectionFromTop(px,py);
                }else if(s.equalsIgnoreCase("multiselect_folders")){
                    foldersList.setSelectionFromTop(px,py);
                }
                // The albums grid takes only the position, so py is not used for it.
                if(s.equalsIgnoreCase("multiselect_albums")){
                    albumsGrid.setSelection(px);
                }else if(s.equalsIgnoreCase("multiselect_genres")){
                    genresList.setSelectionFromTop(px,py);
                }
            }
        }catch (Exception e){}
    }

    /**
     * Explains why media access is needed. OK opens the app's system settings with request code
     * 1238 so onActivityResult checks the permission again on return; Cancel closes the activity.
     */
    public void showPermissionDialog(){
        try{
            // A dialog still open from an earlier call is closed first, so only the newest one is
            // kept in permissionDialog.
            cancelPermissionDialog();
            LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_grant_media_permission, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(linearLayout);
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    openAppSettings();
                    dialogInterface.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    finish();
                }
            });
            permissionDialog=alert.show();
        }catch (Exception e){}
    }

    /**
     * Non-cancelable dialog shown while the service loads; cancelLoadingDialog closes it, called
     * from onVisibilityChanged.
     */
    public void showLoadingDialog(){
        try{
            LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_loading_media_files, null);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(linearLayout);
            alert.setCancelable(false);
            loadingDialog=alert.show();
        }catch (Exception e){}
    }

    /**
     * Asks for a store rating. OK stores ratings_given, opens the store page for this package
     * through the Play Store app, and closes the activity; Cancel only closes the activity.
     */
    public void showRatingDialog(){
        try{
            // This increment stays in memory and is not written back to the preferences.
            appStartCount +=1;
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getString(R.string.ask_for_ratings_description));
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try{
                        preferencesEditor.putBoolean("ratings_given", true);
                        // commit writes synchronously, so the flag is stored before the activity
                        // finishes.
                        preferencesEditor.commit();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                        intent.setPackage("com.android.vending");
                        startActivity(intent);
                    }catch (Exception e){}
                    dialogInterface.cancel();
                    finish();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    finish();
                }
            });
            alert.show();
        }catch (Exception e){}
    }

    /**
     * Starts MainService as a foreground service so it can outlive this screen, then binds to it.
     * bindRequested keeps a second call from binding again.
     */
    public void startAndBindService(){
        if(!bindRequested){
            serviceIntent = new Intent(getApplicationContext(), MainService.class);
            startForegroundService(serviceIntent);
            bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing player screen forward instead of stacking a new one.
     */
    public void openNowPlaying(){
        try{
            Intent intent=new Intent(getApplicationContext(), ActivityPlayer.class);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    public void addToQueue(long songId){
        try{
            service.addToQueueLast(songId);
        }catch (Exception e){}
    }

    /**
     * playlistId indexes playlists, as the menu lists them, and the playlist is then addressed by
     * its name. An index out of range throws and is ignored.
     */
    public void addSongToPlaylist(long songId,int playlistId){
        try{
            String playlistName=playlists.get(playlistId).getName();
            service.addSongToPlaylist(playlistName,songId);
        }catch (Exception e){}
    }

    /**
     * Popup with a make_playlist entry from XML followed by one item per playlist. Playlist items
     * use group 1, their index in playlists as item id and index plus one as order, so a click
     * maps straight back to addSongToPlaylist.
     */
    public void showAddToPlaylistMenu(long songId2, View view){
        try{
            PopupMenu popupMenu=new PopupMenu(this,view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
            try{
                for(int i=0;i<playlists.size();i++){
                    popupMenu.getMenu().add(1,i,i+1,playlists.get(i).getName());
                }
            }catch (Exception e){}
            // The menu is shown before the listener is attached; a click can only arrive after
            // this method returns, so the listener is in place by then.
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try{
                        // Any item id other than make_playlist is taken as a playlist index.
                        if(menuItem.getItemId()==R.id.make_playlist){
                            createPlaylistWithSong(songId2);
                        }else{
                            addSongToPlaylist(songId2,menuItem.getItemId());
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch (Exception e){}
    }

    /**
     * Plays songId2 from the songs page: a click on the current song resumes it if paused and
     * otherwise does nothing, while any other song starts playing. The queue is then replaced by
     * songIds in page order. listType2 is not used.
     */
    public void playSongList(long songId2, String listType2){
        try{
            if(service.getCurrentSongId()==songId2){
                if(!service.isPlaying()){
                    service.resumePlayback();
                }
            }else{
                service.playSong(songId2);
            }
            service.resetQueue2(songIds);
            // An empty title and the all-songs type mark the queue as the plain song list, with
            // modified and selected flags cleared.
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.all_songs));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        }catch (Exception e){}
    }

    /**
     * Colors the status and navigation bars and sets the window background chosen by theme9.
     */
    public void applyWindowTheme(Activity activity){
        try{
            Window window=activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // Example: theme9 1 uses the second drawable, -1 decodes the custom wallpaper for the
            // current orientation, and 5 falls back to the first drawable.
            if(theme9 >=0&& theme9 <backgroundResIds.length){
                window.setBackgroundDrawableResource(backgroundResIds[theme9]);
            }else if(theme9 ==-1){
                window.setBackgroundDrawable(new BitmapDrawable(getResources(),AppUtils.loadCustomWallpaper(getApplicationContext(),getResources().getConfiguration().orientation)));
            }else{
                window.setBackgroundDrawableResource(backgroundResIds[0]);
            }
        }catch (Exception e){}
    }

    /**
     * After the user confirms, the playlist is removed by name and a success toast is shown; the
     * lists are not rebuilt here.
     */
    public void confirmDeletePlaylist(String playlistName){
        try{
            LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_delete_playlist, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(linearLayout);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    service.removePlaylist(playlistName);
                    Toast.makeText(getApplicationContext(),getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();
                    dialogInterface.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            alert.show();
        }catch (Exception e){}
    }

    /**
     * Collects the album's song ids and hands them to the service with saveQueueSnapshot before
     * opening the cover editor. The intent carries only edit_type, so the editor reaches the ids
     * through the service. An album with no songs shows an empty-list toast instead.
     */
    public void changeAlbumCover(String albumName,String artistName){
        try{
            ArrayList<Long> ids=new ArrayList<>();
            ids.addAll(service.toSongIds(service.getAlbumSongs(albumName,artistName)));
            if(ids.size()>0){
                service.saveQueueSnapshot(ids);
                Intent intent =new Intent(this, ActivityEditTags3.class);
                intent.putExtra("edit_type","change_cover");
                try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    /**
     * Android 11 and later go through the system delete request; older versions ask here and
     * delete on a background thread.
     */
    public void deleteSongs(ArrayList<Long>ids){
        try{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                requestDeleteSongs(ids);
            }else{
                confirmDeleteSongs(ids);
            }
        }catch (Exception e){}
    }

    public void addSongsToPlaylist(ArrayList<Long>ids,int playlistId){
        try{
            String playlistName=playlists.get(playlistId).getName();
            service.addSongsToPlaylist(playlistName,ids);
        }catch (Exception e){}
    }

    public void showAddListToPlaylistMenu(ArrayList<Long>ids2, View view){
        try{
            PopupMenu popupMenu=new PopupMenu(this,view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
            try{
                for(int i=0;i<playlists.size();i++){
                    popupMenu.getMenu().add(1,i,i+1,playlists.get(i).getName());
                }
            }catch (Exception e){}
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try{
                        if(menuItem.getItemId()==R.id.make_playlist){
                            createPlaylistFromSongs(ids2);
                        }else{
                            addSongsToPlaylist(ids2,menuItem.getItemId());
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch (Exception e){}
    }

    /**
     * The argument is ignored; any call closes the activity.
     */
    @Override
    public void onSelectionChanged(boolean newSelection) {
        finish();
    }

    /**
     * The clicked row's SongViewHolder tag supplies the album's id, name and artist for the album
     * songs screen.
     */
    public void albumClicked(View view){
        try{
            long albumId= ((SongViewHolder)view.getTag()).id;
            String albumName=((SongViewHolder)view.getTag()).albumName;
            String artistName=((SongViewHolder)view.getTag()).artistName;
            Intent intent= new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            intent.putExtra("album_name",albumName);
            intent.putExtra("artist_name",artistName);
            intent.putExtra("album_id",albumId);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch(Exception e){}
    }

    public void artistClicked(View view){
        try{
            String artist= ((SongViewHolder)view.getTag()).artistName;
            Intent intent=new Intent(getApplicationContext(), ActivityArtistSongs.class);
            intent.putExtra("artist_name", artist);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch(Exception e){}
    }

    /**
     * Returns the first album whose title equals albumTitle, ignoring case, or null; a null
     * albumTitle throws.
     */
    public Album findAlbum(String albumTitle,String albumArtist){
        for(int i=0;i<albums.size();i++){
            if(albumTitle.equalsIgnoreCase(albums.get(i).getTitle())){
                return albums.get(i);
            }
        }
        return null;
    }

    /**
     * Linear search by artist name, ignoring case; returns null when none matches, and a null
     * artistName throws.
     */
    public Artist findArtist(String artistName){
        for(int i=0;i<artists.size();i++){
            if(artistName.equalsIgnoreCase(artists.get(i).getName())){
                return artists.get(i);
            }
        }
        return null;
    }

    /**
     * Single-song form of deleteSongs: system request on Android 11 and later, local confirmation
     * dialog before that.
     */
    public void deleteSong(long songId){
        try{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                requestDeleteSong(songId);
            }else{
                confirmDeleteSong(songId);
            }
        }catch (Exception e){}
    }

    /**
     * Asks for a name and creates a playlist holding ids. The name is trimmed, and a blank name
     * only shows a toast; the dialog closes in both cases.
     */
    public void createPlaylistFromSongs(ArrayList<Long>ids){
        try{
            LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText=linearLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(linearLayout);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String txt=editText.getText().toString().trim();
                    if(!txt.isEmpty()){
                        service.createPlaylistWithSongs(ids,txt);
                    }else{
                        Toast.makeText(getApplicationContext(),getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alert.show();
        }catch (Exception e){}
    }

    /**
     * The argument is ignored: any call rebuilds the lists and closes the loading dialog if one is
     * open.
     */
    @Override
    public void onVisibilityChanged(boolean newVisibility) {
        refreshLists();
        cancelLoadingDialog();
    }

    /**
     * Tapping the bottom bar opens the player screen.
     */
    public void bottomClicked(View view){
        openNowPlaying();
    }

    /**
     * Matches a folder by its path, ignoring case; a null folderPath throws.
     */
    public Folder findFolder(String folderPath){
        for(int i=0;i<folders.size();i++){
            if(folderPath.equalsIgnoreCase(folders.get(i).getPath())){
                return folders.get(i);
            }
        }
        return null;
    }

    public void editSongTags(long songId2){
        try{
            openEditTags(songId2);
        }catch (Exception e){}
    }

    /**
     * Opens album multi-select, passing the grid's scroll position as tmp1 and tmp2 and the album
     * and artist names as tmp3 and tmp4. restoreSelection reads tmp1 and tmp2 again from an intent
     * that comes back with them.
     */
    public void openAlbumMultiSelect(String val,String val2){
        try{
            int px=albumsGrid.getFirstVisiblePosition();
            // Top of the first visible child, negative when it is partly scrolled off; with no
            // children getChildAt returns null and the whole call is dropped by the catch.
            int py=albumsGrid.getChildAt(0).getTop();
            Intent intent =new Intent(getApplicationContext(), ActivityMultiSelectAlbums.class);
            try{
                intent.putExtra("tmp1",px);
                intent.putExtra("tmp2",py);
                intent.putExtra("tmp3",val);
                intent.putExtra("tmp4",val2);
                intent.putExtra("intent_extra","albums");
            }catch (Exception e){}
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Local confirmation for older Android versions; OK closes the dialog and starts
     * deleteSongsInBackground.
     */
    public void confirmDeleteSongs(ArrayList<Long>ids){
        try{
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.delete));
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    deleteSongsInBackground(ids);
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            alert.show();
        }catch (Exception e){}
    }

    public void createPlaylistButtonClicked(View view){
        try{
            LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText=linearLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(linearLayout);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String txt=editText.getText().toString().trim();
                    if(!txt.isEmpty()){
                        service.createPlaylist(txt);
                    }else{
                        Toast.makeText(getApplicationContext(),getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alert.show();
        }catch (Exception e){}
    }

    /**
     * Text after the last slash: music/rock gives rock, and a string without a slash is returned
     * whole because lastIndexOf gives -1 and the start becomes 0. null yields an empty string.
     */
    public String getFileName(String path){
        try{
            return path.substring(path.lastIndexOf("/")+1);
        }catch (Exception e){return "";}
    }

    public void createPlaylistWithSong(long songId2){
        try{
            ArrayList<Long>ids=new ArrayList<>();
            ids.add(songId2);
            LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            EditText editText=linearLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(linearLayout);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String txt=editText.getText().toString().trim();
                    if(!txt.isEmpty()){
                        service.createPlaylistWithSongs(ids,txt);
                    }else{
                        Toast.makeText(getApplicationContext(),getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alert.show();
        }catch (Exception e){}
    }

    /**
     * Same hand-off as changeAlbumCover: ids go through saveQueueSnapshot and the edit screen
     * opens with edit_type rename_album.
     */
    public void renameAlbum(String album,String artist){
        try{
            ArrayList<Long> ids=new ArrayList<>();
            ids.addAll(service.toSongIds(service.getAlbumSongs(album,artist)));
            if(ids.size()>0){
                service.saveQueueSnapshot(ids);
                Intent intent =new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type","rename_album");
                try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    /**
     * Deletes several songs through the content resolver on a worker thread while a non-cancelable
     * wait dialog is shown, then reports on the UI thread and removes the ids from the service's
     * library.
     */
    public void deleteSongsInBackground(ArrayList<Long>ids){
        LinearLayout linearLayout2 =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
        alert2.setView(linearLayout2);
        alert2.setCancelable(false);
        AlertDialog deleteDialog =alert2.show();

        ArrayList<String>paths=new ArrayList<>();
        ArrayList<Uri>uris =new ArrayList<>();

        // Paths and URIs are built on the calling thread from the service's song records, index
        // for index with ids.
        for(int i=0;i<ids.size();i++){
            paths.add(service.findSongById(ids.get(i)).getPath());
            uris.add(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i)));
        }
        // Created on the calling thread, so the result task posted to it runs there and may touch
        // the dialog and toasts.
        Handler handler=new Handler();
        Thread thread=new BatchDeleteThread(this,ids,uris,paths,"null") {
            @Override
            public void run() {
                ArrayList<Long>ids2=new ArrayList<>();
                int successCount =0;
                int failCount =0;
                // Each URI is deleted separately; one that throws is counted as a failure and left
                // out of ids2, and the loop carries on.
                for(int i=0;i<paths.size();i++){
                    successCount++;
                    try{
                        context.getContentResolver().delete(uris.get(i),null, null);
                        ids2.add(ids.get(i));
                    }catch (Exception ee){failCount++;}
                }
                // Report back on the UI thread and drop only the files that were actually deleted
                handler.post(new IdListTask(successCount,failCount,ids2) {
                    @Override
                    public void run() {
                        deleteDialog.cancel();
                        if(failures !=0){
                            Toast.makeText(getApplicationContext(),String.format(Locale.getDefault(),getString(R.string.delete_failed_for_this_many_files_permission_denied),failures),Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getApplicationContext(),getString(R.string.deleted_successfully),Toast.LENGTH_SHORT).show();
                        }
                        service.removeSongsFromLibrary(ids);
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Returns the first genre whose name matches, ignoring case, or null. A null genreName throws;
     * refreshLists skips songs whose genre is null before calling this.
     */
    public Genre findGenre(String genreName){
        for(int i=0;i<genres.size();i++){
            if(genreName.equalsIgnoreCase(genres.get(i).getName())){
                return genres.get(i);
            }
        }
        return null;
    }

    /**
     * Local confirmation for one song on older Android versions; OK hands the id to deleteSongNow.
     */
    public void confirmDeleteSong(long songId){
        try{
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.delete_song));
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    deleteSongNow(songId);
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            alert.show();
        }catch (Exception e){}
    }

    /**
     * Sends the songs' content URIs to a share chooser as audio; an empty list still opens the
     * chooser with no streams.
     */
    public void shareSongs(ArrayList<Long>ids){
        try{
            ArrayList<Uri> uris=new ArrayList<>();
            for(int i=0;i<ids.size();i++){
                Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i));
                uris.add(uri);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("audio/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
        }catch (Exception e){}
    }

    public void eqButtonClicked(View view){
        try{
            Intent intent=new Intent(getApplicationContext(), ActivityEqualizer.class);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Asks the service to shut down; nothing happens when not bound.
     */
    public void exitButtonClicked(View view){
        try{
            if(serviceBound){
                service.closeService();
            }
        }catch (Exception e){}
    }

    /**
     * Folder path without the leading slash and file name: /music/rock/a.mp3 gives music/rock. A
     * path with no slash, or whose only slash is the first character, makes substring throw and
     * returns an empty string.
     */
    public String getFolderFromPath(String path){
        try{
            return path.substring(1,path.lastIndexOf("/"));
        }catch (Exception e){return "";}
    }

    public void openEditTags(long songId2){
        try{
            Intent airplay=new Intent(this, ActivityEditTags.class);
            airplay.putExtra("sent_song_id",songId2);
            try{airplay.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(airplay);
        }catch(Exception e){}
    }

    public void favoritesListButtonClicked(View view){
        try{
            Intent intent=new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    public void folderClicked(View view){
        try{
            String folderPath= ((SongViewHolder)view.getTag()).folderPath;
            Intent intent= new Intent(getApplicationContext(), ActivityFolderSongs.class);
            intent.putExtra("folder_path", folderPath);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    public void openArtistMultiSelect(String text){
        try{
            int px=artistsList.getFirstVisiblePosition();
            int py=artistsList.getChildAt(0).getTop();
            Intent intent=new Intent(getApplicationContext(), ActivityMultiSelectArtists.class);
            try{
                intent.putExtra("tmp1",px);
                intent.putExtra("tmp2",py);
                intent.putExtra("tmp3",text);
                intent.putExtra("intent_extra","artists");
            }catch (Exception e){}
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * currentSongId is updated by the poll task, so this lags the service by up to one 200 ms
     * tick.
     */
    public boolean isCurrentSong(long songId2){
        return songId2==currentSongId;
    }

    public void genreClicked(View view){
        try{
            long genreId= ((SongViewHolder)view.getTag()).id;
            String genreName=((SongViewHolder)view.getTag()).genreName;
            Intent intent= new Intent(getApplicationContext(), ActivityGenreSongs.class);
            intent.putExtra("genre_id",genreId);
            intent.putExtra("genre_name", genreName);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch(Exception e){}
    }

    /**
     * Opens song multi-select with the list's scroll position and the long-pressed song id as
     * tmp3.
     */
    public void openSongMultiSelect(long songId){
        try{
            int px=songsList.getFirstVisiblePosition();
            int py=songsList.getChildAt(0).getTop();
            Intent intent=new Intent(getApplicationContext(), ActivityMultiSelect.class);
            try{
                intent.putExtra("tmp1",px);
                intent.putExtra("tmp2",py);
                intent.putExtra("tmp3",songId);
                intent.putExtra("intent_extra","songs");
            }catch (Exception e){}
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    public void openFolderMultiSelect(String val){
        try{
            int px=foldersList.getFirstVisiblePosition();
            int py=foldersList.getChildAt(0).getTop();
            Intent intent =new Intent(getApplicationContext(), ActivityMultiSelectFolders.class);
            try{
                intent.putExtra("tmp1",px);
                intent.putExtra("tmp2",py);
                intent.putExtra("tmp3",val);
                intent.putExtra("intent_extra","folders");
            }catch (Exception e){}
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    public void playSongNext(long songId){
        try{
            service.addToQueueNext(songId);
        }catch (Exception e){}
    }

    public void openGenreMultiSelect(String val){
        try{
            int px=genresList.getFirstVisiblePosition();
            int py=genresList.getChildAt(0).getTop();
            Intent intent=new Intent(getApplicationContext(), ActivityMultiSelectGenres.class);
            try{
                intent.putExtra("tmp1",px);
                intent.putExtra("tmp2",py);
                intent.putExtra("tmp3",val);
                intent.putExtra("intent_extra","genres");
            }catch (Exception e){}
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Deletes one song on a DeleteSongTask thread while a wait dialog is shown. The song's path is
     * looked up first, and the handler, dialog and id go to the task for its result step.
     */
    public void deleteSongNow(long songId2){
        LinearLayout linearLayout2 =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
        alert2.setView(linearLayout2);
        alert2.setCancelable(false);
        AlertDialog deleteDialog =alert2.show();

        String mediaFilePath = service.findSongById(songId2).getPath();
        long id = songId2;
        Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        Handler handler=new Handler();
        // The activity is passed both as owner and as Context; the path fills the superclass's
        // albumArtPath slot and the string "null" its title slot.
        Thread deleteThread=new DeleteSongTask(this,this,uri,mediaFilePath,"null",handler,deleteDialog,songId2);
        deleteThread.start();
    }

    public void openPlaylistMultiSelect(String text){
        try{
            int px=playlistsList.getFirstVisiblePosition();
            int py=playlistsList.getChildAt(0).getTop();
            Intent intent=new Intent(getApplicationContext(), ActivityMultiSelectPlaylists.class);
            try{
                intent.putExtra("tmp1",px);
                intent.putExtra("tmp2",py);
                intent.putExtra("tmp3",text);
                intent.putExtra("intent_extra","playlists");
            }catch (Exception e){}
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Sets the song as the default ringtone when this app may write system settings.
     */
    public void setRingtone(long songId){
        try{
            if(Settings.System.canWrite(this)){
                RingtoneManager.setActualDefaultRingtoneUri(this,
                        RingtoneManager.TYPE_RINGTONE,
                        ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.ringtone_set),Toast.LENGTH_SHORT).show();
            }else{
                String toastit=getResources().getString(R.string.write_settings_permission_required);
                Toast.makeText(getApplicationContext(),toastit,Toast.LENGTH_LONG).show();
                // Without that permission the user is sent to this app's write-settings page and
                // must choose the ringtone again afterwards.
                Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }catch (Exception e){}
    }

    /**
     * Artist version of the rename hand-off, with edit_type rename_artist.
     */
    public void renameArtist(String artistName){
        try{
            ArrayList<Long> ids=new ArrayList<>();
            ids.addAll(service.toSongIds(service.getArtistSongs(artistName)));
            if(ids.size()>0){
                service.saveQueueSnapshot(ids);
                Intent intent =new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type","rename_artist");
                try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    public void shareSong(long songId2){
        try{
            Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId2);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        }catch (Exception e){}
    }

    /**
     * Genre version of the rename hand-off, with edit_type rename_genre.
     */
    public void renameGenre(String genreName){
        try{
            ArrayList<Long> ids=new ArrayList<>();
            ids.addAll(service.toSongIds(service.getGenreSongs(genreName)));
            if(ids.size()>0){
                service.saveQueueSnapshot(ids);
                Intent intent =new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type","rename_genre");
                try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){}
    }

    public void lyricsButtonClicked(View view){
        try{
            Intent intent=new Intent(getApplicationContext(), ActivityLyrics.class);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Fills the details dialog for one song: title, album, artist, duration as hh:mm:ss, file path
     * and size in megabytes. An unknown id shows nothing.
     */
    public void showSongDetails(long songId2){
        try{
            Song song=service.findSongById(songId2);
            if(song!=null){
                LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_details, null);
                TextView name,album,artist,dur,filePath,size;
                name=linearLayout.findViewById(R.id.name);
                album=linearLayout.findViewById(R.id.album);
                artist=linearLayout.findViewById(R.id.artist);
                dur=linearLayout.findViewById(R.id.dur);
                filePath=linearLayout.findViewById(R.id.file_path);
                size=linearLayout.findViewById(R.id.size);
                long millis= song.getDuration();
                // Example: 3,725,000 ms is 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds,
                // shown as 01:02:05.
                String hms = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
                name.setText(song.getTitle());
                album.setText(song.getAlbum());
                artist.setText(song.getArtist());
                dur.setText(hms);
                filePath.setText(song.getPath());
                float file_size=new File(song.getPath()).length();
                // Bytes over 1,048,576: 5,242,880 bytes give 5.0. A missing file has length 0 and
                // shows 0.
                file_size=file_size/(1024*1024);
                size.setText(String.format(Locale.getDefault(),getString(R.string.this_many_megabytes),file_size));
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setView(linearLayout);
                alert.show();
            }
        }catch (Exception e){}
    }

    /**
     * Rename dialog prefilled with the current name; a blank trimmed name only shows a toast.
     */
    public void renamePlaylist(String playlistName){
        try{
            LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_rename_playlist, null);
            EditText editText=linearLayout.findViewById(R.id.edit_text);
            editText.setText(playlistName);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(linearLayout);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String txt=editText.getText().toString().trim();
                    if(!txt.isEmpty()){
                        service.renamePlaylist(playlistName,txt);
                        Toast.makeText(getApplicationContext(), getString(R.string.renamed_successfully), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alert.show();
        }catch (Exception e){}
    }

    /**
     * Main overflow menu; each entry calls the matching button handler with a null view, so those
     * handlers must not use their view argument.
     */
    public void menuButtonClicked(View view){
        try{
            PopupMenu popupMenu=new PopupMenu(this,view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main, popupMenu.getMenu());
            try{
                if(viewPager.getCurrentItem()==0){
                    // The playlists page has no sort dialog, so the sort entry is removed there.
                    popupMenu.getMenu().removeItem(R.id.sort);
                }
            }catch (Exception e){}
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try{
                        if(menuItem.getItemId()==R.id.sort){
                            sortButtonClicked(null);
                        }else if(menuItem.getItemId()==R.id.refresh){
                            refreshButtonClicked(null);
                        }else if(menuItem.getItemId()==R.id.search){
                            searchButtonClicked(null);
                        }else if(menuItem.getItemId()==R.id.sleep_timer){
                            sleepTimerButtonClicked(null);
                        }else if(menuItem.getItemId()==R.id.equalizer){
                            eqButtonClicked(null);
                        }else if(menuItem.getItemId()==R.id.settings){
                            settingsButtonClicked(null);
                        }else if(menuItem.getItemId()==R.id.exit){
                            exitButtonClicked(null);
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch (Exception e){}
    }

    public void setAlbumsSort(String val){
        try{
            service.setAlbumsSortOrder(val);
        }catch (Exception e){}
    }

    public void nextButtonClicked(View view){
        try{
            service.playNextTrack();
        }catch (Exception e){}
    }

    public void setArtistsSort(String val){
        try{
            service.setArtistsSortOrder(val);
        }catch (Exception e){}
    }

    /**
     * Handles three returns: 1236 from the system delete request, 1239 for a single pending id,
     * and 1238 from the app settings screen opened by the permission dialog.
     */
    @Override
    public void onActivityResult(int request2, int result2, Intent data){
        super.onActivityResult(request2, result2, data);
        try{
            // Only RESULT_OK removes the songs; a refused request leaves pendingDeleteIds as it
            // was until the next request replaces it.
            if(request2==1236&&result2==Activity.RESULT_OK){
                service.removeSongsFromLibrary(pendingDeleteIds);
                pendingDeleteIds.clear();
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }else if(request2==1239&&result2==Activity.RESULT_OK){
                // Deletes pendingDeleteId through the resolver itself, removes it from the
                // library, then resets it to 0.
                Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,pendingDeleteId);
                ContentResolver resolver = getContentResolver();
                resolver.delete(uri, null, null);
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                service.removeSongFromLibrary(pendingDeleteId);
                pendingDeleteId=0;
                Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }else if(request2==1238){
                // The result code is not checked here; the permission is read again, because
                // returning from settings says nothing about what changed there.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                    if(checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO)== PackageManager.PERMISSION_GRANTED){
                        hasPermission =true;
                        startAndBindService();
                        cancelPermissionDialog();
                    }else{
                        hasPermission =false;
                        showPermissionDialog();
                    }
                }else{
                    if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
                        hasPermission =true;
                        startAndBindService();
                        cancelPermissionDialog();
                    }else{
                        hasPermission =false;
                        showPermissionDialog();
                    }
                }
            }
        }catch (Exception e){}
    }

    @Override
    public void onBackPressed() {
        // Prompts for a rating on back when none was given and the launch count is a positive
        // multiple of five, for example on launch 5, 10 or 15; launch 7 goes back normally.
        if(!ratingsGiven&& appStartCount >=5&& appStartCount %5==0){
            showRatingDialog();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate so the night mode is set before the layout is
        // inflated.
        try{
            preferences6 = getApplicationContext().getSharedPreferences("my_settings",Context.MODE_PRIVATE);
            preferencesEditor=preferences6.edit();
            theme9 =preferences6.getInt("theme",0);
            appliedTheme=theme9;
            startScreen=preferences6.getInt("start_screen",1);
            currentPage=startScreen;
            ratingsGiven=preferences6.getBoolean("ratings_given",false);
            appStartCount =preferences6.getLong("app_start_times",0);
            // The incremented count is written back immediately, so the launch counts even if the
            // activity closes early.
            appStartCount++;
            preferencesEditor.putLong("app_start_times", appStartCount);
            preferencesEditor.commit();
            // Theme 1 selects light mode; every other value selects dark mode.
            if(theme9 ==1){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }else{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }catch (Exception e){}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        LinearLayout root=findViewById(R.id.root);
        LinearLayout header=findViewById(R.id.header);
        LinearLayout bottom=findViewById(R.id.bottom);

        // Android 13 and later need READ_MEDIA_AUDIO, older versions READ_EXTERNAL_STORAGE. A
        // missing grant is requested with code 1234, answered in onRequestPermissionsResult.
        try{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                if(checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO)== PackageManager.PERMISSION_GRANTED){
                    hasPermission =true;
                }else{
                    hasPermission =false;
                    requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO},1234);
                }
            }else{
                if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
                    hasPermission =true;
                }else{
                    hasPermission =false;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},1234);
                }
            }
        }catch (Exception e){
            // If the check itself throws, permission is assumed so onResume still binds the
            // service.
            hasPermission =true;
        }

        createPlaylistButton=findViewById(R.id.create_playlist_button);
        shuffleButton=findViewById(R.id.shuffle_button);
        favoritesButton=findViewById(R.id.favorites_playlist_button);
        playPauseButton=findViewById(R.id.play_pause);
        albumArt=findViewById(R.id.album_art);
        songNameText=findViewById(R.id.song_name);
        artistNameText=findViewById(R.id.artist_name);

        inflater=LayoutInflater.from(this);
        // The six page views are inflated without a parent because the ViewPagerAdapter attaches
        // them.
        playlistsList =(ListView)inflater.inflate(R.layout.listview_2, null);
        songsList =(ListView)inflater.inflate(R.layout.listview, null);
        artistsList =(ListView)inflater.inflate(R.layout.listview, null);
        foldersList =(ListView)inflater.inflate(R.layout.listview, null);
        albumsGrid =(GridView) inflater.inflate(R.layout.gridview, null);
        genresList =(ListView) inflater.inflate(R.layout.listview, null);

        viewPager=findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        // Titles and views must stay in the same order: indices 0 to 5 are playlists, songs,
        // artists, folders, albums and genres, which sortButtonClicked and the button visibility
        // rules rely on.
        sectionsAdapter = new ViewPagerAdapter(6,
                new String[]{
                        getString(R.string.playlists),
                        getString(R.string.songs),
                        getString(R.string.artists),
                        getString(R.string.folders),
                        getString(R.string.albums),
                        getString(R.string.genres)
                },
                new View[]{
                        playlistsList,
                        songsList,
                        artistsList,
                        foldersList,
                        albumsGrid,
                        genresList
                });
        viewPager.setAdapter(sectionsAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {}
            @Override
            public void onPageScrolled(int i, float v, int i1) {}
            @Override
            public void onPageSelected(int i) {
                try{
                    // currentPage is stored so refreshLists returns to this page after a rebuild.
                    currentPage=i;
                    if(i==0){
                        createPlaylistButton.setVisibility(View.VISIBLE);
                        favoritesButton.setVisibility(View.VISIBLE);
                        shuffleButton.setVisibility(View.GONE);
                    }else if(i==1){
                        createPlaylistButton.setVisibility(View.GONE);
                        favoritesButton.setVisibility(View.GONE);
                        shuffleButton.setVisibility(View.VISIBLE);
                    }else{
                        createPlaylistButton.setVisibility(View.GONE);
                        favoritesButton.setVisibility(View.GONE);
                        shuffleButton.setVisibility(View.GONE);
                    }
                }catch (Exception e){}
            }
        });

        try{
            // A limit of 5 keeps the pages on each side of the current one alive, so all six stay
            // attached and keep their scroll state.
            viewPager.setOffscreenPageLimit(5);
        }catch (Exception e){}

        playlistsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // With no playlists the list shows the single placeholder row, so a long press
                // there opens nothing; the other five handlers follow the same guard.
                if(playlists.size()>0){
                    openPlaylistMultiSelect(((SongViewHolder)view.getTag()).playlistName);
                }
                return true;
            }
        });

        songsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(songs.size()>0){
                    openSongMultiSelect(((SongViewHolder)view.getTag()).id);
                }
                return true;
            }
        });

        artistsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(artists.size()>0){
                    openArtistMultiSelect(((SongViewHolder)view.getTag()).artistName);
                }
                return true;
            }
        });

        foldersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(folders.size()>0){
                    openFolderMultiSelect(((SongViewHolder)view.getTag()).folderPath);
                }
                return true;
            }
        });

        albumsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(albums.size()>0){
                    openAlbumMultiSelect(((SongViewHolder)view.getTag()).albumName,((SongViewHolder)view.getTag()).artistName);
                }
                return true;
            }
        });

        genresList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(genres.size()>0){
                    openGenreMultiSelect(((SongViewHolder)view.getTag()).genreName);
                }
                return true;
            }
        });

        // The timer runs on its own thread, and uiHandler, made here on the main thread, carries
        // each tick back to the main thread where views may be changed.
        timer = new Timer();
        uiHandler = new Handler();
        // Polls the service to keep the play button, title and album art of the bottom bar up to date
        uiUpdateTask=new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    public void run() {
                        try{
                            // Each check is in its own try, so before the service is bound the
                            // null service throws and the tick changes nothing.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseButton.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        }catch (Exception e){}

                        try{
                            // Title, artist and art are redrawn only when the track id changes,
                            // not on every tick.
                            if(currentSongId != service.getCurrentSongId()) {
                                currentSongId = service.getCurrentSongId();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());
                                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                ContentResolver res = getContentResolver();
                                InputStream in = null;
                                Bitmap artwork = null;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 2 decodes half the width and height, a quarter
                                // of the pixels, which is enough for the small bottom-bar image.
                                options.inSampleSize = 2;
                                Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                try {
                                    in = res.openInputStream(uri);
                                    artwork = BitmapFactory.decodeStream(in,null,options);
                                    in.close();
                                }catch (Exception e){}
                                // No art stream, or one that fails to decode, falls back to the
                                // default album art image.
                                if (artwork == null) {
                                    albumArt.setImageResource(R.drawable.albumart_1);
                                } else {
                                    albumArt.setImageBitmap(artwork);
                                }
                                // Redraws the songs page so rows can reflect the new current song,
                                // which isCurrentSong reports.
                                songAdapter.notifyDataSetChanged();
                            }
                        }catch (Exception e){}
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(uiUpdateTask, 100, 200);
    }

    /**
     * Removes the listeners, unbinds and stops the poll timer before the activity goes away.
     */
    @Override
    public void onDestroy() {
        try{
            if(serviceBound){
                // Listeners are removed before unbinding so the service holds no reference to this
                // destroyed activity.
                service.removePlaylistListener(this);
                service.removePlaybackListener(this);
                serviceBound=false;
            }
            if(bindRequested){
                bindRequested=false;
                unbindService(serviceConnection);
            }
        }catch (Exception e){}

        try{timer.cancel();}catch (Exception e){}

        super.onDestroy();
    }

    /**
     * Stored so the next onResume reads this intent's extras and data in restoreSelection and
     * handleIntentData.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try{setIntent(intent);}catch (Exception e){}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Request 1234 is the media permission asked for in onCreate; a grant binds the service and
     * closes any permission dialog, a refusal shows the dialog that leads to app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try{
            if(requestCode==1234){
                if(grantResults.length>0&& grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    hasPermission =true;
                    startAndBindService();
                    cancelPermissionDialog();
                }else{
                    showPermissionDialog();
                }
            }else if(requestCode==1235){
                // Request 1235 is answered without any action in either case.
                if(grantResults.length>0){
                    if(grantResults[0]== PackageManager.PERMISSION_GRANTED){

                    }else{

                    }
                }
            }
        }catch (Exception e){}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the service once permission is known, applies any theme change, and, when already
     * bound, restores a passed scroll position and plays a passed URI. Before the first bind these
     * two steps run in onServiceConnected instead.
     */
    @Override
    public void onResume() {
        try{
            if(hasPermission && !bindRequested){
                serviceIntent = new Intent(getApplicationContext(), MainService.class);
                startForegroundService(serviceIntent);
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception e){}
        // applyTheme may call recreate, which builds a new instance that runs this method again.
        applyTheme();
        if(serviceBound){
            restoreSelection();
        }
        if(serviceBound){
            handleIntentData();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Album popup menu. The SongViewHolder tag sits on the view three levels above the menu
     * button, which supplies album and artist names. Play starts the album's first song and loads
     * all its songs as the queue; other entries queue, add to a playlist, rename, change the
     * cover, share or delete those songs.
     */
    public void openAlbumMenu(View view){
        try{
            PopupMenu popupMenu=new PopupMenu(this,view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_album, popupMenu.getMenu());
            popupMenu.show();
            String albumName= ((SongViewHolder)((View)view.getParent().getParent().getParent()).getTag()).albumName;
            String artistName= ((SongViewHolder)((View)view.getParent().getParent().getParent()).getTag()).artistName;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try{
                        if(menuItem.getItemId()==R.id.play){
                            // An album with no songs makes get(0) throw, and the catch drops the
                            // action silently.
                            service.playSong(service.getAlbumSongs(albumName,artistName).get(0).getId());
                            service.resetQueue2(service.toSongIdArray(service.getAlbumSongs(albumName,artistName)));
                            service.setQueueTitle(albumName);
                            service.setQueueType(getString(R.string.album));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(),getString(R.string.playing_this_album),Toast.LENGTH_SHORT).show();
                        }else if(menuItem.getItemId()==R.id.play_next){
                            service.addToQueueNext(service.toSongIdArray(service.getAlbumSongs(albumName,artistName)));
                        }else if(menuItem.getItemId()==R.id.add_to_queue){
                            service.addToQueueLast(service.toSongIdArray(service.getAlbumSongs(albumName,artistName)));
                        }else if(menuItem.getItemId()==R.id.add_to_playlist){
                            showAddListToPlaylistMenu(service.toSongIds(service.getAlbumSongs(albumName,artistName)),view);
                        }else if(menuItem.getItemId()==R.id.rename){
                            renameAlbum(albumName,artistName);
                        }else if(menuItem.getItemId()==R.id.change_cover){
                            changeAlbumCover(albumName,artistName);
                        }else if(menuItem.getItemId()==R.id.share){
                            shareSongs(service.toSongIds(service.getAlbumSongs(albumName,artistName)));
                        }else if(menuItem.getItemId()==R.id.delete){
                            deleteSongs(service.toSongIds(service.getAlbumSongs(albumName,artistName)));
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch(Exception e){}
    }

    /**
     * Artist popup menu; the tag is on the button's parent. Actions mirror the album menu without
     * the cover entry, using getArtistSongs.
     */
    public void openArtistMenu(View view){
        try{
            PopupMenu popupMenu=new PopupMenu(this,view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_artist, popupMenu.getMenu());
            popupMenu.show();
            String artistName= ((SongViewHolder)((View)view.getParent()).getTag()).artistName;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try{
                        if(menuItem.getItemId()==R.id.play){
                            service.playSong(service.getArtistSongs(artistName).get(0).getId());
                            service.resetQueue2(service.toSongIdArray(service.getArtistSongs(artistName)));
                            service.setQueueTitle(artistName);
                            service.setQueueType(getString(R.string.artist));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(),getString(R.string.playing_this_artist),Toast.LENGTH_SHORT).show();
                        }else if(menuItem.getItemId()==R.id.play_next){
                            service.addToQueueNext(service.toSongIdArray(service.getArtistSongs(artistName)));
                        }else if(menuItem.getItemId()==R.id.add_to_queue){
                            service.addToQueueLast(service.toSongIdArray(service.getArtistSongs(artistName)));
                        }else if(menuItem.getItemId()==R.id.add_to_playlist){
                            showAddListToPlaylistMenu(service.toSongIds(service.getArtistSongs(artistName)),view);
                        }else if(menuItem.getItemId()==R.id.rename){
                            renameArtist(artistName);
                        }else if(menuItem.getItemId()==R.id.share){
                            shareSongs(service.toSongIds(service.getArtistSongs(artistName)));
                        }else if(menuItem.getItemId()==R.id.delete){
                            deleteSongs(service.toSongIds(service.getArtistSongs(artistName)));
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch(Exception e){}
    }

    /**
     * Folder popup menu; the tag on the button's parent gives the folder path, and the queue title
     * becomes that path.
     */
    public void openFolderMenu(View view){
        try{
            PopupMenu popupMenu=new PopupMenu(this,view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_folder, popupMenu.getMenu());
            popupMenu.show();
            String folderPath= ((SongViewHolder)((View)view.getParent()).getTag()).folderPath;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try{
                        if(menuItem.getItemId()==R.id.play){
                            service.playSong(service.getFolderSongs(folderPath).get(0).getId());
                            service.resetQueue2(service.toSongIdArray(service.getFolderSongs(folderPath)));
                            service.setQueueTitle(folderPath);
                            service.setQueueType(getString(R.string.folder));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(),getString(R.string.playing_this_folder),Toast.LENGTH_SHORT).show();
                        }else if(menuItem.getItemId()==R.id.play_next){
                            service.addToQueueNext(service.toSongIdArray(service.getFolderSongs(folderPath)));
                        }else if(menuItem.getItemId()==R.id.add_to_queue){
                            service.addToQueueLast(service.toSongIdArray(service.getFolderSongs(folderPath)));
                        }else if(menuItem.getItemId()==R.id.add_to_playlist){
                            showAddListToPlaylistMenu(service.toSongIds(service.getFolderSongs(folderPath)),view);
                        }else if(menuItem.getItemId()==R.id.share){
                            shareSongs(service.toSongIds(service.getFolderSongs(folderPath)));
                        }else if(menuItem.getItemId()==R.id.delete){
                            deleteSongs(service.toSongIds(service.getFolderSongs(folderPath)));
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch(Exception e){}
    }

    /**
     * Genre popup menu keyed by genre name from the parent's tag, with the same actions as the
     * artist menu.
     */
    public void openGenreMenu(View view){
        try{
            PopupMenu popupMenu=new PopupMenu(this,view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_genre, popupMenu.getMenu());
            popupMenu.show();
            String genreName= ((SongViewHolder)((View)view.getParent()).getTag()).genreName;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try{
                        if(menuItem.getItemId()==R.id.play){
                            service.playSong(service.getGenreSongs(genreName).get(0).getId());
                            service.resetQueue2(service.toSongIdArray(service.getGenreSongs(genreName)));
                            service.setQueueTitle(genreName);
                            service.setQueueType(getString(R.string.genre));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(),getString(R.string.playing_this_genre),Toast.LENGTH_SHORT).show();
                        }else if(menuItem.getItemId()==R.id.play_next){
                            service.addToQueueNext(service.toSongIdArray(service.getGenreSongs(genreName)));
                        }else if(menuItem.getItemId()==R.id.add_to_queue){
                            service.addToQueueLast(service.toSongIdArray(service.getGenreSongs(genreName)));
                        }else if(menuItem.getItemId()==R.id.add_to_playlist){
                            showAddListToPlaylistMenu(service.toSongIds(service.getGenreSongs(genreName)),view);
                        }else if(menuItem.getItemId()==R.id.rename){
                            renameGenre(genreName);
                        }else if(menuItem.getItemId()==R.id.share){
                            shareSongs(service.toSongIds(service.getGenreSongs(genreName)));
                        }else if(menuItem.getItemId()==R.id.delete){
                            deleteSongs(service.toSongIds(service.getGenreSongs(genreName)));
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch(Exception e){}
    }

    /**
     * Playlist popup menu; the tag is three levels above the button. Play, play next, add to queue
     * and share first check for an empty playlist and show a toast instead.
     */
    public void openPlaylistMenu(View view){
        try{
            PopupMenu popupMenu=new PopupMenu(this,view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_playlist, popupMenu.getMenu());
            popupMenu.show();
            String playlistName= ((SongViewHolder)((View)view.getParent().getParent().getParent()).getTag()).playlistName;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try{
                        if(menuItem.getItemId()==R.id.play){
                            if(service.getPlaylistSongs(playlistName).size()==0){
                                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                                // Returning false here leaves the rest of the handler undone, so
                                // the queue is not touched for an empty playlist.
                                return false;
                            }
                            service.playSong(service.getPlaylistSongs(playlistName).get(0).getId());
                            service.resetQueue2(service.toSongIdArray(service.getPlaylistSongs(playlistName)));
                            service.setQueueTitle(playlistName);
                            service.setQueueType(getString(R.string.playlist));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(),getString(R.string.playing_this_playlist),Toast.LENGTH_SHORT).show();
                        }else if(menuItem.getItemId()==R.id.play_next){
                            if(service.getPlaylistSongs(playlistName).size()==0){
                                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            service.addToQueueNext(service.toSongIdArray(service.getPlaylistSongs(playlistName)));
                        }else if(menuItem.getItemId()==R.id.add_to_queue){
                            if(service.getPlaylistSongs(playlistName).size()==0){
                                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            service.addToQueueLast(service.toSongIdArray(service.getPlaylistSongs(playlistName)));
                        }else if(menuItem.getItemId()==R.id.share){
                            if(service.getPlaylistSongs(playlistName).size()==0){
                                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            shareSongs(service.toSongIds(service.getPlaylistSongs(playlistName)));
                        }else if(menuItem.getItemId()==R.id.rename){
                            renamePlaylist(playlistName);
                        }else if(menuItem.getItemId()==R.id.delete){
                            confirmDeletePlaylist(playlistName);
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch(Exception e){}
    }

    /**
     * Song popup menu; the row holding the tag is two levels above the button, and each entry
     * passes the song id to a handler in this class.
     */
    public void openSongMenu(View view){
        try{
            PopupMenu popupMenu=new PopupMenu(this,view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_song, popupMenu.getMenu());
            popupMenu.show();
            long songId2= ((SongViewHolder)((View)view.getParent().getParent()).getTag()).id;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try{
                        if(menuItem.getItemId()==R.id.play){
                            playSongList(songId2,getString(R.string.all_songs));
                        }else if(menuItem.getItemId()==R.id.play_next){
                            playSongNext(songId2);
                        }else if(menuItem.getItemId()==R.id.add_to_queue){
                            addToQueue(songId2);
                        }else if(menuItem.getItemId()==R.id.add_to_playlist){
                            showAddToPlaylistMenu(songId2,view);
                        }else if(menuItem.getItemId()==R.id.set_ringtone){
                            setRingtone(songId2);
                        }else if(menuItem.getItemId()==R.id.share){
                            shareSong(songId2);
                        }else if(menuItem.getItemId()==R.id.details){
                            showSongDetails(songId2);
                        }else if(menuItem.getItemId()==R.id.delete){
                            deleteSong(songId2);
                        }else if(menuItem.getItemId()==R.id.edit_tags){
                            editSongTags(songId2);
                        }
                    }catch (Exception e){}
                    return false;
                }
            });
        }catch(Exception e){}
    }

    public void setFoldersSort(String val){
        try{
            service.setFoldersSortOrder(val);
        }catch (Exception e){}
    }

    /**
     * Plays the first song of the songs page and queues the whole page in displayed order; an
     * empty page only shows a toast.
     */
    public void playAllButtonClicked(View view){
        try{
            if(songs.size()==0){
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }
            service.playSong(songs.get(0).getId());
            service.resetQueue2(service.toSongIdArray(songs));
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.all_songs));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            Toast.makeText(getApplicationContext(),getString(R.string.playing_this_list),Toast.LENGTH_SHORT).show();
        }catch (Exception e){}
    }

    /**
     * Decides from the polled playing flag, so a tap within 200 ms of a state change acts on the
     * previous state.
     */
    public void playPauseButtonClicked(View view){
        try{
            if(playing){
                service.pausePlayback();
            }else{
                service.resumePlayback();
            }
        }catch (Exception e){}
    }

    public void playlistClicked(View view){
        try{
            String playlistName= ((SongViewHolder)view.getTag()).playlistName;
            Intent intent=new Intent(getApplicationContext(), ActivityPlaylistSongs.class);
            intent.putExtra("playlist_name", playlistName);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }


    public void prevButtonClicked(View view){
        try{
            service.skipToPrevious();
        }catch (Exception e){}
    }

    public void setGenresSort(String val){
        try{
            service.setGenresSortOrder(val);
        }catch (Exception e){}
    }

    public void queueButtonClicked(View view){
        try{
            Intent intent=new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    public void setSongsSort(String val){
        try{
            service.setSongsSortOrder(val);
        }catch (Exception e){}
    }

    /**
     * The service reloads its library and the loading dialog stays up until onVisibilityChanged
     * closes it.
     */
    public void refreshButtonClicked(View view){
        try{
            service.reloadLibrary();
            showLoadingDialog();
        }catch (Exception e){}
    }

    public void searchButtonClicked(View view){
        try{
            Intent intent=new Intent(getApplicationContext(), ActivitySearch.class);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    public void settingsButtonClicked(View view){
        try{
            Intent intent=new Intent(getApplicationContext(), ActivitySettings.class);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Starts a random song from the songs page, queues the page in displayed order and sets the
     * service's repeat mode to 3.
     */
    public void shuffleButtonClicked(View view){
        try{
            if(songs.size()==0){
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }
            Random random=new Random();
            // nextInt(size) gives an index from 0 to size - 1; an empty page returned above, as
            // nextInt(0) would throw.
            long randomId=songs.get(random.nextInt(songs.size())).getId();
            if(service.getCurrentSongId()==randomId){
                if(!service.isPlaying()){
                    service.resumePlayback();
                }
            }else{
                service.playSong(randomId);
            }
            service.resetQueue2(songIds);
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.all_songs));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            service.setRepeatMode(3);
            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list),Toast.LENGTH_SHORT).show();
        }catch (Exception e){}
    }

    /**
     * Sleep timer dialog: the seek bar starts at the minutes left on the service's timer and moves
     * in whole minutes, with 0 meaning off.
     */
    public void sleepTimerButtonClicked(View view){
        try{
            LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);

            TextView sleepTimerTxt=linearLayout.findViewById(R.id.sleep_timer_txt);
            SeekBar sleepTimerSeekbar=linearLayout.findViewById(R.id.sleep_timer_seekbar);

            sleepMinutesChanged=false;
            // Milliseconds left become seconds, capped at 10800 (three hours), before
            // AppUtils.secondsToMinutes turns them into minutes for the seek bar.
            sleepMinutes=(int)(service.getSleepTimerRemaining()/1000);
            if(sleepMinutes >10800){
                sleepMinutes =10800;
            }
            sleepMinutes=AppUtils.secondsToMinutes(sleepMinutes);
            sleepTimerSeekbar.setProgress(sleepMinutes);
            sleepTimerTxt.setText(sleepMinutes==0?getString(R.string.off):String.format(Locale.getDefault(),getString(R.string.this_many_minutes),sleepMinutes));

            sleepTimerSeekbar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            sleepMinutes=seekBar.getProgress();
                            sleepMinutesChanged=true;
                            if(sleepMinutes==0){
                                sleepTimerTxt.setText(getString(R.string.off));
                            }else{
                                sleepTimerTxt.setText(String.format(Locale.getDefault(),getString(R.string.this_many_minutes),sleepMinutes));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            sleepMinutes=seekBar.getProgress();
                            if(sleepMinutes==0){
                                sleepTimerTxt.setText(getString(R.string.off));
                            }else{
                                sleepTimerTxt.setText(String.format(Locale.getDefault(),getString(R.string.this_many_minutes),sleepMinutes));
                            }
                        }
                    }
            );

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(linearLayout);
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Only a moved seek bar restarts the timer, with minutes times 60,000 ms, so
                    // 15 minutes gives 900,000 ms and 0 passes 0.
                    if(sleepMinutesChanged){
                        service.startSleepTimer(sleepMinutes*60000L);
                    }
                    // The toast reports sleepMinutes whether or not the timer was restarted.
                    Toast.makeText(getApplicationContext(), sleepMinutes !=0?String.format(Locale.getDefault(),getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes):getString(R.string.sleep_timer_is_off),Toast.LENGTH_SHORT).show();
                    dialogInterface.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            alert.show();

        }catch (Exception e){}
    }

    /**
     * Plays the tapped song, or resumes it when it is current and paused, then loads the songs
     * page as the queue, the same steps as playSongList.
     */
    public void songClicked(View view){
        try{
            if(service.getCurrentSongId()== ((SongViewHolder)view.getTag()).id){
                if(!service.isPlaying()){
                    service.resumePlayback();
                }
            }else{
                service.playSong(((SongViewHolder)view.getTag()).id);
            }
            service.resetQueue2(songIds);
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.all_songs));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        }catch (Exception e){}
    }

    /**
     * Opens the sort dialog for the current page; page 0 has none. An empty library shows a toast,
     * since no page has anything to sort.
     */
    public void sortButtonClicked(View view){
        try{
            if(songs.size()==0){
                Toast.makeText(getApplicationContext(),getString(R.string.empty_list),Toast.LENGTH_SHORT).show();
                return;
            }
            if(viewPager.getCurrentItem()==1){
                showSongSortDialog();
            }else if(viewPager.getCurrentItem()==2){
                showArtistSortDialog();
            }else if(viewPager.getCurrentItem()==3){
                showFolderSortDialog();
            }else if(viewPager.getCurrentItem()==4){
                showAlbumSortDialog();
            }else if(viewPager.getCurrentItem()==5){
                showGenreSortDialog();
            }
        }catch (Exception e){}
    }

    /**
     * Reads the theme stored by the themes screen, repaints the window and sets night mode. If the
     * theme differs from the one this instance was built with, the activity is recreated so the
     * layout picks it up.
     */
    public void applyTheme(){
        try{
            theme9 =preferences6.getInt("theme",0);
            applyWindowTheme(this);
            if(theme9 ==1){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }else{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // appliedTheme is updated before recreate; the new instance reads it fresh in onCreate
            // anyway.
            if(appliedTheme!= theme9){
                appliedTheme= theme9;
                recreate();
            }
        }catch(Exception e){}
    }

    public void themesButtonClicked(View view){
        try{
            Intent intent=new Intent(getApplicationContext(), ActivityThemes.class);
            try{intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);}catch (Exception e){}
            startActivity(intent);
        }catch (Exception e){}
    }

    /**
     * Closes the permission dialog if one was shown; the field keeps the last dialog after it
     * closes.
     */
    public void cancelPermissionDialog(){
        try{
            if(permissionDialog!=null){
                permissionDialog.cancel();
            }
        }catch (Exception e){}
    }

    /**
     * Closes the loading dialog if one was shown; cancelling an already closed dialog is harmless.
     */
    public void cancelLoadingDialog(){
        try{
            if(loadingDialog!=null){
                loadingDialog.cancel();
            }
        }catch (Exception e){}
    }

    /**
     * Plays an audio URI the activity was opened with. While the service is still loading, the URI
     * is handed to setCustomUri instead of being played at once.
     */
    public void handleIntentData(){
        try{
            if(getIntent().getData() != null){
                Uri uri = getIntent().getData();
                if(service.isLoading()){
                    service.setCustomUri(uri);
                }else{
                    service.playFromUri(uri);
                }
                // Replacing the intent with an empty one keeps a later onResume from playing the
                // same URI again.
                setIntent(new Intent());
            }
        }catch (Exception e){}
    }

    /**
     * Opens this app's system details page with request code 1238, so onActivityResult checks the
     * permission again when the user returns.
     */
    public void openAppSettings(){
        try{
            Intent intent=new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1238);
        }catch (Exception e){}
    }

    /**
     * Album sort chooser: name, date, artist and songs_count at child positions 0, 2, 4 and 6,
     * matching the orders refreshLists applies to albums.
     */
    public void showAlbumSortDialog(){
        try{
            LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.chooser_sort_albums, null);
            RadioGroup rd=linearLayout.findViewById(R.id.sort_albums_chooser);
            String sortOrder=service.getAlbumsSortOrder();
            if(sortOrder.equalsIgnoreCase("name")){
                RadioButton rd1=(RadioButton) rd.getChildAt(0);
                rd1.setChecked(true);
            }else if(sortOrder.equalsIgnoreCase("date")){
                RadioButton rd1=(RadioButton) rd.getChildAt(2);
                rd1.setChecked(true);
            }else if(sortOrder.equalsIgnoreCase("artist")){
                RadioButton rd1=(RadioButton) rd.getChildAt(4);
                rd1.setChecked(true);
            }else if(sortOrder.equalsIgnoreCase("songs_count")){
                RadioButton rd1=(RadioButton) rd.getChildAt(6);
                rd1.setChecked(true);
            }
            rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    if(i==R.id.name){
                        setAlbumsSort("name");
                    }else if(i==R.id.date){
                        setAlbumsSort("date");
                    }else if(i==R.id.artist){
                        setAlbumsSort("artist");
                    }else if(i==R.id.songs_count){
                        setAlbumsSort("songs_count");
                    }
                }
            });
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(linearLayout);
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    refreshLists();
                }
            });
            alert.show();

        }catch (Exception e){}
    }

    /**
     * Artist sort chooser with name, songs_count and albums_count at child positions 0, 2 and 4.
     */
    public void showArtistSortDialog(){
        try{
            LinearLayout linearLayout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.chooser_sort_artists, null);
            RadioGroup rd=linearLayout.findViewById(R.id.sort_artists_chooser);
            String sortOrder=service.getArtistsSortOrder();
            if(sortOrder.equalsIgnoreCase("name")){
                RadioButton rd1=(RadioButton) rd.getChildAt(0);
                rd1.setChecked(true);
            }else if(sortOrder.equalsIgnoreCase("songs_count")){
                RadioButton rd1=(RadioButton) rd.getChildAt(2);
                rd1.setChecked(true);
            }else if(sortOrder.equalsIgnoreCase("albums_count")){
                RadioButton rd1=(RadioButton) rd.getChildAt(4);
                rd1.setChecked(true);
            }
            rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    if(i==R.id.name){
                        setArtistsSort("name");
                    }else if(i==R.id.songs_count){
                        setArtistsSort("songs_count");
                    }else if(i==R.id.albums_count){
                        setArtistsSort("albums_count");
                    }
                }
            });
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(linearLayout);
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    refreshLists();
                }
            });
            alert.show();

        }catch (Exception e){}
    }

    /**
     * Worker thread that deletes one song's content URI and hands the outcome to a
     * DeleteSuccessTask on the handler. The activity, dialog and song id are kept in final fields
     * for that step.
     */
    static class DeleteSongTask extends UriLoaderThread {
        final ActivityMain activity;
        final Handler handler;
        final AlertDialog dialog;
        final long songId;

        DeleteSongTask(ActivityMain activity, Context context, Uri uri, String albumArtPath, String title, Handler handler, AlertDialog dialog, long songId) {

            // context and uri, read in run, are held by the UriLoaderThread superclass.
            super(context, uri, albumArtPath,title);

            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.songId = songId;
        }

        @Override
        public void run() {


            // deleted turns true only when the resolver's delete returns without throwing.
            boolean deleted = false;
            try {
                context.getContentResolver().delete(uri, null, null);
                deleted = true;
            } catch (Exception ignored) {     }


            // Posted either way; DeleteSuccessTask keeps the song when the delete threw.
            handler.post(new DeleteSuccessTask(this, deleted));

        }
    }
}
