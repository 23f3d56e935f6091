/*
 * Runs the player's main screen: it starts and binds MainService, fetches songs, genres and
 * playlists from it, derives albums, artists and folders from the songs, and shows the six
 * collections as ViewPager pages. Most actions use the shared service reference gated by
 * serviceBound, which turns true only after onServiceConnected has run a first refreshLists. Every
 * change made through the service is followed by refreshLists so the adapters see new data. A
 * Timer ticking every 100 ms posts to the main thread and mirrors play state, title, artist and
 * album art into the bottom bar.
 */
package renvania.musicplayer;

import android.Manifest;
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
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

/**
 * Registered in onCreate as the NavigationView's item listener, so drawer menu taps arrive in
 * onNavigationItemSelected. Public methods taking a View, such as songclicked or albumclicked,
 * read a holder object from that View's tag to find which item was tapped.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Schedules updateTask at a 100 ms period from onCreate and is cancelled in onDestroy; the
     * task keeps running while the activity is stopped but does nothing then, because serviceBound
     * is false.
     */
    Timer timer;
    /**
     * handler is created on the main thread in onCreate, so Runnables the Timer thread posts to it
     * touch views on the UI thread; exitHandler is created anew on each first back press to clear
     * backPressedOnce after 2000 ms.
     */
    Handler handler, exitHandler;
    TimerTask updateTask;
    /**
     * Gates the service start in onStart. It is true below API 23, when READ_EXTERNAL_STORAGE is
     * already granted, or when the check itself throws. It is false while the permission request
     * is pending, in which case onRequestPermissionsResult starts and binds the service instead.
     */
    boolean storagePermitted = false;
    /**
     * Keeps the launch intent's data URI from being played more than once; it is written to and
     * read from the saved instance state, so recreating the activity does not restart that URI.
     */
    boolean intentPlayed = false;
    /**
     * True from the end of onServiceConnected until the next unbind in onStop or exitApp, or a
     * disconnect. Dialogs, menus and button handlers check it before calling service, because
     * outside that window service may be null or stale.
     */
    boolean serviceBound = false;
    /**
     * isPlaying mirrors the service's play state: the play/pause button flips it at once, and the
     * timer task overwrites it with service.isPlaying() on the next tick if they differ. isStream
     * is copied from service.isPlayingUri() on each track change and makes a tap on the current
     * song id start it afresh instead of resuming.
     */
    boolean isPlaying = false, isStream = false;
    /**
     * Id shown in the bottom bar at the last timer check; when service.getCurrentSongId() differs
     * from it, title, artist and art are reloaded and this field is updated, so each track change
     * triggers one reload.
     */
    long currentSongId = -1;
    /**
     * Loaded from the "rateapp" preference; once the rating dialog's OK is pressed it becomes true
     * and is saved, and onBackPressed then always takes the double-press exit path.
     */
    boolean rated = false;
    /**
     * proPromptCount and appStartCount are read from preferences and raised by one in onCreate on
     * every launch, with negative stored values reset to 0; proPromptCount also rises each time
     * the rating dialog is shown. themeIndex holds the "theme" preference read in
     * loadBackgroundImageAndTheme.
     */
    int proPromptCount = 0, appStartCount = 0, themeIndex = 0;
    String unusedText = "";
    boolean artLoaded = false;
    /**
     * startupPage is the page index 0 to 5 that refreshLists selects; onCreate derives it from the
     * "startupscreen" preference and the page listener overwrites it as the user swipes, so a
     * refresh keeps the page currently shown.
     */
    int spareCounter = 0, startupPage = 0;
    /**
     * Set by the first back press and cleared 2000 ms later by exitHandler; a second press while
     * it is true exits the app or moves the activity to the back.
     */
    boolean backPressedOnce = false;
    String startupScreen = "songs";
    boolean keepScreenOn = false;
    /**
     * Rounded value from the rating bar; it starts at 5, so pressing OK without touching the bar
     * counts as a top rating and opens the store listing.
     */
    int feedbackRating = 5;
    /**
     * Built-in wallpapers chosen by themeIndex 0, 1 or 2 in loadBackgroundImageAndTheme; index 0
     * is also the fallback for any value other than -1.
     */
    int[] backgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};

    /**
     * songs comes from the service; albums, artists and folders are grouped from songs inside
     * refreshLists, while genres and playlists are taken from the service. All six are replaced on
     * each refresh and handed to new adapters.
     */
    ArrayList<Song> songs;
    ArrayList<Album> albums;
    ArrayList<Artist> artists;
    ArrayList<Genre> genres;
    ArrayList<Playlist> playlists;
    ArrayList<FolderItem> folders;

    /**
     * Each page view is inflated once in onCreate and reused for the activity's lifetime;
     * MainPagerAdapter returns these same instances, and refreshLists only swaps their adapters.
     */
    ListView songsList, artistsList, genresList, playlistsList, foldersList;
    GridView albumsGrid;
    SongAdapter2 songsAdapter;
    AlbumAdapter albumsAdapter;
    ArtistAdapter artistsAdapter;
    GenreAdapter genresAdapter;
    PlaylistAdapter playlistsAdapter;
    FoldersAdapter foldersAdapter;

    Bitmap albumArtBitmap;

    ViewPager viewPager;
    MainPagerAdapter pagerAdapter;

    TextView headerText;
    ImageView prevButton, playPauseButton, nextButton;
    TextView songNameView, artistNameView;
    ImageView albumArtView, dotsButton, dotsIndicator;

    LinearLayout headerLayout, bottomLayout;

    /**
     * Scroll states captured by refreshLists before the adapters are replaced and restored
     * afterwards, so rebuilding the lists does not jump every page back to the top.
     */
    Parcelable songsListState, albumsGridState, artistsListState, genresListState, playlistsListState;
    Parcelable foldersListState;

    LinearLayout rootLayout;
    ImageView backImage;
    NavigationView navView;
    DrawerLayout drawerLayout;
    /**
     * themePrefs is the "themesettings" file holding the wallpaper index; appPrefs is "mysettings"
     * with the screen-on flag, startup page, rating flag and launch counters. The editors are kept
     * so values can be committed later.
     */
    SharedPreferences themePrefs, appPrefs;
    SharedPreferences.Editor themePrefsEditor, appPrefsEditor;

    LayoutInflater layoutInflater;

    MainService service;
    /**
     * serviceIntent is built in onStart or after the permission grant and reused by exitApp to
     * stop the service; intent is a shared scratch field reused for each activity launch.
     */
    Intent serviceIntent,  intent;

    Uri currentArtUri;
    /**
     * Song ids in the order currently shown on the songs page, rebuilt by refreshLists; passed to
     * service.setPlayingList when playback starts from that page.
     */
    long[] songIds;

    /**
     * Links the activity to MainService; both callbacks arrive on the main thread, so they can
     * touch views and refresh the lists directly.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            try
            {
                // The binder is cast to MainService.LocalBinder, which works only when the service
                // runs in this process; if the cast fails, service keeps its old value and the
                // later steps fail quietly inside their own try blocks.
                MainService.LocalBinder mLocalBinder = (MainService.LocalBinder) iBinder;
                service = mLocalBinder.getService();
            }
            catch(Exception e){}

            try
            {
                // When the activity was opened with a data URI, the service plays it once;
                // intentPlayed prevents a replay on later binds, such as after onStop and onStart.
                if(getIntent().getData() != null && !intentPlayed)
                {
                    Uri uri = getIntent().getData();
                    service.playUri(uri);
                    intentPlayed = true;
                }
            }
            catch(Exception e){}

            // refreshLists runs before serviceBound is set and reads service directly without
            // checking the flag, so handlers that test serviceBound stay inactive until the lists
            // are filled.
            refreshLists();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName){ serviceBound = false; }
    };


    /**
     * Launches MultiSelect for the songs page, passing the list's scroll position and the given
     * id; multiClicked passes 0, and the long-click listener passes the pressed song's id.
     */
    public void openMultiSelect(long idToSelect)
    {
        try
        {
            // tmp1 is the index of the first visible row and tmp2 is the pixel top of the first
            // child view, which is negative when that row is partly scrolled off. With an empty
            // list, getChildAt(0) returns null, the next call throws, and no activity starts.
            int tmp1 = songsList.getFirstVisiblePosition();
            int tmp2 = songsList.getChildAt(0).getTop();

            intent = new Intent(getApplicationContext(), MultiSelect.class);

            try
            {
                // The extra keys form the contract with the receiving activity; renaming one here
                // needs the same change where it is read.
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", idToSelect);
                intent.putExtra("intentextra", "songs");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception e){}

            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * Asks for a name and creates a playlist holding only songId through
     * service.createPlaylistWithSongs; used by the fixed "new playlist" entry of showPlaylistMenu.
     */
    public void createPlaylist(long songId)
    {
        try
        {
            final long selectedSongId = songId;
            final ArrayList<Long> selectedList = new ArrayList<Long>();
            selectedList.add(selectedSongId);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

            final EditText input = new EditText(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);

            builder.setTitle(getResources().getString(R.string.create_playlist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    String name = input.getText().toString();

                    // A blank name or an unbound service does nothing, but the dialog still
                    // closes; a successful create is followed by refreshLists so the playlists
                    // page shows the new entry.
                    if (serviceBound && !name.equals(""))
                    {
                        service.createPlaylistWithSongs(selectedList, name);
                        refreshLists();
                    }

                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {dialogInterface.cancel();}
            });

            builder.show();
        }
        catch(Exception e){}
    }

    /**
     * Forwards to service.playNext only while bound; otherwise the request is dropped without
     * notice.
     */
    public void playNext(long songId)
    {
        try
        {
            if(serviceBound)
                service.playNext(songId);
        }
        catch(Exception e){}
    }

    /**
     * Sets the system default ringtone to the MediaStore entry for songId. If that throws and the
     * app may not write system settings on API 23 and up, it explains why and opens the settings
     * screen where that access is granted.
     */
    public void setRingtone(long songId)
    {
        try
        {
            // The ringtone URI is the external audio collection with songId appended, so this
            // works only for songs known to MediaStore.
            RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e)
        {
            try
            {
                // Any failure other than missing write-settings access on API 23+ makes this test
                // false, and the method then ends silently.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.System.canWrite(MainActivity.this))
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI points the settings screen at this app's own entry; it is
                    // fixed text, so it must match the application id if that ever changes.
                    intent.setData(Uri.parse("package:renvania.musicplayer.pro"));
                    startActivity(intent);
                }
            }
            catch(Exception e1){}
        }
    }

    /**
     * Adds songId to favorites through the service; ignored while unbound.
     */
    public void addToFavorites(long songId)
    {
        try
        {
            if(serviceBound)
                service.addToFavorites(songId);
        }
        catch(Exception e){}
    }

    /**
     * Confirms first, then asks the service to delete songId and rebuilds every list, since
     * albums, artists and folders are all derived from songs.
     */
    public void confirmDeleteSong(long songId)
    {
        try
        {
            final long songToDeleteId = songId;

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.delete_song));

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    if(serviceBound)
                    {
                        service.deleteSong(songToDeleteId);
                        refreshLists();
                    }

                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {dialogInterface.cancel();}
            });

            builder.show();
        }
        catch(Exception e){}
    }

    public void shareSong(long songId)
    {
        try
        {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("audio/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_song)));
        }
        catch(Exception e){}
    }

    /**
     * Shows title, album, artist, duration, file name, folder, size, sample rate, channels and
     * estimated bitrate for a song in the current songs list; an id not in that list returns
     * without a dialog.
     */
    public void showDetails(long songId)
    {
        try
        {
            final long originalSongId = songId;

            boolean found = false;
            Song selectedSong = null;

            // Linear search over songs, stopping at the first matching id.
            for (int i = 0; i < songs.size(); i++)
            {
                if (songs.get(i).getId() == originalSongId)
                {
                    selectedSong = songs.get(i);
                    found = true;
                    break;
                }
            }

            if (!found)
                return;

            LinearLayout detailsLayout = (LinearLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.detailslayout, null);

            TextView name = (TextView) detailsLayout.findViewById(R.id.name);
            TextView album = (TextView) detailsLayout.findViewById(R.id.album);
            TextView artist = (TextView) detailsLayout.findViewById(R.id.artist);
            TextView duration = (TextView) detailsLayout.findViewById(R.id.dur);
            TextView frequency = (TextView) detailsLayout.findViewById(R.id.samplerate);
            TextView channels = (TextView) detailsLayout.findViewById(R.id.chnls);
            TextView bitrate = (TextView) detailsLayout.findViewById(R.id.bitrate);
            TextView file = (TextView) detailsLayout.findViewById(R.id.file);
            TextView dir = (TextView) detailsLayout.findViewById(R.id.dir);
            TextView size = (TextView) detailsLayout.findViewById(R.id.size);

            // The code treats getDuration() as milliseconds: 245000 gives 245 whole seconds, then
            // 245 / 60 = 4 minutes and 245 % 60 = 5 seconds, shown as 4:05 because single-digit
            // seconds get a leading zero.
            long durationInMs = selectedSong.getDuration() / 1000;
            long durationInSeconds = durationInMs / 60;
            long seconds = durationInMs % 60;

            String songDuration = null;

            if(seconds < 10)
                songDuration = Long.toString(durationInSeconds) + ":0" + Long.toString(seconds);
            else
                songDuration = Long.toString(durationInSeconds) + ":" + Long.toString(seconds);

            name.setText(selectedSong.getTitle());
            album.setText(selectedSong.getAlbum());
            artist.setText(selectedSong.getArtist());
            duration.setText(songDuration);

            // Size is the file length in bytes; a missing file has length 0 and shows as 0.0 MB.
            File f = new File(selectedSong.getPath());
            long b = f.length();

            // Dividing by 104857 (about a tenth of 1048576), truncating to int, then dividing by
            // 10 gives megabytes with the second decimal cut off, not rounded: 5,300,000 bytes
            // gives 50, then 5.0 MB.
            float sizef = ((int) (b / 104857)) / 10f;
            String sizeInMB = Float.toString(sizef) + " MB";

            file.setText(f.getName());
            dir.setText(f.getParent());
            size.setText(sizeInMB);

            // A failed setDataSource is swallowed, but getTrackFormat(0) then throws; the finally
            // block still releases the extractor, and the outer catch ends the method, so no
            // dialog appears.
            MediaExtractor mex = new MediaExtractor();

            try
            {
                mex.setDataSource(selectedSong.getPath());
            }
            catch (Exception e){}

            MediaFormat mf;

            try
            {
                mf = mex.getTrackFormat(0);
            }
            finally
            {
                mex.release();
            }

            // Each key is read in its own try, so a format lacking the sample rate or channel
            // count shows 0 for that field while the other fields still display.
            int sf = 0;

            try
            {
                sf = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            catch(Exception e){}

            int ch = 0;

            try
            {
                ch = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
            catch(Exception e){}

            int br = 0;

            try
            {
                // Average bitrate from size and duration: bytes × 8000 / (ms × 1024) is kilobits
                // per second. For 4,000,000 bytes over 250000 ms, 32,000,000,000 / 256,000,000 =
                // 125 kbps. A zero duration throws ArithmeticException, which is caught and leaves
                // 0.
                br = (int) ((b * 8000) / (selectedSong.getDuration() * 1024));
            }
            catch(Exception e){}

            frequency.setText(Integer.toString(sf) + " Hz");
            bitrate.setText(Integer.toString(br) + " kbps");
            channels.setText(Integer.toString(ch));

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.details));

            builder.setView(detailsLayout);

            builder.show();
        }
        catch(Exception e){}
    }

    /**
     * Maps drawer items to pager pages in getPageView's order (playlists is 4, folders is 5),
     * opens Favorites, or reruns the refresh; it always returns true, so the NavigationView treats
     * the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        try
        {
            drawerLayout.f(GravityCompat.START);

            if (item.getItemId() == R.id.nav_songs)
                viewPager.setCurrentItem(0);
            else if (item.getItemId() == R.id.nav_albums)
                viewPager.setCurrentItem(1);
            else if (item.getItemId() == R.id.nav_artists)
                viewPager.setCurrentItem(2);
            else if (item.getItemId() == R.id.nav_genres)
                viewPager.setCurrentItem(3);
            else if (item.getItemId() == R.id.nav_folders)
                viewPager.setCurrentItem(5);
            else if (item.getItemId() == R.id.nav_playlists)
                viewPager.setCurrentItem(4);
            else if(item.getItemId() == R.id.nav_favorites)
            {
                // Favorites opens as a separate activity rather than as a page;
                // FLAG_ACTIVITY_NO_ANIMATION suppresses the transition.
                intent = new Intent(getApplicationContext(), Favorites.class);

                try
                {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                catch (Exception e){}

                startActivity(intent);
            }
            else if(item.getItemId() == R.id.nav_refresh)
                refreshClicked(null);
        }
        catch(Exception e){}

        return true;
    }

    /**
     * Popup for a playlist row offering rename and delete. The playlist id is read from the holder
     * stored on the view's parent, so the anchor must sit directly inside the row view that
     * carries the PlaylistHolder tag.
     */
    public void openPlaylistMenu(View view)
    {
        try
        {
            PopupMenu pop = new PopupMenu(MainActivity.this, view);
            getMenuInflater().inflate(R.menu.popupmenu3, pop.getMenu());
            pop.show();

            final long playlistId = ((PlaylistHolder) ((View) view.getParent()).getTag()).playlistId;

            pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    try
                    {
                        if (menuItem.getItemId() == R.id.rename)
                            renamePlaylist(playlistId);
                        else if (menuItem.getItemId() == R.id.delete)
                            confirmDeletePlaylist(playlistId);
                    }
                    catch (Exception e) {}

                    return false;
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * Opens Playlists2 for the tapped row; here the PlaylistHolder tag is on the tapped view
     * itself, unlike openPlaylistMenu, which reads the parent's tag.
     */
    public void playlistclicked(View _v)
    {
        try
        {
            long picked = ((PlaylistHolder)_v.getTag()).playlistId;
            intent = new Intent(getApplicationContext(), Playlists2.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception e){}

            intent.putExtra("playlistid", picked);
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * Linear search in the cached playlists by id; it returns null when no entry matches, and also
     * when playlists was never loaded, because the resulting exception is caught.
     */
    public Playlist findPlaylist(long id)
    {
        try
        {
            for (int i = 0; i < playlists.size(); i++)
            {
                if(id == playlists.get(i).getId())
                {
                    return playlists.get(i);
                }
            }
        }
        catch(Exception e){}

        return null;
    }

    /**
     * Confirms before asking the service to delete the playlist, then refreshes so the playlists
     * page drops it; nothing happens while unbound.
     */
    public void confirmDeletePlaylist(long playlistId)
    {
        try
        {
            final long playlistIdToDelete = playlistId;

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.delete_playlist));

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    if(serviceBound)
                    {
                        service.deletePlaylist(playlistIdToDelete);
                        refreshLists();
                    }

                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.cancel();
                }
            });

            builder.show();
        }
        catch(Exception e){}
    }

    /**
     * Prompts with the current name preselected and renames through the service; a blank result is
     * ignored.
     */
    public void renamePlaylist(long playlistId)
    {
        try
        {
            final long playlistIdToRename = playlistId;

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

            final EditText input = new EditText(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);

            try
            {
                // If the id is not in playlists, findPlaylist returns null, getName throws, and
                // the field simply starts empty.
                Playlist playlist = findPlaylist(playlistIdToRename);
                input.setText(playlist.getName());
                input.selectAll();
            }
            catch(Exception e){}

            builder.setTitle(getResources().getString(R.string.rename_playlist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    String name = input.getText().toString();

                    if (serviceBound && !name.equals(""))
                    {
                        service.renamePlaylist(playlistIdToRename, name);
                        refreshLists();
                    }

                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {dialogInterface.cancel();}
            });

            builder.show();
        }
        catch(Exception e){}
    }

    /**
     * Reads genreId from a FolderHolder tag on the tapped view and opens Albums in genre mode with
     * that id as an extra.
     */
    public void genreclicked(View view)
    {
        try
        {
            long picked = ((FolderHolder) view.getTag()).genreId;
            intent = new Intent(getApplicationContext(), Albums.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception e){}

            intent.putExtra("intentextra", "genre");
            intent.putExtra("genreid", picked);
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * Opens FolderSongs with the path stored in the row's FolderHolder tag.
     */
    public void folderclicked(View view)
    {
        try
        {
            String picked = ((FolderHolder) view.getTag()).folderPath;
            intent = new Intent(getApplicationContext(), FolderSongs.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception e){}

            intent.putExtra("folderpath", picked);
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * Sort chooser for the songs page. The RadioGroup's children 0 to 3 are name, date, album and
     * artist, matching the keys the service returns; picking one stores the key through
     * setSongSort and closes the dialog.
     */
    public void showSongSortDialog()
    {
        try
        {
            RadioGroup group = (RadioGroup) LayoutInflater.from(MainActivity.this).inflate(R.layout.sortsongs, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.sort_songs));
            builder.setView(group);

            // The dialog is shown first and the current choice is checked afterwards; because the
            // check happens before the listener is attached, it does not fire setSongSort or close
            // the dialog straight away.
            final AlertDialog alert = builder.show();
            final RadioGroup finalGroup = group;
            String currentSongSort = "";

            try
            {
                // If service is null this throws, and the empty default leaves no button checked.
                currentSongSort = service.getSongSort();
            }
            catch(Exception e){}

            // Preselection uses child positions while the listener matches view ids, so reordering
            // buttons in the layout must keep both in step.
            try
            {
                if(currentSongSort.equals("name"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(0);
                    r1.setChecked(true);
                }
                else if(currentSongSort.equals("date"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(1);
                    r1.setChecked(true);
                }
                else if(currentSongSort.equals("album"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(2);
                    r1.setChecked(true);
                }
                else if(currentSongSort.equals("artist"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(3);
                    r1.setChecked(true);
                }
            }
            catch(Exception e){}

            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i)
                {
                    try
                    {
                        if(i == R.id.name)
                            setSongSort("name");
                        else if(i == R.id.date)
                            setSongSort("date");
                        else if(i == R.id.album)
                            setSongSort("album");
                        else if(i == R.id.artist)
                            setSongSort("artist");

                        alert.cancel();
                    }
                    catch(Exception e){}
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * Stores the key in the service and rebuilds the lists; refreshLists reads it back to choose
     * the comparator.
     */
    public void setSongSort(String sortBy)
    {
        try
        {
            if (serviceBound)
            {
                service.setSongSort(sortBy);
                refreshLists();
            }
        }
        catch(Exception e){}
    }

    /**
     * Same pattern for albums, with children name, date, artist and songscount; the chosen key is
     * applied through setAlbumSort.
     */
    public void showAlbumSortDialog()
    {
        try
        {
            RadioGroup group = (RadioGroup) LayoutInflater.from(MainActivity.this).inflate(R.layout.sortalbums, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.sort_albums));
            builder.setView(group);

            final AlertDialog alert = builder.show();
            final RadioGroup finalGroup = group;
            String currentAlbumSort = "";

            try
            {
                currentAlbumSort = service.getAlbumSort();
            }
            catch(Exception e){}

            try
            {
                if(currentAlbumSort.equals("name"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(0);
                    r1.setChecked(true);
                }
                else if(currentAlbumSort.equals("date"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(1);
                    r1.setChecked(true);
                }
                else if(currentAlbumSort.equals("artist"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(2);
                    r1.setChecked(true);
                }
                else if(currentAlbumSort.equals("songscount"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(3);
                    r1.setChecked(true);
                }
            }
            catch(Exception e){}

            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i)
                {
                    try
                    {
                        if(i == R.id.name)
                            setAlbumSort("name");
                        else if(i == R.id.date)
                            setAlbumSort("date");
                        else if(i == R.id.artist)
                            setAlbumSort("artist");
                        else if(i == R.id.songscount)
                            setAlbumSort("songscount");

                        alert.cancel();
                    }
                    catch(Exception e){}
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * Applied only while bound; refreshLists then re-sorts albums with the stored key.
     */
    public void setAlbumSort(String sortBy)
    {
        try
        {
            if(serviceBound)
            {
                service.setAlbumSort(sortBy);
                refreshLists();
            }
        }
        catch(Exception e){}
    }

    /**
     * Artist sort chooser with children name, songscount and albumscount; it follows the same
     * show-then-check order as the songs chooser.
     */
    public void showArtistSortDialog()
    {
        try
        {
            RadioGroup group = (RadioGroup) LayoutInflater.from(MainActivity.this).inflate(R.layout.sortartists, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.sort_artists));
            builder.setView(group);

            final AlertDialog alert = builder.show();
            final RadioGroup finalGroup = group;
            String currentArtistSort = "";

            try
            {
                currentArtistSort = service.getArtistSort();
            }
            catch(Exception e){}

            try
            {
                if(currentArtistSort.equals("name"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(0);
                    r1.setChecked(true);
                }
                else if(currentArtistSort.equals("songscount"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(1);
                    r1.setChecked(true);
                }
                else if(currentArtistSort.equals("albumscount"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(2);
                    r1.setChecked(true);
                }
            }
            catch(Exception e){}

            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i)
                {
                    try
                    {
                        if(i == R.id.name)
                            setArtistSort("name");
                        else if(i == R.id.songscount)
                            setArtistSort("songscount");
                        else if(i == R.id.albumscount)
                            setArtistSort("albumscount");

                        alert.cancel();
                    }
                    catch(Exception e){}
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * Applied only while bound; refreshLists re-sorts artists by name, song count or album count.
     */
    public void setArtistSort(String sortBy)
    {
        try
        {
            if(serviceBound)
            {
                service.setArtistSort(sortBy);
                refreshLists();
            }
        }
        catch(Exception e){}
    }

    /**
     * Genre sort chooser: name, or tracks, which refreshLists sorts by track count with the
     * largest first.
     */
    public void showGenreSortDialog()
    {
        try
        {
            RadioGroup group = (RadioGroup) LayoutInflater.from(MainActivity.this).inflate(R.layout.sortgenre, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.sort_genres));
            builder.setView(group);

            final AlertDialog alert = builder.show();
            final RadioGroup finalGroup = group;
            String currentGenreSort = "";

            try
            {
                currentGenreSort = service.getGenreSort();
            }
            catch(Exception e){}

            try
            {
                if(currentGenreSort.equals("name"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(0);
                    r1.setChecked(true);
                }
                else if(currentGenreSort.equals("tracks"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(1);
                    r1.setChecked(true);
                }
            }
            catch(Exception e){}

            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i)
                {
                    try
                    {
                        if (i == R.id.name)
                            setGenreSort("name");
                        else if (i == R.id.tracks)
                            setGenreSort("tracks");

                        alert.cancel();
                    }
                    catch(Exception e){}
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * Applied only while bound; any key other than "tracks" leaves genres in name order.
     */
    public void setGenreSort(String sortBy)
    {
        try
        {
            if(serviceBound)
            {
                service.setGenreSort(sortBy);
                refreshLists();
            }
        }
        catch(Exception e){}
    }

    /**
     * Folder sort chooser: name or songscount.
     */
    public void showFolderSortDialog()
    {
        try
        {
            RadioGroup group = (RadioGroup) LayoutInflater.from(MainActivity.this).inflate(R.layout.sortfolders, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.sort_folders));
            builder.setView(group);

            final AlertDialog alert = builder.show();
            final RadioGroup finalGroup = group;

            String currentFolderSort = "";

            try
            {
                currentFolderSort = service.getFolderSort();
            }
            catch(Exception e){}

            try
            {
                if(currentFolderSort.equals("name"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(0);
                    r1.setChecked(true);
                }
                else if(currentFolderSort.equals("songscount"))
                {
                    RadioButton r1 = (RadioButton) finalGroup.getChildAt(1);
                    r1.setChecked(true);
                }
            }
            catch(Exception e){}

            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i)
                {
                    try
                    {
                        if (i == R.id.name)
                            setFolderSort("name");
                        else if (i == R.id.songscount)
                            setFolderSort("songscount");

                        alert.cancel();
                    }
                    catch(Exception e){}
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * Applied only while bound; any key other than "songscount" leaves folders in name order.
     */
    public void setFolderSort(String sortBy)
    {
        try
        {
            if(serviceBound)
            {
                service.setFolderSort(sortBy);
                refreshLists();
            }
        }
        catch(Exception e){}
    }

    /**
     * Creates an empty playlist from the dots menu on the playlists page; unlike createPlaylist,
     * it adds no song.
     */
    public void createPlaylistDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

            final EditText input = new EditText(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);

            builder.setTitle(getResources().getString(R.string.create_playlist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    String name = input.getText().toString();

                    if (serviceBound && !name.equals(""))
                    {
                        service.createPlaylist(name);
                        refreshLists();
                    }

                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {dialogInterface.cancel();}
            });

            builder.show();
        }
        catch(Exception e){}
    }

    /**
     * Applies the wallpaper from themeIndex each time the activity resumes, so a change made in
     * another screen shows on return: 0 to 2 select built-in images, -1 selects a user image, and
     * anything else selects image 0. Every branch sets the same translucent header and bottom bar
     * color.
     */
    public void loadBackgroundImageAndTheme()
    {
        try
        {
            themeIndex = themePrefs.getInt("theme", 0);

            if(themeIndex >= 0 && themeIndex < backgrounds.length)
            {
                backImage.setImageResource(backgrounds[themeIndex]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
            else if(themeIndex == -1)
            {
                // The custom image is read from a fixed path under external storage and decoded at
                // full size on the UI thread; if the file is missing, the previous wallpaper stays
                // in place.
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");

                if(file.exists())
                {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    BitmapDrawable background = new BitmapDrawable(myBitmap);
                    backImage.setImageDrawable(background);
                }

                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
            else
            {
                backImage.setImageResource(backgrounds[0]);
                headerLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
        }
        catch(Exception e){}
    }

    /**
     * Rebuilds all six collections from the service and installs fresh adapters, keeping each
     * page's scroll position and the current page. Each stage sits in its own try, so a failure in
     * one does not stop the later stages.
     */
    public void refreshLists()
    {
        try
        {
            // Saved before the adapters are replaced below and reapplied at the end of the method.
            songsListState = songsList.onSaveInstanceState();
            albumsGridState = albumsGrid.onSaveInstanceState();
            artistsListState = artistsList.onSaveInstanceState();
            genresListState = genresList.onSaveInstanceState();
            playlistsListState = playlistsList.onSaveInstanceState();
            foldersListState = foldersList.onSaveInstanceState();
        }
        catch(Exception e){}

        try
        {
            songs = service.getSongs();

            // Songs are always sorted by title first, ignoring case. Collections.sort is stable,
            // so a second sort by date, album or artist keeps title order among ties; songs of one
            // album, for example, stay alphabetical.
            Collections.sort(songs, new Comparator<Song>()
            {
                @Override
                public int compare(Song e1, Song e2)
                {
                    return e1.getTitle().toUpperCase().compareTo(e2.getTitle().toUpperCase());
                }
            });

            String se = "";

            try
            {
                se = service.getSongSort();
            }
            catch(Exception e){}

            // Date order is newest first: e2 minus e1 is positive when e2 was added later, which
            // moves e2 ahead.
            if(se.equals("date"))
            {
                Collections.sort(songs, new Comparator<Song>()
                {
                    @Override
                    public int compare(Song e1, Song e2)
                    {
                        return (int) (e2.getDateAdded() - e1.getDateAdded());
                    }
                });
            }
            else if(se.equals("album"))
            {
                Collections.sort(songs, new Comparator<Song>()
                {
                    @Override
                    public int compare(Song e1, Song e2)
                    {
                        return e1.getAlbum().toUpperCase().compareTo(e2.getAlbum().toUpperCase());
                    }
                });
            }
            else if(se.equals("artist"))
            {
                Collections.sort(songs, new Comparator<Song>()
                {
                    @Override
                    public int compare(Song e1, Song e2)
                    {
                        return e1.getArtist().toUpperCase().compareTo(e2.getArtist().toUpperCase());
                    }
                });
            }
        }
        catch(Exception e){}

        try
        {
            // songIds follows the freshly sorted order. If the service is playing the songs list
            // (its list name equals the songs title), that list is replaced, so next and previous
            // follow the new order.
            songIds = new long[songs.size()];

            for (int j = 0; j < songs.size(); j++)
                songIds[j] = songs.get(j).getId();

            if (service.getPlayingListName().equals(getString(R.string.songs)))
                service.setPlayingList(songIds);
        }
        catch(Exception e){}

        try
        {
            // Albums are grouped by name string: each song is compared with every album found so
            // far and joins the first one with an equal name, or else starts a new one.
            albums = new ArrayList<Album>();
            boolean foundElement = false;

            for (int i = 0; i < songs.size(); i++)
            {
                foundElement = false;

                for (int j = 0; j < albums.size(); j++)
                {
                    if (songs.get(i).getAlbum().equals(albums.get(j).getName()))
                    {
                        albums.get(j).addSong(songs.get(i));
                        foundElement = true;
                        break;
                    }
                }

                if (foundElement == false)
                {
                    // A new Album takes its id and artist from the first song seen with that name;
                    // because songs are already sorted, which song that is depends on the songs
                    // sort.
                    Album album = new Album(songs.get(i).getAlbumId(), songs.get(i).getAlbum(), songs.get(i).getArtist());
                    albums.add(album);
                    albums.get(albums.size() - 1).addSong(songs.get(i));
                }
            }

            Collections.sort(albums, new Comparator<Album>()
            {
                @Override
                public int compare(Album e1, Album e2)
                {
                    return e1.getName().toUpperCase().compareTo(e2.getName().toUpperCase());
                }
            });

            String se = "";

            try
            {
                se = service.getAlbumSort();
            }
            catch(Exception e){}

            if(se.equals("date"))
            {
                Collections.sort(albums, new Comparator<Album>()
                {
                    @Override
                    public int compare(Album e1, Album e2)
                    {
                        // Album date order uses the song at index 0 of each album, with the newest
                        // first.
                        return (int) (e2.getSong(0).getDateAdded() - e1.getSong(0).getDateAdded());
                    }
                });
            }
            else if(se.equals("artist"))
            {
                Collections.sort(albums, new Comparator<Album>()
                {
                    @Override
                    public int compare(Album e1, Album e2)
                    {
                        // Case-insensitive artist order; albums by the same artist keep name order
                        // because the sort is stable.
                        return e1.getArtist().toUpperCase().compareTo(e2.getArtist().toUpperCase());
                    }
                });
            }
            else if(se.equals("songscount"))
            {
                Collections.sort(albums, new Comparator<Album>()
                {
                    @Override
                    public int compare(Album e1, Album e2)
                    {
                        // Larger albums come first: e2 minus e1 is positive when e2 has more
                        // songs.
                        return e2.getSongCount() - e1.getSongCount();
                    }
                });
            }
        }
        catch(Exception e){}

        try
        {
            // Artists are grouped the same way, by exact artist string.
            artists = new ArrayList<Artist>();
            boolean foundElement = false;

            for (int i = 0; i < songs.size(); i++)
            {
                foundElement = false;

                for (int j = 0; j < artists.size(); j++)
                {
                    if (songs.get(i).getArtist().equals(artists.get(j).getName()))
                    {
                        artists.get(j).addSong(songs.get(i));
                        foundElement = true;
                        break;
                    }
                }

                if (foundElement == false)
                {
                    // Each Artist is created with the album id of its first song, not with an
                    // artist id.
                    Artist artist = new Artist(songs.get(i).getAlbumId(), songs.get(i).getArtist());
                    artists.add(artist);
                    artists.get(artists.size() - 1).addSong(songs.get(i));
                }
            }

            Collections.sort(artists, new Comparator<Artist>()
            {
                @Override
                public int compare(Artist e1, Artist e2)
                {
                    return e1.getName().toUpperCase().compareTo(e2.getName().toUpperCase());
                }
            });

            String se = "";

            try
            {
                se = service.getArtistSort();
            }
            catch(Exception e){}

            if(se.equals("songscount"))
            {
                Collections.sort(artists, new Comparator<Artist>()
                {
                    @Override
                    public int compare(Artist e1, Artist e2)
                    {
                        return e2.getSongCount() - e1.getSongCount();
                    }
                });
            }
            else if(se.equals("albumscount"))
            {
                Collections.sort(artists, new Comparator<Artist>()
                {
                    @Override
                    public int compare(Artist e1, Artist e2)
                    {
                        // Artists with more albums come first; ties keep name order.
                        return e2.getAlbumCount() - e1.getAlbumCount();
                    }
                });
            }
        }
        catch(Exception e){}

        try
        {
            genres = service.getGenres();

            // Genres without tracks are not listed
            for (int i = 0; i < genres.size(); i++)
            {
                // After index i is removed, the next genre shifts into position i, so i is stepped
                // back to test it; with counts 0, 0, 3 both zeros are removed and one genre
                // remains.
                if (genres.get(i).getTrackCount() <= 0)
                {
                    genres.remove(i);
                    i--;
                }
            }

            Collections.sort(genres, new Comparator<Genre>()
            {
                @Override
                public int compare(Genre e1, Genre e2)
                {
                    return e1.getName().toUpperCase().compareTo(e2.getName().toUpperCase());
                }
            });

            String se = "";

            try
            {
                se = service.getGenreSort();
            }
            catch(Exception e){}

            if(se.equals("tracks"))
            {
                Collections.sort(genres, new Comparator<Genre>()
                {
                    @Override
                    public int compare(Genre e1, Genre e2)
                    {
                        // Descending by track count; ties keep name order because the sort is
                        // stable.
                        return e2.getTrackCount() - e1.getTrackCount();
                    }
                });
            }
        }
        catch(Exception e){}

        try
        {
            // Playlists are shown in the order the service returns them; no sort is applied here.
            playlists = service.getPlaylists();
        }
        catch(Exception e){}

        try
        {
            folders = new ArrayList<FolderItem>();
            boolean foundElement = false;

            for ( int i = 0 ; i < songs.size() ; i++ )
            {
                foundElement = false;
                // A folder is the parent directory path of each song's file. Songs are grouped by
                // exact path string, so /a/b and /c/b are separate entries even though both
                // display the name b.
                String path = new File(songs.get(i).getPath()).getParent();

                for ( int j = 0 ; j < folders.size() ; j++ )
                {
                    if ( path.equals ( folders.get(j).getPath() ) )
                    {
                        folders.get(j).addSong(songs.get(i));
                        foundElement = true;
                        break;
                    }
                }

                if (foundElement == false)
                {
                    File f = new File (path);
                    // FolderItem gets the first song's album id, the directory's last name segment
                    // as its display name, and the full path for grouping.
                    FolderItem f1 = new FolderItem(songs.get(i).getAlbumId(), f.getName(), path);

                    folders.add(f1);
                    folders.get(folders.size() - 1).addSong(songs.get(i));
                }
            }

            Collections.sort(folders, new Comparator<FolderItem>()
            {
                @Override
                public int compare(FolderItem e1, FolderItem e2) {
                    // Alphabetical order uses the display name, not the full path.
                    return e1.getName().toUpperCase().compareTo(e2.getName().toUpperCase());
                }
            });

            String se = "";

            try
            {
                se = service.getFolderSort();
            }
            catch(Exception e){}

            if(se.equals("songscount"))
            {
                Collections.sort(folders, new Comparator<FolderItem>()
                {
                    @Override
                    public int compare(FolderItem e1, FolderItem e2) {
                        // Folders with more songs come first; ties keep name order.
                        return e2.getSongCount() - e1.getSongCount();
                    }
                });
            }
        }
        catch(Exception e){}

        try
        {
            // New adapters are built on every call instead of notifying the old ones; setAdapter
            // resets scrolling, which the restore step at the end undoes.
            songsAdapter = new SongAdapter2(MainActivity.this, songs);
            albumsAdapter = new AlbumAdapter(MainActivity.this, albums);
            artistsAdapter = new ArtistAdapter(MainActivity.this, artists);
            genresAdapter = new GenreAdapter(MainActivity.this, genres);
            playlistsAdapter = new PlaylistAdapter(MainActivity.this, playlists);
            foldersAdapter = new FoldersAdapter(MainActivity.this, folders);

            songsList.setAdapter(songsAdapter);
            albumsGrid.setAdapter(albumsAdapter);
            artistsList.setAdapter(artistsAdapter);
            genresList.setAdapter(genresAdapter);
            playlistsList.setAdapter(playlistsAdapter);
            foldersList.setAdapter(foldersAdapter);
        }
        catch(Exception e){}

        try
        {
            // Equivalent to setCurrentItem(startupPage) for values 0 to 5; any other value leaves
            // the current page alone.
            if (startupPage == 0)
                viewPager.setCurrentItem(0);
            else if (startupPage == 1)
                viewPager.setCurrentItem(1);
            else if (startupPage == 2)
                viewPager.setCurrentItem(2);
            else if (startupPage == 3)
                viewPager.setCurrentItem(3);
            else if (startupPage == 4)
                viewPager.setCurrentItem(4);
            else if (startupPage == 5)
                viewPager.setCurrentItem(5);

            // Header text and dots image follow the page actually shown, because the page listener
            // skips updates while unbound and this call may run right after binding.
            if (viewPager.getCurrentItem() == 0)
            {
                dotsIndicator.setImageResource(R.drawable.dots61);
                headerText.setText(getResources().getString(R.string.songs));
            }
            else if (viewPager.getCurrentItem() == 1)
            {
                dotsIndicator.setImageResource(R.drawable.dots62);
                headerText.setText(getResources().getString(R.string.albums));
            }
            else if (viewPager.getCurrentItem() == 2)
            {
                dotsIndicator.setImageResource(R.drawable.dots63);
                headerText.setText(getResources().getString(R.string.artists));
            }
            else if (viewPager.getCurrentItem() == 3)
            {
                dotsIndicator.setImageResource(R.drawable.dots64);
                headerText.setText(getResources().getString(R.string.genres));
            }
            else if (viewPager.getCurrentItem() == 4)
            {
                dotsIndicator.setImageResource(R.drawable.dots65);
                headerText.setText(getResources().getString(R.string.playlists));
            }
            else if (viewPager.getCurrentItem() == 5)
            {
                dotsIndicator.setImageResource(R.drawable.dots66);
                headerText.setText(getResources().getString(R.string.folders));
            }
        }
        catch(Exception e){}

        try
        {
            // States saved at the top are reapplied now that the new adapters are in place.
            songsList.onRestoreInstanceState(songsListState);
            genresList.onRestoreInstanceState(genresListState);
            albumsGrid.onRestoreInstanceState(albumsGridState);
            artistsList.onRestoreInstanceState(artistsListState);
            playlistsList.onRestoreInstanceState(playlistsListState);
            foldersList.onRestoreInstanceState(foldersListState);
        }
        catch(Exception e){}
    }

    /**
     * Back handling first deals with the drawer, then uses either a press-twice-to-exit rule or,
     * for unrated installs at some prompt counts, a rating dialog that takes the place of the
     * exit.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            // The rest runs only when the drawer test here fails. The double-press path is taken
            // if the app is rated, proPromptCount is under 10, or the count is not a multiple of
            // 5; counts 9, 11 or 14 exit normally, while 10, 15 or 20 show the rating dialog.
            if (drawerLayout.g(GravityCompat.START))
                drawerLayout.f(GravityCompat.START);
            else if (rated || proPromptCount < 10 || proPromptCount % 5 != 0)
            {
                // The first press only warns and arms backPressedOnce; a second press within 2000
                // ms acts.
                if (backPressedOnce == false)
                {
                    backPressedOnce = true;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();

                    exitHandler = new Handler();
                    exitHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            backPressedOnce = false;
                        }
                    }, 2000);
                }
                else if(backPressedOnce == true)
                {
                    // While unbound the second press does nothing, so the activity cannot be left
                    // this way until binding completes.
                    if(!serviceBound)
                        return;

                    // With nothing playing, the whole app exits and the service stops. During
                    // playback, super.onBackPressed only leaves the activity, and the started
                    // service keeps playing.
                    if(service.isPlaying()!=true)
                        exitApp();
                    else
                    {
                        super.onBackPressed();
                    }
                }
            }
            else
            {
                // Ask for a rating instead of exiting
                try
                {
                    // Raising the in-memory count makes it no longer a multiple of 5, so the next
                    // back press in this session takes the normal exit path; the stored count is
                    // only rewritten at the next launch.
                    ++proPromptCount;

                    LinearLayout view = (LinearLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.ratings_layout, null);
                    RatingBar rb = (RatingBar) view.findViewById(R.id.rating_bar);

                    rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
                    {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float v, boolean b)
                        {
                            // Adding 0.5 and truncating rounds to the nearest whole star: 3.5
                            // becomes 4, 4.4 becomes 4, and 4.5 becomes 5.
                            feedbackRating = (int) ((v + 0.5f));
                        }
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle(getResources().getString(R.string.feedback));
                    builder.setView(view);
                    // The dialog is not cancelable, so back or an outside tap cannot dismiss it;
                    // one of the two buttons must be pressed.
                    builder.setCancelable(false);

                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            try
                            {
                                // A 5-star rating opens the app's listing through the store
                                // package; lower ratings exit or background the app the same way
                                // the double press does.
                                if(feedbackRating >= 5)
                                {
                                    intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=renvania.musicplayer.pro"));
                                    intent.setPackage("com.android.vending");
                                    startActivity(intent);
                                }
                                else if(serviceBound)
                                {
                                    if(!service.isPlaying())
                                        exitApp();
                                    else
                                    {
                                        MainActivity.super.onBackPressed();
                                    }
                                }

                                // Any OK press marks the app as rated and saves that, so the
                                // prompt never returns; "Not now" leaves rated false.
                                rated = true;
                                appPrefsEditor.putBoolean("rateapp", rated);
                                appPrefsEditor.commit();
                            }
                            catch(Exception e){}

                            dialogInterface.cancel();
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Dismissing defers the prompt: the count keeps rising with each
                            // launch, so the dialog appears again at the next multiple of 5.
                            dialogInterface.cancel();

                            try
                            {
                                if(serviceBound)
                                {
                                    if(!service.isPlaying())
                                        exitApp();
                                    else
                                    {
                                        MainActivity.super.onBackPressed();
                                    }
                                }
                            }
                            catch(Exception e){}
                        }
                    });

                    builder.show();
                }
                catch(Exception e){}
            }
        }
        catch (Exception e)
        {
            // If anything above throws, the default back behavior still runs.
            super.onBackPressed();
        }
    }

    /**
     * With a timer already running, asks whether to replace it; otherwise goes straight to the
     * minutes prompt. Does nothing while unbound.
     */
    public void showSleepTimer()
    {
        try
        {
            if(serviceBound)
            {
                if(service.getSleepTimerRemaining()!=0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle(getResources().getString(R.string.timer_already_set));
                    // The remaining time is in milliseconds and is shown in whole minutes,
                    // truncated: 1,530,000 ms shows as 25.
                    builder.setMessage(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getSleepTimerRemaining() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));

                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // "Yes" cancels the timer and opens the input dialog for a new duration.
                            service.setSleepTimer(0);
                            setSleepTimer();
                            dialogInterface.cancel();
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.cancel();
                        }
                    });

                    builder.show();
                }
                else
                    setSleepTimer();
            }
        }
        catch(Exception e){}
    }

    /**
     * Asks for a whole number of minutes and hands the service the duration in milliseconds.
     */
    public void setSleepTimer()
    {
        try
        {
            final EditText input = new EditText(MainActivity.this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);

            try
            {
                // Offers a numeric keyboard only; the parse below still has to handle empty input.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            catch (Exception e) {}

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getResources().getString(R.string.sleep_timer_2));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    long minutes = 0;

                    try
                    {
                        // Empty or non-numeric text throws, leaving minutes at 0, so nothing is
                        // set and no message is shown; a parsed value outside 1 to 600, including
                        // 0, gets the range message.
                        minutes = Long.parseLong(input.getText().toString());

                        if (minutes < 1 || minutes > 600)
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e) {}

                    // The accepted range is 1 to 600 minutes; 45 becomes 45 × 60000 = 2,700,000
                    // ms.
                    if(minutes > 0 && minutes <= 600 && serviceBound)
                    {
                        service.setSleepTimer(minutes * 60000);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                    }

                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {dialogInterface.cancel();}
            });

            builder.show();
        }
        catch(Exception e){}
    }

    public void navButtonClicked(View view)
    {
        try
        {
            if (drawerLayout.g(GravityCompat.START))
                drawerLayout.f(GravityCompat.START);
            else
                drawerLayout.e(GravityCompat.START);
        }
        catch(Exception e){}
    }

    /**
     * Opens multi-select with id 0 rather than a pressed song's id.
     */
    public void multiClicked(View _v)
    {
        openMultiSelect(0);
    }

    /**
     * Asks the service to reload songs, genres and playlists, then rebuilds the pages; while
     * unbound only the cached data is redisplayed, yet the toast still appears.
     */
    public void refreshClicked(View _v)
    {
        try
        {
            if (serviceBound)
            {
                service.loadSongs();
                service.loadGenres();
                service.loadPlaylists();
            }

            refreshLists();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.refresh), Toast.LENGTH_LONG).show();
        }
        catch(Exception e){}
    }

    /**
     * REORDER_TO_FRONT brings an existing SearchActivity instance forward instead of stacking a
     * new one.
     */
    public void searchClicked(View _v)
    {
        try
        {
            intent = new Intent(getApplicationContext(), SearchActivity.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception e){}

            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * Full shutdown: pause if playing, unbind, stop the service and finish. A service that is both
     * started and bound ends only after it is unbound and stopped, so both calls are needed.
     */
    public void exitApp()
    {
        try
        {
            // isPlaying is the timer-fed mirror, so pause is skipped if the last tick saw the
            // service stopped.
            if (isPlaying)
                service.pause();

            if (serviceBound)
            {
                unbindService(serviceConnection);
                serviceBound = false;
            }

            stopService(serviceIntent);
            finish();
        }
        catch(Exception e){}
    }

    /**
     * Fixed six-page adapter over the views held by the activity; pages are never created here,
     * only attached and detached.
     */
    public class MainPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount() { return 6; }

        @Override
        public boolean isViewFromObject(View view, Object object) {return view == (View) object;}

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The same view object is reattached each time; with the offscreen limit of 5, all six
            // pages stay attached, so destroyItem and re-adding rarely happen.
            View v = getPageView(position);
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            ((ViewPager) container).removeView((View) object);
        }

        public View getPageView(int position)
        {
            return MainActivity.this.getPageView(position);
        }
    }

    /**
     * Sets up preferences, permission state, views, the pager and the timer; the service itself is
     * started and bound later, in onStart or in onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try
        {
            // Starting value for the timer's URI comparison; see currentArtUri for what the
            // sentinel selects.
            currentArtUri = Uri.parse("one://one");
        }
        catch(Exception e){}

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        navView = (NavigationView)findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);

        rootLayout = (LinearLayout)findViewById(R.id.root);
        backImage = (ImageView)findViewById(R.id.back_img);
        headerLayout = (LinearLayout)findViewById(R.id.header);
        bottomLayout = (LinearLayout)findViewById(R.id.bottom);

        try
        {
            // Both preference files use MODE_PRIVATE on the application context; a failure here
            // leaves the prefs null, and later reads then fail inside their own try blocks.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", getApplicationContext().MODE_PRIVATE);
            themePrefsEditor = themePrefs.edit();
        }
        catch(Exception e){}

        try
        {
            appPrefs = getApplicationContext().getSharedPreferences("mysettings", getApplicationContext().MODE_PRIVATE);
            appPrefsEditor = appPrefs.edit();

            keepScreenOn = appPrefs.getBoolean("keepscreenon", false);
            startupScreen = appPrefs.getString("startupscreen", "songs");
            rated = appPrefs.getBoolean("rateapp", false);
            appStartCount = appPrefs.getInt("appstartcount", 0);
            proPromptCount = appPrefs.getInt("getprocount", 0);

            // Maps the saved startup screen name to a page index; unknown names fall back to 0,
            // the songs page.
            if (startupScreen.equals("albums"))
                startupPage = 1;
            else if (startupScreen.equals("artists"))
                startupPage = 2;
            else if (startupScreen.equals("genres"))
                startupPage = 3;
            else if (startupScreen.equals("playlists"))
                startupPage = 4;
            else if (startupScreen.equals("folders"))
                startupPage = 5;
            else
                startupPage = 0;

            // Both counters grow by one per launch; a negative stored value is reset to 0 instead
            // of incremented.
            if (appStartCount < 0)
                appStartCount = 0;
            else
                ++appStartCount;

            if (proPromptCount < 0)
                proPromptCount = 0;
            else
                ++proPromptCount;

            // commit writes synchronously, so the incremented counts are stored before onCreate
            // continues.
            appPrefsEditor.putInt("appstartcount", appStartCount);
            appPrefsEditor.putInt("getprocount", proPromptCount);
            appPrefsEditor.commit();
        }
        catch(Exception e){}

        try
        {
            // Keeps the display on for this window only while the preference is set.
            if (keepScreenOn)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch(Exception e){}

        try
        {
            // Runtime permission check on API 23+: without read access, a request with code 1234
            // is sent and storagePermitted stays false, so onStart will not start the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    storagePermitted = false;
                    String[] mPermission = {Manifest.permission.READ_EXTERNAL_STORAGE};
                    requestPermissions(mPermission, 1234);
                }
                else
                    storagePermitted = true;
            }
            else
                storagePermitted = true;
        }
        catch (Exception e)
        {
            storagePermitted = true;
        }

        prevButton = (ImageView)findViewById(R.id.prev);
        playPauseButton = (ImageView)findViewById(R.id.playpause);
        nextButton = (ImageView)findViewById(R.id.next);

        // Skips to the previous track through the service; ignored while unbound.
        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    if(serviceBound)
                        service.previous();
                }
                catch(Exception e){}
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    if(serviceBound)
                    {
                        // Toggles the mirror and icon at once for quick feedback, then calls the
                        // service; the timer corrects both within 100 ms if the service ends up in
                        // a different state.
                        if (isPlaying)
                        {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pause();
                        }
                        else
                        {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            service.play();
                        }
                    }
                }
                catch(Exception e){}
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    if(serviceBound)
                        service.next();
                }
                catch(Exception e){}
            }
        });

        dotsButton = (ImageView)findViewById(R.id.dots);

        // The same overflow menu serves every page; items are removed depending on the page, and
        // the sort item is routed to the current page's dialog.
        dotsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    PopupMenu pop = new PopupMenu(MainActivity.this, view);
                    getMenuInflater().inflate(R.menu.popupmenu5, pop.getMenu());

                    // The playlists page offers "make playlist" instead of sorting
                    try
                    {
                        if(viewPager.getCurrentItem() == 4)
                            pop.getMenu().removeItem(R.id.sort);
                        else
                            pop.getMenu().removeItem(R.id.makeplaylist);
                    }
                    catch(Exception e){}

                    pop.show();

                    pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem)
                        {
                            try
                            {
                                if (menuItem.getItemId() == R.id.sort)
                                {
                                    // Page 4 never reaches here, because its sort item was removed
                                    // before the menu was shown.
                                    if (viewPager.getCurrentItem() == 0)
                                        showSongSortDialog();
                                    else if (viewPager.getCurrentItem() == 1)
                                        showAlbumSortDialog();
                                    else if (viewPager.getCurrentItem() == 2)
                                        showArtistSortDialog();
                                    else if (viewPager.getCurrentItem() == 3)
                                        showGenreSortDialog();
                                    else if (viewPager.getCurrentItem() == 5)
                                        showFolderSortDialog();
                                }
                                else if (menuItem.getItemId() == R.id.makeplaylist)
                                    createPlaylistDialog();
                                else if(menuItem.getItemId() == R.id.sleeptimer)
                                    showSleepTimer();
                                else if(menuItem.getItemId() == R.id.equalizer)
                                {
                                    // Equalizer type 2 sends the user to the system's audio effect
                                    // panel; any other type opens the in-app Equalizer activity.
                                    // service is used here without a bound check, so while unbound
                                    // the catch swallows the tap.
                                    if(service.getEqualizerType()==2)
                                    {
                                        try
                                        {
                                            intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

                                            try
                                            {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            }
                                            catch(Exception e){}

                                            // resolveActivity returns null when no installed app
                                            // handles the panel intent, and a message is then
                                            // shown instead of starting it.
                                            if (intent.resolveActivity(getPackageManager()) == null)
                                            {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                                return false;
                                            }
                                            else
                                                startActivity(intent);
                                        }
                                        catch(Exception e){}
                                    }
                                    else
                                    {
                                        intent = new Intent(getApplicationContext(), Equalizer.class);

                                        try
                                        {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }
                                        catch (Exception e){}

                                        startActivity(intent);
                                    }
                                }
                                else if (menuItem.getItemId() == R.id.settings)
                                {
                                    intent = new Intent(getApplicationContext(), Settings.class);

                                    try
                                    {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    }
                                    catch (Exception e){}

                                    startActivity(intent);
                                }
                                else if(menuItem.getItemId() == R.id.search)
                                {
                                    intent = new Intent(getApplicationContext(), SearchActivity.class);

                                    try
                                    {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    }
                                    catch (Exception e){}

                                    startActivity(intent);
                                }
                            }
                            catch (Exception e) {}

                            return false;
                        }
                    });
                }
                catch(Exception e){}
            }
        });

        albumArtView = (ImageView)findViewById(R.id.albumart);
        songNameView = (TextView)findViewById(R.id.songname);
        artistNameView = (TextView)findViewById(R.id.artistname);
        headerText = (TextView)findViewById(R.id.headertxt);

        try
        {
            songNameView.setSelected(true);
            artistNameView.setSelected(true);
        }
        catch(Exception e){}

        layoutInflater = LayoutInflater.from(MainActivity.this);

        // Page views are inflated with a null parent; the pager attaches them later through
        // MainPagerAdapter.
        songsList = (ListView)layoutInflater.inflate(R.layout.listview2, null);
        genresList = (ListView)layoutInflater.inflate(R.layout.listview2, null);
        albumsGrid = (GridView)layoutInflater.inflate(R.layout.gridview, null);
        artistsList = (ListView)layoutInflater.inflate(R.layout.listview2, null);
        playlistsList = (ListView)layoutInflater.inflate(R.layout.listview2, null);
        foldersList = (ListView)layoutInflater.inflate(R.layout.listview2, null);

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        // true asks the pager to draw pages from last to first for this transformer.
        viewPager.setPageTransformer(true, new PageTransformer());

        dotsIndicator = (ImageView)findViewById(R.id.dots4);

        // An empty listener makes the indicator clickable, so taps on it are consumed without
        // effect.
        dotsIndicator.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {}
        });

        pagerAdapter = new MainPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        // For an index i from 0 to 5, the body records it in startupPage and sets the matching
        // dots image and header title; while unbound it changes nothing.
        viewPager.setOnPageChangeListener(new ViewPager.j()
        {
            @Override
            public void a(int i)
            {
                try
                {
                    if(serviceBound)
                    {
                        if (i == 0)
                        {
                            startupPage = 0;
                            dotsIndicator.setImageResource(R.drawable.dots61);
                            headerText.setText(getResources().getString(R.string.songs));
                        }
                        else if (i == 1)
                        {
                            startupPage = 1;
                            dotsIndicator.setImageResource(R.drawable.dots62);
                            headerText.setText(getResources().getString(R.string.albums));
                        }
                        else if (i == 2)
                        {
                            startupPage = 2;
                            dotsIndicator.setImageResource(R.drawable.dots63);
                            headerText.setText(getResources().getString(R.string.artists));
                        }
                        else if (i == 3)
                        {
                            startupPage = 3;
                            dotsIndicator.setImageResource(R.drawable.dots64);
                            headerText.setText(getResources().getString(R.string.genres));
                        }
                        else if (i == 4)
                        {
                            startupPage = 4;
                            dotsIndicator.setImageResource(R.drawable.dots65);
                            headerText.setText(getResources().getString(R.string.playlists));
                        }
                        else if (i == 5)
                        {
                            startupPage = 5;
                            dotsIndicator.setImageResource(R.drawable.dots66);
                            headerText.setText(getResources().getString(R.string.folders));
                        }
                    }
                }
                catch(Exception e){}
            }
        });

        try
        {
            // Keeps up to five pages on each side alive, which for six pages means none is ever
            // destroyed.
            viewPager.setOffscreenPageLimit(5);
        }
        catch(Exception e){}

        try
        {
            // Sets the indicator for the page shown at creation; the header text is set later by
            // refreshLists.
            if (viewPager.getCurrentItem() == 0)
                dotsIndicator.setImageResource(R.drawable.dots61);
            else if (viewPager.getCurrentItem() == 1)
                dotsIndicator.setImageResource(R.drawable.dots62);
            else if (viewPager.getCurrentItem() == 2)
                dotsIndicator.setImageResource(R.drawable.dots63);
            else if (viewPager.getCurrentItem() == 3)
                dotsIndicator.setImageResource(R.drawable.dots64);
            else if (viewPager.getCurrentItem() == 4)
                dotsIndicator.setImageResource(R.drawable.dots65);
            else if (viewPager.getCurrentItem() == 5)
                dotsIndicator.setImageResource(R.drawable.dots66);
        }
        catch(Exception e){}

        // A long press on a song opens multi-select with that row's id; returning false leaves the
        // event unconsumed.
        songsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                try
                {
                    long id = ((SongViewHolder) view.getTag()).songId;
                    openMultiSelect(id);
                }
                catch (Exception e) {}

                return false;
            }
        });

        // The Timer runs its task on a background thread, so the task only posts to handler, and
        // all view work happens on the main thread.
        timer = new Timer();
        handler = new Handler();

        // Every 100 ms sync the play button and the now-playing info with the service
        updateTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(serviceBound)
                        {
                            try
                            {
                                // The icon changes only when the state flips, not on every tick.
                                if(isPlaying != service.isPlaying())
                                {
                                    isPlaying = service.isPlaying();

                                    if(isPlaying)
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    else
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                }
                            }
                            catch(Exception e){}

                            try
                            {
                                // Reloads on a new song id or a new source URI. Both are recorded
                                // before the art is loaded, so a failed art load is not retried
                                // until the track changes.
                                if (currentSongId != service.getCurrentSongId() || !currentArtUri.toString().equals(service.getCurrentUri().toString()))
                                {
                                    artLoaded = false;

                                    currentSongId = service.getCurrentSongId();
                                    currentArtUri = service.getCurrentUri();
                                    isStream = service.isPlayingUri();

                                    songNameView.setText(service.getSongTitle());
                                    artistNameView.setText(service.getSongArtist());

                                    // A service URI other than the sentinel means a non-library
                                    // source: content URIs get MediaStore album art by
                                    // service.getUriAlbumId(), file URIs get their embedded
                                    // picture, and other schemes get the default art.
                                    if(!currentArtUri.toString().equals("one://one"))
                                    {
                                        if(currentArtUri.getScheme().equals("content"))
                                        {
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            InputStream in;

                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 2 decodes at half width and half
                                            // height, a quarter of the pixels: 1000×1000 art loads
                                            // as 500×500.
                                            options.inSampleSize = 2;

                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getUriAlbumId());

                                            try
                                            {
                                                in = res.openInputStream(uri);
                                                albumArtBitmap = BitmapFactory.decodeStream(in, null, options);
                                                in.close();
                                            }
                                            catch (Exception ex)
                                            {
                                                albumArtBitmap = null;
                                            }

                                            if (albumArtBitmap != null)
                                                albumArtView.setImageDrawable(ArtUtils.toDrawable(albumArtBitmap, getApplicationContext()));
                                            else
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                        else if(currentArtUri.getScheme().equals("file"))
                                        {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;

                                            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();

                                            try
                                            {
                                                // A failed setDataSource is swallowed; the retriever
                                                // is still released in the finally block below.
                                                metaRetriver.setDataSource(currentArtUri.getPath());
                                            }
                                            catch(Exception e){}

                                            byte[] art;

                                            try
                                            {
                                                art = metaRetriver.getEmbeddedPicture();
                                            }
                                            finally
                                            {
                                                metaRetriver.release();
                                            }

                                            try
                                            {
                                                // With no embedded picture, art is null, art.length
                                                // throws, and the default image is shown.
                                                albumArtBitmap = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                                            }
                                            catch (Exception ex)
                                            {
                                                albumArtBitmap = null;
                                            }

                                            if (albumArtBitmap != null)
                                                albumArtView.setImageDrawable(ArtUtils.toDrawable(albumArtBitmap, getApplicationContext()));
                                            else
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                        else
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                    }
                                    else
                                    {
                                        // For library playback, art comes from the MediaStore
                                        // album art URI for the service's current album id; a
                                        // missing image makes openInputStream throw, and the
                                        // default drawable is used.
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        InputStream in;

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;

                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());

                                        try
                                        {
                                            in = res.openInputStream(uri);
                                            albumArtBitmap = BitmapFactory.decodeStream(in, null, options);
                                            in.close();
                                        }
                                        catch (Exception ex)
                                        {
                                            albumArtBitmap = null;
                                        }

                                        if (albumArtBitmap != null)
                                            albumArtView.setImageDrawable(ArtUtils.toDrawable(albumArtBitmap, getApplicationContext()));
                                        else
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                    }
                                }
                            }
                            catch(Exception e){}
                        }
                    }
                });
            }
        };

        // The first run happens immediately, then one every 100 ms until onDestroy cancels the
        // timer.
        timer.schedule(updateTask, 0, 100);
    }

    /**
     * Cancels the timer so no more UI updates are posted after destruction; unbinding is handled
     * in onStop.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            timer.cancel();
        }
        catch(Exception e){}

        super.onDestroy();
    }

    /**
     * Starts MainService as a started service before binding, so playback can outlive the binding;
     * bindService runs only when the activity is not already bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            if(storagePermitted)
            {
                serviceIntent = new Intent(this, MainService.class);

                // From API 26, a service started while the app may be in the background must use
                // startForegroundService, after which the service has to promote itself to the
                // foreground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(serviceIntent);
                else
                    startService(serviceIntent);

                if (!serviceBound)
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch(Exception e){}
    }

    /**
     * Handles the read request (1234) by starting and binding the service and then asking for
     * write access (1235); a denial of either only shows a message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        try
        {
            if (requestCode == 1234)
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    storagePermitted = true;

                    serviceIntent = new Intent(this, MainService.class);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(serviceIntent);
                    else
                        startService(serviceIntent);

                    if (!serviceBound)
                        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // Write access is requested only after read access is granted, as a
                        // second, separate request.
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            String[] mPermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(mPermission, 1235);
                        }
                    }
                }
                else
                {
                    // Without read access the service is never started, so the pages stay empty
                    // until a later onCreate finds the permission granted.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.grant_media_permission), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (requestCode == 1235)
            {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.grant_storage_permission), Toast.LENGTH_LONG).show();
            }
        }
        catch(Exception e){}
    }

    /**
     * Reapplies the wallpaper before super.onResume, picking up theme changes made in other
     * screens.
     */
    @Override
    public void onResume()
    {
        try
        {
            loadBackgroundImageAndTheme();
        }
        catch(Exception e){}

        super.onResume();
    }

    /**
     * Unbinds whenever the activity leaves the screen; onStart binds again, and onServiceConnected
     * then refreshes the lists.
     */
    @Override
    public void onStop()
    {
        try
        {
            if (serviceBound)
            {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch(Exception e){}

        super.onStop();
    }

    /**
     * Persists only intentPlayed; lists and playback state are rebuilt from the service after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        try
        {
            outState.putBoolean("intentplayed", intentPlayed);
        }
        catch(Exception e){}

        super.onSaveInstanceState(outState);
    }

    /**
     * Restores intentPlayed so a recreated activity does not replay the launch URI.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        try
        {
            intentPlayed = savedInstanceState.getBoolean("intentplayed", false);
        }
        catch(Exception e){}
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Per-song overflow menu; the song id comes from the SongViewHolder tag of the anchor's parent
     * row, and every action receives that id.
     */
    public void openMenu(final View anchor)
    {
        try
        {
            PopupMenu pop = new PopupMenu(MainActivity.this, anchor);
            getMenuInflater().inflate(R.menu.popupmenu1, pop.getMenu());
            pop.show();

            final long songId = ((SongViewHolder) ((View) anchor.getParent()).getTag()).songId;

            pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    try
                    {
                        // "Add to playlist" opens a second popup anchored on the same view.
                        if (menuItem.getItemId() == R.id.play)
                            playSongInList(songId, getString(R.string.songs));
                        else if (menuItem.getItemId() == R.id.playnext)
                            playNext(songId);
                        else if (menuItem.getItemId() == R.id.addtoqueue)
                        {
                            if (serviceBound)
                                service.addToQueue(songId);
                        }
                        else if (menuItem.getItemId() == R.id.addtofav)
                            addToFavorites(songId);
                        else if (menuItem.getItemId() == R.id.addtoplaylist)
                            showPlaylistMenu(songId, anchor);
                        else if (menuItem.getItemId() == R.id.setring)
                            setRingtone(songId);
                        else if (menuItem.getItemId() == R.id.share)
                            shareSong(songId);
                        else if (menuItem.getItemId() == R.id.details)
                            showDetails(songId);
                        else if (menuItem.getItemId() == R.id.delete)
                            confirmDeleteSong(songId);
                    }
                    catch(Exception e){}

                    return false;
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * Plays songId from the songs page. If the service is playing some other list, that list is
     * first replaced with songIds and the songs name, so next and previous walk this page's order.
     */
    public void playSongInList(long songId, String list)
    {
        try
        {
            if(serviceBound)
            {
                if(!service.getPlayingListName().equals(getString(R.string.songs)))
                {
                    service.setPlayingList(songIds);
                    service.setPlayingListName(getString(R.string.songs));
                }

                // The current library song resumes with play(); a different song, or any request
                // while a URI stream is current, starts playSong afresh.
                if(service.getCurrentSongId()==songId && !isStream)
                    service.play();
                else
                    service.playSong(songId);
            }
        }
        catch(Exception e){}
    }

    /**
     * Row tap: the same list switch as playSongInList, but tapping the current song while it is
     * already playing leaves playback untouched instead of calling play().
     */
    public void songclicked(View _v)
    {
        try
        {
            if(serviceBound)
            {
                if(!service.getPlayingListName().equals(getString(R.string.songs)))
                {
                    service.setPlayingList(songIds);
                    service.setPlayingListName(getString(R.string.songs));
                }

                if(service.getCurrentSongId()==((SongViewHolder) _v.getTag()).songId && !isStream)
                {
                    if (!service.isPlaying())
                        service.play();
                }
                else
                    service.playSong(((SongViewHolder) _v.getTag()).songId);
            }
        }
        catch(Exception e){}
    }

    /**
     * Artist rows carry a SongViewHolder tag whose artist string is passed to Albums in artist
     * mode.
     */
    public void artistclicked(View view)
    {
        try
        {
            final String picked = ((SongViewHolder) view.getTag()).artist;
            intent = new Intent(getApplicationContext(), Albums.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception e){}

            intent.putExtra("intentextra", "artist");
            intent.putExtra("artist", picked);
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * Opens AlbumSongs with the album id stored in the cell's AlbumTag.
     */
    public void albumclicked(View _v)
    {
        try
        {
            long picked = ((AlbumTag) _v.getTag()).albumId;
            intent = new Intent(getApplicationContext(), AlbumSongs.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            catch(Exception e){}

            intent.putExtra("albumid", picked);
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * Builds a popup with the fixed "new playlist" entry plus one item per service playlist; each
     * added item's id is its index in service.getPlaylists(), which addToPlaylistAt uses to find
     * the playlist.
     */
    public void showPlaylistMenu(long songId, View view)
    {
        try
        {
            final long selectedSongId = songId;

            PopupMenu pop = new PopupMenu(MainActivity.this, view);
            getMenuInflater().inflate(R.menu.popupmenu7, pop.getMenu());

            try
            {
                if (serviceBound)
                {
                    // Each item gets group 1, id i and order i + 1: with playlists A and B, the
                    // items have ids 0 and 1 and show the add-to text followed by each name.
                    for (int i = 0; i < service.getPlaylists().size(); i++)
                        pop.getMenu().add(1, i, i + 1, getResources().getString(R.string.add_to) + " " + ((Playlist) service.getPlaylists().get(i)).getName());
                }
            }
            catch(Exception e){}

            pop.show();

            pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    try
                    {
                        // Any item other than the fixed entry is treated as a playlist index.
                        if (menuItem.getItemId() == R.id.makeplaylist)
                            createPlaylist(selectedSongId);
                        else
                            addToPlaylistAt(selectedSongId, menuItem.getItemId());
                    }
                    catch(Exception e){}

                    return false;
                }
            });
        }
        catch(Exception e){}
    }

    /**
     * The index is resolved against the service's list at click time, so it matches the menu only
     * while that list keeps its order; the refresh afterwards updates the playlists page.
     */
    public void addToPlaylistAt(long songId, int index)
    {
        try
        {
            if (serviceBound)
            {
                service.addToPlaylist(songId, ((Playlist) service.getPlaylists().get(index)).getId());
                refreshLists();
            }
        }
        catch(Exception e){}
    }

    /**
     * Opens the full player, reusing an existing PlayerActivity through REORDER_TO_FRONT.
     */
    public void bottomClicked(View _v)
    {
        try
        {
            intent = new Intent(getApplicationContext(), PlayerActivity.class);

            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            catch(Exception e){}

            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * The single mapping from page index to view, shared with the pager adapter; drawer items,
     * sort routing and header updates all rely on this same order.
     */
    public View getPageView(int position)
    {
        if(position==0)
            return songsList;
        else if(position==1)
            return albumsGrid;
        else if(position==2)
            return artistsList;
        else if(position==3)
            return genresList;
        else if(position==4)
            return playlistsList;
        else if(position==5)
            return foldersList;

        // Out-of-range positions fall back to the songs list.
        return songsList;
    }
}
