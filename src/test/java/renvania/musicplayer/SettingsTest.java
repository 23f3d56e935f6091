/*
 * Robolectric tests that change settings the way a user does and then check the effect on screens
 * opened afterwards. openSettings taps the main screen's menu button, runs the settings item of
 * the popup that tap shows, and opens the activity it started. dialog taps a settings entry and
 * returns the dialog shown last, and ok presses that dialog's positive button and then calls
 * App.idle(0). Each test first launches the main screen over the TemporaryFolder, so every change
 * goes through the same dialogs a user sees. The language test changes the JVM-wide default
 * locale, so restoreLocale puts back the one captured when the test object was made.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import renvania.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    /**
     * JUnit builds a new SettingsTest for each test, so this holds the default locale from before
     * that test. restoreLocale needs it because a default left as German would change the strings
     * that later tests in the same JVM compare.
     */
    Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    static ActivitySettings openSettings(ActivityMain main) {
        EditTagsTest.handlerView(main, "menuButtonClicked").performClick();
        // Runs the settings item of the latest popup menu, which has to be the one the click above
        // just showed.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.settings, 0);
        // Robolectric does not start activities by itself but records the Intent, which is handed
        // to App.open here.
        return App.open(ActivitySettings.class, shadowOf(main).getNextStartedActivity());
    }

    /** Clicks a settings entry and gives the dialog it shows. */
    static AlertDialog dialog(ActivitySettings settings, String handler) {
        EditTagsTest.handlerView(settings, handler).performClick();
        App.idle(0);
        // getLatestDialog is the dialog shown last, so this relies on the click having shown one;
        // the cast fits only an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(0);
    }

    @Test
    public void languageIsKeptAndAppliedByTheNextScreenAfterARestart() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        ActivitySettings settings = openSettings(main);
        AlertDialog dialog = dialog(settings, "onLanguageClicked");
        assertTrue(((RadioButton) dialog.findViewById(R.id.system)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.german)).performClick();
        ok(dialog);
        // The program starts again from its launcher.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        // Masking with FLAG_ACTIVITY_CLEAR_TASK checks that this bit is set, whatever other flags
        // the restart carries.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // A new settings screen is opened directly instead of following the restart, which shows
        // whether the saved language is applied to screens created afterwards.
        ActivitySettings next = App.open(ActivitySettings.class, new Intent(settings, ActivitySettings.class));
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The saved choice is also the option the next language dialog marks as checked.
        assertTrue(((RadioButton) dialog(next, "onLanguageClicked").findViewById(R.id.german)).isChecked());

        // Back to the device's language, in the same process.
        dialog = dialog(next, "onLanguageClicked");
        ((RadioButton) dialog.findViewById(R.id.system)).performClick();
        ok(dialog);
        ActivitySettings after = App.open(ActivitySettings.class, new Intent(next, ActivitySettings.class));
        // Compares with the locale captured before the test, so the check holds whatever the
        // machine's default language is.
        assertEquals(locale.getLanguage(), after.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void theChosenStartScreenIsTheOneTheMainScreenOpensOn() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        ActivitySettings settings = openSettings(main);
        AlertDialog dialog = dialog(settings, "onStartScreenClicked");
        // Songs is checked before any choice; after Albums is picked, a new main screen has to
        // open on pager page 4.
        assertTrue(((RadioButton) dialog.findViewById(R.id.songs)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.albums)).performClick();
        ok(dialog);
        ActivityMain next = App.open(ActivityMain.class, new Intent(settings, ActivityMain.class));
        assertEquals(4, ((ViewPager) next.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void hidingShortClipsReloadsTheLibraryWithoutThem() throws Exception {
        // A 10 s clip and a 20 s song: with the threshold at 15 s, only the clip falls under it.
        TestAudio.write(new File(music.getRoot(), "clip.mp3"), 10000, "Clip", "Someone", "Clips", "Pop", "2000", "1");
        TestAudio.write(new File(music.getRoot(), "song.mp3"), 20000, "Song", "Someone", "Songs", "Pop", "2000", "1");
        ActivityMain main = App.launch(music.getRoot());
        AbsListView songs = EditTagsTest.page(main, 1);
        assertEquals(Arrays.asList("Clip | Someone", "Song | Someone"), App.rows(songs));
        ActivitySettings settings = openSettings(main);
        AlertDialog dialog = dialog(settings, "onHideShortClipsClicked");
        TextView text = dialog.findViewById(R.id.hide_short_clips_txt);
        assertEquals(settings.getString(R.string.off), text.getText().toString());
        ((SeekBar) dialog.findViewById(R.id.hide_short_clips_seekbar)).setProgress(1);
        // Seek bar position 1 reads as 15 seconds, while position 0 reads as the off text checked
        // above.
        assertEquals(String.format(settings.getString(R.string.this_many_seconds), 15), text.getText().toString());
        ok(dialog);
        App.idle(0);
        assertEquals(Arrays.asList("Song | Someone"), App.rows(songs));
        // Cancel leaves the setting as it is.
        dialog = dialog(settings, "onHideShortClipsClicked");
        ((SeekBar) dialog.findViewById(R.id.hide_short_clips_seekbar)).setProgress(0);
        // Cancelling after the bar is moved back to 0 keeps 15 s in the service and keeps the
        // shortened list.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle(0);
        assertEquals(15, App.service.getHideShortClipsSeconds());
        assertEquals(Arrays.asList("Song | Someone"), App.rows(songs));
        // A reload of the library keeps them out.
        ChooseFoldersTest.refresh(main);
        assertEquals(Arrays.asList("Song | Someone"), App.rows(EditTagsTest.page(main, 1)));
    }

    @Test
    public void theFastForwardDurationIsWhatASwipeOnThePlayerSkips() throws Exception {
        TestAudio.write(new File(music.getRoot(), "song.mp3"), 60000, "Song", "Someone", "Songs", "Pop", "2000", "1");
        ActivityMain main = App.launch(music.getRoot());
        ActivitySettings settings = openSettings(main);
        AlertDialog dialog = dialog(settings, "fastForwardDurationClicked");
        SeekBar bar = dialog.findViewById(R.id.fast_forward_duration_seekbar);
        // Position 2 is the default; moving the bar to 0 shows 10 seconds, the skip the swipe
        // below should make.
        assertEquals(2, bar.getProgress());
        bar.setProgress(0);
        assertEquals(String.format(settings.getString(R.string.this_many_seconds), 10),
                ((TextView) dialog.findViewById(R.id.fast_forward_duration_txt)).getText().toString());
        ok(dialog);

        AbsListView songs = EditTagsTest.page(main, 1);
        // Taps the first song row, then the view whose handler is bottomClicked, which starts the
        // player activity opened below.
        songs.getAdapter().getView(0, null, songs).performClick();
        EditTagsTest.handlerView(main, "bottomClicked").performClick();
        ActivityPlayer player = App.open(ActivityPlayer.class, shadowOf(main).getNextStartedActivity());
        App.idle(100);
        View art = player.findViewById(R.id.album_art);
        long time = SystemClock.uptimeMillis();
        // A leftward swipe on the album art: down at x 300 and up at x 50 100 ms later, 250 px in
        // all.
        art.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 50, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 50, 50, 0));
        App.idle(0);
        int position = App.service.getCurrentPosition();
        // The position must be at least the 10 s skip and below 12 s, which allows up to 2 s more;
        // the message shows the position if the check fails.
        assertTrue(String.valueOf(position), position >= 10000 && position < 12000);
    }

    @Test
    public void itsLinksOpenThemesFoldersAndAboutWhichShowsTheVersion() throws Exception {
        ActivityMain main = App.launch(App.writeSamples(music.getRoot()));
        ActivitySettings settings = openSettings(main);
        EditTagsTest.handlerView(settings, "onThemesClicked").performClick();
        // Themes and folder choice are checked only by the class of the started activity; About is
        // opened so its text can be read.
        assertEquals(ActivityThemes.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        EditTagsTest.handlerView(settings, "onChooseFoldersClicked").performClick();
        assertEquals(ActivityChooseFolders.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        EditTagsTest.handlerView(settings, "aboutClicked").performClick();
        ActivityAbout about = App.open(ActivityAbout.class, shadowOf(settings).getNextStartedActivity());
        assertEquals(about.getString(R.string.version) + " 1.0", ((TextView) about.findViewById(R.id.app_ver_txt)).getText().toString());
    }
}
