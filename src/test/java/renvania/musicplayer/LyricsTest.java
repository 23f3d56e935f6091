/*
 * Robolectric tests of the lyrics screens: showing lyrics embedded in the song file, writing
 * edited lyrics back into it, and starting a web search. openLyrics writes a single MP3 with
 * jaudiotagger and launches the app on its folder. It then walks from the song list through the
 * player's menu to the lyrics screen, and the edit and search screens are opened from there. Every
 * wait for screen content goes through waitFor, which polls until a condition holds or 20 seconds
 * pass.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import renvania.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    /**
     * The file written by the latest openLyrics call; tests read its tag back to check what was
     * saved.
     */
    File song;

    /** Plays the song "So What", whose file holds the lyrics given, and opens the player's lyrics screen. */
    ActivityLyricsEmbedded openLyrics(String words) throws Exception {
        song = TestAudio.write(new File(music.getRoot(), "so_what.mp3"), 2000, "So What", "Miles Davis", "Kind of Blue", "Jazz", "1959", "1");
        // With null no lyrics field is written, so the file has none.
        if (words != null) {
            AudioFile file = AudioFileIO.read(song);
            file.getTag().setField(FieldKey.LYRICS, words);
            // commit writes the changed tag into the file before the app is launched on the
            // folder.
            file.commit();
        }
        ActivityMain main = App.launch(music.getRoot());
        // Page 1 of the main screen lists the songs; clicking row 0, the only song, starts it.
        AbsListView songs = EditTagsTest.page(main, 1);
        songs.getAdapter().getView(0, null, songs).performClick();
        // The bottom bar tap starts the player, and App.open builds that screen from the intent
        // Robolectric recorded.
        EditTagsTest.handlerView(main, "bottomClicked").performClick();
        ActivityPlayer player = App.open(ActivityPlayer.class, shadowOf(main).getNextStartedActivity());
        EditTagsTest.handlerView(player, "menuButtonClicked").performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.lyrics, 0);
        ActivityLyricsEmbedded lyrics = App.open(ActivityLyricsEmbedded.class, shadowOf(player).getNextStartedActivity());
        TextView text = lyrics.findViewById(R.id.lyrics_text_view);
        // Lyrics appear after the screen opens, so this waits for non-empty text; the not-found
        // message also counts.
        waitFor(() -> text.getText().length() > 0);
        return lyrics;
    }

    /**
     * Runs the main looper, the screens' 200 ms timers (real threads) and their delayed posts
     * until the condition holds.
     */
    static void waitFor(BooleanSupplier done) {
        // Wall-clock deadline of 20000 ms. Each pass idles App for 20 ms and moves the main
        // looper's clock on by 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            App.idle(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Fails the test when the deadline passed before the condition held.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theLyricsScreenShowsTheFilesLyricsAndItsEditorWritesThem() throws Exception {
        ActivityLyricsEmbedded lyrics = openLyrics("So what\nOh so what");
        assertEquals("So What", ((TextView) lyrics.findViewById(R.id.song_name)).getText().toString());
        assertEquals("So what\nOh so what", ((TextView) lyrics.findViewById(R.id.lyrics_text_view)).getText().toString());

        EditTagsTest.handlerView(lyrics, "editButtonClicked").performClick();
        ActivityLyricsEdit edit = App.open(ActivityLyricsEdit.class, shadowOf(lyrics).getNextStartedActivity());
        EditText text = edit.findViewById(R.id.lyrics_edit_text);
        // The editor also fills its text after opening, so it is waited for the same way.
        waitFor(() -> text.getText().length() > 0);
        assertEquals("So what\nOh so what", text.getText().toString());
        // The trailing space is dropped on save: "New words " is stored as "New words".
        text.setText("New words ");
        EditTagsTest.handlerView(edit, "okClicked").performClick();
        // Answers yes to the system request the save raises, then waits for the editor to finish.
        MediaLibrary.answerRequest(edit, true);
        EditTagsTest.idleUntilFinished(edit);
        assertEquals("New words", AudioFileIO.read(song).getTag().getFirst(FieldKey.LYRICS));
    }

    @Test
    public void aSongWithoutLyricsShowsNoneAndEmptyLyricsAreNotSaved() throws Exception {
        ActivityLyricsEmbedded lyrics = openLyrics(null);
        assertEquals(lyrics.getString(R.string.lyrics_not_found), ((TextView) lyrics.findViewById(R.id.lyrics_text_view)).getText().toString());
        EditTagsTest.handlerView(lyrics, "editButtonClicked").performClick();
        ActivityLyricsEdit edit = App.open(ActivityLyricsEdit.class, shadowOf(lyrics).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.lyrics_edit_text)).setText("  ");
        EditTagsTest.handlerView(edit, "okClicked").performClick();
        // Whitespace-only text counts as empty: a toast is shown and no system request is made.
        assertEquals(edit.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getLastIntentSenderRequest());
    }

    @Test
    public void searchOpensAWebSearchForTheSongsLyrics() throws Exception {
        ActivityLyricsEmbedded lyrics = openLyrics(null);
        EditTagsTest.handlerView(lyrics, "searchLyricsClicked").performClick();
        ActivityLyrics search = App.open(ActivityLyrics.class, shadowOf(lyrics).getNextStartedActivity());
        WebView web = search.findViewById(R.id.lyrics_web_view);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The query is the artist, then the title, then lyrics, with words joined by +.
        assertEquals("https://www.google.com/search?q=Miles+Davis+So+What+lyrics", shadowOf(web).getLastLoadedUrl());
    }
}
