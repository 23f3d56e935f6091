/*
 * Shows the music library grouped by the folder that holds each song, with a mini player bar and a
 * menu for sorting, the sleep timer, the equalizer and settings. onStart starts and binds
 * MainService. When the connection arrives, refreshList takes the service's songs, groups them
 * into FolderItem entries by parent directory, sorts them and hands them to a new FoldersAdapter.
 * A timer fires every 100 ms and posts to the main thread, where it copies the service's play
 * state, title, artist and album art into the bottom bar. Many service calls are guarded by
 * isBound, which is set once the binder is unpacked and cleared in onStop.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
 * The fields cache the views, the bound service and the last state drawn, so the timer task can
 * compare against them and redraw only when the service reports something new.
 */
public class Folders extends android.support.v7.app.c {
    /* -Variables- */
    LinearLayout root;
    ImageView backImage;
    LinearLayout header;
    LinearLayout bottom;

    ListView list;
    /**
     * Rebuilt from scratch on each refreshList call; each FolderItem collects the songs whose
     * parent directory path equals its own path.
     */
    ArrayList<FolderItem> folders;
    /**
     * Holds the list returned by service.getSongs after it has been sorted in place by title, so
     * songs are added to each folder in title order.
     */
    ArrayList<Song> songs;
    FoldersAdapter adapter;

    ImageView prev;
    ImageView playpause;
    ImageView next;
    ImageView dots;
    TextView headertxt;

    ImageView albumart;
    TextView songname;
    TextView artistname;

    Intent intent;
    Intent serviceI;
    /**
     * Starts as the placeholder URI parsed in onCreate and is replaced by the service's current
     * URI whenever the timer detects a song change.
     */
    Uri currenturi;

    MainService service;
    boolean isBound = false;
    /**
     * Local copy of the play state: the play/pause button flips it at once, and the timer resyncs
     * it from service.isPlaying within about 100 ms if the two disagree.
     */
    boolean isplaying = false;
    boolean repeat = false;

    /**
     * Starts at -1, so the first tick after binding normally differs from the service's song id
     * and fills in the bottom bar.
     */
    long currentsong = -1;
    Timer timer;
    Handler handler;
    TimerTask task;

    /**
     * Last decoded album art; a null value means decoding failed and the default albumart2
     * drawable is shown instead.
     */
    Bitmap art;

    SharedPreferences prefsTheme;
    SharedPreferences settings;
    SharedPreferences.Editor edit;

    int currenttheme = 0;

    /**
     * Scroll position captured before the adapter is replaced and restored afterwards, so a
     * refresh does not throw the list back to the top.
     */
    Parcelable listState = null;

    boolean arton = false;

    int sortsetting = 0;

    boolean keepScreenOn = false;

