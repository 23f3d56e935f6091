package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;

import renvania.musicplayer.model.SelectableItem;
import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.pro.R;

/**
 * Folder list of ActivityChooseFolders. An item's title is the folder path and a selected item is
 * an excluded folder, so the check box shows the folders that stay in the library.
 */
public class ChooseFolderAdapter extends BaseAdapter
{
    ArrayList<SelectableItem> folders;
    LayoutInflater inflater;
    Context context;

    public ChooseFolderAdapter(Context context, ArrayList<SelectableItem> folders)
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
        // The id is the row position, or -1 outside the list.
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
            convertView = inflater.inflate(R.layout.list_item_choose_folder, null);
            viewHolder = new SongViewHolder();
            viewHolder.title = convertView.findViewById(R.id.txt1);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (SongViewHolder) convertView.getTag();

        SelectableItem folder = folders.get(position);

        try
        {
            viewHolder.title.setText(folder.getTitle());

            // chooseFolderClicked looks the item up by this path.
            viewHolder.path = folder.getTitle();

            // Checked means kept: chooseFolderClicked checks the box when it clears the
            // selection and unchecks it when it sets it.
            ((CheckBox) convertView.findViewById(R.id.checkbox)).setChecked(!folder.isSelected());
        } catch (Exception e) { }

        return convertView;
    }
}
