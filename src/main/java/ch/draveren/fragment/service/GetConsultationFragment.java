/*
 * Collects a contact request (name, address, phone or email, insurance, birth date, comments and
 * two request flags) and sends it to the server as one GET query. onCreateView fills the form from
 * the "profile" preferences and any "comments" argument, and wires listeners that keep the
 * phone/email "Required" hints in step. The send button runs sendRequest, which checks
 * connectivity, then validate, and either shows red hints or starts RequestSender. That task
 * builds the URL with getQueryString off the UI thread, and handleResponse later turns the
 * server's XML reply into a success or error dialog.
 */
package ch.draveren.fragment.service;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.ToggleButton;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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
import org.xmlpull.v1.XmlPullParserException;

public class GetConsultationFragment extends BaseFragment {

	private ToggleButton requestOffer;
	private ToggleButton requestConsultation;
	private EditText firstNameEditText;
	private EditText surnameEditText;
	private EditText streetEditText;
	private EditText postCodeEditText;
	private EditText townEditText;
	private EditText phoneEditText;
	private EditText emailEditText;
	private EditText insuranceEditText;
	private TextView dateOfBirthEditText;
	private TextView commentsEditText;
	private ImageView clearDate;
	/**
	 * Birth date last picked or cleared in this fragment; it outlives view recreation and, when
	 * not null, overrides the saved profile value, so "" after clearing keeps the field empty.
	 */
	private String date;
	private ScrollView scroll;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.consultation, container,
				false);
		scroll = (ScrollView) view.findViewById(R.id.scroll);

		// Restore preferences
		SharedPreferences settings = getActivity().getSharedPreferences(
				"profile", Context.MODE_PRIVATE);
		// Saved profile values prefill the form; a missing key gives "", leaving the field empty
		// with its hint visible.
		String firstName = settings.getString("firstName", "");
		String lastName = settings.getString("lastName", "");
		String street = settings.getString("street", "");
		String post = settings.getString("post", "");
		String town = settings.getString("town", "");
		String phone = settings.getString("phone", "");
		String email = settings.getString("email", "");
		String insurance = settings.getString("insurance", "");
		String dateOfBirth = settings.getString("dateOfBirth", "");

		commentsEditText = (TextView) view.findViewById(R.id.commentsEditText);
		// Reads the same "comments" key that the click handler below puts in its bundle.
		if (this.getArguments() != null)
			commentsEditText.setText(getArguments().getCharSequence("comments")
					.toString());
		// The comments field is not edited in place; a click opens CommentsFragment through the
		// activity's tab manager, passing the current text.
		commentsEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putCharSequence("comments", commentsEditText.getText());

				((Draveren) getActivity()).tabManager.navigateTo(
						CommentsFragment.class, "comments", b);
			}
		});

		surnameEditText = (EditText) view.findViewById(R.id.surnameEditText);
		surnameEditText.setText(lastName);

		firstNameEditText = (EditText) view
				.findViewById(R.id.firstNameEditText);
		firstNameEditText.setText(firstName);

		streetEditText = (EditText) view.findViewById(R.id.streetEditText);
		streetEditText.setText(street);

		postCodeEditText = (EditText) view.findViewById(R.id.postCodeEditText);
		postCodeEditText.setText(post);

		townEditText = (EditText) view.findViewById(R.id.townEditText);
		townEditText.setText(town);

		phoneEditText = (EditText) view.findViewById(R.id.phoneEditText);
		phoneEditText.setText(phone);
		phoneEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Do nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Either phone or email is enough, so a non-blank phone clears the email hint;
				// when blank, both fields show "Required" again.
				if (phoneEditText.getText().toString().trim().length() > 0) {
					emailEditText.setHint("");
				} else {
					emailEditText.setHint(R.string.Required);
					phoneEditText.setHint(R.string.Required);
				}
			}
		});

		emailEditText = (EditText) view.findViewById(R.id.emailEditText);
		emailEditText.setText(email);
		emailEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Do nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Mirrors the phone watcher: non-empty email drops the phone hint, empty email
				// marks both as required.
				if (emailEditText.getText().toString().trim().length() > 0) {
					phoneEditText.setHint("");
				} else {
					emailEditText.setHint(R.string.Required);
					phoneEditText.setHint(R.string.Required);
				}
			}
		});

		insuranceEditText = (EditText) view.findViewById(R.id.insurance);
		insuranceEditText.setText(insurance);

		dateOfBirthEditText = (TextView) view
				.findViewById(R.id.dateOfBirthEditText);
		clearDate = (ImageView) view.findViewById(R.id.clearDate);

		dateOfBirthEditText.setText(dateOfBirth);

		clearDate = (ImageView) view.findViewById(R.id.clearDate);

		// Example: after the user clears the date and the view is rebuilt, date is "" and
		// overwrites the saved profile date, so the field stays empty.
		if (date != null) {
			dateOfBirthEditText.setText(date);
		}
		// The clear icon is shown only when there is a date to clear.
		if (dateOfBirthEditText.getText().length() > 0)
			clearDate.setVisibility(View.VISIBLE);

		clearDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				date = "";
				dateOfBirthEditText.setText("");
				clearDate.setVisibility(View.INVISIBLE);
			}
		});
		dateOfBirthEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens on today's date, not on the date already in the field.
				final Calendar c = Calendar.getInstance();
				int mYear = c.get(Calendar.YEAR);
				int mMonth = c.get(Calendar.MONTH);
				int mDay = c.get(Calendar.DAY_OF_MONTH);

				new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								final Calendar c = Calendar.getInstance();
								// monthOfYear is 0-based, as Calendar expects; year 1980, month 0,
								// day 5 formats to "1980-01-05".
								c.set(year, monthOfYear, dayOfMonth);
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd");
								dateOfBirthEditText.setText(sdf.format(c
										.getTime()));
								date = dateOfBirthEditText.getText().toString();
								clearDate.setVisibility(View.VISIBLE);
							}

						}, mYear, mMonth, mDay).show();

			}
		});

		requestOffer = (ToggleButton) view.findViewById(R.id.requestOffer);
		requestConsultation = (ToggleButton) view
				.findViewById(R.id.requestConsultation);

		Button sendBtn = (Button) view.findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRequest();
			}
		});
		return view;
	}

	private void sendRequest() {

		// Connectivity is checked before validation, so an offline user sees the offline dialog
		// even with an incomplete form.
		if (((Draveren) getActivity()).isOnline()) {
			if (validate()) {
				new RequestSender().execute();
			} else {
				showErrors();
			}
		} else {
			showOfflineDialog();
		}
	}

	/**
	 * Valid only when surname, first name, post code and town are non-empty and at least one
	 * contact is given. Phone is trimmed but email is not: phone "  " with email "" fails, while
	 * email " " passes.
	 */
	private boolean validate() {
		return !(surnameEditText.getText().length() == 0 || firstNameEditText
				.getText().length() == 0
				|| postCodeEditText.getText().length() == 0
				|| townEditText.getText().length() == 0 || (emailEditText
				.getText().length() == 0 && phoneEditText.getText()
				.toString().trim().length() == 0));
	}

	/**
	 * Jumps to the top and colours the four name and address hints red whether or not they are
	 * filled; the colour only shows on empty fields, where the hint is visible.
	 */
	private void showErrors() {
		scroll.scrollTo(0, 0);
		surnameEditText.setHintTextColor(getResources().getColor(R.color.red));
		firstNameEditText.setHintTextColor(getResources().getColor(R.color.red));
		postCodeEditText.setHintTextColor(getResources().getColor(R.color.red));
		townEditText.setHintTextColor(getResources().getColor(R.color.red));
		// Phone and email are flagged only when both are missing, matching the last clause of
		// validate.
		if (emailEditText.getText().length() == 0
				&& phoneEditText.getText().toString().trim().length() == 0) {
			emailEditText.setHint(R.string.Required);
			emailEditText.setHintTextColor(getResources()
					.getColor(R.color.red));
			phoneEditText.setHint(R.string.Required);
			phoneEditText.setHintTextColor(getResources()
					.getColor(R.color.red));
		}
	}

	/**
	 * Builds the full request URL from the host string resource. Empty fields are left out, while
	 * both flags are always sent as "1" or "0". Values are form-encoded as UTF-8, so for town
	 * "Bern" and no other optional fields the query ends with
	 * "town=Bern&request_consultation=0&request_offer=0".
	 */
	private String getQueryString() throws UnsupportedEncodingException {
		Resources res = getResources();
		String url = res.getString(R.string.swissclick_host)
				+ "general_contact.php?";

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("phone_id", Draveren.getPhoneId()));
		params.add(new BasicNameValuePair("lang", Draveren.getLang()));

		if (commentsEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("comments", commentsEditText
					.getText().toString()));

		if (surnameEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("last_name", surnameEditText
					.getText().toString()));

		if (firstNameEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("first_name", firstNameEditText
					.getText().toString()));

		if (dateOfBirthEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("birth_date", dateOfBirthEditText
					.getText().toString()));

		if (streetEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("street_number", streetEditText
					.getText().toString()));

		if (postCodeEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("post_code", postCodeEditText
					.getText().toString()));

		if (townEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("town", townEditText.getText()
					.toString()));

		if (insuranceEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("insurance", insuranceEditText
					.getText().toString()));

		// Phone is sent untrimmed here even though validate trims it.
		if (phoneEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("phone_number", phoneEditText
					.getText().toString()));

		if (emailEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("email", emailEditText.getText()
					.toString()));

		if (requestConsultation.isChecked())
			params.add(new BasicNameValuePair("request_consultation", "1"));
		else
			params.add(new BasicNameValuePair("request_consultation", "0"));

		if (requestOffer.isChecked())
			params.add(new BasicNameValuePair("request_offer", "1"));
		else
			params.add(new BasicNameValuePair("request_offer", "0"));

		String query = URLEncodedUtils.format(params, "utf-8");

		url += query;

		return url;
	}

	/**
	 * Walks the reply with a pull parser and shows one dialog per text node: "0" means sent, any
	 * other text means not sent. A reply with no text node shows no dialog at all.
	 */
	private void handleResponse(InputStream in) throws XmlPullParserException,
			IOException {
		Resources res = getResources();
		XmlPullParser parser = Xml.newPullParser();
		// Namespaces are off, so tags are matched by their raw names.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, "UTF-8");

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.TEXT) {
				if (parser.getText().equals("0")) {
					new AlertDialog.Builder(getActivity())
							.setTitle(res.getString(R.string.success))
							.setMessage(res.getString(R.string.message_sent))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(android.R.string.ok, null)
							.show();
				} else {
					new AlertDialog.Builder(getActivity())
							.setTitle(res.getString(R.string.error))
							.setMessage(res.getString(R.string.message_not_sent))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(android.R.string.ok, null)
							.show();
				}
			}
			eventType = parser.next();
		}
	}

	/**
	 * Runs the GET on a background thread and hands the buffered reply to onPostExecute on the UI
	 * thread, where dialogs may be shown.
	 */
	private class RequestSender extends AsyncTask<Void, Void, InputStream> {

		@Override
		protected InputStream doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
			InputStream content = null;
			try {
				// getQueryString reads the form views from this worker thread; the values are
				// taken at the time the task runs.
				String query = getQueryString();
				HttpGet httpGet = new HttpGet(query);
				HttpResponse response = httpClient.execute(httpGet);

				HttpEntity ht = response.getEntity();
				// Buffering copies the body into memory so the stream is still readable after the
				// finally block shuts down the connection manager.
				BufferedHttpEntity buf = new BufferedHttpEntity(ht);
				content = buf.getContent();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return content;
		}

		@Override
		protected void onPostExecute(InputStream data) {
			// Parse and I/O errors from handleResponse are logged only, so a malformed reply ends
			// without a dialog and, if the error happens before close, leaves the stream unclosed.
			try {
				// A failed request gives no stream and is reported as not sent.
				if (data == null) {
					Resources res = getResources();
					new AlertDialog.Builder(getActivity())
							.setTitle(res.getString(R.string.error))
							.setMessage(res.getString(R.string.message_not_sent))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(android.R.string.ok, null)
							.show();
					return;
				}
				handleResponse(data);
				data.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
