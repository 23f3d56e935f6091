/*
 * Shows the distinct song folders known to the bound MainService and lets the user mark which ones
 * to exclude, then hands the selection back to the service. The service is bound in onResume, and
 * the connection callback builds the folder list from all songs and fills the single-page list.
 * Each SelectableItem's selected flag means "excluded": it starts from service.isFolderExcluded,
 * is flipped by row clicks, and saveAndClose sends the titles of selected items to
 * setExcludedFolders. The window background and night mode follow the "theme" preference, and the
 * activity is recreated when that preference changes.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.model.SelectableItem;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pro.R;

public class ActivityChooseFolders extends LocaleActivity implements VisibilityListener, SelectionListener {
    Intent serviceIntent;
    MainService service;
    /**
     * Set from the bindService result in onResume and cleared on disconnect or destroy, so a new
     * bind is only attempted while this is false.
     */
    boolean bound = false;
    ViewPagerAdapter pagerAdapter;
    ArrayList<Song> entries;
    int theme = 0;
    int lastTheme = 0;
    SharedPreferences settings;
    LayoutInflater inflater;
    ViewPager viewPager;
    ListView listView;
    /**
     * Unique folders sorted by subtitle; it is null until the first loadFolders, and the lookups
     * below then fall through their catch blocks.
     */
    ArrayList<SelectableItem> folders;
    ChooseFolderAdapter adapter;
    /**
     * The list scroll state saved just before the adapter is replaced, so the position survives
     * each rebuild.
     */
    Parcelable listState = null;

    /**
     * Indexed by the theme preference; applyWindowStyle handles -1 and any out-of-range value
     * separately.
     */
    int[] themeBackgrounds = new int[]{
            R.drawable.z_bk_1,
            R.drawable.z_bk_2
    };


    /**
     * Linear, case-insensitive scan returning the first match; it returns null when nothing
     * matches or when folders is still null.
     */
    public SelectableItem findFolder(String title) {
        try {
            for (int i = 0; i < folders.size(); i++) {
                if (folders.get(i).getTitle().equalsIgnoreCase(title)) return folders.get(i);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void applyWindowStyle(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // Themes 0 and 1 use a bundled drawable, -1 loads the custom wallpaper for the current
            // orientation, and any other value falls back to the first drawable.
            if (theme >= 0 && theme < themeBackgrounds.length) {
                int bk = themeBackgrounds[theme];
                window.setBackgroundDrawableResource(bk);
            } else if (theme == -1) {
                Bitmap bitmap = AppUtils.loadCustomWallpaper(getApplicationContext(), getResources().getConfiguration().orientation);
                Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                window.setBackgroundDrawable(drawable);
            } else {
                int bk = themeBackgrounds[0];
                window.setBackgroundDrawableResource(bk);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only selected items are collected, so an empty selection sends an empty list and clears
     * every exclusion; if service is null, the call throws and the activity stays open.
     */
    public void saveAndClose() {
        try {
            ArrayList<String> excludedFolders = new ArrayList<>();
            for (int i = 0; i < folders.size(); i++) {
                if (folders.get(i).isSelected()) {
                    excludedFolders.add(folders.get(i).getTitle());
                }
            }
            service.setExcludedFolders(excludedFolders);
            finish();
        } catch (Exception e) {
        }
    }

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            try {
                MainService.LocalBinder b = (MainService.LocalBinder) binder;
                service = b.getService();
                bound = true;
                // Registers for selection callbacks; onSelectionChanged closes this screen
                // whenever the service reports one.
                service.addPlaybackListener((SelectionListener) ActivityChooseFolders.this);
            } catch (Exception e) {
            }
            // Sits outside the try, so the list is still built, possibly empty, if the cast or
            // registration fails.
            loadFolders();
            refreshList();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };

    public boolean isFolderChosen(String parentPath) {
        try {
            // A missing folder makes findFolder return null, and the resulting exception is
            // caught, so unknown paths count as not chosen.
            return findFolder(parentPath).isSelected();
        } catch (Exception e) {
        }
        return false;
    }

    public void backButtonClicked(View v) {
        finish();
    }

    public void okClicked(View v) {
        saveAndClose();
    }

    public String getFileName(String path) {
        try {
            // With no slash, lastIndexOf gives -1 and the whole string is returned; for
            // "storage/music" the result is "music".
            return path.substring(path.lastIndexOf("/") + 1);
        } catch (Exception e) {
        }
        return "";
    }

    public String getParentPath(String path) {
        try {
            // Drops the first character and the last segment: "/storage/music/a.mp3" gives
            // "storage/music". A path without a slash makes the end index -1, which throws and
            // yields "".
            return path.substring(1, path.lastIndexOf("/"));
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        loadFolders();
        refreshList();
    }

    public void chooseFolderClicked(View v) {
        try {
            SongViewHolder viewHolder = (SongViewHolder) v.getTag();
            String parentPath = viewHolder.path;
            // The checkbox is set to the opposite of the new selected flag, so a checked box means
            // the folder is included; refreshList then rebuilds every row from the model anyway.
            if (isFolderChosen(parentPath)) {
                SelectableItem item = findFolder(parentPath);
                item.setSelected(false);
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                checkBox.setChecked(true);
            } else {
                SelectableItem item = findFolder(parentPath);
                item.setSelected(true);
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                checkBox.setChecked(false);
            }
            refreshList();
        } catch (Exception e) {
        }
    }

    boolean containsFolder(String parentPath) {
        try {
            for (int i = 0; i < folders.size(); i++) {
                if (folders.get(i).getTitle().equalsIgnoreCase(parentPath)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void loadFolders() {
        try {
            // This is assigned before the service call, so a missing service leaves an empty list
            // rather than null, and no folders are produced.
            entries = new ArrayList<>();
            entries.addAll(service.getAllSongs());
        } catch (Exception e) {
        }
        try {
            folders = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {
                String parentPath = getParentPath(entries.get(i).getPath());
                String title = getFileName(parentPath);

                // The quadratic duplicate check keeps one entry per parent path, seeded with the
                // service's current exclusion state.
                if (!containsFolder(parentPath)) {
                    folders.add(new SelectableItem(parentPath, title, service.isFolderExcluded(parentPath)));
                }
            }
            Collections.sort(folders, new Comparator<SelectableItem>() {
                @Override
                public int compare(SelectableItem lhs, SelectableItem rhs) {
                    return lhs.getSubtitle().toLowerCase().compareTo(rhs.getSubtitle().toLowerCase());
                }
            });
        } catch (Exception e) {
        }
    }

    public void refreshList() {
        try {
            // Save, replace and restore run in that order; creating a new adapter alone would
            // reset the scroll position to the top.
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            adapter = new ChooseFolderAdapter(this, folders);
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }
        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSelectionChanged(boolean checked) {
        // Closes without calling saveAndClose, so toggles made so far are discarded.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back saves exactly as OK does, instead of just finishing like backButtonClicked.
        saveAndClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_folders);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        inflater = LayoutInflater.from(this);
        // Inflated with no parent and handed to the pager as its only page, under the "folders"
        // title.
        listView = (ListView) inflater.inflate(R.layout.listview, null);


        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{
                getString(R.string.folders)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme = settings.getInt("theme", 0);
            // Recording the starting theme lets applyTheme detect a preference change made while
            // this screen was away.
            lastTheme = theme;
        } catch (Exception e) {
        }

    }

    @Override
    public void onDestroy() {
        try {
            if (bound) {
                // The listener is removed before unbinding so the service holds no reference to
                // the destroyed activity.
                if (service != null) service.removePlaybackListener((SelectionListener) this);
                unbindService(connection);
                bound = false;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public void onResume() {
        try {
            if (!bound) {
                serviceIntent = new Intent(this, MainService.class);
                // Starting the service as well as binding it keeps it running after this activity
                // unbinds.
                startForegroundService(serviceIntent);
                bound = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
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
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void applyTheme() {
        try {
            // Reads the preference again on every resume, because it may have changed elsewhere
            // while this screen was paused.
            theme = settings.getInt("theme", 0);
            applyWindowStyle(this);
            // Only theme 1 selects day mode; every other value, including the custom wallpaper
            // theme -1, selects night mode.
            if (theme == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // lastTheme is updated before recreate; the new instance rebuilds its window with the
            // new night mode and background.
            if (lastTheme != theme) {
                lastTheme = theme;
                recreate();
            }
        } catch (Exception e) {
        }
    }
}
