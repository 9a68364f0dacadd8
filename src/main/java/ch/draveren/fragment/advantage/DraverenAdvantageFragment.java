/*
 * Builds the advantages menu. It inflates the layout, fills a MenuAdapter-backed list with one
 * title/icon map per row, and sends each row click to a fragment through the activity's
 * tabManager. The order of rows in the data list and the case numbers in the click switch are the
 * same sequence, so reordering rows means reordering cases too. The home button hands off to the
 * activity's back handling.
 */
package ch.draveren.fragment.advantage;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.adapter.MenuAdapter;
import ch.draveren.fragment.service.CompetitionFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Top-level advantages menu with four rows: competition, DRAVEREN information, fitness and
 * active4life.
 */
public class DraverenAdvantageFragment extends BaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.draveren_advantage, container, false);
		final Resources res = getResources();

		// The home button is shown as selected, and a press is treated exactly like the system
		// back key by calling the Draveren activity's onBackPressed.
		Button home = ((Button)view.findViewById(R.id.homeBtn));
		home.setSelected(true);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren)getActivity()).onBackPressed();
			}
		});
		
		// Creating data +++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        // Each row is a map with a "title" string and an "img" Drawable; MenuAdapter receives
        // these together with R.layout.list_row as the row layout.
        HashMap<String, Object> hm1 = new HashMap<String, Object>();
        hm1.put("title", res.getString(R.string.Competition));
        hm1.put("img", res.getDrawable(R.drawable.vorteil1));
        HashMap<String, Object> hm2 = new HashMap<String, Object>();
        hm2.put("title", res.getString(R.string.DRAVEREN_information));
        hm2.put("img", res.getDrawable(R.drawable.vorteil2));
        HashMap<String, Object> hm3 = new HashMap<String, Object>();
        hm3.put("title", res.getString(R.string.Fitness_and_preventive_care));
        hm3.put("img", res.getDrawable(R.drawable.vorteil3));
        HashMap<String, Object> hm4 = new HashMap<String, Object>();
        hm4.put("title", res.getString(R.string.active4life_offers));
        hm4.put("img", res.getDrawable(R.drawable.vorteil4));
        data.add(hm1);
        data.add(hm2);
        data.add(hm3);
        data.add(hm4);
        ListView advantagesListView = (ListView) view.findViewById(R.id.advantagesListView);
    	final MenuAdapter adapter = new MenuAdapter(getActivity(), data, R.layout.list_row);
    	advantagesListView.setAdapter(adapter);
    	advantagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Position is the row's index in data. For example, tapping the third row gives 2
				// and opens FitnessFragment under the tag "fitness"; any position outside 0..3 is
				// ignored.
				switch(position) {
					case 0: ((Draveren)getActivity()).tabManager.navigateTo(CompetitionFragment.class, "competition", null); break;
					case 1: ((Draveren)getActivity()).tabManager.navigateTo(DraverenInfoFragment.class, "draveren_info", null); break;
					case 2: ((Draveren)getActivity()).tabManager.navigateTo(FitnessFragment.class, "fitness", null); break;
					case 3: ((Draveren)getActivity()).tabManager.navigateTo(Active4LifeFragment.class, "active4life", null); break;
				}
			}
		});
        
		return view;
	}
}
