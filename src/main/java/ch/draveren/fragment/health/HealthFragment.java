/*
 * Builds the health menu: a home button that goes back, a four-item list whose tapped position
 * picks the screen to open, and a quick-actions strip with an appointment entry, a divider and a
 * call entry. The list data is a list of maps with "title" and "img" keys, which the menu adapter
 * renders.
 */
package ch.draveren.fragment.health;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.adapter.MenuAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class HealthFragment extends BaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view 	= inflater.inflate(R.layout.health, container, false);
		Resources res = getResources();
		
		Button home = (Button)view.findViewById(R.id.homeBtn);
		// Marked selected so the home button shows as active while this menu is open.
		home.setSelected(true);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren)getActivity()).onBackPressed();
			}
		});
		
		// The order in which the maps are added is the order of the positions handled by the click
		// switch below, so moving an entry means moving its case too.
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map;
		
		map = new HashMap<String, Object>();
		map.put("title", res.getString(R.string.Health_tips));
		map.put("img", res.getDrawable(R.drawable.gesund1));
		data.add(map);
		
		map = new HashMap<String, Object>();
		map.put("title", res.getString(R.string.sante24));
		map.put("img", res.getDrawable(R.drawable.gesund2));
		data.add(map);
		
		map = new HashMap<String, Object>();
		map.put("title", res.getString(R.string.Health_centres));
		map.put("img", res.getDrawable(R.drawable.gesund3));
		data.add(map);
		
		map = new HashMap<String, Object>();
		map.put("title", res.getString(R.string.First_aid));
		map.put("img", res.getDrawable(R.drawable.gesund4));
		data.add(map);
		
		ListView healthListView = (ListView)view.findViewById(R.id.healthListView);
		MenuAdapter adapter = new MenuAdapter(getActivity(), data, R.layout.list_row);
		healthListView.setAdapter(adapter);
		healthListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions outside 0 to 3 match no case and do nothing. Each target screen opens
				// with no arguments.
				switch (position) {
				case 0:
					((Draveren)getActivity()).tabManager.navigateTo(
							HealthtipsFragment.class,
							"healthtips",
							null);
					break;
				case 1:
					((Draveren)getActivity()).tabManager.navigateTo(
							Sante24Fragment.class,
							"sante24",
							null);
					break;
				case 2:
					((Draveren)getActivity()).tabManager.navigateTo(
							HealthCentersFragment.class,
							"healthcenters",
							null);
					break;
				case 3:
					((Draveren)getActivity()).tabManager.navigateTo(
							FirstAidFragment.class,
							"firstaid",
							null);
					break;
				}
			}
		});
		
		LinearLayout healthQuickActions = (LinearLayout)view.findViewById(R.id.healthQuickActions);
		// Add Arrange doctor's appointment (adds itself as the 1st child)
		healthQuickActions.addView(getListItemView(healthQuickActions, res.getString(R.string.Arrange_doctors_appointment), res.getDrawable(R.drawable.write), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren)getActivity()).tabManager.navigateTo(
						AppointmentFragment.class,
						"appointment",
						null);
			}
		}), 0);
		// Add A line (adds itself as the 2nd child)
		healthQuickActions.addView(getLine(), 1);
		// Add Call Santé 24 (adds itself as the 3rd child)
		healthQuickActions.addView(getListItemView(healthQuickActions, res.getString(R.string.Call_sante24), res.getDrawable(R.drawable.call), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the call entry hands the Santé 24 number to makeCall.
				makeCall("0041444048686", "+41 44 404 86 86");
			}
		}), 2);
		
		return view;
	}
}
