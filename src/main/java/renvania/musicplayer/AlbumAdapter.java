/*
 * Supplies album rows to a list view: each row shows an album's title and artist, then gets its
 * cover and a dominant background colour from a background loader. getView first writes the text
 * and ids into the row's holder, because the artwork callback that arrives later compares its
 * album id with the holder's boundId before touching any view. The loader reads the cached art off
 * the calling thread and posts an ArtworkUpdate back through a Handler created on the thread that
 * called getView.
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

public class AlbumAdapter extends BaseAdapter
{
    ArrayList<Album> albums;
    LayoutInflater inflater;
    Context context;
    Handler handler;

    public AlbumAdapter(Context context, ArrayList<Album> albums)
    {
        this.albums = albums;
        this.context = context;
        inflater = LayoutInflater.from(context);
        new Random();
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty, so the list shows no rows.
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
        // Row ids are the album ids, with -1 for any position outside the list.
        return (position >= 0 && position < albums.size()) ? albums.get(position).getId() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SongViewHolder viewHolder;

        // A row is inflated only when no recycled view is offered; the holder kept in the tag
        // saves repeating the findViewById lookups on reuse.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_album, null);
            viewHolder = new SongViewHolder();
            viewHolder.title = convertView.findViewById(R.id.txt1);
            viewHolder.artist = convertView.findViewById(R.id.txt2);
            viewHolder.txtContainer = convertView.findViewById(R.id.txt_container);
            viewHolder.albumArt = convertView.findViewById(R.id.img1);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (SongViewHolder) convertView.getTag();

        Album album = albums.get(position);

        // Any exception while binding is dropped, so the row is still returned and the art load
        // below still starts.
        try
        {
            viewHolder.title.setText(album.getTitle());
            viewHolder.artist.setText(album.getArtist());

            viewHolder.itemId = album.getId();
            viewHolder.id = album.getId();
            // This must be set before the loader starts. Example: a row bound to album 7 is
            // recycled for album 9 before 7's art arrives; boundId is now 9, so the callback
            // carrying 7 is ignored.
            viewHolder.boundId = album.getId();
            viewHolder.albumName = album.getTitle();
            viewHolder.artistName = album.getArtist();
        } catch (Exception e) { }


        try
        {
            // new Handler() binds to the looper of the thread running getView, so the posted
            // update runs on that thread, where the row's views may be changed.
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
                                    // An album with no cached art gets the albumart_2 placeholder
                                    // rather than keeping the cover the recycled row showed
                                    // before.
                                    if (bitmap != null)
                                        imageView.setImageBitmap(bitmap);
                                    else
                                        imageView.setImageResource(R.drawable.albumart_2);

                                    // The colour comes from extractDominantColor on the same
                                    // bitmap and fills the text container behind the title and
                                    // artist.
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
