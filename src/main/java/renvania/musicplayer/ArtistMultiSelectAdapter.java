package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.pro.R;

/**
 * Artist list shared by the two artist multi-select screens. Each row asks whichever screen the
 * context is whether that artist is selected.
 */
public class ArtistMultiSelectAdapter extends BaseAdapter
{
    ArrayList<Artist> artists;
    LayoutInflater inflater;
    Context context;

    public ArtistMultiSelectAdapter(Context context, ArrayList<Artist> artists)
    {
        this.artists = artists;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        // A null list shows as empty.
        return (artists == null) ? 0 : artists.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are the artists' own ids, or -1 outside the list.
        return (position >= 0 && position < artists.size()) ? artists.get(position).getId() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SongViewHolder viewHolder;

        // New rows cache their child views in a SongViewHolder tag. Recycled rows reuse it, so
        // each bind must set every field again.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_artist_multi, null);
            viewHolder = new SongViewHolder();
            viewHolder.title = convertView.findViewById(R.id.txt1);
            viewHolder.artist = convertView.findViewById(R.id.txt2);
            // The row's own root is what the screens colour when a row is tapped.
            viewHolder.selector = convertView.findViewById(R.id.root);
            viewHolder.menuButton = convertView.findViewById(R.id.menu_button);
            viewHolder.checkBox = convertView.findViewById(R.id.check_box_img);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (SongViewHolder) convertView.getTag();

        Artist artist = artists.get(position);

        try
        {
            String songCount;
            // Exactly one song uses the singular string; any other count is formatted into
            // this_many_songs.
            if (artist.getSongCount() == 1)
                songCount = context.getString(R.string.one_song);
            else
                songCount = String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), artist.getSongCount());
            viewHolder.title.setText(artist.getName());
            viewHolder.artist.setText(songCount);

            // artistClicked selects and deselects by this name.
            viewHolder.name = artist.getName();
            // The per-row menu is hidden in multi-select mode.
            viewHolder.menuButton.setVisibility(View.GONE);

            // Selection is keyed by artist name. The colours are the ones artistClicked gives a
            // tapped row. If the context is neither screen, the row keeps what it last showed.
            if (context instanceof ActivityMultiSelectArtists)
            {
                viewHolder.selector.setBackgroundResource((!((ActivityMultiSelectArtists) context).isArtistSelected(artist.getName())) ? R.color.multiUnselectedColor : R.color.multiSelectedColor);
                viewHolder.checkBox.setVisibility((((ActivityMultiSelectArtists) context).isArtistSelected(artist.getName())) ? View.VISIBLE : View.GONE);
            }
            else if (context instanceof ActivityMultiSelectSearchArtists)
            {
                viewHolder.selector.setBackgroundResource((!((ActivityMultiSelectSearchArtists) context).isSelected(artist.getName())) ? R.color.multiUnselectedColor : R.color.multiSelectedColor);
                viewHolder.checkBox.setVisibility((((ActivityMultiSelectSearchArtists) context).isSelected(artist.getName())) ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) { }

        return convertView;
    }
}
