/*
 * Shows the therapists matching the search URL that TherapistsFormFragment passed in as its
 * "query" argument. When the fragment's activity is created it starts loader 0, which builds a
 * TherapistsLoader with that URL. When the loader delivers results, a non-empty list fills the
 * list view and adds the result count to the header, and tapping a row opens
 * TherapistDetailsFragment with that therapist. A null or empty result instead shows a dialog
 * whose close button navigates back.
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
import ch.draveren.adapter.TherapistsAdapter;
import ch.draveren.domain.Therapist;
import ch.draveren.task.TherapistsLoader;

import java.util.List;

public class TherapistsListFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<List<Therapist>> {

	private List<Therapist> therapists;
	private TextView header;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with id 0 if there is one, so a recreated fragment
		// does not start the request again.
		getLoaderManager().initLoader(0, savedInstanceState, this);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater
				.inflate(R.layout.therapists_list, container, false);
		header = (TextView) view.findViewById(R.id.header);

		return view;

	}

	public Loader<List<Therapist>> onCreateLoader(int id, Bundle bundle) {
		// The application context is passed so the loader does not keep a reference to this
		// activity.
		return new TherapistsLoader(getActivity().getApplicationContext(),
				getArguments().getString("query"), getFragmentManager());
	}

	public void onLoadFinished(Loader<List<Therapist>> loader,
			List<Therapist> data) {

		final Resources res = getResources();

		// Null and empty results are treated alike and both lead to the no-data dialog.
		if (data != null && data.size() != 0) {

			therapists = data;
			// Appends the count to the current header text, so a header reading "Therapists" with
			// 12 results shows "Therapists (12)".
			header.setText(header.getText() + " (" + therapists.size() + ")");

			ListView listView = (ListView) getView().findViewById(
					R.id.therapistsListView);
			TherapistsAdapter adapter = new TherapistsAdapter(getActivity(),
					therapists, R.layout.therapists_list_row);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					Bundle bundle = new Bundle();
					// The row's therapist is passed whole as a Serializable under "therapist",
					// which the details fragment receives as its argument.
					bundle.putSerializable("therapist", therapists
							.get(position));

					((Draveren) getActivity()).tabManager.navigateTo(
							TherapistDetailsFragment.class,
							"therapist_details", bundle);

				}
			});

		} else {
			new AlertDialog.Builder((Draveren) getActivity())
					.setTitle(res.getString(R.string.app_name))
					.setMessage(res.getString(R.string.no_data))
					.setNeutralButton(res.getString(R.string.close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									((Draveren) getActivity()).tabManager.goBack();
								}
							}).show();

		}

	}

	/**
	 * Nothing is released here; the therapists field keeps the last delivered list.
	 */
	public void onLoaderReset(Loader<List<Therapist>> loader) {
	}

}
