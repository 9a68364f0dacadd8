/*
 * Shows a list of health tips loaded in the background: once the activity exists, loader 0 is
 * started, and it builds a HealthTipsLoader from the arguments the menu passed (a category or a
 * search query). When loading ends, an empty result shows a dialog whose button goes back through
 * tabManager. Otherwise the list is sorted newest first, kept in the healthtips field and shown. A
 * tap passes that tip to TipPreviewFragment. The click listener reads the same field, so tap
 * positions index the sorted list.
 */
package ch.draveren.fragment.health;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.adapter.HealthTipsAdapter;
import ch.draveren.domain.HealthTip;
import ch.draveren.task.HealthTipsLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment for Health Tips List
 *
 */
public class HealthtipsListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<HealthTip>> {

    /**
     * Sorted result of the last non-empty load; it is the same list the adapter shows, so a click
     * position picks the tip on screen.
     */
    private List<HealthTip> healthtips;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle )
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so the view exists when onLoadFinished calls
        // getView(); initLoader reuses an existing loader with id 0 rather than making a new one.
        getLoaderManager().initLoader(0, savedInstanceState, this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.healthtips_list, container, false);
    }

    public Loader<List<HealthTip>> onCreateLoader(int id, Bundle bundle) {

        // The bundle handed to initLoader is ignored here; the query comes from the fragment's own
        // arguments, and the loader gets the application context rather than the activity.
        return new HealthTipsLoader(getActivity().getApplicationContext(), getArguments(), getFragmentManager(), true);
    }

    public void onLoadFinished(Loader<List<HealthTip>> loader, List<HealthTip> data) {

        Resources res = getResources();
        // An empty result shows a dialog instead of a list, and its close button leaves this
        // screen by going back.
        if (data.size() == 0) {
            new AlertDialog.Builder((Draveren) getActivity()).setTitle(res.getString(R.string.app_name))
                    .setMessage(res.getString(R.string.no_data))
                    .setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            ((Draveren) getActivity()).tabManager.goBack();
                        }
                    }).show();
        } else {

            // Collections.sort works in place, so the loader's own list object is reordered and
            // stored.
            healthtips = data;

            // Sort results by created date, newest first
            Collections.sort(healthtips, new Comparator<HealthTip>() {

                @Override
                public int compare(final HealthTip object1, final HealthTip object2) {
                    // Negating compareTo reverses the order: if object1 was created later,
                    // compareTo is positive, the product is negative, and object1 comes first.
                    return object1.getCreatedOn().compareTo(object2.getCreatedOn()) * -1;
                }
            });

            // Show results in list view
            ListView healthTipsListView = (ListView) getView().findViewById(R.id.healthTipsListView);
            HealthTipsAdapter adapter = new HealthTipsAdapter(getActivity(), healthtips, R.layout.health_tips_list_row);
            healthTipsListView.setAdapter(adapter);

            healthTipsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Bundle args = new Bundle();
                    // The tip goes into the Bundle with putSerializable, so HealthTip has to be
                    // Serializable for this to compile.
                    args.putSerializable("tip", healthtips.get(position));
                    ((Draveren) getActivity()).tabManager.navigateTo(TipPreviewFragment.class, "healthtip_preview", args);
                }
            });
        }
    }

    /**
     * No loader data is held beyond the list, so there is nothing to clear on reset.
     */
    public void onLoaderReset(Loader<List<HealthTip>> arg0) {

    }
}
