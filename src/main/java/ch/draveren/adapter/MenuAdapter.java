/*
 * Feeds a ListView from a list of maps. getCount and getItem read the list directly, and getView
 * inflates the row layout only when no recycled row is given, then fills it from the map at that
 * position. The list is held, not copied, so changes to it show once the adapter is notified.
 */
package ch.draveren.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.draveren.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Backs a menu list. Each row is a map with a "title" string and an "img" drawable, shown in the
 * given row layout's title and list_image views.
 */
public class MenuAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, Object>> data;
    private int rowLayout;
    private LayoutInflater inflater;

    public MenuAdapter(Activity a, ArrayList<HashMap<String, Object>> d, int rowLayout) {
        data = d;
        this.rowLayout = rowLayout;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params without adding it; the ListView adds the row itself.
            vi = inflater.inflate(rowLayout, parent, false);
        }

        HashMap<String, Object> item = data.get(position);
        TextView title = (TextView) vi.findViewById(R.id.title);
        ImageView image = (ImageView) vi.findViewById(R.id.list_image);
        title.setText((String) item.get("title"));
        // The "title" value must be a String and "img" a Drawable, or the casts throw
        // ClassCastException.
        image.setImageDrawable((Drawable) item.get("img"));

        return vi;
    }
}
