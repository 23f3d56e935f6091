package renvania.musicplayer.model;

/**
 * Callback that receives the new selected state whenever a selection changes.
 */
public interface SelectionListener {
    void onSelectionChanged(boolean selected);
}
