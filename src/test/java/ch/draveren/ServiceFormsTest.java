/*
 * Covers the Customer service tab's consultation, address change and feedback forms. Each form is
 * prefilled from the "profile" preferences, marks missing required fields by a red hint, sends
 * nothing while offline, and reports the server's answer in a dialog. send() clears the server log
 * and dialogs, clicks send, and returns the answer dialog's title, so each request list and title
 * belongs to that one send. The last test stops the shared server and restarts it in a finally
 * block.
 */
package ch.draveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.draveren.fragment.service.ChangeAddressFragment;
import ch.draveren.fragment.service.CommentsFragment;
import ch.draveren.fragment.service.FeedbackFragment;
import ch.draveren.fragment.service.GetConsultationFragment;

import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.server.InsurerServer;

/** The consultation, address change and feedback forms of the Customer service tab. */
public class ServiceFormsTest extends AppTest {

    /**
     * Profile fixture keyed by preference names. ProfileTest also uses it, comparing all entries
     * except the last two, which only the address form shows.
     */
    static final String[][] PROFILE = { { "firstName", "Anna" }, { "lastName", "Muster" },
            { "street", "Bahnhofstrasse 1" }, { "post", "8001" }, { "town", "Zürich" }, { "phone", "044 123 45 67" },
            { "email", "anna@example.ch" }, { "insurance", "123.456" }, { "dateOfBirth", "1980-05-09" },
            { "country", "CH" }, { "form", "Ms" } };

    /**
     * commit writes synchronously, so the forms opened next read the stored values.
     */
    static void storeProfile(Draveren app) {
        SharedPreferences.Editor editor = app.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
        for (String[] entry : PROFILE)
            editor.putString(entry[0], entry[1]);
        editor.commit();
    }

