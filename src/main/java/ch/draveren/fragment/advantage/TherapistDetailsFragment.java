/*
 * Shows one therapist passed in the arguments under "therapist": the name, a three-line practice
 * address and the names of the therapist's methods. A link opens the address on the location
 * screen. onCreateView stores the therapist in a field, and openMap reads it again on click.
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
import ch.draveren.domain.Therapist;
import ch.draveren.fragment.health.LocationFragment;

public class TherapistDetailsFragment extends BaseFragment {
	private Therapist therapist;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.therapist_details, container, false);
		
		// Arguments are required. Without a bundle, or without a Therapist under this key, the
		// lines below fail with a NullPointerException.
		therapist = (Therapist) getArguments().getSerializable("therapist");
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView address = (TextView) view.findViewById(R.id.address);
		TextView methods = (TextView) view.findViewById(R.id.methods);
		
		name.setText(therapist.getFirstName() + " " + therapist.getLastName());
		// Practice name, then street, then postcode and town, each on its own line.
		address.setText(therapist.getPraxisName() 
				+ "\n" + therapist.getAddress().getStrasse() 
				+ "\n" + therapist.getAddress().getPlz() + " " + therapist.getAddress().getOrt());
		
		StringBuilder methodsSb = new StringBuilder();
		// Method ids missing from Draveren.methods are skipped. Every known name ends with a newline,
		// so the text has a trailing line break.
		for (Integer key : therapist.getMethods()) {
			if (Draveren.methods.containsKey(key)) {
				methodsSb.append(Draveren.methods.get(key)).append("\n");
			}
		}
		methods.setText(methodsSb.toString());
		
		TextView mapBtn = (TextView) view.findViewById(R.id.open_map);
		mapBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMap();
			}
		});
		return view;
	}
	
	/**
	 * Joins street, postcode and town with single spaces into one line for LocationFragment and
	 * passes the full name as the title. For example, a street, the postcode 8000 and a town give
	 * "street 8000 town".
	 */
	private void openMap() {
		Bundle bundle = new Bundle();
		bundle.putString("address", therapist.getAddress().getStrasse() 
				+ " " + therapist.getAddress().getPlz() 
				+ " " + therapist.getAddress().getOrt());
		bundle.putString("title", therapist.getFirstName() + " " + therapist.getLastName());
		((Draveren)getActivity()).tabManager.navigateTo(LocationFragment.class, "location", bundle);
	}
}
