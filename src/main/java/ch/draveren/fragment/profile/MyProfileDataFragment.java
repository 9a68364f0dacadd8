/*
 * Edits the user's contact profile, kept in the "profile" SharedPreferences, and sends it to a
 * server as a GET query string. Fields are filled from the preferences. The stored "option" ("1"
 * by default, or "2") decides which check mark shows and which of the two send buttons is enabled;
 * tapping layout1 or layout2 stores and applies a choice. Save writes every field back, fires a
 * background request without request flags and confirms at once. Each send button checks
 * connectivity and the required fields, then RequestSender fetches the reply off the main thread
 * and handleResponse parses it as XML to report success or failure.
 */
package ch.draveren.fragment.profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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

public class MyProfileDataFragment extends BaseFragment{
	
	private EditText surnameEditText;
	private EditText firstNameEditText;
	private TextView dateOfBirthEditText;
	private EditText streetEditText;
	private EditText postCodeEditText;
	private EditText townEditText;
	private EditText phoneEditText;
	private EditText emailEditText;
	private EditText insuranceEditText;
	
	private ImageView check1;
	private ImageView check2;
	
	private ImageView clearDate;
	
	private Button sendBtn1;
	private Button sendBtn2;
	
	private ScrollView scroll;
	
	/**
	 * Null until the user picks or clears a birth date; afterwards it outlives the view and
	 * overrides the stored value when onCreateView runs again.
	 */
	private String date;
	
	/**
	 * apply writes asynchronously, so the choice is visible in memory at once while the disk write
	 * finishes later.
	 */
	private void saveOption(String option){		
		SharedPreferences settings = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();		
		editor.putString("option", option);		
		editor.apply();
	}
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View view = inflater.inflate(R.layout.my_profile_data, container, false);	
		
		scroll = (ScrollView)view.findViewById(R.id.scroll);
		
		SharedPreferences settings = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
		
		String firstName = settings.getString("firstName", "");
		String lastName = settings.getString("lastName", "");
		String street = settings.getString("street", "");
		String post = settings.getString("post", "");
		String town = settings.getString("town", "");
		String phone = settings.getString("phone", "");
		String email = settings.getString("email", "");
		String insurance = settings.getString("insurance", "");
		String dateOfBirth = settings.getString("dateOfBirth", "");
		
		sendBtn1 = (Button)view.findViewById(R.id.sendBtn1);
		sendBtn2 = (Button)view.findViewById(R.id.sendBtn2);
	
		check1 = (ImageView)view.findViewById(R.id.check1);
		check2 = (ImageView)view.findViewById(R.id.check2);
		
		// Any stored value other than "1" selects the second option.
		String option = settings.getString("option", "1");
		
		if(option.equals("1")){
			check1.setVisibility(View.VISIBLE);
			check2.setVisibility(View.INVISIBLE);
			
			sendBtn1.setEnabled(true);
			sendBtn2.setEnabled(false);
		}else{
			check1.setVisibility(View.INVISIBLE);
			check2.setVisibility(View.VISIBLE);
			
			sendBtn1.setEnabled(false);
			sendBtn2.setEnabled(true);
		}		
	
		RelativeLayout layout1 = (RelativeLayout)view.findViewById(R.id.layout1);
		RelativeLayout layout2 = (RelativeLayout)view.findViewById(R.id.layout2);
		
		layout1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				saveOption("1");
				
				check1.setVisibility(View.VISIBLE);
				check2.setVisibility(View.INVISIBLE);
				
