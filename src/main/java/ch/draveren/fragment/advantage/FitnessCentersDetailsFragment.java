/*
 * Shows one fitness centre from the "fitnessCenter" argument as name, two-line address and type.
 * Tapping the map button opens LocationFragment for that address.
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
import ch.draveren.domain.FitnessCenter;
import ch.draveren.fragment.health.LocationFragment;

public class FitnessCentersDetailsFragment extends BaseFragment {

    /**
     * Read in onCreateView and reused by openMap, so the map shows the same centre as the screen.
     */
    private FitnessCenter fitnessCenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fitness_center_details, container, false);

        fitnessCenter = (FitnessCenter) getArguments().getSerializable("fitnessCenter");

        TextView name = (TextView) view.findViewById(R.id.name);
        TextView address = (TextView) view.findViewById(R.id.address);
        TextView type = (TextView) view.findViewById(R.id.type);

        name.setText(fitnessCenter.getName());
        // The street goes on one line, then postcode and place separated by a space.
        address.setText(fitnessCenter.getFitnessCenterAddress().getStrasse() + "\n" +
                fitnessCenter.getFitnessCenterAddress().getPlz() + " " +
                fitnessCenter.getFitnessCenterAddress().getOrt());
        type.setText(fitnessCenter.getType());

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
        // The map gets the address on one line with spaces and the centre's name as its title,
        // passed through tabManager.
        bundle.putString("address", fitnessCenter.getFitnessCenterAddress().getStrasse() + " " + fitnessCenter.getFitnessCenterAddress().getPlz() + " " + fitnessCenter.getFitnessCenterAddress().getOrt());
        bundle.putString("title", fitnessCenter.getName());
        ((Draveren) this.getActivity()).tabManager.navigateTo(LocationFragment.class, "location", bundle);
    }
}
