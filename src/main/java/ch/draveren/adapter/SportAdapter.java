/*
 * Feeds the sport associations ListView: getView reuses a recycled row or inflates sport_list_row,
 * then fills it from the map at that position. The map values are resource ids, so the text views
 * look up their strings and the image view its drawable by id.
 */
package ch.draveren.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.draveren.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Backs the sport associations list. Each row maps "title", "info" and "link" to string resource
 * ids and "image" to a drawable id.
 */
public class SportAdapter extends BaseAdapter {
    private ArrayList<Map<String, Integer>> data;
    private LayoutInflater inflater;

    public SportAdapter(Activity a, ArrayList<Map<String, Integer>> d) {
        data = d;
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
            vi = inflater.inflate(R.layout.sport_list_row, parent, false);
        }

        // Each value is unboxed to an int resource id, so a missing key throws
        // NullPointerException, and an id that is not a string or drawable resource fails in the
        // resource lookup.
        Map<String, Integer> item = data.get(position);
        ((TextView) vi.findViewById(R.id.title)).setText(item.get("title"));
        ((TextView) vi.findViewById(R.id.info)).setText(item.get("info"));
        ((TextView) vi.findViewById(R.id.link)).setText(item.get("link"));
        ((ImageView) vi.findViewById(R.id.image)).setImageResource(item.get("image"));

        return vi;
    }
}
