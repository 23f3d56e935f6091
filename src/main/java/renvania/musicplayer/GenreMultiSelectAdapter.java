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
 * Genre list of ActivityMultiSelectGenres. Each row asks the screen whether its genre is selected.
 */
public class GenreMultiSelectAdapter extends BaseAdapter
{
    ArrayList<Genre> genres;
    LayoutInflater inflater;
    Context context;

    public GenreMultiSelectAdapter(Context context, ArrayList<Genre> genres)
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
            convertView = inflater.inflate(R.layout.list_item_genre_multi, null);
            viewHolder = new SongViewHolder();
            viewHolder.title = convertView.findViewById(R.id.txt1);
            viewHolder.artist = convertView.findViewById(R.id.txt2);
            // The row's own root is what the screen colours when a row is tapped.
            viewHolder.selector = convertView.findViewById(R.id.root);
            viewHolder.menuButton = convertView.findViewById(R.id.menu_button);
            viewHolder.checkBox = convertView.findViewById(R.id.check_box_img);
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

            // genreClicked selects and deselects by this name.
            viewHolder.genreName = genre.getName();
            // The per-row menu is hidden in multi-select mode.
            viewHolder.menuButton.setVisibility(View.GONE);

            // The colours are the ones genreClicked gives a tapped row.
            if (context instanceof ActivityMultiSelectGenres)
            {
                viewHolder.selector.setBackgroundResource((!((ActivityMultiSelectGenres) context).isGenreSelected(genre.getName())) ? R.color.multiUnselectedColor : R.color.multiSelectedColor);
                viewHolder.checkBox.setVisibility((((ActivityMultiSelectGenres) context).isGenreSelected(genre.getName())) ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) { }

        return convertView;
    }
}
