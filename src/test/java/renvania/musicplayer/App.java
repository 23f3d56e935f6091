/*
 * Test helper, shared by the start command and the tests: starts the program under Robolectric as
 * a user would. Robolectric creates no service on its own, so this plays the host's part: it
 * creates MainService once, hands its binder to every bindService, and runs the main looper while
 * the library loads on the service's thread.
 */
package renvania.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class App {

    public static MainService service;
    static ServiceController<MainService> serviceController;

    // jaudiotagger reports every file it reads. Held here, since the logging keeps loggers weakly.
    static final Logger tagLog = Logger.getLogger("org.jaudiotagger");

    static {
        tagLog.setLevel(Level.OFF);
    }

    /** Four short tagged songs in two folders, for when no music folder is named. */
    public static File writeSamples(File folder) throws Exception {
        TestAudio.write(new File(folder, "rock/yellow.mp3"), 3000, "Yellow Submarine", "The Beatles", "Revolver", "Rock", "1966", "1");
        TestAudio.write(new File(folder, "rock/jude.mp3"), 4000, "Hey Jude", "The Beatles", "Hey Jude", "Rock", "1968", "1");
        TestAudio.write(new File(folder, "jazz/so_what.mp3"), 3000, "So What", "Miles Davis", "Kind of Blue", "Jazz", "1959", "1");
        TestAudio.write(new File(folder, "jazz/blue.mp3"), 5000, "Blue in Green", "Miles Davis", "Kind of Blue", "Jazz", "1959", "3");
        return folder;
    }

    /**
     * Registers the media library over the folder, grants the audio permission, creates the
     * service and waits for its library.
     */
    public static MainService startService(File folder) {
        forgetEarlierScreens();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        MediaLibrary.register(app, folder);
        serviceController = Robolectric.buildService(MainService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
        waitForLibrary();
        return service;
    }

    /**
     * Robolectric keeps appcompat's static list of live screens from one test to the next. A
     * night-mode change (the theme setting) would then recreate screens of earlier tests, whose
     * windows are gone.
     */
    static void forgetEarlierScreens() {
        try {
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActiveDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the service has handed over its library. */
    public static void waitForLibrary() {
        long end = System.currentTimeMillis() + 20000;
        do {
            idle(20);
        } while (service.isLoading() && System.currentTimeMillis() < end);
        idle(0);
    }

    /** Lets background threads run for ms, then runs what they posted to the main looper. */
    public static void idle(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {}
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher: SplashScreen, which opens ActivityMain after its timer. */
    public static ActivityMain launch(File folder) {
        startService(folder);
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = null;
        long end = System.currentTimeMillis() + 5000;
        while (next == null && System.currentTimeMillis() < end) {
            idle(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        return open(ActivityMain.class, next);
    }

    /** Opens a screen with the intent that started it, as the system would. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(0);
        return activity;
    }

    /** The texts of each row of a list, a row's texts joined by " | ". */
    public static ArrayList<String> rows(AbsListView list) {
        ArrayList<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
