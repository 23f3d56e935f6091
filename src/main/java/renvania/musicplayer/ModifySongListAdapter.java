/*
 * Feeds a list of songs to a ListView, one row per song with title, artist and a round album-art
 * image. getView inflates or recycles a row and binds the text. When the hosting context is
 * ActivityFavoriteSongs or ActivityPlaylistSongs, it asks that activity whether the song is the
 * current one and picks the highlight colours from the answer. It then starts an AlbumArtLoader
 * whose result is posted back through the shared handler field. The image is applied only if the
 * row still holds the same album id.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.AlbumArtLoader;
import renvania.musicplayer.task.ArtworkUpdate;

public class ModifySongListAdapter extends BaseAdapter {
	Context context;
	ArrayList<Song> songs;
	/**
	 * Replaced on every getView call. A loader posts through whatever instance the field holds
	 * when its art is ready. That reaches the UI thread because getView runs there and a
	 * no-argument Handler binds to the looper of the thread that creates it.
	 */
	Handler handler;
	LayoutInflater inflater;
	
	public ModifySongListAdapter(Context context, ArrayList<Song> songs) {
		super();
		this.songs = songs;
		this.context = context;		
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		if (songs == null)
			return 0;
		
		return songs.size();
	}

	/**
	 * Returns null for every position; rows are identified through getItemId and built in getView.
	 */
	public Object getItem(int arg0) {
		return null;
	}

	/**
	 * Uses the list position itself as the id, so index 3 gives 3; any index outside 0..size-1
	 * gives -1.
	 */
	public long getItemId(int arg0) {
		if (arg0 < 0 || arg0 >= songs.size())
			return -1;
		
		return (long) arg0;
	}

	public View getView(int pos, View convertView, ViewGroup arg2) {
		final SongViewHolder viewHolder;
		// Child views are looked up and cached in a SongViewHolder only when a new row is
		// inflated. A recycled row reuses its tag, so every holder field and colour below must be
		// reassigned on each call or the row would show stale data.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_modify_playlist_song, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			viewHolder = new SongViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.txt1);
			viewHolder.artist = (TextView) convertView.findViewById(R.id.txt2);
			viewHolder.detail = (TextView) convertView.findViewById(R.id.txt4);
			viewHolder.root = (FrameLayout) convertView.findViewById(R.id.root);
			viewHolder.circleImage = (ImageView) convertView.findViewById(R.id.circle_img1);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SongViewHolder) convertView.getTag();
		}
		
		final Song currentSong = songs.get(pos);		
		try {
			viewHolder.title.setText(currentSong.getTitle());
			viewHolder.artist.setText(currentSong.getArtist());
			viewHolder.songId = currentSong.getId();
			// This value and the one passed to the loader below both come from getAlbumId(). The
			// art callback applies its image only while the two are equal, so both must keep the
			// same source.
			viewHolder.albumId = currentSong.getAlbumId();
			
			// Each of the three checks sets a value in both branches, so a recycled row never
			// keeps another song's highlight. For the current song the row gets shuffleBkColor2,
			// the title playingSongColor1 and the artist playingSongColor2. Any other song gets
			// multiUnselectedColor, songColor1 and songColor3. If the context is neither activity,
			// no colours are set at all.
			if (context instanceof ActivityFavoriteSongs) {
				if (!((ActivityFavoriteSongs)context).isCurrentSong(currentSong.getId()))
				     viewHolder.root.setBackgroundResource(R.color.multiUnselectedColor);
			    else
				     viewHolder.root.setBackgroundResource(R.color.shuffleBkColor2);
			    if (((ActivityFavoriteSongs)context).isCurrentSong(currentSong.getId()))
				     viewHolder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
			    else
				     viewHolder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
			    if (!((ActivityFavoriteSongs)context).isCurrentSong(currentSong.getId()))
				     viewHolder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
			    else
				     viewHolder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
			} else if (context instanceof ActivityPlaylistSongs) {
				if (!((ActivityPlaylistSongs)context).isCurrentSong(currentSong.getId()))
				     viewHolder.root.setBackgroundResource(R.color.multiUnselectedColor);
			    else
				     viewHolder.root.setBackgroundResource(R.color.shuffleBkColor2);

				if (((ActivityPlaylistSongs)context).isCurrentSong(currentSong.getId()))
				     viewHolder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
			    else
			    	viewHolder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
			    if (!((ActivityPlaylistSongs)context).isCurrentSong(currentSong.getId()))
			    	viewHolder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
			    else
			    	viewHolder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
			}
		} catch (Exception e) {}
		
		// Kept in its own try so that a failure while creating or starting the loader is swallowed
		// and getView still returns the row.
		try {	
			handler = new Handler();
            AlbumArtLoader loadIconRunnable = new AlbumArtLoader(context, currentSong.getAlbumId(), currentSong.getAlbum(), viewHolder.circleImage, null) {
    	    	
        	    @Override
        	    public void run() {
        	     	// Reads the cached art for the loader's album id and name, then hands the
        	     	// bitmap, possibly null, to an ArtworkUpdate posted through the handler, so
        	     	// the view is changed on the handler's thread.
        	     	bitmap = AppUtils.loadCachedAlbumArt(context, albumId, albumName);
        	     	
        	     	ModifySongListAdapter.this.handler.post(new ArtworkUpdate(bitmap, albumId, albumName, 0, imageView, null) {
        	     		
        	     	    @Override
        	     	    public void run() {
        	     		    try {
        	     		    	// skip if the view has been recycled for another song
        	     		    	if (albumId == viewHolder.albumId) {        	     		   
        	     	    	        // With no cached art, the row falls back to the albumart_1
        	     	    	        // drawable so a recycled image is not left in place.
        	     	    	        if (bitmap != null)
        	     		    	        imageView.setImageBitmap(bitmap);
        	     		    	    else
        	     	    		        imageView.setImageResource(R.drawable.albumart_1);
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
