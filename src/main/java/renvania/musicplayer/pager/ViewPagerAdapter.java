/*
 * Pages over a fixed set of prebuilt views: instantiateItem attaches the stored view and returns
 * it as the page key, destroyItem detaches it, and isViewFromObject matches by identity. Views are
 * never created or discarded here.
 */
package renvania.musicplayer.pager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ViewPagerAdapter extends PagerAdapter {

    int count;
    String[] titles;
    View[] views;

    /**
     * count is kept apart from the arrays; a position at or past either array's length throws
     * ArrayIndexOutOfBoundsException.
     */
    public ViewPagerAdapter(int count, String[] titles, View[] views) {
        this.count = count;
        this.titles = titles;
        this.views = views;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getPageView(position);
        ViewPager pager = (ViewPager) container;
        pager.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager pager = (ViewPager) container;
        View view = (View) object;
        pager.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    public View getPageView(int position) {
        return views[position];
    }

}
