package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import renvania.musicplayer.model.SongViewHolder;
import renvania.musicplayer.pro.R;

/**
 * Placeholder that a screen puts in place of a list with nothing to show. Callers hand it a list
 * of one empty string, so it shows a single row with the empty-list text.
 */
public class EmptyListAdapter extends BaseAdapter
{
    ArrayList<String> items;
    LayoutInflater inflater;
    Context context;

    public EmptyListAdapter(Context context, ArrayList<String> items)
    {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        // A null list shows as empty.
        return (items == null) ? 0 : items.size();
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
        return (position >= 0 && position < items.size()) ? position : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SongViewHolder viewHolder;

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_item_empty, null);
            viewHolder = new SongViewHolder();
            viewHolder.title = convertView.findViewById(R.id.txt1);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (SongViewHolder) convertView.getTag();

        try
        {
            // The list's string is not shown; every row gets the empty-list text.
            viewHolder.title.setText(context.getString(R.string.empty_list));
        } catch (Exception e) { }

        return convertView;
    }
}
