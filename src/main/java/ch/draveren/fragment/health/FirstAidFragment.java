/*
 * Builds the first-aid menu of three entries and, on a tap, opens the matching screen through the
 * host activity's tab manager: emergency numbers, the emergency questions page or the ABCD page.
 * The order of rows in data and the case numbers in the click switch must stay aligned, since
 * position is the only link between a row and its target screen.
 */
package ch.draveren.fragment.health;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.adapter.MenuAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class FirstAidFragment extends BaseFragment {
	
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
			// Inflate the layout
	        View view = inflater.inflate(R.layout.first_aid, container, false);
	        
	        Resources res = getResources();
	        
	        // Initialize list data
	        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		    HashMap<String, Object> item;
		     
		    // Each entry is a map with "title" and "img" keys, the same shape
		    // EmergencyNumbersFragment hands to MenuAdapter, but here each row has its own icon.
		    item = new HashMap<String, Object> ();
	        item.put( "title", res.getString(R.string.Emergency_numbers));
	        item.put( "img", res.getDrawable(R.drawable.notfallnummern) );
	        
	        HashMap<String, Object> item2 = new HashMap<String, Object> ();
	        item2.put( "title", res.getString(R.string.emergency_questions));
	        item2.put( "img", res.getDrawable(R.drawable.notfall7) );
	        
	        HashMap<String, Object> item3 = new HashMap<String, Object> ();
	        item3.put( "title", res.getString(R.string.Emergency_ABC));
	        item3.put( "img", res.getDrawable(R.drawable.notfallabcd) );
	        
	        // Add order fixes positions 0 to 2, so item opens the numbers screen, item2 the
	        // questions page and item3 the ABCD page.
	        data.add( item );
	        data.add( item2 );
	        data.add( item3 );
	        
	        ListView firstAidMenuView = (ListView)view.findViewById(R.id.FirstAidMenuView);
	        
	        // Unlike the numbers screen, this menu uses the list_row layout for its rows.
	        MenuAdapter adapter = new MenuAdapter(getActivity(), data, R.layout.list_row);
	        
	        firstAidMenuView.setAdapter(adapter);
	        firstAidMenuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	            	
	            	// Each case opens its screen through the host activity's tab manager with no
	            	// arguments. The cast assumes the host is Draveren. Positions above 2 are
	            	// ignored.
	            	switch(position)
	            	{
	            	case 0:
	            		((Draveren)getActivity()).tabManager.navigateTo(EmergencyNumbersFragment.class, "emergencynumbers", null);
	            		break;
	            	case 1:
	            		((Draveren)getActivity()).tabManager.navigateTo(EmergencyQuestionsFragment.class, "emergencyquestions", null);
	            		break;
	            	case 2:
	            		((Draveren)getActivity()).tabManager.navigateTo(EmergencyABCDFragment.class, "emergencyabcd", null);
	            		break;
	            	
	            	}
	            }  
	        });
	        return view;
		
	}

	
	
}
