/*
 * Shows the songs of the playing queue in a ListView, each row with title, artist and a round
 * album-art image. getView inflates or recycles a row, binds text and, when the context is
 * ActivityPlayingQueue2 or ActivityPlayingQueue, asks it whether the song is current to pick
 * highlight colours. It then starts an AlbumArtLoader that reads cached art and posts it back
 * through the handler field. The art is applied only while the row's album id matches the one
 * loaded.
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

public class PlayingSongAdapter extends BaseAdapter {
	Context context;
	ArrayList<Song> songs;
	/**
	 * A new Handler is made on each getView call on the UI thread. Loader callbacks read the field
	 * at post time, so their updates run on that thread.
	 */
	Handler handler;
	LayoutInflater inflater;
	
	public PlayingSongAdapter(Context context, ArrayList<Song> songs) {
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

	public Object getItem(int arg0) {
		return null;
	}

	/**
	 * Position doubles as the id, e.g. row 2 has id 2; anything outside 0..size-1 gives -1.
	 */
	public long getItemId(int arg0) {
		if (arg0 < 0 || arg0 >= songs.size())
			return -1;
		
		return (long) arg0;
	}

	public View getView(int pos, View convertView, ViewGroup arg2) {
		final SongViewHolder viewHolder;
		// View lookups happen once per inflated row and are cached in the tag; a recycled row
		// reuses them and must have every field rebound below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_playing_song, null);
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
			// This must match the value the loader receives below (both from getAlbumId()), or
			// the art callback drops its image.
			viewHolder.albumId = currentSong.getAlbumId();
			
			// ActivityPlayingQueue2 is tested first, so a context that is an instance of both
			// types takes this branch. Current song: background shuffleBkColor2, title
			// playingSongColor1, artist playingSongColor2; otherwise multiUnselectedColor,
			// songColor1 and songColor3.
			if (context instanceof ActivityPlayingQueue2) {
				if (!((ActivityPlayingQueue2)context).isCurrentSong(currentSong.getId()))
				     viewHolder.root.setBackgroundResource(R.color.multiUnselectedColor);
			    else
				     viewHolder.root.setBackgroundResource(R.color.shuffleBkColor2);
			    if (((ActivityPlayingQueue2)context).isCurrentSong(currentSong.getId()))
				     viewHolder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
			    else
				     viewHolder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
			    if (!((ActivityPlayingQueue2)context).isCurrentSong(currentSong.getId()))
				     viewHolder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
			    else
				     viewHolder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
			} else if (context instanceof ActivityPlayingQueue) {
				if (!((ActivityPlayingQueue)context).isCurrentSong(currentSong.getId()))
				     viewHolder.root.setBackgroundResource(R.color.multiUnselectedColor);
			    else
				     viewHolder.root.setBackgroundResource(R.color.shuffleBkColor2);

				if (((ActivityPlayingQueue)context).isCurrentSong(currentSong.getId()))
				     viewHolder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
			    else
			    	viewHolder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
			    if (!((ActivityPlayingQueue)context).isCurrentSong(currentSong.getId()))
			    	viewHolder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
			    else
			    	viewHolder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
			}
		} catch (Exception e) {}
		
		// Its own try means an error in the loader setup is swallowed and the row is still
		// returned to the list.
		try {	
			handler = new Handler();
            AlbumArtLoader loadIconRunnable = new AlbumArtLoader(context, currentSong.getAlbumId(), currentSong.getAlbum(), viewHolder.circleImage, null) {
    	    	
        	    @Override
        	    public void run() {
        	     	// The bitmap comes from the app's album-art cache by album id and name and may
        	     	// be null; the ArtworkUpdate then carries it to the handler's thread.
        	     	bitmap = AppUtils.loadCachedAlbumArt(context, albumId, albumName);
        	     	
        	     	PlayingSongAdapter.this.handler.post(new ArtworkUpdate(bitmap, albumId, albumName, 0, imageView, null) {
        	     		
        	     	    @Override
        	     	    public void run() {
        	     		    try { 
        	     		    	// skip if the view has been recycled for another song
        	     		    	if (albumId == viewHolder.albumId) {
        	     	                // Null art falls back to the albumart_1 drawable, which also
        	     	                // clears a cover left by recycling.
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
