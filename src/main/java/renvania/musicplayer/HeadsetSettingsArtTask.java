/*
 * Timer task for the headset settings screen: on each tick it posts a new
 * HeadsetSettingsArtUpdater to the screen's handler, so the art check runs on the handler's thread
 * rather than the timer thread.
 */
package renvania.musicplayer;

import java.util.TimerTask;

class HeadsetSettingsArtTask extends TimerTask {
    final Settings_headset settings;

    HeadsetSettingsArtTask(Settings_headset activity) {
        super();
        this.settings = activity;
    }

    @Override
    public void run() {
        settings.handler.post(new HeadsetSettingsArtUpdater(this));
    }
}
