/*
 * Shows an address-change form, sends the user's current contact details to a server and then
 * sends the new ones. onCreateView fills the "current" fields from the "profile"
 * SharedPreferences. It wires a date picker for the effective date and a comments field that is
 * edited in CommentsFragment and comes back through this fragment's arguments. On send it checks
 * that the device is online and that the required fields are filled, then writes the profile. It
 * then runs two GET requests in sequence: contact_details.php with the current data and, only if
 * that XML answer reads "0", update_contact.php with the new data. The `date` field lives on the
 * fragment instance, so a picked date reappears when the view is rebuilt.
 */
package ch.draveren.fragment.service;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

public class ChangeAddressFragment extends BaseFragment {
    private EditText oldFirstNameEditText;
    private EditText oldNameEditText;
    private EditText oldStreetEditText;
    private EditText oldPostCodeEditText;
    private EditText oldTownEditText;
    private EditText oldCountryEditText;
    private EditText oldInsuranceEditText;
    private EditText oldFormEditText;
    private EditText newFirstNameEditText;
    private EditText newNameEditText;
    private EditText newStreetEditText;
    private EditText newPostCodeEditText;
    private EditText newTownEditText;
    private EditText newCountryEditText;
    private TextView effectiveFromEditText;
    private EditText newEmailEditText;
    private TextView commentsEditText;
    private ImageView clearDate;
    /**
     * Effective date as "yyyy-MM-dd". It is null before any pick and "" after clearing, and it is
     * kept across onCreateView calls because the fragment instance outlives its view.
     */
    private String date;
    private ScrollView scroll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_address, container, false);
        scroll = (ScrollView) view.findViewById(R.id.scroll);

        // Missing keys default to "", so on first use every "current" field starts empty and must
        // be typed in before validate passes.
        SharedPreferences settings = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
        String firstName = settings.getString("firstName", "");
        String lastName = settings.getString("lastName", "");
        String street = settings.getString("street", "");
        String post = settings.getString("post", "");
        String town = settings.getString("town", "");
        String email = settings.getString("email", "");
        String insurance = settings.getString("insurance", "");
        String country = settings.getString("country", "");
        String form = settings.getString("form", "");

        oldInsuranceEditText = (EditText) view.findViewById(R.id.oldInsuranceEditText);
        oldInsuranceEditText.setText(insurance);

        oldFormEditText = (EditText) view.findViewById(R.id.oldFormEditText);
        oldFormEditText.setText(form);

        oldNameEditText = (EditText) view.findViewById(R.id.oldNameEditText);
        oldNameEditText.setText(lastName);

        oldFirstNameEditText = (EditText) view.findViewById(R.id.oldFirstNameEditText);
        oldFirstNameEditText.setText(firstName);

        oldStreetEditText = (EditText) view.findViewById(R.id.oldStreetEditText);
        oldStreetEditText.setText(street);

        oldPostCodeEditText = (EditText) view.findViewById(R.id.oldPostCodeEditText);
        oldPostCodeEditText.setText(post);

        oldTownEditText = (EditText) view.findViewById(R.id.oldTownEditText);
        oldTownEditText.setText(town);

        oldCountryEditText = (EditText) view.findViewById(R.id.oldCountryEditText);
        oldCountryEditText.setText(country);

        newNameEditText = (EditText) view.findViewById(R.id.newNameEditText);
        newFirstNameEditText = (EditText) view.findViewById(R.id.newFirstNameEditText);
        newStreetEditText = (EditText) view.findViewById(R.id.newStreetEditText);
        newPostCodeEditText = (EditText) view.findViewById(R.id.newPostCodeEditText);
        newTownEditText = (EditText) view.findViewById(R.id.newTownEditText);
        newCountryEditText = (EditText) view.findViewById(R.id.newCountryEditText);

        effectiveFromEditText = (TextView) view.findViewById(R.id.effectiveFromEditText);
        clearDate = (ImageView) view.findViewById(R.id.clearDate);
        // Restores a date picked earlier on this instance; both null and "" count as no date, so
        // the clear icon stays in its layout state.
        if (date != null && date.length() > 0) {
            effectiveFromEditText.setText(date);
            clearDate.setVisibility(View.VISIBLE);
        }

        newEmailEditText = (EditText) view.findViewById(R.id.newEmailEditText);
        // The new email field is prefilled with the stored email, so it usually already meets the
        // email requirement in validate.
        newEmailEditText.setText(email);
        commentsEditText = (TextView) view.findViewById(R.id.commentsEditText);
        // CommentsFragment replaces these arguments with the edited text under "comments" before
        // going back, so the text shows here when the view is rebuilt.
        if (getArguments() != null)
            commentsEditText.setText(getArguments().getCharSequence("comments").toString());
        commentsEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current text is handed over so the editor opens with it rather than empty.
                Bundle b = new Bundle();
                b.putCharSequence("comments", commentsEditText.getText());
                ((Draveren) getActivity()).tabManager.navigateTo(CommentsFragment.class, "comments", b);
            }
        });
        clearDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting to "" together with the field text makes validate fail again until a
                // new date is picked.
                date = "";
                effectiveFromEditText.setText("");
                clearDate.setVisibility(View.INVISIBLE);
            }
        });
        effectiveFromEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on today's date, not on a previously chosen one.
                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear,
                                                  int dayOfMonth) {
                                Calendar c = Calendar.getInstance();
                                // monthOfYear is zero-based like Calendar.MONTH, so it goes
                                // straight into set; monthOfYear 2 with dayOfMonth 5 formats as
                                // "-03-05" under the "MM-dd" part of the pattern.
                                c.set(year, monthOfYear, dayOfMonth);
                                SimpleDateFormat format = new SimpleDateFormat(
                                        "yyyy-MM-dd");
                                effectiveFromEditText.setText(format.format(c
                                        .getTime()));
                                // Copies the shown text so `date` and the field always hold the
                                // same string.
                                date = effectiveFromEditText.getText()
                                        .toString();
                                clearDate.setVisibility(View.VISIBLE);
                            }
                        }, year, month, day);
                dialog.show();
            }
        });
        Button sendBtn = (Button) view.findViewById(R.id.sendBtn);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });
        return view;
    }

    /**
     * Order matters: offline shows a dialog and nothing else happens; invalid input only marks
     * fields. The profile is saved before the network call starts, so it changes even if the
     * server later rejects the request.
     */
    private void sendRequest() {
        if (((Draveren) getActivity()).isOnline()) {
            if (validate()) {
                saveProfile();
                new OldDataRequestSender().execute();
            } else {
                showErrors();
            }
        } else {
            showOfflineDialog();
        }
    }

    /**
     * Writes every "current" field first, then overwrites the same keys with each new value that
     * is non-empty. For example, current town "A" with new town "B" stores "B", while an empty new
     * town keeps "A". The email key is written only from the new email field. commit writes
     * synchronously on the UI thread.
     */
    private void saveProfile() {
        SharedPreferences settings = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("firstName", oldFirstNameEditText.getText().toString());
        editor.putString("lastName", oldNameEditText.getText().toString());
        editor.putString("street", oldStreetEditText.getText().toString());
        editor.putString("post", oldPostCodeEditText.getText().toString());
        editor.putString("town", oldTownEditText.getText().toString());
        editor.putString("country", oldCountryEditText.getText().toString());
        editor.putString("insurance", oldInsuranceEditText.getText().toString());
        editor.putString("form", oldFormEditText.getText().toString());
        if (newFirstNameEditText.getText().length() > 0)
            editor.putString("firstName", newFirstNameEditText.getText().toString());
        if (newNameEditText.getText().length() > 0)
            editor.putString("lastName", newNameEditText.getText().toString());
        if (newStreetEditText.getText().length() > 0)
            editor.putString("street", newStreetEditText.getText().toString());
        if (newPostCodeEditText.getText().length() > 0)
            editor.putString("post", newPostCodeEditText.getText().toString());
        if (newTownEditText.getText().length() > 0)
            editor.putString("town", newTownEditText.getText().toString());
        if (newCountryEditText.getText().length() > 0)
            editor.putString("country", newCountryEditText.getText().toString());
        if (newEmailEditText.getText().length() > 0)
            editor.putString("email", newEmailEditText.getText().toString());
        editor.commit();
    }

    /**
     * Requires all eight "current" fields, the new email and the effective date to be non-empty.
     * The new address fields and the comments are optional, and no format is checked.
     */
    private boolean validate() {
        return oldInsuranceEditText.getText().length() != 0
                && oldCountryEditText.getText().length() != 0
                && oldFirstNameEditText.getText().length() != 0
                && oldFormEditText.getText().length() != 0
                && oldNameEditText.getText().length() != 0
                && oldPostCodeEditText.getText().length() != 0
                && oldStreetEditText.getText().length() != 0
                && oldTownEditText.getText().length() != 0
                && newEmailEditText.getText().length() != 0
                && effectiveFromEditText.getText().length() != 0;

    }

    /**
     * Scrolls to the top and turns the hints red on every required field at once. Hints are drawn
     * only while a field is empty, so in practice only the empty fields look red.
     */
    private void showErrors() {
        scroll.scrollTo(0, 0);
        oldCountryEditText.setHintTextColor(getResources().getColor(R.color.red));
        oldFirstNameEditText.setHintTextColor(getResources()
                .getColor(R.color.red));
        oldFormEditText.setHintTextColor(getResources().getColor(R.color.red));
        oldInsuranceEditText.setHintTextColor(getResources()
                .getColor(R.color.red));
        oldNameEditText.setHintTextColor(getResources().getColor(R.color.red));
        oldPostCodeEditText.setHintTextColor(getResources()
                .getColor(R.color.red));
        oldStreetEditText.setHintTextColor(getResources().getColor(R.color.red));
        oldTownEditText.setHintTextColor(getResources().getColor(R.color.red));
        newEmailEditText.setHintTextColor(getResources().getColor(R.color.red));
        effectiveFromEditText.setHintTextColor(getResources().getColor(
                R.color.red));
    }

    /**
     * Builds the update URL from the resource host plus "update_contact.php?". phone_id and lang
     * are always sent, and each other parameter only when its field is non-empty. Its names differ
     * from the profile keys (e.g. "location" for town, "zip" for post code).
     */
    private String getQueryStringFromNewData() {
        Resources res = getResources();
        String url = res.getString(R.string.swissclick_host)
                + "update_contact.php?";
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("phone_id", Draveren.getPhoneId()));
        params.add(new BasicNameValuePair("lang", Draveren.getLang()));
        if (commentsEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("comments", commentsEditText
                    .getText().toString()));
        if (newNameEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("last_name", newNameEditText
                    .getText().toString()));
        if (newFirstNameEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("first_name",
                    newFirstNameEditText.getText().toString()));
        if (effectiveFromEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("effective_date",
                    effectiveFromEditText.getText().toString()));
        if (newStreetEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("street_number",
                    newStreetEditText.getText().toString()));
        if (newPostCodeEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("zip", newPostCodeEditText
                    .getText().toString()));
        if (newTownEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("location", newTownEditText
                    .getText().toString()));
        if (newCountryEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("country", newCountryEditText
                    .getText().toString()));
        if (newEmailEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("email", newEmailEditText
                    .getText().toString()));
        // format joins the pairs with "&" and form-encodes each in UTF-8, so a town "St Gallen"
        // becomes "location=St+Gallen".
        String query = URLEncodedUtils.format(params, "utf-8");
        return url + query;
    }

    /**
     * Same scheme as getQueryStringFromNewData but against contact_details.php with the "current"
     * fields. The empty checks matter only if this is called without validate, since validate
     * already requires all of these.
     */
    private String getQueryStringFromOldData() {
        Resources res = getResources();
        String url = res.getString(R.string.swissclick_host)
                + "contact_details.php?";
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("phone_id", Draveren.getPhoneId()));
        params.add(new BasicNameValuePair("lang", Draveren.getLang()));
        if (oldInsuranceEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("insurance_number",
                    oldInsuranceEditText.getText().toString()));
        if (oldFormEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("form_of_adress", oldFormEditText
                    .getText().toString()));
        if (oldNameEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("last_name", oldNameEditText
                    .getText().toString()));
        if (oldFirstNameEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("first_name",
                    oldFirstNameEditText.getText().toString()));
        if (oldStreetEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("street_number",
                    oldStreetEditText.getText().toString()));
        if (oldPostCodeEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("zip", oldPostCodeEditText
                    .getText().toString()));
        if (oldTownEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("location", oldTownEditText
                    .getText().toString()));
        if (oldCountryEditText.getText().length() > 0)
            params.add(new BasicNameValuePair("country", oldCountryEditText
                    .getText().toString()));

        String query = URLEncodedUtils.format(params, "utf-8");
        return url + query;
    }

    // The server answers with XML whose first text node is "0" on success.
    private boolean getResponseResult(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.TEXT) {
                    if (parser.getText().equals("0")) {
                        return true;
                    } else {
                        return false;
                    }
                }
                eventType = parser.next();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A new client is made per call and shut down in finally. BufferedHttpEntity reads the whole
     * body into memory first, so the returned stream stays readable after shutdown. Any exception
     * is printed and null is returned.
     */
    private InputStream sendHttpRequest(String query) {
        HttpClient httpClient = new DefaultHttpClient();
        InputStream content = null;
        try {
            HttpGet httpGet = new HttpGet(query);
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity ht = response.getEntity();
            BufferedHttpEntity buf = new BufferedHttpEntity(ht);
            content = buf.getContent();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return content;
    }

    // Sends the current contact details first; the new data follows only if that succeeds while
    // the form is still shown.
    private class OldDataRequestSender extends AsyncTask<Void, Void, InputStream> {

        @Override
        protected InputStream doInBackground(Void... params) {
            // Runs on a worker thread. The URL is built here from the current field contents at
            // the moment the task runs.
            return sendHttpRequest(getQueryStringFromOldData());
        }

        @Override
        protected void onPostExecute(InputStream data) {
            // Skips all handling once the fragment is detached, since getResources and getActivity
            // need an attached activity for the dialogs.
            if (!isAdded()) return;
            if (getResponseResult(data)) {
                // The second request is chained here so it starts only after the server accepted
                // the current details; on failure the new data is never sent.
                new NewDataRequestSender().execute();
            } else {
                Resources res = getResources();
                new AlertDialog.Builder(getActivity())
                        .setTitle(res.getString(R.string.error))
                        .setMessage(res.getString(R.string.message_not_sent))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok,
                                null).show();
            }
        }

    }

    /**
     * Started only after the first request succeeded. It reports success or failure to the user
     * either way, unless the user has left the form.
     */
    private class NewDataRequestSender extends AsyncTask<Void, Void, InputStream> {

        @Override
        protected InputStream doInBackground(Void... params) {
            // Builds the update URL from the fields as they are when this second task runs, which
            // can be after the user has edited them further.
            return sendHttpRequest(getQueryStringFromNewData());
        }

        @Override
        protected void onPostExecute(InputStream data) {
            if (!isAdded()) return;
            // Success and failure both end in a dialog with the same icon and an OK button that
            // only dismisses it; the form is left as it is.
            boolean result = getResponseResult(data);
            Resources res = getResources();
            if (result) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(res.getString(R.string.success))
                        .setMessage(res.getString(R.string.message_sent))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok,
                                null).show();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(res.getString(R.string.error))
                        .setMessage(res.getString(R.string.message_not_sent))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok,
                                null).show();
            }
        }

    }
}
