/*
 * Feeds the current playing queue to a multi-select ListView, one row per song with title, artist,
 * round album art and a selection marker. getView inflates or recycles a row and binds the text.
 * The hosting context must be ActivityMultiSelectPlayingQueue or ActivityMultiSelectPlayingQueue2;
 * that activity answers both whether a song is current, which sets the highlight colours, and
 * whether it is selected, which sets the selector colour and check box. Album art is then loaded
 * by an AlbumArtLoader and posted back through the handler field, and applied only while the row's
 * album id is unchanged.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.pro.R;
import renvania.musicplayer.task.AlbumArtLoader;
import renvania.musicplayer.task.ArtworkUpdate;

public class MultiSelectPlayingSongAdapter extends BaseAdapter {
	Context context;
	ArrayList<Song> songs;
	/**
	 * Reassigned on every getView call, always on the UI thread. The loaders read this field when
	 * their art is ready, so their updates are posted to that thread's looper.
	 */
	Handler handler;
	LayoutInflater inflater;
	
	public MultiSelectPlayingSongAdapter(Context context, ArrayList<Song> songs) {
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
	 * Always null; the adapter exposes rows only through getItemId and getView.
	 */
	public Object getItem(int arg0) {
		return null;
	}

	/**
	 * The id is simply the position, so entry 5 of the queue has id 5; an out-of-range index
	 * returns -1.
	 */
	public long getItemId(int arg0) {
		if (arg0 < 0 || arg0 >= songs.size())
			return -1;
		
		return (long) arg0;
	}

	public View getView(int pos, View convertView, ViewGroup arg2) {
		final SongViewHolder viewHolder;
		// Only a freshly inflated row looks up its child views, including the selector and check
		// box. A recycled row takes its SongViewHolder from the tag, which is why every visible
		// property is reset below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_playing_song_multi, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			viewHolder = new SongViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.txt1);
			viewHolder.artist = (TextView) convertView.findViewById(R.id.txt2);
			viewHolder.detail = (TextView) convertView.findViewById(R.id.txt4);
			viewHolder.circleImage = (ImageView) convertView.findViewById(R.id.circle_img1);
			viewHolder.root = (FrameLayout) convertView.findViewById(R.id.root);
			viewHolder.selector = (LinearLayout) convertView.findViewById(R.id.selector);
			viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.check_box_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SongViewHolder) convertView.getTag();
		}
		
		final Song currentSong = songs.get(pos);		
		try {
			viewHolder.title.setText(currentSong.getTitle());
			viewHolder.artist.setText(currentSong.getArtist());
			viewHolder.songId = currentSong.getId();
			// This must equal the value passed to the loader below (both getAlbumId()), or the
			// art callback ignores its result.
			viewHolder.albumId = currentSong.getAlbumId();
			
			// Both activity branches apply the same scheme. The current song gets background
			// shuffleBkColor2, title playingSongColor1 and artist playingSongColor2; any other
			// song gets multiUnselectedColor, songColor1 and songColor3. Both outcomes are
			// written, so a recycled row loses an earlier highlight.
			if (context instanceof ActivityMultiSelectPlayingQueue) {
				if (!((ActivityMultiSelectPlayingQueue)context).isCurrentSong(currentSong.getId()))
				     viewHolder.root.setBackgroundResource(R.color.multiUnselectedColor);
			    else
				     viewHolder.root.setBackgroundResource(R.color.shuffleBkColor2);

				if (((ActivityMultiSelectPlayingQueue)context).isCurrentSong(currentSong.getId()))
				     viewHolder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
			    else
			    	viewHolder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
			    if (!((ActivityMultiSelectPlayingQueue)context).isCurrentSong(currentSong.getId()))
			    	viewHolder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
			    else
			    	viewHolder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
			} else if (context instanceof ActivityMultiSelectPlayingQueue2) {
				if (!((ActivityMultiSelectPlayingQueue2)context).isCurrentSong(currentSong.getId()))
				     viewHolder.root.setBackgroundResource(R.color.multiUnselectedColor);
			    else
				     viewHolder.root.setBackgroundResource(R.color.shuffleBkColor2);

				if (((ActivityMultiSelectPlayingQueue2)context).isCurrentSong(currentSong.getId()))
				     viewHolder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
			    else
			    	viewHolder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
			    if (!((ActivityMultiSelectPlayingQueue2)context).isCurrentSong(currentSong.getId()))
			    	viewHolder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
			    else
			    	viewHolder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
			}
			
			// Selection is checked by song id, so entries with the same id in the queue show the
			// same selected state. Both activities answer it with isSelected.
			if (context instanceof ActivityMultiSelectPlayingQueue) {
				// Selected rows get multiSelectedColor; unselected rows are reset to
				// multiUnselectedColor so a recycled row does not stay marked.
				if (!((ActivityMultiSelectPlayingQueue)context).isSelected(currentSong.getId()))
				    viewHolder.selector.setBackgroundResource(R.color.multiUnselectedColor);
			    else
				    viewHolder.selector.setBackgroundResource(R.color.multiSelectedColor);
				
				// GONE rather than INVISIBLE, so an unselected row's check box also takes no
				// layout space.
				if (!((ActivityMultiSelectPlayingQueue)context).isSelected(currentSong.getId()))
					viewHolder.checkBox.setVisibility(View.GONE);
				else
					viewHolder.checkBox.setVisibility(View.VISIBLE);
			} else if (context instanceof ActivityMultiSelectPlayingQueue2) {
				if (!((ActivityMultiSelectPlayingQueue2)context).isSelected(currentSong.getId()))
				    viewHolder.selector.setBackgroundResource(R.color.multiUnselectedColor);
			    else
				    viewHolder.selector.setBackgroundResource(R.color.multiSelectedColor);
				
				if (!((ActivityMultiSelectPlayingQueue2)context).isSelected(currentSong.getId()))
					viewHolder.checkBox.setVisibility(View.GONE);
				else
					viewHolder.checkBox.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {}
		
		// Separate from the binding try, so art loading still starts when binding throws, and a
		// failure here is swallowed and the row is still returned.
		try {	
			handler = new Handler();
            AlbumArtLoader loadIconRunnable = new AlbumArtLoader(context, currentSong.getAlbumId(), currentSong.getAlbum(), viewHolder.circleImage, null) {
    	    	
        	    @Override
        	    public void run() {
        	     	// Loads the cached bitmap for the song's album, which may be null, then posts
        	     	// an ArtworkUpdate so the image view is only touched on the handler's thread.
        	     	bitmap = AppUtils.loadCachedAlbumArt(context, albumId, albumName);
        	     	
        	     	MultiSelectPlayingSongAdapter.this.handler.post(new ArtworkUpdate(bitmap, albumId, albumName, 0, imageView, null) {
        	     		
        	     	    @Override
        	     	    public void run() {
        	     		    try {
        	     		    	// skip if the view has been recycled for another song
        	     		    	if (albumId == viewHolder.albumId) {
        	     		               // Missing art shows the albumart_1 placeholder; without
        	     		               // this branch a recycled row would keep the previous song's
        	     		               // cover.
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
