/*
 * Builds the larger home-screen widget each time the system asks for an update: tapping the body
 * opens ActivityMain, three buttons send previous, play-pause and next requests to MainService,
 * and the text comes from the widget_settings preferences. Its second line shows the song length
 * and album, where the smaller widget shows only the artist. Values are read only inside onUpdate,
 * and one RemoteViews is applied to every widget id passed in.
 */
package renvania.musicplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import renvania.musicplayer.pro.R;

public class Widget2 extends AppWidgetProvider
{
    SharedPreferences preferences;
    int pendingIntentFlags;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Any exception aborts the whole update and is dropped, so the widgets keep their previous
        // views.
        try
        {
            super.onUpdate(context, appWidgetManager, appWidgetIds);

            // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the extras given
            // here.
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;


            Intent intent = new Intent(context, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("intent", "start_from_widget");
            // Request codes 100 to 103 keep the four PendingIntents apart; the service intents
            // differ only in extras, which PendingIntent matching ignores.
            PendingIntent rootPendingIntent = PendingIntent.getActivity(context, 100, intent, pendingIntentFlags);

            Intent prevIntent = new Intent(context, MainService.class);
            prevIntent.putExtra("widget_prev", true);
            Intent pauseIntent = new Intent(context, MainService.class);
            pauseIntent.putExtra("widget_play_pause", true);
            Intent nextIntent = new Intent(context, MainService.class);
            nextIntent.putExtra("widget_next", true);

            // getForegroundService starts MainService in foreground mode, which the platform
            // requires to call startForeground soon after.
            PendingIntent prevPendingIntent = PendingIntent.getForegroundService(context, 101, prevIntent, pendingIntentFlags);
            PendingIntent pausePendingIntent = PendingIntent.getForegroundService(context, 102, pauseIntent, pendingIntentFlags);
            PendingIntent nextPendingIntent = PendingIntent.getForegroundService(context, 103, nextIntent, pendingIntentFlags);


            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget_2);

            remoteViews.setOnClickPendingIntent(R.id.widget_root, rootPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_prev, prevPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_pause, pausePendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_next, nextPendingIntent);


            preferences = context.getSharedPreferences("widget_settings", Context.MODE_PRIVATE);

            // The defaults apply before anything is stored, giving "Unknown" text, a length of 0
            // and the play icon.
            String songName = preferences.getString("song_name", "Unknown");
            String artistName = preferences.getString("artist_name", "Unknown");
            String albumName = preferences.getString("album_name", "Unknown");
            long maxProgress = preferences.getLong("song_length", 0);
            boolean isPlaying = preferences.getBoolean("is_playing", false);
            // Minutes and seconds are each taken modulo 60. Example: 245000 ms gives 4 minutes and
            // 245 % 60 = 5 seconds, so "04:05"; 3725000 ms gives 62 % 60 = 2 minutes and 5
            // seconds, so "02:05", dropping the hour.
            String songLength = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(maxProgress) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(maxProgress) % TimeUnit.MINUTES.toSeconds(1));

            remoteViews.setTextViewText(R.id.widget_txt_1, songName + "  \u2022  " + artistName);
            remoteViews.setTextViewText(R.id.widget_txt_2, songLength + "  \u2022  " + albumName);
            remoteViews.setImageViewResource(R.id.widget_album_art, R.drawable.album_art_round);
            // The button shows pause while playing and play otherwise.
            remoteViews.setImageViewResource(R.id.widget_pause, isPlaying ? R.drawable.z_abs_pause_1 : R.drawable.z_abs_play_1);

            // The same views go to every instance of this widget.
            for (int id : appWidgetIds)
                appWidgetManager.updateAppWidget(id, remoteViews);
        } catch (Exception e) { }
    }
}
