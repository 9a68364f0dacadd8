/*
 * Feeds a list view with therapist rows from an array copied at construction. getView fills each
 * row with the name written last name first, the street, and Plz with Ort.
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
import ch.draveren.domain.Therapist;

import java.util.List;

public class TherapistsAdapter extends BaseAdapter {
    private Activity activity;
    private Therapist[] data;
    private int rowLayout;
    /**
     * Static and replaced by each constructor call, so all instances share it.
     */
    private static LayoutInflater inflater = null;

    public TherapistsAdapter(Activity a, List<Therapist> d, int rowLayout) {
        activity = a;
        // The array is fixed when the adapter is built, so later list edits don't reach the rows.
        data = d.toArray(new Therapist[d.size()]);
        this.rowLayout = rowLayout;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.length;
    }

    public Object getItem(int position) {
        // Returns the position rather than the Therapist.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Inflates only without a recycled row. All three fields are rewritten for every position.
        if (convertView == null) {
            vi = inflater.inflate(rowLayout, null);
        }

        Therapist item = data[position];
        TextView name = (TextView) vi.findViewById(R.id.name);
        TextView street = (TextView) vi.findViewById(R.id.street);
        TextView ort = (TextView) vi.findViewById(R.id.ort);

        // Last name first, unlike the dance instructor rows, so first name Anna and last name
        // Meier show as "Meier Anna".
        name.setText(item.getLastName() + " " + item.getFirstName());
        street.setText(item.getAddress().getStrasse());
        // Plz and Ort joined by one space.
        ort.setText(item.getAddress().getPlz() + " " + item.getAddress().getOrt());

        return vi;
    }
}
