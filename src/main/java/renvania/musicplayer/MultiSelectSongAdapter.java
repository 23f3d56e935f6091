/*
 * Binds a list of Song objects to recycled list_item_song rows for the multi-select and
 * add-to-playlist activities. getView caches a row's child views in a SongViewHolder once per
 * inflated row. On every bind it sets title and artist, hides the menu button, and colors the row
 * by asking the hosting activity whether the song is the one playing. It then shows a check mark
 * when the activity reports the song as selected, and starts an album-art loader that posts its
 * result back through a Handler. Playing and selection state live in the activity, not here; the
 * adapter only keeps the list it was given, without copying it.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class MultiSelectSongAdapter extends BaseAdapter
{
    /**
     * Row positions index straight into this list; getCount treats a null list as zero rows.
     */
    ArrayList<Song> songs;
    LayoutInflater inflater;
    Context context;
    /**
     * Replaced by a new Handler on every getView call; the art loader reads this field at the
     * moment it posts, so it uses whichever Handler the field holds then, each one created on the
     * thread that ran getView.
     */
    Handler handler;

    /**
     * The inflater and the context come from the same object that getView later tests against the
     * activity types, so the adapter must be built with the hosting activity as its context for
     * any coloring or check marks to appear.
     */
    public MultiSelectSongAdapter(Context c,ArrayList<Song> theSongs){
        songs = theSongs;
        context = c;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        if(songs == null)return 0;
        return songs.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Ids are row positions, not song ids, so they follow list order; a position outside
        // 0..size-1, for example -1 or size, gives -1.
        if((i>=0)&&(i<songs.size())){
            return i;
        }else{
            return -1;
        }
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup)
    {
        SongViewHolder holder;

        // No row to reuse: inflate one and store a holder with its looked-up child views as the
        // tag, so later binds of this view skip the findViewById calls.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_song, null);
            holder = new SongViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.txt1);
            holder.artist = (TextView) convertView.findViewById(R.id.txt2);
            holder.info = (TextView) convertView.findViewById(R.id.txt4);
            holder.circleImage = (ImageView) convertView.findViewById(R.id.circle_img1);
            holder.root = (FrameLayout) convertView.findViewById(R.id.root);
            holder.selector = (LinearLayout) convertView.findViewById(R.id.selector);
            holder.menuButton = (ImageView) convertView.findViewById(R.id.menu_button);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.check_box_img);
            convertView.setTag(holder);
        }else{
            // A reused row still shows the previous song, so every visual field below has to be
            // written again on each bind.
            holder = (SongViewHolder) convertView.getTag();
        }

        Song currSong = songs.get(i);
        try {
            holder.title.setText(currSong.getTitle());
            holder.artist.setText(currSong.getArtist());
            // holder.albumId is the value the posted art update compares against; a later bind of
            // this row overwrites it, which is what lets a stale update detect that it is stale.
            holder.songId = currSong.getId();
            holder.albumId = currSong.getAlbumId();

            //Menu
            holder.menuButton.setVisibility(View.GONE);
        }catch (Exception e){}

        //background color and text color
        try{
            // The first instanceof branch that matches wins, so a context that is an instance of
            // more than one listed type is handled by the earliest branch. A context matching none
            // leaves the background and text colors as the last bind of this row set them.
            if (context instanceof ActivityMultiSelectArtistSongs){
                if (((ActivityMultiSelectArtistSongs)context).isCurrentSong(currSong.getId())){
                    // Playing song: root gets the highlight background and both texts get the
                    // playing colors; the else branch sets all three back so a recycled row drops
                    // an earlier highlight.
                    holder.root.setBackgroundResource(R.color.shuffleBkColor2);
                    holder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
                }else {
                    holder.root.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
                }
            }else if (context instanceof ActivityMultiSelectGenreSongs){
                if (((ActivityMultiSelectGenreSongs)context).isCurrentSong(currSong.getId())){
                    holder.root.setBackgroundResource(R.color.shuffleBkColor2);
                    holder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
                }else {
                    holder.root.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
                }
            }else if (context instanceof ActivityMultiSelectFavoriteSongs){
                if (((ActivityMultiSelectFavoriteSongs)context).isCurrentSong(currSong.getId())){
                    holder.root.setBackgroundResource(R.color.shuffleBkColor2);
                    holder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
                }else {
                    holder.root.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
                }
            }else if (context instanceof ActivityMultiSelectPlaylistSongs){
                if (((ActivityMultiSelectPlaylistSongs)context).isCurrentSong(currSong.getId())){
                    holder.root.setBackgroundResource(R.color.shuffleBkColor2);
                    holder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
                }else {
                    holder.root.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
                }
            }else if (context instanceof ActivityMultiSelectFolderSongs){
                if (((ActivityMultiSelectFolderSongs)context).isCurrentSong(currSong.getId())){
                    holder.root.setBackgroundResource(R.color.shuffleBkColor2);
                    holder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
                }else {
                    holder.root.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
                }
            }else if (context instanceof ActivityAddToPlaylist){
                if (((ActivityAddToPlaylist)context).isCurrentSong(currSong.getId())){
                    holder.root.setBackgroundResource(R.color.shuffleBkColor2);
                    holder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
                }else {
                    holder.root.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
                }
            }else if (context instanceof ActivityMultiSelectSearchSongs){
                if (((ActivityMultiSelectSearchSongs)context).isCurrentSong(currSong.getId())){
                    holder.root.setBackgroundResource(R.color.shuffleBkColor2);
                    holder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
                }else {
                    holder.root.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
                }
            }else if (context instanceof ActivityMultiSelect){
                if (((ActivityMultiSelect)context).isCurrentSong(currSong.getId())){
                    holder.root.setBackgroundResource(R.color.shuffleBkColor2);
                    holder.title.setTextColor(context.getResources().getColor(R.color.playingSongColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.playingSongColor2));
                }else {
                    holder.root.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.title.setTextColor(context.getResources().getColor(R.color.songColor1));
                    holder.artist.setTextColor(context.getResources().getColor(R.color.songColor3));
                }
            }

            //checkbox or selection
            if (context instanceof ActivityMultiSelectArtistSongs){
                // Selection is drawn on the selector layout and the check-box image, not on root,
                // so a row can show the playing highlight and the selected tint at the same time.
                if (((ActivityMultiSelectArtistSongs)context).isSelected(currSong.getId())){
                    holder.selector.setBackgroundResource(R.color.multiSelectedColor);
                    holder.checkBox.setVisibility(View.VISIBLE);
                }else {
                    // Unselected rows are reset on every bind; without this a recycled view would
                    // carry a check mark over to a different song.
                    holder.selector.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.checkBox.setVisibility(View.GONE);
                }
            }else if (context instanceof ActivityMultiSelectGenreSongs){
                if (((ActivityMultiSelectGenreSongs)context).isSelected(currSong.getId())){
                    holder.selector.setBackgroundResource(R.color.multiSelectedColor);
                    holder.checkBox.setVisibility(View.VISIBLE);
                }else {
                    holder.selector.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.checkBox.setVisibility(View.GONE);
                }
            }else if (context instanceof ActivityMultiSelectFavoriteSongs){
                if (((ActivityMultiSelectFavoriteSongs)context).isSelected(currSong.getId())){
                    holder.selector.setBackgroundResource(R.color.multiSelectedColor);
                    holder.checkBox.setVisibility(View.VISIBLE);
                }else {
                    holder.selector.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.checkBox.setVisibility(View.GONE);
                }
            }else if (context instanceof ActivityMultiSelectPlaylistSongs){
                if (((ActivityMultiSelectPlaylistSongs)context).isSelected(currSong.getId())){
                    holder.selector.setBackgroundResource(R.color.multiSelectedColor);
                    holder.checkBox.setVisibility(View.VISIBLE);
                }else {
                    holder.selector.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.checkBox.setVisibility(View.GONE);
                }
            }else if (context instanceof ActivityMultiSelectFolderSongs){
                if (((ActivityMultiSelectFolderSongs)context).isSelected(currSong.getId())){
                    holder.selector.setBackgroundResource(R.color.multiSelectedColor);
                    holder.checkBox.setVisibility(View.VISIBLE);
                }else {
                    holder.selector.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.checkBox.setVisibility(View.GONE);
                }
            }else if (context instanceof ActivityAddToPlaylist){
                if (((ActivityAddToPlaylist)context).isSelected(currSong.getId())){
                    holder.selector.setBackgroundResource(R.color.multiSelectedColor);
                    holder.checkBox.setVisibility(View.VISIBLE);
                }else {
                    holder.selector.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.checkBox.setVisibility(View.GONE);
                }
            }else if (context instanceof ActivityMultiSelectSearchSongs){
                if (((ActivityMultiSelectSearchSongs)context).isSelected(currSong.getId())){
                    holder.selector.setBackgroundResource(R.color.multiSelectedColor);
                    holder.checkBox.setVisibility(View.VISIBLE);
                }else {
                    holder.selector.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.checkBox.setVisibility(View.GONE);
                }
            }else if (context instanceof ActivityMultiSelect){
                if (((ActivityMultiSelect)context).isSelected(currSong.getId())){
                    holder.selector.setBackgroundResource(R.color.multiSelectedColor);
                    holder.checkBox.setVisibility(View.VISIBLE);
                }else {
                    holder.selector.setBackgroundResource(R.color.multiUnselectedColor);
                    holder.checkBox.setVisibility(View.GONE);
                }
            }
        }catch (Exception e){}

        //circle image
        try {
            // A fresh Handler is built per bind on the thread running getView, which is where the
            // posted ArtworkUpdate will run and touch the image view.
            handler = new Handler();
            // The loader receives this song's album id and name plus this row's circle image view;
            // its overridden run() fetches the art through AppUtils.loadCachedAlbumArt and hands
            // the view change to the handler rather than setting the image itself.
            AlbumArtLoader albumArtLoader = new AlbumArtLoader(context,currSong.getAlbumId(),currSong.getAlbum(),holder.circleImage,null){
                @Override
                public void run() {
                    bitmap = AppUtils.loadCachedAlbumArt(context, albumId, albumName);

                    // The update carries the bitmap, album id and image view that the loader
                    // fetched or was given; its overridden run() compares against the holder
                    // captured from this getView call, which is the same object the row keeps as
                    // its tag.
                    handler.post(new ArtworkUpdate(bitmap, albumId, albumName, 0,imageView,null){
                        @Override
                        public void run() {
                            try{
                                // skip if the row has been recycled for another album meanwhile
                                if (albumId == holder.albumId) {
                                    // When loadCachedAlbumArt returns null the row falls back to
                                    // the bundled albumart_1 drawable, so a matching row always
                                    // ends up with some image.
                                    if (bitmap != null) {
                                        imageView.setImageBitmap(bitmap);
                                    } else {
                                        imageView.setImageResource(R.drawable.albumart_1);
                                    }
                                }
                            }catch (Exception e){}
                        }
                    });
                }
            };
            // One loader starts per bind, so fast scrolling starts one for each row shown; results
            // for rows rebound in the meantime are dropped by the album check above.
            albumArtLoader.start();
        }catch (Exception e){}


        // The same view is returned whether inflated or reused; its circle image keeps what it
        // showed before until the posted update for this album arrives.
        return convertView;
    }
}
