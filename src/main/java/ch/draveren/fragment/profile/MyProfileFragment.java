/*
 * Shows the profile menu: a home button, marked selected, that acts as Back, and a list of five
 * rows built as maps holding a "title" string and an "img" drawable. MenuAdapter draws the rows
 * with the list_row layout. Tapping a row opens the matching screen through the activity's tab
 * manager, chosen by list position, so the order in which rows are added must match the case
 * numbers in the click handler.
 */
package ch.draveren.fragment.profile;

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
import ch.draveren.fragment.service.GetConsultationFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class MyProfileFragment extends BaseFragment{


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View view = inflater.inflate(R.layout.my_profile, container, false);
		
		Resources res = getResources();
		
		Button home = (Button)view.findViewById(R.id.homeBtn);
		
		// Shows the button in its selected state while this menu is displayed.
		home.setSelected(true);
		home.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				((Draveren)getActivity()).onBackPressed();
			}
		});

		
		// Each row is a map with two keys: "title" holds the label text and "img" the icon
		// drawable.
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
		
		HashMap<String, Object> item1 = new HashMap<String, Object>();
		item1.put("title", res.getString(R.string.My_profile_data));
		item1.put("img", res.getDrawable(R.drawable.profil1));
		
		HashMap<String, Object> item2 = new HashMap<String, Object>();
		item2.put("title", res.getString(R.string.My_Pick_list));
		item2.put("img", res.getDrawable(R.drawable.profil2));
		
		HashMap<String, Object> item3 = new HashMap<String, Object>();
		item3.put("title", res.getString(R.string.My_Notes));
		item3.put("img", res.getDrawable(R.drawable.profil3));
		
		HashMap<String, Object> item4 = new HashMap<String, Object>();
		item4.put("title", res.getString(R.string.Conditions_for_use));
		item4.put("img", res.getDrawable(R.drawable.profil4));
		
		HashMap<String, Object> item5 = new HashMap<String, Object>();
		item5.put("title", res.getString(R.string.Get_consultation_offer));
		item5.put("img", res.getDrawable(R.drawable.profil5));
		
		// Insertion order fixes positions 0 to 4, which the switch below maps to screens;
		// reordering or inserting rows requires changing the cases to match.
		data.add(item1);
		data.add(item2);
		data.add(item3);
		data.add(item4);
		data.add(item5);
		
		ListView profileListView = (ListView)view.findViewById(R.id.profileListView);
		MenuAdapter adapter = new MenuAdapter(getActivity(), data, R.layout.list_row);
		profileListView.setAdapter(adapter);
		
		profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 opens profile data, 1 the pick list, 2 notes, 3 conditions and 4 the
				// consultation screen; each call passes a string tag and null arguments.
				switch (position) {
				case 0:
					((Draveren)getActivity()).tabManager.navigateTo(MyProfileDataFragment.class, "my_profie_data", null);
					break;
					
				case 1:
					((Draveren)getActivity()).tabManager.navigateTo(PickListFragment.class, "pick_list", null);
					break;
				
				case 2:
					((Draveren)getActivity()).tabManager.navigateTo(NotesListFragment.class, "my_notes", null);
					break;
				
				case 3:
					((Draveren)getActivity()).tabManager.navigateTo(ConditionsFragment.class, "conditions", null);
					break;
				
				case 4:
					((Draveren)getActivity()).tabManager.navigateTo(GetConsultationFragment.class, "consultation", null);
					break;	
					
				// Positions beyond 4 cannot occur with five rows and are ignored.
				default:
					break;
				}
				
			}
		});

		return view;
	}	
}
