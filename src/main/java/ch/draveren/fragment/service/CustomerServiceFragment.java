/*
 * Builds the customer-service screen: a four-entry menu list, a link to the agency search and,
 * when an agency has been saved in the "my_agency" preferences, that agency's title, phone and
 * email with tap actions. Menu taps and link taps go through the activity's tabManager, which is
 * given a fragment class and a tag. The home button hands off to the activity's back handling. The
 * DAO and preferences fields are set in onCreateView and read later by the "specify" click
 * handler, which looks up the saved agency only when it is tapped.
 */
package ch.draveren.fragment.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.adapter.MenuAdapter;
import ch.draveren.db.HealthCentersDAO;
import ch.draveren.domain.HealthCenter;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomerServiceFragment extends BaseFragment {
	/**
	 * Created on each onCreateView and used only by the specify click handler to look up the saved
	 * agency by its reference.
	 */
	private HealthCentersDAO dao;
	/**
	 * Kept as a field so the specify click handler reads the "id" value at tap time, not when the
	 * view was built.
	 */
	private SharedPreferences settings;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.customer_service, container, false);
		Resources res = getResources();
				
		Button home = (Button) view.findViewById(R.id.homeBtn);
		home.setSelected(true);
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Draveren)getActivity()).onBackPressed();
			}
		});
		
		dao = new HealthCentersDAO(getActivity());
		
		// Each row is a map with a "title" string and an "img" drawable, the shape MenuAdapter is
		// given together with list_row.
		ArrayList<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> item1 = new HashMap<String, Object>();
		item1.put("title", res.getString(R.string.DRAVEREN_Agencies));
		item1.put("img", res.getDrawable(R.drawable.ks1));
		
		HashMap<String, Object> item2 = new HashMap<String, Object>();
		item2.put("title", res.getString(R.string.Get_consultation_offer));
		item2.put("img", res.getDrawable(R.drawable.ks2));
		
		HashMap<String, Object> item3 = new HashMap<String, Object>();
		item3.put("title", res.getString(R.string.feedback));
		item3.put("img", res.getDrawable(R.drawable.feedback));

		HashMap<String, Object> item4 = new HashMap<String, Object>();
		item4.put("title", res.getString(R.string.address_change));
		item4.put("img", res.getDrawable(R.drawable.address));
		
		// Insertion order fixes the list positions. Address change (item4) is added before
		// feedback (item3), so position 2 is address change and position 3 is feedback, matching
		// the switch below.
		data.add(item1);
		data.add(item2);
		data.add(item4);
		data.add(item3);
			
		ListView serviceListView = (ListView) view.findViewById(R.id.serviceListView);
		MenuAdapter adapter = new MenuAdapter(getActivity(), data, R.layout.list_row);
		serviceListView.setAdapter(adapter);
		serviceListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position follows the row order built above; any other position does nothing.
				switch (position) {
				case 0:
					((Draveren)getActivity()).tabManager.navigateTo(AgencyFragment.class, "agency", null);
					break;
				
				case 1:
					((Draveren)getActivity()).tabManager.navigateTo(GetConsultationFragment.class, "consultation", null);
					break;
				
				case 2:
					((Draveren)getActivity()).tabManager.navigateTo(ChangeAddressFragment.class, "change_address", null);
					break;
				
				case 3:
					((Draveren)getActivity()).tabManager.navigateTo(FeedbackFragment.class, "feedback", null);
					break;
				}
			}
		});
		
		TextView findAgency = (TextView) view.findViewById(R.id.find_agency);
		findAgency.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Draveren)getActivity()).tabManager.navigateTo(AgencyFragment.class, "agency", null);
			}
		});
		
		RelativeLayout specifyContainer = (RelativeLayout) view.findViewById(R.id.specify_container);
		TextView specify = (TextView) view.findViewById(R.id.specify);
		
		settings = getActivity().getSharedPreferences("my_agency", Context.MODE_PRIVATE);
		// A non-empty saved title marks that an agency was chosen. With the default "" the whole
		// agency block is skipped and the specify container is hidden.
		if (settings.getString("title", "").length() > 0) {
			// These are final locals so the anonymous click listeners below can capture them; a
			// missing email or phone falls back to "".
			final String title = settings.getString("title", "");
			final String email = settings.getString("email", "");
			final String phone = settings.getString("phone", "");
			
			TextView info = (TextView) view.findViewById(R.id.my_agency_info);
			info.setText(title);
			
			TextView tel = (TextView) view.findViewById(R.id.my_agency_tel);
			tel.setText(phone);
			// OR-ing in the underline flag keeps the existing paint flags while marking the number
			// as tappable.
			tel.setPaintFlags(tel.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
			tel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					makeCall(phone, phone);
				}
			});
			
			TextView mail = (TextView) view.findViewById(R.id.my_agency_mail);
			mail.setText(email);
			mail.setPaintFlags(mail.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
			mail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendEmail(email, "", "");
				}
			});
			
			// With an agency saved, the search link is relabelled to offer picking a different
			// one.
			findAgency.setText(R.string.Find_new_agency);
			
			specify.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// When getByReference returns null the tap does nothing; otherwise the center
					// is passed as a serializable extra under "healthCenter" to the details
					// screen.
					HealthCenter c = dao.getByReference(settings.getString("id", ""));
					if (c != null) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("healthCenter", c);
						((Draveren)getActivity()).tabManager.navigateTo(AgencyDetailsFragment.class, "agency_details", bundle);
					}
				}
			});
		} else {
			// INVISIBLE, unlike GONE, keeps the container's space in the layout while hiding it.
			specifyContainer.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}	
}
