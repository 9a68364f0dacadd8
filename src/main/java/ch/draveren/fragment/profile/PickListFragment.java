/*
 * Shows saved tips and offers for the current language, opens the original item on click, and
 * removes entries through a context menu. An AsyncTask reads all saved rows off the UI thread.
 * Back on the UI thread it copies the matching rows into pickList as string maps, closes the
 * cursor and installs a new adapter. The click and remove handlers index pickList by list
 * position, so they rely on the adapter being built from that same list. Each removal runs the
 * task again, which replaces pickList and the adapter.
 */
package ch.draveren.fragment.profile;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.adapter.PickListAdapter;
import ch.draveren.db.HealthTipsDAO;
import ch.draveren.db.OffersDAO;
import ch.draveren.db.PickListDAO;
import ch.draveren.domain.HealthTip;
import ch.draveren.domain.Offer;

import java.util.ArrayList;
import java.util.HashMap;

public class PickListFragment extends BaseFragment {

	private PickListAdapter adapter;
	private ListView listView;
	/**
	 * Holds the rows that passed the language filter; the keys repeat the cursor column names and
	 * every value is a string.
	 */
	private ArrayList<HashMap<String, String>> pickList;
	private TextView nothingSaved;
	private PickListDAO dao;
	private HealthTipsDAO healthTipsDAO;
	private OffersDAO offersDAO;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.pick_list, container, false);

		dao = new PickListDAO(getActivity());
		healthTipsDAO = new HealthTipsDAO(getActivity());
		offersDAO = new OffersDAO(getActivity());
		nothingSaved = (TextView) view.findViewById(R.id.no_items);
		listView = (ListView) view.findViewById(R.id.pickListView);
		registerForContextMenu(listView);

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// "orig_id" is the item's id in the tips or offers table, while "id" is the
				// pick-list row id that is used for deletion.
				String type = pickList.get(position).get("type");
				long origId = Long.parseLong(pickList.get(position).get("orig_id"));

				// Any exception from fetching or navigating is printed and the click has no
				// effect; a type other than tip or offer also has no effect.
				try {
					if (type.equals("tip")) {
						HealthTip tip = healthTipsDAO.fetch(origId);
						// a tip that is no longer stored is not opened
						if (tip == null)
							return;
						Bundle b = new Bundle();
						b.putSerializable("tip", tip);
						((Draveren) getActivity()).tabManager.navigateTo(PickedTipFragment.class,
								"tip_preview", b);
					} else if (type.equals("offer")) {
						Offer offer = offersDAO.fetch(origId);
						// an offer that is no longer stored is not opened
						if (offer == null)
							return;
						Bundle b = new Bundle();
						b.putSerializable("offer", offer);
						((Draveren) getActivity()).tabManager.navigateTo(PickedOfferFragment.class,
								"offer_details", b);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});

		new PickListLoader().execute();

		return view;
	}

	// ContextMenu methods
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.pick_list_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {

		case R.id.remove:
			removeItem(info.position);
			new PickListLoader().execute();
			return true;
		}
		return false;
	}

	/**
	 * Remove item from DRAVEREN proposals
	 */
	private void removeItem(int position) {
		// Deletes by the pick-list row id rather than orig_id, so the saved tip or offer stays in
		// its own table.
		dao.delete(Long.parseLong(pickList.get(position).get("id")));
	}

	/**
	 * Load the DRAVEREN proposals
	 * 
	 */
	private class PickListLoader extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			// Runs on a worker thread; onPostExecute then receives the cursor on the UI thread.
			return dao.fetchAll();
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			pickList = new ArrayList<HashMap<String, String>>();
			String lang = Draveren.getLang();
			// moveToFirst returns false for an empty cursor, which leaves pickList empty.
			if (cursor.moveToFirst()) {
				do {
					// Only display items for selected language
					if (cursor.getString(cursor.getColumnIndexOrThrow("lang"))
							.startsWith(lang)) {
						HashMap<String, String> item = new HashMap<String, String>();
						item.put("orig_id", cursor.getString(cursor
								.getColumnIndexOrThrow("orig_id")));
						item.put("id",
								cursor.getString(cursor.getColumnIndexOrThrow("id")));
						item.put("type", cursor.getString(cursor
								.getColumnIndexOrThrow("type")));
						item.put("object_id", cursor.getString(cursor
								.getColumnIndexOrThrow("object_id")));
						item.put("title", cursor.getString(cursor
								.getColumnIndexOrThrow("title")));
						item.put("summary", cursor.getString(cursor
								.getColumnIndexOrThrow("summary")));
						item.put("image", cursor.getString(cursor
								.getColumnIndexOrThrow("image")));

						pickList.add(item);
					}
				} while (cursor.moveToNext());
			}
			// Closed once the rows are copied, because the list no longer reads from the cursor.
			cursor.close();

			// A new adapter on every load, so list positions always index the latest pickList.
			adapter = new PickListAdapter(getActivity(), pickList, R.layout.pick_list_row);
			listView.setAdapter(adapter);

			// An empty list covers both cases: no saved rows at all, or none in the current
			// language.
			if (pickList.size() > 0) {
				nothingSaved.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			} else {
				nothingSaved.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}

		}
	}
}
