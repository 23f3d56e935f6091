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
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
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

public class ActivityMultiSelectSearchArtists extends LocaleActivity implements VisibilityListener, SelectionListener {
   MainService playbackService;
   Intent serviceIntent;
   Timer timer;
   Handler handler;
   TimerTask updateTask;
   SharedPreferences prefs;
   ListView listView;
   ArtistMultiSelectAdapter adapter;
   ArrayList<Artist> artistList;
   ArrayList<Artist> selectedItems;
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
   ArrayList<Long> pendingDeleteIds;
   boolean serviceBound = false;
   boolean bindRequested = false;
   boolean allSelected = false;
   boolean playing = false;
   long lastSongId = -1L;
   int theme20 = 0;
   int appliedTheme = 0;
   int[] backgroundResIds = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2};
   ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         try {
            MainService.LocalBinder binder = (MainService.LocalBinder)service;
            ActivityMultiSelectSearchArtists.this.playbackService = binder.getService();
            ActivityMultiSelectSearchArtists.this.serviceBound = true;
            ActivityMultiSelectSearchArtists.this.playbackService.addPlaybackListener(ActivityMultiSelectSearchArtists.this);
         } catch (Exception e) {
         }

         try {
            Intent intent = ActivityMultiSelectSearchArtists.this.getIntent();
            ActivityMultiSelectSearchArtists.this.searchQuery = intent.getStringExtra("search_query");
         } catch (Exception e) {
         }

         // Loading waits for the connection because both the artist list and the song ids come
         // from the service. Before this point the list stays empty.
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
      // The ids are copied because the live selection can change before the system dialog returns.
      // onActivityResult works only from this copy.
      this.pendingDeleteIds = new ArrayList();
      this.pendingDeleteIds.addAll(this.selectedIds);
      ArrayList uris = new ArrayList();

      for(int i = 0; i < this.selectedIds.size(); ++i) {
         Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
         uris.add(ContentUris.withAppendedId(contentUri, this.selectedIds.get(i)));
      }

      List uriList = uris.subList(0, uris.size());
      // createDeleteRequest exists only on API 30 and later. checkAndDeleteSelectedItems already
      // routes older versions to showDeleteConfirmDialog.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         ContentResolver resolver = this.getContentResolver();
         PendingIntent deleteRequest = MediaStore.createDeleteRequest(resolver, uriList);

         try {
            this.startIntentSenderForResult(deleteRequest.getIntentSender(), 1236, (Intent)null, 0, 0, 0);
         } catch (Exception e) {
         }
      }

   }

   public void toggleSelectAll() {
      try {
         // When everything is already selected, a second toggle clears the selection and leaves
         // the screen.
         if (this.allSelected) {
            this.selectedItems.clear();
            this.selectedIds.clear();
            this.allSelected = false;
            this.returnToSearch();
         } else {
            this.selectedItems.clear();
            this.selectedIds.clear();

            for(int i = 0; i < this.artistList.size(); ++i) {
               this.selectArtist(this.artistList.get(i).getName());
            }

            this.rebuildSelection();
            this.allSelected = true;
            this.adapter.notifyDataSetChanged();
         }

         TextView header = this.headerText;
         Locale locale = Locale.getDefault();
         String format = this.getString(R.string.this_many_selected);
         Integer count = this.selectedItems.size();
         String text = String.format(locale, format, count);
         header.setText(text);
      } catch (Exception e) {
      }

   }

   public void openPlayer() {
      try {
         Intent intent = new Intent(this.getApplicationContext(), ActivityPlayer.class);
         try {
            intent.addFlags(131072);
         } catch (Exception e) {
         }
         this.startActivity(intent);
      } catch (Exception e) {
      }

   }

   public void applyWindowTheme(Activity activity) {
      try {
         Window window = activity.getWindow();
         // Integer.MIN_VALUE is FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. Without it the status and
         // navigation bar colors below have no effect.
         window.addFlags(Integer.MIN_VALUE);
         Resources resources = activity.getResources();
         int resId = R.color.topStatusBarColorMax;
         int color = resources.getColor(resId);
         window.setStatusBarColor(color);
         resources = activity.getResources();
         resId = R.color.bottomNavColorMax;
         color = resources.getColor(resId);
         window.setNavigationBarColor(color);
         // theme20 0 or 1 picks a bundled background, and -1 picks the user's image for the
         // current orientation. Any other value falls back to the first background.
         if (this.theme20 >= 0 && this.theme20 < this.backgroundResIds.length) {
            resId = this.backgroundResIds[this.theme20];
         } else if (this.theme20 == -1) {
            // Custom background image chosen by the user
            Resources ownResources = this.getResources();
            Configuration configuration = this.getResources().getConfiguration();
            BitmapDrawable background = new BitmapDrawable(ownResources,
                  AppUtils.loadCustomWallpaper(this.getApplicationContext(), configuration.orientation));
            window.setBackgroundDrawable(background);
            return;
         } else {
            resId = this.backgroundResIds[0];
         }

         window.setBackgroundDrawableResource(resId);
      } catch (Exception e) {
      }

   }

   public void selectArtist(String name) {
      this.selectedItems.add(this.findArtist(name));
      ArrayList<Long> ids = this.selectedIds;
      MainService service = this.playbackService;
      // Ids are appended, not merged. Selecting an artist twice adds its song ids twice, which is
      // why rebuildSelection clears both lists before re-selecting.
      ids.addAll(service.toSongIds(service.getArtistSongs(name)));
   }

   public void deleteTracks(ArrayList<Long> deleteIds) {
      LayoutInflater layoutInflater = LayoutInflater.from(this);
      int layoutId = R.layout.layout_delete_waiting;
      LinearLayout layout = (LinearLayout)layoutInflater.inflate(layoutId, (ViewGroup)null);
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
      builder.setView(layout);
      builder.setCancelable(false);
      final androidx.appcompat.app.AlertDialog dialog = builder.show();
      final ArrayList names = new ArrayList();
      ArrayList uris = new ArrayList();

      for(int i = 0; i < deleteIds.size(); ++i) {
         // Names are looked up on the main thread before the worker starts. The worker loops over
         // names.size(), which equals deleteIds.size().
         names.add(this.playbackService.findSongById(deleteIds.get(i)).getPath());
         Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
         uris.add(ContentUris.withAppendedId(contentUri, deleteIds.get(i)));
      }

      // This Handler is created on the calling thread, the main thread, so the result task below
      // runs where views and toasts may be touched.
      final Handler mainHandler = new Handler();
      BatchDeleteThread deleteThread = new BatchDeleteThread(this, deleteIds, uris, names, "null") {
         @Override
         public void run() {
            ArrayList deletedIds = new ArrayList();
            int processed = 0;
            int failed = 0;

            // Each file is deleted on its own, so one failure is counted and the loop goes on.
            // Only ids whose delete did not throw go into deletedIds.
            for(int i = 0; i < names.size(); ++i) {
               ++processed;

               try {
                  ContentResolver resolver = this.context.getContentResolver();
                  Uri uri = this.uris.get(i);
                  resolver.delete(uri, (String)null, (String[])null);
                  Long id = this.ids.get(i);
                  deletedIds.add(id);
               } catch (Exception e) {
                  ++failed;
               }
            }

            // Report the result on the main thread
            IdListTask resultTask = new IdListTask(processed, failed, deletedIds) {
               @Override
               public void run() {
                  dialog.cancel();
                  Context appContext;
                  String message;
                  // A non-zero index shows the permission-denied message with that count. Zero
                  // shows the success message.
                  if (this.failures != 0) {
                     appContext = ActivityMultiSelectSearchArtists.this.getApplicationContext();
                     String format = ActivityMultiSelectSearchArtists.this.getString(R.string.delete_failed_for_this_many_files_permission_denied);
                     Locale locale = Locale.getDefault();
                     message = String.format(locale, format, this.failures);
                  } else {
                     appContext = ActivityMultiSelectSearchArtists.this.getApplicationContext();
                     message = ActivityMultiSelectSearchArtists.this.getString(R.string.deleted_successfully);
                  }

                  Toast.makeText(appContext, message, 0).show();
                  ActivityMultiSelectSearchArtists.this.playbackService.removeSongsFromLibrary(this.ids);
                  ActivityMultiSelectSearchArtists.this.returnToSearch();
               }
            };
            mainHandler.post(resultTask);
         }
      };
      deleteThread.start();
   }

   @Override
   public void onSelectionChanged(boolean changed) {
      // Any selection change reported through this listener closes the screen.
      this.finish();
   }

   public void addSelectedItemsToQueue(View view) {
      try {
         int count = this.selectedItems.size();
         // selectedItems gates the action, but the ids passed on come from selectedIds.
         if (count > 0) {
            count = this.selectedIds.size();
            long[] ids = new long[count];
            int i = 0;

            while(true) {
               int size = this.selectedIds.size();
               if (i >= size) {
                  this.playbackService.addToQueueLast(ids);
                  this.returnToSearch();
                  break;
               }

               long id = this.selectedIds.get(i);
               ids[i] = id;
               ++i;
            }
         } else {
            Context appContext = this.getApplicationContext();
            Resources resources = this.getResources();
            int messageId = R.string.no_artist_selected;
            String message = resources.getString(messageId);
            Toast.makeText(appContext, message, 0).show();
         }
      } catch (Exception e) {
      }

   }

   public void artistClicked(View view) {
      try {
         SongViewHolder holder = (SongViewHolder)view.getTag();
         String name = holder.name;
         boolean selected = this.isSelected(name);
         if (selected) {
            this.deselectArtist(name);
            // The row is restyled directly rather than through the adapter. 8 is GONE and 0 is
            // VISIBLE.
            LinearLayout root = (LinearLayout)view.findViewById(R.id.root);
            int colorId = R.color.multiUnselectedColor;
            root.setBackgroundResource(colorId);
            ImageView checkBox = (ImageView)view.findViewById(R.id.check_box_img);
            int visibility = 8;
            checkBox.setVisibility(visibility);
         } else {
            this.selectArtist(name);
            LinearLayout root = (LinearLayout)view.findViewById(R.id.root);
            int colorId = R.color.multiSelectedColor;
            root.setBackgroundResource(colorId);
            ImageView checkBox = (ImageView)view.findViewById(R.id.check_box_img);
            int visibility = 0;
            checkBox.setVisibility(visibility);
         }

         // This must run after select or deselect. It restores ids shared with artists that are
         // still selected and puts the selection back in list order.
         this.rebuildSelection();
         TextView header = this.headerText;
         Locale locale = Locale.getDefault();
         String format = this.getString(R.string.this_many_selected);
         Integer count = this.selectedItems.size();
         String text = String.format(locale, format, count);
         header.setText(text);
         int size = this.selectedItems.size();
         if (size == 0) {
            // Clearing the last selected artist leaves multi-select and returns to search.
            this.returnToSearch();
         }
      } catch (Exception e) {
      }

   }

   public Artist findArtist(String name) {
      int i = 0;

      while(true) {
         int size = this.artistList.size();
         if (i >= size) {
            return null;
         }

         String artistName = this.artistList.get(i).getName();
         // Names match without regard to case, and the first match wins.
         boolean matches = artistName.equalsIgnoreCase(name);
         if (matches) {
            return this.artistList.get(i);
         }

         ++i;
      }
   }

   public void addToPlaylistAt(int position) {
      try {
         MainService service = this.playbackService;
         String playlistName = service.getPlaylists().get(position).getName();
         service = this.playbackService;
         ArrayList<Long> ids = this.selectedIds;
         service.addSongsToPlaylist(playlistName, ids);
         this.returnToSearch();
      } catch (Exception e) {
      }

   }

   @Override
   public void onVisibilityChanged(boolean isVisible) {
      // Reloading drops the old adapter. The selection is kept in selectedItems and selectedIds,
      // not in the list.
      this.loadArtists();
   }

   public void backButtonClicked(View view) {
      this.returnToSearch();
   }

   public void bottomClicked(View view) {
      this.openPlayer();
   }

   public Artist findSelectedArtist(String name) {
      int i = 0;

      while(true) {
         int size = this.selectedItems.size();
         if (i >= size) {
            return null;
         }

         String artistName = this.selectedItems.get(i).getName();
         boolean matches = artistName.equalsIgnoreCase(name);
         if (matches) {
            return this.selectedItems.get(i);
         }

         ++i;
      }
   }

   public void checkAndDeleteSelectedItems(View view) {
      try {
         int count = this.selectedItems.size();
         if (count == 0) {
            Context appContext = this.getApplicationContext();
            Resources resources = this.getResources();
            int messageId = R.string.no_artist_selected;
            String message = resources.getString(messageId);
            Toast.makeText(appContext, message, 0).show();
            return;
         }

         // From API 30 the system asks the user for consent to delete media this app does not own.
         // Older versions delete directly after the app's own confirmation dialog.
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

   public void deselectArtist(String name) {
      this.selectedItems.remove(this.findArtist(name));
      ArrayList<Long> ids = this.selectedIds;
      MainService service = this.playbackService;
      // removeAll drops every occurrence of these ids. A song id that also belongs to another
      // selected artist disappears for both, until rebuildSelection adds it back from the
      // remaining artists.
      ids.removeAll(service.toSongIds(service.getArtistSongs(name)));
   }

   public void menuButtonClicked(final View anchor) {
      try {
         PopupMenu popupMenu = new PopupMenu(this, anchor);
         MenuInflater menuInflater = this.getMenuInflater();
         int menuId = R.menu.menu_multi_select_artists;
         Menu menu = popupMenu.getMenu();
         menuInflater.inflate(menuId, menu);
         menu = popupMenu.getMenu();
         int selectAllId = R.id.select_all;
         menu.removeItem(selectAllId);
         popupMenu.show();
         PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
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

               // Returning false leaves the click unconsumed. The action has already run above.
               return false;
            }
         };
         popupMenu.setOnMenuItemClickListener(listener);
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
      if (requestCode == 1236 && resultCode == -1) {
         try {
            // The library is updated only on RESULT_OK (-1). If the user cancels, nothing is
            // removed and the selection stays open.
            MainService service = this.playbackService;
            ArrayList<Long> ids = this.pendingDeleteIds;
            service.removeSongsFromLibrary(ids);
            this.pendingDeleteIds.clear();
            this.returnToSearch();
            Context appContext = this.getApplicationContext();
            String message = this.getString(R.string.deleted_successfully);
            Toast.makeText(appContext, message, 0).show();
         } catch (Exception e) {
         }
      }

   }

   @Override
   public void onBackPressed() {
      this.returnToSearch();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      int layoutId = R.layout.activity_multi_select_search_artists;
      this.setContentView(layoutId);
      int viewId = R.id.root;
      LinearLayout root = (LinearLayout)this.findViewById(viewId);
      viewId = R.id.header;
      LinearLayout header = (LinearLayout)this.findViewById(viewId);
      viewId = R.id.bottom;
      LinearLayout bottom = (LinearLayout)this.findViewById(viewId);
      viewId = R.id.header_txt;
      headerText = (TextView)this.findViewById(viewId);
      LayoutInflater layoutInflater = LayoutInflater.from(this);
      this.inflater = layoutInflater;
      layoutId = R.layout.listview;
      layoutInflater = this.inflater;
      ListView list = (ListView)layoutInflater.inflate(layoutId, (ViewGroup)null);
      this.listView = list;
      viewId = R.id.viewpager;
      ViewPager pager = (ViewPager)this.findViewById(viewId);
      this.viewPager = pager;
      int titleId = R.string.artists;
      String title = this.getString(titleId);
      String[] titles = new String[]{title};
      View[] pages = new View[1];
      pages[0] = this.listView;
      ViewPagerAdapter newPagerAdapter = new ViewPagerAdapter(1, titles, pages);
      this.pagerAdapter = newPagerAdapter;
      ViewPager currentPager = this.viewPager;
      ViewPagerAdapter currentPagerAdapter = this.pagerAdapter;
      currentPager.setAdapter(currentPagerAdapter);

      try {
         Context appContext = this.getApplicationContext();
         SharedPreferences settings = appContext.getSharedPreferences("my_settings", 0);
         this.prefs = settings;
         int theme = this.prefs.getInt("theme", 0);
         this.theme20 = theme;
         this.appliedTheme = theme;
      } catch (Exception e) {
      }

      try {
         this.selectedIds = new ArrayList();
         this.selectedItems = new ArrayList();
      } catch (Exception e) {
      }

      viewId = R.id.album_art;
      ImageView imageView = (ImageView)this.findViewById(viewId);
      this.albumArtView = imageView;
      viewId = R.id.song_name;
      TextView textView = (TextView)this.findViewById(viewId);
      this.songNameView = textView;
      viewId = R.id.artist_name;
      textView = (TextView)this.findViewById(viewId);
      this.artistNameView = textView;
      viewId = R.id.play_pause;
      imageView = (ImageView)this.findViewById(viewId);
      this.playPauseButton = imageView;
      Timer newTimer = new Timer();
      this.timer = newTimer;
      Handler newHandler = new Handler();
      this.handler = newHandler;
      // Polls the service to keep the mini player in sync
      TimerTask task = new TimerTask() {
         @Override
         public void run() {
            // TimerTask runs on the Timer's own thread. All view updates are posted to the
            // main-thread handler.
            Handler uiHandler = ActivityMultiSelectSearchArtists.this.handler;
            Runnable update = new Runnable() {
               @Override
               public void run() {
                  try {
                     // The icon is only changed when the play state flips, so the 200 ms poll does
                     // not reset the image each tick.
                     boolean wasPlaying = ActivityMultiSelectSearchArtists.this.playing;
                     boolean isPlaying = ActivityMultiSelectSearchArtists.this.playbackService.isPlaying();
                     if (wasPlaying != isPlaying) {
                        isPlaying = ActivityMultiSelectSearchArtists.this.playbackService.isPlaying();
                        ActivityMultiSelectSearchArtists.this.playing = isPlaying;
                        isPlaying = ActivityMultiSelectSearchArtists.this.playing;
                        if (isPlaying) {
                           int iconId = R.drawable.pause_1;
                           ActivityMultiSelectSearchArtists.this.playPauseButton.setImageResource(iconId);
                        } else {
                           int iconId = R.drawable.play_1;
                           ActivityMultiSelectSearchArtists.this.playPauseButton.setImageResource(iconId);
                        }
                     }
                  } catch (Exception e) {
                  }

                  try {
                     // lastSongId starts at -1, so the first tick after binding always fills in
                     // the title, artist and art.
                     long lastId = ActivityMultiSelectSearchArtists.this.lastSongId;
                     long currentId = ActivityMultiSelectSearchArtists.this.playbackService.getCurrentSongId();
                     boolean changed = lastId != currentId;
                     if (changed) {
                        lastId = ActivityMultiSelectSearchArtists.this.playbackService.getCurrentSongId();
                        ActivityMultiSelectSearchArtists.this.lastSongId = lastId;
                        String songTitle = ActivityMultiSelectSearchArtists.this.playbackService.getCurrentTitle();
                        ActivityMultiSelectSearchArtists.this.songNameView.setText(songTitle);
                        String artistName = ActivityMultiSelectSearchArtists.this.playbackService.getCurrentArtist();
                        ActivityMultiSelectSearchArtists.this.artistNameView.setText(artistName);
                        Bitmap albumArt = null;
                        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                        ContentResolver resolver = ActivityMultiSelectSearchArtists.this.getContentResolver();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 2 decodes at half width and height, a quarter of the
                        // pixels. A 600x600 cover becomes 300x300.
                        options.inSampleSize = 2;
                        long albumId = ActivityMultiSelectSearchArtists.this.playbackService.getCurrentAlbumId();
                        Uri artUri = ContentUris.withAppendedId(albumArtUri, albumId);

                        try {
                           InputStream stream = resolver.openInputStream(artUri);
                           Rect padding = null;
                           Bitmap decoded = BitmapFactory.decodeStream(stream, padding, options);
                           stream.close();
                           albumArt = decoded;
                        } catch (Exception e) {
                        }

                        // If the stream cannot be opened or decoded, albumArt stays null and the
                        // placeholder is shown.
                        if (albumArt == null) {
                           int placeholderId = R.drawable.albumart_1;
                           ActivityMultiSelectSearchArtists.this.albumArtView.setImageResource(placeholderId);
                        } else {
                           ActivityMultiSelectSearchArtists.this.albumArtView.setImageBitmap(albumArt);
                        }

                        // The rows are redrawn on a track change so the adapter can reflect the
                        // new current song.
                        ActivityMultiSelectSearchArtists.this.adapter.notifyDataSetChanged();
                     }
                  } catch (Exception e) {
                  }

               }
            };
            uiHandler.post(update);
         }
      };
      this.updateTask = task;
      newTimer = this.timer;
      TimerTask scheduledTask = this.updateTask;
      // This starts after 100 ms and repeats every 200 ms. Until the service is bound,
      // playbackService is null and each tick ends in the catch without changing the UI.
      newTimer.schedule(scheduledTask, 100L, 200L);
   }

   @Override
   public void onDestroy() {
      try {
         boolean bound = this.serviceBound;
         if (bound) {
            MainService service = this.playbackService;
            // The listener is removed before unbinding, so the service stops calling back into a
            // destroyed activity.
            service.removePlaybackListener(this);
            this.serviceBound = false;
         }
         if (this.bindRequested) {
            this.bindRequested = false;
            ServiceConnection connection = this.serviceConnection;
            this.unbindService(connection);
         }
      } catch (Exception e) {
      }

      try {
         Timer currentTimer = this.timer;
         // Cancelling the timer stops further posts to the handler after destroy.
         currentTimer.cancel();
      } catch (Exception e) {
      }

      super.onDestroy();
   }

   @Override
   protected void onNewIntent(Intent intent) {
      try {
         // Replacing the intent lets onResume and restoreFromIntent read the extras of the newest
         // launch, not the first one.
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
         if (!this.bindRequested) {
            Intent intent = new Intent(this, MainService.class);
            this.serviceIntent = intent;
            intent = this.serviceIntent;
            // Starting the service as well as binding keeps it running after unbindService in
            // onDestroy. startForegroundService needs API 26 or later.
            this.startForegroundService(intent);
            intent = this.serviceIntent;
            ServiceConnection connection = this.serviceConnection;
            // Flag 1 is BIND_AUTO_CREATE, so the bind creates the service if it is not running.
            this.bindRequested = this.bindService(intent, connection, 1);
         }
      } catch (Exception e) {
      }

      this.applyTheme();
      if (this.serviceBound) {
         // On the first resume the service is not bound yet, and onServiceConnected runs
         // restoreFromIntent itself. This call covers later resumes, for example after onNewIntent
         // has replaced the intent.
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
      // The click comes from a child view. The row holding the tag and the check box is its
      // parent.
      ViewParent parent = view.getParent();
      View row = (View)parent;
      this.artistClicked(row);
   }

   public void openPlaylistChooserSelectedItems(final View view) {
      try {
         int count = this.selectedItems.size();
         if (count > 0) {
            PopupMenu popupMenu = new PopupMenu(this, view);
            MenuInflater menuInflater = this.getMenuInflater();
            int menuId = R.menu.menu_add_to_playlist;
            Menu menu = popupMenu.getMenu();
            menuInflater.inflate(menuId, menu);

            try {
               for(int i = 0; i < this.playbackService.getPlaylists().size(); ++i) {
                  menu = popupMenu.getMenu();
                  MainService service = this.playbackService;
                  String playlistName = service.getPlaylists().get(i).getName();
                  // The item id is the playlist index, and addToPlaylistAt uses it to look up the
                  // name again. Order i + 1 lists the playlists in service order.
                  menu.add(1, i, i + 1, playlistName);
               }
            } catch (Exception e) {
            }

            popupMenu.show();
            PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
               @Override
               public boolean onMenuItemClick(MenuItem item) {
                  try {
                     // make_playlist is checked first. Any other id is taken as a playlist index.
                     if (item.getItemId() == R.id.make_playlist) {
                        ActivityMultiSelectSearchArtists.this.showCreatePlaylistDialog();
                     } else {
                        ActivityMultiSelectSearchArtists.this.addToPlaylistAt(item.getItemId());
                     }
                  } catch (Exception e) {
                  }

                  return false;
               }
            };
            popupMenu.setOnMenuItemClickListener(listener);
         } else {
            Context appContext = this.getApplicationContext();
            Resources resources = this.getResources();
            int messageId = R.string.no_artist_selected;
            String message = resources.getString(messageId);
            Toast.makeText(appContext, message, 0).show();
         }
      } catch (Exception e) {
      }

   }

   public void playPauseButtonClicked(View view) {
      try {
         boolean isPlaying = this.playing;
         if (isPlaying) {
            this.playbackService.pausePlayback();
         } else {
            this.playbackService.resumePlayback();
         }
      } catch (Exception e) {
      }

   }

   public void playSelectedItems(View view) {
      try {
         int count = this.selectedItems.size();
         Context appContext;
         String message;
         if (count > 0) {
            count = this.selectedIds.size();
            long[] ids = new long[count];
            int i = 0;

            while(true) {
               int size = this.selectedIds.size();
               if (i >= size) {
                  // Playback starts at the first id of the selection, and the queue is then the
                  // whole selection in order.
                  long firstId = ids[0];
                  this.playbackService.playSong(firstId);
                  this.playbackService.resetQueue2(ids);
                  this.playbackService.setQueueTitle("");
                  MainService service = this.playbackService;
                  String queueType = this.getString(R.string.artists);
                  service.setQueueType(queueType);
                  this.playbackService.setQueueModified(false);
                  this.playbackService.setQueueSelected(true);
                  this.returnToSearch();
                  appContext = this.getApplicationContext();
                  int messageId = R.string.playing_selected_artists;
                  message = this.getResources().getString(messageId);
                  Toast.makeText(appContext, message, 0).show();
                  break;
               }

               long id = this.selectedIds.get(i);
               ids[i] = id;
               ++i;
            }
         } else {
            appContext = this.getApplicationContext();
            Resources resources = this.getResources();
            int messageId = R.string.no_artist_selected;
            message = resources.getString(messageId);
            Toast.makeText(appContext, message, 0).show();
         }
      } catch (Exception e) {
      }

   }

   public void playSelectedItemsNext(View view) {
      try {
         int count = this.selectedItems.size();
         if (count > 0) {
            count = this.selectedIds.size();
            long[] ids = new long[count];
            int i = 0;

            while(true) {
               int size = this.selectedIds.size();
               if (i >= size) {
                  this.playbackService.addToQueueNext(ids);
                  this.returnToSearch();
                  break;
               }

               long id = this.selectedIds.get(i);
               ids[i] = id;
               ++i;
            }
         } else {
            Context appContext = this.getApplicationContext();
            Resources resources = this.getResources();
            int messageId = R.string.no_artist_selected;
            String message = resources.getString(messageId);
            Toast.makeText(appContext, message, 0).show();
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
            intent.addFlags(131072);
         } catch (Exception e) {
         }
         this.startActivity(intent);
      } catch (Exception e) {
      }

   }

   public void shareSelectedItems(View view) {
      try {
         int count = this.selectedItems.size();
         if (count > 0) {
            // The Activity finishes, but the chooser is still started from it after this call.
            this.returnToSearch();
            ArrayList uris = new ArrayList();
            int i = 0;

            while(true) {
               int size = this.selectedIds.size();
               if (i >= size) {
                  // This sends one content URI per selected song id, all as audio.
                  Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                  intent.setType("audio/*");
                  String extraName = "android.intent.extra.STREAM";
                  intent.putParcelableArrayListExtra(extraName, uris);
                  String chooserTitle = this.getResources().getString(R.string.share_songs);
                  Intent chooser = Intent.createChooser(intent, chooserTitle);
                  this.startActivity(chooser);
                  break;
               }

               Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
               long id = this.selectedIds.get(i);
               Uri songUri = ContentUris.withAppendedId(contentUri, id);
               uris.add(songUri);
               ++i;
            }
         } else {
            Context appContext = this.getApplicationContext();
            Resources resources = this.getResources();
            int messageId = R.string.no_artist_selected;
            String message = resources.getString(messageId);
            Toast.makeText(appContext, message, 0).show();
         }
      } catch (Exception e) {
      }

   }

   public void shuffleButtonClicked(View view) {
      try {
         int count = this.selectedItems.size();
         long id;
         if (count > 0) {
            count = this.selectedIds.size();
            long[] ids = new long[count];
            int i = 0;

            while(true) {
               int size = this.selectedIds.size();
               if (i >= size) {
                  Random random = new Random();
                  int idCount = this.selectedIds.size();
                  // The start song is picked uniformly from [0, size). With no ids, nextInt(0)
                  // throws and the outer catch ends the method.
                  i = random.nextInt(idCount);
                  id = this.selectedIds.get(i);
                  this.playbackService.playSong(id);
                  // The queue keeps selection order. Only the first song played is random.
                  this.playbackService.resetQueue2(ids);
                  this.playbackService.setQueueTitle("");
                  MainService service = this.playbackService;
                  String queueType = this.getString(R.string.artists);
                  service.setQueueType(queueType);
                  this.playbackService.setQueueModified(false);
                  this.playbackService.setQueueSelected(true);
                  this.playbackService.setRepeatMode(3);
                  this.returnToSearch();
                  break;
               }

               id = this.selectedIds.get(i);
               ids[i] = id;
               ++i;
            }
         } else {
            Context appContext = this.getApplicationContext();
            Resources resources = this.getResources();
            int messageId = R.string.no_artist_selected;
            String message = resources.getString(messageId);
            Toast.makeText(appContext, message, 0).show();
         }
      } catch (Exception e) {
      }

   }

	public void applyTheme() {
		try {
			theme20 = prefs.getInt("theme", 0);
			applyWindowTheme(this);

			if (theme20 == 1) {
				androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(1);
			} else {
				androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(2);
			}

			// The activity is recreated only when the stored theme differs from the applied one.
			// appliedTheme is updated first, so the recreated instance does not recreate again.
			if(appliedTheme != theme20) {
				appliedTheme = theme20;
				recreate();
			}
		} catch (Exception ex) {}
	}

   public void showCreatePlaylistDialog() {
      try {
         LayoutInflater layoutInflater = LayoutInflater.from(this);
         int layoutId = R.layout.layout_dialog_create_playlist;
         final LinearLayout layout = (LinearLayout)layoutInflater.inflate(layoutId, (ViewGroup)null);
         int editTextId = R.id.edit_text;
         final EditText nameInput = (EditText)layout.findViewById(editTextId);
         androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
         builder.setView(layout);
         String buttonText = this.getResources().getString(R.string.ok);
         DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // The name is trimmed, so input made only of spaces counts as empty and no playlist
               // is created.
               String playlistName = nameInput.getText().toString().trim();
               boolean empty = playlistName.isEmpty();
               if (!empty) {
                  ActivityMultiSelectSearchArtists.this.playbackService.createPlaylistWithSongs(ActivityMultiSelectSearchArtists.this.selectedIds, playlistName);
                  ActivityMultiSelectSearchArtists.this.returnToSearch();
               } else {
                  Context appContext = ActivityMultiSelectSearchArtists.this.getApplicationContext();
                  String message = ActivityMultiSelectSearchArtists.this.getString(R.string.empty_name);
                  Toast.makeText(appContext, message, 0).show();
               }

               dialog.cancel();
            }
         };
         builder.setPositiveButton(buttonText, okListener);
         buttonText = this.getResources().getString(R.string.cancel);
         DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.cancel();
            }
         };
         builder.setNegativeButton(buttonText, cancelListener);
         builder.show();
      } catch (Exception e) {
      }

   }

   public void showDeleteConfirmDialog() {
      try {
         int count = this.selectedIds.size();
         if (count > 0) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            String prompt = this.getResources().getString(R.string.delete_songs);
            builder.setTitle(prompt);
            String buttonText = this.getResources().getString(R.string.ok);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
                  ActivityMultiSelectSearchArtists activity = ActivityMultiSelectSearchArtists.this;
                  ArrayList<Long> ids = activity.selectedIds;
                  // The live selection list is passed on. deleteTracks reads it on the main thread
                  // before its worker starts.
                  activity.deleteTracks(ids);
               }
            };
            builder.setPositiveButton(buttonText, listener);
            buttonText = this.getResources().getString(R.string.cancel);
            listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
               }
            };
            builder.setNegativeButton(buttonText, listener);
            builder.show();
         } else {
            Context appContext = this.getApplicationContext();
            Resources resources = this.getResources();
            int messageId = R.string.no_artist_selected;
            String message = resources.getString(messageId);
            Toast.makeText(appContext, message, 0).show();
         }
      } catch (Exception e) {
      }

   }

   public void returnToSearch() {
      try {
         // The scroll position is saved so the search screen can restore it from tmp1 and tmp2.
         // These are the same keys restoreFromIntent reads when this screen is opened.
         int firstVisiblePosition = this.listView.getFirstVisiblePosition();
         int top = this.listView.getChildAt(0).getTop();
         Intent intent = new Intent(this.getApplicationContext(), ActivitySearch.class);

         try {
            String key = "tmp1";
            intent.putExtra(key, firstVisiblePosition);
            key = "tmp2";
            intent.putExtra(key, top);
            key = "intent_extra";
            String value = "multiselect_search_artists";
            intent.putExtra(key, value);
            // 131072 is FLAG_ACTIVITY_REORDER_TO_FRONT. It brings an existing search activity
            // forward instead of stacking a new one.
            intent.addFlags(131072);
         } catch (Exception e) {
         }

         this.startActivity(intent);
      } catch (Exception e) {
      }

      // finish sits outside the try, so this screen always closes, even if reading the list or
      // starting the search screen throws.
      this.finish();
   }

   /**
    * Re-derives selectedItems and selectedIds from the current artistList. Only artists whose
    * names are in the current selection are kept, matched without regard to case. Callers run it
    * after any change to the selection so that selectedIds always equals the songs of the selected
    * artists, in list order.
    */
   public void rebuildSelection() {
      try {
         ArrayList<Artist> stillSelected = new ArrayList();

         for(int i = 0; i < this.artistList.size(); ++i) {
            Artist artist = this.artistList.get(i);
            String name = artist.getName();
            Artist selected = this.findSelectedArtist(name);
            if (selected != null) {
               stillSelected.add(this.artistList.get(i));
            }
         }

         // Rebuilding from scratch keeps both lists in the order of artistList. It also drops any
         // artist that is no longer in the current list.
         this.selectedItems.clear();
         this.selectedIds.clear();

         for(int i = 0; i < stillSelected.size(); ++i) {
            Artist artist = stillSelected.get(i);
            String name = artist.getName();
            this.selectArtist(name);
         }
      } catch (Exception e) {
      }

   }

   public void loadArtists() {
      try {
         ListView list = this.listView;
         // The scroll state is saved before the adapter is replaced and restored after, so
         // reloading keeps the position.
         listViewState = list.onSaveInstanceState();
      } catch (Exception e) {
      }

      try {
         ArrayList<Artist> artists = new ArrayList();
         // A fresh list is built on each load. selectedItems may still hold objects from the
         // previous list, which rebuildSelection maps back by name.
         this.artistList = artists;
         artists = this.artistList;
         MainService service = this.playbackService;
         artists.addAll(service.getArtists());
      } catch (Exception e) {
      }

      try {
         ArrayList<Artist> artists = this.artistList;
         ArtistMultiSelectAdapter newAdapter = new ArtistMultiSelectAdapter(this, artists);
         this.adapter = newAdapter;
         ListView list = this.listView;
         ArtistMultiSelectAdapter currentAdapter = this.adapter;
         list.setAdapter(currentAdapter);
      } catch (Exception e) {
      }

      try {
         ListView list = this.listView;
         Parcelable state = this.listViewState;
         list.onRestoreInstanceState(state);
      } catch (Exception e) {
      }

   }

   public void restoreFromIntent() {
      try {
         Intent intent = this.getIntent();
         int position = intent.getIntExtra("tmp1", -1);
         intent = this.getIntent();
         int top = intent.getIntExtra("tmp2", -1);
         boolean hasTop = intent.hasExtra("tmp2");
         intent = this.getIntent();
         String artistName = intent.getStringExtra("tmp3");
         intent = this.getIntent();
         String key = "tmp1";
         // The extras are removed once read, so a later onResume or reconnect does not scroll
         // again or select the tmp3 artist a second time. A second select would append its song
         // ids again.
         intent.removeExtra(key);
         intent = this.getIntent();
         key = "tmp2";
         intent.removeExtra(key);
         intent = this.getIntent();
         key = "tmp3";
         intent.removeExtra(key);
         // Either value left at -1 means no saved scroll position, and the list keeps its own.
         if (position != -1) {
            if (hasTop) {
               ListView list = this.listView;
               list.setSelectionFromTop(position, top);
            }
         }

         // This path preselects one artist by name. It needs the service for the song ids, so it
         // only works once playbackService is set.
         if (artistName != null) {
            if (!this.isSelected(artistName)) {
               this.selectArtist(artistName);
            }
            ArtistMultiSelectAdapter currentAdapter = this.adapter;
            currentAdapter.notifyDataSetChanged();
            TextView header = this.headerText;
            Locale locale = Locale.getDefault();
            String format = this.getString(R.string.this_many_selected);
            Integer count = this.selectedItems.size();
            String text = String.format(locale, format, count);
            header.setText(text);
         }
      } catch (Exception e) {
      }

   }
}
