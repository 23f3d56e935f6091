/*
 * Runs the music player as a bound foreground service that owns the song lists, two play queues,
 * playlists, favorites, audio effects and one MediaPlayer. Bound clients call its public methods
 * through LocalBinder, and notification and widget buttons send start intents that onStartCommand
 * reads. The media session, audio focus, phone and headphone callbacks call the same play, pause
 * and skip methods. Navigation walks originalQueue, or playingQueue when repeatMode is 3, and each
 * state change ends in showNotification, which also refreshes the session and both widgets.
 * Queues, favorites and playlists are written on a PlaylistSaver thread guarded by saveInProgress.
 */
package renvania.musicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.MusicLibrary;
import renvania.musicplayer.model.SelectionListener;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.VisibilityListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.PlaylistSaver;

/**
 * The class is itself the MediaPlayer error, seek-complete and completion listener and the audio
 * focus listener. So playSong and resumePlayback register this instance on each rebuilt player,
 * and requestAudioFocus passes this. Nearly every method wraps its body in a catch-all. A null
 * list or a failed call therefore ends the method quietly, keeping whatever state it had already
 * changed before the throw.
 */
public class MainService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,MediaPlayer.OnCompletionListener,AudioManager.OnAudioFocusChangeListener {

    /**
     * The one player for the whole service. It is reset and prepared again for every song, and it
     * is set to null if construction fails in onCreate; playback calls then throw and return
     * quietly.
     */
    MediaPlayer mediaPlayer;
    /**
     * Created in onCreate and released in releaseResources; updateMediaSession pushes state and
     * metadata into it on every notification refresh.
     */
    MediaSession mediaSession;
    PlaybackState.Builder playbackStateBuilder;
    PlaybackState playbackState;
    MediaMetadata.Builder metadataBuilder;
    MediaMetadata metadata;

    /**
     * allSongs holds the whole library, and playableSongs is the subset refreshPlayableSongs keeps
     * after excluded folders and short clips. selectedSongs and queueSnapshotSongs are lists
     * handed in by callers and returned as they are.
     */
    ArrayList<Song> allSongs,playableSongs,selectedSongs,queueSnapshotSongs;
    ArrayList<Album> albums;
    ArrayList<Artist> artists;
    ArrayList<Playlist> playlists;

    /**
     * Both queues hold song ids. originalQueue keeps the listing order and drives navigation in
     * every repeat mode except 3. playingQueue is its shuffled copy and is walked only when
     * repeatMode is 3. The queue edit methods change both lists together.
     */
    ArrayList<Long> playingQueue,originalQueue;
    /**
     * Favorite song ids in the user's order; moveFavorite reorders the list and saveFavorites
     * writes it one id per line.
     */
    ArrayList<Long> favoriteIds;

    ArrayList<Long> queueSnapshotIds;

    /**
     * Entries are matched by isFolderExcluded against getFolderFromPath output, which drops the
     * leading slash of a song path, so an entry only matches when written in that same form.
     */
    ArrayList<String> excludedFolders;

    Uri customUri=null;

    NotificationManager notificationManager;
    NotificationChannel notificationChannel;
    Notification.Builder notificationBuilder;
    Notification notification;

    AudioManager audioManager;

    PowerManager.WakeLock wakeLock;

    Timer timer;

    AudioFocusRequest audioFocusRequest;

    TelephonyManager telephonyManager;
    PhoneStateListener phoneStateListener;

    /**
     * settings holds playback state and preferences, read in onCreate and written by saveSettings.
     * widgetSettings holds the now-playing details written by saveWidgetSettings.
     */
    SharedPreferences settings,widgetSettings;
    SharedPreferences.Editor settingsEditor,widgetEditor;

    Equalizer equalizer;
    BassBoost bassBoost;
    Virtualizer virtualizer;

    /**
     * Filled by initEqualizer. bandLevels holds one level per band, bandLevelRange is the device's
     * [min, max] level pair, and bandCenterFreqs holds the center frequency of each band.
     */
    short[] bandLevels,bandLevelRange;
    int[] bandCenterFreqs;

    int bandCount=0;
    int presetCount=0;
    String[] presetNames;
    int currentPreset=0;
    /**
     * Effect strengths within the 0 to 1000 range that setBassBoostStrength and
     * setVirtualizerStrength accept; they are saved under bb_level and vr_level.
     */
    short bassBoostStrength=0;
    short virtualizerStrength=0;

    private IBinder binder = new LocalBinder();

    /**
     * volume and playSpeed are percentages: setVolume divides by 100 for the player, and a
     * playSpeed of 150 becomes speed 1.5f. seekSeconds is the fast forward and rewind step.
     * hideShortClipsSeconds is the length in whole seconds that a song must exceed to be playable.
     */
    int audioSessionId = 0;
    int volume=0;
    int playSpeed=100;
    int seekSeconds=30;
    int hideShortClipsSeconds=60;

    long crossFadeDuration,gapLessDuration;

    CountDownTimer sleepTimer;

    /**
     * -1 means no current song, so resumePlayback returns at once; the value is restored from
     * cur_song_id in onCreate.
     */
    long currentSongId = -1L;
    /**
     * Milliseconds left on the sleep timer as of its last tick. Ticks come once a minute, so the
     * value can lag by up to that much; it is 0 when no timer runs.
     */
    long sleepRemaining=0L;

    String appName="PowerAudioPro";
    /**
     * Storage paths under the app's private files directory, filled in by onCreate; they stay
     * empty strings if that step fails.
     */
    String dataDir="",playlistsDir="",favoritesFile="",ignoreFoldersFile="",playingQueueFile="",unshuffledQueueFile="",albumArtDir="",lyricsDir="";

    String songsSortOrder="name";
    String albumsSortOrder="name";
    String albumTracksSortOrder="name";
    String artistsSortOrder="name";
    String genresSortOrder="name";
    String foldersSortOrder="name";
    String folderSongsSortOrder="name";
    String artistSongsSortOrder="name";
    String genreSongsSortOrder="name";

    String queueTitle;
    String queueType;

    /**
     * currentPosition is the resume point in milliseconds, kept while paused. pendingAction holds
     * a deferred media command (1 play, 2 pause, 3 previous, 4 next, 5 toggle) set while the
     * library loads. For repeatMode, 1 wraps at the end of originalQueue, 2 replays the current
     * song on completion, and 3 walks the shuffled queue.
     */
    int currentPosition,pendingAction=0,pendingIntentFlags,repeatMode=0;

    /**
     * While loading is true, onStartCommand defers media commands. shuffle only changes through
     * setShuffle, which reshuffles the queue on a false-to-true switch.
     */
    boolean shuffle=false,pauseOnHeadphones=true,useEnglish=false,queueSelected=false,queueModified=false,loading=true;

    // true while the library or the session is being written to storage
    boolean saveInProgress=false;

    /**
     * hasAudioFocus decides whether playSong and resumePlayback ask for focus again.
     * pausedByInterrupt marks a pause caused by focus loss or a ringing call, so that a later
     * focus gain resumes playback.
     */
    Boolean hasAudioFocus=false;
    boolean pausedByInterrupt=false;

    Toast toast;

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same LocalBinder, which gives callers in this process direct
        // access to this instance.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        // Each setup step sits in its own try, so one failing part (preferences, storage, player,
        // telephony, session) does not stop the rest. Fields that a failed step should have set
        // keep their initial values.
        try{
            settings=getApplicationContext().getSharedPreferences("my_settings",MODE_PRIVATE);
            settingsEditor=settings.edit();
            // Restores the session saved by saveSettings; the second arguments are the values used
            // on a first run.
            currentSongId=settings.getLong("cur_song_id",-1L);
            currentPosition=settings.getInt("cur_song_pos",0);
            repeatMode=settings.getInt("repeat",0);
            shuffle=settings.getBoolean("shuffle",false);
            currentPreset=settings.getInt("cur_preset",0);
            bassBoostStrength=(short) settings.getInt("bb_level",500);
            virtualizerStrength=(short) settings.getInt("vr_level",0);
            // Volume always starts at 100 here rather than at a stored value.
            volume=100;
            playSpeed=settings.getInt("play_speed",100);
            seekSeconds=settings.getInt("fast_forward_duration",30);
            crossFadeDuration=settings.getLong("cross_fade_duration",0);
            gapLessDuration=settings.getLong("gap_less_duration",0);
            songsSortOrder=settings.getString("sort_songs","name");
            albumsSortOrder=settings.getString("sort_albums","name");
            albumTracksSortOrder=settings.getString("sort_album_tracks","name");
            artistsSortOrder=settings.getString("sort_artists","name");
            genresSortOrder=settings.getString("sort_genres","name");
            foldersSortOrder=settings.getString("sort_folders","name");
            folderSongsSortOrder=settings.getString("sort_folder_songs","name");
            artistSongsSortOrder=settings.getString("sort_artist_songs","name");
            genreSongsSortOrder=settings.getString("sort_genre_songs","name");
            // The stored default of 0 replaces the field's initial 60. On a first run only songs
            // under one whole second are hidden: a 900 ms song gives 0, and 0 > 0 fails.
            hideShortClipsSeconds=settings.getInt("hide_short_clips",0);
            pauseOnHeadphones=true;
            useEnglish=settings.getBoolean("use_english",false);
            queueTitle=settings.getString("queue_title","");
            queueType=settings.getString("queue_type","");
            queueSelected=settings.getBoolean("is_queue_selected",false);
            queueModified=settings.getBoolean("is_queue_modified",false);

            // commit writes synchronously, so service_running is on disk before the rest of
            // startup runs.
            settingsEditor.putBoolean("service_running",true);
            settingsEditor.commit();

            widgetSettings=getApplicationContext().getSharedPreferences("widget_settings",MODE_PRIVATE);
            widgetEditor=widgetSettings.edit();

        }catch (Exception e){
        }

        try{
            // mkdirs creates the whole chain and returns false without throwing when a directory
            // exists, so repeating it on every start changes nothing.
            dataDir=getFilesDir().getPath()+"/music_player/";
            playlistsDir=dataDir+"/playlists/";
            albumArtDir=dataDir+"/album_arts/";
            lyricsDir=dataDir+"/lyrics/";
            ignoreFoldersFile=dataDir+"/ignore_folders";
            playingQueueFile=dataDir+"/playing_queue";
            unshuffledQueueFile=dataDir+"/unshuffle_queue";
            favoritesFile=dataDir+"/favorites";
            String tagFile=dataDir+"/tags";

            File sDir=new File(dataDir);
            File plDir=new File(playlistsDir);
            File aaDir=new File(albumArtDir);
            File lyDir=new File(lyricsDir);

            sDir.mkdirs();
            plDir.mkdirs();
            aaDir.mkdirs();
            lyDir.mkdirs();
        }catch (Exception e){

        }
        loadLibrary(); // loads the library in the background
        try {
            // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new extras
            // instead of keeping the old ones. FLAG_IMMUTABLE stops receivers from altering the
            // intent.
            pendingIntentFlags=PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } catch (Exception e){

        }

        try {
            // A partial wake lock keeps the CPU running with the screen off. With reference
            // counting off, a single release frees it however many times acquire ran.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,appName);
            wakeLock.setReferenceCounted(false);
            acquireWakeLock();
        }catch (Exception e){}

        try {
            // The effects are created on this player's audio session id. The methods here only
            // reset the player between songs and never recreate it, so that id stays in use.
            mediaPlayer = new MediaPlayer();
            audioSessionId = mediaPlayer.getAudioSessionId();
            initEqualizer(audioSessionId);
        }catch (Exception e){
            mediaPlayer=null;
        }

