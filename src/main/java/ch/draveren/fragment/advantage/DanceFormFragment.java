/*
 * Builds a dance-instructor search form, fills its canton and school spinners in the background,
 * and turns the entered criteria into a search URL for DanceListFragment. onCreateView starts
 * CantonsLoader and SchoolLoader. Their doInBackground calls getCantons or getSchools, each of
 * which reads a month-named XML file from Draveren.fileCache, downloading it first if needed.
 * Their onPostExecute puts "-" at index 0 and sets the spinner adapter. The search button calls
 * getQueryString, which reads both text fields and the spinner positions, then passes the URL
 * under "query" to the tab manager; cantonsList and schoolList are shared by the loaders and
 * getQueryString.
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
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DanceFormFragment extends BaseFragment {

    private EditText danceInstructorsEditText;
    private EditText postCodeEditText;
    private Spinner canton;
    private Spinner school;

    /**
     * Set by the loaders' onPostExecute with "-" at index 0. Each list stays null until then, but
     * getQueryString only reads it when its spinner position is above 0, which needs an adapter.
     */
    private List<String> cantonsList;
    private List<String> schoolList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dance_form, container, false);

        canton = (Spinner) view.findViewById(R.id.canton);
        school = (Spinner) view.findViewById(R.id.danceSchool);

        // Both loaders run off the main thread and may finish in either order. Each touches only
        // its own spinner and list, so the order does not matter.
        new CantonsLoader().execute();
        new SchoolLoader().execute();

        danceInstructorsEditText = (EditText) view.findViewById(R.id.danceInstructorsEditText);
        postCodeEditText = (EditText) view.findViewById(R.id.postCodeEditText);

        Button searchBtn = (Button) view.findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The URL is built at click time, so it reflects the latest text and spinner
                    // choices.
                    String query = getQueryString();
                    Log.d("DRAVEREN", query);
                    Bundle b = new Bundle();
                    b.putString("query", query);
                    ((Draveren) getActivity()).tabManager.navigateTo(DanceListFragment.class, "dance_list", b);
                } catch (UnsupportedEncodingException e) {
                    // On failure the trace is printed and the form stays open without navigating.
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * Returns canton names from this month's cache file, downloading and caching the file first if
     * it is missing. Any failure is logged, drops the cache file so the next load downloads it
     * again, and yields an empty list, so the spinner then offers just "-".
     */
    private List<String> getCantons() {
        List<String> result = new ArrayList<String>();
        // The cached file name changes with the month, so the list is downloaded again each month
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, so in March month is 2 and the file is
        // cantons_dance_2.xml. The same month a year later reuses that file.
        String fileName = "cantons_dance_" + month + ".xml";
        try {
            // A cached file for this month is parsed directly, with no network access.
            if (Draveren.fileCache.fileExists(fileName)) {
                InputStream is = new FileInputStream(Draveren.fileCache.getFile(fileName));
                result = parseCantons(is);
                is.close();
            } else {
                Resources res = getResources();
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(res.getString(R.string.dance_cantons)).openConnection();
                try {
                    InputStream input = new BufferedInputStream((httpURLConnection.getInputStream()));
                    // The download is saved to the cache first and then reread from the cached
                    // file, not parsed from the network stream.
                    Draveren.fileCache.saveStreamToFile(input, fileName);

                    InputStream is = new FileInputStream(Draveren.fileCache.getFile(fileName));
                    result = parseCantons(is);
                    is.close();
                } finally {
                    // Runs whether or not saving or parsing threw, so the connection is closed
                    // before the outer catch runs.
                    httpURLConnection.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partly written or unparsable file so the next call does not find it cached
            // and tries the download again.
            Draveren.fileCache.getFile(fileName).delete();
        }
        return result;
    }

    /**
     * Scans the whole document with a pull parser and collects the name attribute of every kanton
     * start tag at any depth, in document order. Namespace processing is off, so the tag is
     * matched by its literal name.
     */
    private List<String> parseCantons(InputStream is) throws XmlPullParserException, IOException {
        List<String> result = new ArrayList<String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(is, "UTF-8");

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("kanton")) {
                result.add(parser.getAttributeValue(null, "name"));
            }
            eventType = parser.next();
        }
        return result;
    }

    /**
     * Same cache-or-download flow as getCantons, using the dance_schools resource and
     * schools_<month>.xml. Any failure prints the trace, deletes that file and returns an empty
     * list.
     */
    private List<String> getSchools() {
        List<String> result = new ArrayList<String>();
        // The cached file name changes with the month, so the list is downloaded again each month
        int month = Calendar.getInstance().get(Calendar.MONTH);
        String fileName = "schools_" + month + ".xml";
        try {
            if (Draveren.fileCache.fileExists(fileName)) {
                InputStream is = new FileInputStream(Draveren.fileCache.getFile(fileName));
                result = parseSchools(is);
                is.close();
            } else {
                Resources res = getResources();
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(res.getString(R.string.dance_schools)).openConnection();
                try {
                    InputStream input = new BufferedInputStream((httpURLConnection.getInputStream()));
                    Draveren.fileCache.saveStreamToFile(input, fileName);

                    InputStream is = new FileInputStream(Draveren.fileCache.getFile(fileName));
                    result = parseSchools(is);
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

    /**
     * Like parseCantons, but collects the name attribute of each tanzschule start tag.
     */
    private List<String> parseSchools(InputStream is) throws XmlPullParserException, IOException {
        List<String> result = new ArrayList<String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(is, "UTF-8");

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("tanzschule")) {
                result.add(parser.getAttributeValue(null, "name"));
            }
            eventType = parser.next();
        }
        return result;
    }

    /**
     * Builds the URL from the host resource plus tanzlehrer_search.php?, adding only the criteria
     * that are filled. For example, instructor text "Anna" with the canton at position 2 gives
     * ...?tanzlehrer=Anna&kanton= followed by the encoded cantonsList.get(2). With nothing filled,
     * the URL ends in "?".
     */
    private String getQueryString() throws UnsupportedEncodingException {

        Resources res = getResources();
        String url = res.getString(R.string.swissclick_host) + "tanzlehrer_search.php?";

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        if (danceInstructorsEditText.getText().length() > 0) {
            params.add(new BasicNameValuePair("tanzlehrer", danceInstructorsEditText.getText().toString()));
        }
        if (postCodeEditText.getText().length() > 0) {
            params.add(new BasicNameValuePair("plz_or_ort", postCodeEditText.getText().toString()));
        }
        // Position 0 is the "-" entry meaning no filter, and -1 means the spinner has no adapter
        // yet, so both are skipped.
        if (canton.getSelectedItemPosition() > 0) {
            params.add(new BasicNameValuePair("kanton", cantonsList.get(canton.getSelectedItemPosition())));
        }
        if (school.getSelectedItemPosition() > 0) {
            params.add(new BasicNameValuePair("tanzschule", schoolList.get(school.getSelectedItemPosition())));
        }

        // Joins the pairs with & and form-encodes each name and value as UTF-8, so a space becomes
        // +.
        String query = URLEncodedUtils.format(params, "utf-8");

        return url + query;
    }

    private class SchoolLoader extends AsyncTask<Void, Void, List<String>> {
        protected List<String> doInBackground(Void... urls) {
            return getSchools();
        }

        protected void onPostExecute(List<String> result) {
            // The fragment may have been detached while loading. Without an activity there is no
            // context for the adapter, so the result is dropped.
            if (getActivity() == null)
                return;
            schoolList = result;
            // Prepending "-" keeps spinner positions equal to list indices, which getQueryString
            // relies on. An empty result leaves only "-".
            schoolList.add(0, "-");
            String[] schools = schoolList.toArray(new String[schoolList.size()]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, schools);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            school.setAdapter(adapter);
        }
    }

    private class CantonsLoader extends AsyncTask<Void, Void, List<String>> {
        protected List<String> doInBackground(Void... urls) {
            return getCantons();
        }

        protected void onPostExecute(List<String> result) {
            if (getActivity() == null)
                return;
            cantonsList = result;
            // Same "-" placeholder at index 0 as the school list, so position 0 means no canton
            // filter.
            cantonsList.add(0, "-");
            String[] cantons = cantonsList.toArray(new String[cantonsList.size()]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, cantons);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            canton.setAdapter(adapter);
        }
    }
}
