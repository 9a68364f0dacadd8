/*
 * Builds the therapist search form and turns its inputs into a search URL for the results list.
 * onCreateView starts two background loaders that fill the canton and method spinners from XML,
 * read from a cache file named after the current month, or first downloaded into it. Each loader
 * stores its parsed data in a field (cantonsList, methodsMap) that getQueryString later reads to
 * map the spinner selections back to request values. Pressing search builds the query and hands it
 * to TherapistsListFragment as the "query" argument.
 */
package ch.draveren.fragment.advantage;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TherapistsFormFragment extends BaseFragment {

	private Spinner canton;
	private Spinner method;
	private List<String> cantonsList;
	private Map<Integer, String> methodsMap;
	private EditText surnameEditText, firstNameEditText, postCodeEditText;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.therapists_form, container, false);

		canton = (Spinner) view.findViewById(R.id.canton);
		method = (Spinner) view.findViewById(R.id.method);

		// Both loaders run off the UI thread, so the spinners stay without adapters until their
		// loader's onPostExecute runs.
		new CantonsLoader().execute();
		new MethodsLoader().execute();

		surnameEditText = (EditText) view.findViewById(R.id.surnameEditText);
		firstNameEditText = (EditText) view.findViewById(R.id.firstNameEditText);
		postCodeEditText = (EditText) view.findViewById(R.id.postCodeEditText);

		// Find button
		Button searchBtn = (Button) view.findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try {

					// If the user searches before a loader finishes, that spinner has no adapter,
					// its selected position is not above zero, and its filter is simply left out.
					String query = getQueryString();

					Log.d("DRAVEREN", query);

					Bundle b = new Bundle();
					// TherapistsListFragment reads this same "query" key from its arguments when
					// it creates its loader.
					b.putString("query", query);

					((Draveren) getActivity()).tabManager.navigateTo(
							TherapistsListFragment.class, "therapists_list", b);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		});

		return view;

	}

	private List<String> getCantons() {

		List<String> result = new ArrayList<String>();

		// Calendar.MONTH is zero-based, so in March the cache file is "cantons_2.xml"; a new month
		// means a new file name and a fresh download.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		String fileName = "cantons_" + month + ".xml";

		try {

			if (Draveren.fileCache.fileExists(fileName)) {

				InputStream is = new FileInputStream(Draveren.fileCache
						.getFile(fileName));
				result = parseCantons(is);
				is.close();

			} else {

				Resources res = getResources();
				URL url = new URL(res.getString(R.string.therapie_cantons));
				HttpURLConnection httpURLConnection = (HttpURLConnection) url
						.openConnection();

				try {

					InputStream input = new BufferedInputStream(
							httpURLConnection.getInputStream());

					// The response is written to the cache first and then parsed from that file,
					// so the network and cache paths share one parse step.
					Draveren.fileCache.saveStreamToFile(input, fileName);

					InputStream is = new FileInputStream(Draveren.fileCache
							.getFile(fileName));
					result = parseCantons(is);
					is.close();

				} finally {

					httpURLConnection.disconnect();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure deletes the cache file so a partial or unreadable download is fetched
			// again next time; the list returned is then empty or whatever was parsed before the
			// failure.
			Draveren.fileCache.getFile(fileName).delete();
		}

		return result;
	}

	private List<String> parseCantons(InputStream is)
			throws XmlPullParserException, IOException {

		List<String> result = new ArrayList<String>();

		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(is, "UTF-8");

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.START_TAG) {

				// Each "kanton" start tag adds its "name" attribute, keeping document order, which
				// becomes the spinner order.
				if (parser.getName().equals("kanton"))
					result.add(parser.getAttributeValue(null, "name"));

			}

			eventType = parser.next();
		}

		return result;
	}

	private Map<Integer, String> getMethods() {

		Map<Integer, String> result = new HashMap<Integer, String>();

		// Same monthly cache scheme as getCantons, with a "methods_" file prefix.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		String fileName = "methods_" + month + ".xml";

		try {

			if (Draveren.fileCache.fileExists(fileName)) {

				InputStream is = new FileInputStream(Draveren.fileCache
						.getFile(fileName));
				result = parseMethods(is);
				is.close();

			} else {

				Resources res = getResources();
				URL url = new URL(res.getString(R.string.therapie_methods));
				HttpURLConnection httpURLConnection = (HttpURLConnection) url
						.openConnection();

				try {

					InputStream input = new BufferedInputStream(
							httpURLConnection.getInputStream());

					Draveren.fileCache.saveStreamToFile(input, fileName);

					InputStream is = new FileInputStream(Draveren.fileCache
							.getFile(fileName));
					result = parseMethods(is);
					is.close();

				} finally {

					httpURLConnection.disconnect();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			Draveren.fileCache.getFile(fileName).delete();
		}

		return result;
	}

	private Map<Integer, String> parseMethods(InputStream is)
			throws XmlPullParserException, IOException {

		Map<Integer, String> result = new HashMap<Integer, String>();

		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(is, "UTF-8");

		int eventType = parser.getEventType();
		// Holds the id of the most recent "methode" tag, so each later "name" tag is filed under
		// the method that encloses it.
		Integer id = 0;
		String currentLang = Draveren.getLang();

		while (eventType != XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.START_TAG) {

				if (parser.getName().equals("methode"))
					id = Integer.parseInt(parser.getAttributeValue(null, "id"));

				// Only names whose "lang" matches the app language are kept; other translations of
				// the same method are skipped.
				if (parser.getName().equals("name")
						&& parser.getAttributeValue(null, "lang").equals(
								currentLang)) {

					// Advances to the tag's content and stores it only if it is text; a repeated
					// id replaces the earlier name.
					if (parser.next() == XmlPullParser.TEXT)
						result.put(id, parser.getText());

				}

			}

			eventType = parser.next();
		}

		return result;
	}

	private String getQueryString() throws UnsupportedEncodingException {

		Resources res = getResources();
		String url = res.getString(R.string.swissclick_host)
				+ "therapeuten_search.php?";

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		// Only non-empty fields become parameters, so an empty form yields just the base URL
		// ending in "?".
		if (surnameEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("name", surnameEditText.getText()
					.toString()));

		if (firstNameEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("vorname", firstNameEditText
					.getText().toString()));

		if (postCodeEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("plz_or_ort", postCodeEditText
					.getText().toString()));

		// Position 0 is the "-" placeholder, and CantonsLoader inserts that same "-" at index 0 of
		// cantonsList, so the spinner position indexes the list directly.
		if (canton.getSelectedItemPosition() > 0)
			params.add(new BasicNameValuePair("kanton", this.cantonsList
					.get(canton.getSelectedItemPosition())));

		if (method.getSelectedItemPosition() > 0) {

			String methodName = method.getSelectedItem().toString();

			// The spinner shows only names, so the method id is found by searching the map for the
			// first entry whose name equals the selection.
			for (Integer key : methodsMap.keySet()) {

				if (methodsMap.get(key).equals(methodName)) {
					params.add(new BasicNameValuePair("method", "" + key));
					break;
				}

			}

		}

		// Pairs are joined with "&" and UTF-8 encoded, so a surname of "Müller" becomes
		// "name=M%C3%BCller".
		String query = URLEncodedUtils.format(params, "utf-8");
		return url + query;

	}

	private class MethodsLoader extends
			AsyncTask<Void, Void, Map<Integer, String>> {

		@Override
		protected Map<Integer, String> doInBackground(Void... params) {
			return getMethods();
		}

		@Override
		protected void onPostExecute(Map<Integer, String> result) {

			// The fragment may have been detached while loading; with no activity there is no
			// context for the adapter, so the result is dropped.
			if (getActivity() == null)
				return;
			methodsMap = result;
			// Shares the id-to-name map through a static field on Draveren.
			Draveren.methods = methodsMap;
			Collection<String> methodNames = methodsMap.values();
			// One extra slot holds the "-" placeholder at index 0; the names follow in the
			// HashMap's iteration order, not by id.
			String[] methods = new String[methodNames.size() + 1];
			methods[0] = "-";
			int i = 1;

			for (String s : methodNames) {
				methods[i] = s;
				i++;
			}

			ArrayAdapter<String> methodAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item, methods);
			methodAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			method.setAdapter(methodAdapter);

		}

	}

	private class CantonsLoader extends AsyncTask<Void, Void, List<String>> {

		@Override
		protected List<String> doInBackground(Void... params) {
			return getCantons();
		}

		@Override
		protected void onPostExecute(List<String> result) {

			if (getActivity() == null)
				return;
			cantonsList = result;
			// Inserting "-" here keeps list indexes equal to spinner positions for getQueryString.
			cantonsList.add(0, "-");
			String[] cantons = cantonsList.toArray(new String[cantonsList
					.size()]);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item, cantons);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			canton.setAdapter(adapter);

		}

	}

}