    /**
     * The stored theme index picks an entry here: 0, 1 or 2 select a background, -1 means a custom
     * wallpaper, and any other value falls back to entry 0.
     */
    int[] THEMES = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};

    /* -Functionality- */

    public void setSortOrder(String sortorder) {
        // Stores the sort key in the service and then rebuilds the list from it; while unbound
        // nothing is called, so the choice is not applied.
        try {
            if (isBound) {
                service.setSortOrder(sortorder);
                refreshList();
            }
        } catch (Exception e) {

        }
    }

    public void bottomClicked(View v) {
        try {
            // Opens the full player screen; REORDER_TO_FRONT brings an existing PlayerActivity
            // forward instead of stacking a new one, and NO_ANIMATION skips the transition.
            intent = new Intent(getApplicationContext(), PlayerActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void folderclicked(View v) {
        try {
            // The folder path comes from the FolderHolder stored as the clicked view's tag; a view
            // without such a tag throws a ClassCastException or NullPointerException, and the
            // catch ignores the click.
            FolderHolder fh = (FolderHolder) v.getTag();
            String f = fh.folderPath;
            intent = new Intent(getApplicationContext(), FolderSongs.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Exception r) {
            }
            // FolderSongs receives the folder's parent directory path under the "folderpath" extra
            // key.
            intent.putExtra("folderpath", f);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void refreshList() {
        try {
            // Saved first because setAdapter further down resets the list's scroll position.
            listState = list.onSaveInstanceState();
        } catch (Exception r) {
        }

        try {
            songs = service.getSongs();
            // Titles are compared upper-cased, so "abba" and "ABBA" sort as equal, and lower-case
            // names do not all fall after upper-case ones.
            Collections.sort(songs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {

        }

        try {
            // For each song, its parent directory is searched for among the folders made so far
            // with a linear scan; a match receives the song, and otherwise a new FolderItem is
            // created. Example: /m/a/x.mp3, /m/b/y.mp3 and /m/a/z.mp3 give two folders, a with two
            // songs and b with one.
            folders = new ArrayList<FolderItem>();

            for (int i = 0; i < songs.size(); i++) {
                File f = new File(songs.get(i).getPath());
                String parentpath = f.getParent();// folder path of song

                boolean folderfound = false;
                for (int j = 0; j < folders.size(); j++) {
                    if (parentpath.equals(folders.get(j).getPath())) {
                        folders.get(j).addSong(songs.get(i));
                        folderfound = true;
                        break;
                    }
                }
                if (!folderfound) {
                    File ff = new File(parentpath);// if no existing parent folder found then make one with parent path
                    String foldername = ff.getName();
                    // The new folder takes the id of the song that created it, which after the
                    // title sort is the song with the first title in that folder.
                    FolderItem fi = new FolderItem(songs.get(i).getId(), foldername, parentpath);
                    folders.add(fi);
                    folders.get(folders.size() - 1).addSong(songs.get(i));
                }
            }

            // Name order is applied in every case; it is the final order unless the service
            // reports the "songscount" key.
            Collections.sort(folders, new Comparator<FolderItem>() {
                public int compare(FolderItem a, FolderItem b) {
                    return a.getName().toUpperCase().compareTo(b.getName().toUpperCase());
                }
            });

            // An empty default means an unreachable service keeps the folders in name order.
            String sortorder = "";

            try {
                sortorder = service.getSortOrder();
            } catch (Exception r) {
            }

            // Collections.sort is stable, so this count sort keeps folders with equal counts in
            // alphabetical order. Example: Alpha(2), Beta(7), Gamma(2) after the name sort become
            // Beta, Alpha, Gamma.
            if (sortorder.equals("songscount")) {
                Collections.sort(folders, new Comparator<FolderItem>() {
                    public int compare(FolderItem a, FolderItem b) {
                        // Subtracting a's count from b's gives descending order, largest folder
                        // first.
                        return b.getSongCount() - a.getSongCount();
                    }
                });
            }


        } catch (Exception e) {

        }

        try {
            // A fresh adapter is built on each refresh rather than updating the previous one in
            // place.
            adapter = new FoldersAdapter(this, folders);
            list.setAdapter(adapter);
        } catch (Exception e) {

        }

        try {
            // The header shows the localized folders label, " : " and the number of folders found,
            // which is 0 when the library is empty.
            headertxt.setText(getResources().getString(R.string.folders) + " : " + Integer.toString(folders.size()));
        } catch (Exception e) {

        }

        try {
            // Puts back the position saved at the start; if saving failed, listState still holds
            // the previous value or null.
            list.onRestoreInstanceState(listState);
        } catch (Exception r) {

        }
    }

    public void showSortDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The sortfolders layout's root must be a RadioGroup whose first two children are the
            // name and song-count buttons, because the current order is marked by child index
            // below.
            final RadioGroup v = (RadioGroup) inflater.inflate(R.layout.sortfolders, null);
            android.support.v7.app.b.a builder = new android.support.v7.app.b.a(this);
            builder.a(getResources().getString(R.string.sort_folders));
            builder.b(v);
            final android.support.v7.app.b dialog = builder.c();

            // An empty default, used when the service call fails, leaves neither button checked.
            String sortorder = "";

            try {
                sortorder = service.getSortOrder();
            } catch (Exception r) {
            }

            try {
                // Only the keys "name" and "songscount" are recognized; any other stored key
                // leaves both buttons unchecked.
                if (sortorder.equals("name")) {
                    RadioButton radioButton = (RadioButton) v.getChildAt(0);
                    radioButton.setChecked(true);
                } else if (sortorder.equals("songscount")) {
                    RadioButton radioButton = (RadioButton) v.getChildAt(1);
                    radioButton.setChecked(true);
                }
            } catch (Exception r) {
            }

            // The listener is attached after the current button has been pre-checked, so marking
            // the existing choice does not trigger setSortOrder.
            v.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.name) {
                            Folders.this.setSortOrder("name");
                        } else if (checkedId == R.id.songscount) {
                            Folders.this.setSortOrder("songscount");
                        }
                        // Any selection closes the dialog straight away; there is no separate
                        // confirm step.
                        dialog.cancel();
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {

        }
    }

    public void toggleSleepTimer() {
        try {
            if (isBound) {
                // Remaining sleep time in milliseconds; 0 means no timer is running, which leads
                // straight to the entry dialog.
                long timerremaining = service.getSleepTimerRemaining();
                if (timerremaining != 0)//timer is already running 
                {
                    android.support.v7.app.b.a builder = new android.support.v7.app.b.a(this);
                    builder.a(getResources().getString(R.string.timer_already_set));
                    // Minutes shown are the remaining milliseconds divided by 60000 with integer
                    // division, so 150000 ms reads as 2 minutes and anything under 60000 ms reads
                    // as 0.
                    builder.b(getResources().getString(R.string.timer_is_running_for) + " " + Long.toString(service.getSleepTimerRemaining() / 60000) + " " + getResources().getString(R.string.minutes) + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
                    builder.a(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Answering yes cancels the timer, then opens the minutes dialog for
                            // a new one.
                            service.setSleepTimer(0);
                            Folders.this.showSleepTimerDialog();
                            dialog.cancel();
                        }
                    });
                    builder.b(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.c();
                } else {
                    // With no running timer, the minute entry dialog opens directly.
                    Folders.this.showSleepTimerDialog();
                }
            }
        } catch (Exception e) {

        }
    }

    public void showSleepTimerDialog() {
        try {
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try {
                // Number input limits the keyboard to digits, but the text can still be empty or
                // too long to parse.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception r) {
            }
            android.support.v7.app.b.a builder = new android.support.v7.app.b.a(this);
            builder.a(getResources().getString(R.string.sleep_timer_2));
            builder.b(input);
            builder.a(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // minutes stays 0 when the text is empty or does not fit a long, so such input
                    // closes the dialog without setting a timer or showing the range message.
                    long minutes = 0;
                    try {
                        minutes = Long.parseLong(input.getText().toString());
                        // Values such as 0 or 601 only show the range message; the check below
                        // keeps them from reaching the service.
                        if (minutes < 1 || minutes > 600) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception r) {
                    }
                    if (minutes > 0 && minutes <= 600 && isBound) {
                        // Minutes are converted to milliseconds: 30 minutes becomes 1,800,000, and
                        // the 600-minute maximum becomes 36,000,000.
                        service.setSleepTimer(minutes * 60000);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.b(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.c();
        } catch (Exception e) {
        }

    }

    public void applyTheme() {
        try {
            // Read again on every onResume, so a theme chosen on another screen shows up when the
            // user returns here.
            currenttheme = prefsTheme.getInt("theme", 0);
            if (currenttheme >= 0 && currenttheme < THEMES.length) {
                backImage.setImageResource(THEMES[currenttheme]);
                header.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottom.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else if (currenttheme == -1) {
                // Theme -1 loads a user wallpaper PNG from a hidden folder on external storage; if
                // the file is missing, the background image is left as it was, while the header
                // and bottom colors are still set.
                File cw1 = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                if (cw1.exists()) {
                    Bitmap b1 = BitmapFactory.decodeFile(cw1.getAbsolutePath());
                    BitmapDrawable drawable = new BitmapDrawable(b1);
                    backImage.setImageDrawable(drawable);
                }
                header.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottom.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            } else {// unknown theme - set default
                // Any other stored value, such as 5 or -2, falls back to the first background.
                backImage.setImageResource(THEMES[0]);
                header.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
                bottom.setBackgroundColor(getResources().getColor(R.color.transHeaderColor));
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folders);

        try {
            // The timer compares currenturi.toString() against the service on every tick, so it
            // must not be null before the first song; the timer also checks this same string to
            // choose the album-id lookup.
            currenturi = Uri.parse("one://one");// dummy
        } catch (Exception e) {
        }

        root = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView) findViewById(R.id.back_img);
        header = (LinearLayout) findViewById(R.id.header);
        bottom = (LinearLayout) findViewById(R.id.bottom);
        list = (ListView) findViewById(R.id.list);

        try {
            // Both preference files are private to the app. keepscreenon is read only here, so
            // changing it takes effect the next time the activity is created.
            prefsTheme = this.getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            settings = this.getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            edit = settings.edit();
            keepScreenOn = settings.getBoolean("keepscreenon", false);
        } catch (Exception e) {

        }

        try {
            if (keepScreenOn) {
                // The keep-screen-on flag is only added to the window, never cleared in this
                // activity.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }

        /* Attaching listeners */
        prev = (ImageView) findViewById(R.id.prev);
        playpause = (ImageView) findViewById(R.id.playpause);
        next = (ImageView) findViewById(R.id.next);

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isBound) {
                        service.previousTrack();
                    }
                } catch (Exception e) {

                }
            }
        });
        playpause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isBound) {
                        // The icon and local flag change before the service call so the button
                        // responds at once; the timer restores both if the service ends up in a
                        // different state.
                        if (isplaying) {
                            isplaying = false;
                            playpause.setImageResource(R.drawable.playselector);
                            service.pausePlayback();
                        } else {
                            isplaying = true;
                            playpause.setImageResource(R.drawable.pauseselector);
                            service.startPlayback();
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isBound) {
                        service.nextTrack();
                    }
                } catch (Exception e) {

                }
            }
        });
        dots = (ImageView) findViewById(R.id.dots);
        dots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PopupMenu popup = new PopupMenu(Folders.this, v);
                    // A new PopupMenu is built on each tap of the dots button, and its item
                    // listener is attached right after it is shown.
                    getMenuInflater().inflate(R.menu.popupmenu11, popup.getMenu());
                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.sortfolders) {
                                    Folders.this.showSortDialog();
                                } else if (item.getItemId() == R.id.sleeptimer) {
                                    Folders.this.toggleSleepTimer();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    // Equalizer mode 2 opens the system audio effect panel; any
                                    // other mode opens the in-app Equalizer screen.
                                    int emode = service.getEqualizerMode();
                                    if (emode == 2) {// system
                                        intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception r) {
                                        }
                                        // A null result means no installed app handles the panel
                                        // intent, so a message is shown instead of letting
                                        // startActivity throw.
                                        if (intent.resolveActivity(getPackageManager()) == null) {
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.system_equalizer_not_found), Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                        Folders.this.startActivity(intent);
                                    } else {
                                        intent = new Intent(getApplicationContext(), Equalizer.class);
                                        try {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception r) {
                                        }
                                        startActivity(intent);
                                    }
                                } else if (item.getItemId() == R.id.settings) {
                                    intent = new Intent(getApplicationContext(), Settings.class);
                                    try {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    } catch (Exception r) {
                                    }
                                    startActivity(intent);
                                }
                            } catch (Exception e) {

                            }
                            // Returns false in every branch, so the menu item click is reported as
                            // not consumed.
                            return false;
                        }
                    });

                } catch (Exception e) {

                }
            }
        });

        headertxt = (TextView) findViewById(R.id.headertxt);

        /* Bottomshit */
        albumart = (ImageView) findViewById(R.id.albumart);
        songname = (TextView) findViewById(R.id.songname);
        artistname = (TextView) findViewById(R.id.artistname);

        /* Refresh listener */
        timer = new Timer();
        // The Handler is created here in onCreate, on the main thread, so each tick's body runs on
        // the UI thread while the Timer itself runs on its own background thread.
        handler = new Handler();
        task = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is updated while unbound, so the bar keeps its last values from
                        // onStop until the next connection.
                        if (isBound) {
                            try {
                                // The icon is redrawn only when the state differs, rather than
                                // being reset ten times a second.
                                if (isplaying != service.isPlaying()) {
                                    isplaying = service.isPlaying();
                                    if (isplaying) {
                                        playpause.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playpause.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {

                            }
                            try {
                                // A change in either the song id or the URI triggers a full
                                // refresh of title, artist, repeat flag and art; comparing the URI
                                // as well means a new URI with an unchanged id still refreshes.
                                if (currentsong != service.getCurrentSongId() || !currenturi.toString().equals(service.getCurrentUri().toString())) {
                                    arton = false;
                                    currentsong = service.getCurrentSongId();
                                    currenturi = service.getCurrentUri();
                                    repeat = service.isRepeatEnabled();
                                    songname.setText(service.getSongTitle());
                                    artistname.setText(service.getArtistName());

                                    if (!currenturi.toString().equals("one://one")) {
                                        // Content URIs get art from the media store album-art
                                        // table by the current album id, file URIs read the
                                        // picture embedded in the file, and any other scheme gets
                                        // the default drawable.
                                        if (currenturi.getScheme().equals("content")) {
                                            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();

                                            BitmapFactory.Options opt = new BitmapFactory.Options();
                                            // inSampleSize 2 decodes at half width and half
                                            // height, a quarter of the pixels, so a 1000x1000
                                            // cover becomes 500x500.
                                            opt.inSampleSize = 2;

                                            Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                            InputStream in = null;
                                            try {
                                                in = res.openInputStream(uri);
                                                art = BitmapFactory.decodeStream(in, null, opt);
                                                in.close();
                                            } catch (Exception r) {
                                                // Any failure opening or decoding the stream leaves
                                                // art null, which selects the default albumart2
                                                // drawable below.
                                                art = null;
                                            }
                                            if (art != null) {
                                                albumart.setImageDrawable(ArtUtils.createArtDrawable(art, getApplicationContext()));
                                            } else {
                                                albumart.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            }
                                        } else if (currenturi.getScheme().equals("file")) {

                                            BitmapFactory.Options opt = new BitmapFactory.Options();
                                            opt.inSampleSize = 2;

                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                            byte[] arr = null;
                                            try {
                                                // A failure here is swallowed; the later steps then
                                                // fall through to the default art.
                                                retriever.setDataSource(currenturi.getPath());
                                            } catch (Exception r) {
                                            }
                                            try {
                                                arr = retriever.getEmbeddedPicture();
                                            } finally {
                                                try {
                                                    retriever.release();
                                                } catch (Exception r) {
                                                }
                                            }
                                            try {
                                                // When the file has no embedded picture, arr is
                                                // null, arr.length throws, and the catch sets art to
                                                // null so the default drawable is used.
                                                art = BitmapFactory.decodeByteArray(arr, 0, arr.length, opt);
                                            } catch (Exception r) {
                                                art = null;
                                            }

                                            if (art != null) {
                                                albumart.setImageDrawable(ArtUtils.createArtDrawable(art, getApplicationContext()));
                                            } else {
                                                albumart.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                            }

                                        } else {
                                            albumart.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }
                                    } else {
                                        // When the service's URI equals the placeholder string,
                                        // art is looked up through getAlbumId instead of
                                        // getCurrentAlbumId.
                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();

                                        BitmapFactory.Options opt = new BitmapFactory.Options();
                                        opt.inSampleSize = 2;

                                        Uri uri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());

                                        InputStream in = null;
                                        try {
                                            in = res.openInputStream(uri);
                                            art = BitmapFactory.decodeStream(in, null, opt);
                                            in.close();
                                        } catch (Exception r) {
                                            art = null;
                                        }
                                        if (art != null) {
                                            albumart.setImageDrawable(ArtUtils.createArtDrawable(art, getApplicationContext()));
                                        } else {
                                            albumart.setImageDrawable(getResources().getDrawable(R.drawable.albumart2));
                                        }

                                    }
                                }
                            } catch (Exception e) {

                            }

                        }
                    }
                });
            }
        };
        // Starts with no delay and repeats every 100 ms until onDestroy cancels the timer.
        timer.schedule(task, 0, 100);

    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) ibinder;
                // A binder of another type throws here; the catch leaves service unset, but
                // refreshList still runs and isBound is still set to true.
                service = binder.getService();
            } catch (Exception e) {
            }
            // refreshList runs before isBound becomes true; its service calls do not check the
            // flag, so the list fills immediately after connecting.
            refreshList();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the connection is lost unexpectedly, not after
            // unbindService, so onStop clears the flag itself.
            isBound = false;
        }
    };

    @Override
    public void onDestroy() {
        try {
            // Cancelling stops the 100 ms polling; otherwise the task would keep posting updates
            // for a destroyed activity.
            timer.cancel();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Passing 0 for both animations removes the exit transition when this screen is left.
            overridePendingTransition(0, 0);
        } catch (Exception r) {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The theme is applied before super.onResume, each time the activity comes back to the
        // foreground.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceI = new Intent(this, MainService.class);
            // On API 26 and above the service is started with startForegroundService, and older
            // versions use startService; because it is started as well as bound, it is not tied
            // only to this binding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceI);
            } else {
                startService(serviceI);
            }
            // The flag check avoids a second bind when onStart runs again while the activity is
            // still bound.
            if (!isBound) {
                bindService(serviceI, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        try {
            if (isBound) {
                // Unbinding here pairs with the bind in onStart, and isBound is cleared by hand
                // because no disconnect callback follows a normal unbind.
                unbindService(serviceConnection);
                isBound = false;
            }
        } catch (Exception e) {

        }
        super.onStop();
    }

    public void refreshClicked(View v) {
        try {
            if (isBound) {
                // Rescan, index rebuild and cache clearing run in that order before the list is
                // rebuilt; refreshList is called whether or not the activity is bound.
                service.scanLibrary();
                service.rebuildIndex();
                service.clearCache();
            }
            refreshList();
        } catch (Exception e) {

        }
    }

    public void searchClicked(View v) {
        // Search functionality - launches the search activity
        try {
            // REORDER_TO_FRONT brings an existing SearchActivity forward instead of stacking a new
            // one, and NO_ANIMATION skips the transition.
            intent = new Intent(getApplicationContext(), SearchActivity.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {

        }
    }

}
