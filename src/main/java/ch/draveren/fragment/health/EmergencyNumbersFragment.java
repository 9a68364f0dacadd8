/*
 * Shows a fixed list of seven emergency numbers and, when a row is tapped, hands the matching
 * number to the inherited makeCall together with a confirmation text and Yes/Cancel labels. Row
 * titles and icons come from resources, while the dialed digits are hard-coded in the click
 * switch. The two are tied only by list position, so adding, removing or reordering a row means
 * changing both places in step.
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
import ch.draveren.adapter.MenuAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class EmergencyNumbersFragment extends BaseFragment {
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
			// Inflate the layout
			View view = inflater.inflate(R.layout.emergency_numbers, container, false);
			
			// Resources are fetched once here and reused for every title and icon below.
			Resources res = getResources();
			
			// Initialize list data
	        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		    HashMap<String, Object> item;
		    
		    // Each row is a map with the keys "title" and "img", and the list of maps goes to
		    // MenuAdapter along with list_row2; every row here uses the same call icon.
		    item = new HashMap<String, Object> ();
	        item.put( "title", res.getString(R.string.sante24_number));
	        item.put( "img", res.getDrawable(R.drawable.call) );
	        
	        HashMap<String, Object> item2 = new HashMap<String, Object> ();
	        item2.put( "title", res.getString(R.string.International_emergency_number_112));
	        item2.put( "img", res.getDrawable(R.drawable.call) );
	        
	        HashMap<String, Object> item3 = new HashMap<String, Object> ();
	        item3.put( "title", res.getString(R.string.Police_117));
	        item3.put( "img", res.getDrawable(R.drawable.call) );
	        
	        HashMap<String, Object> item4 = new HashMap<String, Object> ();
	        item4.put( "title", res.getString(R.string.Fire_service_118));
	        item4.put( "img", res.getDrawable(R.drawable.call) );
	        
	        HashMap<String, Object> item5 = new HashMap<String, Object> ();
	        item5.put( "title", res.getString(R.string.Ambulance_144));
	        item5.put( "img", res.getDrawable(R.drawable.call) );
	        
	        HashMap<String, Object> item6 = new HashMap<String, Object> ();
	        item6.put( "title", res.getString(R.string.Rega_1414));
	        item6.put( "img", res.getDrawable(R.drawable.call) );
	        
	        HashMap<String, Object> item7 = new HashMap<String, Object> ();
	        item7.put( "title", res.getString(R.string.Breakdown_140));
	        item7.put( "img", res.getDrawable(R.drawable.call) );
	        
	        // Add order sets the row position: item is position 0 and item7 is position 6,
	        // matching cases 0 to 6 in the listener below.
	        data.add( item );
	        data.add( item2 );
	        data.add( item3 );
	        data.add( item4 );
	        data.add( item5 );
	        data.add( item6 );
	        data.add( item7 );
	        
	        ListView firstAidMenuView = (ListView)view.findViewById(R.id.emegencyNumbersView);
	        
	        // getActivity() serves as the adapter's context; this runs inside onCreateView, so the
	        // fragment is attached at this point.
	        MenuAdapter adapter = new MenuAdapter(getActivity(), data, R.layout.list_row2);
	        
	        firstAidMenuView.setAdapter(adapter);
	        firstAidMenuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	            	
	            	// position indexes data, so a tap on the fifth row (position 4) dials "144",
	            	// the number the Ambulance_144 title names; there is no default case, so a
	            	// position outside 0 to 6 does nothing.
	            	switch(position)
	            	{
	            	
		        	// Every case passes the same confirmation string, re-read from resources at
		        	// tap time, and the same Yes/Cancel ids; only the number differs.
		        	case 0:
		        		makeCall("0041444048686", getResources().getString(R.string.Did_you_really_mean_to_call_this_emergency_number), R.string.Yes, R.string.Cancel);
		        		break;
		        	case 1:
		        		makeCall("112", getResources().getString(R.string.Did_you_really_mean_to_call_this_emergency_number), R.string.Yes, R.string.Cancel);
		        		break;
		        	case 2:
		        		makeCall("117", getResources().getString(R.string.Did_you_really_mean_to_call_this_emergency_number), R.string.Yes, R.string.Cancel);
		        		break;
		        	case 3:
		        		makeCall("118", getResources().getString(R.string.Did_you_really_mean_to_call_this_emergency_number), R.string.Yes, R.string.Cancel);
		        		break;
		        	case 4:
		        		makeCall("144", getResources().getString(R.string.Did_you_really_mean_to_call_this_emergency_number), R.string.Yes, R.string.Cancel);
		        		break;
		        	case 5:
		        		makeCall("1414", getResources().getString(R.string.Did_you_really_mean_to_call_this_emergency_number), R.string.Yes, R.string.Cancel);
		        		break;
		        	case 6:
		        		makeCall("140", getResources().getString(R.string.Did_you_really_mean_to_call_this_emergency_number), R.string.Yes, R.string.Cancel);
		        		break;
	            	
	            	}
	            	
	            }  
	        });
	        return view;
		
	}
	

}
