package renvania.musicplayer.model;

/**
 * Row model for a selectable list: fixed title and subtitle text plus a selected flag, which is
 * the only value that can change after construction.
 */
public class SelectableItem {
    String title;
    String subtitle;

    boolean selected = false;

    public SelectableItem(String title, String subtitle, boolean selected) {
        this.title = title;
        this.subtitle = subtitle;
        this.selected = selected;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }
}
