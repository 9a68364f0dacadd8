/*
 * Shows dance-instructor search results for the URL passed as the "query" argument.
 * onActivityCreated starts loader 0, and onCreateLoader builds a DanceInstructorsLoader for that
 * query. onLoadFinished fills the list and appends the count to the header; on a null or empty
 * result it shows a dialog whose close button goes back. Tapping a row passes the matching
 * DanceInstructor to DanceInstructorDetailsFragment.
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
import ch.draveren.adapter.DanceInstructorsAdapter;
import ch.draveren.domain.DanceInstructor;
import ch.draveren.task.DanceInstructorsLoader;

import java.util.List;

public class DanceListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<DanceInstructor>> {

    /**
     * Holds the loaded results so the row click listener can look up the tapped entry by position.
     */
    private List<DanceInstructor> danceInstructors;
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

        View view = inflater.inflate(R.layout.dance_list, container, false);

        header = (TextView) view.findViewById(R.id.header);

        return view;
    }

    @Override
    public Loader<List<DanceInstructor>> onCreateLoader(int i, Bundle bundle) {
        // The loader gets the application context rather than the activity, plus the query URL
        // from the arguments and the fragment manager.
        return new DanceInstructorsLoader(getActivity().getApplicationContext(), getArguments().getString("query"), getFragmentManager());
    }

    @Override
    public void onLoadFinished(Loader<List<DanceInstructor>> listLoader, List<DanceInstructor> data) {

        Resources res = getResources();

        if (data != null && data.size() != 0) {

            danceInstructors = data;
            // Appends to the current header text, so a header reading Results becomes Results (12)
            // for twelve instructors.
            header.setText(header.getText() + " (" + danceInstructors.size() + ")");

            ListView listView = (ListView) getView().findViewById(R.id.listView);
            DanceInstructorsAdapter adapter = new DanceInstructorsAdapter(getActivity(), danceInstructors, R.layout.dance_list_row);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle bundle = new Bundle();
                    // position indexes danceInstructors, the same list the adapter shows.
                    bundle.putSerializable("danceInstructor", danceInstructors.get(position));
                    ((Draveren) DanceListFragment.this.getActivity()).tabManager.navigateTo(DanceInstructorDetailsFragment.class, "dance_details", bundle);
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
                            ((Draveren) DanceListFragment.this.getActivity()).tabManager.goBack();
                        }
                    }).show();
        }
    }

    /**
     * Does nothing; the adapter and list are left as they are when the loader is reset.
     */
    @Override
    public void onLoaderReset(Loader<List<DanceInstructor>> listLoader) {

    }
}
