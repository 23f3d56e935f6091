package renvania.musicplayer.model;

/**
 * One theme of the theme chooser: its index, the drawable that shows it and its width.
 */
public class ThemeInfo {

    int id;
    int resId;
    int width;

    public ThemeInfo(int id, int resId, int width) {
        this.id = id;
        this.resId = resId;
        this.width = width;
    }

    public int getId() {
        return id;
    }

    public int getResId() {
        return resId;
    }

    public int getWidth() {
        return width;
    }
}
