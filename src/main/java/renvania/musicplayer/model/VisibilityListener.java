package renvania.musicplayer.model;

/**
 * Callback that receives the new visible state when visibility changes.
 */
public interface VisibilityListener {
    void onVisibilityChanged(boolean visible);
}
