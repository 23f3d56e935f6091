/*
 * Robolectric tests of the player screen and the screens it opens (settings, lyrics, visualizer).
 * writeSongs puts three tagged 40-second MP3s in a temporary folder; openPlayer launches the main
 * screen over them, taps a song on the songs page, opens the player from the bottom bar and
 * returns it. Tests then press the player's buttons, swipe its art or waveform, or pick items from
 * its Menu popup through click(), menu() and ok(), and check both the views' text and the state
 * App.service reports.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.frolo.waveformseekbar.WaveformSeekBar;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;

/**
 * Each test writes its own songs into a fresh folder and calls openPlayer, so no state carries
 * over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    /**
     * Three 40-second songs, listed on the main screen as One, Three, Two. One carries a 40x30
     * cover, Two embedded lyrics.
     */
    static File writeSongs(File root) throws Exception {
        // A 40x30 PNG that one.mp3 embeds as its cover; the loose file is removed at the end,
        // leaving only the MP3s in the folder.
        File art = new File(root, "cover.png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TestAudio.write(new File(root, "a/one.mp3"), 40000, "One", "Alpha", "First", "Rock", "2001", "1", art);
        TestAudio.write(new File(root, "a/two.mp3"), 40000, "Two", "Beta", "Second", "Rock", "2002", "1");
        TestAudio.write(new File(root, "a/three.mp3"), 40000, "Three", "Gamma", "Third", "Jazz", "2003", "1");
        art.delete();
        // Lyrics are added after the file is written: jaudiotagger reads the file, sets the LYRICS
        // field and commit writes the tag back.
        AudioFile two = AudioFileIO.read(new File(root, "a/two.mp3"));
        two.getTag().setField(FieldKey.LYRICS, "la la la");
        two.commit();
        return root;
    }

    /** From the start: taps the row-th song of the main screen's songs page and opens the player from the bottom bar. */
    static ActivityPlayer openPlayer(File root, int row) throws Exception {
        ActivityMain main = App.launch(writeSongs(root));
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Page 1 of the main ViewPager is the songs list; with titles One, Three, Two, row 0 is
        // One, row 1 Three, row 2 Two.
        AbsListView list = (AbsListView) ((ViewPagerAdapter) pager.getAdapter()).getPageView(1);
        list.getChildAt(row).performClick();
        main.findViewById(R.id.bottom).performClick();
        ActivityPlayer player = App.open(ActivityPlayer.class, shadowOf(main).getNextStartedActivity());
        App.idle(300);
        return player;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void swipe(View view, float fromX, float toX) {
        // Only a down and an up event, both with the same timestamp and y of 10; no move events
        // lie between, so the view sees just the two end points.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    /** Clicks the view of the screen whose text or content description is the label. */
    static void click(android.app.Activity activity, String label) {
        ArrayList<View> views = new ArrayList<>();
        // The search also matches content descriptions and substrings in any case, so the loop
        // keeps only a view whose description or TextView text equals the label exactly.
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : views) {
            if (label.equals(view.getContentDescription()) || view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        // No exact match fails the test instead of clicking a near match.
        throw new AssertionError("no view " + label);
    }

    /** Clicks an item of the player's menu (the Menu button's popup). */
    static void menu(ActivityPlayer player, int id) {
        click(player, "Menu");
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        App.idle(0);
    }

    /**
     * Confirms the latest dialog and idles so its positive action completes.
     */
    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle(0);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsThePlayingSongWithItsArtAndTimes() throws Exception {
        ActivityPlayer player = openPlayer(music.getRoot(), 0);
        assertEquals("One", text(player, R.id.song_name));
        assertEquals("Alpha", text(player, R.id.artist_name));
        assertEquals("All songs (1/3)", text(player, R.id.now_playing));
        assertEquals("00:00", text(player, R.id.elapsed_time));
        assertEquals("00:40", text(player, R.id.total_time));
        Bitmap art = ((BitmapDrawable) ((ImageView) player.findViewById(R.id.album_art)).getDrawable()).getBitmap();
        // The 40x30 cover is shown as a 30 by 30 bitmap.
        assertEquals(Arrays.asList(30, 30), Arrays.asList(art.getWidth(), art.getHeight()));
    }

    @Test
    public void playPauseNextAndPrevious() throws Exception {
        ActivityPlayer player = openPlayer(music.getRoot(), 0);
        // Playback runs once the player opens, so the first click pauses and the second resumes.
        player.findViewById(R.id.play_pause).performClick();
        App.idle(300);
        assertFalse(App.service.isPlaying());
        player.findViewById(R.id.play_pause).performClick();
        App.idle(300);
        assertTrue(App.service.isPlaying());
        // Next from One goes to Three, the next title in list order, shown as 2 of 3.
        click(player, "Next");
        App.idle(300);
        assertEquals("Three", text(player, R.id.song_name));
        assertEquals("All songs (2/3)", text(player, R.id.now_playing));
        click(player, "Previous");
        App.idle(300);
        assertEquals("One", text(player, R.id.song_name));
    }

    @Test
    public void seekingOnTheWaveformMovesPlayback() throws Exception {
        ActivityPlayer player = openPlayer(music.getRoot(), 0);
        WaveformSeekBar bar = player.findViewById(R.id.wave_form_seek_bar);
        // Dragging from a quarter to half the bar's width on a 40-second song gives 20 s, so the
        // seek follows the release point, not the press point.
        swipe(bar, bar.getWidth() / 4f, bar.getWidth() / 2f);
        App.idle(300);
        assertEquals(20, App.service.getCurrentPosition() / 1000);
        assertEquals("00:20", text(player, R.id.elapsed_time));
    }

    @Test
    public void swipesOnTheArtSkipByTheDurationChosenInSettings() throws Exception {
        // Row 1 is Three, so a skip past its end lands on Two and a skip back before its start
        // returns to Three.
        ActivityPlayer player = openPlayer(music.getRoot(), 1);
        View art = player.findViewById(R.id.album_art);
        // 30 s at first: on, on past the end (the next song), back before the start (the previous song).
        assertEquals(Arrays.asList("Three 00:30", "Two 00:00", "Three 00:00"), swipes(player, art, 300, 100, 300, 100, 100, 300));
        click(player, "Settings");
        ActivitySettings settings = App.open(ActivitySettings.class, shadowOf(player).getNextStartedActivity());
        // The settings screen is opened over the still-open player, and the swipes that follow go
        // to that same player.
        click(settings, "Fast forward duration");
        ((SeekBar) dialog().findViewById(R.id.fast_forward_duration_seekbar)).setProgress(0);
        ok();
        assertEquals(Arrays.asList("Three 00:10", "Three 00:20", "Three 00:10"), swipes(player, art, 300, 100, 300, 100, 100, 300));
    }

    /** Swipes from x to x for each pair and notes the song and time shown after each. */
    static ArrayList<String> swipes(ActivityPlayer player, View view, float... xs) {
        ArrayList<String> seen = new ArrayList<>();
        // Pairs of x values, from then to; an odd count throws ArrayIndexOutOfBoundsException at
        // xs[i + 1].
        for (int i = 0; i < xs.length; i += 2) {
            swipe(view, xs[i], xs[i + 1]);
            App.idle(300);
            seen.add(text(player, R.id.song_name) + " " + text(player, R.id.elapsed_time));
        }
        return seen;
    }

    @Test
    public void repeatButtonCyclesRepeatAndShuffle() throws Exception {
        ActivityPlayer player = openPlayer(music.getRoot(), 0);
        View repeat = player.findViewById(R.id.repeat);
        String[] toasts = {"", "", "", ""};
        // Four clicks walk the mode through 1, 2, 3 and back to 0 (i % 4), collecting one toast
        // per mode: repeat list, repeat song, shuffle, in order.
        for (int i = 1; i <= 4; i++) {
            repeat.performClick();
            App.idle(300);
            assertEquals(i % 4, App.service.getRepeatMode());
            toasts[i - 1] = ShadowToast.getTextOfLatestToast();
        }
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList(context.getString(R.string.repeating_this_list), context.getString(R.string.repeating_this_song),
                context.getString(R.string.shuffling_this_list), context.getString(R.string.playing_in_order)), Arrays.asList(toasts));
    }

    @Test
    public void menuAddsTheSongToAPlaylist() throws Exception {
        ActivityPlayer player = openPlayer(music.getRoot(), 0);
        // Makes an empty playlist "Mix" through the name dialog, so the add-to-playlist popup has
        // an entry to pick.
        click(player, "New playlist");
        ((EditText) dialog().findViewById(R.id.edit_text)).setText("Mix");
        ok();
        menu(player, R.id.add_to_playlist);
        PopupMenu playlists = ShadowPopupMenu.getLatestPopupMenu();
        // In the playlist popup each playlist's item id is its index, so id 0 is "Mix"; picking it
        // adds the playing song One.
        assertEquals("Mix", playlists.getMenu().findItem(0).getTitle().toString());
        playlists.getMenu().performIdentifierAction(0, 0);
        assertEquals(Arrays.asList("One"), titles(App.service.getPlaylistSongs("Mix")));
    }

    static ArrayList<String> titles(ArrayList<Song> songs) {
        ArrayList<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    @Test
    public void menuSharesTheSong() throws Exception {
        ActivityPlayer player = openPlayer(music.getRoot(), 0);
        menu(player, R.id.share);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content URI whose last segment is the playing song's id.
        assertEquals(App.service.getCurrentSongId(), ContentUris.parseId(uri));
    }

    @Test
    public void menuOpensTheEmbeddedLyrics() throws Exception {
        // Row 2 is Two, the one song with embedded lyrics.
        ActivityPlayer player = openPlayer(music.getRoot(), 2);
        menu(player, R.id.lyrics);
        ActivityLyricsEmbedded lyrics = App.open(ActivityLyricsEmbedded.class, shadowOf(player).getNextStartedActivity());
        // The lyrics text is polled until it is not empty before the assertions read it.
        LyricsTest.waitFor(() -> !text(lyrics, R.id.lyrics_text_view).isEmpty());
        assertEquals("Two", text(lyrics, R.id.song_name));
        assertEquals("la la la", text(lyrics, R.id.lyrics_text_view));
    }

    @Test
    public void menuSetsThePlaybackSpeed() throws Exception {
        ActivityPlayer player = openPlayer(music.getRoot(), 0);
        menu(player, R.id.play_speed);
        ((SeekBar) dialog().findViewById(R.id.playback_speed_seekbar)).setProgress(4);
        assertEquals("1.50", ((TextView) dialog().findViewById(R.id.playback_speed_txt)).getText().toString());
        ok();
        assertEquals(150, App.service.getPlaySpeed());
    }

    @Test
    public void menuStartsTheSleepTimer() throws Exception {
        ActivityPlayer player = openPlayer(music.getRoot(), 0);
        menu(player, R.id.sleep_timer);
        ((SeekBar) dialog().findViewById(R.id.sleep_timer_seekbar)).setProgress(30);
        ok();
        // 30 minutes is 1,800,000 ms; 100 ms of slack allows for time passing before the read.
        assertEquals(30 * 60000L, App.service.getSleepTimerRemaining(), 100);
        // Opened again, the dialog shows the minutes left.
        menu(player, R.id.sleep_timer);
        // Reopened, the dialog's bar starts at the minutes left, 30, not at its default.
        assertEquals(30, ((SeekBar) dialog().findViewById(R.id.sleep_timer_seekbar)).getProgress());
    }

    @Test
    public void menuExitStopsPlaybackAndClosesThePlayer() throws Exception {
        ActivityPlayer player = openPlayer(music.getRoot(), 0);
        menu(player, R.id.exit);
        // 400 ms of idling lets the exit stop playback and finish the screen before the checks.
        App.idle(400);
        assertFalse(App.service.isPlaying());
        assertTrue(player.isFinishing());
    }

    @Test
    public void favouriteButtonAddsAndRemovesTheSong() throws Exception {
        ActivityPlayer player = openPlayer(music.getRoot(), 0);
        ImageView favourite = player.findViewById(R.id.fav_button);
        // The first click adds the playing id and shows favorite_3; the second removes it, leaving
        // the list empty and favorite_1.
        favourite.performClick();
        assertEquals(Arrays.asList(App.service.getCurrentSongId()), App.service.getFavoriteIds());
        assertEquals(R.drawable.favorite_3, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        favourite.performClick();
        assertEquals(0, App.service.getFavoriteIds().size());
        assertEquals(R.drawable.favorite_1, shadowOf(favourite.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void visualizerShowsThePlayingSession() throws Exception {
        ActivityPlayer player = openPlayer(music.getRoot(), 0);
        click(player, "Visualizer");
        ActivityVisualizer visualizer = App.open(ActivityVisualizer.class, shadowOf(player).getNextStartedActivity());
        // The first time it asks for the microphone and starts once that is granted.
        ShadowActivity.PermissionsRequest request = shadowOf(visualizer).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result is fed straight to the screen after the permission is granted, as the system
        // would deliver it.
        visualizer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(visualizer.visualizer.getEnabled());
        // Robolectric's Visualizer has no capture size range, so the test gives it a size.
        visualizer.visualizer.setEnabled(false);
        // The capture size may only change while the visualizer is disabled, hence the disable,
        // size, enable order; 4 matches the length of the wave array.
        visualizer.visualizer.setCaptureSize(4);
        visualizer.visualizer.setEnabled(true);
        byte[] wave = {(byte) 128, (byte) 200, (byte) 50, (byte) 128};
        ShadowVisualizer shadow = Shadow.extract(visualizer.visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                System.arraycopy(wave, 0, waveform, 0, wave.length);
                // Returns 0, Visualizer.SUCCESS, after copying the wave into the capture buffer.
                return 0;
            }
        });
        // Delivers one waveform capture to the screen's listener; the same four bytes must reach
        // the waveform view unchanged.
        shadow.triggerDataCapture();
        assertArrayEquals(wave, visualizer.waveformView.bytes);
    }
}
