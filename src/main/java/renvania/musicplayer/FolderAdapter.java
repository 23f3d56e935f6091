package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Locale;

import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.pro.R;

/**
 * Lists the library's folders by name with their song count. The row tag carries the folder's
 * full path, which the folder handlers of ActivityMain read back.
 */
public class FolderAdapter extends BaseAdapter
{
    ArrayList<Folder> folders;
    LayoutInflater inflater;
    Context context;

    public FolderAdapter(Context context, ArrayList<Folder> folders)
    {
        this.folders = folders;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        // A null list shows as empty.
        return (folders == null) ? 0 : folders.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // Folders expose no id, so the id is the row position, or -1 outside the list.
        return (position >= 0 && position < folders.size()) ? position : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SongViewHolder viewHolder;

        // New rows cache their child views in a SongViewHolder tag. Recycled rows reuse it, so
        // each bind must set every field again.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_folder, null);
            viewHolder = new SongViewHolder();
            viewHolder.title = convertView.findViewById(R.id.txt1);
            viewHolder.artist = convertView.findViewById(R.id.txt2);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (SongViewHolder) convertView.getTag();

        Folder folder = folders.get(position);

        try
        {
            String songCount;
            // Exactly one song uses the singular string; any other count is formatted into
            // this_many_songs.
            if (folder.getSongCount() == 1)
                songCount = context.getString(R.string.one_song);
            else
                songCount = String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), folder.getSongCount());
            viewHolder.title.setText(folder.getName());
            viewHolder.artist.setText(songCount);

            // The handlers ask the service for this folder's songs by its path, not its name.
            viewHolder.folderPath = folder.getPath();
        } catch (Exception e) { }

        return convertView;
    }
}
