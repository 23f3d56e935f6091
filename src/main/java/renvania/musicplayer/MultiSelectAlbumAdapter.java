/*
 * Supplies album rows for the multi-select screens: title, artist, a cover with a dominant-colour
 * text background, and a selector colour plus check mark for albums the user has picked. Selection
 * state is not stored here; each row asks whichever of four host activities owns the adapter,
 * keyed by album title and artist. The per-row menu button is always hidden in this mode. Cover
 * loading works as in the plain album list: the holder's boundId is set first, a loader reads
 * cached art off the calling thread, and a posted ArtworkUpdate applies image and colour only
 * while boundId still matches the album it loaded.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Random;

import renvania.musicplayer.pro.R;
import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.task.AlbumArtLoader;
import renvania.musicplayer.task.ArtworkUpdate;

public class MultiSelectAlbumAdapter extends BaseAdapter
{
    ArrayList<Album> albums;
    LayoutInflater inflater;
    Context context;
    Handler handler;

    public MultiSelectAlbumAdapter(Context context, ArrayList<Album> albums)
    {
        this.albums = albums;
        this.context = context;
        inflater = LayoutInflater.from(context);
        new Random();
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty, so no rows are drawn.
        return (albums == null) ? 0 : albums.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are the album ids, with -1 for a position outside the list.
        return (position >= 0 && position < albums.size()) ? albums.get(position).getId() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SongViewHolder viewHolder;

        // Besides text and art, a fresh row also wires the selector, menu button and check mark,
        // which every later bind expects to find in the holder.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_album, null);
            viewHolder = new SongViewHolder();
            viewHolder.title = convertView.findViewById(R.id.txt1);
            viewHolder.artist = convertView.findViewById(R.id.txt2);
            viewHolder.txtContainer = convertView.findViewById(R.id.txt_container);
            viewHolder.albumArt = convertView.findViewById(R.id.img1);
            viewHolder.selector = convertView.findViewById(R.id.selector);
            viewHolder.menuButton = convertView.findViewById(R.id.menu_button);
            viewHolder.checkBox = convertView.findViewById(R.id.check_box_img);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (SongViewHolder) convertView.getTag();

        Album album = albums.get(position);

        try
        {
            viewHolder.title.setText(album.getTitle());
            viewHolder.artist.setText(album.getArtist());

            viewHolder.itemId = album.getId();
            // Set before the loader starts, so a callback for a previous album on a recycled row
            // sees a different id and is dropped.
            viewHolder.boundId = album.getId();
            viewHolder.albumName = album.getTitle();
            viewHolder.artistName = album.getArtist();
            // Hidden on every bind, so a recycled row can never show the menu here.
            viewHolder.menuButton.setVisibility(View.GONE);

            // The host is matched by type: the plain and search album screens answer isSelected,
            // the artist and genre screens answer isAlbumSelected, all keyed by title and artist
            // rather than id. Two albums with the same title and artist therefore always show the
            // same state. If the context matches none of the four, the selector and check mark
            // keep whatever the recycled row last showed.
            if (context instanceof ActivityMultiSelectAlbums)
            {
                // The negated test picks the unselected colour; a selected album gets
                // multiSelectedColor2 and, on the next line, a visible check mark.
                viewHolder.selector.setBackgroundResource((!((ActivityMultiSelectAlbums) context).isSelected(album.getTitle(), album.getArtist())) ? R.color.multiUnselectedColor : R.color.multiSelectedColor2);
                viewHolder.checkBox.setVisibility((((ActivityMultiSelectAlbums) context).isSelected(album.getTitle(), album.getArtist())) ? View.VISIBLE : View.GONE);
            }
            else if (context instanceof ActivityMultiSelectSearchAlbums)
            {
                viewHolder.selector.setBackgroundResource((!((ActivityMultiSelectSearchAlbums) context).isSelected(album.getTitle(), album.getArtist())) ? R.color.multiUnselectedColor : R.color.multiSelectedColor2);
                viewHolder.checkBox.setVisibility((((ActivityMultiSelectSearchAlbums) context).isSelected(album.getTitle(), album.getArtist())) ? View.VISIBLE : View.GONE);
            }
            else if (context instanceof ActivityMultiSelectArtistAlbums)
            {
                viewHolder.selector.setBackgroundResource((!((ActivityMultiSelectArtistAlbums) context).isAlbumSelected(album.getTitle(), album.getArtist())) ? R.color.multiUnselectedColor : R.color.multiSelectedColor2);
                viewHolder.checkBox.setVisibility((((ActivityMultiSelectArtistAlbums) context).isAlbumSelected(album.getTitle(), album.getArtist())) ? View.VISIBLE : View.GONE);
            }
            else if (context instanceof ActivityMultiSelectGenreAlbums)
            {
                viewHolder.selector.setBackgroundResource((!((ActivityMultiSelectGenreAlbums) context).isAlbumSelected(album.getTitle(), album.getArtist())) ? R.color.multiUnselectedColor : R.color.multiSelectedColor2);
                viewHolder.checkBox.setVisibility((((ActivityMultiSelectGenreAlbums) context).isAlbumSelected(album.getTitle(), album.getArtist())) ? View.VISIBLE : View.GONE);
            }

        } catch (Exception e) { }


        try
        {
            // Created on the thread calling getView, so the posted update runs there.
            handler = new Handler();

            //Loading album art
            AlbumArtLoader albumArtLoader = new AlbumArtLoader(context, album.getId(), album.getTitle(), viewHolder.albumArt, viewHolder.txtContainer)
            {
                @Override
                public void run()
                {
                    bitmap = AppUtils.loadCachedAlbumArt(context, albumId, albumName);

                    color = extractDominantColor(bitmap);

                    handler.post(new ArtworkUpdate(bitmap, albumId, albumName, color, imageView, layout)
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // the row may have been reused for another item meanwhile
                                if (albumId == viewHolder.boundId)
                                {
                                    // An album with no cached art falls back to the albumart_2
                                    // placeholder instead of keeping a previous cover.
                                    if (bitmap != null)
                                        imageView.setImageBitmap(bitmap);
                                    else
                                        imageView.setImageResource(R.drawable.albumart_2);

                                    // The dominant colour of the loaded bitmap is painted behind
                                    // the text container.
                                    layout.setBackgroundColor(color);
                                }
                            } catch (Exception e) { }

                        }
                    });
                }
            };
            albumArtLoader.start();
        } catch (Exception e) { }

        return convertView;
    }
}
