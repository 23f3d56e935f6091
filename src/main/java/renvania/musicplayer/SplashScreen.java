/*
 * Splash screen: it shows its layout and, from Lollipop on, lets the window draw the system bar
 * backgrounds over the z4startbk background. After 500 ms a timer posts a step to the main-thread
 * handler that opens ActivityMain and finishes this activity.
 */
package renvania.musicplayer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.pro.R;

public class SplashScreen extends androidx.appcompat.app.AppCompatActivity {

    Timer timer;
    Handler handler;
    TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        Window window = getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setBackgroundDrawableResource(R.drawable.z4startbk);
        }

        timer = new Timer();
        handler = new Handler();

        // The timer calls run on its own thread, so it only posts to handler, which was created on
        // the main thread in onCreate, where the activity is started.
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        Intent mainScreen = new Intent(getApplicationContext(), ActivityMain.class);
                        startActivity(mainScreen);
                        // Finishing removes the splash screen, so Back from ActivityMain does not
                        // return to it.
                        finish();
                    }
                });
            }
        };

        // A one-shot schedule with no period, so ActivityMain is opened once, 500 ms after
        // onCreate.
        timer.schedule(timerTask, 500);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            // The zero resources remove the transition animation when the splash screen is left.
            overridePendingTransition(0, 0);
        }

        catch (Exception e) {}
    }


    @Override
    public void onResume()
    { super.onResume(); }


    @Override
    public void onStart() { super.onStart(); }


    @Override
    public void onStop() { super.onStop(); }
}
