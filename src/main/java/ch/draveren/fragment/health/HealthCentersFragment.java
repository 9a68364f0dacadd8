/*
 * Builds a menu of three rows separated by lines, each opening another screen through the hosting
 * Draveren activity's tabManager with a tag and an argument Bundle. The list row opens
 * HealthCentersListFragment. The map and search rows both open HealthCentersMapFragment and differ
 * in the "type" argument and the search focus flag. Subclasses change the shown centres by
 * overriding getTypes, which every Bundle carries as hcType.
 */
package ch.draveren.fragment.health;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

/**
 * Health centre menu: the list sorted by distance, the map, and the search, which opens the map
 * screen on its list with the search field focused. Only the centre types of getTypes() are shown.
 */
public class HealthCentersFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.quick_actions, container, false);
		Resources res = getResources();
		// Tags by class, so the health centre and agency screens keep their own back stack entries.
		final String tag = getClass().getSimpleName();

		LinearLayout quickActions = (LinearLayout) view.findViewById(R.id.quickActions);
		quickActions.addView(getListItemView(quickActions, res.getString(R.string.Show_list), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren)getActivity()).tabManager.navigateTo(HealthCentersListFragment.class, tag + "_list", centerArguments("list", false));
			}
		}));
		quickActions.addView(getLine());
		quickActions.addView(getListItemView(quickActions, res.getString(R.string.Show_map), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren)getActivity()).tabManager.navigateTo(HealthCentersMapFragment.class, tag + "_map", centerArguments("map", false));
			}
		}));
		quickActions.addView(getLine());
		// The _search suffix keeps this entry apart from the plain map entry, since both open the
		// same fragment class.
		quickActions.addView(getListItemView(quickActions, res.getString(R.string.Search), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Draveren)getActivity()).tabManager.navigateTo(HealthCentersMapFragment.class, tag + "_search", centerArguments("list", true));
			}
		}));

		return view;
	}

	/**
	 * The centre types shown: 1, the health centres.
	 */
	protected int[] getTypes() {
		// A new array is made on each call, so a receiver of one Bundle cannot change the types
		// that later calls pass.
		return new int[] { 1 };
	}

	/**
	 * For example, the search row passes type list, hcType {1} and requestFocusSearch true, while
	 * the map row passes map, {1} and false.
	 */
	private Bundle centerArguments(String type, boolean requestFocusSearch) {
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putIntArray("hcType", getTypes());
		bundle.putBoolean("requestFocusSearch", requestFocusSearch);
		return bundle;
	}
}
