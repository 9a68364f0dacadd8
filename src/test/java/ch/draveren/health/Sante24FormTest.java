/*
 * Tests the Santé24 message form reached from the Health tab. saveProfile writes the preferences
 * the form is prefilled from. The tests then fill or blank fields, send, and check the result
 * dialog and the server's request log, which holds each swissclick request with decoded
 * parameters. The cases cover a complete send, the red marking of missing fields, a refused
 * message, the offline dialog and a stopped server.
 */
package ch.draveren.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.TextView;

import ch.draveren.Draveren;
import ch.draveren.R;
import ch.draveren.fragment.health.Sante24FormFragment;
import ch.draveren.fragment.service.CommentsFragment;

import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.Test;

import stub.server.InsurerServer;

/** The message form to Santé24. */
public class Sante24FormTest extends Screens {

    /**
     * dateOfBirth is stored empty, so each test must still pick or type a birth date.
     */
    static void saveProfile(Context context) {
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("firstName", "Anna").putString("lastName", "Muster")
                .putString("street", "Seeweg 4").putString("post", "8001").putString("town", "Zürich")
                .putString("phone", "044 123 45 67").putString("email", "anna@example.ch")
                .putString("insurance", "123.456").putString("dateOfBirth", "").commit();
    }

    /**
     * Row 1 of the Health list opens Santé24; child 2 of its quick actions layout opens the form.
     */
    private void openForm() {
        touchTab(0);
        row(R.id.healthListView, 1);
        action(R.id.sante24QuickActions, 2);
    }

    private void set(int id, String value) {
        ((TextView) view(id)).setText(value);
    }

    /**
     * Empty required fields are marked through their hint colour, which is what this reads.
     */
    private int hintColor(int id) {
        return ((TextView) view(id)).getCurrentHintTextColor();
    }

    @Test
    public void prefilledFormWithCommentsIsSentAndConfirmed() throws Exception {
        // The profile is saved before the form opens, so the fields come prefilled.
        saveProfile(app);
        openForm();
        assertEquals("Muster", text(R.id.surnameEditText));
        assertEquals("Zürich", text(R.id.townEditText));
        assertEquals("123.456", text(R.id.insurance));
        set(R.id.countryEditText, "Switzerland");

        // The comments editor hands its text back to the form.
        click(R.id.myQueryEditText);
        assertTrue(current() instanceof CommentsFragment);
        set(R.id.comments, "Headache since Monday");
        // Saving returns to the form with the comment in myQueryEditText and the country typed
        // earlier still there.
        click(R.id.saveBtn);
        assertTrue(current() instanceof Sante24FormFragment);
        assertEquals("Headache since Monday", text(R.id.myQueryEditText));
        assertEquals("Switzerland", text(R.id.countryEditText));

        click(R.id.dateOfBirthEditText);
        ((DatePickerDialog) dialog()).updateDate(1980, Calendar.MAY, 7);
        // The picked date is shown as year-month-day.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1980-05-07", text(R.id.dateOfBirthEditText));
        // The contact choice is a list dialog: item 1 is E-mail, sent as email_contact=1, and item
        // 0 is Phone.
        click(R.id.contactRequestedBy);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("E-mail", text(R.id.contactRequestedBy));

        // Cleared so that entry 0 of the log is this send.
        server.clearLog();
        click(R.id.sendBtn);
        waitFor(() -> app.getString(R.string.message_sent).equals(message()));
        assertEquals(app.getString(R.string.success), shadowOf(dialog()).getTitle());
        // The logged request lists the phone id and lang=en first, then the form fields with
        // decoded values; it is accepted because every required parameter is non-blank and
        // email_contact is 0 or 1.
        assertEquals("/swissclick/contact_draveren.php?phone_id=" + Draveren.getPhoneId() + "&lang=en&last_name=Muster"
                + "&first_name=Anna&birth_date=1980-05-07&street_number=Seeweg 4&post_code=8001&town=Zürich"
                + "&country=Switzerland&phone_number=044 123 45 67&email=anna@example.ch&query=Headache since Monday"
                + "&insurance=123.456&email_contact=1", server.log().get(0));
    }

    @Test
    public void missingFieldsTurnRedAndNothingIsSent() {
        // Without a saved profile every field is empty, so the form stops before sending and the
        // log stays empty.
        openForm();
        server.clearLog();
        click(R.id.sendBtn);
        assertEquals(0, server.log().size());
        int red = app.getResources().getColor(R.color.red);
        int[] required = { R.id.surnameEditText, R.id.firstNameEditText, R.id.dateOfBirthEditText, R.id.streetEditText,
                R.id.postCodeEditText, R.id.townEditText, R.id.countryEditText, R.id.phoneEditText, R.id.emailEditText,
                R.id.insurance, R.id.myQueryEditText };
        for (int id : required)
            assertEquals(red, hintColor(id));
        // The contact button has no hint, so it is marked by its text colour; choosing Phone turns
        // it back to black.
        assertEquals(red, ((Button) view(R.id.contactRequestedBy)).getCurrentTextColor());
        click(R.id.contactRequestedBy);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Phone", text(R.id.contactRequestedBy));
        assertEquals(app.getResources().getColor(android.R.color.black), ((Button) view(R.id.contactRequestedBy)).getCurrentTextColor());
    }

    @Test
    public void refusedMessageShowsTheErrorAndOfflineShowsTheOfflineDialog() throws Exception {
        saveProfile(app);
        openForm();
        // Blank text passes the form but not the server.
        set(R.id.countryEditText, " ");
        set(R.id.dateOfBirthEditText, "1980-05-07");
        set(R.id.myQueryEditText, "Fever");
        click(R.id.contactRequestedBy);
        shadowOf(dialog()).clickOnItem(0);
        // The blank country passes the form but is refused, so the error dialog shows
        // message_not_sent.
        click(R.id.sendBtn);
        waitFor(() -> app.getString(R.string.message_not_sent).equals(message()));
        assertEquals(app.getString(R.string.error), shadowOf(dialog()).getTitle());

        server.clearLog();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active NetworkInfo is kept so it can be restored; with none, the offline message
        // appears at once and no request reaches the server.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.sendBtn);
        assertEquals(app.getString(R.string.no_internet_connection), message());
        assertEquals(0, server.log().size());

        // A request that fails on the way is not sent either.
        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network back but no server, the request fails and is reported as not sent;
        // finally restarts the server for the tests after this one.
        server.stop();
        try {
            click(R.id.sendBtn);
            waitFor(() -> app.getString(R.string.message_not_sent).equals(message()));
        } finally {
            server = InsurerServer.start(InsurerServer.DEFAULT_PORT, Paths.get(InsurerServer.DEFAULT_DATA_DIR));
        }
    }
}
