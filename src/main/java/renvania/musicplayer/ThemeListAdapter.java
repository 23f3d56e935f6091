/*
 * Supplies theme thumbnails to a list: each row is a single image set from the theme's drawable
 * resource, with a ThumbnailInfo holder cached in the row's tag for reuse.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import renvania.musicplayer.model.ThemeInfo;
import renvania.musicplayer.model.ThumbnailInfo;
import renvania.musicplayer.pro.R;

public class ThemeListAdapter extends BaseAdapter {
	Context context;
	ArrayList<ThemeInfo> themes;
	LayoutInflater inflater;
	
	public ThemeListAdapter(Context context, ArrayList<ThemeInfo> themes) {
		super();
		this.themes = themes;
		this.context = context;		
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		if (themes == null)
			return 0;
		
		return themes.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	/**
	 * Row ids are the theme's own getId value, not its position; an index outside the list returns
	 * -1.
	 */
	public long getItemId(int arg0) {
		if (arg0 < 0 || arg0 >= themes.size())
			return -1;
		
		return (long) (themes.get(arg0).getId());
	}

	public View getView(int pos, View convertView, ViewGroup arg2) {
		final ThumbnailInfo viewHolder;
		// The image view is looked up only for a new row; a recycled row reuses the holder from
		// its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_my_theme, null);
			viewHolder = new ThumbnailInfo();
			viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.img1);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ThumbnailInfo) convertView.getTag();
		}
		
		final ThemeInfo currentTheme = themes.get(pos);		
		try {
			// The holder's width, height and rotation receive the theme's width, resource id and
			// id respectively, and the thumbnail shows the resource id's drawable.
			viewHolder.width = currentTheme.getWidth();
			viewHolder.height = currentTheme.getResId();
			viewHolder.rotation = currentTheme.getId();
			viewHolder.thumbnail.setImageResource(currentTheme.getResId());
		} catch (Exception e) {}		
		
		return convertView;
	}
}
