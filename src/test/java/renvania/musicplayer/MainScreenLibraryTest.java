/*
 * Robolectric tests of the main screen on the sample library: deleting songs through the system
 * request and through the screen's own dialog, and playing a file handed over by a VIEW intent.
 * They also cover refreshing, the sleep timer, the main menu's links and Exit, and the audio
 * permission flow. Each test writes four sample songs to a temporary folder. Most compare the
 * songs page on screen with the MediaStore's rows through libraryRows, so each change is checked
 * both in the app and in the system library. Menus, dialogs and button presses go through
 * MainScreenTest's helpers, and background work is waited on with App.idle and bounded polling
 * loops.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvania.musicplayer.MainScreenTest.dialog;
import static renvania.musicplayer.MainScreenTest.id;
import static renvania.musicplayer.MainScreenTest.page;
import static renvania.musicplayer.MainScreenTest.pick;
import static renvania.musicplayer.MainScreenTest.press;
import static renvania.musicplayer.MainScreenTest.uri;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import renvania.musicplayer.pro.R;

/** Jobs of the main screen on the library: deleting, opening a file, the main menu, permission. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLibraryTest {

    /**
     * Index of the songs page on the main screen.
     */
    static final int SONGS = 1;

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    ActivityMain main;

    void launch() throws Exception {
        main = App.launch(App.writeSamples(music.getRoot()));
    }

    List<String> songRows() {
        return App.rows(page(main, SONGS));
    }

    /**
     * Returns the first laid-out row whose text starts with title. It only sees rows that are
     * currently children of the list, and it throws an AssertionError carrying the title when none
     * match.
     */
    View songRow(String title) {
        AbsListView list = page(main, SONGS);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (App.texts(list.getChildAt(i)).startsWith(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title);
    }

    void mainMenu(int itemId) {
        MainScreenTest.openMainMenu(main);
        pick(itemId);
    }

    /**
     * Counts audio rows in the MediaStore through the content resolver, apart from what the screen
     * shows, and closes the cursor before returning.
     */
    int libraryRows() {
        Cursor cursor = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void deletingASongAsksTheSystemAndDropsItOnlyWhenAllowed() throws Exception {
        launch();
        songRow("So What").findViewById(R.id.menu_button).performClick();
        pick(R.id.delete);
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        // The delete goes out as a system intent-sender request, recorded with request code 1236.
        assertEquals(1236, request.requestCode);
        MediaLibrary.answerRequest(main, false);
        App.idle(100);
        // A refusal keeps all four songs, both on screen and in the MediaStore.
        assertEquals(4, songRows().size());
        assertEquals(4, libraryRows());

        songRow("So What").findViewById(R.id.menu_button).performClick();
        pick(R.id.delete);
        // The second attempt is granted, so So What leaves both the list and the store and the
        // success toast shows.
        MediaLibrary.answerRequest(main, true);
        App.idle(100);
        assertEquals(Arrays.asList("Blue in Green | Miles Davis", "Hey Jude | The Beatles", "Yellow Submarine | The Beatles"), songRows());
        assertEquals(3, libraryRows());
        assertEquals(main.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Below SDK 30 the song menu's delete goes to the screen's own confirm dialog; the host here
     * is SDK 35, so the dialog is opened as deleteSong opens it there.
     */
    @Test
    public void confirmDialogDeletesThroughTheContentResolver() throws Exception {
        launch();
        main.confirmDeleteSong(id("So What"));
        assertTrue(App.texts(dialog().getWindow().getDecorView()).startsWith(main.getString(R.string.delete_song)));
        press(AlertDialog.BUTTON_POSITIVE);
        // Polls up to 20 times at 50 ms each, about one second, until the row count drops below 4.
        for (int i = 0; i < 20 && songRows().size() == 4; i++) {
            App.idle(50);
        }
        assertEquals(Arrays.asList("Blue in Green | Miles Davis", "Hey Jude | The Beatles", "Yellow Submarine | The Beatles"), songRows());
        assertEquals(3, libraryRows());

        main.confirmDeleteSongs(new ArrayList<>(Arrays.asList(id("Hey Jude"), id("Yellow Submarine"))));
        // The dialog for several songs starts with the delete string followed by " |".
        assertTrue(App.texts(dialog().getWindow().getDecorView()).startsWith(main.getString(R.string.delete) + " |"));
        press(AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 20 && songRows().size() == 3; i++) {
            App.idle(50);
        }
        assertEquals(Arrays.asList("Blue in Green | Miles Davis"), songRows());
        // Both ids are deleted in one call, leaving Blue in Green as the only row.
        assertEquals(1, libraryRows());
        assertEquals(main.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewIntentFromAnotherAppPlaysTheFile() throws Exception {
        // Only the service is started here; the screen is then opened by the VIEW intent itself,
        // as when another app passes a file.
        App.startService(App.writeSamples(music.getRoot()));
        main = App.open(ActivityMain.class, new Intent(Intent.ACTION_VIEW, uri("Blue in Green")));
        App.idle(300);
        assertEquals(id("Blue in Green"), App.service.getCurrentSongId());
        assertTrue(App.service.isPlaying());
        // Handling clears the intent's data, so a later handling finds no URI to play.
        assertEquals(null, main.getIntent().getData());

        // A file the library does not hold plays nothing and says so.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 99)));
        main.handleIntentData();
        App.idle(100);
        assertEquals(id("Blue in Green"), App.service.getCurrentSongId());
        // Id 99 is not in the library, so the current song stays Blue in Green.
        assertEquals(main.getString(R.string.error_playing_this_media_file), ShadowToast.getTextOfLatestToast());

        // While the library loads, the file is kept and played once the load is done.
        App.service.reloadLibrary();
        // Polls up to 200 times at 5 ms each for the reload to begin, so the next intent arrives
        // while the library is loading.
        for (int i = 0; i < 200 && !App.service.isLoading(); i++) {
            App.idle(5);
        }
        assertTrue(App.service.isLoading());
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, uri("Hey Jude")));
        main.handleIntentData();
        // During the load the file is held rather than played, so Blue in Green is still current.
        assertEquals(id("Blue in Green"), App.service.getCurrentSongId());
        App.waitForLibrary();
        assertEquals(id("Hey Jude"), App.service.getCurrentSongId());
    }

    @Test
    public void refreshRescansTheLibrary() throws Exception {
        launch();
        // Help is written after launch and registered with the MediaStore before Refresh is
        // picked.
        TestAudio.write(new File(music.getRoot(), "rock/help.mp3"), 3000, "Help", "The Beatles", "Help", "Rock", "1965", "1");
        MediaLibrary.register(main, music.getRoot());
        mainMenu(R.id.refresh);
        App.waitForLibrary();
        // After the rescan all five songs show in title order, with Help between Blue in Green and
        // Hey Jude.
        assertEquals(Arrays.asList("Blue in Green | Miles Davis", "Help | The Beatles", "Hey Jude | The Beatles", "So What | Miles Davis", "Yellow Submarine | The Beatles"), songRows());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() throws Exception {
        // A 150000 ms track outlasts the one-minute timer, so playback is still running when the
        // timer ends.
        TestAudio.write(new File(music.getRoot(), "long/long.mp3"), 150000, "Long", "Band", "Long", "Rock", "2000", "1");
        launch();
        songRow("Long").performClick();
        App.idle(300);
        assertTrue(App.service.isPlaying());
        mainMenu(R.id.sleep_timer);
        ((SeekBar) dialog().findViewById(R.id.sleep_timer_seekbar)).setProgress(1);
        press(AlertDialog.BUTTON_POSITIVE);
        // A seek bar progress of 1 means one minute: 60000 ms remaining, within 100 ms.
        assertEquals(60000L, App.service.getSleepTimerRemaining(), 100);
        assertEquals(String.format(main.getString(R.string.music_will_stop_after_this_many_minutes), 1), ShadowToast.getTextOfLatestToast());
        // Advancing the main looper 30 s leaves playback on. Another 31 s makes 61 s, past the 60
        // s mark, so playback stops and the remaining time reads 0.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(App.service.isPlaying());
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertFalse(App.service.isPlaying());
        assertEquals(0L, App.service.getSleepTimerRemaining());
    }

    @Test
    public void mainMenuLinksOpenTheirScreensAndExitCloses() throws Exception {
        launch();
        mainMenu(R.id.search);
        assertEquals(ActivitySearch.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        mainMenu(R.id.settings);
        assertEquals(ActivitySettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        mainMenu(R.id.equalizer);
        assertEquals(ActivityEqualizer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A song is started so that Exit can be seen to stop playback.
        songRow("Hey Jude").performClick();
        App.idle(300);
        mainMenu(R.id.exit);
        assertFalse(App.service.isPlaying());
        assertTrue(main.isFinishing());
        // Polls up to 20 times, idling App for 50 ms and the main looper for 200 ms on each pass,
        // until the service has stopped itself.
        for (int i = 0; i < 20 && !shadowOf(App.service).isStoppedBySelf(); i++) {
            App.idle(50);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        assertTrue(shadowOf(App.service).isStoppedBySelf());
    }

    @Test
    public void grantingTheAudioPermissionLoadsTheLibrary() throws Exception {
        App.startService(App.writeSamples(music.getRoot()));
        Application app = RuntimeEnvironment.getApplication();
        // The audio permission is denied before the screen is created, so the screen must ask for
        // it at start.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        main = App.open(ActivityMain.class, new Intent(app, ActivityMain.class));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1234, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO), Arrays.asList(asked.requestedPermissions));
        // Without the permission no songs are listed.
        assertEquals(0, songRows().size());

        // The denied answer is passed in by hand. It leads to a dialog whose positive button opens
        // the app's details settings for result code 1238.
        main.onRequestPermissionsResult(1234, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        App.idle(0);
        AlertDialog grant = dialog();
        assertTrue(grant.isShowing());
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(1238, settings.requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // The result comes back as RESULT_CANCELED, yet the songs load and the dialog closes,
        // because only the now-granted permission matters on return.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        App.idle(100);
        assertFalse(grant.isShowing());
        assertEquals(4, songRows().size());
    }
}
