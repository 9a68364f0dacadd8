/*
 * Shows a mixed list of tips and offers held as string maps. Each map supplies "type", "image",
 * "title" and "summary". getView chooses the image cache key from the type, sets the title, and
 * shows the summary with HTML tags removed by removeTags.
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
import ch.draveren.Draveren;
import ch.draveren.helper.FileCache;

import java.util.ArrayList;
import java.util.HashMap;

public class PickListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Kept by reference, not copied, so changes to the caller's list show up in getCount and
     * getView.
     */
    private ArrayList<HashMap<String, String>> data;
    private int rowLayout;

    private static LayoutInflater inflater = null;

    public PickListAdapter(Activity a, ArrayList<HashMap<String, String>> d, int rowLayout) {
        activity = a;
        data = d;
        this.rowLayout = rowLayout;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        if (convertView == null)
            vi = inflater.inflate(rowLayout, null);

        HashMap<String, String> item = data.get(position);

        TextView titleView = (TextView) vi.findViewById(R.id.title);
        TextView summaryView = (TextView) vi.findViewById(R.id.summary);
        ImageView imageView = (ImageView) vi.findViewById(R.id.image);

        // Every item needs a "type" key, since a missing one makes equals throw. Types other than
        // "tip" or "offer" load no image, and the recycled row keeps its previous picture.
        if (item.get("type").equals("tip")) {
            Draveren.fileCache.displayImage(item.get("image"), "tips", imageView, FileCache.AdjustType.ALL);
        }
        else if (item.get("type").equals("offer")) {
            Draveren.fileCache.displayImage(item.get("image"), "offers", imageView, FileCache.AdjustType.ALL);
        }

        titleView.setText(item.get("title"));
        // A null summary would make removeTags throw.
        String summary = item.get("summary");
        // html tags are not shown in the summary
        summaryView.setText(removeTags(summary));

        return vi;
    }

    /**
     * Cuts each span from a "<" to the next ">" and repeats until none is left. For example,
     * "a<b>c</b>d" becomes "ac</b>d" and then "acd".
     */
    public String removeTags(String in)
    {
        int i = 0;
        int j;
        while (i != -1)
        {
            // Searches from the start each time, because cutting a span shifts everything after
            // it.
            i = in.indexOf("<");
            j = in.indexOf(">",i);
            // A "<" with no ">" after it ends the loop, so everything from that "<" on stays in
            // the text.
            if (i != -1 && j != -1)
                in = in.substring(0, i).concat(in.substring(j+1, in.length()));
            else
                break;
        }
        return in;

    }
}
