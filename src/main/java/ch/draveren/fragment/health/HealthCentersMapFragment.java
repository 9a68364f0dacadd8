/*
 * Shows health centers as map markers or as a list inside one container, switched by two buttons
 * and filtered by a name search. The loader started in onActivityCreated hands the centers to
 * onLoadFinished, which stores them in healthCenters and draws the view that currentView names.
 * The search, both buttons and every click handler read that shared list. A chosen center opens a
 * details screen picked by its type. onCreateView must assign the container, buttons and search
 * field before the loader delivers, and onDestroyView drops the map so the next view builds a new
 * one.
 */
package ch.draveren.fragment.health;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.adapter.HealthCentersAdapter;
import ch.draveren.domain.HealthCenter;
import ch.draveren.fragment.service.AgencyDetailsFragment;
import ch.draveren.task.HealthCentersLoader;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthCentersMapFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<HealthCenter>> {
	
	private static final String MAP_URL = "file:///android_asset/html/map.html";
	
	/**
	 * Set only by changeView; the buttons, the search and onLoadFinished read it to choose between
	 * the list and the map.
	 */
	private HealthCentersView currentView;
	/**
	 * Fetched lazily in setupMap and reset to null in onDestroyView, because the map fragment
	 * behind it is removed together with the view.
	 */
	private GoogleMap googleMap;
	// empty until the loader delivers, so the list/map switch and the search show nothing before
	private List<HealthCenter> healthCenters = new ArrayList<HealthCenter>();
	private EditText searchCenters;
	private ProgressBar loading;
	private Button listBtn;
	private Button mapBtn;
	private RelativeLayout hcContainer;
	private RelativeLayout mapContainer;
	/**
	 * Holds only the markers that match the current search. setupMarkers rebuilds it on each call,
	 * and its entries decide the camera bounds.
	 */
	private ArrayList<Marker> markers;
	private ListView listView;
	/**
	 * Set only in onResume when the arguments ask for search focus; until then the key listener
	 * skips its first keyboard hide.
	 */
	private InputMethodManager inputMethodManager;
	
	/**
	 * WEB is the map view, where hcContainer holds mapContainer. LIST is the list view, where
	 * hcContainer holds listView.
	 */
	private enum HealthCentersView {
		WEB, LIST
	}
	
	@SuppressLint("NewApi") 
	private void setupMap(View view) {
		
		loading = (ProgressBar)view.findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
		
		// Google Maps
		if (googleMap == null) {
			googleMap = ((MapFragment) getActivity().getFragmentManager().
					findFragmentById(R.id.mapf)).getMap();
		}
		
		setupMarkers(searchCenters.getText().toString());

	}
	
	/**
	 * Rebuilds the markers from healthCenters for the given search text. Null shows every center,
	 * while other text keeps only case-insensitive name matches visible. Example: the search
	 * "clinic" keeps "North Clinic" visible and adds "City Hospital" hidden. The camera then
	 * frames the visible markers.
	 */
	private void setupMarkers(String search) {
		// Clearing both the map and the list first keeps markers from piling up across repeated
		// searches.
		googleMap.clear();
		markers.clear();
		
		if (search == null || search == "") {
			for (HealthCenter hc : healthCenters) {
				markers.add(googleMap.addMarker(new MarkerOptions()
					.position(new LatLng(hc.getAddress().getLatitude(),hc.getAddress().getLongitude()))
					.title(hc.getName())
					.visible(true)));
			}
		} else {
			Iterator<HealthCenter> it = healthCenters.iterator();
			while (it.hasNext()) {
				HealthCenter hc = it.next();
				if ((hc.getName().toLowerCase()).contains(search.toLowerCase())) {
					markers.add(googleMap.addMarker(new MarkerOptions()
						.position(new LatLng(hc.getAddress().getLatitude(),hc.getAddress().getLongitude()))
						.title(hc.getName())
						.visible(true)));
				} else {
					// hidden, and left out of the markers the camera frames
					googleMap.addMarker(new MarkerOptions()
						.position(new LatLng(hc.getAddress().getLatitude(),hc.getAddress().getLongitude()))
						.title(hc.getName())
						.visible(false));
				}
			}
		}
		
		// Returning null from getInfoWindow keeps the default window frame, and getInfoContents
		// fills it with the marker's title and its distance from the most recent location.
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(Marker marker) {				
				return null;
			}
			
			@Override
			public View getInfoContents(Marker marker) {
				View view = getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);
				TextView healthCenter = (TextView)view.findViewById(R.id.map_info_health_center);
				TextView distance = (TextView)view.findViewById(R.id.map_info_distance);
				healthCenter.setText(marker.getTitle());
				distance.setText(": " + getDistance(marker.getPosition().latitude, marker.getPosition().longitude));
				return view;
			}
		});
		
		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {				
				Bundle bundle = new Bundle();
				HealthCenter hc = null;
				
				// Markers carry only a title, so the center is found again by a case-insensitive
				// name match; with duplicate names the first one in healthCenters wins.
				for (int i = 0; i < healthCenters.size(); i++) {
					if (healthCenters.get(i).getName().equalsIgnoreCase(marker.getTitle())) {
						hc = healthCenters.get(i);
						break;
					}
				}
				
				bundle.putSerializable("healthCenter", hc);
				
				// Type 1 opens the health center details screen and every other type opens the
				// agency details screen, both with the center under the "healthCenter" key.
				if (hc.getType().equals(1)) {
					((Draveren)getActivity()).tabManager.navigateTo(
						HealthCenterDetailsFragment.class,
						"health_center_details",
						bundle);		
				} else {
					((Draveren)getActivity()).tabManager.navigateTo(
						AgencyDetailsFragment.class,
						"agency_details",
						bundle);
				}
			}
		});

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// With no markers to frame, these four fixed points become the bounds so the camera still
		// has an area to show.
		if (markers.size() > 0) {
			for (Marker m : markers) {
				builder.include(m.getPosition());
			}
		} else {
			builder.include(new LatLng(47.525849, 7.617594));
			builder.include(new LatLng(45.975758, 7.747241));
			builder.include(new LatLng(47.034895, 9.436432));
			builder.include(new LatLng(46.463432, 6.205711));
		}
		
		LatLngBounds bounds = builder.build();
		    // The padding is in pixels between the bounds and the map edges, so markers at the
		    // border stay fully visible.
		    int padding = 15;
		    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
		googleMap.animateCamera(cu);
	}

	/**
	 * Builds the list adapter from either all centers or the case-insensitive name matches,
	 * together with the most recent location. Row clicks use the same type-based navigation as the
	 * map.
	 */
	private void setupListView(String search) {
		ListView healthCentersListView = (ListView)getView().findViewById(R.id.healthCentersListView);
		
		if (search != null && search != "") {
			// The filtered list is final so the click handler can index it. A row's position
			// counts in the filtered order, not in healthCenters.
			final List<HealthCenter> healthCentersToShow = new ArrayList<HealthCenter>();
			Iterator<HealthCenter> it = healthCenters.iterator();
			while (it.hasNext()) {
				HealthCenter hc = it.next();
				if ((hc.getName().toLowerCase()).contains(search.toLowerCase())) {
					healthCentersToShow.add(hc);					
				}
			}
			
			HealthCentersAdapter adapter = new HealthCentersAdapter(getActivity(), healthCentersToShow, R.layout.list_row_hc, getMostRecentLocation());
			healthCentersListView.setAdapter(adapter);
			healthCentersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Bundle bundle = new Bundle();
					HealthCenter hc = healthCentersToShow.get(position);
					bundle.putSerializable("healthCenter", hc);
					if (hc.getType().equals(1)) {
						((Draveren)getActivity()).tabManager.navigateTo(
							HealthCenterDetailsFragment.class,
							"health_center_details",
							bundle);		
					} else {
						((Draveren)getActivity()).tabManager.navigateTo(
							AgencyDetailsFragment.class,
							"agency_details",
							bundle);
					}
				}
			});
		} else {
			// With no search, row positions line up with healthCenters directly.
			HealthCentersAdapter adapter = new HealthCentersAdapter(getActivity(), healthCenters, R.layout.list_row_hc, getMostRecentLocation());
			healthCentersListView.setAdapter(adapter);
			healthCentersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Bundle bundle = new Bundle();
					HealthCenter hc = healthCenters.get(position);
					bundle.putSerializable("healthCenter", hc);
					if (hc.getType().equals(1)) {
						((Draveren)getActivity()).tabManager.navigateTo(
							HealthCenterDetailsFragment.class,
							"health_center_details",
							bundle);		
					} else {
						((Draveren)getActivity()).tabManager.navigateTo(
							AgencyDetailsFragment.class,
							"agency_details",
							bundle);
					}
				}
			});
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If a loader with id 0 already exists it is reused rather than created anew.
		// onCreateLoader reads getArguments, not the bundle passed here.
		getLoaderManager().initLoader(0, savedInstanceState, this);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view 	= inflater.inflate(R.layout.health_centers_map, container, false);
		
		// The markers list is kept on the fragment instance, so it outlives a recreated view. The
		// map container goes with its view (see onDestroyView).
		if (markers == null) {
			markers = new ArrayList<Marker>();
		}
		
		getLocation();
		
		hcContainer = (RelativeLayout)view.findViewById(R.id.hc_container);
		
		// the map container is inflated once per view and reused by the list/map switch
		if (mapContainer == null) {
			// The support library's factory takes every <fragment> tag for a support fragment. The
			// activity as Factory2 hands the framework MapFragment to the activity's fragment manager.
			LayoutInflater mapInflater = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(getActivity());
			mapInflater.setFactory2(getActivity());
			mapContainer 						= (RelativeLayout)mapInflater.inflate(R.layout.map, null);
		}
		
		// A new list view is inflated for each fragment view, unlike the map container, and
		// changeView attaches it later.
		listView = (ListView)inflater.inflate(R.layout.list, hcContainer, false);
		
		listBtn = (Button)view.findViewById(R.id.listBtn);
		listBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only when the map is showing, so tapping the active button does nothing.
				if (currentView.equals(HealthCentersView.WEB)) {
					changeView(HealthCentersView.LIST);
					setupListView(searchCenters.getText().toString());
				}
			}
		});
		
		mapBtn = (Button)view.findViewById(R.id.mapBtn);
		mapBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching to the map reruns setupMap with the current search text, so the
				// markers match the filter typed while the list was showing.
				if (currentView.equals(HealthCentersView.LIST)) {
					changeView(HealthCentersView.WEB);
					setupMap(hcContainer);
				}
			}
		});
		
		// The arguments must hold a "type" string: "list" opens the list and any other value opens
		// the map. changeView needs the buttons, the container, listView and mapContainer, all
		// assigned above.
		if (getArguments().getString("type").equals("list")) {
			changeView(HealthCentersView.LIST);
		} else {
			changeView(HealthCentersView.WEB);
		}
	
		// This must be assigned before the loader finishes, because setupMap reads the search
		// text.
		searchCenters = (EditText)view.findViewById(R.id.searchCenter);
		
		// More than one entry in "hcType" switches the hint to the agency search text.
		if (getArguments().getIntArray("hcType") != null && getArguments().getIntArray("hcType").length > 1) {
			searchCenters.setHint(R.string.Find_agency);
		}
		
		searchCenters.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Every key-down hides the keyboard once inputMethodManager exists. Enter or D-pad
				// center also runs the search and consumes the key, while other keys return false
				// so the field still receives them.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (inputMethodManager != null) {
						inputMethodManager.hideSoftInputFromWindow(searchCenters.getWindowToken(), 0);
					}

					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						InputMethodManager imm = (InputMethodManager)((Draveren)getActivity()).getSystemService(Draveren.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchCenters.getWindowToken(), 0);
						
						search(searchCenters.getText().toString());
						
						return true;
					default: 
						break;
					}
				}

				return false;
			}
			
		});
		
		return view;
	}
	
	/**
	 * Empty text becomes null, which both setup methods take as showing everything. Only the view
	 * currently showing is refreshed; the other picks up the text through the button handlers when
	 * it is switched to.
	 */
	private void search(String search) {
		if ((search.length() >  0)) {
			if (currentView.equals(HealthCentersView.LIST)) {
				setupListView(search);
			} else {
				setupMarkers(search);
			}
		} else {
			if (currentView.equals(HealthCentersView.LIST)) {
				setupListView(null);
			} else {
				setupMarkers(null);
			}			
		}
	}

	/**
	 * Keeps exactly one child in hcContainer, and the button backgrounds mark which side is
	 * active.
	 */
	private void changeView(final HealthCentersView type) {
		hcContainer.removeAllViews();
		if (type.equals(HealthCentersView.LIST)) {
			hcContainer.addView(listView);
			listBtn.setBackgroundResource(R.drawable.left_active);
			mapBtn.setBackgroundResource(R.drawable.right);
			currentView = HealthCentersView.LIST;
		} else {
			hcContainer.addView(mapContainer);
			listBtn.setBackgroundResource(R.drawable.left);
			mapBtn.setBackgroundResource(R.drawable.right_active);
			currentView = HealthCentersView.WEB;
		}
	}

	@Override
	public Loader<List<HealthCenter>> onCreateLoader(int arg0, Bundle arg1) {
		// The loader gets the application context rather than the activity, plus the fragment's
		// arguments and fragment manager.
		return new HealthCentersLoader(getActivity().getApplicationContext(), getArguments(), getFragmentManager());
	}

	@Override
	public void onLoadFinished(Loader<List<HealthCenter>> loader,
			List<HealthCenter> data) {
		Resources res = getResources();
		
		// With no data, only the dialog is shown and healthCenters is left as it is. Closing the
		// dialog leaves the screen.
		if (data.size() == 0) {
			new AlertDialog.Builder((Draveren)getActivity())
			.setTitle(res.getString(R.string.app_name))
			.setMessage(res.getString(R.string.no_data))
			.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						DialogInterface dialog,
						int which) {
					((Draveren)getActivity()).tabManager.goBack();
				}
			}).show();
			
		} else {
			// The "getLocation" preference defaults to true when unset. When it is false a toast
			// says location is off, but the centers are still drawn.
			boolean getLocation =
					PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("getLocation", true);
			
			if (!getLocation) {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.gps_disabled), Toast.LENGTH_LONG);
				toast.show();
			}
			
			healthCenters = data;
			
			// Only the view that is showing is drawn; the other is built later when its button is
			// pressed.
			if (currentView.equals(HealthCentersView.LIST)) {
				setupListView(null);
			} else {
				setupMap(hcContainer);
			}			
		}		
	}

	@Override
	public void onLoaderReset(Loader<List<HealthCenter>> loader) {}
	
	/**
	 * Exposes healthCenters and the most recent location through plain getters, and opens details
	 * by center id.
	 */
	private class JavaScriptInterface {
		Activity activity;
		
		JavaScriptInterface(Activity activity) {
			this.activity = activity;
		}
		
		public String getHealthCenters() {
			// Each center becomes an object with lat, lon, name, id and a localized distance
			// label. A JSONException stops adding the remaining centers, but the array built so
			// far is still returned.
			JSONArray result = new JSONArray();
			
			try {
				for (HealthCenter item : healthCenters) {
					JSONObject hc = new JSONObject();
					hc.put("lat", item.getAddress().getLatitude());
					hc.put("lon", item.getAddress().getLongitude());
					hc.put("name", item.getName());
					hc.put("id", item.getId());
					hc.put("distance", getResources().getString(R.string.Distance) + ": " + getDistance(item.getAddress().getLatitude(), item.getAddress().getLongitude()));
					result.put(hc);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result.toString();
		}
		
		public double getLatitude() {
			// Both coordinate getters return 0 when no location is known.
			return getMostRecentLocation() == null ? 0 : getMostRecentLocation().getLatitude();
		}
		
		public double getLongitude() {
			return getMostRecentLocation() == null ? 0 : getMostRecentLocation().getLongitude();
		}
		
		/**
		 * Only the first center with a matching id is opened. Navigation is posted through
		 * runOnUiThread, so it runs on the UI thread whatever thread calls this.
		 */
		public void openDetails(String id) {
			
			final Bundle bundle = new Bundle();
				
			for (HealthCenter hc : healthCenters) {
				if (hc.getId().equals(id)) {
					bundle.putSerializable("healthCenter", hc);
					if (hc.getType().equals(1)) {
						activity.runOnUiThread(new Runnable() {
							
							public void run() {
								((Draveren)activity).tabManager.navigateTo(
										HealthCenterDetailsFragment.class,
										"health_center_details",
										bundle);									
							}
						});

					} else {
						
						activity.runOnUiThread(new Runnable() {
							
							public void run() {
								((Draveren)activity).tabManager.navigateTo(
										AgencyDetailsFragment.class,
										"agency_details",
										bundle);								
							}
						});
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Great-circle distance from the most recent location by the haversine formula, formatted with
	 * two decimals and " Km", or "-" when there is no location. Example: a point 1 degree due
	 * north gives dLat 0.017453 rad, a 0.00007615 and c 0.017453, so d is 111.19 and the result is
	 * "111.19 Km".
	 */
	private String getDistance(Double lat2, Double lon2) {
		
		if (getMostRecentLocation() == null) {
			return "-";
		} else {
		
			// Radius of the earth in km
			double R = 6371;
			double dLat = radians(lat2 - getMostRecentLocation().getLatitude());
			double dLon = radians(lon2 - getMostRecentLocation().getLongitude());
			
			double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.sin(dLon/2) * 
					Math.sin(dLon/2) * Math.cos(radians(getMostRecentLocation().getLatitude())) * Math.cos(radians(lat2));
			
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
			double d = R * c;
			
			return String.format("%1$.2f", d) + " Km";
		}
	}
	
	private double radians(double x) {
	    return x * Math.PI / 180;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs only when the arguments carry "requestFocusSearch". Focus then goes to the search
		// field, the keyboard opens, and inputMethodManager is stored for the key listener.
		if (getArguments() != null && getArguments().getBoolean("requestFocusSearch")) {
			searchCenters.setFocusableInTouchMode(true);
			searchCenters.requestFocus();
			inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(searchCenters, InputMethodManager.SHOW_IMPLICIT);
		}
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onDestroyView() {
		// remove the Google Maps fragment
		FragmentManager fm = getActivity().getFragmentManager();
		// The commit runs asynchronously, after the view is gone. It may come after the activity
		// saved its state (a rotation destroys the activity), and the removed map keeps no state.
		FragmentTransaction ft = fm.beginTransaction();
		Fragment mapFragment = fm.findFragmentById(R.id.mapf);

		if (mapFragment != null) {
			ft.remove(mapFragment);
			ft.commitAllowingStateLoss();
		}
		// The container still sits in the old view and its map is removed, so the next view
		// inflates a new map and looks it up again.
		mapContainer = null;
		googleMap = null;
		
		super.onDestroyView();
	}
}
