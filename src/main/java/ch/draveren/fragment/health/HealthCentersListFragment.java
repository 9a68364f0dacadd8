/*
 * Loads health centres with HealthCentersLoader and shows them in a list; tapping a row opens
 * either health-centre details or agency details, depending on the centre's type. Location lookup
 * starts in onCreateView and the loader is started in onActivityCreated. When data arrives, the
 * latest location known at that moment goes to the adapter along with the list. An empty result
 * shows a dialog whose button goes back to the previous screen in the tab.
 */
package ch.draveren.fragment.health;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.LocationListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.adapter.HealthCentersAdapter;
import ch.draveren.domain.HealthCenter;
import ch.draveren.fragment.service.AgencyDetailsFragment;
import ch.draveren.task.HealthCentersLoader;

import java.util.List;

public class HealthCentersListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<HealthCenter>>, LocationListener {

	/**
	 * Set when the loader delivers; the item click listener reads rows from it by position.
	 */
	private List<HealthCenter> healthCenters;
	
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses loader id 0; initLoader reuses an existing loader with that id after a
        // configuration change and otherwise calls onCreateLoader. The bundle passed here is not
        // read, since onCreateLoader uses getArguments().
        getLoaderManager().initLoader(0, savedInstanceState, this);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
			// Inflate the layout
			View view = inflater.inflate(R.layout.health_centers_list, container, false);
			
			// start location service
			getLocation();

			return view;
	}

	@Override
	public Loader<List<HealthCenter>> onCreateLoader(int id, Bundle args) {
		// The application context is given so the loader does not hold on to the activity; the
		// fragment's own arguments decide what is loaded.
		return new HealthCentersLoader(getActivity().getApplicationContext(), getArguments(), getFragmentManager());
	}

	@Override
	public void onLoadFinished(Loader<List<HealthCenter>> loader, List<HealthCenter> data) {
		
		// no health centers found
		Resources res = getResources();
		// Assumes the loader never delivers null; an empty list shows the no-data dialog, and no
		// adapter is set.
		if (data.size()==0) {
            new AlertDialog.Builder((Draveren)getActivity())
                    .setTitle(res.getString(R.string.app_name))
                    .setMessage(res.getString(R.string.no_data))
                    .setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            ((Draveren)getActivity()).tabManager.goBack();
                        }
                    })
                    .show();
        } else {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Defaults to true, so the toast appears only when the preference was explicitly set
			// to false; the list is shown either way.
			boolean getLocation = prefs.getBoolean("getLocation", true);
			if (getLocation==false) {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.gps_disabled), Toast.LENGTH_LONG);
				toast.show();
			}
		
			healthCenters = data;
			
			ListView healthCentersListView = (ListView)getView().findViewById(R.id.hcListView);
			// getMostRecentLocation is read once here and the adapter keeps that value, so later
			// location updates don't reach it through this code.
			HealthCentersAdapter adapter = new HealthCentersAdapter(getActivity(), healthCenters, R.layout.list_row_hc, getMostRecentLocation());
			healthCentersListView.setAdapter(adapter);
			healthCentersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	            	Bundle bundle = new Bundle();
	            	HealthCenter hc = healthCenters.get(position);
	            	bundle.putSerializable("healthCenter", hc);
	            	// getType() is compared with a boxed Integer 1: only that value opens
	            	// HealthCenterDetailsFragment, which reads the same "healthCenter" key, and
	            	// every other type goes to AgencyDetailsFragment.
	            	if (hc.getType().equals(1)) {
	            		((Draveren)getActivity()).tabManager.navigateTo(HealthCenterDetailsFragment.class, "health_center_details", bundle);
	            	}
	            	else {
	            		((Draveren)getActivity()).tabManager.navigateTo(AgencyDetailsFragment.class, "agency_details", bundle);
	            	}
	            }
	        });
		}
	}

	/**
	 * Left empty, so the adapter and healthCenters keep the last list after a reset.
	 */
	@Override
	public void onLoaderReset(Loader<List<HealthCenter>> loader) {
	
		
	}

}