				sendBtn1.setEnabled(true);
				sendBtn2.setEnabled(false);
			}
		});
		
		layout2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				saveOption("2");
								
				check1.setVisibility(View.INVISIBLE);
				check2.setVisibility(View.VISIBLE);
				
				sendBtn1.setEnabled(false);
				sendBtn2.setEnabled(true);
			}
		});
		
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
		
		// A non-null date, even "", wins over the preference, so a cleared date stays cleared when
		// the view is rebuilt before saving.
		if(date != null){
			dateOfBirthEditText.setText(date);
		}
		
		// The clear icon is only made visible here when some date text is present.
		if(dateOfBirthEditText.getText().length()>0){
			clearDate.setVisibility(View.VISIBLE);
		}
		
		clearDate.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Set to "" rather than null so the cleared state is kept if the view is
				// recreated.
				date = "";
				dateOfBirthEditText.setText("");
				clearDate.setVisibility(View.INVISIBLE);				
			}
		});
		
		dateOfBirthEditText.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// The picker always opens on today's date, whatever the field currently holds.
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);				
				
				new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					
					@SuppressLint("SimpleDateFormat")
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						
						Calendar c = Calendar.getInstance();						
						// Calendar months are zero-based like the picker's monthOfYear, so the
						// value passes through unchanged; picking the third month gives 2, which
						// "yyyy-MM-dd" prints as "03".
						c.set(year, monthOfYear, dayOfMonth);
						
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
						dateOfBirthEditText.setText(format.format(c.getTime()));
						// Copied into the field so the choice survives view recreation.
						date = dateOfBirthEditText.getText().toString();
						
						clearDate.setVisibility(View.VISIBLE);
					}					
				}, year, month, day).show();
				
			}
		});
		
		Button saveBtn = (Button)view.findViewById(R.id.saveBtn);
		
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				saveProfile();
			}
		});
		
		RelativeLayout myNotes = (RelativeLayout)view.findViewById(R.id.my_notes);
		
		myNotes.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				((Draveren)getActivity()).tabManager.navigateTo(NotesListFragment.class, "my_notes", null);
			}
		});
		
		sendBtn1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
							
				sendConsultationRequest();				
			}
		});
		
		sendBtn2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				sendCallbackRequest();
			}
		});
		
		return view;
	}	
	
	
	/**
	 * Builds the URL before checking connectivity, then sends only when validate passes, otherwise
	 * marks the missing fields. Any exception, including encoding errors from getQueryString, is
	 * only logged.
	 */
	private void sendConsultationRequest(){
		
		try {
			// "getConsultation" yields request_consultation=1 and request_offer=0 in the query.
			String url = getQueryString("getConsultation");
			
			if(((Draveren)getActivity()).isOnline()){
				
				if(validate()){
					new RequestSender().execute(url);
				}else{
					showErrors();
				}
				
			}else{
				showOfflineDialog();
			}
		} catch (Exception e) {
			Log.e("DRAVEREN", "Error: "+e.getMessage());
		}
		
	}
	
	
	/**
	 * Same flow as sendConsultationRequest, but for a callback request.
	 */
	private void sendCallbackRequest(){
		
		try {
			// "callBack" yields request_consultation=0 and request_offer=1.
			String url = getQueryString("callBack");
			
			if(((Draveren)getActivity()).isOnline()){
				
				if(validate()){
					new RequestSender().execute(url);
				}else{
					showErrors();
				}
				
			}else{
				showOfflineDialog();
			}
		} catch (Exception e) {
			Log.e("DRAVEREN", "Error: "+e.getMessage());
		}
		
	}

	
	/**
	 * True only when surname, first name, post code, email, phone and town are all non-empty.
	 * Phone and town are trimmed, so whitespace alone counts as empty there, while the other four
	 * are not trimmed. Street, insurance and birth date are optional.
	 */
	private boolean validate(){
		return surnameEditText.getText().length()==0 || firstNameEditText.getText().length()==0 || postCodeEditText.getText().length()==0
				|| emailEditText.getText().length()==0 || phoneEditText.getText().toString().trim().length()==0 
				|| townEditText.getText().toString().trim().length()==0 ? false : true;
	}
	
	
	/**
	 * Marks required fields by turning their hint text red; hints only show in empty fields, so
	 * filled fields look unchanged. It first scrolls to the top where the fields are.
	 */
	private void showErrors(){
	
		scroll.scrollTo(0, 0);
		
		surnameEditText.setHintTextColor(getResources().getColor(R.color.red));
		firstNameEditText.setHintTextColor(getResources().getColor(R.color.red));
		postCodeEditText.setHintTextColor(getResources().getColor(R.color.red));
		emailEditText.setHintTextColor(getResources().getColor(R.color.red));
		phoneEditText.setHintTextColor(getResources().getColor(R.color.red));
		townEditText.setHintTextColor(getResources().getColor(R.color.red));
		
	}
	
	
	/**
	 * Builds the full request URL from the host string resource, "contact_details.php?" and
	 * form-encoded parameters. phone_id and lang are always added; every other field is added only
	 * when its text is non-empty, untrimmed. With first name empty and surname "A B", the query
	 * holds "last_name=A+B" and no first_name.
	 */
	private String getQueryString(String type) throws UnsupportedEncodingException{
	
		Resources res = getResources();
		String url = res.getString(R.string.swissclick_host)+"contact_details.php?";
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
		params.add(new BasicNameValuePair("phone_id",Draveren.getPhoneId()));
		params.add(new BasicNameValuePair("lang", Draveren.getLang()));
		
		if(surnameEditText.getText().length()>0){
			params.add(new BasicNameValuePair("last_name",surnameEditText.getText().toString()));
		}
		
		if(firstNameEditText.getText().length()>0){
			params.add(new BasicNameValuePair("first_name",firstNameEditText.getText().toString()));
		}
		
		if(dateOfBirthEditText.getText().length()>0){
			params.add(new BasicNameValuePair("birth_date",dateOfBirthEditText.getText().toString()));
		}
		
		if(streetEditText.getText().length()>0){
			params.add(new BasicNameValuePair("street_number",streetEditText.getText().toString()));
		}
		
		if(postCodeEditText.getText().length()>0){
			params.add(new BasicNameValuePair("zip",postCodeEditText.getText().toString()));
		}
		
		if(townEditText.getText().length()>0){
			params.add(new BasicNameValuePair("location",townEditText.getText().toString()));
		}
		
		if(insuranceEditText.getText().length()>0){
			params.add(new BasicNameValuePair("insurance_number",insuranceEditText.getText().toString()));
		}
		
		if(phoneEditText.getText().length()>0){
			params.add(new BasicNameValuePair("phone_number",phoneEditText.getText().toString()));
		}
		
		if(emailEditText.getText().length()>0){
			params.add(new BasicNameValuePair("email",emailEditText.getText().toString()));
		}
		
		// A null type only saves the profile without requesting anything
		if(type != null){
			
			// For a non-null type both flags are always present; the two known types each set
			// exactly one to "1", any other type sends both as "0".
			if(type.equals("getConsultation")){
				params.add(new BasicNameValuePair("request_consultation","1"));
			}else{
				params.add(new BasicNameValuePair("request_consultation","0"));
			}
			
			
			if(type.equals("callBack")){
				params.add(new BasicNameValuePair("request_offer","1"));
			}else{
				params.add(new BasicNameValuePair("request_offer","0"));
			}			
		}
		
		// Form encoding in UTF-8 joins the pairs with '&' and turns spaces into '+'.
		String query = URLEncodedUtils.format(params, "utf-8");
		
		return url+query;	
		
	}
	
	
	/**
	 * Runs on the background thread of RequestSender. BufferedHttpEntity reads the whole body into
	 * memory, so the returned stream stays readable after the connection manager is shut down in
	 * finally. Any failure is printed and yields null.
	 */
	private InputStream sendRequest(String url){
		
		HttpClient httpClient = new DefaultHttpClient();
		
		InputStream content = null;
		try {
		
		    HttpGet httpGet = new HttpGet(url);
		   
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
	
	
	/**
	 * Walks every parse event of the reply; each text event shows its own dialog, success when the
	 * text is exactly "0" and failure for any other text. A reply with no text events shows no
	 * dialog.
	 */
	private void handleResponse(InputStream in) throws XmlPullParserException, IOException{
		
		Resources res = getResources();
		XmlPullParser parser = Xml.newPullParser();
       
		// Namespace processing is off, so element names are read as written.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);		
		parser.setInput(in, "UTF-8");
		
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {      		        	

        	// A text of "0" means the request was accepted
        	if(eventType == XmlPullParser.TEXT){
        		if(parser.getText().equals("0")){
            		new AlertDialog.Builder(getActivity())
            		    .setTitle(res.getString(R.string.success))
            		    .setMessage(res.getString(R.string.message_sent))
            		    .setIcon(android.R.drawable.ic_dialog_info)
            		    .setPositiveButton(android.R.string.ok, null)
            		    .show();
            	 }else{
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
	 * doInBackground runs off the main thread for the network call; onPostExecute runs on the main
	 * thread, where dialogs can be shown.
	 */
	private class RequestSender extends AsyncTask<String, Void, InputStream>{
         
        protected InputStream doInBackground(String... urls) {
        	
        	// Only the first URL is used; an empty call returns null, which onPostExecute reports
        	// as not sent.
        	if(urls.length>0){
        		return sendRequest(urls[0]);
        	}
        	
            return null;
        }
         
        protected void onPostExecute(InputStream data) {
                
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
				// The stream is closed only after a successful parse; parse errors are printed and
				// skip the close.
				handleResponse(data);
				data.close();
			} catch (Exception e) {
				e.printStackTrace();
			}          
        }
                 
    }
	
	
	/**
	 * Sends the profile without request flags, because getQueryString(null) adds neither flag. The
	 * reply is ignored and errors are only printed.
	 */
	private class SaveRequestSender extends AsyncTask<Void, Void, Void>{
        
        protected Void doInBackground(Void... params) {
        	
        	HttpClient httpClient = new DefaultHttpClient();
        	
        	try {
        		
        		String query = getQueryString(null);
        		
        		
	        	HttpGet httpGet = new HttpGet(query);                   
	            httpClient.execute(httpGet);
        	} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
        	
        	return null;
        	
        }
                
    }
	
	
	/**
	 * Saves the fields locally, then sends them to the server in the background; no validation is
	 * applied here, and the success dialog appears at once whatever the network outcome.
	 */
	private void saveProfile(){
		
		SharedPreferences settings = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);		
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("firstName", firstNameEditText.getText().toString());
		editor.putString("lastName", surnameEditText.getText().toString());
		editor.putString("street", streetEditText.getText().toString());
		editor.putString("post", postCodeEditText.getText().toString());
		editor.putString("town", townEditText.getText().toString());
		editor.putString("phone", phoneEditText.getText().toString());
		editor.putString("email", emailEditText.getText().toString());
		editor.putString("insurance", insuranceEditText.getText().toString());
		editor.putString("dateOfBirth", dateOfBirthEditText.getText().toString());
		
		// commit writes synchronously, unlike the apply in saveOption, so the preferences are on
		// disk before the request starts.
		editor.commit();
		
		new SaveRequestSender().execute();
		
		Resources res = getResources();
		
		(new AlertDialog.Builder((Draveren)getActivity()))
		.setTitle(res.getString(R.string.app_name))
		.setMessage(res.getString(R.string.Data_successfully_saved))
		.setNeutralButton(res.getString(R.string.OK), null)
		.show();
		
	}
	
}
