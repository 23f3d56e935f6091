/*
 * Tests the three tag editors reached from the main screen's row menus: one song's tags and cover,
 * a rename of an album, artist or genre, and an album's cover. Each test writes tagged files with
 * TestAudio, launches the app over them, opens an editor with the intent a row menu item starts,
 * fills its fields and presses OK. It then answers the write request with
 * MediaLibrary.answerRequest and reads the files back with jaudiotagger and the main screen's
 * pages with App.rows. Other tests share the static helpers: handlerView finds a button by its
 * android:onClick name, and page and rowMenu reach the pager's lists.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import renvania.musicplayer.pager.ViewPagerAdapter;
import renvania.musicplayer.pro.R;

@RunWith(RobolectricTestRunner.class)
public class EditTagsTest {

    @Rule
    public TemporaryFolder music = new TemporaryFolder();

    /** The view in the activity's window whose android:onClick names the handler. */
    static View handlerView(Activity activity, String handler) {
        // A null result fails the test, with the handler's name as the message.
        View view = handlerView(activity.getWindow().getDecorView(), handler);
        assertNotNull(handler, view);
        return view;
    }

    /**
     * This is a depth-first search: a view matches when its click listener, read through private
     * fields, holds the handler name in mMethodName, as the listeners made for android:onClick do.
     */
    static View handlerView(View view, String handler) {
        try {
            // This is null for a view that never had a listener set, and then the view cannot
            // match.
            Object info = field(View.class, "mListenerInfo").get(view);
            Object listener = info == null ? null : field(info.getClass(), "mOnClickListener").get(info);
            if (listener != null && handler.equals(field(listener.getClass(), "mMethodName").get(listener))) {
                return view;
            }
        } catch (Exception e) {
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = handlerView(((ViewGroup) view).getChildAt(i), handler);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * getDeclaredField sees only fields the class itself declares, not inherited ones, so the type
     * passed must be the declaring class.
     */
    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static AbsListView page(ActivityMain main, int page) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The cast assumes the pager's page at that index is a list view.
        return (AbsListView) ((ViewPagerAdapter) pager.getAdapter()).getPageView(page);
    }

    /**
     * Picks an item of the menu of a row of a main screen page (1 songs, 2 artists, 4 albums,
     * 5 genres) and gives the screen that it starts.
     */
    static Intent rowMenu(ActivityMain main, int page, int row, int item) {
        AbsListView list = page(main, page);
        // A fresh row view is built with a null convertView, and clicking its menu button shows
        // the popup that ShadowPopupMenu records.
        list.getAdapter().getView(row, null, list).findViewById(R.id.menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(item, 0);
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees only
        // what this menu item started.
        return shadowOf(main).getNextStartedActivity();
    }

    /** A PNG picture of the given size in the test's folder. */
    File image(int width, int height) throws Exception {
        File file = music.newFile();
        // The image is blank, so only its width and height matter to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Answers the screen's image picker with a picture and waits until the screen has read it. */
    void pickImage(Activity screen, File image) {
        // The edit button must start a request for result with ACTION_GET_CONTENT, and the reply
        // hands back the file's Uri.
        handlerView(screen, "editButtonClicked").performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // This is the dialog shown while the screen reads the picture; once it closes, the picture
        // has been read.
        Dialog opening = ShadowDialog.getLatestDialog();
        LyricsTest.waitFor(() -> !opening.isShowing());
    }

    static void idleUntilFinished(Activity activity) {
        LyricsTest.waitFor(activity::isFinishing);
    }

    static Tag tag(File file) throws Exception {
        return AudioFileIO.read(file).getTag();
    }

    static BufferedImage cover(File file) throws Exception {
        // Decodes the first embedded picture's bytes so that a test can check its pixel size.
        return ImageIO.read(new ByteArrayInputStream(tag(file).getFirstArtwork().getBinaryData()));
    }

    @Test
    public void songMenuEditTagsWritesTagsAndCoverAndTheLibraryShowsThem() throws Exception {
        // There is a single song, so the songs page has just row 0, and its track number is 2.
        File song = TestAudio.write(new File(music.getRoot(), "a.mp3"), 2000, "Old Title", "Old Artist", "Old Album", "Pop", "2000", "2");
        ActivityMain main = App.launch(music.getRoot());
        // Page 1, row 0, item Edit tags: the song's editor opens with its current tags filled in.
        ActivityEditTags edit = App.open(ActivityEditTags.class, rowMenu(main, 1, 0, R.id.edit_tags));
        EditText title = edit.findViewById(R.id.song_title);
        assertEquals("Old Title", title.getText().toString());
        assertEquals("2", ((EditText) edit.findViewById(R.id.song_track_number)).getText().toString());
        assertEquals("2000", ((EditText) edit.findViewById(R.id.song_year)).getText().toString());
        title.setText("New Title");
        ((EditText) edit.findViewById(R.id.song_artist)).setText("New Artist");
        ((EditText) edit.findViewById(R.id.song_album)).setText("New Album");
        ((EditText) edit.findViewById(R.id.song_genre)).setText("Jazz");
        ((EditText) edit.findViewById(R.id.song_year)).setText("1999");
        ((EditText) edit.findViewById(R.id.song_track_number)).setText("7");
        pickImage(edit, image(40, 30));
        handlerView(edit, "okClicked").performClick();
        // OK asks for leave to write the file; answering true grants it, and the editor then
        // writes and finishes.
        MediaLibrary.answerRequest(edit, true);
        idleUntilFinished(edit);

        Tag tag = tag(song);
        assertEquals("New Title", tag.getFirst(FieldKey.TITLE));
        assertEquals("New Artist", tag.getFirst(FieldKey.ARTIST));
        assertEquals("New Album", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Jazz", tag.getFirst(FieldKey.GENRE));
        assertEquals("1999", tag.getFirst(FieldKey.YEAR));
        assertEquals("7", tag.getFirst(FieldKey.TRACK));
        // The picture is cropped to a square.
        assertEquals(30, cover(song).getWidth());
        assertEquals(30, cover(song).getHeight());
        // The library shows the new tags at once: the album page shows the album and its artist,
        // and the genre page counts one song.
        assertEquals(Arrays.asList("New Title | New Artist"), App.rows(page(main, 1)));
        assertEquals(Arrays.asList("New Album | New Artist"), App.rows(page(main, 4)));
        assertEquals(Arrays.asList("Jazz | 1 song"), App.rows(page(main, 5)));
    }

    @Test
    public void anEmptyFieldOrADeclinedWriteLeavesTheFileAlone() throws Exception {
        // The track is written as 2003, so the editor has to drop the thousands and show 3.
        File song = TestAudio.write(new File(music.getRoot(), "a.mp3"), 2000, "Old Title", "Old Artist", "Old Album", "Pop", "2000", "2003");
        ActivityMain main = App.launch(music.getRoot());
        ActivityEditTags edit = App.open(ActivityEditTags.class, rowMenu(main, 1, 0, R.id.edit_tags));
        // A track number with the disc in its thousands shows without it.
        assertEquals("3", ((EditText) edit.findViewById(R.id.song_track_number)).getText().toString());
        EditText title = edit.findViewById(R.id.song_title);
        title.setText("");
        handlerView(edit, "okClicked").performClick();
        assertEquals(edit.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        // The empty title stops OK with a toast, before any write request is sent.
        assertNull(shadowOf(edit).getLastIntentSenderRequest());

        title.setText("New Title");
        handlerView(edit, "okClicked").performClick();
        // Declining the write leaves the editor open and the file unchanged; the idle gives any
        // pending work time to show otherwise.
        MediaLibrary.answerRequest(edit, false);
        App.idle(200);
        assertFalse(edit.isFinishing());
        assertEquals("Old Title", tag(song).getFirst(FieldKey.TITLE));
    }

    @Test
    public void tagsThatCannotBeWrittenAreNotShownAsSaved() throws Exception {
        // The tag writer cannot write into a WAV file.
        TestAudio.write(new File(music.getRoot(), "a.wav"), 2000, "Old Title", "Old Artist", "Old Album", "Pop", "2000", "2");
        ActivityMain main = App.launch(music.getRoot());
        ActivityEditTags edit = App.open(ActivityEditTags.class, rowMenu(main, 1, 0, R.id.edit_tags));
        ((EditText) edit.findViewById(R.id.song_title)).setText("New Title");
        handlerView(edit, "okClicked").performClick();
        MediaLibrary.answerRequest(edit, true);
        // The failure is reported by a toast, which does not appear at once, so the test polls for
        // it.
        LyricsTest.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(edit.getString(R.string.tags_not_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The library keeps the old title as well as the file.
        assertEquals(Arrays.asList("Old Title | Old Artist"), App.rows(page(main, 1)));
        App.service.pausePlayback();
        // A second service built over the same folder reads the file afresh and still finds the
        // old title.
        assertEquals("Old Title", App.startService(music.getRoot()).getSortedSongs().get(0).getTitle());
    }

    @Test
    public void renamingAnAlbumAnArtistAndAGenreRewritesEachOfTheirSongs() throws Exception {
        // The two Miles Davis songs share Kind of Blue and Jazz, while the Beatles song differs in
        // album, artist and genre.
        File[] songs = {
                TestAudio.write(new File(music.getRoot(), "a.mp3"), 2000, "A", "Miles Davis", "Kind of Blue", "Jazz", "1959", "1"),
                TestAudio.write(new File(music.getRoot(), "b.mp3"), 2000, "B", "Miles Davis", "Kind of Blue", "Jazz", "1959", "2"),
                TestAudio.write(new File(music.getRoot(), "c.mp3"), 2000, "C", "The Beatles", "Revolver", "Rock", "1966", "1")};
        ActivityMain main = App.launch(music.getRoot());
        // Kind of Blue sorts before Revolver, so it is row 0 of the albums page; on the artists
        // page The Beatles is row 1, after Miles Davis.
        rename(main, 4, 0, R.id.song_album, "Kind of Blue", "Blue");
        assertEquals(Arrays.asList("Blue", "Blue", "Revolver"), fields(songs, FieldKey.ALBUM));
        assertEquals(Arrays.asList("Blue | Miles Davis", "Revolver | The Beatles"), App.rows(page(main, 4)));
        rename(main, 2, 1, R.id.song_artist, "The Beatles", "Beatles");
        assertEquals(Arrays.asList("Miles Davis", "Miles Davis", "Beatles"), fields(songs, FieldKey.ARTIST));
        // Renamed to Beatles, that artist now sorts before Miles Davis.
        assertEquals(Arrays.asList("Beatles | 1 song", "Miles Davis | 2 songs"), App.rows(page(main, 2)));
        rename(main, 5, 0, R.id.song_genre, "Jazz", "Cool Jazz");
        assertEquals(Arrays.asList("Cool Jazz", "Cool Jazz", "Rock"), fields(songs, FieldKey.GENRE));
        assertEquals(Arrays.asList("Cool Jazz | 2 songs", "Rock | 1 song"), App.rows(page(main, 5)));
        // The titles stay.
        assertEquals(Arrays.asList("A", "B", "C"), fields(songs, FieldKey.TITLE));
    }

    /** Renames a row of a main screen page through its menu's rename item and the editor's field. */
    static void rename(ActivityMain main, int page, int row, int field, String name, String newName) {
        // The rename item opens ActivityEditTags2, where the field given by the id must hold the
        // current name before it is replaced.
        ActivityEditTags2 edit = App.open(ActivityEditTags2.class, rowMenu(main, page, row, R.id.rename));
        EditText input = edit.findViewById(field);
        assertEquals(name, input.getText().toString());
        input.setText(newName);
        handlerView(edit, "okClicked").performClick();
        MediaLibrary.answerRequest(edit, true);
        idleUntilFinished(edit);
    }

    static List<String> fields(File[] files, FieldKey key) throws Exception {
        List<String> values = new ArrayList<>();
        // Gives one value per file, in the order of the array.
        for (File file : files) {
            values.add(tag(file).getFirst(key));
        }
        return values;
    }

    @Test
    public void changingAnAlbumCoverWritesThePictureIntoEachOfItsSongs() throws Exception {
        // Only a.mp3 starts with a 20 by 20 cover; b.mp3 shares its album without one, and c.mp3
        // belongs to another album.
        File[] songs = {
                TestAudio.write(new File(music.getRoot(), "a.mp3"), 2000, "A", "Miles Davis", "Kind of Blue", "Jazz", "1959", "1", image(20, 20)),
                TestAudio.write(new File(music.getRoot(), "b.mp3"), 2000, "B", "Miles Davis", "Kind of Blue", "Jazz", "1959", "2"),
                TestAudio.write(new File(music.getRoot(), "c.mp3"), 2000, "C", "The Beatles", "Revolver", "Rock", "1966", "1")};
        ActivityMain main = App.launch(music.getRoot());
        ActivityEditTags3 edit = App.open(ActivityEditTags3.class, rowMenu(main, 4, 0, R.id.change_cover));
        // OK without a picture opens the picker instead.
        handlerView(edit, "okClicked").performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(edit).getNextStartedActivityForResult().intent.getAction());
        // That OK requested no write.
        assertNull(shadowOf(edit).getLastIntentSenderRequest());
        // The picked picture is 64 by 80, so a square crop leaves 64 by 64.
        pickImage(edit, image(64, 80));
        handlerView(edit, "okClicked").performClick();
        MediaLibrary.answerRequest(edit, true);
        idleUntilFinished(edit);
        // Both songs of the album end up with exactly one picture, the new one, so the old 20 by
        // 20 cover was replaced rather than added to.
        for (int i = 0; i < 2; i++) {
            assertEquals(1, tag(songs[i]).getArtworkList().size());
            assertEquals(64, cover(songs[i]).getWidth());
            assertEquals(64, cover(songs[i]).getHeight());
        }
        // The song of the other album gets no picture.
        assertNull(tag(songs[2]).getFirstArtwork());
        assertEquals(Arrays.asList("A", "B", "C"), fields(songs, FieldKey.TITLE));
    }
}
