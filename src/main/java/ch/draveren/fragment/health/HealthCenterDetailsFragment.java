/*
 * Shows one health centre passed in the fragment arguments under "healthCenter" and wires its
 * actions: calling, mailing, opening its web link, showing it on a map, booking an appointment,
 * marking it as the user's own centre and sharing it through a context menu. The centre is read
 * once in onCreateView into the center field, which every listener and helper reads later. Marking
 * a centre stores its fields in the "my_hc" private preferences and then reports the choice to a
 * server in the background through RequestSender.
 */
package ch.draveren.fragment.health;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.domain.HealthCenter;
import ch.draveren.helper.ListTagHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HealthCenterDetailsFragment extends BaseFragment {
	
	/**
	 * Set in onCreateView from the arguments; every click handler and helper reads it without a
	 * null check, so the fragment must be created with that argument.
	 */
	private HealthCenter center;
	/**
	 * Kept as a field so the click listener can open the context menu registered on this same
	 * view.
	 */
	private ImageView hcShareBtn;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
			// Inflate the layout
			View view = inflater.inflate(R.layout.health_center_details, container, false);
			center = (HealthCenter)getArguments().getSerializable("healthCenter");
			
			TextView name = (TextView)view.findViewById(R.id.hcSubTitle);
			TextView address = (TextView)view.findViewById(R.id.address);
			TextView phone = (TextView)view.findViewById(R.id.phone);
			TextView fax = (TextView)view.findViewById(R.id.fax);
			TextView email = (TextView)view.findViewById(R.id.email);
			TextView internet = (TextView)view.findViewById(R.id.url);
			TextView openHours = (TextView)view.findViewById(R.id.openingHours);
			TextView medicalOffer = (TextView)view.findViewById(R.id.medicine);
			TextView therapeuticOffer = (TextView)view.findViewById(R.id.treatment);
			
			name.setText(center.getName());
			// The address block repeats the name above street and town, one per line.
			address.setText(center.getName()+'\n'+center.getAddress().getStrasse()+'\n'+center.getAddress().getOrt());
			fax.setText(center.getFax());
			
			
			
			phone.setText(center.getTelephone());
			// Underlining is the visual hint that the phone, email, web and map texts can be
			// tapped.
			phone.setPaintFlags(phone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			phone.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The two-argument makeCall gets the number twice; it is re-read from center
					// at tap time.
					makeCall(center.getTelephone(), center.getTelephone());
				}
			});
			
			// A null or empty email shows the appointment_title text instead and gets no click
			// listener, so tapping the field then does nothing.
			if (center.getEmail()!=null && center.getEmail().length()>0) {
				email.setText(center.getEmail());
				email.setPaintFlags(email.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				email.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						sendEmail(center.getEmail(), "", "");
					}
				});
			} else {
				email.setText(R.string.appointment_title);
			}
			
			// No text is set on the web field here, only the underline and a handler; a tap hands
			// center.getLink() to whatever activity handles ACTION_VIEW for that URI.
			internet.setPaintFlags(internet.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			internet.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
	                i.setData(Uri.parse(center.getLink()));
	                startActivity(i);
				}
			});
			// Opening hours and both offers are stored as HTML; ListTagHandler is passed as the
			// tag handler, which Html.fromHtml calls for tags it does not handle itself.
			openHours.setText(Html.fromHtml(center.getOpenHours(),null, new ListTagHandler()));
			medicalOffer.setText(Html.fromHtml(center.getMedicalOffer(), null, new ListTagHandler()));
			therapeuticOffer.setText(Html.fromHtml(center.getTherapeuticOffer(), null, new ListTagHandler()));
			
			TextView mapLink = (TextView)view.findViewById(R.id.displayInMaps);
			mapLink.setPaintFlags(mapLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			mapLink.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openMap();
				}
			});
			
			TextView appointment = (TextView) view.findViewById(R.id.appointment_text);
			
			// With an email the appointment screen opens with name, town, id, phone and mail in
			// the bundle; without one the tap falls back to calling the centre.
			appointment.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (center.getEmail()!=null && center.getEmail().length()>0) {
						Bundle bundle = new Bundle();
						bundle.putString("hc_name", center.getName());
						bundle.putString("hc_ort", center.getAddress().getOrt());
						bundle.putString("hc_id", center.getId());
						bundle.putString("hc_phone", center.getTelephone());
						bundle.putString("hc_mail", center.getEmail());
						((Draveren)getActivity()).tabManager.navigateTo(AppointmentFragment.class, "appointment", bundle);
					} else {
						makeCall(center.getTelephone(), center.getTelephone());
					}
				}
			});
			
			// This button and the map link above share openMap, so both open the same location
			// screen.
			TextView mapBtn = (TextView)view.findViewById(R.id.open_map_text);
			mapBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openMap();
				}
			});
			
			TextView addHcBtn = (TextView)view.findViewById(R.id.add_hc_text);
            // The "my_hc" file holds the one centre the user has chosen; its "id" is compared with
            // this centre's id to pick the button label.
            SharedPreferences settings = getActivity().getSharedPreferences("my_hc", Context.MODE_PRIVATE);
            if (center.getId().equals(settings.getString("id", ""))) {
                addHcBtn.setText(R.string.Find_new_health_centre);
            }
			addHcBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
		            SharedPreferences settings = getActivity().getSharedPreferences("my_hc", Context.MODE_PRIVATE);
		            // The check is repeated at tap time because the stored id can change after the
		            // view was built: once saveHealthCentre has run, the next tap on this same
		            // button takes the back path.
		            if (center.getId().equals(settings.getString("id", ""))) {
		                ((Draveren)getActivity()).onBackPressed();
		            } else {
		                saveHealthCentre();
		            }
				}
			});
			
			hcShareBtn = (ImageView)view.findViewById(R.id.hcShareBtn);
            // Registering lets openContextMenu below show the menu on a plain tap as well as on a
            // long press.
            registerForContextMenu(hcShareBtn);
            hcShareBtn.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    getActivity().openContextMenu(hcShareBtn);
                }
            });
			
		return view;
		
	}
	
	/**
	 * Overwrites the previous choice key by key, so only one centre is stored at a time; the town,
	 * not the street, goes under "address".
	 */
	private void saveHealthCentre() {
        SharedPreferences settings = getActivity().getSharedPreferences("my_hc", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        editor.putString("id",center.getId());
        editor.putString("title", center.getName());
        editor.putString("address", center.getAddress().getOrt());
        editor.putString("phone", center.getTelephone());
        editor.putString("email", center.getEmail());
        
        // commit writes synchronously, so the preferences are saved before the server request is
        // started.
        editor.commit();
        
        // A new task instance is created per call, since an AsyncTask can be executed only once.
        new RequestSender().execute();
    }
	
	/**
	 * Passes the coordinates, and the centre name as title, to LocationFragment through the tab
	 * manager.
	 */
	private void openMap() {
		Bundle bundle = new Bundle();
		bundle.putDouble("lat", center.getAddress().getLatitude());
		bundle.putDouble("lon", center.getAddress().getLongitude());
		bundle.putString("title", center.getName());
		((Draveren)getActivity()).tabManager.navigateTo(LocationFragment.class, "location", bundle);
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.health_center_menu, menu);
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    // The mail item sends to an empty address with the name as second argument and a body of
	    // name, street, town, hours and both offers, one per line; the last three are the raw HTML
	    // strings, not the rendered text.
	    switch (item.getItemId()) {
        case R.id.mail:
            sendEmail("", center.getName(), center.getName()+'\n'+center.getAddress().getStrasse()+'\n'
            		+center.getAddress().getOrt()+'\n'+center.getOpenHours()+'\n'
            		+center.getMedicalOffer()+'\n'+center.getTherapeuticOffer());
            return true;
        // The sms item passes only name, street and town to share.
        case R.id.sms:
            share(center.getName()+'\n'+center.getAddress().getStrasse()+'\n'+center.getAddress().getOrt());
            return true;
        case R.id.addressBook:
            saveToAddressBook();
            return true;

        // Returning false lets the system offer the item to other handlers, which matters because
        // context-menu selections are dispatched to the activity's fragments in turn.
        default:
            return false;
	    }
    }
	
	/**
	 * Opens the contacts app's insert screen pre-filled instead of writing to the contacts
	 * provider directly; the user confirms the save there.
	 */
	private void saveToAddressBook() {
	    Intent intent = new Intent(Intent.ACTION_INSERT);
	    intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
	    intent.putExtra(ContactsContract.Intents.Insert.NAME, center.getName());

	    // Each ContentValues is one data row typed by its MIMETYPE: one phone row and one email
	    // row.
	    ArrayList<ContentValues> data = new ArrayList<ContentValues>();

	    ContentValues phone = new ContentValues();
	    phone.put(ContactsContract.Data.MIMETYPE,
	        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
	    phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, center.getTelephone());
	    data.add(phone);

	    ContentValues email = new ContentValues();
	    email.put(ContactsContract.Data.MIMETYPE,
	        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
	    email.put(ContactsContract.CommonDataKinds.Email.DATA, center.getEmail());
	    data.add(email);

	    intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

	    startActivity(intent);
	}
	
	private String getQueryString() throws UnsupportedEncodingException {
        Resources res = getResources();
        // Builds a GET URL such as host + "default_health_centre.php?phone_id=a+b&centre_id=7".
        // Values are form-encoded as UTF-8, so a space becomes '+'.
        String url = res.getString(R.string.swissclick_host)+"default_health_centre.php?";
        
        // The order of the list sets the query order: phone_id first, then centre_id.
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("phone_id",Draveren.getPhoneId()));
        qparams.add(new BasicNameValuePair("centre_id",center.getId()));

        String paramString = URLEncodedUtils.format(qparams, "utf-8");
        return url+paramString;
    }
	
	/**
	 * Runs the HTTP GET built by getQueryString off the UI thread, as Android does not allow
	 * network calls on the main thread; the response is never read, so the request only notifies
	 * the server.
	 */
	private class RequestSender extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                String url = getQueryString();
                Log.d("DRAVEREN", url);
                HttpGet get = new HttpGet(url);

                httpClient.execute(get);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Shutting down the connection manager in finally releases the client's
                // connections whether the request succeeded or not; each call builds a new client.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
        
    }
    
}
