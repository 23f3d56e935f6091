/*
 * Exercises MainService directly under Robolectric, without the activity. setUp writes the sample
 * library into a temporary folder, and each test starts the service on it through
 * App.startService. The tests then check library queries, playback, the queue, playlists,
 * favourites, the sleep timer, notification actions, media buttons and home-screen widgets. Time
 * passes only when a test idles the main looper, so timers, saves and the media button's
 * double-tap wait are run out explicitly. Persistence is checked with reload, which waits for
 * saveInProgress to clear, destroys the service and starts a new one on the same folder.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.pro.R;

/**
 * Installs the WidgetHost shadow below for every test here, so provider-wide widget updates reach
 * the widget views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainServiceTest.WidgetHost.class)
public class MainServiceTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    Application app;
    /**
     * The folder App.writeSamples returned; reload starts each new service on it again.
     */
    File root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = App.writeSamples(music.getRoot());
    }

    // ---- library ----

    @Test
    public void libraryLoadsTagsAndFoldersLeavingOutShortClipsAndExcludedFolders() throws Exception {
        // A 1.5 s clip in a sampled folder, and a 4 s song in a folder the ignore list will
        // exclude.
        TestAudio.write(new File(root, "rock/intro.wav"), 1500, "Intro", "The Beatles", "Revolver", "Rock", "1966", "2");
        TestAudio.write(new File(root, "hidden/secret.mp3"), 4000, "Secret", "Nobody", "Nowhere", "Pop", "2000", "1");
        // With hide_short_clips stored, the 1500 ms intro is expected to stay out of the sorted
        // and grouped lists.
        app.getSharedPreferences("my_settings", Context.MODE_PRIVATE).edit().putInt("hide_short_clips", 2).commit();
        File data = new File(app.getFilesDir(), "music_player");
        data.mkdirs();
        // The ignore list is the file files/music_player/ignore_folders, holding one folder path
        // per line in the form folder() gives.
        FileWriter ignore = new FileWriter(new File(data, "ignore_folders"));
        ignore.write(folder("hidden") + "\n");
        ignore.close();

        MainService service = App.startService(root);

        assertEquals(Arrays.asList("Blue in Green", "Hey Jude", "So What", "Yellow Submarine"), titles(service.getSortedSongs()));
        assertEquals(Arrays.asList("Blue in Green", "So What"), titles(service.getArtistSongs("Miles Davis")));
        assertEquals(Arrays.asList("Yellow Submarine"), titles(service.getAlbumSongs("Revolver", "The Beatles")));
        assertEquals(Arrays.asList("Hey Jude", "Yellow Submarine"), titles(service.getGenreSongs("Rock")));
        assertEquals(Arrays.asList("Blue in Green", "So What"), titles(service.getFolderSongs(folder("jazz"))));
        // getAllSongs still counts six: the four samples plus the clip and the excluded song. Only
        // the sorted and grouped queries leave those two out.
        assertEquals(6, service.getAllSongs().size());
    }

    @Test
    public void reloadPicksUpANewFile() throws Exception {
        MainService service = App.startService(root);
        TestAudio.write(new File(root, "jazz/all_blues.mp3"), 3000, "All Blues", "Miles Davis", "Kind of Blue", "Jazz", "1959", "4");
        // The new file is registered with MediaLibrary before the reload, so the reload can find
        // it.
        MediaLibrary.register(app, root);

        service.reloadLibrary();
        // The reload finishes later, so the wait ends once the fifth song appears.
        waitFor(() -> service.getAllSongs().size() == 5);

        assertEquals(Arrays.asList("All Blues", "Blue in Green", "So What"), titles(service.getArtistSongs("Miles Davis")));
    }

    // ---- playback ----

    @Test
    public void playPauseResumeNextAndPreviousFollowTheQueue() throws Exception {
        MainService service = App.startService(root);
        long[] ids = service.toSongIdArray(service.getSortedSongs());
        service.playSong(ids[1]);
        // Every playback test calls playSong and then resetQueue2 with all ids: first the current
        // song, then the queue around it.
        service.resetQueue2(ids);

        // The player is given the song's content URI as its data source.
        assertEquals(source(ids[1]), shadowOf(service.mediaPlayer).getDataSource());
        assertTrue(service.isPlaying());

        // One second of looper time moves the shadow player to about 1000 ms, a position that
        // pause and resume must keep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        service.pausePlayback();
        assertFalse(service.isPlaying());
        service.resumePlayback();
        App.idle(0);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.mediaPlayer.getCurrentPosition(), 100);

        service.playNextTrack();
        assertEquals(ids[2], service.getCurrentSongId());
        assertEquals(source(ids[2]), shadowOf(service.mediaPlayer).getDataSource());
        service.skipToPrevious();
        service.skipToPrevious();
        // Two steps back from ids[2] land on ids[0], so each step here went back one song.
        assertEquals(ids[0], service.getCurrentSongId());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatModesAndShuffleChooseTheNextSong() throws Exception {
        MainService service = App.startService(root);
        long[] ids = service.toSongIdArray(service.getSortedSongs());
        service.playSong(ids[3]);
        service.resetQueue2(ids);

        // At the last song with repeat off, next stays on it and shows a toast.
        service.playNextTrack();
        assertEquals(ids[3], service.getCurrentSongId());
        assertEquals(app.getString(R.string.this_is_the_last_song_in_queue), ShadowToast.getTextOfLatestToast());

        // Repeat mode 1 wraps next from the last song around to the first.
        service.setRepeatMode(1);
        service.playNextTrack();
        assertEquals(ids[0], service.getCurrentSongId());

        service.setRepeatMode(2);
        // With mode 2, 5.1 s runs past the end of the 5 s song ids[0], and the same song is still
        // current and playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(ids[0], service.getCurrentSongId());
        assertTrue(service.isPlaying());

        // The playing queue begins with ids[3], the song current when the queue was set. Mode 3
        // shuffles it with the current song ids[0] first.
        assertEquals(ids[3], service.getPlayingQueueIds()[0]);
        service.setRepeatMode(3);
        long[] shuffled = service.getPlayingQueueIds();
        assertEquals(ids[0], shuffled[0]);
        // Sorted copies show that the shuffled queue holds the same four ids.
        long[] sorted = shuffled.clone();
        Arrays.sort(sorted);
        long[] all = ids.clone();
        Arrays.sort(all);
        assertArrayEquals(all, sorted);
        service.playNextTrack();
        // Next follows the shuffled order.
        assertEquals(shuffled[1], service.getCurrentSongId());
    }

    // ---- queue ----

    @Test
    public void queueEditsSurviveAReloadOfTheService() throws Exception {
        MainService service = App.startService(root);
        long[] ids = service.toSongIdArray(service.getSortedSongs());
        service.playSong(ids[0]);
        service.resetQueue2(ids);

        service.addToQueueNext(ids[3]);
        // addToQueueNext moves ids[3] to just after the current ids[0].
        assertArrayEquals(new long[]{ids[0], ids[3], ids[1], ids[2]}, service.getOriginalQueueIds());
        service.addToQueueLast(ids[1]);
        // addToQueueLast moves the existing ids[1] to the end; it does not add a copy.
        assertArrayEquals(new long[]{ids[0], ids[3], ids[2], ids[1]}, service.getOriginalQueueIds());
        service.removeFromQueue(ids[2]);
        assertArrayEquals(new long[]{ids[0], ids[3], ids[1]}, service.getOriginalQueueIds());
        // setOriginalQueue replaces the order outright; the playing queue made from it is kept to
        // compare after the reload.
        service.setOriginalQueue(new long[]{ids[1], ids[0], ids[3]});
        long[] playing = service.getPlayingQueueIds();

        service.pausePlayback();
        MainService reloaded = reload(service);

        assertArrayEquals(new long[]{ids[1], ids[0], ids[3]}, reloaded.getOriginalQueueIds());
        assertArrayEquals(playing, reloaded.getPlayingQueueIds());
    }

    // ---- playlists ----

    @Test
    public void playlistsAreKeptAcrossReloads() throws Exception {
        MainService service = App.startService(root);
        long[] ids = service.toSongIdArray(service.getSortedSongs());
        // Road keeps the ids in the order given, ids[2] before ids[0].
        service.createPlaylistWithSongs(new ArrayList<>(Arrays.asList(ids[2], ids[0])), "Road");
        service.createPlaylist("Empty");
        service.pausePlayback();
        service = reload(service);
        assertEquals(Arrays.asList("So What", "Blue in Green"), titles(service.getPlaylistSongs("Road")));
        assertEquals(0, service.getPlaylistSongs("Empty").size());

        // The rename keeps the songs, the add appends at the end, and the removal drops the whole
        // playlist; the next reload must show all three.
        service.renamePlaylist("Road", "Trip");
        service.addSongToPlaylist("Trip", ids[1]);
        service.removePlaylist("Empty");
        service.pausePlayback();
        service = reload(service);

        assertEquals(1, service.getPlaylists().size());
        assertEquals(Arrays.asList("So What", "Blue in Green", "Hey Jude"), titles(service.getPlaylistSongs("Trip")));
        // The old name no longer resolves and gives null, not an empty list.
        assertNull(service.getPlaylistSongs("Road"));
        // A name typed with spaces around it keeps its songs.
        service.createPlaylistWithSongs(new ArrayList<>(Arrays.asList(ids[0])), " Spaced ");
        assertEquals(Arrays.asList("Blue in Green"), titles(service.getPlaylistSongs("Spaced")));
    }

    // ---- favourites ----

    @Test
    public void favouritesAddListAndRemove() throws Exception {
        MainService service = App.startService(root);
        long[] ids = service.toSongIdArray(service.getSortedSongs());

        service.addFavorite(ids[2]);
        service.addFavorite(ids[0]);
        // Adding ids[2] again changes nothing: the list keeps one entry for each song, in
        // first-added order.
        service.addFavorite(ids[2]);
        assertEquals(Arrays.asList(ids[2], ids[0]), service.getFavoriteIds());
        assertTrue(service.isFavorite(ids[0]));
        service.removeFavorite(ids[2]);
        assertEquals(Arrays.asList(ids[0]), service.getFavoriteIds());
        assertEquals(app.getString(R.string.removed_from_favorites), ShadowToast.getTextOfLatestToast());

        service.pausePlayback();
        service = reload(service);
        assertEquals(Arrays.asList(ids[0]), service.getFavoriteIds());
    }

    // ---- sleep timer ----

    @Test
    public void sleepTimerPausesWhenItRunsOutAndZeroCancelsIt() throws Exception {
        MainService service = App.startService(root);
        long[] ids = service.toSongIdArray(service.getSortedSongs());
        service.playSong(ids[0]); // 5 s
        service.resetQueue2(ids);

        service.startSleepTimer(1000);
        // Zero cancels the pending 1 s timer, so playback is still running after 1.5 s.
        service.startSleepTimer(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isPlaying());

        service.startSleepTimer(2000);
        // A 2 s timer pauses at its end, before the 5 s song could finish, and the remaining time
        // then reads 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(service.isPlaying());
        assertEquals(0L, service.getSleepTimerRemaining());
    }

    // ---- notification and media buttons ----

    @Test
    public void notificationActionsAndMediaButtonsChangePlayback() throws Exception {
        MainService service = App.startService(root);
        long[] ids = service.toSongIdArray(service.getSortedSongs());
        service.playSong(ids[1]);
        service.resetQueue2(ids);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Hey Jude", notification.extras.getString(Notification.EXTRA_TITLE));
        // Notification actions by index: 1 pauses, 2 goes to the next song, 0 to the previous one.
        // Each later press reads the latest notification, since the service posts a new one as its
        // state changes.
        press(service, notification.actions[1].actionIntent);
        assertFalse(service.isPlaying());
        press(service, shadowOf(service).getLastForegroundNotification().actions[2].actionIntent);
        assertEquals(ids[2], service.getCurrentSongId());
        press(service, shadowOf(service).getLastForegroundNotification().actions[0].actionIntent);
        assertEquals(ids[1], service.getCurrentSongId());

        // Media keys reach the same controls: next, then play/pause twice to pause and resume.
        mediaButton(service, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(ids[2], service.getCurrentSongId());
        mediaButton(service, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(service.isPlaying());
        mediaButton(service, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service.isPlaying());
    }

    @Test
    public void notificationCloseSavesAndStopsTheService() throws Exception {
        MainService service = App.startService(root);
        long[] ids = service.toSongIdArray(service.getSortedSongs());
        service.playSong(ids[1]);
        service.resetQueue2(ids);
        service.addFavorite(ids[3]);

        // Action 3 closes: the service pauses, releases its player to null and stops itself.
        press(service, shadowOf(service).getLastForegroundNotification().actions[3].actionIntent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> shadowOf(service).isStoppedBySelf());

        assertFalse(service.isPlaying());
        assertNull(service.mediaPlayer);
        // The favourite added before closing is found after a reload, so closing saved it.
        assertEquals(Arrays.asList(ids[3]), reload(service).getFavoriteIds());
    }

    // ---- widgets ----

    @Test
    public void widgetsShowTheSongTheirButtonsControlPlaybackAndTheirRootOpensTheApp() throws Exception {
        MainService service = App.startService(root);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Two widgets of different providers, both refreshed through the WidgetHost shadow.
        int widget1 = widgets.createWidget(Widget1.class, R.layout.layout_widget_1);
        int widget2 = widgets.createWidget(Widget2.class, R.layout.layout_widget_2);
        long[] ids = service.toSongIdArray(service.getSortedSongs());
        service.playSong(ids[1]);
        service.resetQueue2(ids);

        View view1 = widgets.getViewFor(widget1);
        View view2 = widgets.getViewFor(widget2);
        // Widget 1 shows title and artist joined by a bullet with two spaces on each side, then
        // the artist alone; widget 2 puts a time, 00:04 here, before the title.
        assertEquals("Hey Jude  \u2022  The Beatles", text(view1, R.id.widget_txt_1));
        assertEquals("The Beatles", text(view1, R.id.widget_txt_2));
        assertEquals("Hey Jude  \u2022  The Beatles", text(view2, R.id.widget_txt_1));
        assertEquals("00:04  \u2022  Hey Jude", text(view2, R.id.widget_txt_2));

        click(service, view1, R.id.widget_pause);
        assertFalse(service.isPlaying());
        click(service, widgets.getViewFor(widget2), R.id.widget_next);
        assertEquals(ids[2], service.getCurrentSongId());
        assertTrue(service.isPlaying());
        assertEquals("So What  \u2022  Miles Davis", text(widgets.getViewFor(widget1), R.id.widget_txt_1));
        click(service, widgets.getViewFor(widget1), R.id.widget_prev);
        assertEquals(ids[1], service.getCurrentSongId());

        // The widget root opens ActivityMain with the string extra intent set to
        // start_from_widget.
        widgets.getViewFor(widget2).findViewById(R.id.widget_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
        assertEquals("start_from_widget", open.getStringExtra("intent"));
    }

    @Test
    public void widgetPlayPressedWhileANewServiceLoadsResumesTheSavedSong() throws Exception {
        MainService service = App.startService(root);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget1 = widgets.createWidget(Widget1.class, R.layout.layout_widget_1);
        long[] ids = service.toSongIdArray(service.getSortedSongs());
        service.playSong(ids[1]);
        service.resetQueue2(ids);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        service.pausePlayback();
        // The saved session must be written before the service is destroyed, so the new one can
        // restore the song and its 1 s position.
        waitFor(() -> !service.saveInProgress);
        App.serviceController.destroy();

        // Created by hand, as ServiceController.create() would run the main looper, and with it
        // the library's hand-back, before the widget press.
        MainService started = Robolectric.buildService(MainService.class).get();
        started.onCreate();
        // The widget press comes while the new service is still loading; its started-service
        // intent is then delivered by hand.
        widgets.getViewFor(widget1).findViewById(R.id.widget_pause).performClick();
        started.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // While the service loads, the widget hides its pause button and shows a progress view in
        // its place.
        assertEquals(View.GONE, widgets.getViewFor(widget1).findViewById(R.id.widget_pause).getVisibility());
        assertEquals(View.VISIBLE, widgets.getViewFor(widget1).findViewById(R.id.widget_pause_progress).getVisibility());
        waitFor(() -> !started.isLoading());
        App.idle(0);

        // Once loaded, the play pressed earlier resumes the saved song at about 1000 ms.
        assertTrue(started.isPlaying());
        assertEquals(ids[1], started.getCurrentSongId());
        assertEquals(1000, started.mediaPlayer.getCurrentPosition(), 100);
        assertEquals(View.VISIBLE, widgets.getViewFor(widget1).findViewById(R.id.widget_pause).getVisibility());
    }

    // ---- helpers ----

    /** Sends the service the intent behind a notification action, as the system would. */
    static void press(MainService service, PendingIntent action) {
        // The PendingIntent's saved intent is passed to onStartCommand with start id 1; the idle
        // then runs whatever the command posted.
        service.onStartCommand(shadowOf(action).getSavedIntent(), 0, 1);
        App.idle(0);
    }

    /** Clicks a widget button and hands the service the intent that its PendingIntent started. */
    void click(MainService service, View widget, int id) {
        // The click starts the service through the button's PendingIntent, so the intent is read
        // back from the app's started-service queue.
        widget.findViewById(id).performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        App.idle(0);
    }

    /**
     * A media button as the system hands it to the session: through the session's callback
     * binder, which runs the session's callback on its handler.
     */
    static void mediaButton(MainService service, int keyCode) {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The session's internal callback stub is called by reflection with the package name, two
        // zero ints and the button intent.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service.mediaSession, "mCbStub"), "onMediaButtonFromController",
                ClassParameter.from(String.class, service.getPackageName()), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(Intent.class, button));
        // A play/pause key waits for a possible second tap before it acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
    }

    /**
     * The home screen's part: Robolectric's AppWidgetManager drops updates addressed to a provider
     * by its ComponentName, so they are applied here to that provider's widget ids.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // The provider's widget ids are looked up, and the views are applied to each of them.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier condition) {
        // A real-time limit of 20 s with 20 ms looper rounds; the final assertion makes a timeout
        // fail here.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            App.idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the session save, destroys the service and creates a new one as the host would. */
    MainService reload(MainService service) {
        // Destroying during a save could lose it, so the flag is waited on first.
        waitFor(() -> !service.saveInProgress);
        App.serviceController.destroy();
        return App.startService(root);
    }

    DataSource source(long id) {
        // The same content URI the player is given, as the DataSource the shadow player records.
        return DataSource.toDataSource(app, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
    }

    String folder(String name) {
        // The absolute path without its first character, the leading slash, which is the form
        // written to the ignore file and passed to getFolderSongs.
        return new File(root, name).getAbsolutePath().substring(1);
    }

    static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }
}
