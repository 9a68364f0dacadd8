/*
 * Shows one dance instructor from the "danceInstructor" argument as name, school and a two-line
 * address. Tapping the map button opens LocationFragment for that address.
 */
package ch.draveren.fragment.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.domain.DanceInstructor;
import ch.draveren.fragment.health.LocationFragment;

public class DanceInstructorDetailsFragment extends BaseFragment {

    /**
     * Read in onCreateView and reused by openMap, so the map shows the same instructor as the
     * screen.
     */
    private DanceInstructor instructor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dance_details, container, false);

        instructor = (DanceInstructor) getArguments().getSerializable("danceInstructor");

        TextView name = (TextView) view.findViewById(R.id.name);
        TextView school = (TextView) view.findViewById(R.id.school);
        TextView address = (TextView) view.findViewById(R.id.address);

        name.setText(instructor.getFirstName() + " " + instructor.getLastName());
        // The street goes on the first line, then postcode and place separated by a space.
        address.setText(instructor.getAddress().getStrasse() + "\n" +
                instructor.getAddress().getPlz() + " " +
                instructor.getAddress().getOrt());
        school.setText(instructor.getSchoolName());

        TextView mapBtn = (TextView) view.findViewById(R.id.open_map);
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });

        return view;
    }

    private void openMap() {
        Bundle bundle = new Bundle();
        // The address is flattened to one line with spaces instead of the on-screen newline, and
        // the full name becomes the map title.
        bundle.putString("address", instructor.getAddress().getStrasse() + " " + instructor.getAddress().getPlz() + " " + instructor.getAddress().getOrt());
        bundle.putString("title", instructor.getFirstName() + " " + instructor.getLastName());
        ((Draveren) this.getActivity()).tabManager.navigateTo(LocationFragment.class, "location", bundle);
    }
}
