/*
 * Drives the full-screen now-playing screen: it binds to MainService, sends playback, repeat,
 * shuffle, seek, sleep-timer, favorite and playlist commands to it, and mirrors the service's
 * state back into the views. onStart starts and binds the service, the connection callback seeds
 * the seek bar and clocks before setting serviceBound, and onStop clears the flags and unbinds. A
 * Timer made in onCreate fires every 100 ms and posts one refresh pass to the main thread; that
 * pass compares cached fields such as song id, URI, queue name and play state with the service and
 * redraws controls whose state changed. On a track change it loads album art from MediaStore or
 * the file's embedded picture. A few ticks later a worker thread stack-blurs a downscaled copy for
 * the backdrop, which is also saved as a PNG that onResume shows first.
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
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

/**
 * The fields below are shared by the click handlers, the timer's posted refresh pass and the
 * service connection, which all run on the main thread; only the blur worker runs elsewhere, and
 * it reaches the views only through a posted runnable.
 */
public class PlayerActivity extends AppCompatActivity {

    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView repeatButton;
    ImageView shuffleButton;
    ImageView eqButton;
    ImageView albumArtView;
    ImageView sleepTimerIcon;
    TextView elapsedTimeView;
    TextView totalTimeView;
    SeekBar seekBar;
    TextView songNameView;
    TextView artistNameView;
    ImageView dotsButton;
    ImageView addToPlayButton;
    ImageView favButton;
    LinearLayout rootLayout;
    LinearLayout bottomLayout;
    ImageView backImage;
    TextView playingQueueView;
    Uri currentUri;
    /**
     * True only from the end of onServiceConnected until onStop or onServiceDisconnected; the
     * timer's refresh pass and many handlers check it before calling the service.
     */
    boolean serviceBound = false;
    /**
     * Result of bindService, so onStop can unbind even when the connection callback has not yet
     * arrived and serviceBound is still false.
     */
    boolean bindRequested = false;
    /**
     * Assigned in onServiceConnected and not cleared in onStop, so serviceBound, not a null check,
     * tells whether it is live.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Reused by every navigation handler; each one overwrites it with a fresh Intent before
     * starting an activity.
     */
    Intent launchIntent;
    /**
     * Local mirror of service.isPlaying(). The play/pause click flips it at once, each timer tick
     * corrects it and the icon if the service disagrees, and it decides whether the seek bar and
     * clocks advance.
     */
    boolean isPlaying = false;
    /**
     * Cycles 0, 1, 2 on each click and is pushed to the service; the timer overwrites it from
     * getRepeatMode so the icon follows changes made elsewhere.
     */
    int repeatMode = 0;
    /**
     * Cached like repeatMode, so the timer swaps the shuffle icon only when the service's value
     * actually differs.
     */
    boolean shuffleOn = false;
    /**
     * Starts false, so an equalizer already enabled in the service gets its highlighted icon on
     * the first tick after binding.
     */
    boolean eqOn = false;
    boolean isLocalTrack = false;
    /**
     * Starts at -1, so the first tick after binding redraws the track unless the service also
     * reports -1 with the same URI.
     */
    long currentSongId = -1;
    /**
     * Both start empty, so the first tick after binding fills the queue label; the album is
     * compared too, so the label is rebuilt when only the album changes.
     */
    String queueName = "";
    String albumName = "";
    int userType = 0;
    int appStartCount = 0;
    int spareCounter = 0;
    SharedPreferences themePrefs;
    /**
     * Read once in onCreate for keepscreenon, usertype and appstartcount; 0 as the mode argument
     * is MODE_PRIVATE.
     */
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    /**
     * Unframed art of the current track, kept for the blur step. It is null when no art could be
     * loaded, which makes the backdrop fall back to the default drawable.
     */
    Bitmap albumBitmap;
    /**
     * Cleared on every track change and set once the blur for that track has started, so each
     * track is blurred at most once until the next change.
     */
    boolean bitmapProcessed = false;
    /**
     * A new worker and a new Handler are made on each blur. The Handler binds to the calling
     * thread, which is the main thread, since blurBackground is only called from the timer's
     * posted runnable.
     */
    Thread blurThread;
    Handler backgroundHandler;
    /**
     * Counts timer ticks 1, 2, 0 and round again; the blur can only start on a tick where it has
     * reached 2.
     */
    int blurTick = 0;
    boolean keepScreenOn = false;
    /**
     * X of the last press and release on the album art; a release more than swipeThreshold (150
     * px) from the press counts as a swipe.
     */
    float touchDownX = 0;
    float touchUpX = 0;
    final int swipeThreshold = 150;
    /**
     * The Timer thread fires updateTask every 100 ms; the task only posts to uiHandler, so all
     * view work happens on the main thread.
     */
    Timer updateTimer;
    Handler uiHandler;
    TimerTask updateTask;
    int[] artResIds = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};

    /**
     * Puts the art on the bundled frame image, scaled to the art's size plus a border of 1/24 of
     * each side. For example, 480×360 art gets 20 px and 15 px borders on a 520×390 frame, with
     * the art drawn at (20, 15). Any exception returns the art unframed.
     */
    public Bitmap frameBitmap(Bitmap bitmap) {
        try {
            // Integer division, so art narrower or shorter than 24 px gets no border on that axis.
            int borderW = bitmap.getWidth() / 24;
            int borderH = bitmap.getHeight() / 24;
            Bitmap frame = BitmapFactory.decodeResource(getResources(),
                    R.drawable.image_bk);
            frame = Bitmap.createScaledBitmap(frame,
                    bitmap.getWidth() + borderW * 2,
                    bitmap.getHeight() + borderH * 2, false);
            Canvas canvas = new Canvas(frame);
            canvas.drawBitmap(bitmap, borderW, borderH, null);
            return frame;
        } catch (Exception e) {
            return bitmap;
        }
    }

    /**
     * Builds the artist and album line under the title, with two spaces on either side of the
     * bullet.
     */
    public String joinWithBullet(String head, String tail) {
        return head + "  •  " + tail;
    }

    /**
     * Opens a text-input dialog and, on OK, asks the service to create a playlist with that name
     * holding just songId. An empty name or an unbound service closes the dialog without creating
     * anything.
     */
    public void showCreatePlaylistDialog(long songId) {
        try {
            // createPlaylist takes a list, so the single id is wrapped; final so the click
            // listener can read it.
            final ArrayList<Long> songIds = new ArrayList<Long>();
            songIds.add(songId);
            AlertDialog.Builder dialog = new AlertDialog.Builder(PlayerActivity.this);
            final EditText input = new EditText(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(params);
            dialog.setTitle(getResources().getString(R.string.create_playlist));
            dialog.setView(input);
            dialog.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            String name = input.getText().toString();
                            if (serviceBound && !name.equals("")) {
                                service.createPlaylist(songIds, name);
                            }
                            dlg.cancel();
                        }
                    });
            dialog.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.cancel();
                        }
                    });
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * index is a position in service.getPlaylists(), the same number showAddToMenu used as the
     * menu item id. The playlist's own id is looked up from that position, so the list must keep
     * its order between building the menu and the click.
     */
    public void addSongToPlaylist(long songId, int index) {
        try {
            if (serviceBound) {
                service.addToPlaylist(songId, ((Playlist) service.getPlaylists().get(index)).getId());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inflates popupmenu7, which supplies the create-playlist entry, then appends one Add to
     * <name> item per playlist whose item id is its list index and whose order is index + 1. A
     * click on makeplaylist opens the name dialog; any other id is treated as a playlist index.
     */
    public void showAddToMenu(final long songId, View anchorView) {
        try {
            PopupMenu popup = new PopupMenu(this, anchorView);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.popupmenu7, popup.getMenu());
            // A failure while listing playlists is caught here, so the menu still appears with
            // only its inflated entries.
            try {
                if (serviceBound) {
                    for (int i = 0; i < service.getPlaylists().size(); i++) {
                        popup.getMenu().add(1, i, i + 1,
                                getResources().getString(R.string.add_to)
                                        + " " + ((Playlist) service.getPlaylists().get(i)).getName());
                    }
                }
            } catch (Exception e) {
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.makeplaylist) {
                            showCreatePlaylistDialog(songId);
                        } else {
                            addSongToPlaylist(songId, item.getItemId());
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Blurs the art off the main thread and uses it behind the whole screen. run downscales the
     * source by scale, stack-blurs it with the given radius, and posts the bitmap back through
     * backgroundHandler. The posted code sets it as backImage's background and saves it as tmp.png
     * under /.poweraudio on external storage for onResume. If the source is null or scaling fails,
     * null is posted and the default backgroundimage is shown and saved instead; a failure inside
     * the blur posts the downscaled copy unblurred.
     */
    public void blurBackground(Bitmap artwork, float scaleFactor, int blurRadius) {
        // Created here on the main thread, so the worker's post lands where views may be touched.
        backgroundHandler = new Handler();
        blurThread = new BlurThread(artwork, scaleFactor, blurRadius) {
            @Override
            public void run() {
                Bitmap result = null;
                if (source != null) {
                    try {
                        // Dividing by scale cuts the work: with a scale of 16, 512×512 art becomes
                        // 32×32, 1/256 of the pixels to blur.
                        int scaledW = Math.round(source.getWidth() / scale);
                        int scaledH = Math.round(source.getHeight() / scale);
                        source = Bitmap.createScaledBitmap(source, scaledW, scaledH, false);
                        // copy with true gives a mutable bitmap, which setPixels at the end
                        // requires.
                        result = source.copy(source.getConfig(), true);
                    } catch (Exception e) {
                    }
                    // Stack blur of the downscaled copy, rows first and then columns
                    try {
                        int w = result.getWidth();
                        int h = result.getHeight();
                        // Pixels are packed ARGB ints in row-major order, w per row.
                        int[] pixels = new int[w * h];
                        result.getPixels(pixels, 0, w, 0, 0, w, h);
                        int lastX = w - 1;
                        int lastY = h - 1;
                        // Span of pixels feeding one output pixel: radius on each side plus the
                        // centre, so 33 for radius 16.
                        int windowSize = radius + radius + 1;
                        // Hold the horizontally blurred channels, which the vertical pass then
                        // reads.
                        int[] rSum = new int[w * h];
                        int[] gSum = new int[w * h];
                        int[] bSum = new int[w * h];
                        int[] aSum = new int[w * h];
                        // Caches the clamped index of the pixel entering the window, per column in
                        // the first pass and per row in the second; it is filled on the first row
                        // or column and reused after that.
                        int[] tmpIdx = new int[Math.max(w, h)];
                        // divOut is (radius + 1)², the sum of the triangle weights radius + 1 −
                        // |k| across the window, so dvTable[s] = s / divOut turns a weighted sum
                        // into an average by lookup. For radius 16, divOut is 289 and the table
                        // has 73,984 entries, above the largest possible sum 255 × 289 = 73,695.
                        int divIn = (windowSize + 1) >> 1;
                        int divOut = divIn * divIn;
                        int[] dvTable = new int[divOut * 256];
                        for (int i = 0; i < dvTable.length; i++) {
                            dvTable[i] = i / divOut;
                        }
                        // Ring buffer of the window's pixels as r, g, b, a. head marks the centre
                        // slot, and the slot radius positions behind it holds the oldest pixel,
                        // which is overwritten by the newest on each step.
                        int[][] buffer = new int[windowSize][4];
                        // Weight of the centre pixel; each step away from the centre loses 1, down
                        // to 1 at the window edges.
                        int center = radius + 1;
                        // offset is the output pixel being written and runs through the whole
                        // image once; rowStart is the first pixel of the current row.
                        int offset = 0;
                        int rowStart = 0;
                        // Horizontal pass
                        for (int row = 0; row < h; row++) {
                            // total is the weighted sum for the current centre; out sums the
                            // centre and the pixels left of it, in the pixels right of it. Sliding
                            // one step subtracts out and adds in, which lowers every left weight
                            // by 1 and raises every right weight by 1.
                            int totalR = 0;
                            int totalG = 0;
                            int totalB = 0;
                            int totalA = 0;
                            int outR = 0;
                            int outG = 0;
                            int outB = 0;
                            int outA = 0;
                            int inR = 0;
                            int inG = 0;
                            int inB = 0;
                            int inA = 0;
                            for (int slot = -radius; slot <= radius; slot++) {
                                // Positions left of 0 or past lastX repeat the edge pixel, padding
                                // the row with copies of its first and last pixels.
                                int px = pixels[offset + Math.min(lastX, Math.max(slot, 0))];
                                int[] cell = buffer[radius + slot];
                                // Unpacks red, green and blue; alpha is shifted first and masked
                                // afterwards because >> keeps the sign bit.
                                cell[0] = (px & 0xFF0000) >> 16;
                                cell[1] = (px & 0xFF00) >> 8;
                                cell[2] = (px & 0xFF);
                                cell[3] = (px >> 24) & 0xFF;
                                int weight = center - Math.abs(slot);
                                totalR += cell[0] * weight;
                                totalG += cell[1] * weight;
                                totalB += cell[2] * weight;
                                totalA += cell[3] * weight;
                                // Slots right of centre go into in, the centre and slots left of
                                // it into out.
                                if (slot > 0) {
                                    inR += cell[0];
                                    inG += cell[1];
                                    inB += cell[2];
                                    inA += cell[3];
                                } else {
                                    outR += cell[0];
                                    outG += cell[1];
                                    outB += cell[2];
                                    outA += cell[3];
                                }
                            }
                            // head starts at the centre slot of the freshly filled buffer.
                            int head = radius;
                            for (int col = 0; col < w; col++) {
                                // Store the average for column col before sliding the window one
                                // pixel right.
                                rSum[offset] = dvTable[totalR];
                                gSum[offset] = dvTable[totalG];
                                bSum[offset] = dvTable[totalB];
                                aSum[offset] = dvTable[totalA];
                                // Subtracting out drops every left-hand weight by one, so the
                                // leftmost pixel's weight reaches 0; its own value leaves out just
                                // below.
                                totalR -= outR;
                                totalG -= outG;
                                totalB -= outB;
                                totalA -= outA;
                                int removeIdx = (head - radius + windowSize) % windowSize;
                                int[] outCell = buffer[removeIdx];
                                outR -= outCell[0];
                                outG -= outCell[1];
                                outB -= outCell[2];
                                outA -= outCell[3];
                                // The entering index for column col is col + radius + 1 clamped to
                                // lastX. It is the same in every row, so it is computed only on
                                // row 0.
                                if (row == 0) {
                                    tmpIdx[col] = Math.min(radius + col + 1, lastX);
                                }
                                // For radius 16 and column 10 of a 32-wide image, the entering x
                                // is min(27, 31) = 27.
                                int idx = pixels[rowStart + tmpIdx[col]];
                                outCell[0] = (idx & 0xFF0000) >> 16;
                                outCell[1] = (idx & 0xFF00) >> 8;
                                outCell[2] = (idx & 0xFF);
                                outCell[3] = (idx >> 24) & 0xFF;
                                inR += outCell[0];
                                inG += outCell[1];
                                inB += outCell[2];
                                inA += outCell[3];
                                // Adding in raises each right-hand weight by one, and gives the
                                // new pixel weight 1 at the far right.
                                totalR += inR;
                                totalG += inG;
                                totalB += inB;
                                totalA += inA;
                                // Advance the centre. The pixel now at the centre moves from the
                                // right-hand sum to the left-hand one, so the split stays
                                // centre-and-left against right.
                                head = (head + 1) % windowSize;
                                int[] headCell = buffer[head % windowSize];
                                outR += headCell[0];
                                outG += headCell[1];
                                outB += headCell[2];
                                outA += headCell[3];
                                inR -= headCell[0];
                                inG -= headCell[1];
                                inB -= headCell[2];
                                inA -= headCell[3];
                                offset++;
                            }
                            rowStart += w;
                        }
                        // Vertical pass
                        for (int col = 0; col < w; col++) {
                            // Same sliding sums as the first pass, now down each column over the
                            // horizontally blurred values; the two 1-D passes together give the
                            // 2-D blur.
                            int totalR = 0;
                            int totalG = 0;
                            int totalB = 0;
                            int totalA = 0;
                            int outR = 0;
                            int outG = 0;
                            int outB = 0;
                            int outA = 0;
                            int inR = 0;
                            int inG = 0;
                            int inB = 0;
                            int inA = 0;
                            // rowLimit is the index offset of the row feeding each slot. It starts
                            // radius rows above the image, and max(0, …) maps rows above the top
                            // to row 0, padding the top edge.
                            int rowLimit = -radius * w;
                            for (int slot = -radius; slot <= radius; slot++) {
                                int idx = Math.max(0, rowLimit) + col;
                                int[] cell = buffer[radius + slot];
                                cell[0] = rSum[idx];
                                cell[1] = gSum[idx];
                                cell[2] = bSum[idx];
                                cell[3] = aSum[idx];
                                int weight = center - Math.abs(slot);
                                totalR += rSum[idx] * weight;
                                totalG += gSum[idx] * weight;
                                totalB += bSum[idx] * weight;
                                totalA += aSum[idx] * weight;
                                if (slot > 0) {
                                    inR += cell[0];
                                    inG += cell[1];
                                    inB += cell[2];
                                    inA += cell[3];
                                } else {
                                    outR += cell[0];
                                    outG += cell[1];
                                    outB += cell[2];
                                    outA += cell[3];
                                }
                                if (slot < lastY) {
                                    rowLimit += w;
                                }
                            }
                            int head = radius;
                            int outIdx = col;
                            for (int row = 0; row < h; row++) {
                                // Packs the final averages back as ARGB at the same position; the
                                // source pixel is no longer needed, since this pass reads only the
                                // channel arrays.
                                pixels[outIdx] = (dvTable[totalA] << 24) |
                                        (dvTable[totalR] << 16) |
                                        (dvTable[totalG] << 8) |
                                        dvTable[totalB];
                                totalR -= outR;
                                totalG -= outG;
                                totalB -= outB;
                                totalA -= outA;
                                int removeIdx = (head - radius + windowSize) % windowSize;
                                int[] outCell = buffer[removeIdx];
                                outR -= outCell[0];
                                outG -= outCell[1];
                                outB -= outCell[2];
                                outA -= outCell[3];
                                // Index of the row entering the window, row + radius + 1 clamped
                                // to lastY and multiplied by w; computed in column 0 and reused
                                // for every column.
                                if (col == 0) {
                                    tmpIdx[row] = Math.min(row + center, lastY) * w;
                                }
                                int idx = tmpIdx[row] + col;
                                outCell[0] = rSum[idx];
                                outCell[1] = gSum[idx];
                                outCell[2] = bSum[idx];
                                outCell[3] = aSum[idx];
                                inR += outCell[0];
                                inG += outCell[1];
                                inB += outCell[2];
                                inA += outCell[3];
                                totalR += inR;
                                totalG += inG;
                                totalB += inB;
                                totalA += inA;
                                head = (head + 1) % windowSize;
                                int[] headCell = buffer[head];
                                outR += headCell[0];
                                outG += headCell[1];
                                outB += headCell[2];
                                outA += headCell[3];
                                inR -= headCell[0];
                                inG -= headCell[1];
                                inB -= headCell[2];
                                inA -= headCell[3];
                                // Step one row down in the same column.
                                outIdx += w;
                            }
                        }
                        // Writes the blurred pixels into the mutable copy; if anything above
                        // threw, this line is skipped and the downscaled copy is posted as it is.
                        result.setPixels(pixels, 0, w, 0, 0, w, h);
                    } catch (Exception e) {
                    }
                }
                // Hands the result to the main thread, where it becomes the full-screen backdrop
                // and the cached copy.
                backgroundHandler.post(new ArtworkRunnable(result) {
                    @Override
                    public void run() {
                        try {
                            if (bitmap != null) {
                                // The small blurred bitmap is stretched over backImage as its
                                // background.
                                backImage.setBackground(new BitmapDrawable(bitmap));
                            } else {
                                backImage.setBackground(getResources().getDrawable(
                                        R.drawable.backgroundimage));
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // mkdirs returns false without throwing when the folder already
                            // exists; it runs first so the cache file below can be created.
                            new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio").mkdirs();
                        } catch (Exception e) {
                        }
                        try {
                            // Overwrites the same tmp.png on every blur; onResume reads it to show
                            // the last backdrop before a new blur finishes.
                            File cacheFile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio", "tmp.png");
                            OutputStream stream = new FileOutputStream(cacheFile);
                            Bitmap toSave;
                            if (bitmap != null) {
                                toSave = bitmap;
                            } else {
                                toSave = BitmapFactory.decodeResource(
                                        getResources(), R.drawable.backgroundimage);
                            }
                            // PNG is lossless, so the quality argument 100 does not change the
                            // output.
                            toSave.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            stream.flush();
                            stream.close();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // Starts the worker; blurBackground returns at once and the backdrop changes later.
        blurThread.start();
    }

    public void addToFav(View view) {
        try {
            if (serviceBound) {
                if (currentUri.toString().equals("one://one")) {
                    if (service.isFavorite(currentSongId)) {
                        service.removeFavorite(currentSongId);
                    } else {
                        service.addFavorite(currentSongId);
                    }
                }
                updateFavIcon();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the add-to-playlist popup anchored to the tapped view for the song currently shown.
     */
    public void addToPlaylist(View view) {
        showAddToMenu(currentSongId, view);
    }

    /**
     * Closes the player; the refresh timer is cancelled in onDestroy.
     */
    public void backClicked(View view) {
        finish();
    }

    /**
     * Opens the current album's song list, passing the service's album id as albumid.
     * REORDER_TO_FRONT brings an existing AlbumSongs instance in the task forward instead of
     * stacking a new one.
     */
    public void goToAlbum(View view) {
        try {
            launchIntent = new Intent(getApplicationContext(), AlbumSongs.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            launchIntent.putExtra("albumid", service.getAlbumId());
            startActivity(launchIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Opens Albums with intentextra set to artist and the service's current artist name under
     * artist.
     */
    public void goToArtist(View view) {
        try {
            launchIntent = new Intent(getApplicationContext(), Albums.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            launchIntent.putExtra("intentextra", "artist");
            launchIntent.putExtra("artist", service.getArtist());
            startActivity(launchIntent);
        } catch (Exception e) {
        }
    }

    public void goToFolder(View view) {
        try {
            String path = "";
            if (currentUri.toString().equals("one://one")) {
                path = service.getSongById(currentSongId).getPath();
            } else if (currentUri.getScheme().equals("file")) {
                path = currentUri.getPath();
            } else {
                path = service.getSongById(currentSongId).getPath();
            }
            File folder = new File(path);
            String folderPath = folder.getParent();
            launchIntent = new Intent(getApplicationContext(), FolderSongs.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            launchIntent.putExtra("folderpath", folderPath);
            startActivity(launchIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Asks before cancelling a running timer; with none running it goes straight to the input. The
     * remaining time is shown in whole minutes, truncated, so 150,000 ms shows as 2.
     */
    public void confirmSleepTimer() {
        try {
            if (serviceBound) {
                if (service.getSleepTimer() != 0) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(PlayerActivity.this);
                    dialog.setTitle(getResources().getString(R.string.timer_already_set));
                    dialog.setMessage(getResources().getString(R.string.timer_is_running_for)
                            + " " + Long.toString(service.getSleepTimer() / 60000)
                            + " " + getResources().getString(R.string.minutes)
                            + ", " + getResources().getString(R.string.do_you_want_to_cancel_timer));
                    dialog.setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    // Clears the timer before offering a new one, so cancelling
                                    // the input dialog afterwards leaves no timer running.
                                    service.setSleepTimer(0);
                                    showSleepTimerInput();
                                    dlg.cancel();
                                }
                            });
                    dialog.setNegativeButton(getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    dlg.cancel();
                                }
                            });
                    dialog.show();
                } else {
                    showSleepTimerInput();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a whole number of minutes and sets the service's sleep timer in milliseconds: 45
     * sets 2,700,000 ms. 0 or 700 only shows the 1–600 toast; text that does not parse, such as an
     * empty field, closes the dialog with nothing set and no toast.
     */
    public void showSleepTimerInput() {
        try {
            final EditText input = new EditText(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(params);
            try {
                // Number-only input without the signed flag, so a minus sign cannot be typed.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } catch (Exception e) {
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(PlayerActivity.this);
            dialog.setTitle(getResources().getString(R.string.sleep_timer_2));
            dialog.setView(input);
            dialog.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            long minutes = 0;
                            try {
                                minutes = Long.parseLong(input.getText().toString());
                                // Out-of-range values are reported here but carry on; the check
                                // below is what keeps them from being set.
                                if (minutes < 1 || minutes > 600) {
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.enter_between_1_600_minutes),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                            }
                            if (minutes > 0 && minutes <= 600) {
                                // The value is dropped if the service was unbound while the dialog
                                // was open.
                                if (serviceBound) {
                                    service.setSleepTimer(minutes * 60000);
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.music_will_stop_after)
                                                    + " " + Long.toString(minutes)
                                                    + " " + getResources().getString(R.string.minutes),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            dlg.cancel();
                        }
                    });
            dialog.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.cancel();
                        }
                    });
            dialog.show();
        } catch (Exception e) {
        }
    }

    public void updateFavIcon() {
        try {
            if (currentUri.toString().equals("one://one") && service.isFavorite(currentSongId)) {
                favButton.setImageResource(R.drawable.fav_selector2);
            } else {
                favButton.setImageResource(R.drawable.fav_selector);
            }
        } catch (Exception e) {
        }
    }

    public void updateFavVisibility() {
        try {
            if (!currentUri.toString().equals("one://one")) {
                favButton.setVisibility(View.GONE);
                addToPlayButton.setVisibility(View.GONE);
            } else {
                favButton.setVisibility(View.VISIBLE);
                addToPlayButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    public void onResumeUpdate() {
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    /**
     * Inflates the layout, reads settings, wires every control to the service and starts the 100
     * ms refresh timer. Nothing here calls the service directly; handlers reach it later, once
     * onStart's binding completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        try {
            currentUri = Uri.parse("one://one");
        } catch (Exception e) {
        }
        rootLayout = (LinearLayout) findViewById(R.id.root);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        backImage = (ImageView) findViewById(R.id.back_img);
        favButton = (ImageView) findViewById(R.id.fav_button);
        addToPlayButton = (ImageView) findViewById(R.id.add_to_play__button);
        try {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", 0);
        } catch (Exception e) {
        }
        try {
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", 0);
            settingsEditor = settingsPrefs.edit();
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
            userType = settingsPrefs.getInt("usertype", 0);
            appStartCount = settingsPrefs.getInt("appstartcount", 0);
        } catch (Exception e) {
        }
        try {
            // FLAG_KEEP_SCREEN_ON applies only while this window is visible; it is read once here,
            // so a changed setting takes effect the next time the activity is created.
            if (keepScreenOn) {
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }
        prevButton = (ImageView) findViewById(R.id.prev);
        playPauseButton = (ImageView) findViewById(R.id.playpause);
        nextButton = (ImageView) findViewById(R.id.next);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        service.previous();
                    }
                } catch (Exception e) {
                }
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the icon and local flag before the service call so the button reacts at
                // once; the next timer tick resyncs both from service.isPlaying() if they
                // disagree.
                try {
                    if (serviceBound) {
                        if (isPlaying) {
                            isPlaying = false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pause();
                        } else {
                            isPlaying = true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            service.play();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        service.playNext();
                    }
                } catch (Exception e) {
                }
            }
        });
        repeatButton = (ImageView) findViewById(R.id.repeat);
        shuffleButton = (ImageView) findViewById(R.id.shuffle);
        eqButton = (ImageView) findViewById(R.id.eq);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        // Modes advance 0 → 1 → 2 → 0, each with its own icon; the new mode is
                        // sent to the service after the icon changes.
                        if (repeatMode == 0) {
                            repeatMode = 1;
                            repeatButton.setImageResource(R.drawable.repeatselector2);
                        } else if (repeatMode == 1) {
                            repeatMode = 2;
                            repeatButton.setImageResource(R.drawable.repeatselector3);
                        } else if (repeatMode == 2) {
                            repeatMode = 0;
                            repeatButton.setImageResource(R.drawable.repeatselector);
                        }
                        service.setRepeatMode(repeatMode);
                    }
                } catch (Exception e) {
                }
            }
        });
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBound) {
                        // Toggles and pushes the new value; the timer later compares shuffleOn
                        // with isShuffle, so a change made elsewhere also reaches the icon.
                        if (shuffleOn) {
                            shuffleOn = false;
                            shuffleButton.setImageResource(R.drawable.shuffleselector);
                            service.setShuffle(false);
                        } else {
                            shuffleOn = true;
                            shuffleButton.setImageResource(R.drawable.shuffleselector2);
                            service.setShuffle(true);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        eqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Type 2 opens the system equalizer instead of the built-in one
                    if (service.getEqualizerType() == 2) {
                        launchIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                        try {
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        } catch (Exception e) {
                        }
                        PackageManager mgr = getPackageManager();
                        // resolveActivity returns null when no installed app handles the
                        // effect-panel intent; startActivity would then throw
                        // ActivityNotFoundException, so a toast is shown instead.
                        if (launchIntent.resolveActivity(mgr) == null) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.system_equalizer_not_found),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        startActivity(launchIntent);
                    } else {
                        launchIntent = new Intent(getApplicationContext(), Equalizer.class);
                        try {
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        } catch (Exception e) {
                        }
                        startActivity(launchIntent);
                    }
                } catch (Exception e) {
                }
            }
        });
        // A long press on the favorite button opens the Favorites list; returning false leaves the
        // event unconsumed.
        favButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    launchIntent = new Intent(getApplicationContext(), Favorites.class);
                    try {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    } catch (Exception e) {
                    }
                    startActivity(launchIntent);
                } catch (Exception e) {
                }
                return false;
            }
        });
        dotsButton = (ImageView) findViewById(R.id.dots);
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Removes search from the inflated menu before it is shown; the entries acted
                    // on are sleep timer, equalizer and settings.
                    PopupMenu popup = new PopupMenu(PlayerActivity.this, v);
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.popupmenu16, popup.getMenu());
                    try {
                        popup.getMenu().removeItem(R.id.search);
                    } catch (Exception e) {
                    }
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.sleeptimer) {
                                    confirmSleepTimer();
                                } else if (item.getItemId() == R.id.equalizer) {
                                    // Same equalizer choice as eqButton: type 2 opens the system
                                    // panel if one resolves, otherwise the built-in Equalizer.
                                    if (service.getEqualizerType() == 2) {
                                        launchIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                        try {
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e) {
                                        }
                                        PackageManager mgr = getPackageManager();
                                        ResolveInfo info = launchIntent.resolveActivity(mgr) == null ? null : mgr.resolveActivity(launchIntent, 0);
                                        if (launchIntent.resolveActivity(mgr) == null) {
                                            Toast.makeText(getApplicationContext(),
                                                    getResources().getString(R.string.system_equalizer_not_found),
                                                    Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                        startActivity(launchIntent);
                                    } else {
                                        launchIntent = new Intent(getApplicationContext(), Equalizer.class);
                                        try {
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        } catch (Exception e) {
                                        }
                                        startActivity(launchIntent);
                                    }
                                } else if (item.getItemId() == R.id.settings) {
                                    launchIntent = new Intent(getApplicationContext(), Settings.class);
                                    try {
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    } catch (Exception e) {
                                    }
                                    startActivity(launchIntent);
                                }
                            } catch (Exception e) {
                            }
                            return false;
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
        artistNameView = (TextView) findViewById(R.id.artistname);
        songNameView = (TextView) findViewById(R.id.songname);
        albumArtView = (ImageView) findViewById(R.id.albumart);
        sleepTimerIcon = (ImageView) findViewById(R.id.sleeptimer);
        playingQueueView = (TextView) findViewById(R.id.playingqueue);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        elapsedTimeView = (TextView) findViewById(R.id.elapsedtime);
        totalTimeView = (TextView) findViewById(R.id.totaltime);
        try {
            // Selected state lets long title and artist lines scroll as a marquee, where the
            // layout sets ellipsize to marquee.
            songNameView.setSelected(true);
            artistNameView.setSelected(true);
        } catch (Exception e) {
        }
        // Horizontal swipe on the album art skips back or forward
        albumArtView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchUpX = event.getX();
                        float diff = touchUpX - touchDownX;
                        // diff > 150, the finger moving right, plays the previous track; diff <
                        // −150, moving left, plays the next; shorter moves do nothing.
                        if (diff > swipeThreshold) {
                            service.playPrevious();
                        } else if (diff < -swipeThreshold) {
                            service.playNext();
                        }
                        break;
                }
                return false;
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Progress runs 0–1000, each step a thousandth of the duration: on a 200,000
                    // ms track, progress 250 seeks to 50,000 ms. Only user drags seek, since
                    // setProgress from the timer arrives with fromUser false.
                    if (serviceBound && fromUser && isPlaying) {
                        long position = (service.getDuration() * progress / 1000);
                        service.seekTo((int) position);
                    } else if (serviceBound && fromUser && !isPlaying) {
                        long position = (service.getDuration() * progress / 1000);
                        service.seekTo((int) position);
                        // While paused the timer does not refresh the clock, so the elapsed time
                        // is drawn here: (200,000 / 1000) × 250 / 1000 = 50 s, shown as 0:50.
                        position = (service.getDuration() / 1000) * progress / 1000;
                        long minutes = position / 60;
                        long seconds = position % 60;
                        String timeText = "";
                        // Seconds under 10 get a leading zero, so 65 s reads 1:05.
                        if (seconds < 10) {
                            timeText = Long.toString(minutes) + ":0" + Long.toString(seconds);
                        } else {
                            timeText = Long.toString(minutes) + ":" + Long.toString(seconds);
                        }
                        elapsedTimeView.setText(timeText);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updateTimer = new Timer();
        uiHandler = new Handler();
        updateTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks before binding or after onStop skip all of the work below, so the
                        // service is not called then.
                        if (serviceBound) {
                            try {
                                // blurTick steps 1, 2, 0 and round again, so the blur check below
                                // passes once every three ticks, about every 300 ms.
                                if (blurTick >= 2) {
                                    blurTick = 0;
                                } else {
                                    blurTick++;
                                }
                                // This check runs before the track-change block below, so a new
                                // track's blur starts on a later tick, after albumBitmap has been
                                // replaced. The art is downscaled by 16 and blurred with radius
                                // 16.
                                if (!bitmapProcessed && blurTick == 2) {
                                    blurBackground(albumBitmap, 16, 16);
                                    bitmapProcessed = true;
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // Resyncs the flag and icon with the service, covering play-state
                                // changes not made through this screen's button.
                                if (isPlaying != service.isPlaying()) {
                                    isPlaying = service.isPlaying();
                                    if (isPlaying) {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // Rebuilds the queue label when the queue name, track URI or album
                                // differs from what was last shown. currentUri is still the
                                // previous value here, since it is only updated in the next block.
                                if (!queueName.equals(service.getQueueName())
                                        || !currentUri.toString().equals(service.getUri().toString())
                                        || !albumName.equals(service.getAlbum())) {
                                    queueName = service.getQueueName();
                                    albumName = service.getAlbum();
                                    if (!service.getUri().toString().equals("one://one")) {
                                        playingQueueView.setText(getResources().getString(R.string.playing_queue) + " : " + getResources().getString(R.string.file));
                                    } else if (queueName.endsWith(" (" + getString(R.string.folder) + ")")) {
                                        int length = getString(R.string.folder).length();
                                        int length2 = length + 3;
                                        File folder = new File(queueName.substring(0, queueName.length() - length2));
                                        String folderName = folder.getName();
                                        playingQueueView.setText(getResources().getString(R.string.playing_queue) + " : " + folderName + " (" + getResources().getString(R.string.folder) + ")");
                                    } else {
                                        playingQueueView.setText(getResources().getString(R.string.playing_queue) + " : " + queueName);
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // A new song id or URI means a new track: clear bitmapProcessed so
                                // the backdrop is redone, then refresh the text, favorite state
                                // and art.
                                if (currentSongId != service.getSongId()
                                        || !currentUri.toString().equals(service.getUri().toString())) {
                                    bitmapProcessed = false;
                                    currentSongId = service.getSongId();
                                    currentUri = service.getUri();
                                    isLocalTrack = service.isLocalTrack();
                                    artistNameView.setText(joinWithBullet(
                                            service.getArtist(), service.getAlbum()));
                                    songNameView.setText(service.getTitle());
                                    updateFavIcon();
                                    updateFavVisibility();
                                    if (!currentUri.toString().equals("one://one")) {
                                        // Content URIs get art from MediaStore's album-art table,
                                        // keyed by the album id the service reports for the URI.
                                        if (currentUri.getScheme().equals("content")) {
                                            Uri artUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver resolver = getContentResolver();
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // inSampleSize 1 decodes the art at full resolution.
                                            options.inSampleSize = 1;
                                            artUri = ContentUris.withAppendedId(artUri, service.getUriAlbumId());
                                            try {
                                                InputStream stream = resolver.openInputStream(artUri);
                                                // If the stream cannot be opened, albumBitmap is
                                                // null, so the placeholder albumart4 is shown and
                                                // the backdrop later falls back to the default.
                                                albumBitmap = BitmapFactory.decodeStream(stream, null, options);
                                                stream.close();
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap != null) {
                                                // The framed copy is displayed; albumBitmap itself
                                                // stays unframed for the blur.
                                                albumArtView.setImageBitmap(frameBitmap(albumBitmap));
                                            } else {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart4));
                                            }
                                        } else if (currentUri.getScheme().equals("file")) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 1;
                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                            try {
                                                // File URIs read the picture embedded in the audio
                                                // file's own tags.
                                                retriever.setDataSource(currentUri.getPath());
                                            } catch (Exception e) {
                                            }
                                            byte[] artBytes = retriever.getEmbeddedPicture();
                                            try {
                                                retriever.release();
                                            } catch (Exception e) {
                                            }
                                            try {
                                                // With no embedded picture artBytes is null, the
                                                // decode throws, and albumBitmap becomes null,
                                                // giving the placeholder.
                                                albumBitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
                                            } catch (Exception e) {
                                                albumBitmap = null;
                                            }
                                            if (albumBitmap != null) {
                                                albumArtView.setImageBitmap(frameBitmap(albumBitmap));
                                            } else {
                                                albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart4));
                                            }
                                        } else {
                                            // Other schemes get no art, so the placeholder is
                                            // shown and the backdrop uses the default image.
                                            albumBitmap = null;
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart4));
                                        }
                                    } else {
                                        Uri artUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver resolver = getContentResolver();
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;
                                        artUri = ContentUris.withAppendedId(artUri, service.getAlbumId());
                                        try {
                                            InputStream stream = resolver.openInputStream(artUri);
                                            albumBitmap = BitmapFactory.decodeStream(stream, null, options);
                                            stream.close();
                                        } catch (Exception e) {
                                            albumBitmap = null;
                                        }
                                        if (albumBitmap != null) {
                                            albumArtView.setImageBitmap(frameBitmap(albumBitmap));
                                        } else {
                                            albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart4));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // Position and clocks advance only while playing; when paused they
                                // keep their last values or those drawn by the seek bar.
                                if (isPlaying) {
                                    if (service.getDuration() != 0) {
                                        // Thousandths of the duration, clamped to 0–1000: 30,000
                                        // ms into a 240,000 ms track gives 125. Skipped when the
                                        // duration is 0, which leaves no position to scale.
                                        int result = (int) (service.getCurrentPosition() * 1000 / service.getDuration());
                                        if (result < 0) {
                                            result = 0;
                                        } else if (result > 1000) {
                                            result = 1000;
                                        }
                                        seekBar.setProgress(result);
                                    }
                                    // Both clocks are rebuilt each tick as m:ss from whole
                                    // seconds, e.g. 125,400 ms becomes 125 s and then 2:05.
                                    long position = service.getCurrentPosition() / 1000;
                                    long minutes = position / 60;
                                    long seconds = position % 60;
                                    String timeText = "";
                                    if (seconds < 10) {
                                        timeText = Long.toString(minutes) + ":0" + Long.toString(seconds);
                                    } else {
                                        timeText = Long.toString(minutes) + ":" + Long.toString(seconds);
                                    }
                                    elapsedTimeView.setText(timeText);
                                    position = service.getDuration() / 1000;
                                    minutes = position / 60;
                                    seconds = position % 60;
                                    timeText = "";
                                    if (seconds < 10) {
                                        timeText = Long.toString(minutes) + ":0" + Long.toString(seconds);
                                    } else {
                                        timeText = Long.toString(minutes) + ":" + Long.toString(seconds);
                                    }
                                    totalTimeView.setText(timeText);
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // Repeat, shuffle and equalizer icons are swapped only when the
                                // service's value differs from the cached one, which also picks up
                                // changes made elsewhere.
                                if (repeatMode != service.getRepeatMode()) {
                                    repeatMode = service.getRepeatMode();
                                    if (repeatMode == 0) {
                                        repeatButton.setImageResource(R.drawable.repeatselector);
                                    } else if (repeatMode == 1) {
                                        repeatButton.setImageResource(R.drawable.repeatselector2);
                                    } else if (repeatMode == 2) {
                                        repeatButton.setImageResource(R.drawable.repeatselector3);
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                if (shuffleOn != service.isShuffle()) {
                                    shuffleOn = service.isShuffle();
                                    if (shuffleOn) {
                                        shuffleButton.setImageResource(R.drawable.shuffleselector2);
                                    } else {
                                        shuffleButton.setImageResource(R.drawable.shuffleselector);
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                if (eqOn != service.isEqualizerEnabled()) {
                                    eqOn = service.isEqualizerEnabled();
                                    if (eqOn) {
                                        eqButton.setImageResource(R.drawable.eqselector2);
                                    } else {
                                        eqButton.setImageResource(R.drawable.eqselector);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        };
        // First run at once, then every 100 ms until onDestroy cancels the timer; ticks before the
        // service binds do nothing.
        updateTimer.schedule(updateTask, 0, 100);
    }

    /**
     * Cancelling the timer stops further ticks; a runnable already posted to uiHandler can still
     * run once.
     */
    @Override
    public void onDestroy() {
        try {
            updateTimer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * overridePendingTransition(0, 0) suppresses the animation when leaving this screen, matching
     * the NO_ANIMATION flags on the intents it starts.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the last saved blurred backdrop straight away, so the default image does not flash
     * while a new blur is pending; a missing file leaves the background unchanged.
     */
    @Override
    public void onResume() {
        try {
            File cacheFile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/tmp.png");
            if (cacheFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                backImage.setBackground(new BitmapDrawable(bitmap));
            }
        } catch (Exception e) {
        }
        onResumeUpdate();
        super.onResume();
    }

    /**
     * Connection to MainService's local binder. On connect it seeds the seek bar and both clocks
     * from the saved position, since the timer advances them only while playing, and sets
     * serviceBound last, so guarded handlers and timer ticks use the service only after it is
     * assigned.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceIBinder) {
            try {
                // The cast holds only when the service runs in this process and returns its
                // LocalBinder.
                MainService.LocalBinder binder = (MainService.LocalBinder) serviceIBinder;
                service = binder.getService();
            } catch (Exception e) {
            }
            try {
                long position = service.getSavedPosition() / 1000;
                long duration = service.getDuration() / 1000;
                int progress = 0;
                if (service.getDuration() == 0) {
                    progress = 0;
                } else {
                    // Same 0–1000 scale as the timer, from getSavedPosition: 90,000 ms of a
                    // 180,000 ms track gives 500.
                    progress = (int) (service.getSavedPosition() * 1000 / service.getDuration());
                    if (progress < 0) {
                        progress = 0;
                    } else if (progress > 1000) {
                        progress = 1000;
                    }
                }
                seekBar.setProgress(progress);
                long minutes = position / 60;
                long seconds = position % 60;
                String timeText = "";
                if (seconds < 10) {
                    timeText = Long.toString(minutes) + ":0" + Long.toString(seconds);
                } else {
                    timeText = Long.toString(minutes) + ":" + Long.toString(seconds);
                }
                elapsedTimeView.setText(timeText);
                minutes = duration / 60;
                seconds = duration % 60;
                timeText = "";
                if (seconds < 10) {
                    timeText = Long.toString(minutes) + ":0" + Long.toString(seconds);
                } else {
                    timeText = Long.toString(minutes) + ":" + Long.toString(seconds);
                }
                totalTimeView.setText(timeText);
            } catch (Exception e) {
            }
            serviceBound = true;
        }

        // Called when the service's process is lost; clearing serviceBound stops the ticks and
        // guarded handlers from calling it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Starts the service before binding so it keeps running after onStop unbinds. On API 26 and up
     * startForegroundService is used, which obliges the service to call startForeground shortly
     * after. Binding is skipped if already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            if (!serviceBound) {
                // Records whether binding was accepted, for onStop.
                bindRequested = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        // Flags are cleared before unbinding so the timer stops calling the service at once;
        // onServiceDisconnected is not delivered for a deliberate unbind.
        try {
            if (serviceBound || bindRequested) {
                bindRequested = false;
                serviceBound = false;
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Opens the playing-queue screen, reusing an existing instance in the task if there is one.
     */
    public void openPlayingQueue(View view) {
        try {
            launchIntent = new Intent(getApplicationContext(), PlayingSongs.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(launchIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Opens search the same way, bringing an existing instance forward.
     */
    public void searchClicked(View view) {
        try {
            launchIntent = new Intent(getApplicationContext(), SearchActivity.class);
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(launchIntent);
        } catch (Exception e) {
        }
    }

    public void shareSong(View view) {
        try {
            long id = currentSongId;
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent,
                    getResources().getString(R.string.share_song)));
        } catch (Exception e) {
        }
    }
}
