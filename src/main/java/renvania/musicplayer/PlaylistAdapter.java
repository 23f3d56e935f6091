/*
 * Lists playlists in a ListView, each row with the playlist name, a song-count line, the cover of
 * its first song and a text area tinted from that cover. getView inflates or recycles a row and
 * binds the text and a key. It then starts an AlbumArtLoader that loads the cover, computes a
 * dominant colour and posts both back through the handler field. They are applied only if the row
 * still carries the key they were loaded for.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.AlbumArtLoader;
import renvania.musicplayer.task.ArtworkUpdate;

public class PlaylistAdapter extends BaseAdapter {
	Context context;
	ArrayList<Playlist> playlists;
	LayoutInflater inflater;
	/**
	 * Overwritten on each getView call from the UI thread; loaders post their updates through
	 * whatever instance it holds at that moment.
	 */
	Handler handler;
	
	public PlaylistAdapter(Context context, ArrayList<Playlist> playlists) {
		super();
		this.playlists = playlists;
		this.context = context;		
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		if (playlists == null)
			return 0;
		
		return playlists.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	/**
	 * The row id is the playlist's getFirstSongDuration value, the same value used as the art key;
	 * out-of-range indexes return -1.
	 */
	public long getItemId(int arg0) {
		if (arg0 < 0 || arg0 >= playlists.size())
			return -1;
		
		return playlists.get(arg0).getFirstSongDuration();
	}

	public View getView(int pos, View convertView, ViewGroup arg2) {
		final SongViewHolder viewHolder;
		// Only new rows look up the title, count text, text container and image; recycled rows
		// reuse the cached SongViewHolder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_playlist, null);
			viewHolder = new SongViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.txt1);
			viewHolder.artist = (TextView) convertView.findViewById(R.id.txt2);
			viewHolder.textContainer = (LinearLayout) convertView.findViewById(R.id.txt_container);
			viewHolder.circleImage = (ImageView) convertView.findViewById(R.id.img1);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SongViewHolder) convertView.getTag();
		}
		
		final Playlist selectedPlaylist = playlists.get(pos);		
		try {
			// A count of exactly 1 uses one_song; every other count, 0 included, fills the
			// this_many_songs template, e.g. 7 songs formats it with 7.
			String DeventsCount;
			if (selectedPlaylist.getSongCount() == 1)
			     DeventsCount = context.getString(R.string.one_song);
			else
			     DeventsCount = String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), selectedPlaylist.getSongCount());
			viewHolder.title.setText(selectedPlaylist.getName());
			viewHolder.artist.setText(DeventsCount);
			// The art callback checks its key against this field, so it must stay the same value
			// passed to the loader below.
			viewHolder.albumId = selectedPlaylist.getFirstSongDuration();
			viewHolder.playlistName = selectedPlaylist.getName();
		} catch (Exception e) {}
		
		try {	
			handler = new Handler();
            // Passing the text container as the loader's layout lets the posted update tint it
            // with the cover's colour.
            AlbumArtLoader loadIconRunnable = new AlbumArtLoader(context, selectedPlaylist.getFirstSongDuration(), selectedPlaylist.getFirstSongAlbum(), viewHolder.circleImage, viewHolder.textContainer) {
    	    	
        	    @Override
        	    public void run() {
        	     	bitmap = AppUtils.loadCachedAlbumArt(context, albumId, albumName);
        	     	
        	     	// The dominant colour is derived from the loaded bitmap before posting, so the
        	     	// update only applies precomputed values.
        	     	color = extractDominantColor(bitmap);
        	     	
        	     	PlaylistAdapter.this.handler.post(new ArtworkUpdate(bitmap, albumId, albumName, color, imageView, layout) {
        	     		
        	     	    @Override
        	     	    public void run() {
        	     		    try {
        	     		    	// skip if the view has been recycled for another playlist
        	     		    	if (albumId == viewHolder.albumId) {        	     		   
        	     	    	        if (bitmap != null)
        	     		    	        imageView.setImageBitmap(bitmap);
        	     		    	    else
        	     	    		        imageView.setImageResource(R.drawable.albumart_2);
        	     		           // Applied even when the bitmap is null and the albumart_2
        	     		           // placeholder is shown, so the tint always comes from this
        	     		           // update.
        	     		           layout.setBackgroundColor(color);   
        	     		    	}        	     	           
        	     		    } catch (Exception e) {}
        	     	    }
        	     	});
        	    }
        	};
        	loadIconRunnable.start();
		} catch (Exception e) {}
		
		return convertView;
	}
}
