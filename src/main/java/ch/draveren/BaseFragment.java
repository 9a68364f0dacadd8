/*
 * Base fragment that gives screens shared helpers: alert dialogs, list rows and dividers, intents
 * for calling, email, sharing and tweeting, plus location tracking and screen-view analytics. The
 * location parts work as a cycle. getLocation registers this fragment as the listener and seeds
 * mostRecentLocation. onLocationChanged then keeps that field current, and onDestroyView
 * unregisters the listener. onStart reports a screen view named by a string resource that must
 * share the subclass's simple name.
 */
package ch.draveren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;

import java.io.File;

public class BaseFragment extends Fragment implements LocationListener {
	/**
	 * Last known fix. It is seeded by getLocation, replaced by each onLocationChanged and cleared
	 * only when the preference is off. It stays null if no provider matched or no earlier fix
	 * existed.
	 */
	private Location mostRecentLocation;
	
	public BaseFragment() {
		super();
	}
	
	public Location getMostRecentLocation() {
		return mostRecentLocation;
	}

	/**
	 * Same dialog, using the default Call and Cancel labels.
	 */
	protected void makeCall(final String telNum, String title) {
		makeCall(telNum, title, R.string.Call2, R.string.Cancel);
	}

	/**
	 * The call starts only from the positive button; the negative button has a null listener, so
	 * it just dismisses. For example, telNum "123" gives "tel:123".
	 */
	protected void makeCall(final String telNum, String title, int positiveText, int negativeText) {
		final String number = "tel:" + telNum;

		new AlertDialog.Builder(getActivity()).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
				startActivity(callIntent);
			}
		}).setNegativeButton(negativeText, null).show();
	}
	
	protected void showOfflineDialog() {
		new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.app_name)).setMessage(getResources().getString(R.string.no_internet_connection)).setIcon(android.R.drawable.ic_dialog_alert).setNeutralButton(R.string.OK, null).show();
	}

	protected View getListItemView(ViewGroup parent, String label, Drawable img, View.OnClickListener listener) {
		// Inflated with attachToRoot false, so the caller must add the row to parent itself.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.list_row2, parent, false);
		TextView title = (TextView) v.findViewById(R.id.title);
		ImageView thumb_image = (ImageView) v.findViewById(R.id.list_image);
		thumb_image.setImageDrawable(img);
		title.setText(label);
		v.setOnClickListener(listener);
		return v;
	}
	
	protected View getListItemView(ViewGroup parent, String label, View.OnClickListener listener) {
		// Text-only row from list_row3, without an image.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.list_row3, parent, false);
		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(label);
		v.setOnClickListener(listener);
		return v;
	}
	
	protected View getLine() {
		Resources res = getResources();
		View line = new View(getActivity());
		line.setBackgroundColor(res.getColor(R.color.list_item_delimiter));
		// Converts 1dp to pixels; at a density of 2.0 the line is 2 px high.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height);
		line.setLayoutParams(params);
		return line;
	}
	
	protected void getLocation() {
		// Check preferences if user wants to set his location
		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults to true, so location is requested unless the user has turned the setting off.
		boolean getLocation = sharedPreference.getBoolean("getLocation", true);
		if(getLocation) {
			Log.d("DRAVEREN", "get location");
			
			LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
			if(locationManager != null) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				// With enabledOnly true, only an enabled provider or null comes back.
				String provider = locationManager.getBestProvider(criteria, true);
				if(provider != null && locationManager.isProviderEnabled(provider)) {
					// A minimum time of 1 ms and a distance of 0 ask for every update the provider
					// delivers. This fragment is the listener until onDestroyView removes it.
					locationManager.requestLocationUpdates(provider, 1, 0, this);
					// Seeds the field so getMostRecentLocation has a value before the first update
					// arrives; this can still be null.
					mostRecentLocation = locationManager.getLastKnownLocation(provider);
				}
			}
		}
		else {
			// Cleared so an old fix is not handed out once the user has turned location off.
			mostRecentLocation = null;
		}
	}

	protected void sendEmail(String to, String title, String text, File... imageFile) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The rfc822 type narrows the chooser to mail apps. It is swapped for image/jpeg when a
		// file is attached.
		emailIntent.setType("message/rfc822");
		if (to != null && to.length() > 0) {
			String[] toArray = { to };
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toArray);
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		// Only the first of the varargs files is attached; any others are ignored.
		if (imageFile.length > 0 && imageFile[0] != null) {
			emailIntent.setType("image/jpeg");
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile[0]));
		}
		// text is treated as HTML and sent as styled text.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text));
		startActivity(Intent.createChooser(emailIntent, "Choose Email"));
	}

	protected void share(String content) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
		startActivity(Intent.createChooser(shareIntent, "Share..."));
	}

	protected void tweet(String content, String url) {
		// content and url are joined into the query exactly as given.
		String tweetUrl = "https://twitter.com/intent/tweet?text=" + content + "&url=" + url;

		Uri uri = Uri.parse(tweetUrl);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	@Override
	public void onLocationChanged(Location location) {
		mostRecentLocation = location;
	}

	/**
	 * Empty bodies are needed only to satisfy LocationListener.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Ends the updates getLocation asked for. Callers ask in onCreateView, so a new view asks again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		if(locationManager != null)
			locationManager.removeUpdates(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// For a subclass named HomeFragment, this reads R.string.HomeFragment and sends that text
		// as the view name.
		String className = this.getClass().getSimpleName();
		Resources r = getResources();
		try {
			Class<R.string> res = R.string.class;
			// getInt(null) works because resource ids are static fields. A missing field throws,
			// which the catch below turns into a log entry.
			int stringId = res.getField(className).getInt(null);
			EasyTracker.getTracker().trackView(r.getString(stringId));

			// Forces queued hits to be sent now rather than on the next scheduled dispatch.
			GAServiceManager.getInstance().dispatch();
		} catch (Exception e) {
			Log.e("DRAVEREN", "Failure to track view: " + className, e);
		}
	}
}
