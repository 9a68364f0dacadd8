/*
 * Lists sport associations in a ListView whose SportAdapter is fed by getData. Each entry is a map
 * of resource ids, not resolved strings or images, under the keys title, info, link and image.
 */
package ch.draveren.fragment.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.adapter.SportAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SportAssociationsFragment extends BaseFragment {
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sport, container, false);
		
		listView = (ListView) view.findViewById(R.id.listView);
		// A fresh data list is built each time the view is created.
		SportAdapter adapter = new SportAdapter(getActivity(), getData());
		listView.setAdapter(adapter);

		return view;
	}
	
	/**
	 * Builds nine entries in display order: d1, d2, d8, d3, d9, d5, d6, d4, d7. The number in a
	 * resource name such as sport8_title therefore says nothing about its row; sport8 is the third
	 * row and sport4 the eighth. Moving an entry means moving its whole block.
	 */
	private ArrayList<Map<String, Integer>> getData() {
		ArrayList<Map<String, Integer>> data = new ArrayList<Map<String, Integer>>();
		
		// All values are int resource ids (R.string for title, info and link, R.drawable for
		// image), so whoever reads them has to look them up through Resources before showing them.
		Map<String, Integer> d1 = new HashMap<String, Integer>();
		d1.put("title", R.string.sport1_title);
		d1.put("info", R.string.sport1_info);
		d1.put("link", R.string.sport1_link);
		d1.put("image", R.drawable.sport_asvz);
		data.add(d1);
		
		Map<String, Integer> d2 = new HashMap<String, Integer>();
		d2.put("title", R.string.sport2_title );
		d2.put("info", R.string.sport2_info);
		d2.put("link", R.string.sport2_link);
		d2.put("image", R.drawable.sport_loipen);
		data.add(d2);
		
		Map<String, Integer> d8 = new HashMap<String, Integer>();
		d8.put("title", R.string.sport8_title );
		d8.put("info", R.string.sport8_info);
		d8.put("link", R.string.sport8_link);
		d8.put("image", R.drawable.sport_skiverband);
		data.add(d8);
		
		Map<String, Integer> d3 = new HashMap<String, Integer>();
		d3.put("title", R.string.sport3_title );
		d3.put("info", R.string.sport3_info);
		d3.put("link", R.string.sport3_link);
		d3.put("image", R.drawable.sport_stv);
		data.add(d3);
		
		Map<String, Integer> d9 = new HashMap<String, Integer>();
		d9.put("title", R.string.sport9_title );
		d9.put("info", R.string.sport9_info);
		d9.put("link", R.string.sport9_link);
		d9.put("image", R.drawable.sport_swisspadminton);
		data.add(d9);
		
		Map<String, Integer> d5 = new HashMap<String, Integer>();
		d5.put("title", R.string.sport5_title );
		d5.put("info", R.string.sport5_info);
		d5.put("link", R.string.sport5_link);
		d5.put("image", R.drawable.sport_swisscycling);
		data.add(d5);
		
		Map<String, Integer> d6 = new HashMap<String, Integer>();
		d6.put("title", R.string.sport6_title );
		d6.put("info", R.string.sport6_info);
		d6.put("link", R.string.sport6_link);
		d6.put("image", R.drawable.sport_tennis);
		data.add(d6);

		Map<String, Integer> d4 = new HashMap<String, Integer>();
		d4.put("title", R.string.sport4_title );
		d4.put("info", R.string.sport4_info);
		d4.put("link", R.string.sport4_link);
		d4.put("image", R.drawable.sport_curling);
		data.add(d4);
		
		Map<String, Integer> d7 = new HashMap<String, Integer>();
		d7.put("title", R.string.sport7_title );
		d7.put("info", R.string.sport7_info);
		d7.put("link", R.string.sport7_link);
		d7.put("image", R.drawable.sport_tanz);
		data.add(d7);
		
		// Returns a mutable ArrayList; nothing here keeps a reference to it once the adapter is
		// built.
		return data;
	}
}
