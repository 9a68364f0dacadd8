/*
 * Feeds a list view with fitness center rows drawn from an array copied from the constructor's
 * list. getView fills each row with the center's name, its street on one line, and Plz and Ort on
 * the next.
 */
package ch.draveren.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.draveren.R;
import ch.draveren.domain.FitnessCenter;

import java.util.List;

public class FitnessCentersAdapter extends BaseAdapter {
    private Activity activity;
    private FitnessCenter[] data;
    private int rowLayout;
    /**
     * Static and reassigned by each constructor, so all instances share the latest activity's
     * inflater.
     */
    private static LayoutInflater inflater = null;

    public FitnessCentersAdapter(Activity a, List<FitnessCenter> d, int rowLayout) {
        activity = a;
        // The array is fixed at construction, so the list's size afterwards does not affect
        // getCount.
        data = d.toArray(new FitnessCenter[d.size()]);
        this.rowLayout = rowLayout;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.length;
    }

    public Object getItem(int position) {
        // Hands back the row index, not the FitnessCenter.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Reuses the recycled row when one is given. All three fields are overwritten below, so no
        // stale text remains.
        if (convertView == null) {
            vi = inflater.inflate(rowLayout, null);
        }

        FitnessCenter item = data[position];
        TextView name = (TextView) vi.findViewById(R.id.name);
        TextView street = (TextView) vi.findViewById(R.id.street);
        TextView ort = (TextView) vi.findViewById(R.id.ort);

        name.setText(item.getName());
        street.setText(item.getFitnessCenterAddress().getStrasse());
        // Joins Plz and Ort with a space. For example, Plz 3000 and Ort Bern show as "3000 Bern".
        ort.setText(item.getFitnessCenterAddress().getPlz() + " " + item.getFitnessCenterAddress().getOrt());

        return vi;
    }
}