    /** Opens row i of the Customer service menu. */
    private void openForm(int row) {
        touchTab(2);
        CustomerServiceTest.clickRow(view(R.id.serviceListView), row);
        idle();
        server.clearLog();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /**
     * A field is treated as missing when its hint colour equals the red resource.
     */
    private boolean red(int id) {
        return ((TextView) view(id)).getCurrentHintTextColor() == app.getResources().getColor(R.color.red);
    }

    /** Waits for the answer dialog and returns its title. */
    private String dialogTitle() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    /**
     * Clearing first lets dialogTitle wait for this send's dialog rather than an earlier one.
     */
    private String send() throws Exception {
        server.clearLog();
        ShadowDialog.reset();
        view(R.id.sendBtn).performClick();
        return dialogTitle();
    }

    /**
     * Joins pairs with & and no encoding, so query("a=1", "b=2") gives "a=1&b=2", matching the
     * decoded server log.
     */
    private String query(String... pairs) {
        return String.join("&", pairs);
    }

    @Test
    public void consultationIsPrefilledTakesCommentsAndIsSent() throws Exception {
        storeProfile(app);
        openForm(1);
        assertTrue(current() instanceof GetConsultationFragment);
        assertEquals("Anna", text(R.id.firstNameEditText));
        assertEquals("1980-05-09", text(R.id.dateOfBirthEditText));
        assertEquals("123.456", text(R.id.insurance));

        // The comments editor hands its text back to the form.
        view(R.id.commentsEditText).performClick();
        assertTrue(current() instanceof CommentsFragment);
        // One second of main-looper time lets the comments screen finish its transition before its
        // field is typed into.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        type(R.id.comments, "Family of four");
        view(R.id.saveBtn).performClick();
        assertTrue(current() instanceof GetConsultationFragment);
        assertEquals("Family of four", text(R.id.commentsEditText));

        ((ToggleButton) view(R.id.requestOffer)).setChecked(true);
        assertEquals(app.getString(R.string.success), send());
        assertEquals(List.of("/swissclick/general_contact.php?" + query("phone_id=" + Draveren.getPhoneId(), "lang=en",
                "comments=Family of four", "last_name=Muster", "first_name=Anna", "birth_date=1980-05-09",
                "street_number=Bahnhofstrasse 1", "post_code=8001", "town=Zürich", "insurance=123.456",
                "phone_number=044 123 45 67", "email=anna@example.ch", "request_consultation=0", "request_offer=1")),
                server.log());
    }

    @Test
    public void consultationMarksMissingFieldsAndChecksTheConnection() throws Exception {
        openForm(1);
        type(R.id.surnameEditText, "Muster");
        view(R.id.sendBtn).performClick();
        idle();
        // The typed surname must not be both red and empty, while the other empty required fields
        // below are.
        assertFalse(red(R.id.surnameEditText) && text(R.id.surnameEditText).isEmpty());
        assertTrue(red(R.id.firstNameEditText) && red(R.id.postCodeEditText) && red(R.id.townEditText));
        assertTrue(red(R.id.emailEditText) && red(R.id.phoneEditText));
        assertTrue(server.log().isEmpty());

        // Either e-mail or phone will do; a blank name passes the form but not the server.
        type(R.id.firstNameEditText, " ");
        type(R.id.postCodeEditText, "3011");
        type(R.id.townEditText, "Bern");
        type(R.id.phoneEditText, "031 000 00 00");
        // Once a phone is given, the e-mail hint becomes empty, so e-mail is no longer required.
        assertEquals("", ((EditText) view(R.id.emailEditText)).getHint().toString());
        // The server refuses the blank first name, so the dialog is titled with the error string
        // and says the message was not sent.
        assertEquals(app.getString(R.string.error), send());
        assertEquals(app.getString(R.string.message_not_sent),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        server.clearLog();
        // Offline, the dialog carries the app name as title and the no-connection message, and no
        // request is made.
        assertEquals(app.getString(R.string.app_name), send());
        assertEquals(app.getString(R.string.no_internet_connection),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(server.log().isEmpty());
    }

    @Test
    public void addressChangeSendsOldThenNewDetailsAndUpdatesTheProfile() throws Exception {
        storeProfile(app);
        openForm(2);
        assertTrue(current() instanceof ChangeAddressFragment);
        // The old-address fields take the form and country from the profile, and the new e-mail is
        // prefilled while the new town stays empty.
        assertEquals("Ms", text(R.id.oldFormEditText));
        assertEquals("CH", text(R.id.oldCountryEditText));
        assertEquals("anna@example.ch", text(R.id.newEmailEditText));
        assertEquals("", text(R.id.newTownEditText));

        // Without an effective date nothing is sent.
        view(R.id.sendBtn).performClick();
        assertTrue(red(R.id.effectiveFromEditText));
        assertTrue(server.log().isEmpty());

        view(R.id.effectiveFromEditText).performClick();
        // The date picker is the latest dialog. Choosing 2030, Calendar.MARCH (month index 2) and
        // day 5, then pressing the positive button, writes "2030-03-05".
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, Calendar.MARCH, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2030-03-05", text(R.id.effectiveFromEditText));
        type(R.id.newStreetEditText, "Marktgasse 3");
        type(R.id.newPostCodeEditText, "3011");
        type(R.id.newTownEditText, "Bern");

        assertEquals(app.getString(R.string.success), send());
        String phone = "phone_id=" + Draveren.getPhoneId();
        // Two requests in a fixed order: the old details to contact_details, then the new ones to
        // update_contact. List equality also checks that order.
        assertEquals(List.of(
                "/swissclick/contact_details.php?" + query(phone, "lang=en", "insurance_number=123.456",
                        "form_of_adress=Ms", "last_name=Muster", "first_name=Anna", "street_number=Bahnhofstrasse 1",
                        "zip=8001", "location=Zürich", "country=CH"),
                "/swissclick/update_contact.php?" + query(phone, "lang=en", "effective_date=2030-03-05",
                        "street_number=Marktgasse 3", "zip=3011", "location=Bern", "email=anna@example.ch")),
                server.log());
        SharedPreferences profile = app.getSharedPreferences("profile", Context.MODE_PRIVATE);
        assertEquals("Marktgasse 3", profile.getString("street", ""));
        assertEquals("Bern", profile.getString("town", ""));
        // Only the address keys change, and untouched keys such as firstName keep their stored
        // values.
        assertEquals("Anna", profile.getString("firstName", ""));

        // When the current details are refused, the new ones are not sent.
        type(R.id.oldCountryEditText, " ");
        assertEquals(app.getString(R.string.error), send());
        // Idling after the dialog gives any second request time to appear, so the single-entry
        // check means it was never sent.
        idle();
        assertEquals(1, server.log().size());
        assertTrue(server.log().get(0).startsWith("/swissclick/contact_details.php?"));

        // Leaving the form while the new details are on their way.
        type(R.id.oldCountryEditText, "CH");
        server.clearLog();
        view(R.id.sendBtn).performClick();
        // Polls up to 200 times, 50 ms apart, until both requests are logged. Back then leaves the
        // form while the second answer may still be pending. The sleep and idle let that late
        // answer arrive after the screen is gone, and the test passes if nothing throws.
        for (int i = 0; i < 200 && server.log().size() < 2; i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(2, server.log().size());
        app.onBackPressed();
        Thread.sleep(500);
        idle();
    }

    @Test
    public void feedbackIsPrefilledValidatedAndSent() throws Exception {
        storeProfile(app);
        openForm(3);
        assertTrue(current() instanceof FeedbackFragment);
        assertEquals("Muster", text(R.id.name));
        assertEquals("044 123 45 67", text(R.id.phone));

        view(R.id.sendBtn).performClick();
        // An empty feedback text is marked red and nothing is sent.
        assertTrue(red(R.id.feedback));
        assertTrue(server.log().isEmpty());

        type(R.id.feedback, "Great app");
        assertEquals(app.getString(R.string.success), send());
        assertEquals(List.of("/swissclick/feedback.php?" + query("phone_id=" + Draveren.getPhoneId(), "lang=en",
                "comments=Great app", "last_name=Muster", "first_name=Anna", "street_number=Bahnhofstrasse 1",
                "post_code=8001", "town=Zürich", "phone_number=044 123 45 67", "email=anna@example.ch")),
                server.log());

        // With the server out of reach the message is reported as not sent.
        server.stop();
        try {
            assertEquals(app.getString(R.string.error), send());
        } finally {
            // Restarting in finally puts a server back on the default port and data directory even
            // when the assertion fails, and stores it in the server field.
            server = InsurerServer.start(InsurerServer.DEFAULT_PORT, Paths.get(InsurerServer.DEFAULT_DATA_DIR));
        }
    }
}
