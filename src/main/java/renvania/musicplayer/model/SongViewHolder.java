package renvania.musicplayer.model;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row tag of the list adapters: the row's views and the ids and names that click handlers read
 * back from the tapped row.
 */
public class SongViewHolder {
    public TextView title;
    public TextView artist;
    public TextView detail;
    public TextView durationText;
    public TextView info;
    public ImageView circleImage;
    public ImageView albumArt;
    public ImageView checkBox;
    public ImageView menuButton;
    public FrameLayout root;
    public View rootLayout;
    public LinearLayout selector;
    public LinearLayout txtContainer;
    public LinearLayout textContainer;

    public long id;
    public long songId;
    public long albumId;
    public long itemId;
    public long boundId;

    public String albumName;
    public String artistName;
    public String playlistName;
    public String folderPath;
    public String genreName;
    public String name;
    public String path;
}
