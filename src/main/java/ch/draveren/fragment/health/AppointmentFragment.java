/*
 * Shows an appointment request form for a health centre, prefilled from stored profile
 * preferences, and sends it to a server as an HTTP GET query whose XML reply is reported in a
 * dialog. onCreateView inflates the layout, calls loadCentre to pick the centre from the "my_hc"
 * preferences or the fragment arguments, fills the fields and wires the date, time and contact
 * pickers and the call and send buttons. Sending runs sendRequest, then validate, then
 * RequestSender, whose background step builds the URL with getQueryString and buffers the reply,
 * and whose UI step hands it to handleResponse. The healthCenter field is shared by all these
 * paths and is set by loadCentre before any button can be pressed; the view fields are assigned
 * only in onCreateView.
 */
package ch.draveren.fragment.health;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.db.HealthCentersDAO;
import ch.draveren.domain.Address;
import ch.draveren.domain.HealthCenter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

public class AppointmentFragment extends BaseFragment {

	private ScrollView scroll;
	
	private EditText surnameEditText;
	private EditText firstNameEditText;
	private EditText streetEditText;
	private EditText postCodeEditText;
	private EditText townEditText;
	private EditText phoneEditText;
	private EditText emailEditText;
	private EditText insuranceEditText;
	private TextView dateOfBirthEditText;
	private ImageView clearDate;
	private EditText remarkEditText;
	private EditText date1;
	private EditText date2;
	private TextView fromTime1;
	private TextView fromTime2;
	private TextView toTime1;
	private TextView toTime2;
	
	private TextView centerName;
	private TextView centerOrt;
	
	private Button contactRequesedBy;
	/**
	 * Stays null until the user picks an entry in the contact dialog; validate rejects null, and
	 * getQueryString then leaves out email_contact.
	 */
	private ContactReqBy contactReqBy;
	
	/**
	 * Rebuilt on every loadCentre call; an id of "-1" means no centre has been chosen.
	 */
	private HealthCenter healthCenter;

    /**
     * Created in onCreateView and used by the call and send buttons to check that the chosen
     * centre is still stored.
     */
    HealthCentersDAO hcDAO;
	
