/*
 * Fills album track rows for the multi-select screen: title, artist, a playing-song highlight, a
 * selection colour with a check mark, and a round album cover loaded in the background. Playing
 * and selection state are both asked of the hosting ActivityMultiSelectAlbumSongs by song id, so
 * the adapter's context has to be that activity. The row has two layers: rootLayout marks the
 * playing song and selector marks selection, so one row can show both at once. Cover loading
 * matches the other adapters, with boundId set to the song's album id before the loader starts.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import renvania.musicplayer.pro.R;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.task.AlbumArtLoader;
import renvania.musicplayer.task.ArtworkUpdate;

public class MultiSelectAlbumSongAdapter extends BaseAdapter
{
    ArrayList<Song> songs;
    LayoutInflater inflater;
    Context context;
    Handler handler;

    public MultiSelectAlbumSongAdapter(Context context, ArrayList<Song> songs)
    {
        this.songs = songs;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty, so no rows are drawn.
        return (songs == null) ? 0 : songs.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are list positions, not song ids; -1 is returned outside the list.
        return (position >= 0 && position < songs.size()) ? position : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SongViewHolder viewHolder;
        // Only a fresh row is inflated and wired, including the selector, menu button and check
        // mark that each later bind sets.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_album_song, null);
            viewHolder = new SongViewHolder();
            viewHolder.title = convertView.findViewById(R.id.txt1);
            viewHolder.artist = convertView.findViewById(R.id.txt2);
            viewHolder.durationText = convertView.findViewById(R.id.txt4);
            viewHolder.rootLayout = convertView.findViewById(R.id.root);
            viewHolder.selector = convertView.findViewById(R.id.selector);
            viewHolder.albumArt = convertView.findViewById(R.id.circle_img1);
            viewHolder.menuButton = convertView.findViewById(R.id.menu_button);
            viewHolder.checkBox = convertView.findViewById(R.id.check_box_img);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (SongViewHolder) convertView.getTag();

        Song song = songs.get(position);

        try
        {
            viewHolder.title.setText(song.getTitle());
            viewHolder.artist.setText(song.getArtist());

            viewHolder.songId = song.getId();
            // boundId and the loader's id both come from getAlbumId(). The late-art check
            // compares them, so both must use the same value.
            viewHolder.boundId = song.getAlbumId();

            // Hidden on every bind, so no recycled row shows the menu in multi-select mode.
            viewHolder.menuButton.setVisibility(View.GONE);

            // The cast fails for any other host; the catch then drops the exception and all state
            // colours below stay as the recycled row had them.
            viewHolder.rootLayout.setBackgroundResource((((ActivityMultiSelectAlbumSongs) context).isCurrentSong(song.getId())) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
            // Selection is keyed by song id and uses multiSelectedColor, not the
            // multiSelectedColor2 used for album rows.
            viewHolder.selector.setBackgroundResource((((ActivityMultiSelectAlbumSongs) context).isSelected(song.getId())) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            viewHolder.checkBox.setVisibility((((ActivityMultiSelectAlbumSongs) context).isSelected(song.getId())) ? View.VISIBLE : View.GONE);

            // Title and artist take the playing colours only for the current song; every other row
            // resets to the normal colours, which clears a highlight left on a recycled row.
            viewHolder.title.setTextColor((((ActivityMultiSelectAlbumSongs) context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor1) : context.getResources().getColor(R.color.songColor1));
            viewHolder.artist.setTextColor((((ActivityMultiSelectAlbumSongs) context).isCurrentSong(song.getId())) ? context.getResources().getColor(R.color.playingSongColor2) : context.getResources().getColor(R.color.songColor3));
        } catch (Exception e) { }


        try
        {
            // Created on the thread calling getView, so posts through it run there and may change
            // the row's views.
            handler = new Handler();

            //Loading album art
            AlbumArtLoader albumArtLoader = new AlbumArtLoader(context, song.getAlbumId(), song.getAlbum(), viewHolder.albumArt, null)
            {
                @Override
                public void run()
                {
                    bitmap = AppUtils.loadCachedAlbumArt(context, albumId, albumName);
                    // No background colour is derived for song rows, so the update carries 0 and
                    // no layout.
                    handler.post(new ArtworkUpdate(bitmap, albumId, albumName, 0, imageView, null)
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // the row may have been reused for another item meanwhile
                                if (albumId == viewHolder.boundId)
                                {
                                    // Since boundId is an album id, a row recycled for another
                                    // song of the same album still accepts the pending cover,
                                    // which is the same picture; a row with no cached art gets
                                    // albumart_1.
                                    if (bitmap != null)
                                        imageView.setImageBitmap(bitmap);
                                    else
                                        imageView.setImageResource(R.drawable.albumart_1);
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
