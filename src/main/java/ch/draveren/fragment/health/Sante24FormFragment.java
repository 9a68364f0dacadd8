/*
 * Collects a contact request in a form that starts from the "profile" shared preferences, then
 * sends it as an HTTP GET and shows a success or failure dialog based on the XML reply.
 * onCreateView wires the widgets: a date picker fills the birth date, the query field round-trips
 * its text through a comments screen, and a chooser dialog sets contactReqBy. The send button runs
 * sendRequest, which checks connectivity and validate before starting RequestSender. That task
 * builds the URL with getQueryString off the main thread and buffers the reply, then onPostExecute
 * passes it to handleResponse.
 */
package ch.draveren.fragment.health;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.fragment.service.CommentsFragment;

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

public class Sante24FormFragment extends BaseFragment {

	/**
	 * Channel picked in the chooser dialog, where row 0 maps to PHONE and row 1 to EMAIL;
	 * getQueryString turns it into email_contact "0" or "1".
	 */
	enum ContactReqBy {
		PHONE, EMAIL
	}

	private EditText surnameEditText;
	private EditText firstNameEditText;
	private TextView dateOfBirthEditText;
	private EditText postCodeEditText;
	private EditText townEditText;
	private EditText streetEditText;
	private EditText countryEditText;
	private EditText phoneEditText;
	private EditText emailEditText;
	private EditText insuranceEditText;
	private Button contactRequesedBy;
	private ImageView clearDate;
	private ScrollView scroll;
	private TextView myQueryEditText;
	/**
	 * Stays null until the user picks a row, so validate fails and email_contact is left out of
	 * the query.
	 */
	private ContactReqBy contactReqBy;
	/**
	 * Birth date set in this fragment instance, so a recreated view shows it instead of the stored
	 * profile value; null means the user never touched it, and "" means it was cleared.
	 */
	private String date;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sante24_form, container, false);

		scroll = (ScrollView) view.findViewById(R.id.scroll);

		// Each missing key defaults to "", so an empty profile gives empty fields rather than the
		// text "null".
		SharedPreferences settings = getActivity().getSharedPreferences(
				"profile", Context.MODE_PRIVATE);
		String firstName = settings.getString("firstName", "");
		String lastName = settings.getString("lastName", "");
		String street = settings.getString("street", "");
		String post = settings.getString("post", "");
		String town = settings.getString("town", "");
		String phone = settings.getString("phone", "");
		String email = settings.getString("email", "");
		String dateOfBirth = settings.getString("dateOfBirth", "");
		String insurance = settings.getString("insurance", "");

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

		emailEditText = (EditText) view.findViewById(R.id.emailEditText);
		emailEditText.setText(email);

		dateOfBirthEditText = (TextView) view
				.findViewById(R.id.dateOfBirthEditText);

		dateOfBirthEditText.setText(dateOfBirth);

		insuranceEditText = (EditText) view.findViewById(R.id.insurance);
		insuranceEditText.setText(insurance);

		clearDate = (ImageView) view.findViewById(R.id.clearDate);

		// A date picked or cleared earlier overrides the profile value set just above; after a
		// clear, date is "" (not null), so the field is set to "" and stays blank.
		if (date != null) {
			dateOfBirthEditText.setText(date);
		}
		// The clear icon is made visible only when a date is present; otherwise it keeps its
		// layout visibility.
		if (dateOfBirthEditText.getText().length() > 0) {
			clearDate.setVisibility(View.VISIBLE);
		}
		clearDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				date = "";
				dateOfBirthEditText.setText("");
				clearDate.setVisibility(View.INVISIBLE);
			}
		});
		dateOfBirthEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Use the current date as the default date in the picker
				final Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);

				// Create a new instance of DatePickerDialog and show it
				DatePickerDialog dp = new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// Calendar months are zero-based, as is monthOfYear, so picking 3
								// March 1980 passes 1980, 2, 3 and the field shows "1980-03-03".
								Calendar c = Calendar.getInstance();
								c.set(year, monthOfYear, dayOfMonth);
								dateOfBirthEditText.setText(new SimpleDateFormat(
										"yyyy-MM-dd").format(c.getTime()));
								// Reads the value back from the field so date holds exactly the
								// formatted string.
								date = dateOfBirthEditText.getText().toString();
								clearDate.setVisibility(View.VISIBLE);
							}
						}, year, month, day);

				dp.show();
			}
		});

		countryEditText = (EditText) view.findViewById(R.id.countryEditText);
		myQueryEditText = (TextView) view.findViewById(R.id.myQueryEditText);
		// The comments screen returns the query text under "comments", the same key the click
		// handler below uses to pass the current text there.
		if (getArguments() != null) {
			myQueryEditText.setText(getArguments().getCharSequence("comments")
					.toString());
		}
		myQueryEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putCharSequence("comments", myQueryEditText.getText());
				((Draveren) getActivity()).tabManager.navigateTo(
						CommentsFragment.class, "comments", b);
			}
		});
		contactRequesedBy = (Button) view
				.findViewById(R.id.contactRequestedBy);

		// Rows come from the contact_requested_by array resource, and their order must stay phone
		// then email because the click handler maps indexes 0 and 1 to the enum.
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(getActivity(),
						R.array.contact_requested_by,
						R.layout.contact_request_by_row);

		contactRequesedBy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				// Not cancelable, so the dialog closes only when the user selects a row.
				builder.setCancelable(false);
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 0) {
									contactReqBy = ContactReqBy.PHONE;
								} else if (which == 1) {
									contactReqBy = ContactReqBy.EMAIL;
								}
								// Shows the chosen row on the button, and the black color replaces
								// any red set by showErrors.
								contactRequesedBy.setText(adapter
										.getItem(which));
								contactRequesedBy.setTextColor(getResources()
										.getColor(android.R.color.black));
								dialog.dismiss();
							}
						});
				Dialog d = builder.create();
				d.show();
			}
		});

		Button sendBtn = (Button) view.findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendRequest();
			}
		});

		TextView info = (TextView) view.findViewById(R.id.info);
		// Appends a bold tel: link to the layout's info text and parses the result as HTML;
		// LinkMovementMethod makes the link tappable.
		info.setText(Html.fromHtml(info.getText() + "<br><b><a href=\"tel:0041444048686\">+41(0)44 404 86 86</a></b>"));
		info.setMovementMethod(LinkMovementMethod.getInstance());

		return view;
	}

	/**
	 * When offline, shows a dialog and sends nothing; when online with an incomplete form,
	 * highlights the fields instead of sending a request.
	 */
	private void sendRequest() {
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
	 * True only when every text field has text and a channel is chosen; phone and email are
	 * trimmed first, so input of only spaces counts as empty for those two, while other fields
	 * accept any character.
	 */
	private boolean validate() {
		return !(surnameEditText.getText().length() == 0
				|| firstNameEditText.getText().length() == 0
				|| postCodeEditText.getText().length() == 0
				|| townEditText.getText().length() == 0
				|| dateOfBirthEditText.getText().length() == 0
				|| streetEditText.getText().length() == 0
				|| countryEditText.getText().length() == 0
				|| myQueryEditText.getText().length() == 0
				|| insuranceEditText.getText().length() == 0
				|| contactReqBy == null
				|| phoneEditText.getText().toString().trim().length() == 0
				|| emailEditText.getText().toString().trim().length() == 0);
	}

	/**
	 * Jumps to the top and turns every hint red, not only the hints of empty fields; hints show
	 * only in empty fields, so filled fields look unchanged.
	 */
	private void showErrors() {
		scroll.scrollTo(0, 0);

		surnameEditText.setHintTextColor(getResources().getColor(R.color.red));
		firstNameEditText.setHintTextColor(getResources().getColor(R.color.red));
		postCodeEditText.setHintTextColor(getResources().getColor(R.color.red));
		townEditText.setHintTextColor(getResources().getColor(R.color.red));
		dateOfBirthEditText.setHintTextColor(getResources().getColor(R.color.red));
		streetEditText.setHintTextColor(getResources().getColor(R.color.red));
		countryEditText.setHintTextColor(getResources().getColor(R.color.red));
		myQueryEditText.setHintTextColor(getResources().getColor(R.color.red));
		insuranceEditText.setHintTextColor(getResources().getColor(R.color.red));
		phoneEditText.setHintTextColor(getResources().getColor(R.color.red));
		emailEditText.setHintTextColor(getResources().getColor(R.color.red));
		// The contact button has no hint, so its label text is colored instead.
		contactRequesedBy.setTextColor(getResources().getColor(R.color.red));
	}

	/**
	 * Builds host + "contact_draveren.php?" + the encoded pairs, and empty fields are left out.
	 * email_contact is "0" for phone, "1" for email, and absent when no channel is set.
	 */
	private String getQueryString() throws UnsupportedEncodingException {
		Resources res = getResources();

		String url = res.getString(R.string.swissclick_host)
				+ "contact_draveren.php?";

		// phone_id and lang are sent on every request, while the other pairs depend on their
		// fields; the order of adds is the order of the pairs in the query.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("phone_id", Draveren.getPhoneId()));
		params.add(new BasicNameValuePair("lang", Draveren.getLang()));
		if (surnameEditText.getText().length() > 0) {
			params.add(new BasicNameValuePair("last_name", surnameEditText
					.getText().toString()));
		}
		if (firstNameEditText.getText().length() > 0) {
			params.add(new BasicNameValuePair("first_name", firstNameEditText
					.getText().toString()));
		}
		if (dateOfBirthEditText.getText().length() > 0) {
			params.add(new BasicNameValuePair("birth_date", dateOfBirthEditText
					.getText().toString()));
		}
		if (streetEditText.getText().length() > 0) {
			params.add(new BasicNameValuePair("street_number", streetEditText
					.getText().toString()));
		}
		if (postCodeEditText.getText().length() > 0) {
			params.add(new BasicNameValuePair("post_code", postCodeEditText
					.getText().toString()));
		}
		if (townEditText.getText().length() > 0) {
			params.add(new BasicNameValuePair("town", townEditText.getText()
					.toString()));
		}
		if (countryEditText.getText().length() > 0) {
			params.add(new BasicNameValuePair("country", countryEditText
					.getText().toString()));
		}
		if (phoneEditText.getText().length() > 0) {
			params.add(new BasicNameValuePair("phone_number", phoneEditText
					.getText().toString()));
		}
		if (emailEditText.getText().length() > 0) {
			params.add(new BasicNameValuePair("email", emailEditText.getText()
					.toString()));
		}
		if (myQueryEditText.getText().length() > 0) {
			params.add(new BasicNameValuePair("query", myQueryEditText.getText()
					.toString()));
		}
		if (insuranceEditText.getText().length() > 0) {
			params.add(new BasicNameValuePair("insurance", insuranceEditText
					.getText().toString()));
		}
		if (contactReqBy != null && contactReqBy.equals(ContactReqBy.PHONE)) {
			params.add(new BasicNameValuePair("email_contact", "0"));
		} else if (contactReqBy != null
				&& contactReqBy.equals(ContactReqBy.EMAIL)) {
			params.add(new BasicNameValuePair("email_contact", "1"));
		}

		// Joins the pairs with "&" and percent-encodes them as UTF-8, so a town "Zürich" is sent
		// as town=Z%C3%BCrich.
		String query = URLEncodedUtils.format(params, "utf-8");

		return url + query;
	}

	/**
	 * Pull-parses the reply and shows a dialog for each text node it meets; tags and attributes
	 * are skipped by the default branch.
	 */
	private void handleResponse(InputStream in) throws XmlPullParserException,
			IOException {
		Resources res = getResources();

		XmlPullParser parser = Xml.newPullParser();
		// Namespace processing is off, so prefixed names are read as plain names.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, "UTF-8");
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
				.next()) {
			switch (eventType) {
			case XmlPullParser.TEXT:
				// a text value of "0" means the message was accepted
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
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs the GET off the main thread. doInBackground returns the buffered body, or null if any
	 * exception occurs, and onPostExecute deals with both cases on the main thread.
	 */
	private class RequestSender extends AsyncTask<Void, Void, InputStream> {

		@Override
		protected InputStream doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpEntity ht;
			BufferedHttpEntity buf;
			InputStream content = null;
			HttpGet httpGet;
			try {
				// getQueryString reads the form fields here, on the background thread, when the
				// task starts running.
				String query = getQueryString();
				httpGet = new HttpGet(query);
				HttpResponse response = httpClient.execute(httpGet);
				ht = response.getEntity();

				// Buffers the whole body in memory, so the returned stream stays readable after
				// the finally block shuts down the connection manager.
				buf = new BufferedHttpEntity(ht);

				content = buf.getContent();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on both success and failure and releases the client's connections each
				// time.
				httpClient.getConnectionManager().shutdown();
			}
			return content;
		}

		@Override
		protected void onPostExecute(InputStream data) {
			// The fragment may have been detached while the request ran, and without an activity
			// no dialog can be built.
			if (getActivity() == null)
				return;
			// data is null after a failed request, which is shown as not sent. Any exception from
			// parsing or closing is only logged.
			if (data == null) {
				new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString(R.string.error))
						.setMessage(getResources().getString(R.string.message_not_sent))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				return;
			}
			try {
				handleResponse(data);
				data.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