	/**
	 * Rows 0 and 1 of the contact_requested_by array map to PHONE and EMAIL in that order.
	 */
	enum ContactReqBy {PHONE, EMAIL};
	
	
	/**
	 * Builds the centre from the "my_hc" preferences, where a missing id defaults to "-1" and the
	 * other fields to empty strings, then overwrites it from the fragment arguments when there are
	 * any. It writes to centerName and centerOrt, so those views must be found before it runs.
	 */
	private void loadCentre() {
		healthCenter = new HealthCenter();
		SharedPreferences settings = getActivity().getSharedPreferences("my_hc", Context.MODE_PRIVATE);

		healthCenter.setId(settings.getString("id", "-1"));
		healthCenter.setName(settings.getString("title", ""));
		healthCenter.setTelephone(settings.getString("phone", ""));
		healthCenter.setEmail(settings.getString("email", ""));
		
		Address address = new Address();
		
		address.setOrt(settings.getString("address", ""));
		
		healthCenter.setAddress(address);
		
		
		
		// Arguments override the stored values field by field; a key missing from the bundle sets
		// that field to null, which is why the checks below test for null as well as for an empty
		// string.
		if (getArguments() != null)
		{
			healthCenter.setId(getArguments().getString("hc_id"));
			healthCenter.setName(getArguments().getString("hc_name"));
			healthCenter.setTelephone(getArguments().getString("hc_phone"));
			healthCenter.getAddress().setOrt(getArguments().getString("hc_ort"));
			healthCenter.setEmail(getArguments().getString("hc_mail"));

			centerName.setText(healthCenter.getName());
			centerOrt.setText(healthCenter.getAddress().getOrt());
			
			// A centre without an email cannot receive the request, so the user is offered to call
			// it, choose another centre or go back.
			if ((healthCenter.getEmail() == null)||(healthCenter.getEmail().length() == 0))
				showCallDialog();
		}

		// Example: with no stored preferences and no arguments the id stays "-1", so the prompt to
		// select a centre is shown and no dialog opens.
		if ((healthCenter.getId() == null)||(healthCenter.getId().equals("-1")))
			  centerName.setText(R.string.Please_select_health_centre);
		else {
		
			  centerName.setText(healthCenter.getName());
			  centerOrt.setText(healthCenter.getAddress().getOrt());
			  
				// With arguments the check above has already shown the dialog.
				if ((getArguments() == null) && ((healthCenter.getEmail() == null)||(healthCenter.getEmail().length() == 0)))
					showCallDialog();
		  }
		

	}
	
	
	/**
	 * Builds a dialog the user can leave only through its three buttons: call the centre and go
	 * back, open the centre list, or go back.
	 */
	private void showCallDialog() {
		  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		 .setMessage(R.string.appointment_message)
		 .setPositiveButton(R.string.appointment_call_now, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		   // ACTION_CALL dials the number directly instead of opening the dialer, and the platform
		   // requires the CALL_PHONE permission for it.
		   Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+healthCenter.getTelephone()));  
		   startActivity(callIntent);
			((Draveren)getActivity()).tabManager.goBack();
		  }
		 })

		 .setNeutralButton(R.string.appointment_choose, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
			   
			    	  ((Draveren)getActivity()).tabManager.navigateTo(HealthCentersFragment.class, "healthcenters", null);
				 
				  }
				 })

		  .setNegativeButton(R.string.appointment_cancel, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		     ((Draveren)getActivity()).tabManager.goBack();			  
		  }
		 });
		  AlertDialog dialog = builder.create();
		  // Disabling both outside touches and the back key forces a choice among the buttons.
		  dialog.setCanceledOnTouchOutside(false);
		  dialog.setCancelable(false);
		  dialog.show();
		 }

    /**
     * Shown when a centre is set but the DAO no longer finds it. Choosing another opens the centre
     * list; removing clears every key in "my_hc" and reloads.
     */
    private void showNotActualHCDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.hc_doesnt_exists)
                .setPositiveButton(R.string.choose_another_hc, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((Draveren) getActivity()).tabManager.navigateTo(HealthCentersFragment.class, "healthcenters", null);
                    }
                }).setNegativeButton(R.string.remove_hc, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = getActivity().getSharedPreferences("my_hc", Context.MODE_PRIVATE);
                        SharedPreferences.Editor settEditor = settings.edit();
                        settEditor.clear();
                        settEditor.commit();
                        // After the clear, loadCentre reads the defaults, so the id becomes "-1"
                        // unless the fragment's arguments set it again.
                        loadCentre();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sets up every view field, prefills the form and wires all listeners; the handlers assume
		// this has finished before any of them fires.
		View view =  inflater.inflate(R.layout.appointment, container, false);

        hcDAO = new HealthCentersDAO(getActivity().getApplicationContext());
		scroll = (ScrollView)view.findViewById(R.id.scroll);
		
		TextView info = (TextView)view.findViewById(R.id.info);
		// Appends a bold tel: link to the layout's info text; the movement method set next makes
		// that link respond to taps.
		info.setText(Html.fromHtml(info.getText()+"<br><b><a href=\"tel:0041440000000\">+41(0)44 000 00 00</a></b>"));
		info.setMovementMethod(LinkMovementMethod.getInstance());

		
		centerName = (TextView)view.findViewById(R.id.center_name);
		centerOrt = (TextView)view.findViewById(R.id.center_ort);
		

		// Must run after centerName and centerOrt are found, since it writes to them, and before
		// the buttons can be used, since their handlers read healthCenter.
		loadCentre();
		// Each profile value defaults to an empty string, so anything the user has not saved
		// leaves its field blank.
		SharedPreferences settings = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
		String firstName = settings.getString("firstName", "");
		String lastName = settings.getString("lastName", "");
		String street = settings.getString("street", "");
		String post = settings.getString("post", "");
		String town = settings.getString("town", "");
		String phone = settings.getString("phone", "");
		String email = settings.getString("email", "");
		String insurance = settings.getString("insurance","");
		String dateOfBirth = settings.getString("dateOfBirth","");
		surnameEditText = (EditText)view.findViewById(R.id.surnameEditText);
		surnameEditText.setText(lastName);
		firstNameEditText = (EditText)view.findViewById(R.id.firstNameEditText);
		firstNameEditText.setText(firstName);
		streetEditText = (EditText)view.findViewById(R.id.streetEditText);
		streetEditText.setText(street);
		postCodeEditText = (EditText)view.findViewById(R.id.postCodeEditText);
		postCodeEditText.setText(post);
		townEditText = (EditText)view.findViewById(R.id.townEditText);
		townEditText.setText(town);
		phoneEditText = (EditText)view.findViewById(R.id.phoneEditText);
		phoneEditText.setText(phone);
		emailEditText = (EditText)view.findViewById(R.id.emailEditText);
		emailEditText.setText(email);
		insuranceEditText = (EditText)view.findViewById(R.id.insurance);
		insuranceEditText.setText(insurance);

		dateOfBirthEditText = (TextView)view.findViewById(R.id.dateOfBirthEditText);
		dateOfBirthEditText.setText(dateOfBirth);
		clearDate = (ImageView)view.findViewById(R.id.clearDate);
		// Shown only when a stored birth date exists; otherwise the icon keeps the visibility the
		// layout gives it.
		if (dateOfBirth.length() > 0)
			clearDate.setVisibility(View.VISIBLE);
		clearDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateOfBirthEditText.setText("");
				// INVISIBLE hides the icon but keeps its space in the layout.
				clearDate.setVisibility(View.INVISIBLE);
			}			
		});
		dateOfBirthEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens on today's date, not on the date already in the field.
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DATE);
				final DatePickerDialog startDatePickerDialog = new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								Calendar c = Calendar.getInstance();
								// The picker's month is zero-based like Calendar.MONTH, so it
								// passes straight through. Example: picking 5 March 2001 gives
								// month 2 and the text "2001-03-05".
								c.set(year, monthOfYear, dayOfMonth);
								dateOfBirthEditText.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
								clearDate.setVisibility(View.VISIBLE);
							}
						}, year, month, day);
				startDatePickerDialog.show();
			}
		});
		
		remarkEditText = (EditText)view.findViewById(R.id.remarksEditText);
		date1 = (EditText)view.findViewById(R.id.date1EditText);
		date2 = (EditText)view.findViewById(R.id.date2EditText);
		// The two preferred dates use the same picker as the birth date but have no clear icon; a
		// date left empty is omitted from the query.
		date1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DATE);
				final DatePickerDialog startDatePickerDialog = new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								Calendar c = Calendar.getInstance();
								c.set(year, monthOfYear, dayOfMonth);
								date1.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
							}
						}, year, month, day);
				startDatePickerDialog.show();
			}
		});		
		
		date2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DATE);
				final DatePickerDialog startDatePickerDialog = new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								Calendar c = Calendar.getInstance();
								c.set(year, monthOfYear, dayOfMonth);
								date2.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
							}
						}, year, month, day);
				startDatePickerDialog.show();
			}
		});
		// The time fields use a touch listener rather than a click listener; each listener
		// instance is bound to the one field it fills.
		fromTime1 = (TextView)view.findViewById(R.id.fromTime1EditText);
		fromTime1.setOnTouchListener(new TimeFieldClickListener(getActivity(), fromTime1));

		fromTime2 = (TextView)view.findViewById(R.id.fromTime2EditText);
		fromTime2.setOnTouchListener(new TimeFieldClickListener(getActivity(), fromTime2));
	
		toTime1 = (TextView)view.findViewById(R.id.toTime1EditText);
		toTime1.setOnTouchListener(new TimeFieldClickListener(getActivity(), toTime1));
		toTime2 = (TextView)view.findViewById(R.id.toTime2EditText);
		toTime2.setOnTouchListener(new TimeFieldClickListener(getActivity(), toTime2));

		contactRequesedBy = (Button)view.findViewById(R.id.contactRequestedBy);

		// The adapter's entries supply both the rows of the choice dialog and the text the button
		// shows afterwards.
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.contact_requested_by, R.layout.contact_request_by_row);

		
		contactRequesedBy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				 new AlertDialog.Builder(getActivity()).setCancelable(false).setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A row other than 0 or 1 leaves contactReqBy unchanged, but the button
						// text is still updated.
						if (which==0)
							contactReqBy = ContactReqBy.PHONE;
						else
							if (which==1)
								contactReqBy = ContactReqBy.EMAIL;
						contactRequesedBy.setText(adapter.getItem(which));
						// Black text replaces the red that showErrors may have set on the button.
						contactRequesedBy.setTextColor(getResources().getColor(android.R.color.black));
						dialog.dismiss();
					}
				}).create().show();
			}
		});
		// Lets the user switch to another centre through the centre list.
		TextView change = (TextView)view.findViewById(R.id.center_change);
		change.setOnClickListener(new View.OnClickListener()
		{
		  public void onClick(View arg0) {
			  ((Draveren)getActivity()).tabManager.navigateTo(HealthCentersFragment.class, "healthcenters", null);						 
		  }
		});
			 
		Button callBtn = (Button)view.findViewById(R.id.callBtn);
		callBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // An empty telephone, as when no centre was ever stored, skips the existence check
                // and calls the fixed number instead.
                if (healthCenter.getTelephone().length() > 0) {
                    // The stale-centre check runs only when the centre has a telephone; the
                    // fixed-number branch never consults the DAO.
                    HealthCenter hc = hcDAO.getByReference(healthCenter.getId());
                    // The stale-centre dialog appears when a centre is set ("-1" is none) but the
                    // DAO no longer finds it. Otherwise it calls straight away.
                    if ((hc == null) && !healthCenter.getId().equals("-1"))
                        showNotActualHCDialog();
                    else
                        makeCall(healthCenter.getTelephone(), healthCenter.getTelephone());
                }
                else
                    makeCall("0041440000000", "+41 44 000 00 00");
			}
		});
		
		Button sendBtn = (Button)view.findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The existence check runs before any validation or network check, so a stale
                // centre stops the send even when the form is incomplete.
                HealthCenter hc = hcDAO.getByReference(healthCenter.getId());
                // Same condition as the call button. A centre that is no longer stored is not
                // sent.
                if ((hc == null) && !healthCenter.getId().equals("-1"))
                    showNotActualHCDialog();
                else
				    sendRequest();
			}
		});

		return view;
	}
	
	/**
	 * Checks the connection first, then the form, and only then starts the background send; a
	 * failed check shows the offline dialog or marks the fields.
	 */
	private void sendRequest() {
		if (((Draveren)getActivity()).isOnline()) {
			if (validate())
				new RequestSender().execute();
			else
				showErrors();
		}
		else {
			showOfflineDialog();
		}
		
	}
	
	/**
	 * True only when every required field is filled and a contact method is chosen. Phone and
	 * email are trimmed, so whitespace alone counts as empty there, while the other fields accept
	 * it; street, remarks, dates and times are optional.
	 */
	private boolean validate() {
		return !(
				(surnameEditText.getText().length() == 0)||
				(firstNameEditText.getText().length() == 0)||
				(postCodeEditText.getText().length() == 0)||
				(townEditText.getText().length() == 0)||
				(insuranceEditText.getText().length() == 0)||
				(dateOfBirthEditText.getText().length() == 0)||
				(contactReqBy == null)||
				(phoneEditText.getText().toString().trim().length() == 0)||
				(emailEditText.getText().toString().trim().length() == 0)				
				);
	}
	
	/**
	 * Marks all required fields at once, whichever failed. Hint colours show only in empty fields,
	 * so filled ones look unchanged; the contact button's own text turns red, and the form is
	 * scrolled to the top first.
	 */
	private void showErrors() {
		scroll.scrollTo(0, 0);
		surnameEditText.setHintTextColor(getResources().getColor(R.color.red));
		firstNameEditText.setHintTextColor(getResources().getColor(R.color.red));
		postCodeEditText.setHintTextColor(getResources().getColor(R.color.red));
		townEditText.setHintTextColor(getResources().getColor(R.color.red));
		insuranceEditText.setHintTextColor(getResources().getColor(R.color.red));
		dateOfBirthEditText.setHintTextColor(getResources().getColor(R.color.red));
		
		phoneEditText.setHintTextColor(getResources().getColor(R.color.red));
		emailEditText.setHintTextColor(getResources().getColor(R.color.red));
		
		contactRequesedBy.setTextColor(getResources().getColor(R.color.red));
	}
	
	/**
	 * Builds the request URL from the host resource, "appointment.php?" and the form-encoded
	 * parameters. phone_id, lang and active_health_centre are always sent; other fields only when
	 * non-empty.
	 */
	private String getQueryString() throws UnsupportedEncodingException {
		Resources res = getResources();
		String url = res.getString(R.string.swissclick_host)+"appointment.php?";

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("phone_id", Draveren.getPhoneId()));
		params.add(new BasicNameValuePair("lang", Draveren.getLang()));
		if (surnameEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("last_name", surnameEditText.getText().toString()));
		if (firstNameEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("first_name", firstNameEditText.getText().toString()));
		if (dateOfBirthEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("birth_date", dateOfBirthEditText.getText().toString()));
		if (streetEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("street_number", streetEditText.getText().toString()));
		if (postCodeEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("post_code", postCodeEditText.getText().toString()));
		if (townEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("town", townEditText.getText().toString()));
		if (insuranceEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("insurance", insuranceEditText.getText().toString()));
		if (phoneEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("phone_number", phoneEditText.getText().toString()));
		if (emailEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("email", emailEditText.getText().toString()));
		if (remarkEditText.getText().length() > 0)
			params.add(new BasicNameValuePair("comment", remarkEditText.getText().toString()));
		if (date1.getText().length() > 0)
			params.add(new BasicNameValuePair("date1", date1.getText().toString()));
		if (date2.getText().length() > 0)
			params.add(new BasicNameValuePair("date2", date2.getText().toString()));
		if (fromTime1.getText().length() > 0)
			params.add(new BasicNameValuePair("time_from1", fromTime1.getText().toString()));
		if (fromTime2.getText().length() > 0)
			params.add(new BasicNameValuePair("time_from2", fromTime2.getText().toString()));
		if (toTime1.getText().length() > 0)
			params.add(new BasicNameValuePair("time_to1", toTime1.getText().toString()));
		if (toTime2.getText().length() > 0)
			params.add(new BasicNameValuePair("time_to2", toTime2.getText().toString()));
		
		
		// The id is sent as it is, "-1" when no centre is chosen.
		params.add(new BasicNameValuePair("active_health_centre", healthCenter.getId()));
		// email_contact is "0" for phone and "1" for email, and is left out when no method is
		// chosen.
		if ((contactReqBy != null) && contactReqBy.equals(ContactReqBy.PHONE)) {
			params.add(new BasicNameValuePair("email_contact", "0"));
		}
		else
			if ((contactReqBy != null) && contactReqBy.equals(ContactReqBy.EMAIL)) {
				params.add(new BasicNameValuePair("email_contact", "1"));
			}

		// Percent-encodes each name and value as UTF-8 and joins the pairs with "&"; for example a
		// remark "a b" becomes "comment=a+b".
		String query = URLEncodedUtils.format(params, "utf-8");
		return url+query;
	}
	
	
	/**
	 * Walks the XML reply event by event. Each TEXT event opens its own dialog: success when its
	 * text is exactly "0", the error message for any other text.
	 */
	private void handleResponse(InputStream in) throws XmlPullParserException, IOException {
		Resources res = getResources();
		XmlPullParser  parser = Xml.newPullParser();
		 
		// Namespace processing is switched off; only text content is inspected, never element
		// names.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, "UTF-8");
		int eventType = parser.getEventType();

	    while (eventType != XmlPullParser.END_DOCUMENT) {
	        if(eventType == XmlPullParser.TEXT){
	        	if (parser.getText().equals("0"))
		        	 new AlertDialog.Builder(getActivity())
		                 .setTitle(res.getString(R.string.success))
		                 .setMessage(res.getString(R.string.message_sent))
		                 .setIcon(android.R.drawable.ic_dialog_info)
		                 .setPositiveButton(android.R.string.ok, null)
		                 .show();
	        	else
		        	 new AlertDialog.Builder(getActivity())
		                 .setTitle(res.getString(R.string.error))
		                 .setMessage(res.getString(R.string.message_not_sent))
		                 .setIcon(android.R.drawable.ic_dialog_info)
		                 .setPositiveButton(android.R.string.ok, null)
		                 .show();
	        }
	        // Advances to the next event; the loop ends at END_DOCUMENT.
	        eventType = parser.next();
	      }		
	    
	}

	
	/**
	 * Sends the request off the UI thread and hands the buffered reply, or null on any failure,
	 * back to the UI thread.
	 */
	private class RequestSender extends AsyncTask<Void, Void, InputStream> {
		 
		@Override
		protected InputStream doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
	 
	    	InputStream content = null;
			try {
				String query = getQueryString();
		    	HttpGet httpGet = new HttpGet(query);
				HttpResponse response  = httpClient.execute(httpGet);
			   	HttpEntity entity = response.getEntity();
			   	// Buffering copies the body into memory, so the stream stays readable after the
			   	// connection manager is shut down in the finally block.
			   	BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			   	content = bufHttpEntity.getContent();; 
			} catch (Exception e) {
				// Any failure, from building the URL to reading the body, leaves content null.
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

	        return content;
		}
	 
		
		  @Override
		        protected void onPostExecute(InputStream data) {
		      		// When the fragment is no longer attached there is no activity for a dialog,
		      		// so the reply is dropped.
		      		if (getActivity() == null)
		      			return;
		      		// data is null after a failed request, which is shown as not sent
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
		      				      			
					      // The stream is closed only when handleResponse finishes without
					      // throwing.
					      data.close();
		      		} catch (Exception e) {
		      			e.printStackTrace();
		      		}
		        }
		    }

	/**
	 * Opens a 24-hour time picker when a finger lifts off its field, starting at the field's HH:mm
	 * value or at the current time, and writes the chosen time back as HH:mm.
	 */
	class TimeFieldClickListener implements View.OnTouchListener {

		private Context context;
		private TextView editText;
		// set by the cancel button so a time-set callback that follows it on older Android keeps
		// the field empty
		private boolean clearTime;
		
		public TimeFieldClickListener(Context context, TextView editText) {
			this.context = context;
			this.editText = editText;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acting only on ACTION_UP opens one dialog per tap rather than one for each down and
			// move event.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Calendar c = Calendar.getInstance();
				if (editText.getText().toString().length() > 0) {
					try {
						// A value that does not parse leaves the calendar at the current time.
						// Example: "14:30" opens the picker at hour 14, minute 30.
						Date date = new SimpleDateFormat("HH:mm").parse(editText.getText().toString());
						c.setTime(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
				// A new picker starts without the last one's cancel.
				clearTime = false;
	            TimePickerDialog mTimePicker = new TimePickerDialog(context,
	                    new TimePickerDialog.OnTimeSetListener() {
	                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
	        					Calendar c = Calendar.getInstance();
	        					// Only hour and minute matter, since only they are formatted into
	        					// the field.
	        					c.set(Calendar.HOUR_OF_DAY, selectedHour);
	        					c.set(Calendar.MINUTE, selectedMinute);
	        					if (clearTime) {
	                    			editText.setText("");
	    	            			clearTime = false;
	        					} else 
	        						editText.setText(new SimpleDateFormat("HH:mm").format(c.getTime()));
	                        }
	                 
	                    }, hour, minute, true);
	    			
	            // Replaces the default cancel button: it empties the field.
	            mTimePicker.setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	            	// Empties the field and raises clearTime, so a later time-set callback also
	            	// writes an empty string.
	            	public void onClick(DialogInterface dialog, int which) {
	            		editText.setText("");
	            		clearTime = true;
	            	}
	            });
	            mTimePicker.show();
			}
			// Returning false lets the view go on handling the touch itself.
			return false;
		}
	}
}
