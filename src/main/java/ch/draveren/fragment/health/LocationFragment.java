/*
 * Shows a location on a map page loaded from app assets into a WebView, with a title taken from
 * the arguments. The page's JavaScript calls back into the fragment through an object registered
 * as "android". getObjectLocation returns the target place as JSON built from the arguments, and
 * getLatitude and getLongitude return the device position from getMostRecentLocation, or 0 when
 * there is none. A progress bar stays visible until the page finishes loading, then the web view
 * is shown.
 */
package ch.draveren.fragment.health;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for showing a location on a map
 * 
 * 
 */
public class LocationFragment extends BaseFragment {

	private static final String MAP_URL = "file:///android_asset/html/location.html"; 
	private WebView webView;
	private ProgressBar loading; 
	private TextView title; 

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 *      android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.location, container, false);
		
		//title 
		title = (TextView) view.findViewById(R.id.title);
		// Without arguments the title keeps whatever text the layout gives it.
		if (getArguments() != null) {
			title.setText(getArguments().getString("title"));
		}
		
		// location info (lat, lon) 
		getLocation();
		
		loading = (ProgressBar)view.findViewById(R.id.loading);
		webView = (WebView) view.findViewById(R.id.webView);
		
		// enable javascript 
		webView.getSettings().setJavaScriptEnabled(true);
		
		// fire event after loading website 
		webView.setWebViewClient(new WebViewClient() {

		    public void onPageFinished(WebView view, String url) {
		    	// Runs once the page has loaded, swapping the progress bar for the map.
		    	loading.setVisibility(View.GONE);
		    	webView.setVisibility(View.VISIBLE); 
		    }
		});
		
		// output to logcat
		webView.setWebChromeClient(new WebChromeClient() {
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			    // Page console output goes to logcat under the "MyApplication" tag, with the
			    // script's line and source.
			    Log.d("MyApplication", message + " -- From line "
			                         + lineNumber + " of "
			                         + sourceID);
			}
		});
		
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.loadUrl(MAP_URL);	
		         
		// Registered under the name "android", so page script calls these methods as
		// android.getObjectLocation(), android.getLatitude() and android.getLongitude().
		webView.addJavascriptInterface(new JavaScriptInterface(), "android");

		return view;
	}

	/**
	 * This class acts as the public interface exposed to JavaScript 
	 */
	private class JavaScriptInterface {

		/**
		 * Get location from what was passed into view 
		 */
		public String getObjectLocation() {
			// With no arguments this returns "{}". A non-null "address" wins over coordinates,
			// giving address and title; otherwise lat and lon are read with Bundle.getDouble,
			// which yields 0.0 for a missing key.
			JSONObject location = new JSONObject();
			try {
				if (getArguments() != null) {
					if (getArguments().getString("address") != null) {
						location.put("address", getArguments().getString("address"));
						location.put("title", getArguments().getString("title"));
					} else {
						location.put("lat", getArguments().getDouble("lat"));
						location.put("lon", getArguments().getDouble("lon"));
						location.put("title", getArguments().getString("title"));
					}
				}
			} catch (JSONException ex) {
				// JSONObject.put throws for NaN or infinite doubles; the object is still returned
				// with whatever keys were added before.
				ex.printStackTrace();
			}

			return location.toString();
		}

		/**
		 * Get the current latitude 
		 */
		public double getLatitude() {
			// Returns 0 when no recent location is available.
			return getMostRecentLocation() == null ? 0 : getMostRecentLocation().getLatitude();
		}

		/**
		 * Get the current longitude 
		 */
		public double getLongitude() {
			return getMostRecentLocation() == null ? 0 : getMostRecentLocation().getLongitude();
		}
	}
}
