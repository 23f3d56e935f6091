/*
 * Shows the artist list in multi-select mode, so that the chosen artists' songs can be played,
 * queued, added to a playlist, shared or deleted together. onResume starts and binds MainService,
 * and onServiceConnected then loads the artists from the service and applies the scroll position
 * and preselected artist passed in the intent. The selection is kept in two parallel lists: the
 * chosen Artist objects and the song ids of all their songs. selectArtist, deselectArtist and
 * rebuildSelection keep those two lists in step. Most actions end in returnToSearch, which hands
 * the scroll position back to ActivitySearch and finishes this screen. A timer polls the service
 * every 200 ms to keep the mini player current.
 */
package renvania.musicplayer;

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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.IdListTask;
import renvania.musicplayer.task.BatchDeleteThread;

/**
 * Implements the two listener interfaces: a visibility change reloads the artist list, and any
 * selection-change callback closes this screen.
 */
public class ActivityMultiSelectSearchArtists extends LocaleActivity implements VisibilityListener, SelectionListener {
   /**
    * Null until onServiceConnected runs; most calls through it sit inside try blocks, so actions
    * taken before binding do nothing.
    */
   MainService playbackService;
   Intent serviceIntent;
   Timer timer;
   Handler handler;
   TimerTask updateTask;
   SharedPreferences prefs;
   ListView listView;
   ArtistMultiSelectAdapter adapter;
   /**
    * Artists currently shown, rebuilt from the service by loadArtists; findArtist and
    * rebuildSelection search it by name.
    */
   ArrayList<Artist> artistList;
   /**
    * Artist objects taken from artistList, kept in list order by rebuildSelection; its size is the
    * count shown in the header and checked by every bulk action.
    */
   ArrayList<Artist> selectedItems;
   /**
    * Song ids of every selected artist, artist by artist in the same order as selectedItems; this
    * is what the bulk actions actually operate on.
    */
   ArrayList<Long> selectedIds;
   String searchQuery;
   ImageView playPauseButton;
   ImageView albumArtView;
   TextView songNameView;
   TextView artistNameView;
   LayoutInflater inflater;
   ViewPager viewPager;
   ViewPagerAdapter pagerAdapter;
   TextView headerText;
   Parcelable listViewState;
   /**
    * Snapshot of selectedIds taken when the system delete request is sent, so the library update
    * in onActivityResult uses exactly the ids the user confirmed.
    */
   ArrayList<Long> pendingDeleteIds;
   /**
    * Set once the connection callback has run; onDestroy uses it to decide whether to unregister
    * the playback listener.
    */
   boolean serviceBound = false;
   /**
    * True only when bindService succeeded; it keeps onResume from binding twice and tells
    * onDestroy whether unbindService is needed.
    */
   boolean bindRequested = false;
   boolean allSelected = false;
   boolean playing = false;
   /**
    * Starts at -1, so the first poll that reads a current song id other than -1 fills in the mini
    * player.
    */
   long lastSongId = -1L;
   /**
    * Theme index from preferences: 0 and 1 pick from backgroundResIds, and -1 selects the custom
    * wallpaper.
    */
   int theme20 = 0;
   /**
    * Theme the current views were built with; applyTheme compares it with theme20 to decide
    * whether to recreate the activity.
    */
   int appliedTheme = 0;
   int[] backgroundResIds = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2};
   ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         try {
            // The binder is cast to MainService.LocalBinder, so this relies on the service running
            // in the same process.
            ActivityMultiSelectSearchArtists.this.playbackService = ((MainService.LocalBinder)service).getService();
            ActivityMultiSelectSearchArtists.this.serviceBound = true;
            ActivityMultiSelectSearchArtists.this.playbackService.addPlaybackListener(ActivityMultiSelectSearchArtists.this);
         } catch (Exception e) {
         }

         try {
            ActivityMultiSelectSearchArtists.this.searchQuery = ActivityMultiSelectSearchArtists.this.getIntent().getStringExtra("search_query");
         } catch (Exception e) {
         }

         // loadArtists must run before restoreFromIntent, because restoring a preselected artist
         // looks it up in artistList and refreshes the adapter that loadArtists creates.
         ActivityMultiSelectSearchArtists.this.loadArtists();
         ActivityMultiSelectSearchArtists.this.restoreFromIntent();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         ActivityMultiSelectSearchArtists.this.serviceBound = false;
      }
   };

   // Asks the system to delete the selected songs; the result arrives in onActivityResult
   private void requestDeleteSelected() {
      // A separate copy, so later changes to selectedIds do not change the set removed when the
      // result comes back.
      this.pendingDeleteIds = new ArrayList();
      this.pendingDeleteIds.addAll(this.selectedIds);
      ArrayList uris = new ArrayList();

      for(int i = 0; i < this.selectedIds.size(); ++i) {
         // Each song id becomes a content URI under the external audio collection, the form the
         // delete request expects.
         uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.selectedIds.get(i)));
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         PendingIntent deleteRequest = MediaStore.createDeleteRequest(this.getContentResolver(), uris.subList(0, uris.size()));

         try {
            // Request code 1236 is matched in onActivityResult. Below Android 11 this method sends
            // nothing; checkAndDeleteSelectedItems sends those versions to showDeleteConfirmDialog
            // instead.
            this.startIntentSenderForResult(deleteRequest.getIntentSender(), 1236, null, 0, 0, 0);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Toggles between all and none. Going to none clears both lists and leaves the screen. Going to
    * all selects every artist in artistList and then rebuilds the selection; for example, with
    * artists [A, B], the selection ends as [A, B] with A's song ids followed by B's.
    */
   public void toggleSelectAll() {
      try {
         if (this.allSelected) {
            this.selectedItems.clear();
            this.selectedIds.clear();
            this.allSelected = false;
            this.returnToSearch();
         } else {
            this.selectedItems.clear();
            // Both lists are cleared first because selectArtist appends without checking for
            // duplicates.
            this.selectedIds.clear();

            for(int i = 0; i < this.artistList.size(); ++i) {
               this.selectArtist(this.artistList.get(i).getName());
            }

            this.rebuildSelection();
            this.allSelected = true;
            this.adapter.notifyDataSetChanged();
         }

         // Runs after either branch; after clearing, it shows 0 while the activity is already
         // finishing.
         this.headerText.setText(String.format(Locale.getDefault(), this.getString(R.string.this_many_selected), this.selectedItems.size()));
      } catch (Exception e) {
      }

   }

   /**
    * REORDER_TO_FRONT brings an existing player activity forward instead of starting another copy.
    */
   public void openPlayer() {
      try {
         Intent intent = new Intent(this.getApplicationContext(), ActivityPlayer.class);
         try {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         } catch (Exception e) {
         }
         this.startActivity(intent);
      } catch (Exception e) {
      }

   }

   /**
    * Colors the system bars and sets the window background for the current theme.
    */
   public void applyWindowTheme(Activity activity) {
      try {
         Window window = activity.getWindow();
         // Without this flag the status and navigation bar colors below have no effect.
         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
         window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
         window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
         int resId;
         // Only 0 and 1 index the background table; any other value except -1 falls back to the
         // first background. For example, a theme value of 5 gives z_bk_1.
         if (this.theme20 >= 0 && this.theme20 < this.backgroundResIds.length) {
            resId = this.backgroundResIds[this.theme20];
         } else if (this.theme20 == -1) {
            // Custom background image chosen by the user
            window.setBackgroundDrawable(new BitmapDrawable(this.getResources(),
                  AppUtils.loadCustomWallpaper(this.getApplicationContext(), this.getResources().getConfiguration().orientation)));
            // Returns early so the resource background below does not replace the custom bitmap.
            return;
         } else {
            resId = this.backgroundResIds[0];
         }

         window.setBackgroundDrawableResource(resId);
      } catch (Exception e) {
      }

   }

   /**
    * Appends the Artist that matches the name (case-insensitive) and all of that artist's song ids
    * from the service. It does not check whether the artist is already selected: callers either
    * test isSelected first or clear both lists beforehand. It throws if the service is not bound
    * yet.
    */
   public void selectArtist(String name) {
      this.selectedItems.add(this.findArtist(name));
      MainService service = this.playbackService;
      this.selectedIds.addAll(service.toSongIds(service.getArtistSongs(name)));
   }

   /**
    * Deletion path used below Android 11. It shows a waiting dialog that cannot be cancelled,
    * deletes each URI through the ContentResolver on a background thread, and then reports back on
    * the main thread.
    */
   public void deleteTracks(ArrayList<Long> deleteIds) {
      LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
      builder.setView(layout);
      builder.setCancelable(false);
      final androidx.appcompat.app.AlertDialog dialog = builder.show();
      final ArrayList names = new ArrayList();
      ArrayList uris = new ArrayList();

      for(int i = 0; i < deleteIds.size(); ++i) {
         // Paths and URIs are filled in the same loop, so the two lists have equal length; run()
         // uses the size of names as the count for both.
         names.add(this.playbackService.findSongById(deleteIds.get(i)).getPath());
         uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, deleteIds.get(i)));
      }

      // Created on the main thread, so tasks posted to it run on the UI thread, where the dialog
      // and the toast can be handled.
      final Handler mainHandler = new Handler();
      new BatchDeleteThread(this, deleteIds, uris, names, "null") {
         @Override
         public void run() {
            ArrayList deletedIds = new ArrayList();
            int processed = 0;
            int failed = 0;

            for(int i = 0; i < names.size(); ++i) {
               // Counts every attempt, including failed ones; only successful deletions reach
               // deletedIds.
               ++processed;

               try {
                  this.context.getContentResolver().delete(this.uris.get(i), null, null);
                  deletedIds.add(this.ids.get(i));
               } catch (Exception e) {
                  // A failed delete is counted but does not stop the loop, so the remaining files
                  // are still tried.
                  ++failed;
               }
            }

            // Report the result on the main thread
            mainHandler.post(new IdListTask(processed, failed, deletedIds) {
               @Override
               public void run() {
                  // The waiting dialog is closed before the result toast appears.
                  dialog.cancel();
                  String message;
                  // Any failure, even a single one, switches to the permission-denied message with
                  // the failure count filled in.
                  if (this.failures != 0) {
                     String format = ActivityMultiSelectSearchArtists.this.getString(R.string.delete_failed_for_this_many_files_permission_denied);
                     message = String.format(Locale.getDefault(), format, this.failures);
                  } else {
                     message = ActivityMultiSelectSearchArtists.this.getString(R.string.deleted_successfully);
                  }

                  Toast.makeText(ActivityMultiSelectSearchArtists.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                  // Updates the service's library with the ids held by the task, then leaves the
                  // screen.
                  ActivityMultiSelectSearchArtists.this.playbackService.removeSongsFromLibrary(this.ids);
                  ActivityMultiSelectSearchArtists.this.returnToSearch();
               }
            });
         }
      }.start();
   }

   @Override
   public void onSelectionChanged(boolean changed) {
      this.finish();
   }

   /**
    * Copies selectedIds into a long array and appends it to the end of the queue. The guard checks
    * selectedItems, so a selected artist with no songs still passes it and produces an empty
    * array.
    */
   public void addSelectedItemsToQueue(View view) {
      try {
         if (this.selectedItems.size() > 0) {
            long[] ids = new long[this.selectedIds.size()];
            int i = 0;

            while(true) {
               // The loop leaves only through this check, so the service call happens after every
               // id has been copied.
               if (i >= this.selectedIds.size()) {
                  this.playbackService.addToQueueLast(ids);
                  this.returnToSearch();
                  break;
               }

               ids[i] = this.selectedIds.get(i);
               ++i;
            }
         } else {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Row click handler. The row's SongViewHolder tag supplies the artist name, and the click
    * toggles that artist's selection.
    */
   public void artistClicked(View view) {
      try {
         String name = ((SongViewHolder)view.getTag()).name;
         if (this.isSelected(name)) {
            this.deselectArtist(name);
            // The row is restyled directly rather than through the adapter.
            view.findViewById(R.id.root).setBackgroundResource(R.color.multiUnselectedColor);
            view.findViewById(R.id.check_box_img).setVisibility(View.GONE);
         } else {
            this.selectArtist(name);
            view.findViewById(R.id.root).setBackgroundResource(R.color.multiSelectedColor);
            view.findViewById(R.id.check_box_img).setVisibility(View.VISIBLE);
         }

         // Puts the selection back in list order and recomputes the ids. This also restores ids
         // that deselectArtist's removeAll may have taken from other artists.
         this.rebuildSelection();
         this.headerText.setText(String.format(Locale.getDefault(), this.getString(R.string.this_many_selected), this.selectedItems.size()));
         // Deselecting the last artist leaves multi-select and returns to the search screen.
         if (this.selectedItems.size() == 0) {
            this.returnToSearch();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Linear search that returns the first artist whose name matches case-insensitively, or null.
    * For example, "abba" matches "ABBA".
    */
   public Artist findArtist(String name) {
      int i = 0;

      while(true) {
         if (i >= this.artistList.size()) {
            return null;
         }

         if (this.artistList.get(i).getName().equalsIgnoreCase(name)) {
            return this.artistList.get(i);
         }

         ++i;
      }
   }

   /**
    * position is the menu item id, which openPlaylistChooserSelectedItems sets to the playlist's
    * index in getPlaylists().
    */
   public void addToPlaylistAt(int position) {
      try {
         this.playbackService.addSongsToPlaylist(this.playbackService.getPlaylists().get(position).getName(), this.selectedIds);
         this.returnToSearch();
      } catch (Exception e) {
      }

   }

   @Override
   public void onVisibilityChanged(boolean isVisible) {
      // Rebuilds the list and adapter from the service; the scroll position is saved and restored
      // inside loadArtists.
      this.loadArtists();
   }

   public void backButtonClicked(View view) {
      this.returnToSearch();
   }

   public void bottomClicked(View view) {
      this.openPlayer();
   }

   /**
    * The same case-insensitive search as findArtist, but over the selection; isSelected and
    * rebuildSelection depend on it.
    */
   public Artist findSelectedArtist(String name) {
      int i = 0;

      while(true) {
         if (i >= this.selectedItems.size()) {
            return null;
         }

         if (this.selectedItems.get(i).getName().equalsIgnoreCase(name)) {
            return this.selectedItems.get(i);
         }

         ++i;
      }
   }

   /**
    * Android 11 and later needs the user's consent through the system dialog
    * (requestDeleteSelected). Older versions use this app's own confirm dialog, which leads to
    * deleteTracks.
    */
   public void checkAndDeleteSelectedItems(View view) {
      try {
         if (this.selectedItems.size() == 0) {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
            return;
         }

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.requestDeleteSelected();
         } else {
            this.showDeleteConfirmDialog();
         }
      } catch (Exception e) {
      }

   }

   public boolean isSelected(String name) {
      return this.findSelectedArtist(name) != null;
   }

   /**
    * Removes the Artist object and every occurrence of each of the artist's song ids.
    */
   public void deselectArtist(String name) {
      this.selectedItems.remove(this.findArtist(name));
      MainService service = this.playbackService;
      this.selectedIds.removeAll(service.toSongIds(service.getArtistSongs(name)));
   }

   /**
    * Popup menu of bulk actions. Each entry calls the same handler as its button and passes null
    * as the view, except the playlist chooser, which needs the anchor to attach its own popup.
    */
   public void menuButtonClicked(final View anchor) {
      try {
         PopupMenu popupMenu = new PopupMenu(this, anchor);
         this.getMenuInflater().inflate(R.menu.menu_multi_select_artists, popupMenu.getMenu());
         popupMenu.getMenu().removeItem(R.id.select_all);
         popupMenu.show();
         popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
               try {
                  if (item.getItemId() == R.id.select_all) {
                     ActivityMultiSelectSearchArtists.this.toggleSelectAll();
                  } else if (item.getItemId() == R.id.play_selected) {
                     ActivityMultiSelectSearchArtists.this.playSelectedItems(null);
                  } else if (item.getItemId() == R.id.play_selected_next) {
                     ActivityMultiSelectSearchArtists.this.playSelectedItemsNext(null);
                  } else if (item.getItemId() == R.id.add_selected_to_queue) {
                     ActivityMultiSelectSearchArtists.this.addSelectedItemsToQueue(null);
                  } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                     ActivityMultiSelectSearchArtists.this.openPlaylistChooserSelectedItems(anchor);
                  } else if (item.getItemId() == R.id.share_selected) {
                     ActivityMultiSelectSearchArtists.this.shareSelectedItems(null);
                  } else if (item.getItemId() == R.id.delete_selected) {
                     ActivityMultiSelectSearchArtists.this.checkAndDeleteSelectedItems(null);
                  }
               } catch (Exception e) {
               }

               // Returning false tells the popup menu that the click was not consumed here.
               return false;
            }
         });
      } catch (Exception e) {
      }

   }

   public void nextButtonClicked(View view) {
      try {
         this.playbackService.playNextTrack();
      } catch (Exception e) {
      }

   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // 1236: system delete request started in requestDeleteSelected
      if (requestCode == 1236 && resultCode == Activity.RESULT_OK) {
         try {
            // The library is updated only on RESULT_OK. If the user cancels, nothing is removed
            // and the selection stays open.
            this.playbackService.removeSongsFromLibrary(this.pendingDeleteIds);
            // Cleared after use, so a repeated result cannot remove the same ids again.
            this.pendingDeleteIds.clear();
            this.returnToSearch();
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Back returns to the search screen with the scroll position, rather than just finishing.
    */
   @Override
   public void onBackPressed() {
      this.returnToSearch();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_multi_select_search_artists);
      headerText = this.findViewById(R.id.header_txt);
      this.inflater = LayoutInflater.from(this);
      // The list is inflated on its own and handed to the ViewPagerAdapter as its only page,
      // titled with the artists string.
      this.listView = (ListView)this.inflater.inflate(R.layout.listview, null);
      this.viewPager = this.findViewById(R.id.viewpager);
      this.pagerAdapter = new ViewPagerAdapter(1, new String[]{this.getString(R.string.artists)}, new View[]{this.listView});
      this.viewPager.setAdapter(this.pagerAdapter);

      try {
         this.prefs = this.getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
         int theme = this.prefs.getInt("theme", 0);
         this.theme20 = theme;
         this.appliedTheme = theme;
      } catch (Exception e) {
      }

      try {
         // Both selection lists exist before the service binds, because onServiceConnected may add
         // to them through restoreFromIntent.
         this.selectedIds = new ArrayList();
         this.selectedItems = new ArrayList();
      } catch (Exception e) {
      }

      this.albumArtView = this.findViewById(R.id.album_art);
      this.songNameView = this.findViewById(R.id.song_name);
      this.artistNameView = this.findViewById(R.id.artist_name);
      this.playPauseButton = this.findViewById(R.id.play_pause);
      // TimerTask runs on the timer's own thread; each tick posts its work to this Handler so the
      // views are touched on the main thread.
      this.timer = new Timer();
      this.handler = new Handler();
      // Polls the service to keep the mini player in sync
      this.updateTask = new TimerTask() {
         @Override
         public void run() {
            ActivityMultiSelectSearchArtists.this.handler.post(new Runnable() {
               @Override
               public void run() {
                  try {
                     // Compares with the cached state so the button image changes only when
                     // playback actually starts or stops.
                     if (ActivityMultiSelectSearchArtists.this.playing != ActivityMultiSelectSearchArtists.this.playbackService.isPlaying()) {
                        ActivityMultiSelectSearchArtists.this.playing = ActivityMultiSelectSearchArtists.this.playbackService.isPlaying();
                        if (ActivityMultiSelectSearchArtists.this.playing) {
                           ActivityMultiSelectSearchArtists.this.playPauseButton.setImageResource(R.drawable.pause_1);
                        } else {
                           ActivityMultiSelectSearchArtists.this.playPauseButton.setImageResource(R.drawable.play_1);
                        }
                     }
                  } catch (Exception e) {
                  }

                  try {
                     if (ActivityMultiSelectSearchArtists.this.lastSongId != ActivityMultiSelectSearchArtists.this.playbackService.getCurrentSongId()) {
                        // lastSongId is updated before the views, so if a later step throws, this
                        // block is not retried until the song changes.
                        ActivityMultiSelectSearchArtists.this.lastSongId = ActivityMultiSelectSearchArtists.this.playbackService.getCurrentSongId();
                        ActivityMultiSelectSearchArtists.this.songNameView.setText(ActivityMultiSelectSearchArtists.this.playbackService.getCurrentTitle());
                        ActivityMultiSelectSearchArtists.this.artistNameView.setText(ActivityMultiSelectSearchArtists.this.playbackService.getCurrentArtist());
                        Bitmap albumArt = null;
                        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                        ContentResolver resolver = ActivityMultiSelectSearchArtists.this.getContentResolver();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 2 halves the width and height, so the decoded bitmap
                        // uses about a quarter of the memory.
                        options.inSampleSize = 2;
                        // Album art is looked up by album id under the media album-art content
                        // URI.
                        Uri artUri = ContentUris.withAppendedId(albumArtUri, ActivityMultiSelectSearchArtists.this.playbackService.getCurrentAlbumId());

                        try {
                           InputStream stream = resolver.openInputStream(artUri);
                           Bitmap decoded = BitmapFactory.decodeStream(stream, null, options);
                           stream.close();
                           albumArt = decoded;
                        } catch (Exception e) {
                        }

                        // No art, or an error opening or decoding it, falls back to the default
                        // album image.
                        if (albumArt == null) {
                           ActivityMultiSelectSearchArtists.this.albumArtView.setImageResource(R.drawable.albumart_1);
                        } else {
                           ActivityMultiSelectSearchArtists.this.albumArtView.setImageBitmap(albumArt);
                        }

                        // The list rows are redrawn on every song change.
                        ActivityMultiSelectSearchArtists.this.adapter.notifyDataSetChanged();
                     }
                  } catch (Exception e) {
                  }

               }
            });
         }
      };
      // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
      this.timer.schedule(this.updateTask, 100L, 200L);
   }

   @Override
   public void onDestroy() {
      // The listener is removed before unbinding, while the service reference is still usable.
      try {
         if (this.serviceBound) {
            this.playbackService.removePlaybackListener(this);
            this.serviceBound = false;
         }
         if (this.bindRequested) {
            this.bindRequested = false;
            this.unbindService(this.serviceConnection);
         }
      } catch (Exception e) {
      }

      try {
         this.timer.cancel();
      } catch (Exception e) {
      }

      super.onDestroy();
   }

   @Override
   protected void onNewIntent(Intent intent) {
      try {
         // The new intent replaces the old one, so restoreFromIntent in the following onResume
         // reads the new extras.
         this.setIntent(intent);
      } catch (Exception e) {
      }

      super.onNewIntent(intent);
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onResume() {
      try {
         // Binds only once for this instance. The service is started as a foreground service
         // before the bind.
         if (!this.bindRequested) {
            this.serviceIntent = new Intent(this, MainService.class);
            this.startForegroundService(this.serviceIntent);
            // The bind creates the service if it is not running.
            this.bindRequested = this.bindService(this.serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
         }
      } catch (Exception e) {
      }

      // The theme is applied on every resume, so a theme changed on another screen takes effect
      // here, recreating the activity if needed.
      this.applyTheme();
      // If the service is already bound, the new intent's extras are applied now; on the first
      // bind, onServiceConnected does this instead.
      if (this.serviceBound) {
         this.restoreFromIntent();
      }

      super.onResume();
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   public void openArtistMenu(View view) {
      // The clicked view is a child of the row, and the row's parent-level view carries the
      // SongViewHolder tag that artistClicked reads.
      this.artistClicked((View)view.getParent());
   }

   public void openPlaylistChooserSelectedItems(final View view) {
      try {
         if (this.selectedItems.size() > 0) {
            PopupMenu popupMenu = new PopupMenu(this, view);
            this.getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try {
               for(int i = 0; i < this.playbackService.getPlaylists().size(); ++i) {
                  // Each playlist gets item id i (its index) in group 1 and order i + 1. For
                  // example, the third playlist gets id 2; onMenuItemClick passes that id to
                  // addToPlaylistAt.
                  popupMenu.getMenu().add(1, i, i + 1, this.playbackService.getPlaylists().get(i).getName());
               }
            } catch (Exception e) {
            }

            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
               @Override
               public boolean onMenuItemClick(MenuItem item) {
                  try {
                     // The create-playlist entry comes from the menu XML; every other id is
                     // treated as a playlist index.
                     if (item.getItemId() == R.id.make_playlist) {
                        ActivityMultiSelectSearchArtists.this.showCreatePlaylistDialog();
                     } else {
                        ActivityMultiSelectSearchArtists.this.addToPlaylistAt(item.getItemId());
                     }
                  } catch (Exception e) {
                  }

                  return false;
               }
            });
         } else {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
         }
      } catch (Exception e) {
      }

   }

   public void playPauseButtonClicked(View view) {
      try {
         // Uses the play state cached by the polling task, not a fresh query to the service.
         if (this.playing) {
            this.playbackService.pausePlayback();
         } else {
            this.playbackService.resumePlayback();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Plays the first id of the selection and replaces the queue with all selected ids, labeled as
    * an artists queue. If the selection has no songs, ids[0] throws and the outer catch ends the
    * action silently.
    */
   public void playSelectedItems(View view) {
      try {
         if (this.selectedItems.size() > 0) {
            long[] ids = new long[this.selectedIds.size()];
            int i = 0;

            while(true) {
               if (i >= this.selectedIds.size()) {
                  this.playbackService.playSong(ids[0]);
                  this.playbackService.resetQueue2(ids);
                  this.playbackService.setQueueTitle("");
                  this.playbackService.setQueueType(this.getString(R.string.artists));
                  this.playbackService.setQueueModified(false);
                  this.playbackService.setQueueSelected(true);
                  this.returnToSearch();
                  Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.playing_selected_artists), Toast.LENGTH_SHORT).show();
                  break;
               }

               ids[i] = this.selectedIds.get(i);
               ++i;
            }
         } else {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Inserts the selected songs after the current one, then leaves the screen.
    */
   public void playSelectedItemsNext(View view) {
      try {
         if (this.selectedItems.size() > 0) {
            long[] ids = new long[this.selectedIds.size()];
            int i = 0;

            while(true) {
               if (i >= this.selectedIds.size()) {
                  this.playbackService.addToQueueNext(ids);
                  this.returnToSearch();
                  break;
               }

               ids[i] = this.selectedIds.get(i);
               ++i;
            }
         } else {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
         }
      } catch (Exception e) {
      }

   }

   public void prevButtonClicked(View view) {
      try {
         this.playbackService.skipToPrevious();
      } catch (Exception e) {
      }

   }

   public void queueClicked(View view) {
      try {
         Intent intent = new Intent(this.getApplicationContext(), ActivityPlayingQueue.class);
         try {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         } catch (Exception e) {
         }
         this.startActivity(intent);
      } catch (Exception e) {
      }

   }

   public void shareSelectedItems(View view) {
      try {
         if (this.selectedItems.size() > 0) {
            // returnToSearch finishes this activity, but the fields stay readable, so the share
            // chooser below is still built and started.
            this.returnToSearch();
            ArrayList uris = new ArrayList();
            int i = 0;

            while(true) {
               if (i >= this.selectedIds.size()) {
                  Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                  intent.setType("audio/*");
                  // Sends one content URI per selected song as a multiple-item audio share.
                  intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                  this.startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.share_songs)));
                  break;
               }

               uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.selectedIds.get(i)));
               ++i;
            }
         } else {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Starts a random song from the selection; the queue still holds all selected ids in selection
    * order. For example, with 10 ids, nextInt picks an index from 0 to 9.
    */
   public void shuffleButtonClicked(View view) {
      try {
         if (this.selectedItems.size() > 0) {
            long[] ids = new long[this.selectedIds.size()];
            int i = 0;

            while(true) {
               if (i >= this.selectedIds.size()) {
                  // i is reused as the random index only after the copy loop has finished with it.
                  i = new Random().nextInt(this.selectedIds.size());
                  this.playbackService.playSong(this.selectedIds.get(i));
                  this.playbackService.resetQueue2(ids);
                  this.playbackService.setQueueTitle("");
                  this.playbackService.setQueueType(this.getString(R.string.artists));
                  this.playbackService.setQueueModified(false);
                  this.playbackService.setQueueSelected(true);
                  this.playbackService.setRepeatMode(3);
                  this.returnToSearch();
                  break;
               }

               ids[i] = this.selectedIds.get(i);
               ++i;
            }
         } else {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
         }
      } catch (Exception e) {
      }

   }

	/**
	 * Reads the theme from preferences and applies the window colors and night mode. Theme 1
	 * selects light mode, and every other value selects dark. If the value differs from the one
	 * the views were built with, the activity is recreated; for example, an appliedTheme of 0 with
	 * a stored value of 1 triggers recreate().
	 */
	public void applyTheme() {
		try {
			theme20 = prefs.getInt("theme", 0);
			applyWindowTheme(this);

			if (theme20 == 1) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			} else {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			}

			if(appliedTheme != theme20) {
				appliedTheme = theme20;
				recreate();
			}
		} catch (Exception ex) {}
	}

   /**
    * Dialog that creates a new playlist containing all selected songs.
    */
   public void showCreatePlaylistDialog() {
      try {
         final LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
         final EditText nameInput = layout.findViewById(R.id.edit_text);
         androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
         builder.setView(layout);
         builder.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               String playlistName = nameInput.getText().toString().trim();
               // The name is trimmed, so a name made only of spaces counts as empty and is
               // rejected with a toast.
               if (!playlistName.isEmpty()) {
                  ActivityMultiSelectSearchArtists.this.playbackService.createPlaylistWithSongs(ActivityMultiSelectSearchArtists.this.selectedIds, playlistName);
                  ActivityMultiSelectSearchArtists.this.returnToSearch();
               } else {
                  Toast.makeText(ActivityMultiSelectSearchArtists.this.getApplicationContext(), ActivityMultiSelectSearchArtists.this.getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
               }

               dialog.cancel();
            }
         });
         builder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.cancel();
            }
         });
         builder.show();
      } catch (Exception e) {
      }

   }

   /**
    * Confirmation used before Android 11; on OK it hands the live selectedIds list to
    * deleteTracks.
    */
   public void showDeleteConfirmDialog() {
      try {
         if (this.selectedIds.size() > 0) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(this.getResources().getString(R.string.delete_songs));
            builder.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
                  ActivityMultiSelectSearchArtists activity = ActivityMultiSelectSearchArtists.this;
                  activity.deleteTracks(activity.selectedIds);
               }
            });
            builder.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
               }
            });
            builder.show();
         } else {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_artist_selected), Toast.LENGTH_SHORT).show();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Passes the first visible row (tmp1), its top offset (tmp2) and a tag naming this screen to
    * ActivitySearch, then always finishes.
    */
   public void returnToSearch() {
      try {
         int firstVisiblePosition = this.listView.getFirstVisiblePosition();
         // With an empty list, getChildAt(0) is null; the exception skips starting the search
         // screen, but finish() below still runs.
         int top = this.listView.getChildAt(0).getTop();
         Intent intent = new Intent(this.getApplicationContext(), ActivitySearch.class);

         try {
            intent.putExtra("tmp1", firstVisiblePosition);
            intent.putExtra("tmp2", top);
            intent.putExtra("intent_extra", "multiselect_search_artists");
            // This brings an existing search activity forward instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         } catch (Exception e) {
         }

         this.startActivity(intent);
      } catch (Exception e) {
      }

      this.finish();
   }

   /**
    * Re-derives the selection from artistList order and drops artists no longer listed. For
    * example, selected [C, A] with list [A, B, C] becomes [A, C], with A's ids first; the ids are
    * then rebuilt from scratch.
    */
   public void rebuildSelection() {
      try {
         ArrayList<Artist> stillSelected = new ArrayList();

         for(int i = 0; i < this.artistList.size(); ++i) {
            if (this.findSelectedArtist(this.artistList.get(i).getName()) != null) {
               stillSelected.add(this.artistList.get(i));
            }
         }

         this.selectedItems.clear();
         this.selectedIds.clear();

         for(int i = 0; i < stillSelected.size(); ++i) {
            this.selectArtist(stillSelected.get(i).getName());
         }
      } catch (Exception e) {
      }

   }

   /**
    * Replaces the adapter with a new one over a fresh copy of the service's artists, keeping the
    * list's scroll position across the swap.
    */
   public void loadArtists() {
      try {
         listViewState = this.listView.onSaveInstanceState();
      } catch (Exception e) {
      }

      try {
         this.artistList = new ArrayList();
         this.artistList.addAll(this.playbackService.getArtists());
      } catch (Exception e) {
      }

      try {
         this.adapter = new ArtistMultiSelectAdapter(this, this.artistList);
         this.listView.setAdapter(this.adapter);
      } catch (Exception e) {
      }

      try {
         this.listView.onRestoreInstanceState(this.listViewState);
      } catch (Exception e) {
      }

   }

   /**
    * Applies one-time extras: scroll position (tmp1, tmp2) and an artist to preselect (tmp3). The
    * extras are removed after reading, so later resumes do not apply them again.
    */
   public void restoreFromIntent() {
      try {
         Intent intent = this.getIntent();
         int position = intent.getIntExtra("tmp1", -1);
         int top = intent.getIntExtra("tmp2", -1);
         boolean hasTop = intent.hasExtra("tmp2");
         String artistName = intent.getStringExtra("tmp3");
         intent.removeExtra("tmp1");
         intent.removeExtra("tmp2");
         intent.removeExtra("tmp3");
         // The scroll is restored only when both a position and a tmp2 offset are present; for
         // example, tmp1 = 12 and tmp2 = -30 puts row 12 thirty pixels above the top.
         if (position != -1) {
            if (hasTop) {
               this.listView.setSelectionFromTop(position, top);
            }
         }

         if (artistName != null) {
            // The isSelected check keeps an artist that is already selected from being added
            // twice.
            if (!this.isSelected(artistName)) {
               this.selectArtist(artistName);
            }
            this.adapter.notifyDataSetChanged();
            this.headerText.setText(String.format(Locale.getDefault(), this.getString(R.string.this_many_selected), this.selectedItems.size()));
         }
      } catch (Exception e) {
      }

   }
}
