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
 * Lists artists with their song count. The row tag carries the artist name that the click and menu
 * handlers of ActivityMain and ActivitySearch read back.
 */
public class ArtistAdapter extends BaseAdapter
{
    ArrayList<Artist> artists;
    LayoutInflater inflater;
    Context context;

    public ArtistAdapter(Context context, ArrayList<Artist> artists)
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
            convertView = inflater.inflate(R.layout.list_item_artist, null);
            viewHolder = new SongViewHolder();
            viewHolder.title = convertView.findViewById(R.id.txt1);
            viewHolder.artist = convertView.findViewById(R.id.txt2);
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

            // The handlers look the artist up by this name.
            viewHolder.artistName = artist.getName();
        } catch (Exception e) { }

        return convertView;
    }
}
