/*
 * Collects a feedback message and contact details, prefilled from the "profile" preferences, and
 * submits them as a GET request to the feedback script on the configured host. Pressing send runs
 * validate. If it fails, showErrors highlights the required fields. Otherwise RequestSender builds
 * the URL with getQueryString, fetches and buffers the reply on a background thread, and hands the
 * stream back to the UI thread, where handleResponse parses the XML reply and shows a success or
 * error dialog. The EditText fields are state shared between onCreateView, which fills them, and
 * the later validation and query-building steps.
 */
package ch.draveren.fragment.service;

import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ScrollView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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
import org.xmlpull.v1.XmlPullParserException;

public class FeedbackFragment extends BaseFragment {
	private EditText feedbackEditText;
	private EditText vorNameEditText;
	private EditText nameEditText;
	private EditText streetEditText;
	private EditText postCodeEditText;
	private EditText townEditText;
	private EditText phoneEditText;
	private EditText emailEditText;
	/**
	 * Kept so showErrors can scroll the form back to its top.
	 */
	private ScrollView scroll;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.feedback, container, false);
		
		scroll = (ScrollView) view.findViewById(R.id.scroll);
		
		// Each missing key falls back to "", so with no saved profile the fields start empty.
		SharedPreferences settings = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
		String firstName = settings.getString("firstName", "");
		String lastName = settings.getString("lastName", "");
		String street = settings.getString("street", "");
		String post = settings.getString("post", "");
		String town = settings.getString("town", "");
		String email = settings.getString("email", "");
		String phone = settings.getString("phone", "");
		
		feedbackEditText = (EditText) view.findViewById(R.id.feedback);
		vorNameEditText = (EditText) view.findViewById(R.id.vorname);
		vorNameEditText.setText(firstName);
		
		nameEditText = (EditText) view.findViewById(R.id.name);
		nameEditText.setText(lastName);
		
		streetEditText = (EditText) view.findViewById(R.id.street);
		streetEditText.setText(street);
		
		postCodeEditText = (EditText) view.findViewById(R.id.postcode);
		postCodeEditText.setText(post);
		
		townEditText = (EditText) view.findViewById(R.id.town);
		townEditText.setText(town);
		
		phoneEditText = (EditText) view.findViewById(R.id.phone);
		phoneEditText.setText(phone);
		
		emailEditText = (EditText) view.findViewById(R.id.email);
		emailEditText.setText(email);
		
		Button sendBtn = (Button) view.findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendRequest();
			}
		});
		
		return view;
	}
	
	private void sendRequest() {
		// A network request starts only when the required fields are filled, and each valid tap
		// starts a new RequestSender.
		if (validate()) {
			(new RequestSender()).execute();
		} else {	
			showErrors();
		}
	}
	
	/**
	 * Feedback text, first name and last name are required; the other fields are optional and are
	 * sent only when filled.
	 */
	private boolean validate() {
		if (feedbackEditText.getText().length() == 0 ||
				vorNameEditText.getText().length() == 0 ||
				nameEditText.getText().length() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	private void showErrors() {
		scroll.scrollTo(0, 0);

		// Hint text shows only in an empty field, so turning all three hints red marks exactly the
		// required fields that were left blank.
		feedbackEditText.setHintTextColor(getResources().getColor(R.color.red));
		vorNameEditText.setHintTextColor(getResources().getColor(R.color.red));
		nameEditText.setHintTextColor(getResources().getColor(R.color.red));
	}
	
	private String getQueryString() throws UnsupportedEncodingException {
		Resources res = getResources();
		// The base URL is the host resource with "feedback.php?" appended, and the encoded
		// parameters follow directly after the question mark.
		String url = res.getString(R.string.swissclick_host) + "feedback.php?";
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("phone_id", Draveren.getPhoneId()));
		params.add(new BasicNameValuePair("lang", Draveren.getLang()));

		// Empty optional fields are left out, not sent as empty values. Example: with only
		// comments "a b", first name "x" and last name "y" filled, the query after the phone_id
		// and lang pairs ends with &comments=a+b&last_name=y&first_name=x.
		if (feedbackEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("comments", feedbackEditText.getText().toString()));
		if (nameEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("last_name", nameEditText.getText().toString()));
		if (vorNameEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("first_name", vorNameEditText.getText().toString()));
		if (streetEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("street_number", streetEditText.getText().toString()));
		if (postCodeEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("post_code", postCodeEditText.getText().toString()));
		if (townEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("town", townEditText.getText().toString()));
		if (phoneEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("phone_number", phoneEditText.getText().toString()));
		if (emailEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("email", emailEditText.getText().toString()));
		
		// Joins the pairs with & and form-encodes the names and values as UTF-8, so spaces become
		// +.
		String query = URLEncodedUtils.format(params, "utf-8");
		
		return url + query;
	}
	
	private void handleResponse(InputStream in) 
			throws XmlPullParserException, IOException {
		Resources res = getResources();
		XmlPullParser parser = Xml.newPullParser();
		// Namespace processing is off, so tags keep their raw names; only text content is read
		// below.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, "UTF-8");
         
        int eventType = parser.getEventType();

        // Each TEXT event shows one dialog, and any text other than exactly "0" gives the error
        // dialog.
        while (eventType != XmlPullParser.END_DOCUMENT){
             if (eventType == XmlPullParser.TEXT){
            	 // the server answers "0" when the message was accepted
            	 if (parser.getText().equals("0")) {
            		 new AlertDialog.Builder(getActivity())
            		 		.setTitle(res.getString(R.string.success))
            		 		.setMessage(res.getString(R.string.message_sent))
            		 		.setIcon(android.R.drawable.ic_dialog_info)
            		 		.setPositiveButton(android.R.string.ok, null).show();
            	 } else {
            		 new AlertDialog.Builder(getActivity())
		 		.setTitle(res.getString(R.string.error))
		 		.setMessage(res.getString(R.string.message_not_sent))
		 		.setIcon(android.R.drawable.ic_dialog_info)
		 		.setPositiveButton(android.R.string.ok, null).show();
            	 }
             }
             eventType = parser.next();
        }

	}
	
	private class RequestSender extends AsyncTask<Void, Void, InputStream> {

		@Override
		protected InputStream doInBackground(Void... params) {
			InputStream content = null;
			// A new client is made for each request, and its connection manager is shut down in
			// finally whether or not the call succeeds.
			HttpClient httpClient = new DefaultHttpClient();
			
			try {
				String query = getQueryString();
				HttpGet httpGet = new HttpGet(query);
				HttpResponse response = httpClient.execute(httpGet);
				
				HttpEntity ht = response.getEntity();
				// Buffering reads the whole body into memory, so the returned stream stays
				// readable after the connection manager is shut down below.
				BufferedHttpEntity buf = new BufferedHttpEntity(ht);        
				content = buf.getContent();
			} catch (Exception e) {
				// Any failure, whether building the query or making the HTTP call, leaves content
				// null, which onPostExecute reports as not sent.
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			
			return content;
		}
		
		@Override
		protected void onPostExecute(InputStream data) {
			// A failed request (null stream) is reported as not sent. Exceptions here are only
			// printed.
			try {
				if (data == null) {
					Resources res = getResources();
					new AlertDialog.Builder(getActivity())
							.setTitle(res.getString(R.string.error))
							.setMessage(res.getString(R.string.message_not_sent))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(android.R.string.ok, null).show();
					return;
				}
				// This runs on the UI thread, where the dialogs built in handleResponse are shown.
				handleResponse(data);
				// The stream is closed only after a successful parse; if handleResponse throws,
				// control reaches the catch below without closing it.
				data.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
