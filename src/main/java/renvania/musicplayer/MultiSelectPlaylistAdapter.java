/*
 * Lists playlists for multi-selection, each row showing the playlist name, a song-count line, the
 * cover of its first song and a tinted text area. getView inflates or recycles a row, binds the
 * text and hides the per-row menu button. Inside ActivityMultiSelectPlaylists it marks rows by
 * asking that activity whether the playlist's name is selected. An AlbumArtLoader then loads the
 * cover, derives a dominant colour from it and posts both back through the handler field. The
 * cover and colour are applied only if the row still carries the same key.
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

public class MultiSelectPlaylistAdapter extends BaseAdapter {
	Context context;
	ArrayList<Playlist> playlists;
	Handler handler;
	LayoutInflater inflater;
	
	public MultiSelectPlaylistAdapter(Context context, ArrayList<Playlist> playlists) {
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
	 * Returns the playlist's getFirstSongDuration value, the same value used below as the row's
	 * art key; an index outside the list returns -1.
	 */
	public long getItemId(int arg0) {
		if (arg0 < 0 || arg0 >= playlists.size())
			return -1;
		
		return playlists.get(arg0).getFirstSongDuration();
	}

	public View getView(int pos, View convertView, ViewGroup arg2) {
		final SongViewHolder viewHolder;
		// A new row caches its child views, including the text container that receives the art
		// colour, in a SongViewHolder tag; recycled rows reuse that tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_playlist, null);
			viewHolder = new SongViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.txt1);
			viewHolder.artist = (TextView) convertView.findViewById(R.id.txt2);
			viewHolder.textContainer = (LinearLayout) convertView.findViewById(R.id.txt_container);
			viewHolder.circleImage = (ImageView) convertView.findViewById(R.id.img1);
			viewHolder.selector = (LinearLayout) convertView.findViewById(R.id.selector);
			viewHolder.menuButton = (ImageView) convertView.findViewById(R.id.menu_button);
			viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.check_box_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SongViewHolder) convertView.getTag();
		}
		
		final Playlist selectedPlaylist = playlists.get(pos);		
		try {
			// Exactly one song uses the one_song string. Any other count, including 0, fills
			// this_many_songs with the count in the default locale, so 12 songs gives that
			// template formatted with 12.
			String DeventsCount;
			if (selectedPlaylist.getSongCount() == 1)
			     DeventsCount = context.getString(R.string.one_song);
			else
			     DeventsCount = String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), selectedPlaylist.getSongCount());
			viewHolder.title.setText(selectedPlaylist.getName());
			viewHolder.artist.setText(DeventsCount);
			// The art callback compares this value with the key it was built from (also
			// getFirstSongDuration), so both must come from the same source or the art is never
			// applied.
			viewHolder.albumId = selectedPlaylist.getFirstSongDuration();
			viewHolder.playlistName = selectedPlaylist.getName();
			
			// The menu is hidden on every bind, so selection mode never shows it, even on recycled
			// rows.
			viewHolder.menuButton.setVisibility(View.GONE);
			
			// Selection is looked up by playlist name, so two playlists with the same name share
			// one selected state. Selected rows get multiSelectedColor2 and a visible check box;
			// others get multiUnselectedColor and a GONE box.
			if (context instanceof ActivityMultiSelectPlaylists) {
				if (!((ActivityMultiSelectPlaylists)context).isSelected(selectedPlaylist.getName()))
				    viewHolder.selector.setBackgroundResource(R.color.multiUnselectedColor);
			    else
				    viewHolder.selector.setBackgroundResource(R.color.multiSelectedColor2);
				
				if (!((ActivityMultiSelectPlaylists)context).isSelected(selectedPlaylist.getName()))
					viewHolder.checkBox.setVisibility(View.GONE);
				else
					viewHolder.checkBox.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {}
		
		try {	
			handler = new Handler();
            // The text container is passed as the loader's layout so the callback can tint it
            // along with the image.
            AlbumArtLoader loadIconRunnable = new AlbumArtLoader(context, selectedPlaylist.getFirstSongDuration(), selectedPlaylist.getFirstSongAlbum(), viewHolder.circleImage, viewHolder.textContainer) {
    	    	
        	    @Override
        	    public void run() {
        	     	bitmap = AppUtils.loadCachedAlbumArt(context, albumId, albumName);
        	     	
        	     	// The colour is computed in run(), next to the bitmap load, before the update
        	     	// is posted, so the posted update only has to apply the result.
        	     	color = extractDominantColor(bitmap);
        	     	
        	     	MultiSelectPlaylistAdapter.this.handler.post(new ArtworkUpdate(bitmap, albumId, albumName, color, imageView, layout) {
        	     		
        	     	    @Override
        	     	    public void run() {
        	     		    try {
        	     		    	// skip if the view has been recycled for another playlist
        	     		    	if (albumId == viewHolder.albumId) {        	     		   
        	     	    	        // No cached art shows the albumart_2 placeholder.
        	     	    	        if (bitmap != null)
        	     		    	        imageView.setImageBitmap(bitmap);
        	     		    	    else
        	     	    		        imageView.setImageResource(R.drawable.albumart_2);
        	     		           // Runs whether or not a bitmap was found, so the text area is
        	     		           // recoloured on every accepted update.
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
