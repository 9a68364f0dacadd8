/*
 * Feeds a list view with dance instructor rows. The constructor copies the given list into an
 * array, and getCount reports that array's length. For each position, getView fills an inflated or
 * recycled row with the full name, the school and a one-line address built from street, Plz and
 * Ort.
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
import ch.draveren.domain.DanceInstructor;

import java.util.List;

public class DanceInstructorsAdapter extends BaseAdapter {
    private Activity activity;
    private DanceInstructor[] data;
    private int rowLayout;
    /**
     * Static, so every constructor call replaces the inflater that all instances of this adapter
     * share.
     */
    private static LayoutInflater inflater = null;

    public DanceInstructorsAdapter(Activity a, List<DanceInstructor> d, int rowLayout) {
        activity = a;
        // Copied once at construction, so later additions to or removals from the list don't
        // change getCount.
        data = d.toArray(new DanceInstructor[d.size()]);
        this.rowLayout = rowLayout;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.length;
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the instructor, so callers get the row index
        // back.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        // Inflates only when the list view offers no recycled row. Every text field below is set
        // each time, so a reused row never shows the previous item.
        if (convertView == null)
            vi = inflater.inflate(rowLayout, null);

        DanceInstructor item = data[position];
        TextView name = (TextView) vi.findViewById(R.id.name);
        TextView school = (TextView) vi.findViewById(R.id.school);
        TextView address = (TextView) vi.findViewById(R.id.address);

        name.setText(item.getFirstName() + " " + item.getLastName());
        school.setText(item.getSchoolName());
        address.setText(item.getAddress().getStrasse() + " " + item.getAddress().getPlz() + " "
                + item.getAddress().getOrt());

        return vi;
    }
}