        try {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW posts the notification without sound. The channel id must match the
            // one given to each Notification.Builder in showNotification and
            // showStartingNotification.
            notificationChannel = new NotificationChannel("PowerAudioProNotifyID", appName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }catch (Exception e){}

        try {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }catch (Exception e){
            audioManager=null;
        }

        try{
            phoneStateListener=new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    // Only a ringing call while music plays pauses it; pausedByInterrupt then lets
                    // the next audio focus gain resume.
                    if (state == TelephonyManager.CALL_STATE_RINGING && isPlaying()){
                        pausePlayback();
                        pausedByInterrupt=true;
                    }
                    super.onCallStateChanged(state, phoneNumber);
                }
            };
            telephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);

            telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
        }catch(Exception e){}

        try{
            // ACTION_AUDIO_BECOMING_NOISY is broadcast when output is about to move to the
            // speaker, such as headphones being unplugged; noisyReceiver then pauses.
            IntentFilter filter=new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(noisyReceiver,filter);
        }catch (Exception e){
            // fail silently
        }

        try {
            mediaSession = new MediaSession(getApplicationContext(), appName);
            // These flags let the session receive hardware media buttons and transport controls,
            // which arrive in the callback below.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(new MediaSession.Callback() {
                                         @Override
                                         public void onPlay() {
                                             super.onPlay();
                                             resumePlayback();
                                         }

                                         @Override
                                         public void onSkipToNext() {
                                             super.onSkipToNext();
                                             playNextTrack();
                                         }

                                         @Override
                                         public void onSkipToPrevious() {
                                             super.onSkipToPrevious();
                                             skipToPrevious();
                                         }

                                         @Override
                                         public void onStop() {
                                             // Stop pauses and then seeks to 0. The player is no
                                             // longer playing, so seekTo only stores 0 as
                                             // currentPosition, and the next play starts from the
                                             // beginning.
                                             super.onStop();
                                             pausePlayback();
                                             seekTo(0);
                                         }

                                         @Override
                                         public void onPause() {
                                             super.onPause();
                                             pausePlayback();
                                         }

                                         @Override
                                         public void onSeekTo(long pos) {
                                             super.onSeekTo(pos);
                                             // The session gives a long in milliseconds; the cast
                                             // to int holds positions up to about 24 days.
                                             seekTo((int) pos);
                                             showNotification(isPlaying());
                                         }
                                     }
            );
        }catch (Exception e){}

        try{
            // A service started with startForegroundService must call startForeground soon after.
            // A placeholder notification is therefore posted before any song is known.
            showStartingNotification(); // show temporary notification during startup
        }catch (Exception e){}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // After a restart under START_STICKY the system can pass a null intent. getExtras then
            // throws, the catch swallows it, and the service just stays started.
            if (intent.getExtras() != null) {
                // while the library is loading, the requested action is stored as a pending action
                if (intent.getBooleanExtra("media_play", false)) {
                    if (loading) {
                        setPendingAction(1);
                        return START_STICKY;
                    }
                    // Returning early keeps a second play request from rebuilding the player and
                    // jumping back to the stale stored position.
                    if (isPlaying()) {
                        return START_STICKY;
                    }
                    resumePlayback();
                } else if (intent.getBooleanExtra("media_pause", false)) {
                    if (loading) {
                        setPendingAction(2);
                        return START_STICKY;
                    }
                    if (isPlaying()) {
                        pausePlayback();
                    }
                } else if (intent.getBooleanExtra("media_prev", false)) {
                    if (loading) {
                        setPendingAction(3);
                        return START_STICKY;
                    }
                    skipToPrevious();
                } else if (intent.getBooleanExtra("media_next", false)) {
                    if (loading) {
                        setPendingAction(4);
                        return START_STICKY;
                    }
                    playNextTrack();
                } else if (intent.getBooleanExtra("notify_play_pause", false)) {
                    if (loading) {
                        setPendingAction(5);
                        return START_STICKY;
                    }
                    if (isPlaying()) {
                        pausePlayback();
                        return START_STICKY;
                    }
                    resumePlayback();
                } else if (intent.getBooleanExtra("notify_prev", false)) {
                    if (loading) {
                        setPendingAction(3);
                        return START_STICKY;
                    }
                    skipToPrevious();
                } else if (intent.getBooleanExtra("notify_next", false)) {
                    if (loading) {
                        setPendingAction(4);
                        return START_STICKY;
                    }
                    playNextTrack();
                } else if (intent.getBooleanExtra("notify_close", false)) {
                    closeService();
                } else if (intent.getBooleanExtra("widget_play_pause", false)) {
                    // While the library loads, the pressed widget button is swapped for its
                    // progress indicator (2 is play/pause). updateWidget1Info and
                    // updateWidget2Info put the buttons back on the next refresh.
                    if (loading) {
                        setPendingAction(5);
                        updateWidget1Controls(2);
                        updateWidget2Controls(2);
                        return START_STICKY;
                    }
                    if (isPlaying()) {
                        pausePlayback();
                        return START_STICKY;
                    }
                    resumePlayback();
                } else if (intent.getBooleanExtra("widget_prev", false)) {
                    if (loading) {
                        setPendingAction(3);
                        updateWidget1Controls(1);
                        updateWidget2Controls(1);
                        return START_STICKY;
                    }
                    skipToPrevious();
                } else if (intent.getBooleanExtra("widget_next", false)) {
                    if (loading) {
                        setPendingAction(4);
                        updateWidget1Controls(3);
                        updateWidget2Controls(3);
                        return START_STICKY;
                    }
                    playNextTrack();
                } else if (intent.getBooleanExtra("fill_widget_details", false)) {
                    // Fills both widgets with the current song without changing playback.
                    updateWidget1Info(isPlaying());
                    updateWidget2Info(isPlaying());
                } else if (intent.getLongExtra("save_preferences", -1L) != -1L) {
                    // requestSaveSettings sends this extra with an id other than -1. The default
                    // of -1 therefore means the extra is absent, and any other value triggers a
                    // save.
                    saveSessionAsync();
                }
            }
        } catch (Exception e) {}
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent must be tolerated above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // No cleanup runs here. releaseResources is reached through stopServiceAfterSave, which
        // calls it just before stopSelf.
        super.onDestroy();
    }

    /**
     * Binder for callers in the same process; getService hands back the running service so they
     * call its methods directly.
     */
    public class LocalBinder extends Binder{
        MainService getService(){
            return MainService.this;
        }
    }

    /* *************************************************************************************
     *  This section consists of miscellaneous methods
     * *************************************************************************************/

    public void setVolume(int value){
        try{
            // setVolume(40) sets both channels to 0.4f, while 150 is first capped to 100, that is
            // 1.0f. volume is stored before the player call, so it is kept even when mediaPlayer
            // is null and the call throws.
            value=Math.min(value,100);
            volume=value;
            float volLevel=(float)value/100;
            mediaPlayer.setVolume(volLevel,volLevel);
        }catch (Exception e){}
    }
    public int getVolume(){
        return volume;
    }

    public int getSeekSeconds(){
        return seekSeconds;
    }

    public void setSeekSeconds(int value){
        // Values outside 10 to 60 seconds are ignored without notice, so seekSeconds keeps its old
        // value.
        if (value>=10 && value<=60){
            seekSeconds=value;
        }
    }

    public void setHideShortClipsSeconds(int value){
        try {
            // Changing the threshold rebuilds playableSongs at once and tells playlist listeners,
            // so lists built from playableSongs drop or regain short songs.
            hideShortClipsSeconds=value;
            refreshPlayableSongs();
            notifyPlaylistListeners();

        }catch (Exception e){}
    }

    public int getHideShortClipsSeconds(){
        return hideShortClipsSeconds;
    }

    public void requestAudioFocus(){
        // Abandoning the earlier request means only one focus request is held at a time. On the
        // very first call there is no earlier request, and the catch covers that case.
        try {
            // This ensures a clean start
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }catch (Exception e){}
        try {
            // Media usage and music content type let the system treat this as music playback;
            // passing this registers onAudioFocusChange for later changes.
            audioFocusRequest=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes
                    (new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()).setOnAudioFocusChangeListener(this).build();
            int audioFocus=audioManager.requestAudioFocus(audioFocusRequest);
            // A request that is not granted leaves hasAudioFocus as it was, and the callers go on
            // to play anyway.
            if(audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
                hasAudioFocus=true;
            }
        }catch (Exception e){}
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            // Every kind of loss pauses, even the duckable one, rather than lowering the volume.
            // pausedByInterrupt is set only if something was playing, so a later gain never starts
            // music the user had paused.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback if it was paused by a focus loss or a call
                    if (pausedByInterrupt && !isPlaying()) {
                        resumePlayback();
                        pausedByInterrupt = false;
                    }
                    hasAudioFocus=true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (isPlaying()){
                        pausePlayback();
                        pausedByInterrupt=true;
                    }
                    hasAudioFocus=false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying()){
                        pausePlayback();
                        pausedByInterrupt=true;
                    }
                    hasAudioFocus=false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (isPlaying()){
                        pausePlayback();
                        pausedByInterrupt=true;
                    }
                    hasAudioFocus=false;
                    break;
            }
        }catch (Exception e){

        }
    }

    public long getSleepTimerRemaining(){
        return sleepRemaining;
    }

    // starts a sleep timer that pauses playback when it finishes; 0 cancels the timer
    public void startSleepTimer(long duration){
        try {
            // A running timer is cancelled first so that only one can pause playback; a duration
            // of 0 then just clears it.
            if (sleepTimer!=null){
                sleepTimer.cancel();
                sleepTimer=null;
                sleepRemaining=0L;
            }
            if (duration==0L){
                return;
            }
            // Ticks once a minute. With 1,800,000 ms (30 minutes), sleepRemaining falls by about
            // 60,000 on each tick, and onFinish pauses after the full duration.
            sleepTimer=new CountDownTimer(duration,60000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sleepRemaining=millisUntilFinished;
                }

                @Override
                public void onFinish() {
                    if (isPlaying()){
                        pausePlayback();
                    }
                    sleepTimer.cancel();
                    sleepTimer=null;
                    sleepRemaining=0L;
                }
            };
            sleepTimer.start();
            // Set after start so the getter reports the full duration before the first tick
            // updates it.
            sleepRemaining=duration;
        }catch (Exception e){}
    }

    /**
     * Returns the live list, not a copy, so callers that change it change the service's library.
     */
    public ArrayList<Song> getAllSongs(){
        return allSongs;
    }

    public ArrayList<Album> getAlbums(){
        return albums;
    }

    public void setAlbums(ArrayList<Album> list){
        try {
            // The setters copy the given elements into a new list, so later changes to the
            // caller's list do not reach the service.
            albums=new ArrayList<>();
            albums.addAll(list);
        }catch (Exception e){}
    }

    public ArrayList<Artist> getArtists(){
        return artists;
    }

    public void setArtists(ArrayList<Artist> list){
        try {
            artists=new ArrayList<>();
            artists.addAll(list);
        }catch (Exception e){}
    }

    public ArrayList<Song> getSelectedSongs(){
        return selectedSongs;
    }

    public void setSelectedSongs(ArrayList<Song> list){
        try {
            selectedSongs=new ArrayList<>();
            selectedSongs.addAll(list);
        }catch (Exception e){}
    }

    public ArrayList<Song> getQueueSnapshotSongs(){
        return queueSnapshotSongs;
    }

    public void saveQueueSnapshot(ArrayList<Long> ids){
        try {
            // An id with no library song adds null to queueSnapshotSongs, so the two snapshot
            // lists stay the same length and index-aligned.
            queueSnapshotIds=new ArrayList<>();
            queueSnapshotIds.addAll(ids);
            queueSnapshotSongs=new ArrayList<>();
            for (int i=0;i<ids.size();i++){
                queueSnapshotSongs.add(findSongById(ids.get(i)));
            }
        }catch (Exception e){}
    }

    public void setExcludedFolders(ArrayList<String> folders){
        try {
            // As in setHideShortClipsSeconds, playableSongs is refreshed at once. The folder list
            // reaches storage when a PlaylistSaver is next started with it.
            excludedFolders=new ArrayList<>();
            excludedFolders.addAll(folders);
            refreshPlayableSongs();
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    public int getPlaySpeed(){
        return playSpeed;
    }

    public ArrayList<Playlist> getPlaylists(){
        return playlists;
    }

    public int getPresetCount(){
        return presetCount;
    }

    public int getCurrentPreset(){
        return currentPreset;
    }

    public boolean isQueueModified(){
        return queueModified;
    }

    public boolean isQueueSelected(){
        return queueSelected;
    }

    public String getQueueTitle(){
        return queueTitle;
    }

    public String getQueueType(){
        return queueType;
    }

    public int getRepeatMode(){
        return repeatMode;
    }

    public int getAudioSessionId(){
        return audioSessionId;
    }

    public boolean isLoading(){
        return loading;
    }

    public void setCustomUri(Uri uri){
        try {
            customUri=uri;
        }catch (Exception e){}
    }

    public long[] getPlayingQueueIds(){
        try {
            // Copies the boxed ids into a primitive array. A null queue makes size throw, and the
            // method returns null instead.
            long[] queueIds = new long[playingQueue.size()];
            for (int i = 0; i < playingQueue.size(); i++) {
                queueIds[i] = playingQueue.get(i);
            }
            return queueIds;
        } catch (Exception e) {
            return null;
        }
    }

    public long[] getOriginalQueueIds(){
        try {
            // Same copy for originalQueue, with null for a queue that was never set.
            long[] queueIds = new long[originalQueue.size()];
            for (int i = 0; i < originalQueue.size(); i++) {
                queueIds[i] = originalQueue.get(i);
            }
            return queueIds;
        } catch (Exception e) {
            return null;
        }
    }

    public int getOriginalQueueSize(){
        try {
            // -1 marks a queue that was never set, because size throws on null.
            return originalQueue.size();
        }catch (Exception e){
            return -1;
        }
    }

    public ArrayList<Song> getPlayableSongs(){
        return playableSongs;
    }

    public String getSongsSortOrder(){
        return songsSortOrder;
    }

    public String getAlbumTracksSortOrder(){
        return albumTracksSortOrder;
    }

    public String getAlbumsSortOrder(){
        return albumsSortOrder;
    }

    public String getArtistSongsSortOrder(){
        return artistSongsSortOrder;
    }

    public String getArtistsSortOrder(){
        return artistsSortOrder;
    }

    public String getFolderSongsSortOrder(){
        return folderSongsSortOrder;
    }

    public String getFoldersSortOrder(){
        return foldersSortOrder;
    }

    public String getGenreSongsSortOrder(){
        return genreSongsSortOrder;
    }

    public String getGenresSortOrder(){
        return genresSortOrder;
    }

    public void setSongsSortOrder(String order){
        // The sort order setters only store the string. Lists are reordered the next time a getter
        // such as getSortedSongs runs, and saveSettings persists the values.
        songsSortOrder=order;
    }

    public void setAlbumTracksSortOrder(String order){
        albumTracksSortOrder=order;
    }

    public void setAlbumsSortOrder(String order){
        albumsSortOrder=order;
    }

    public void setArtistSongsSortOrder(String order){
        artistSongsSortOrder=order;
    }

    public void setArtistsSortOrder(String order){
        artistsSortOrder=order;
    }

    public void setFolderSongsSortOrder(String order){
        folderSongsSortOrder=order;
    }

    public void setFoldersSortOrder(String order){
        foldersSortOrder=order;
    }

    public void setGenreSongsSortOrder(String order){
        genreSongsSortOrder=order;
    }

    public void setGenresSortOrder(String order){
        genresSortOrder=order;
    }


    /* *************************************************************************************
     *  This section consists of Shuffle and Queue methods
     * *************************************************************************************/

    // shuffles the playing queue and moves the current song to the front
    public void shuffleQueue(){
        try{
            // Fisher-Yates: each step swaps position i with a random index from 0 to i, which
            // gives every order an equal chance. For a 3-item queue, i=2 picks from 0..2, then i=1
            // picks from 0..1.
            Random random=new Random();
            for (int i=playingQueue.size()-1;i>0;i--) {
                int index = random.nextInt(i + 1);
                long swapValue=playingQueue.get(index);
                playingQueue.set(index,playingQueue.get(i));
                playingQueue.set(i,swapValue);
            }
            // The current song is swapped to index 0 so that, in shuffle mode, playback continues
            // from it with the rest in random order. If it is not queued, indexOf gives -1 and get
            // throws, leaving the shuffled order as is. An empty queue throws at get(0) in the
            // same way.
            int curIndex=getCurrentQueueIndex();
            long swapVal=playingQueue.get(0);
            playingQueue.set(0,playingQueue.get(curIndex));
            playingQueue.set(curIndex,swapVal);
        }catch(Exception e){

        }
    }

    // this sets the repeat and shuffle mode based on the option selected by the user
    public void setRepeatMode(int setting){
        try {
            // Mode 3 turns shuffle on and any other mode turns it off. Because setShuffle
            // reshuffles only on an off-to-on change, choosing mode 3 twice does not reshuffle.
            repeatMode = setting;
            setShuffle(setting == 3);
        }catch (Exception e){}
    }

    // this enables or disables shuffle
    // if shuffle was disabled before and has been enabled, it shuffles the queue
    public void setShuffle(boolean value){
        try {

            // Equal values return at once. Turning shuffle off leaves playingQueue in shuffled
            // order, but outside mode 3 navigation reads originalQueue instead.
            if (shuffle == value) return;
            shuffle = value;
            if (value) {
                shuffleQueue();
            }
        }catch (Exception e){

        }
    }

    public void resetQueue2(long[] ids){
        // Delegates to resetQueue inside one more catch.
        try{
            resetQueue(ids);
        }catch (Exception e){}
    }

    // This resets the play and original queue from the supplied song ids array
    public void resetQueue(long[] queueIds){
        try {
            // Both lists are rebuilt from the same ids. playingQueue is shuffled here whatever the
            // shuffle flag says, since it is only read in mode 3. Duplicates are dropped
            // afterwards, so a shuffled [5,7,5] ends with each id once.
            playingQueue = new ArrayList<>();
            originalQueue = new ArrayList<>();
            for (int i = 0; i < queueIds.length; i++) {
                playingQueue.add(queueIds[i]);
                originalQueue.add(queueIds[i]);
            }
            shuffleQueue();
            removeDuplicateQueueIds();
        }catch (Exception e){}
    }

    public void setPlayingQueue(long[] queueIds){
        // Replaces only the playing queue and leaves originalQueue as it is, so restoring both
        // orders takes this call together with setOriginalQueue.
        try {
            playingQueue=new ArrayList<>();
            for (int i=0;i<queueIds.length;i++){
                playingQueue.add(queueIds[i]);
            }
        }catch (Exception e){}
    }

    public void setOriginalQueue(long[] queueIds){
        try {
            originalQueue=new ArrayList<>();
            for (int i=0;i<queueIds.length;i++){
                originalQueue.add(queueIds[i]);
            }
        }catch (Exception e){}
    }

    // resets both queues to all playable songs
    public void resetQueueToAllSongs(){
        try {
            // Rebuilt from playableSongs, so excluded folders and short clips stay out. The title
            // becomes empty and the type becomes the localized all-songs label. An empty library
            // leaves both queues empty.
            originalQueue=new ArrayList<>();
            for (int i=0;i<playableSongs.size();i++){
                originalQueue.add(playableSongs.get(i).getId());
            }
            playingQueue=new ArrayList<>();
            playingQueue.addAll(originalQueue);
            shuffleQueue();
            queueTitle="";
            queueType=getString(R.string.all_songs);
        }catch (Exception e){}
    }

    // this removes multiple entries of the same song from the queue
    public void removeDuplicateQueueIds(){
        try {
            // The first occurrence of each id is kept and later ones are dropped, so [5,7,5,9]
            // becomes [5,7,9]. contains scans linearly, so the cost grows with the square of the
            // queue length. The lists are cleared and refilled in place rather than replaced.
            ArrayList<Long> list = new ArrayList<>();
            for (int i = 0; i < originalQueue.size(); i++) {
                if (!list.contains(originalQueue.get(i))) {
                    list.add(originalQueue.get(i));
                }
            }
            originalQueue.clear();
            originalQueue.addAll(list);

            list=new ArrayList<>();
            for (int i = 0; i < playingQueue.size(); i++) {
                if (!list.contains(playingQueue.get(i))) {
                    list.add(playingQueue.get(i));
                }
            }
            playingQueue.clear();
            playingQueue.addAll(list);
        }catch(Exception e){

        }
    }

    // removes a song from both queues; if the current song is removed, the first song of the queue becomes current
    public void removeFromQueue(long songId,boolean notify){
        try {
            // Long.valueOf makes the remove-by-value overload explicit; only the first equal id is
            // removed from each list.
            playingQueue.remove(Long.valueOf(songId));
            originalQueue.remove(Long.valueOf(songId));
            // An emptied queue is refilled from all playable songs, so there is still something
            // for next and previous to walk.
            if (originalQueue.size()==0){
                resetQueueToAllSongs();
            }
            // Removing the current song resets the player, and the first id of originalQueue
            // becomes current at position 0 without playing. If the library has no playable songs,
            // get(0) throws and listeners are not told.
            if (songId==currentSongId){
                mediaPlayer.reset();
                currentSongId=originalQueue.get(0);
                currentPosition=0;
            }
            // Callers making several changes pass false and notify once themselves, as
            // removeSongFromLibrary does after its other steps.
            if (notify){
                notifyPlaylistListeners();
            }
        }catch (Exception e){}
    }

    public void removeFromQueue(long songId){
        // Same steps as the two-argument version, with listeners always notified.
        try {
            playingQueue.remove(Long.valueOf(songId));
            originalQueue.remove(Long.valueOf(songId));
            if (originalQueue.size()==0){
                resetQueueToAllSongs();
            }
            if (songId==currentSongId){
                mediaPlayer.reset();
                currentSongId=originalQueue.get(0);
                currentPosition=0;
            }
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    public void removeFromQueue(ArrayList<Long> ids,boolean notify){
        // removeAll drops every occurrence of each listed id from both queues.
        try {
            playingQueue.removeAll(ids);
            originalQueue.removeAll(ids);
            if (originalQueue.size()==0){
                resetQueueToAllSongs();
            }
            // contains boxes the long, and Long.equals compares values, so the check finds the
            // current song among the given ids.
            if (ids.contains(currentSongId)){
                mediaPlayer.reset();
                currentSongId=originalQueue.get(0);
                currentPosition=0;
            }
            if (notify){
                notifyPlaylistListeners();
            }
        }catch (Exception e){}
    }

    public void removeFromQueue(ArrayList<Long> ids){
        // Same as the list version above, with listeners always notified.
        try {
            playingQueue.removeAll(ids);
            originalQueue.removeAll(ids);
            if (originalQueue.size()==0){
                resetQueueToAllSongs();
            }
            if (ids.contains(currentSongId)){
                mediaPlayer.reset();
                currentSongId=originalQueue.get(0);
                currentPosition=0;
            }
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    public void addToQueueLast(long songId){
        try {
            // The current song is never removed first, so it keeps its place and the contains
            // checks below leave it there. Any other id is taken out and appended, which moves it.
            // Example: queue [1,2,3] with 2 current; adding 1 gives [2,3,1].
            if (songId!=currentSongId){
                removeFromQueue(songId,false);
            }
            if (!playingQueue.contains(songId)){
                playingQueue.add(songId);
            }
            if (!originalQueue.contains(songId)){
                originalQueue.add(songId);
            }
            // queueModified marks the queue as changed from the list it was built from;
            // saveSettings stores it as is_queue_modified.
            queueModified=true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_last), Toast.LENGTH_SHORT).show();
        }catch (Exception e){}
    }

    public void addToQueueLast(long[] ids){
        try {
            // All ids are removed first and then appended in the given order, so [a,b] end up as
            // the last two entries even if they were already queued.
            for (int i=0;i<ids.length;i++){
                if (ids[i]!=currentSongId){
                    removeFromQueue(ids[i],false);
                }
            }
            for (int i=0;i<ids.length;i++){
                if (!playingQueue.contains(ids[i])){
                    playingQueue.add(ids[i]);
                }
                if (!originalQueue.contains(ids[i])){
                    originalQueue.add(ids[i]);
                }
            }
            queueModified=true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_last), Toast.LENGTH_SHORT).show();
        }catch (Exception e){}
    }

    public void addToQueueNext(long songId){
        try {
            if (songId!=currentSongId){
                removeFromQueue(songId,false);
            }
            if (!playingQueue.contains(songId)){
                // The id goes right after the current song in each list; with the current song at
                // index 4 it lands at 5. If the current song is missing, indexOf gives -1 and the
                // id goes to index 0.
                playingQueue.add(getCurrentQueueIndex()+1,songId);
            }
            if (!originalQueue.contains(songId)){
                originalQueue.add(getCurrentOriginalIndex()+1,songId);
            }
            queueModified=true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_next), Toast.LENGTH_SHORT).show();
        }catch (Exception e){}
    }

    public void addToQueueNext(long[] ids){
        try {
            for (int i=0;i<ids.length;i++){
                if (ids[i]!=currentSongId){
                    removeFromQueue(ids[i],false);
                }
            }
            // The indices are read once, after the removals above, and move on with each id put in,
            // so the ids land after the current song in the given order. With the current song at
            // index 4, ids [a, b] go to 5 and 6; the current song among them is skipped.
            int queueIndex=getCurrentQueueIndex();
            int originalIndex=getCurrentOriginalIndex();
            for (int i=0;i<ids.length;i++){
                if (!playingQueue.contains(ids[i])){
                    playingQueue.add(++queueIndex,ids[i]);
                }
                if (!originalQueue.contains(ids[i])){
                    originalQueue.add(++originalIndex,ids[i]);
                }
            }
            queueModified=true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_next), Toast.LENGTH_SHORT).show();
        }catch (Exception e){}
    }

    public void refreshListeners(){
        try {
            // Asks bound screens to refresh list views without changing any data.
            notifyPlaylistListeners();
        } catch (Exception e) {}
    }

    /* *************************************************************************************
     *  This section consists of methods for loading the library
     * *************************************************************************************/

    public void loadLibrary(){
        // loads the music library on a background thread
        try{
            // loading is set before the task starts, so media commands received meanwhile are
            // stored as pendingAction.
            loading=true;
            // A Handler made here binds to the calling thread's looper, the main thread when
            // called from onCreate, so the task can post back to it.
            Handler handler=new Handler();

            // The task gets this service, the storage paths and the short clip threshold as of
            // this call; a later change to hideShortClipsSeconds does not reach a task already
            // running.
            PlaylistLoadTask playlistLoadTask=new PlaylistLoadTask(MainService.this,getApplicationContext(),ignoreFoldersFile,hideShortClipsSeconds,playlistsDir,
                    favoritesFile,playingQueueFile,unshuffledQueueFile,handler);
            playlistLoadTask.start();
        }catch(Exception e){}
    }

    // rebuilds the playable songs from all songs, skipping excluded folders and short clips
    public void refreshPlayableSongs(){
        try {
            // A new list is assigned and then filled, so holders of the old playableSongs keep its
            // old contents.
            playableSongs=new ArrayList<>();
            for (int i=0;i<allSongs.size();i++){
                // Durations are milliseconds cut to whole seconds and must be strictly greater
                // than the threshold. With 60, a 60,900 ms song gives 60 and is hidden, while
                // 61,000 ms gives 61 and is kept.
                if (!isSongExcluded(allSongs.get(i).getPath()) && allSongs.get(i).getDuration()/1000L>hideShortClipsSeconds){
                    playableSongs.add(allSongs.get(i));
                }
            }
        }catch (Exception e){}
    }

    // this checks if the folder is included in the excluded folder list
    public boolean isFolderExcluded(String folder){
        try {
            // The whole folder string must match, ignoring case, so subfolders of an excluded
            // folder are not excluded. A null list makes size throw and the answer is false.
            for (int i = 0; i < excludedFolders.size(); i++) {
                if (excludedFolders.get(i).equalsIgnoreCase(folder)) {
                    return true;
                }
            }
        }catch (Exception e){}
        return false;
    }

    public boolean isSongExcluded(String path){
        // A song is excluded when its own folder, in the form getFolderFromPath gives, is on the
        // list.
        return isFolderExcluded(getFolderFromPath(path));
    }

    public String getFolderFromPath(String parentPath){
        try {
            // Drops the first character and the file name: /storage/Music/a.mp3 gives
            // storage/Music. A path with no slash, or whose only slash is the first character,
            // makes substring throw, and the empty string is returned.
            return parentPath.substring(1,parentPath.lastIndexOf("/"));
        }catch(Exception e){}
        return "";
    }


    /* *************************************************************************************
     *  This section consists of Song and Queue finders and generator members
     * *************************************************************************************/
    // This finds songs (from all songs) based on supplied songId
    public Song findSongById(long songId){
        try {
            // Linear scan by id over the full library, including excluded and short songs; null
            // when nothing matches or allSongs is null.
            for (int i = 0; i < allSongs.size(); i++) {
                if (allSongs.get(i).getId() == songId) {
                    return allSongs.get(i);
                }
            }
        }catch (Exception e){}
        return null;
    }

    public Song findPlayableSongById(long songId){
        try {
            // Same search limited to playableSongs, so a song hidden by the filters gives null
            // here.
            for (int i=0;i<playableSongs.size();i++) {
                if (playableSongs.get(i).getId()==songId) {
                    return playableSongs.get(i);
                }
            }
        }catch (Exception e){}
        return null;
    }

    // This finds songs (from all songs) based on supplied TAGs
    public Song findSongByTitleArtist(String title,String artist){
        try {
            for (int i = 0; i < allSongs.size(); i++) {
                // Title and artist must both match, ignoring case, and the first match wins. A
                // song with a null title or artist throws, and the search returns null.
                if (allSongs.get(i).getTitle().equalsIgnoreCase(title) && allSongs.get(i).getArtist().equalsIgnoreCase(artist)){
                    return allSongs.get(i);
                }
            }
        }catch (Exception e){}
        return null;
    }

    // This will find the playlist with the supplied name
    public Playlist findPlaylist(String playlistName){
        try {
            for (int i=0;i<playlists.size();i++){
                // The match ignores case, so createPlaylist refuses Rock when rock already exists.
                if (playlistName.equalsIgnoreCase(playlists.get(i).getName())) {
                    return playlists.get(i);
                }
            }
        }catch (Exception e){}
        return null;
    }

    public ArrayList<Song> getSortedSongs(){
        try{
            // Sorting a copy leaves the order of playableSongs untouched.
            ArrayList<Song> list=new ArrayList<>();
            list.addAll(playableSongs);

            // first, sort by title (name)
            Collections.sort(list, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });

            // Apply secondary sort (after name)
            String order=getSongsSortOrder(); // this can be by date, name, artist, album

            // Collections.sort is stable, so the second sort keeps title order among songs with
            // equal keys: two songs of one album come out by title. Any other order value, name
            // included, keeps the plain title sort.
            if (order.equalsIgnoreCase("date")){
                Collections.sort(list, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        // Newest first: b comes before a when b was added later.
                        return (int) (b.getDateAdded() - a.getDateAdded());
                    }
                });
            }
            else if (order.equalsIgnoreCase("album")) {
                Collections.sort(list, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });
            }else if(order.equalsIgnoreCase("artist")){
                Collections.sort(list, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });
            }
            return list;
        }catch (Exception e){}
        return null;
    }

    public ArrayList<Song> getAlbumSongs(String album,String artist){
        // This will return all songs belonging to album from all permitted songs
        try {
            ArrayList<Song> existingSongs = new ArrayList<>();
            for (int i = 0; i < playableSongs.size(); i++) {
                // Songs are matched on album name, ignoring case.
                if (playableSongs.get(i).getAlbum().equalsIgnoreCase(album)) {
                    existingSongs.add(playableSongs.get(i));
                }
            }

            String order=getAlbumTracksSortOrder();

            // first, sort by title (name)
            Collections.sort(existingSongs, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });

            // With track_number the stable sort orders by track, and equal track numbers stay in
            // title order. Example: titles B (track 1) and A (track 2) come out B, A.
            if (order.equalsIgnoreCase("track_number")){
                Collections.sort(existingSongs, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getTrackNumber() - b.getTrackNumber();
                    }
                });
            }

            return existingSongs;
        }catch(Exception e){}
        return null;
    }

    public ArrayList<Song> getArtistSongs(String artist){
        // This will return all songs of the artist from all permitted songs
        try {
            ArrayList<Song> list = new ArrayList<>();
            for (int i = 0; i < playableSongs.size(); i++) {
                // Exact artist match ignoring case; a different spelling of the artist string
                // counts as another artist.
                if (playableSongs.get(i).getArtist().equalsIgnoreCase(artist)) {
                    list.add(playableSongs.get(i));
                }
            }
            String order=getArtistSongsSortOrder(); // this can be by date, name, album

            // first, sort by title (name)
            Collections.sort(list, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });

            // Apply secondary sort (after name)
            if (order.equalsIgnoreCase("date")){
                Collections.sort(list, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return (int) (b.getDateAdded() - a.getDateAdded());
                    }
                });
            }
            else if (order.equalsIgnoreCase("album")){
                Collections.sort(list, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });
            }
            return list;
        }catch (Exception e){}
        return null;
    }

    public ArrayList<Song> getFolderSongs(String folder){
        try {
            ArrayList<Song> list=new ArrayList<>();

            for(int i=0;i<playableSongs.size();i++){
                // The folder is compared in the form getFolderFromPath returns, without the
                // leading slash.
                if (getFolderFromPath(playableSongs.get(i).getPath()).equalsIgnoreCase(folder)){
                    list.add(playableSongs.get(i));
                }
            }

            String order=getFolderSongsSortOrder(); // this can be by date, name, artist, album

            // first, sort by title (name)
            Collections.sort(list, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });

            // Apply secondary sort (after name)
            if (order.equalsIgnoreCase("date")){
                Collections.sort(list, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return (int) (b.getDateAdded() - a.getDateAdded());
                    }
                });
            }
            else if (order.equalsIgnoreCase("album")) {
                Collections.sort(list, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });
            }else if(order.equalsIgnoreCase("artist")){
                Collections.sort(list, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });
            }
            return list;
        }catch (Exception e){}
        return null;
    }

    public ArrayList<Song> getGenreSongs(String genre){
        try {
            ArrayList<Song> list=new ArrayList<>();

            for(int i=0;i<playableSongs.size();i++){
                // genre is the receiver here, so a song with a null genre simply fails to match,
                // while a null genre argument throws and the method returns null.
                if (genre.equalsIgnoreCase(playableSongs.get(i).getGenre())){
                    list.add(playableSongs.get(i));
                }
            }

            String order=getGenreSongsSortOrder(); // this can be by date, name, artist, album

            // first, sort by title (name)
            Collections.sort(list, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase());
                }
            });

            // Apply secondary sort (after name)
            if (order.equalsIgnoreCase("date")){
                Collections.sort(list, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return (int) (b.getDateAdded() - a.getDateAdded());
                    }
                });
            }
            else if (order.equalsIgnoreCase("album")) {
                Collections.sort(list, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase());
                    }
                });
            }else if(order.equalsIgnoreCase("artist")){
                Collections.sort(list, new Comparator<Song>() {
                    public int compare(Song a, Song b) {
                        return a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase());
                    }
                });
            }
            return list;
        }catch (Exception e){}
        return null;
    }

    public ArrayList<Song> getPlaylistSongs(String playlistName){
        try {
            ArrayList<Song> playlistSongs=new ArrayList<>();
            // Returns a copy of the playlist's songs. An unknown name makes findPlaylist return
            // null, and the method returns null.
            playlistSongs.addAll(findPlaylist(playlistName).getSongs());
            return playlistSongs;
        }catch (Exception e){}
        return null;
    }

    public ArrayList<Long> toSongIds(ArrayList<Song> songs){
        // Ids keep the list order; a null list gives null.
        try {
            ArrayList<Long> list = new ArrayList<>();

            for (int i = 0; i < songs.size(); i++) {
                list.add(songs.get(i).getId());
            }
            return list;
        }catch (Exception e){}
        return null;
    }

    public long[] toSongIdArray(ArrayList<Song> playSongs){
        try {
            long[] ids = new long[playSongs.size()];
            for (int i = 0; i < playSongs.size(); i++) {
                ids[i] = playSongs.get(i).getId();
            }
            return ids;
        } catch (Exception e) {}
        return null;
    }

    /* *************************************************************************************
     *  This section consists of Playlists methods
     * *************************************************************************************/

    public void createPlaylist(String playlistName){
        try{
            // before creating playlist, we check that one does not exists with the same name
            if (findPlaylist(playlistName.trim())!=null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();
                return;
            }

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_created), Toast.LENGTH_SHORT).show();

            // The file path is the playlists directory plus the trimmed name; the file itself is
            // written only when the playlists are saved.
            playlists.add(new Playlist(playlistName.trim(), playlistsDir + "/" + playlistName.trim(),new ArrayList<>()));

            notifyPlaylistListeners();
        }catch (Exception e){
        }
    }

    public void removePlaylist(String playlistName){
        try {
            // An unknown name passes null to remove, which removes nothing, yet listeners are
            // still notified. savePlaylists deletes every file in the folder before writing the
            // current playlists, so the removed playlist's file is gone once it runs.
            playlists.remove(findPlaylist(playlistName));
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    public void renamePlaylist(String oldPlaylist,String newPlaylist){
        try{
            // Renaming goes through the Playlist object with the new name and file path. An
            // unknown old name throws, and nothing changes.
            findPlaylist(oldPlaylist).rename(newPlaylist,playlistsDir+"/"+newPlaylist);
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    public void movePlaylistItem(String playlistName,int oldPos,int newPos){
        try{
            // Positions index the playlist's song order; the move itself is done by
            // Playlist.moveSong.
            findPlaylist(playlistName).moveSong(oldPos,newPos);
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    // Adds song(s) to playlist
    public void addSongToPlaylist(String playlistName,long songId){
        try{
            Playlist thisList=findPlaylist(playlistName);

            // A song already in the playlist is skipped, but the toast still reports success and
            // listeners are notified either way.
            if (!thisList.containsSong(songId)){
                thisList.addSong(findSongById(songId));
            }

            Toast.makeText(getApplicationContext(), getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();

            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    public void addSongsToPlaylist(String playlistName,ArrayList<Long> ids){
        try{
            Playlist thisList=findPlaylist(playlistName);

            // Ids are added in the given order, each at most once.
            for (int i=0;i<ids.size();i++) {
                if (!thisList.containsSong(ids.get(i))) {
                    thisList.addSong(findSongById(ids.get(i)));
                }
            }

            Toast.makeText(getApplicationContext(), getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();

            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    public void createPlaylistWithSongs(ArrayList<Long> ids,String playlistName){
        try{
            // if playlist with same name exists, nothing is done
            if (findPlaylist(playlistName.trim())!=null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();
                return;
            }
            // The empty playlist is added first so addSongsToPlaylist can find it under the
            // trimmed name and fill it. That call also shows the toast and notifies listeners.
            playlists.add(new Playlist(playlistName.trim(), playlistsDir + "/" + playlistName.trim(),new ArrayList<>()));
            addSongsToPlaylist(playlistName.trim(),ids);
        }catch (Exception e){}
    }

    public void removeSongFromPlaylist(String playlistName,long songId){
        try {
            Playlist thisList=findPlaylist(playlistName);
            // The toast is shown before the removal, so it appears even when the name is unknown
            // and the next line throws.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.removed_from_playlist), Toast.LENGTH_SHORT).show();
            thisList.removeSong(findSongById(songId));
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    public void removeSongsFromPlaylist(String playlistName,ArrayList<Long> ids){
        try {
            Playlist thisList=findPlaylist(playlistName);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.removed_from_playlist), Toast.LENGTH_SHORT).show();
            for (int i=0;i<ids.size();i++){
                thisList.removeSong(findSongById(ids.get(i)));
            }
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    public void removeSongsFromPlaylists(ArrayList<Long> ids){
        try{
            // Each id is looked up in allSongs, so this has to run while the songs are still in
            // the library.
            for (int i=0;i<playlists.size();i++){
                for (int j=0;j<ids.size();j++){
                    playlists.get(i).removeSong(findSongById(ids.get(j)));
                }
            }
        }catch (Exception e){}
    }

    public void removeSongFromPlaylists(long songId){
        try{
            for (int i=0;i<playlists.size();i++){
                playlists.get(i).removeSong(findSongById(songId));
            }
        }catch (Exception e){}
    }

    public void updateSongsMetadata(ArrayList<Song> songs,String album,String artist,String genre){
        try{
            for (int i=0;i<songs.size();i++){
                // Each song is fetched again from allSongs by id, so the changes land on the
                // library's own Song objects. A null argument leaves that field unchanged. The
                // album id is then read again from the media store, since the album may have
                // changed.
                Song thisSong=findSongById(songs.get(i).getId());
                if (album !=null) {
                    thisSong.setAlbum(album);
                }
                if (artist!=null) {
                    thisSong.setArtist(artist);
                }
                if (genre!=null) {
                    thisSong.setGenre(genre);
                }
                updateSongAlbumId(thisSong.getId());
            }
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    public void updateSongTags(long songId,MusicLibrary musicLibrary){
        try {
            // Fields are copied from the MusicLibrary tag values. A track or year that is not a
            // number is skipped on its own, without stopping the rest.
            Song song=findSongById(songId);
            song.setTitle(musicLibrary.title);
            song.setAlbum(musicLibrary.album);
            song.setArtist(musicLibrary.artist);
            song.setGenre(musicLibrary.genre);
            try {
                song.setTrackNumber(Integer.parseInt(musicLibrary.track));
            }catch (Exception e){}
            try {
                song.setYear(Integer.parseInt(musicLibrary.year));
            }catch (Exception e){}
            updateSongAlbumId(song.getId());
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    // removes songs from the queues, playlists, favorites and the library
    public void removeSongsFromLibrary(ArrayList<Long> ids){
        try {
            // Order matters here. Removal from playlists looks songs up with findSongById, so it
            // has to run before the songs leave allSongs. The queue goes last: an emptied queue is
            // refilled from the songs that remain.
            removeSongsFromPlaylists(ids);
            pruneFavorites(ids);
            for (int i=0;i<ids.size();i++){
                allSongs.remove(findSongById(ids.get(i)));
                playableSongs.remove(findPlayableSongById(ids.get(i)));
            }
            removeFromQueue(ids,false);
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    public void removeSongFromLibrary(long songId){
        // Single-song form of removeSongsFromLibrary in the same order: playlists and favorites
        // first, then the library lists, then the queue.
        try {
            removeSongFromPlaylists(songId);
            removeFavoriteQuietly(songId);
            allSongs.remove(findSongById(songId));
            playableSongs.remove(findPlayableSongById(songId));
            removeFromQueue(songId,false);
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    // This adds the id to the favorite list
    public void addFavorite(long songId){
        try{
            // A duplicate is not added, but the toast and the notification run either way.
            if (!favoriteIds.contains(songId)){
                favoriteIds.add(songId);
            }
            showToast(getString(R.string.added_to_favorites));
            notifyPlaylistListeners();
        }catch (Exception e) {
        }
    }

    // this moves a song from the position to another in the favorites list
    public void moveFavorite(int oldPos,int newPos){
        try{
            // remove(int) removes by index because oldPos is an int. Example: [a,b,c] moved from 0
            // to 2 gives [b,c,a]; newPos indexes the list after the removal.
            Long tmpId=favoriteIds.get(oldPos);
            favoriteIds.remove(oldPos);
            favoriteIds.add(newPos,tmpId);
            notifyPlaylistListeners();
        }
        catch (Exception e){}
    }

    public void removeFavorite(long songId){
        try {
            // When the id is not a favorite, nothing happens, not even a toast.
            if (!favoriteIds.contains(songId)){
                return;
            }
            favoriteIds.remove(Long.valueOf(songId));
            showToast(getString(R.string.removed_from_favorites));
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    public void removeFavorites(ArrayList<Long> songIds){
        try {
            for (int i=0;i<songIds.size();i++){
                // songIds.get returns a Long, so remove takes the by-value overload and drops the
                // first equal id.
                favoriteIds.remove(songIds.get(i));
            }
            Toast.makeText(getApplicationContext(), getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
            notifyPlaylistListeners();
        }catch (Exception e){}
    }

    public void removeFavoriteQuietly(long songId){
        try{
            // Like removeFavorite without the toast or notification, for callers that notify once
            // themselves.
            favoriteIds.remove(Long.valueOf(songId));
        }catch (Exception e){}
    }

    // This removes the ids from the favorite list
    public void pruneFavorites(ArrayList<Long> songIds){
        try{
            // removeAll drops every occurrence of each id, with no toast or notification.
            favoriteIds.removeAll(songIds);
        }catch (Exception e){}
    }

    public boolean isFavorite(long songId){
        try{
            // Also false while favoriteIds is still null.
            return favoriteIds.contains(songId);
        }catch (Exception e){}
        return false;
    }

    public ArrayList<Long> getFavoriteIds(){
        return favoriteIds;
    }

    /* *************************************************************************************
     *  This section consists of media player methods
     * *************************************************************************************/

    public long getCurrentSongId(){
        return currentSongId;
    }

    public String getCurrentTitle(){
        try {
            // The current-song getters look the song up on each call. With no match the exception
            // is caught and a neutral value is returned: empty text, album id -1 or duration 0.
            return findSongById(currentSongId).getTitle();
        }catch (Exception e){}
        return "";
    }

    public String getCurrentArtist(){
        try {
            return findSongById(currentSongId).getArtist();
        }catch (Exception e){}
        return "";
    }

    public String getCurrentAlbum(){
        try {
            return findSongById(currentSongId).getAlbum();
        }catch (Exception e){}
        return "";
    }

    public long getCurrentAlbumId(){
        try {
            return findSongById(currentSongId).getAlbumId();
        }catch (Exception e){}
        return -1L;
    }

    public long getCurrentDuration(){
        try {
            return findSongById(currentSongId).getDuration();
        }catch (Exception e){}
        return 0;
    }

    public boolean isPlaying(){
        try {
            // false when the player is null, or when isPlaying throws in the player's current
            // state.
            if (mediaPlayer != null) {
                return mediaPlayer.isPlaying();
            }
        }catch (Exception e){}
        return false;
    }

    public int getCurrentPosition(){
        try {
            // While playing, the player's own position is read; otherwise the value kept by
            // pausePlayback, stopPlayback or seekTo is returned.
            if (mediaPlayer!=null && isPlaying()) {
                return mediaPlayer.getCurrentPosition();
            }
            else{
                return currentPosition;
            }
        }catch (Exception e){
            return 0;
        }
    }

    // this sets position of media player when seeking (forward and reverse) and track scrolling
    public void seekTo(int pos){
        try {
            // Seeking while paused only stores the position, and resumePlayback later passes it to
            // the player after preparing. Seeking while playing triggers onSeekComplete, whose
            // start call keeps playback running.
            if (mediaPlayer != null && isPlaying()) {
                mediaPlayer.seekTo(pos);
            } else {
                currentPosition=pos;
            }
            showNotification(isPlaying());
        }catch (Exception e){}
    }

    public void setPendingAction(int code){
        try {
            pendingAction = code;
        }catch (Exception e){}
    }

    // plays a media file opened from outside, if it matches a song of the library
    public void playFromUri(Uri uri){
        try {
            // The retriever is released in finally, even when setDataSource fails. A file without
            // a title or artist tag gives null, trim throws, and the error toast is shown.
            MediaMetadataRetriever retriever=new MediaMetadataRetriever();
            String title,artist;
            try {
                retriever.setDataSource(this,uri);
                title=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                artist=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            }finally {
                retriever.release();
            }
            // A file opened from outside plays only if a library song has the same title and
            // artist, ignoring case; the library copy is played, not the given uri.
            Song song=findSongByTitleArtist(title.trim(),artist.trim());
            if (song!=null){
                playSong(song.getId());
                // After playback starts, the queue becomes all playable songs in the current sort
                // order. resetQueue shuffles playingQueue, but that copy is only walked in mode 3.
                resetQueue2(toSongIdArray(getSortedSongs()));
                setQueueTitle("");
                setQueueType(getString(R.string.all_songs));
                setQueueModified(false);
                setQueueSelected(false);
            }else{
                showToast(getString(R.string.error_playing_this_media_file));
            }
        }catch (Exception e){
            showToast(getString(R.string.error_playing_this_media_file));
        }
    }

    // prepares the current song and seeks to the saved position; playback starts in onSeekComplete
    public void resumePlayback(){
        try {
            if (currentSongId==-1L){
                return;
            }
            Uri trackUri=ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,currentSongId);
            if (!hasAudioFocus){
                requestAudioFocus();
            }
            // pausePlayback calls stop, after which the player must be prepared again. So resume
            // always rebuilds it: reset, new data source, then a synchronous prepare. The
            // listeners and the speed are set again on the prepared player.
            mediaPlayer.reset();
            mediaPlayer.setWakeMode(getApplicationContext(),PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setDataSource(getApplicationContext(),trackUri);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            // setVolume applies the stored level to the rebuilt player.
            setVolume(volume);
            try {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed((float) playSpeed/100));
            }catch (Exception e){}
            // Playback does not start here. Once the seek to currentPosition finishes,
            // onSeekComplete calls start and shows the notification.
            mediaPlayer.seekTo(currentPosition);
            mediaPlayer.setLooping(false);
        }catch (Exception e){}
    }

    public void saveSessionAsync(){
        try{
            // A save already running makes this call a no-op instead of queuing a second one, so
            // changes made meanwhile are only written by a later save.
            if(saveInProgress){
                return;
            }
            saveInProgress=true;
            // Preferences are written synchronously on the calling thread; only the file writes
            // run in the saver.
            saveSettings();
            Handler handler=new Handler();
            // The saver receives the queues, favorites, playlists and excluded folders together
            // with the file paths they are written to.
            PlaylistSaver playlistSaver=new PlaylistSaver(getApplicationContext(),playingQueueFile,unshuffledQueueFile,
                    favoritesFile,playlistsDir,ignoreFoldersFile,
                    playingQueue,originalQueue,favoriteIds,playlists,excludedFolders){
                @Override
                public void run() {
                    saveFavoritesAndShuffle();
                    savePlayOrder();
                    savePlaylists();
                    saveExcludedFolders();
                    // The flag is cleared through the Handler made on the calling thread, so it
                    // changes on the same thread that tests it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            saveInProgress=false;
                        }
                    });
                }
            };
            playlistSaver.start();
        }catch(Exception e){}
    }

    // pauses the player and saves the session to storage
    public void pausePlayback(){
        try{
            // stop is used rather than pause, so the position is read before stopping;
            // resumePlayback later prepares the player again and seeks back to it.
            if(mediaPlayer!=null && isPlaying()){
                currentPosition=mediaPlayer.getCurrentPosition();
                mediaPlayer.stop();
            }
            showNotification(false);
            // Every pause saves the session, so a restarted service reads this song and position
            // back in onCreate.
            saveSessionAsync();
        }catch(Exception e){

        }
    }

    // pauses the player without saving
    public void stopPlayback(){
        // Same as pausePlayback without the save. closeService uses it because
        // stopServiceAfterSave writes everything itself.
        try {
            if (mediaPlayer != null && isPlaying()) {
                currentPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.stop();
            }
            showNotification(false);
        }catch (Exception e){}
    }

    public void closeService(){
        try{
            if (isPlaying()){
                stopPlayback();
            }
            // Playback listeners are told before the delay, while the service is still running.
            notifyPlaybackListeners();
            Handler handler=new Handler();
            // The delayed call runs on this thread's looper after 200 ms. If a save is still in
            // progress then, stopServiceAfterSave returns and the service keeps running.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopServiceAfterSave();
                }
            }, 200);
        }catch (Exception e){}
    }
    public void stopServiceAfterSave(){
        try{
            if(saveInProgress){
                return;
            }
            saveInProgress=true;
            saveSettings();
            Handler handler=new Handler();
            PlaylistSaver playlistSaver=new PlaylistSaver(getApplicationContext(),playingQueueFile,unshuffledQueueFile,
                    favoritesFile,playlistsDir,ignoreFoldersFile,playingQueue,originalQueue,favoriteIds,playlists,excludedFolders){
                @Override
                public void run() {
                    saveFavoritesAndShuffle();
                    savePlayOrder();
                    savePlaylists();
                    saveExcludedFolders();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Release and stopSelf wait until the saver has finished its writes,
                            // so the service does not stop with its data half written.
                            saveInProgress=false;
                            releaseResources();
                            stopSelf();
                        }
                    });
                }
            };
            playlistSaver.start();

        }catch(Exception e){

        }
    }
    public void reloadLibrary(){
        try{
            // Reloading first saves everything, so playlists and queues edited in memory are on
            // disk before loadLibrary's task reads those files again.
            if(saveInProgress){
                return;
            }
            saveInProgress=true;
            saveSettings();
            Handler handler=new Handler();
            PlaylistSaver playlistSaver=new PlaylistSaver(getApplicationContext(),playingQueueFile,unshuffledQueueFile,
                    favoritesFile,playlistsDir,ignoreFoldersFile,playingQueue,originalQueue,favoriteIds,playlists,excludedFolders){
                @Override
                public void run() {
                    saveFavoritesAndShuffle();
                    savePlayOrder();
                    savePlaylists();
                    saveExcludedFolders();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            saveInProgress=false;
                            loadLibrary();
                        }
                    });
                }
            };
            playlistSaver.start();

        }catch(Exception e){

        }
    }
    public void playSong(long songId){
        try{
            // currentSongId is set before anything can fail, and again in the catch. A song that
            // will not play therefore still becomes the current one for next, previous and the
            // notification.
            currentSongId=songId;
            Uri trackUri=ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,songId);
            if (!hasAudioFocus){
                requestAudioFocus();
            }
            // Unlike resumePlayback, this starts at once from the beginning with no seek;
            // currentPosition is not touched here.
            mediaPlayer.reset();
            mediaPlayer.setWakeMode(getApplicationContext(),PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setDataSource(getApplicationContext(),trackUri);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            setVolume(volume);
            try {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed((float) playSpeed/100));
            }catch (Exception e){}
            mediaPlayer.start();
            mediaPlayer.setLooping(false);
            // showNotification(true) also refreshes the media session and both widgets.
            showNotification(true);
        }catch (Exception e){
            currentSongId=songId;
        }
    }

    public void fastForward(){
        try{
            // Example: with 30 seconds, position 185,000 ms and duration 200,000 ms, 215,000
            // exceeds the duration, so the next track plays instead of a seek.
            int advance=seekSeconds*1000;
            if (getCurrentPosition()+advance>getCurrentDuration()){
                // when seeking goes beyond duration, the next track is played
                playNextTrack();
            }else{
                seekTo(getCurrentPosition()+advance);
            }
        }catch(Exception e){}
    }

    public void fastRewind(){
        try{
            int rewind=seekSeconds*1000;
            // Example: at 20,000 ms a 30 second rewind would reach -10,000, so the previous track
            // plays instead.
            if (getCurrentPosition()-rewind<0){
                // when seeking goes before the start, the previous track is played
                playPreviousTrack();
            }else{
                seekTo(getCurrentPosition()-rewind);
            }
        }catch(Exception e){}
    }

    public void skipToPrevious(){
        try{
            playPreviousTrack();
        }catch(Exception e){}
    }

    public long nextSongId(){
        // returns the id of the track to be played next, or -1 at the end of the queue
        long nextTrackId=-1L;
        try {
            // Mode 3 walks playingQueue, and every other mode walks originalQueue. A current song
            // missing from the list gives its first id, and a song in the middle gives the
            // following id. In the originalQueue path the last song gives the first id in mode 1
            // and -1 otherwise: [4,8,2] with 2 current gives 4 in mode 1 and -1 in mode 0. An
            // empty queue throws at get(0), and -1 is returned.
            if (repeatMode == 3) {
                int currentPos=playingQueue.indexOf(currentSongId);
                if (currentPos == -1){
                    return playingQueue.get(0);
                }
                if (currentPos == playingQueue.size() - 1) {
                    if (repeatMode==1) {
                        nextTrackId = playingQueue.get(0);
                    }
                    return nextTrackId;
                }
                return playingQueue.get(currentPos + 1);
            }
            int currentPos=originalQueue.indexOf(currentSongId);
            if (currentPos==-1){
                return originalQueue.get(0);
            }
            if (currentPos == originalQueue.size() - 1) {
                if (repeatMode==1) {
                    nextTrackId = originalQueue.get(0);
                }
                return nextTrackId;
            }
            nextTrackId = originalQueue.get(currentPos + 1);
        }catch (Exception e){}
        return nextTrackId;
    }

    public long nextSongIdNoWrap(){
        // returns the id of the track to be played next, without wrapping to the start
        long nextTrackId=-1L;
        try{
            // Same walk as nextSongId, but the last song gives -1 in both paths, so onError never
            // loops back to the start of the queue.
            if (repeatMode == 3) {
                int currentPos=playingQueue.indexOf(currentSongId);
                if (currentPos == -1){
                    return playingQueue.get(0);
                }
                if (currentPos == playingQueue.size() - 1) {
                    return -1L;
                }
                return playingQueue.get(currentPos + 1);
            }
            int currentPos=originalQueue.indexOf(currentSongId);
            if (currentPos==-1){
                return originalQueue.get(0);
            }
            if (currentPos == originalQueue.size() - 1) {
                return -1L;
            }
            nextTrackId = originalQueue.get(currentPos + 1);
        }catch (Exception e){}
        return nextTrackId;
    }

    public void playNextTrack(){
        // plays the next track; at the end of the queue it wraps only when repeat all is set
        try{
            long nextSongId;
            // Same position rules as nextSongId, but reaching the end without a wrap shows a toast
            // and keeps the current song instead of returning -1.
            if (repeatMode == 3) {
                int currentPos=playingQueue.indexOf(currentSongId);
                if (currentPos == -1){
                    nextSongId= playingQueue.get(0);
                }else if (currentPos != playingQueue.size() - 1) {
                    nextSongId=playingQueue.get(currentPos + 1);
                } else {
                    if (repeatMode!=1) {
                        showToast(getString(R.string.this_is_the_last_song_in_queue));
                        return;
                    }
                    nextSongId = playingQueue.get(0);
                }
            } else {
                int currentPos=originalQueue.indexOf(currentSongId);
                if (currentPos==-1){
                    nextSongId= originalQueue.get(0);
                }else if (currentPos != originalQueue.size() - 1) {
                    nextSongId = originalQueue.get(currentPos + 1);
                } else {
                    if (repeatMode!=1) {
                        showToast(getString(R.string.this_is_the_last_song_in_queue));
                        return;
                    }
                    nextSongId = originalQueue.get(0);
                }
            }
            playSong(nextSongId);
        }catch(Exception e){

        }
    }

    public void playPreviousTrack(){
        // plays the previous track; at the start of the queue only a toast is shown
        try {
            long prevSongId;
            // At the first position a toast is shown and nothing changes. A current song missing
            // from the list makes indexOf return -1, and the first song plays. No mode wraps to
            // the last song.
            if (repeatMode == 3) {
                int currentPos=playingQueue.indexOf(currentSongId);
                if (currentPos == 0){
                    showToast(getString(R.string.this_is_the_first_song_in_queue));
                    return;
                }
                if (currentPos > 0) {
                    prevSongId=playingQueue.get(currentPos - 1);
                } else {
                    prevSongId =  playingQueue.get(0);
                }
            } else {
                int currentPos=originalQueue.indexOf(currentSongId);
                if (currentPos==0){
                    showToast(getString(R.string.this_is_the_first_song_in_queue));
                    return;
                }
                if (currentPos > 0) {
                    prevSongId = originalQueue.get(currentPos - 1);
                } else {
                    prevSongId =  originalQueue.get(0);
                }
            }
            playSong(prevSongId);
        }catch(Exception e){}
    }

    @Override
    public void onCompletion(MediaPlayer mp){
        try{
            // The notification shows paused before the next song starts. The session is saved
            // through a start intent that reaches onStartCommand and then saveSessionAsync.
            showNotification(false);
            requestSaveSettings(1);
            // The finished song's position is cleared, so a later resume does not seek to its end.
            currentPosition=0;
            long songId;
            // Mode 2 replays the same song. Otherwise nextSongId decides, and -1 ends playback
            // with a toast.
            if (repeatMode == 2) {
                songId=currentSongId;
            }
            else{
                songId=nextSongId();
            }
            if (songId !=-1){
                playSong(songId);
            }else{
                showToast(getString(R.string.this_is_the_last_song_in_queue));
            }

        }catch (Exception e){}
    }
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra){
        // This is called if the file is not playable; the next track is played
        try {
            showToast(getString(R.string.error_playing_this_media_file));

            // nextSongIdNoWrap keeps a broken final track from sending playback back to the first
            // song. Returning true marks the error as handled, so the completion callback is not
            // called for it as well.
            long nextTrackId = nextSongIdNoWrap();
            if (nextTrackId != -1) {
                playSong(nextTrackId);
            }
        }catch (Exception e){}
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        try{
            // Reached after resumePlayback's seek and after seeks during playback; start either
            // begins playback or keeps it going.
            mediaPlayer.start();
            showNotification(true);
        }catch (Exception e){}
    }

    public void saveWidgetSettings(){
        try {
            // Stores the now-playing title, artist, album, length and state in widget_settings
            // with a synchronous commit.
            widgetEditor.putString("song_name", getCurrentTitle());
            widgetEditor.putString("artist_name", getCurrentArtist());
            widgetEditor.putString("album_name", getCurrentAlbum());
            widgetEditor.putLong("song_length", getCurrentDuration());
            widgetEditor.putBoolean("is_playing", isPlaying());
            widgetEditor.commit();
        }catch(Exception e){}
    }

    public int getCurrentQueueIndex(){
        try{
            // -1 both when the current song is not queued and when the queue is null.
            return playingQueue.indexOf(currentSongId);
        }catch(Exception e){}
        return -1;
    }

    public int getCurrentOriginalIndex(){
        try {
            return originalQueue.indexOf(currentSongId);
        }catch (Exception e){}
        return -1;
    }

    // The queues are stored as text, one id per line
    public void saveQueues() {
        try {
            // We delete current file before saving
            File qFile = new File(playingQueueFile);
            // Each file is deleted and rewritten whole, one id per line with the platform line
            // separator, so ids [12, 7] give two lines, 12 and 7. A failure midway leaves a
            // partial or missing file.
            qFile.delete();

            FileWriter fw = new FileWriter(playingQueueFile);
            String sysNewLine = System.getProperty("line.separator");
            for (int i = 0; i < playingQueue.size(); i++) {
                fw.write(Long.toString(playingQueue.get(i)) + sysNewLine);
            }
            fw.flush();
            fw.close();

            File uFile = new File(unshuffledQueueFile);
            uFile.delete();

            FileWriter sw = new FileWriter(unshuffledQueueFile);
            String sysNewLine2 = System.getProperty("line.separator");
            for (int i = 0; i < originalQueue.size(); i++) {
                sw.write(Long.toString(originalQueue.get(i)) + sysNewLine2);
            }
            sw.flush();
            sw.close();
        } catch (Exception e) {}
    }

    public void savePlaylists(){
        try{
            // We first delete the old playlists
            File plDir=new File(playlistsDir);
            // Every file in the folder is deleted first, so playlists removed or renamed in memory
            // leave no file behind. If listFiles returns null the loop throws, and nothing is
            // written.
            File[] files=plDir.listFiles();
            for (File file:files){
                file.delete();
            }
            for (int i=0;i<getPlaylists().size();i++) {
                ArrayList<Long> ids = getPlaylists().get(i).getSongIds();
                // Each playlist goes to its own file path, one song id per line.
                FileWriter fw = new FileWriter(getPlaylists().get(i).getFilePath());
                String sysNewLine = System.getProperty("line.separator");
                for (int j = 0; j < ids.size(); j++) {
                    fw.write(Long.toString(ids.get(j)) + sysNewLine);
                }
                fw.flush();
                fw.close();
            }
        }catch(Exception e){}
    }

    // reads the album id of the song from the media store
    public void updateSongAlbumId(long songId){
        long albumId=0L;
        try {
            Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ALBUM_ID};
            // The id is passed as a selection argument against _ID, and the first row, if any,
            // gives the album id.
            String[] selArgs = new String[]{""+songId};
            String selection=MediaStore.Audio.Media._ID+"=?";
            Cursor cursor = getContentResolver().query(musicUri, projection, selection, selArgs, null);
            boolean found = false;
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                found = true;
            }
            cursor.close();
            // Without a row the song keeps the album id it has.
            if (found) {
                findSongById(songId).setAlbumId(albumId);
            }
        } catch (Exception e) {}
    }

    /*
     * *************************************************************************************
     *  This section consists of equalizer methods
     * *************************************************************************************
     */

    public void initEqualizer(int sessionId){
        try{
            // release the effects before creating new ones
            if (equalizer!=null) {
                equalizer.release();
            }
            if (bassBoost!=null) {
                bassBoost.release();
            }
            if (virtualizer!=null) {
                virtualizer.release();
            }
        }catch(Exception e){}

        try{
            // Created with priority 0 on the given session and enabled before its presets and
            // bands are read.
            equalizer = new Equalizer(0, sessionId);
            equalizer.setEnabled(true);
            presetCount = equalizer.getNumberOfPresets();
            presetNames = new String[presetCount];
            for (short i = 0; i < presetCount; i++) {
                presetNames[i] = equalizer.getPresetName(i);
            }
            bandCount = equalizer.getNumberOfBands();
            bandLevelRange = equalizer.getBandLevelRange();
            bandCenterFreqs = new int[bandCount];
            bandLevels = new short[bandCount];
            for (short i = 0; i < bandCount; i++) {
                bandCenterFreqs[i] = equalizer.getCenterFreq(i);
                // Saved levels come from the keys band0, band1 and so on, as written by
                // saveSettings, with 0 as the default.
                bandLevels[i]=(short)settings.getInt("band" +Integer.toString(i), 0);
            }
            for (short i = 0; i < bandCount; i++) {
                equalizer.setBandLevel(i, bandLevels[i]);
            }

            // The preset is applied after the saved band levels, so a valid currentPreset sets the
            // device bands to the preset's values. A preset index out of range is skipped.
            if (currentPreset >= 0 && currentPreset < presetCount) {
                equalizer.usePreset((short) currentPreset);
            }
        }catch (Exception e){
            // Without an equalizer the range becomes [0, 0], so getBandLevelRange still returns
            // two values; bandCount and presetCount keep the values they had.
            equalizer=null;
            bandLevelRange = new short[2];
            bandLevelRange[0] = 0;
            bandLevelRange[1] = 0;
        }

        try{
            // Each effect is created separately, so a device lacking one still gets the others. A
            // failed effect is set to null, and its setter then does nothing.
            bassBoost=new BassBoost(0,sessionId);
            bassBoost.setEnabled(true);
            bassBoost.setStrength(bassBoostStrength);
        }catch (Exception e){
            bassBoost=null;
        }

        try {
            virtualizer = new Virtualizer(0, sessionId);
            virtualizer.setEnabled(true);
            virtualizer.setStrength(virtualizerStrength);
        }catch (Exception e){
            virtualizer=null;
        }
    }
    public String getPresetName(int preset) {
        // Indices outside the presets read by initEqualizer give empty text.
        if (preset >= 0 && preset < presetCount) {
            return presetNames[preset];
        }
        return "";
    }

    public void setBandLevel(short band, short level) {
        try {
            if (equalizer != null) {
                if (band >= 0 && band < bandCount && level >= bandLevelRange[0] && level <= bandLevelRange[1]) {
                    equalizer.setBandLevel(band, level);
                }
                bandLevels[band] = level;
                // currentPreset is read back from the equalizer after each band change, so it
                // holds whatever the equalizer now reports.
                currentPreset = equalizer.getCurrentPreset();
            }
        }catch (Exception e){}
    }

    public int getBandCenterFreq(int band){
        // Out-of-range bands give 0 instead of throwing.
        if (band>=0 && band<bandCount){
            return bandCenterFreqs[band];
        }
        return 0;
    }

    public short getBandLevel(short band){
        if (band>=0 && band<bandCount){
            return bandLevels[band];
        }
        return 0;
    }

    public int getBandCount(){
        return bandCount;
    }

    public short[] getBandLevelRange(){
        return bandLevelRange;
    }

    public void setPresetCurrent(short preset){
        try {
            if (equalizer != null && preset >= 0 && preset < presetCount) {
                equalizer.usePreset(preset);
                currentPreset = equalizer.getCurrentPreset();
            }
            for (int i = 0; i < bandCount; i++) {
                // The band levels are read back from the equalizer so getBandLevel shows the
                // preset's values. With no equalizer this throws, and the levels stay unchanged.
                bandLevels[i] = equalizer.getBandLevel((short) i);
            }
        }catch (Exception e){}
    }

    public void setPlaySpeed(int speed){
        // Accepts 50 to 200 percent, so 150 becomes 1.5f. The stored speed changes even when the
        // player call fails, for example on an unprepared player, and is applied again at the next
        // prepare.
        if (speed>=50 && speed<=200) {
            try {
                playSpeed=speed;
                if (mediaPlayer != null) {
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed((float) playSpeed / 100));
                }
            } catch (Exception e) {
            }
        }
    }

    public short getBassBoostStrength(){
        return bassBoostStrength;
    }

    public void setBassBoostStrength(short strength){
        try{
            // 0 to 1000 is the strength range of these effects. The stored value changes only
            // after the effect has accepted it, so saveSettings writes a strength that was
            // applied.
            if (bassBoost!=null && strength>=0 && strength<=1000) {
                bassBoost.setStrength(strength);
                bassBoostStrength = strength;
            }
        }catch (Exception e){}
    }

    public short getVirtualizerStrength(){
        return virtualizerStrength;
    }

    public void setVirtualizerStrength(short strength){
        try{
            if (virtualizer!=null && strength>=0 && strength<=1000) {
                virtualizer.setStrength(strength);
                virtualizerStrength = strength;
            }
        }catch (Exception e){}
    }

    /*
     * *************************************************************************************
     *  This section consists of save/load settings and saved states
     * *************************************************************************************
     */

    public void requestSaveSettings(long newId){
        try {
            // Saving goes through a start intent instead of a direct call, so it runs later from
            // onStartCommand rather than inside the completion callback that calls this.
            Intent serviceIntent = new Intent(this, MainService.class);
            serviceIntent.putExtra("save_preferences", newId);
            startForegroundService(serviceIntent);
        } catch (Exception e) {

        }
    }

    public void saveFavorites(){
        try {
            // We delete current favorites file before saving
            File qFile = new File(favoritesFile);
            // The favorites file is deleted and rewritten whole, one id per line, in list order.
            qFile.delete();

            FileWriter fw = new FileWriter(favoritesFile);
            String sysNewLine = System.getProperty("line.separator");
            for (int i = 0; i < favoriteIds.size(); i++) {
                fw.write(Long.toString(favoriteIds.get(i)) + sysNewLine);
            }
            fw.flush();
            fw.close();
        } catch (Exception e) {}
    }

    public void saveSettings(){
        try {
            // Writes the session under the same keys that onCreate reads back.
            settingsEditor.putLong("cur_song_id", currentSongId);
            settingsEditor.putInt("cur_song_pos", currentPosition);
            settingsEditor.putInt("repeat", repeatMode);
            settingsEditor.putBoolean("shuffle", shuffle);
            settingsEditor.putInt("cur_preset", currentPreset);
            settingsEditor.putInt("bb_level", bassBoostStrength);
            settingsEditor.putInt("vr_level", virtualizerStrength);
            settingsEditor.putInt("media_volume", volume);
            settingsEditor.putInt("play_speed", playSpeed);
            settingsEditor.putInt("fast_forward_duration", seekSeconds);
            settingsEditor.putString("sort_songs", songsSortOrder);
            settingsEditor.putString("sort_albums",albumsSortOrder);
            settingsEditor.putString("sort_album_tracks",albumTracksSortOrder);
            settingsEditor.putString("sort_artists",artistsSortOrder);
            settingsEditor.putString("sort_genres",genresSortOrder);
            settingsEditor.putString("sort_folders",foldersSortOrder);
            settingsEditor.putString("sort_folder_songs",folderSongsSortOrder);
            settingsEditor.putString("sort_artist_songs",artistSongsSortOrder);
            settingsEditor.putString("sort_genre_songs",genreSongsSortOrder);
            settingsEditor.putBoolean("service_running",false);
            settingsEditor.putInt("hide_short_clips",hideShortClipsSeconds);
            settingsEditor.putBoolean("pause_on_headphones",pauseOnHeadphones);
            settingsEditor.putBoolean("use_english",useEnglish);
            settingsEditor.putString("queue_title",queueTitle);
            settingsEditor.putString("queue_type",queueType);
            settingsEditor.putBoolean("is_queue_selected",queueSelected);
            settingsEditor.putBoolean("is_queue_modified",queueModified);
            settingsEditor.putLong("cross_fade_duration",crossFadeDuration);
            settingsEditor.putLong("gap_less_duration",gapLessDuration);


            // One key per equalizer band, from band0 up to bandCount - 1, read back by
            // initEqualizer.
            for (int i = 0; i < bandCount; i++) {
                settingsEditor.putInt("band" + Integer.toString(i), bandLevels[i]);
            }
            // commit blocks until the values are written, so they are on disk before the saver
            // thread starts.
            settingsEditor.commit();
        } catch (Exception e) {

        }
    }

    public Bitmap loadAlbumArt(Context context){
        try{
            String albumName=getCurrentAlbum();
            // A file named after the album in the album art folder is tried first; albumArtDir
            // ends with a slash, so album X maps to album_arts/X. An empty name or an empty file
            // falls through to the media store.
            String albumArtFile=albumArtDir+albumName;
            File artFile=new File(albumArtFile);
            if (!albumName.equals("") && artFile.exists() && artFile.length()>0L){
                Bitmap bitmapArt=BitmapFactory.decodeFile(artFile.getAbsolutePath());
                return bitmapArt;
            }else{
                Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");

                // The media store serves album art by album id under this content uri. A missing
                // image throws, and the bundled default artwork is decoded instead.
                Uri thisArtworkUrl = ContentUris.withAppendedId(sArtworkUri,
                        getCurrentAlbumId());

                InputStream in = getContentResolver().openInputStream
                        (thisArtworkUrl);

                Bitmap bitmap = BitmapFactory.decodeStream(in, null, null);

                in.close();
                return bitmap;
            }
        }
        catch (Exception e){
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.albumart_2);
        }
    }

    /*
    *------------------------
    *------------------------
    * Notification
    *-------------------------
    * -------------------------
    */

    public void updateMediaSession(boolean playing){
        try {
            playbackStateBuilder=new PlaybackState.Builder();
            // While playing, the session offers pause; while paused, it offers play. Both sets
            // allow stop, skip, seek and play-pause.
            long playActs=PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH;

            long pauseActs=PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH;

            if (playing){
                playbackStateBuilder.setActions(playActs);
            }else{
                playbackStateBuilder.setActions(pauseActs);
            }

            int state;
            if (playing){
                state=PlaybackState.STATE_PLAYING;
            }else{
                state=PlaybackState.STATE_PAUSED;
            }

            // The position is captured now with speed 1.0, so controllers extrapolate the elapsed
            // time at normal speed even when playSpeed differs.
            playbackStateBuilder.setState(state,getCurrentPosition(),1.0F);

            playbackState=playbackStateBuilder.build();

            mediaSession.setPlaybackState(playbackState);

            // Now that we have set the state, we implement meta data

            metadataBuilder=new MediaMetadata.Builder();

            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, getCurrentTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM,getCurrentAlbum());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST,getCurrentArtist());
            metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION,getCurrentDuration());

            try{
                // A failure loading album art only drops the image; title, artist, album and
                // duration are still set.
                metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,loadAlbumArt(this));
            }catch (Exception e){}

            metadata=metadataBuilder.build();

            mediaSession.setMetadata(metadata);
            // setActive lets the system route media buttons to this session once it has a state.
            mediaSession.setActive(true);
        }catch(Exception e){

        }
    }

    public void showNotification(boolean playing){
        try {

            updateMediaSession(playing);

            // Tapping the notification brings the existing task forward instead of starting a new
            // activity stack, and marks the launch with the start_from_notify extra.
            Intent intent = new Intent(this, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("intent", "start_from_notify");

            PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent,pendingIntentFlags);

            Intent previousIntent = new Intent(this, MainService.class);
            previousIntent.putExtra("notify_prev", true);

            Intent playPauseIntent = new Intent(this, MainService.class);
            playPauseIntent.putExtra("notify_play_pause", true);

            Intent nextIntent = new Intent(this, MainService.class);
            nextIntent.putExtra("notify_next", true);

            Intent closeIntent = new Intent(this, MainService.class);
            closeIntent.putExtra("notify_close", true);

            // Each button uses its own request code. The four service intents differ only in
            // extras, which PendingIntent matching ignores, so with one shared code
            // FLAG_UPDATE_CURRENT would turn them all into the same intent.
            PendingIntent precButton = PendingIntent.getForegroundService(this, 2, previousIntent,pendingIntentFlags);
            PendingIntent piblayPause = PendingIntent.getForegroundService(this, 3, playPauseIntent,pendingIntentFlags);
            PendingIntent pimnextButton = PendingIntent.getForegroundService(this, 4, nextIntent,pendingIntentFlags);
            PendingIntent pcloseButton = PendingIntent.getForegroundService(this, 5, closeIntent,pendingIntentFlags);

            notificationBuilder = new Notification.Builder(this,"PowerAudioProNotifyID");

            // only prev, play/pause and next are shown in the compact view
            notificationBuilder.setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken())
            .setShowActionsInCompactView(0,1,2));

            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
            notificationBuilder.setColor(getResources().getColor(R.color.colorAccent));

            notificationBuilder.setLargeIcon(loadAlbumArt(this));
            notificationBuilder.setContentText(getCurrentArtist());

            notificationBuilder.setContentTitle(getCurrentTitle());
            notificationBuilder.setChannelId("PowerAudioProNotifyID");

            notificationBuilder.setShowWhen(false);
            notificationBuilder.setTicker(this.getResources().getString(R.string.app_name));
            notificationBuilder.setOngoing(false);
            notificationBuilder.setPriority(Notification.PRIORITY_LOW);
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

            notificationBuilder.setDeleteIntent(pcloseButton); // dismissing the notification closes the service

            // SET THE BUTTONS
            notificationBuilder.addAction(R.drawable.notify_prev,"previous",precButton);
            // The order of addAction calls fixes compact view indices 0, 1 and 2 as previous,
            // play/pause and next, so close shows only when the notification is expanded. The
            // middle icon is pause while playing and play while paused.
            notificationBuilder.addAction(playing?R.drawable.notify_pause:R.drawable.notify_play,"play_pause",piblayPause);
            notificationBuilder.addAction(R.drawable.notify_next,"next",pimnextButton);
            notificationBuilder.addAction(R.drawable.notify_close,"close",pcloseButton);

            notification=notificationBuilder.build();

            // Uses the same id as the starting notification, so this one replaces it; each call
            // keeps the service in the foreground.
            startForeground(7066, notification);

            // Widget details are saved and both widgets redrawn on every notification refresh, so
            // they follow each play, pause and skip.
            saveWidgetSettings();

            updateWidget1Info(playing);
            updateWidget2Info(playing);

        }catch(Exception e){

        }
    }

    /*
    *------------------------
    *------------------------
    * Widget
    *-------------------------
    * -------------------------
    */

    public void updateWidget1Info(boolean playing){
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            RemoteViews widgetViews = new RemoteViews(getPackageName(),R.layout.layout_widget_1);
            ComponentName thisWidget = new ComponentName(this, Widget1.class);

            // The first line joins title and artist; the second repeats the artist.
            widgetViews.setTextViewText(R.id.widget_txt_1,getCurrentTitle()+"  \u2022  "+getCurrentArtist());
            widgetViews.setTextViewText(R.id.widget_txt_2,getCurrentArtist());

            // Loading and setting the album art
            Bitmap bigImage;
            // Widget art comes straight from the media store by album id, skipping the album art
            // folder that loadAlbumArt checks first, and falls back to a bundled image.
            try{
                Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");
                Uri thisArtworkUrl = ContentUris.withAppendedId(sArtworkUri,
                        getCurrentAlbumId());
                InputStream in = getContentResolver().openInputStream
                        (thisArtworkUrl);
                bigImage = BitmapFactory.decodeStream(in, null, null);
                in.close();
            }catch(Exception e){
                bigImage = BitmapFactory.decodeResource(getResources(), R.drawable.notify_albumart_big);
            }

            // Corners are rounded with radius 24 here and 20 in the second widget.
            widgetViews.setImageViewBitmap(R.id.widget_album_art,AppUtils.roundCorners(this,bigImage,24.0F));


            if (playing){
                widgetViews.setImageViewResource(R.id.widget_pause,R.drawable.z_abs_pause_1);
            }else{
                widgetViews.setImageViewResource(R.id.widget_pause,R.drawable.z_abs_play_1);
            }

            // Build intent to open the app when the widget is clicked
            Intent intent = new Intent(this, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("intent", "start_from_widget");

            // Request codes 100 to 103 keep the widget intents apart from the notification's 1 to
            // 5, so updating one set does not change the other.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 100, intent,pendingIntentFlags);

            Intent previousIntent = new Intent(this, MainService.class);
            previousIntent.putExtra("widget_prev", true);

            Intent playPauseIntent = new Intent(this, MainService.class);
            playPauseIntent.putExtra("widget_play_pause", true);

            Intent nextIntent = new Intent(this, MainService.class);
            nextIntent.putExtra("widget_next", true);

            PendingIntent precButton = PendingIntent.getForegroundService(this, 101, previousIntent,pendingIntentFlags);
            PendingIntent piblayPause = PendingIntent.getForegroundService(this, 102, playPauseIntent,pendingIntentFlags);
            PendingIntent pimnextButton = PendingIntent.getForegroundService(this, 103, nextIntent,pendingIntentFlags);

            widgetViews.setOnClickPendingIntent(R.id.widget_root, contentIntent);
            widgetViews.setOnClickPendingIntent(R.id.widget_prev, precButton);
            widgetViews.setOnClickPendingIntent(R.id.widget_pause, piblayPause);
            widgetViews.setOnClickPendingIntent(R.id.widget_next, pimnextButton);

            // All buttons are made visible and the progress indicators hidden, which undoes any
            // placeholder set by updateWidget1Controls while the library loaded.
            widgetViews.setViewVisibility(R.id.widget_prev,View.VISIBLE);
            widgetViews.setViewVisibility(R.id.widget_pause,View.VISIBLE);
            widgetViews.setViewVisibility(R.id.widget_next,View.VISIBLE);

            widgetViews.setViewVisibility(R.id.widget_prev_progress,View.GONE);
            widgetViews.setViewVisibility(R.id.widget_pause_progress,View.GONE);
            widgetViews.setViewVisibility(R.id.widget_next_progress,View.GONE);

            // updateAppWidget replaces the whole view on every placed instance of this widget.
            appWidgetManager.updateAppWidget(thisWidget, widgetViews);
        }catch (Exception e){
        }
    }

    // shows a progress indicator in place of the pressed widget control (1 prev, 2 play/pause, 3 next)
    public void updateWidget1Controls(int controlId){
        try{
            // The click intents are set again because updateAppWidget replaces the entire
            // RemoteViews; a view built without them would leave the buttons with no action.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            RemoteViews widgetViews = new RemoteViews(getPackageName(),R.layout.layout_widget_1);
            ComponentName thisWidget = new ComponentName(this, Widget1.class);

            // Build intent to open the app when the widget is clicked
            Intent contentor = new Intent(this, ActivityMain.class);
            contentor.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            contentor.setAction(Intent.ACTION_MAIN);
            contentor.addCategory(Intent.CATEGORY_LAUNCHER);
            contentor.putExtra("intent", "start_from_widget");

            PendingIntent contentIntent = PendingIntent.getActivity(this, 100, contentor, pendingIntentFlags);

            Intent previousIntent = new Intent(this, MainService.class);
            previousIntent.putExtra("widget_prev", true);

            Intent playPauseIntent = new Intent(this, MainService.class);
            playPauseIntent.putExtra("widget_play_pause", true);

            Intent nextIntent = new Intent(this, MainService.class);
            nextIntent.putExtra("widget_next", true);

            PendingIntent precButton = PendingIntent.getForegroundService(this, 101, previousIntent,pendingIntentFlags);
            PendingIntent piblayPause = PendingIntent.getForegroundService(this, 102, playPauseIntent,pendingIntentFlags);
            PendingIntent pimnextButton = PendingIntent.getForegroundService(this, 103, nextIntent,pendingIntentFlags);

            widgetViews.setOnClickPendingIntent(R.id.widget_root, contentIntent);
            widgetViews.setOnClickPendingIntent(R.id.widget_prev, precButton);
            widgetViews.setOnClickPendingIntent(R.id.widget_pause, piblayPause);
            widgetViews.setOnClickPendingIntent(R.id.widget_next, pimnextButton);

            // controlId 1, 2 or 3 hides that button and shows its progress indicator; any other
            // value shows all the buttons.
            widgetViews.setViewVisibility(R.id.widget_prev,controlId==1?View.GONE:View.VISIBLE);
            widgetViews.setViewVisibility(R.id.widget_pause,controlId==2?View.GONE:View.VISIBLE);
            widgetViews.setViewVisibility(R.id.widget_next,controlId==3?View.GONE:View.VISIBLE);

            widgetViews.setViewVisibility(R.id.widget_prev_progress,controlId==1?View.VISIBLE:View.GONE);
            widgetViews.setViewVisibility(R.id.widget_pause_progress,controlId==2?View.VISIBLE:View.GONE);
            widgetViews.setViewVisibility(R.id.widget_next_progress,controlId==3?View.VISIBLE:View.GONE);

            appWidgetManager.updateAppWidget(thisWidget, widgetViews);
        }catch (Exception e){
        }
    }

    public void updateWidget2Info(boolean playing){
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            RemoteViews widgetViews = new RemoteViews(getPackageName(),R.layout.layout_widget_2);
            ComponentName thisWidget = new ComponentName(this, Widget2.class);

            long duration = getCurrentDuration();
            // Minutes and seconds are formatted modulo an hour: 245,000 ms gives 04:05, and
            // 3,725,000 ms (62 min 5 s) gives 02:05 because the hours are dropped.
            String songLength = String.format(Locale.getDefault(), "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1));

            widgetViews.setTextViewText(R.id.widget_txt_1,getCurrentTitle()+"  \u2022  "+getCurrentArtist());
            // The second line shows the length and album, where the first widget shows the artist.
            widgetViews.setTextViewText(R.id.widget_txt_2,songLength+"  \u2022  "+getCurrentAlbum());

            // Loading and setting the album art
            Bitmap bigImage;
            try{
                Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");
                Uri thisArtworkUrl = ContentUris.withAppendedId(sArtworkUri,
                        getCurrentAlbumId());
                InputStream in = getContentResolver().openInputStream
                        (thisArtworkUrl);
                bigImage = BitmapFactory.decodeStream(in, null, null);
                in.close();
            }catch(Exception e){
                bigImage = BitmapFactory.decodeResource(getResources(), R.drawable.notify_albumart_big);
            }

            widgetViews.setImageViewBitmap(R.id.widget_album_art,AppUtils.roundCorners(this,bigImage,20.0F));


            if (playing){
                widgetViews.setImageViewResource(R.id.widget_pause,R.drawable.z_abs_pause_1);
            }else{
                widgetViews.setImageViewResource(R.id.widget_pause,R.drawable.z_abs_play_1);
            }

            // Build intent to open the app when the widget is clicked
            Intent intent = new Intent(this, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("intent", "start_from_widget");

            PendingIntent contentIntent = PendingIntent.getActivity(this, 100, intent,pendingIntentFlags);

            Intent previousIntent = new Intent(this, MainService.class);
            previousIntent.putExtra("widget_prev", true);

            Intent playPauseIntent = new Intent(this, MainService.class);
            playPauseIntent.putExtra("widget_play_pause", true);

            Intent nextIntent = new Intent(this, MainService.class);
            nextIntent.putExtra("widget_next", true);

            PendingIntent precButton = PendingIntent.getForegroundService(this, 101, previousIntent,pendingIntentFlags);
            PendingIntent piblayPause = PendingIntent.getForegroundService(this, 102, playPauseIntent,pendingIntentFlags);
            PendingIntent pimnextButton = PendingIntent.getForegroundService(this, 103, nextIntent,pendingIntentFlags);

            widgetViews.setOnClickPendingIntent(R.id.widget_root, contentIntent);
            widgetViews.setOnClickPendingIntent(R.id.widget_prev, precButton);
            widgetViews.setOnClickPendingIntent(R.id.widget_pause, piblayPause);
            widgetViews.setOnClickPendingIntent(R.id.widget_next, pimnextButton);

            widgetViews.setViewVisibility(R.id.widget_prev,View.VISIBLE);
            widgetViews.setViewVisibility(R.id.widget_pause,View.VISIBLE);
            widgetViews.setViewVisibility(R.id.widget_next,View.VISIBLE);

            widgetViews.setViewVisibility(R.id.widget_prev_progress,View.GONE);
            widgetViews.setViewVisibility(R.id.widget_pause_progress,View.GONE);
            widgetViews.setViewVisibility(R.id.widget_next_progress,View.GONE);

            appWidgetManager.updateAppWidget(thisWidget, widgetViews);
        }catch (Exception e){
        }
    }

    // shows a progress indicator in place of the pressed widget control (1 prev, 2 play/pause, 3 next)
    public void updateWidget2Controls(int controlId){
        // Same as updateWidget1Controls for the second widget layout and provider.
        try{
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            RemoteViews widgetViews = new RemoteViews(getPackageName(),R.layout.layout_widget_2);
            ComponentName thisWidget = new ComponentName(this, Widget2.class);

            // Build intent to open the app when the widget is clicked
            Intent contentor = new Intent(this, ActivityMain.class);
            contentor.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            contentor.setAction(Intent.ACTION_MAIN);
            contentor.addCategory(Intent.CATEGORY_LAUNCHER);
            contentor.putExtra("intent", "start_from_widget");

            PendingIntent contentIntent = PendingIntent.getActivity(this, 100, contentor, pendingIntentFlags);

            Intent previousIntent = new Intent(this, MainService.class);
            previousIntent.putExtra("widget_prev", true);

            Intent playPauseIntent = new Intent(this, MainService.class);
            playPauseIntent.putExtra("widget_play_pause", true);

            Intent nextIntent = new Intent(this, MainService.class);
            nextIntent.putExtra("widget_next", true);

            PendingIntent precButton = PendingIntent.getForegroundService(this, 101, previousIntent,pendingIntentFlags);
            PendingIntent piblayPause = PendingIntent.getForegroundService(this, 102, playPauseIntent,pendingIntentFlags);
            PendingIntent pimnextButton = PendingIntent.getForegroundService(this, 103, nextIntent,pendingIntentFlags);

            widgetViews.setOnClickPendingIntent(R.id.widget_root, contentIntent);
            widgetViews.setOnClickPendingIntent(R.id.widget_prev, precButton);
            widgetViews.setOnClickPendingIntent(R.id.widget_pause, piblayPause);
            widgetViews.setOnClickPendingIntent(R.id.widget_next, pimnextButton);

            widgetViews.setViewVisibility(R.id.widget_prev,controlId==1?View.GONE:View.VISIBLE);
            widgetViews.setViewVisibility(R.id.widget_pause,controlId==2?View.GONE:View.VISIBLE);
            widgetViews.setViewVisibility(R.id.widget_next,controlId==3?View.GONE:View.VISIBLE);

            widgetViews.setViewVisibility(R.id.widget_prev_progress,controlId==1?View.VISIBLE:View.GONE);
            widgetViews.setViewVisibility(R.id.widget_pause_progress,controlId==2?View.VISIBLE:View.GONE);
            widgetViews.setViewVisibility(R.id.widget_next_progress,controlId==3?View.VISIBLE:View.GONE);

            appWidgetManager.updateAppWidget(thisWidget, widgetViews);
        }catch (Exception e){
        }
    }

    public void showToast(String content){
        try{
            // Cancelling the previous toast makes rapid messages replace each other instead of
            // queuing.
            if(toast!=null){
                toast.cancel();
            }
            toast= Toast.makeText(getApplicationContext(),content,Toast.LENGTH_SHORT);
            toast.show();
        }catch(Exception e){}
    }
    // This shows temporary notification at first start
    public void showStartingNotification(){
        try {

            notificationBuilder = new Notification.Builder(this,"PowerAudioProNotifyID");

            notificationBuilder.setShowWhen(false);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
            notificationBuilder.setTicker(this.getResources().getString(R.string.app_name));
            // Ongoing, so the placeholder cannot be swiped away until showNotification replaces it
            // with a dismissable notification.
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            notificationBuilder.setContentText("Starting "+getResources().getString(R.string.app_name));
            notificationBuilder.setContentTitle(this.getResources().getString(R.string.app_name));
            notificationBuilder.setChannelId("PowerAudioProNotifyID");
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

            notification=notificationBuilder.build();

            // Called from onCreate to meet the foreground deadline of startForegroundService;
            // showNotification later reuses the same id.
            startForeground(7066, notification);

        }catch(Exception e){

        }
    }

    public void acquireWakeLock(){
        try{
            // The lock is released and taken again, which restarts its timeout of 60 * 30 * 1000
            // ms, that is 30 minutes; after that the system frees it even if it is never released.
            if (wakeLock!=null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock.acquire(60 * 30 * 1000L);
        }catch(Exception e){}
    }

    public void releaseResources(){
        // Release long holding items and listeners before the service stops
        try{
            // Focus is abandoned and audioManager cleared; a later requestAudioFocus then throws
            // and is caught rather than regaining focus for a stopped service.
            if (audioManager!=null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
                audioManager=null;
                hasAudioFocus=false;
            }
            // The effects are released before the player whose session they are attached to.
            if(virtualizer!=null){
                virtualizer.release();
                virtualizer=null;
            }
            if(bassBoost!=null){
                bassBoost.release();
                bassBoost=null;
            }
            if(equalizer!=null){
                equalizer.release();
                equalizer=null;
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer=null;
            }
            if (telephonyManager!=null) {
                // LISTEN_NONE stops the call listener, so a ringing phone no longer reaches this
                // service.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            if (mediaSession!=null){
                mediaSession.release();
                mediaSession=null;
            }
            // A held wake lock is released so the CPU can sleep once the service stops.
            if (wakeLock!=null && wakeLock.isHeld()){
                wakeLock.release();
                wakeLock=null;
            }
        }catch(Exception e) {
        }

        try {
            // These cleanups sit in separate tries, so a receiver that is not registered or a
            // missing timer does not skip the steps after it.
            unregisterReceiver(noisyReceiver);
        }catch (Exception e){}
        try{
            if(timer!=null){
                timer.cancel();
                timer=null;
            }
        }catch (Exception e){

        }
        try{
            if(sleepTimer!=null){
                sleepTimer.cancel();
                sleepTimer=null;
            }
        }catch (Exception e){

        }
    }

    /*
     * *************************************************************************************
     *  This section consists of methods for remote control
     * *************************************************************************************
     */
    private final ArrayList<VisibilityListener> playlistListeners=new ArrayList<>();
    /**
     * playlistListeners are told when lists, queues, favorites or playlists change, and
     * playbackListeners when the service closes. Both keep their callers until those callers
     * remove themselves.
     */
    private final ArrayList<SelectionListener> playbackListeners=new ArrayList<>();

    public void addPlaylistListener(VisibilityListener controller){
        try{
            // Adding the same listener twice makes it called twice per notification.
            playlistListeners.add(controller);
        }catch (Exception e){}
    }

    public void removePlaylistListener(VisibilityListener controller){
        try{
            playlistListeners.remove(controller);
        }catch (Exception e){}
    }

    public void addPlaybackListener(SelectionListener controller){
        try{
            playbackListeners.add(controller);
        }catch(Exception e){}
    }

    public void removePlaybackListener(SelectionListener controller){
        try{
            playbackListeners.remove(controller);
        }catch(Exception e){}
    }

    public void notifyPlaylistListeners() {
        try {
            // Each listener gets onVisibilityChanged(true). One that throws ends the loop, and the
            // listeners after it are not told.
            for (int i = 0; i < playlistListeners.size(); i++) {
                playlistListeners.get(i).onVisibilityChanged(true);
            }
        } catch (Exception e) {}
    }
    public void notifyPlaybackListeners(){
        try {
            for (int i = 0; i < playbackListeners.size(); i++) {
                // Each listener gets onSelectionChanged(true); a throw ends the loop in the same
                // way.
                playbackListeners.get(i).onSelectionChanged(true);
            }
        } catch (Exception e) {}
    }

    public void setQueueTitle(String newTitle){
        // Plain setters; the queue title, type and flags are persisted by saveSettings.
        queueTitle=newTitle;
    }

    public void setQueueType(String newType){
        queueType=newType;
    }

    public void setQueueSelected(boolean newValue){
        queueSelected=newValue;
    }

    public void setQueueModified(boolean newValue){
        queueModified=newValue;
    }

    /*
     * Stops playing when the user pulls out the headphones.
     * Registered in onCreate()
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pausePlayback();
        }
    };

}
