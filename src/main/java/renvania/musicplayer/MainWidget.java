/*
 * Builds one RemoteViews layout for the home-screen widget. It wires the widget root to open
 * MainActivity and five buttons to start MainService with a flagging extra. It then asks the
 * service for widget details and applies the same views to every widget id passed in.
 */
package renvania.musicplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import renvania.musicplayer.pro.R;

public class MainWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId[]) {
        // Any exception is logged; a failed service start still lets the widgets update.
        try {
            Intent intentMain = new Intent(context, MainActivity.class);
            // Launcher action and category with these flags bring an existing task forward; the
            // intent extra carries startfromwidget for the receiving activity to read.
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intentMain.setAction(Intent.ACTION_MAIN);
            intentMain.addCategory(Intent.CATEGORY_LAUNCHER);
            intentMain.putExtra("intent", "startfromwidget");
            // Distinct request codes 100 to 105 keep the six PendingIntents apart; intents that
            // differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite
            // one with another.
            PendingIntent actionMainPending =  PendingIntent.getActivity(context, 100, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent intentPlayPrev = new Intent(context, MainService.class);
            // Each button intent targets the same service and differs only in which single boolean
            // extra is set.
            intentPlayPrev.putExtra("widprev", true);
            PendingIntent actionPlayPrevPending =  PendingIntent.getService(context, 101, intentPlayPrev, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent intentPlayPause = new Intent(context, MainService.class);
            intentPlayPause.putExtra("widpause", true);
            PendingIntent actionPlayPausePending =  PendingIntent.getService(context, 102, intentPlayPause, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent intentPlayNext = new Intent(context, MainService.class);
            intentPlayNext.putExtra("widnext", true);
            PendingIntent actionPlayNextPending =  PendingIntent.getService(context, 103, intentPlayNext, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent intentPlayShuffle = new Intent(context, MainService.class);
            intentPlayShuffle.putExtra("widshuffle", true);
            PendingIntent actionPlayShufflePending =  PendingIntent.getService(context, 104, intentPlayShuffle, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent intentPlayRepeat = new Intent(context, MainService.class);
            intentPlayRepeat.putExtra("widrepeat", true);
            PendingIntent actionPlayRepeatPending =  PendingIntent.getService(context, 105, intentPlayRepeat, PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget1layout);
            view.setOnClickPendingIntent(R.id.widget1root, actionMainPending);
            view.setOnClickPendingIntent(R.id.widprev, actionPlayPrevPending);
            view.setOnClickPendingIntent(R.id.widpause, actionPlayPausePending);
            view.setOnClickPendingIntent(R.id.widnext, actionPlayNextPending);
            view.setOnClickPendingIntent(R.id.widshuffle, actionPlayShufflePending);
            view.setOnClickPendingIntent(R.id.widrepeat, actionPlayRepeatPending);

            Intent intentLoad = new Intent(context, MainService.class);
            // A separate start request flagged widgetfilldetails, sent on every update.
            intentLoad.putExtra("widgetfilldetails", true);
            try {
                // On API 26 and later the service is started with startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intentLoad);
                } else {
                    context.startService(intentLoad);
                }
            } catch (Exception e) {
                Log.e("MainWidget", "Could not start service for widget details", e);
            }

            // Every id gets the identical RemoteViews; an empty array updates nothing.
            for (int i=0; i<appWidgetId.length; i++) {
                appWidgetManager.updateAppWidget(appWidgetId[i], view);
            }
        } catch (Exception e) {
            Log.e("MainWidget", "Widget update failed", e);
        }
    }
}
