/*
 * Collects a name and a postcode-or-place for a fitness-centre search. It builds a search URL from
 * them and opens FitnessCentersListFragment with that URL as the "query" argument.
 */
package ch.draveren.fragment.advantage;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class FitnessCentersFormFragment extends BaseFragment {

    private EditText surnameEditText;
    private EditText postCodeEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fitness_centers_form, container, false);

        surnameEditText = (EditText) view.findViewById(R.id.surnameEditText);
        postCodeEditText = (EditText) view.findViewById(R.id.postCodeEditText);

        // The URL is built at click time from the current field contents. If building it throws,
        // the trace is printed and no navigation happens.
        Button searchBtn = (Button) view.findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String query = getQueryString();
                    Log.d("DRAVEREN", query);
                    Bundle b = new Bundle();
                    b.putString("query", query);
                    ((Draveren) getActivity()).tabManager.navigateTo(FitnessCentersListFragment.class, "fitness_centers_list", b);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * Appends only the non-empty fields as form-encoded UTF-8 pairs to the host resource plus
     * fitnesscenter_search.php?. For example, name "Sport Halle" and postcode 8000 give
     * ...?name=Sport+Halle&plz_or_ort=8000. With both fields empty, the URL ends at "?", a search
     * with no criteria.
     */
    private String getQueryString() throws UnsupportedEncodingException {

        Resources res = getResources();
        String url = res.getString(R.string.swissclick_host) + "fitnesscenter_search.php?";

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // An empty field adds no parameter at all, rather than an empty value.
        if(surnameEditText.getText().length() > 0) {
            params.add(new BasicNameValuePair("name", surnameEditText.getText().toString()));
        }
        if(postCodeEditText.getText().length() > 0) {
            params.add(new BasicNameValuePair("plz_or_ort", postCodeEditText.getText().toString()));
        }

        String query = URLEncodedUtils.format(params, "utf-8");

        return url + query;
    }
}
