/*
 * Feeds a list view with health tip rows taken from an array copied at construction. For each row,
 * getView asks the app-wide file cache to put the tip's image into the row's image view under the
 * "tips" key. It then sets the title and summary, rendering their HTML markup as styled text.
 */
package ch.draveren.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.domain.HealthTip;

import java.util.List;

public class HealthTipsAdapter extends BaseAdapter {
    private Activity activity;
    private HealthTip[] data;
    private int rowLayout;
    /**
     * Static, so each new adapter replaces the inflater every instance uses.
     */
    private static LayoutInflater inflater = null;

    public HealthTipsAdapter(Activity a, List<HealthTip> d, int rowLayout) {
        activity = a;
        // Copied at construction, so later list changes don't reach getCount or getView.
        data = d.toArray(new HealthTip[d.size()]);
        this.rowLayout = rowLayout;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.length;
    }

    public Object getItem(int position) {
        // Gives back the row position, not the HealthTip.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Inflates only without a recycled row. The image, title and summary are all set again
        // below for each position.
        if (convertView == null) {
            vi = inflater.inflate(rowLayout, null);
        }

        HealthTip item = data[position];

        TextView tipTitle = (TextView) vi.findViewById(R.id.tip_title);
        TextView tipSummary = (TextView) vi.findViewById(R.id.tip_summary);
        ImageView tipImage = (ImageView) vi.findViewById(R.id.tip_image);

        // The image reference, the "tips" key and the target view go to the shared
        // Draveren.fileCache, which handles placing the image.
        Draveren.fileCache.displayImage(item.getImage(), "tips", tipImage);

        // Html.fromHtml turns the markup in the shortened title and summary into styled text
        // instead of showing raw tags.
        tipTitle.setText(Html.fromHtml(item.getCuttedTitle()));
        tipSummary.setText(Html.fromHtml(item.getCuttedSummary()));

        return vi;
    }
}
