package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.model.Genre;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.pro.R;

/**
 * Lists genres with their song count. The row tag carries the genre id and name, which the genre
 * handlers of ActivityMain pass on to ActivityGenreSongs and the service.
 */
public class GenreAdapter extends BaseAdapter
{
    ArrayList<Genre> genres;
    LayoutInflater inflater;
    Context context;

    public GenreAdapter(Context context, ArrayList<Genre> genres)
    {
        this.genres = genres;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        // A null list shows as empty.
        return (genres == null) ? 0 : genres.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are genre ids, not positions, or -1 outside the list.
        return (position >= 0 && position < genres.size()) ? genres.get(position).getId() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SongViewHolder viewHolder;

        // New rows cache their child views in a SongViewHolder tag. Recycled rows reuse it, so
        // each bind must set every field again.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_genre, null);
            viewHolder = new SongViewHolder();
            viewHolder.title = convertView.findViewById(R.id.txt1);
            viewHolder.artist = convertView.findViewById(R.id.txt2);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (SongViewHolder) convertView.getTag();

        Genre genre = genres.get(position);

        try
        {
            String songCount;
            // Exactly one song uses the singular string; any other count is formatted into
            // this_many_songs.
            if (genre.getSongCount() == 1)
                songCount = context.getString(R.string.one_song);
            else
                songCount = String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), genre.getSongCount());
            viewHolder.title.setText(genre.getName());
            viewHolder.artist.setText(songCount);

            // genreClicked sends both on as genre_id and genre_name; the menu uses the name only.
            viewHolder.id = genre.getId();
            viewHolder.genreName = genre.getName();
        } catch (Exception e) { }

        return convertView;
    }
}
