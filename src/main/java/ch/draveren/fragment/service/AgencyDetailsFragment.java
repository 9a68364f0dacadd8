/*
 * Shows one health center's details and wires its phone, email, map, consultation and share
 * actions to helpers and to the activity's tab manager. The center comes once from the fragment
 * arguments and is kept in a field that every click handler, menu item and the outgoing request
 * read. The "my_agency" preferences hold the saved agency id. The specify button either saves this
 * center there or, if it is already saved, navigates to AgencyFragment. Saving also starts a
 * background GET that sends the phone id and agency id to a server.
 */
package ch.draveren.fragment.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import ch.draveren.BaseFragment;
import ch.draveren.R;
import ch.draveren.Draveren;
import ch.draveren.domain.HealthCenter;
import ch.draveren.fragment.health.LocationFragment;
import ch.draveren.helper.ListTagHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AgencyDetailsFragment extends BaseFragment {

    /**
     * Set in onCreateView before any listener is attached, so every handler, menu item and
     * getQueryString can rely on it.
     */
    private HealthCenter center;
    private TextView specifyBtn;
    /**
     * Starts as the id stored under "id" in "my_agency", or "" when nothing is saved. It is
     * updated in memory after saving, so the button's next tap navigates instead of saving again.
     */
    private String agencyId;
    private ImageView hcShareBtn;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.agency_details, container, false);
        // The arguments must hold a Serializable HealthCenter under "healthCenter". Otherwise the
        // following lines throw when they dereference center.
        this.center = (HealthCenter)getArguments().getSerializable("healthCenter");
        final TextView title = (TextView) view.findViewById(R.id.hcSubTitle);
        final TextView address = (TextView) view.findViewById(R.id.address);
        final TextView phone = (TextView) view.findViewById(R.id.phone);
        final TextView fax = (TextView) view.findViewById(R.id.fax);
        final TextView email = (TextView) view.findViewById(R.id.email);
        final TextView openHours = (TextView) view.findViewById(R.id.openingHours);
        final TextView contactPerson = (TextView) view.findViewById(R.id.contactPerson);

        title.setText(center.getName());
        // Three-line address block: name, street, place.
        address.setText(center.getName() + "\n" + center.getAddress().getStrasse() + "\n" + center.getAddress().getOrt());
        fax.setText(center.getFax());
        phone.setText(center.getTelephone());
        // The underline marks the phone as tappable. The email and map link get the same treatment
        // below.
        phone.setPaintFlags(phone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        phone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                makeCall(center.getTelephone(), center.getTelephone());
            }
        });
        email.setText(center.getEmail());
        email.setPaintFlags(email.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        email.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The center's address fills the first argument and the other two are empty. The
                // share menu's mail item does the reverse: empty first argument, other two filled.
                sendEmail(center.getEmail(), "", "");
            }
        });
        // Opening hours are stored as HTML. ListTagHandler receives the tags Html.fromHtml does
        // not handle itself; no image getter is given.
        openHours.setText(Html.fromHtml(center.getOpenHours(), null, new ListTagHandler()));
        contactPerson.setText(center.getAgenturleiter().getName() + "\n" + center.getAgenturleiter().getFunction());

        final TextView mapLink = (TextView) view.findViewById(R.id.displayInMaps);
        mapLink.setPaintFlags(mapLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mapLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openMap();
            }
        });

        TextView consultBtn = (TextView) view.findViewById(R.id.get_consultation);
        consultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Draveren)getActivity()).tabManager.navigateTo(GetConsultationFragment.class, "consultation", null);
            }
        });

        specifyBtn = (TextView) view.findViewById(R.id.specify_my_agency);

        // Same file and key that specifyAsMyAgency writes, so a center saved earlier is recognised
        // here.
        SharedPreferences savedAgency = getActivity().getSharedPreferences("my_agency", Context.MODE_PRIVATE);
        agencyId = savedAgency.getString("id", "");

        // Only when this center is the saved one does the label change; otherwise the layout's own
        // text stays.
        if (center.getId().equals(agencyId)) {
            specifyBtn.setText(R.string.Find_new_agency);
        }

        specifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares against the field rather than rereading preferences, so the else
                // branch's update takes effect on the next tap.
                if (center.getId().equals(agencyId)) {
                    ((Draveren)getActivity()).tabManager.navigateTo(AgencyFragment.class, "agency", null);
                } else {
                    // Saving happens first, then the label and agencyId change. From then on a tap
                    // navigates to AgencyFragment.
                    specifyAsMyAgency();
                    specifyBtn.setText(R.string.Find_new_agency);
                    agencyId = center.getId();
                }
            }
        });

        TextView mapBtn = (TextView) view.findViewById(R.id.open_map);
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });

        hcShareBtn = (ImageView) view.findViewById(R.id.hcShareBtn);

        // Registration lets openContextMenu on this view show the menu built in
        // onCreateContextMenu. A plain click therefore opens it, as does a long press.
        registerForContextMenu(hcShareBtn);
        hcShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().openContextMenu(hcShareBtn);
            }
        });

        return view;
    }

    /**
     * Writes the center's id, title, email and phone to "my_agency". commit writes synchronously,
     * so the values are stored before RequestSender starts.
     */
    private void specifyAsMyAgency() {
        SharedPreferences agency = getActivity().getSharedPreferences("my_agency", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = agency.edit();
        editor.putString("id", center.getId());
        editor.putString("title", center.getName());
        editor.putString("email", center.getEmail());
        editor.putString("phone", center.getTelephone());
        editor.commit();

        // The network call runs off the main thread. Its outcome is not reported back to the
        // screen.
        new RequestSender().execute();
    }

    /**
     * Passes the center's coordinates and name under the keys lat, lon and title.
     */
    private void openMap() {
        Bundle args = new Bundle();
        args.putDouble("lat", center.getAddress().getLatitude());
        args.putDouble("lon", center.getAddress().getLongitude());
        args.putString("title", center.getName());

        ((Draveren)getActivity()).tabManager.navigateTo(LocationFragment.class, "location", args);
    }

    /**
     * Inflates health_center_menu each time the share button's menu opens. Its mail, sms and
     * addressBook ids are handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.health_center_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // True marks the item as handled. Any other id returns false so normal menu processing
        // continues.
        switch (item.getItemId()) {
            case R.id.mail:
                // Empty recipient, name as subject. The body adds the opening hours as the raw
                // stored string, not rendered through Html.fromHtml as on screen.
                sendEmail("", center.getName(),
                        center.getName() + "\n" + center.getAddress().getStrasse() + "\n" + center.getAddress().getOrt() + "\n" + center.getOpenHours());
                return true;
            case R.id.sms:
                // Shorter text than the mail: name, street and place, without opening hours.
                share(
                        center.getName() +
                                "\n" + center.getAddress().getStrasse() +
                                "\n" + center.getAddress().getOrt()
                );
                return true;
            case R.id.addressBook:
                saveToAddressBook();
                return true;
            default:
                return false;

        }
    }

    /**
     * Opens the contacts app's insert screen prefilled rather than writing contacts directly, so
     * the user confirms the save. Phone and email travel as ContentValues rows in Insert.DATA,
     * each tagged with its MIMETYPE so the editor knows the row kind.
     */
    private void saveToAddressBook() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, center.getName());

        ArrayList<ContentValues> data = new ArrayList<ContentValues>();

        ContentValues phones = new ContentValues();
        phones.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phones.put(ContactsContract.CommonDataKinds.Phone.NUMBER, center.getTelephone());
        data.add(phones);

        ContentValues email = new ContentValues();
        email.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        email.put(ContactsContract.CommonDataKinds.Email.DATA, center.getEmail());
        data.add(email);

        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

        // Throws ActivityNotFoundException if no installed app handles the insert intent.
        startActivity(intent);
    }

    // Reports the newly chosen default agency to the server in the background.
    private class RequestSender extends AsyncTask<Void, Void, Void> {
        /**
         * Uses a fresh client per run and ignores the response. Any exception, from building the
         * URL or from the network, is only printed. The finally block shuts the connection manager
         * down even on failure.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient client = new DefaultHttpClient();
            try {
                String query = getQueryString();
                // Logs the full URL, including the phone id, under the tag DRAVEREN.
                Log.d("DRAVEREN", query);
                HttpGet requestMethod = new HttpGet(query);
                client.execute(requestMethod);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Builds host + "default_agency.php?" + form-encoded pairs. No separator is added after the
     * host resource, so it must end with "/" for the path to join. For example, phone_id "abc" and
     * agency_id "12 3" give "…default_agency.php?phone_id=abc&agency_id=12+3".
     */
    private String getQueryString() throws UnsupportedEncodingException {

        Resources res = getResources();
        StringBuilder builder = new StringBuilder();
        builder.append(res.getString(R.string.swissclick_host));
        builder.append("default_agency.php");
        builder.append("?");

        List<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();

        data.add(new BasicNameValuePair("phone_id", Draveren.getPhoneId()));
        data.add(new BasicNameValuePair("agency_id", center.getId()));

        // Form encoding in UTF-8 joins pairs with "&" and turns spaces into "+", so ids with
        // spaces or symbols stay valid in the URL.
        String query = URLEncodedUtils.format(data, "utf-8");
        builder.append(query);
        return builder.toString();
    }
}
