/*
 * Turns an array of drawable ids into ImageView pages. The pager calls getCount for the page
 * total, instantiateItem to build and attach a page's view, isViewFromObject to match that view
 * back, and destroyItem to detach it. The view itself is the page key, so no other bookkeeping is
 * kept.
 */
package ch.draveren.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages of images for a ViewPager, one per drawable id. A page gets the click listener at its
 * position when listeners is not null.
 */
public class GalleryAdapter extends PagerAdapter {
    private int[] ids;
    private Context context;
    private View.OnClickListener[] listeners;

    public GalleryAdapter(int[] ids, Context context, View.OnClickListener[] listeners) {
        this.ids = ids;
        this.context = context;
        this.listeners = listeners;
    }

    @Override
    public int getCount() {
        return ids.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setImageResource(ids[position]);
        if (listeners != null) {
            // When set, listeners must have at least as many entries as ids, or this index throws
            // ArrayIndexOutOfBoundsException.
            image.setOnClickListener(listeners[position]);
        }
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
