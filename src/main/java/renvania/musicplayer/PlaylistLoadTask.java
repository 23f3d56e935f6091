package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;

import renvania.musicplayer.task.LibraryLoader;

/**
 * Loads the library on its own thread, then hands the result to the service on the handler's
 * thread: songs, playlists, favorites, excluded folders and both saved queues. The queue files are
 * the loader's order files: the playing (shuffled) queue is its shuffle order and the unshuffled
 * queue its play order.
 */
class PlaylistLoadTask extends LibraryLoader {

    final MainService service;
    final Handler handler;

    PlaylistLoadTask(MainService service, Context context, String excludedFile, int minDurationSeconds, String playlistDir,
                     String favoritesFile, String playingQueueFile, String unshuffledQueueFile, Handler handler) {
        super(context, excludedFile, minDurationSeconds, playlistDir, favoritesFile, playingQueueFile, unshuffledQueueFile);
        this.service = service;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Excluded folders first, since the scan's filter reads them; the other lists drop ids
        // that the scan did not find.
        loadExcludedFolders();
        scanMediaStore();
        loadPlaylists();
        loadFavorites();
        loadOrders();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    service.allSongs = songs;
                    service.playlists = playlists;
                    service.favoriteIds = favorites;
                    service.excludedFolders = excludedFolders;
                    service.playingQueue = shuffleOrder;
                    service.originalQueue = playOrder;
                    // Set only when the saved queue was empty and rebuilt from all songs.
                    if (!allSongsTitle.isEmpty()) {
                        service.queueType = allSongsTitle;
                    }
                    service.refreshPlayableSongs();
                } catch (Exception e) {}
                service.loading = false;
                service.notifyPlaylistListeners();

                // Requests that came while loading: a file opened from outside, then the last
                // control pressed (1 play, 2 pause, 3 previous, 4 next, 5 play/pause toggle).
                if (service.customUri != null) {
                    service.playFromUri(service.customUri);
                    service.customUri = null;
                }
                int action = service.pendingAction;
                service.pendingAction = 0;
                if (action == 1 || (action == 5 && !service.isPlaying())) {
                    service.resumePlayback();
                } else if (action == 2 || action == 5) {
                    service.pausePlayback();
                } else if (action == 3) {
                    service.skipToPrevious();
                } else if (action == 4) {
                    service.playNextTrack();
                }
            }
        });
    }
}
