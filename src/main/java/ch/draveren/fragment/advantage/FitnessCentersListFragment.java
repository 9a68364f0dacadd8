/*
 * Shows fitness-centre search results for the URL passed as the "query" argument.
 * onActivityCreated starts loader 0, and onCreateLoader builds a FitnessCentersLoader for that
 * query. onLoadFinished fills the list and appends the count to the header; on a null or empty
 * result it shows a dialog whose close button goes back. Tapping a row passes the matching
 * FitnessCenter to FitnessCentersDetailsFragment.
 */
package ch.draveren.fragment.advantage;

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
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.adapter.FitnessCentersAdapter;
import ch.draveren.domain.FitnessCenter;
import ch.draveren.task.FitnessCentersLoader;

import java.util.List;

public class FitnessCentersListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<FitnessCenter>> {

    /**
     * Holds the loaded results so the row click listener can look up the tapped entry by position.
     */
    private List<FitnessCenter> fitnessCenters;
    /**
     * Captured in onCreateView so onLoadFinished can extend its text with the result count.
     */
    private TextView header;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with id 0 if there is one; otherwise it calls
        // onCreateLoader. The activity is attached at this point, so its context is available.
        getLoaderManager().initLoader(0, savedInstanceState, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fitness_centers_list, container, false);

        header = (TextView) view.findViewById(R.id.header);

        return view;
    }

    @Override
    public Loader<List<FitnessCenter>> onCreateLoader(int i, Bundle bundle) {
        // The loader gets the application context rather than the activity, plus the query URL
        // from the arguments and the fragment manager.
        return new FitnessCentersLoader(getActivity().getApplicationContext(), getArguments().getString("query"), getFragmentManager());
    }

    @Override
    public void onLoadFinished(Loader<List<FitnessCenter>> listLoader, List<FitnessCenter> data) {

        Resources res = getResources();

        if (data != null && data.size() != 0) {

            fitnessCenters = data;
            // Appends to the current header text, so a header reading Results becomes Results (5)
            // for five centres.
            header.setText(header.getText() + " (" + fitnessCenters.size() + ")");

            ListView listView = (ListView) getView().findViewById(R.id.listView);
            FitnessCentersAdapter adapter = new FitnessCentersAdapter(getActivity(), fitnessCenters, R.layout.fitness_centers_list_row);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped centre is passed under "fitnessCenter", the key
                    // FitnessCentersDetailsFragment reads.
                    Bundle bundle = new Bundle();
                    // position indexes fitnessCenters, the same list the adapter shows.
                    bundle.putSerializable("fitnessCenter", fitnessCenters.get(position));
                    ((Draveren) FitnessCentersListFragment.this.getActivity()).tabManager.navigateTo(FitnessCentersDetailsFragment.class, "fitness_center_details", bundle);
                }
            });
        } else {
            // Both a null result and an empty one end here. The neutral button closes the dialog
            // and calls goBack to leave the list.
            new AlertDialog.Builder((Draveren) getActivity())
                    .setTitle(res.getString(R.string.app_name))
                    .setMessage(res.getString(R.string.no_data))
                    .setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((Draveren) FitnessCentersListFragment.this.getActivity()).tabManager.goBack();
                        }
                    }).show();
        }
    }

    /**
     * Does nothing; the adapter and list are left as they are when the loader is reset.
     */
    @Override
    public void onLoaderReset(Loader<List<FitnessCenter>> listLoader) {

    }
}
