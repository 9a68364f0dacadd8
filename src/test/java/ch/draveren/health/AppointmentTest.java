/*
 * Exercises the appointment form, opened from the health menu or from a centre's details, with the
 * profile saved by the Santé24 form test supplying the prefilled name and phone. The tests pick
 * dates and times through their dialogs, check the full request sent to appointment.php, the
 * not-sent message when the server is down, and the red markers on missing required fields. Other
 * tests cover a chosen centre kept in the "my_hc" preferences: one without an e-mail address gets
 * a call, choose or cancel dialog, and one that is no longer among the stored centres can be
 * removed or replaced. Several tests first open the centre list once so that the centres are
 * stored.
 */
package ch.draveren.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import ch.draveren.Draveren;
import ch.draveren.R;
import ch.draveren.fragment.health.AppointmentFragment;
import ch.draveren.fragment.health.HealthCentersFragment;
import ch.draveren.fragment.health.HealthFragment;

import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.server.InsurerServer;

/** The appointment form. */
public class AppointmentTest extends Screens {

    private void openFromHealthMenu() {
        touchTab(0);
        // Quick action 0 of the health menu opens the form.
        action(R.id.healthQuickActions, 0);
        assertTrue(current() instanceof AppointmentFragment);
    }

    private void myCentre(String id, String email) {
        // commit() writes synchronously, so the preferences hold the centre before the form reads
        // them on opening.
        app.getSharedPreferences("my_hc", Context.MODE_PRIVATE).edit().putString("id", id).putString("title", "Health Centre Zürich Stadelhofen")
                .putString("address", "8001 Zürich").putString("phone", "+41 44 000 30 01").putString("email", email).commit();
    }

    /** Opens the health centre list once, which stores the centres. */
    private void loadCentres() throws Exception {
        touchTab(0);
        row(R.id.healthListView, 2);
        action(R.id.quickActions, 0);
        // The list gets its adapter only once the centres have loaded, so waiting for it means
        // they are stored.
        waitFor(() -> ((ListView) view(R.id.hcListView)).getAdapter() != null);
        settle();
    }

    private void pickDate(int field, int year, int month, int day) {
        // Months are zero-based, as with the Calendar constants: Calendar.MAY (4) is sent as 05.
        click(field);
        ((DatePickerDialog) dialog()).updateDate(year, month, day);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private void pickTime(int field, int hour, int minute) {
        // The time fields open their dialog on a touch-up event, so an ACTION_UP is dispatched
        // instead of a click.
        view(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ((TimePickerDialog) dialog()).updateTime(hour, minute);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void appointmentAtTheShownCentreIsSent() throws Exception {
        // Supplies the name, phone and address fields that the form prefills and that appear in
        // the request below.
        Sante24FormTest.saveProfile(app);
        loadCentres();
        // Row 0 is the Bern centre with id 302, which is sent as active_health_centre.
        row(R.id.hcListView, 0);
        click(R.id.appointment_text);
        assertTrue(current() instanceof AppointmentFragment);
        assertEquals("Health Centre Bern Station", text(R.id.center_name));
        assertEquals("3011 Bern", text(R.id.center_ort));
        assertEquals("Anna", text(R.id.firstNameEditText));
        assertEquals("044 123 45 67", text(R.id.phoneEditText));

        pickDate(R.id.dateOfBirthEditText, 1980, Calendar.MAY, 7);
        pickDate(R.id.date1EditText, 2025, Calendar.JANUARY, 15);
        // Single-digit hours and minutes are zero-padded, as in "09:05".
        pickTime(R.id.fromTime1EditText, 9, 5);
        pickTime(R.id.toTime1EditText, 11, 30);
        assertEquals("09:05", text(R.id.fromTime1EditText));
        ((TextView) view(R.id.remarksEditText)).setText("Back pain");
        click(R.id.contactRequestedBy);
        // Item 0 of the contact choice is sent as email_contact=0.
        shadowOf(dialog()).clickOnItem(0);

        // Clearing the log makes the appointment request get(0).
        server.clearLog();
        click(R.id.sendBtn);
        waitFor(() -> app.getString(R.string.message_sent).equals(message()));
        // Parameters come in a fixed order, with values logged unescaped; lang follows the app
        // language and phone_id comes from Draveren.getPhoneId().
        assertEquals("/swissclick/appointment.php?phone_id=" + Draveren.getPhoneId() + "&lang=en&last_name=Muster"
                + "&first_name=Anna&birth_date=1980-05-07&street_number=Seeweg 4&post_code=8001&town=Zürich"
                + "&insurance=123.456&phone_number=044 123 45 67&email=anna@example.ch&comment=Back pain"
                + "&date1=2025-01-15&time_from1=09:05&time_to1=11:30&active_health_centre=302&email_contact=0",
                server.log().get(0));

        // A request that fails on the way is shown as not sent.
        server.stop();
        // With the server stopped the request fails, and the form must report it as not sent.
        try {
            click(R.id.sendBtn);
            waitFor(() -> app.getString(R.string.message_not_sent).equals(message()));
        } finally {
            // Restarted in finally, so later tests have a server even if the wait above fails.
            server = InsurerServer.start(InsurerServer.DEFAULT_PORT, Paths.get(InsurerServer.DEFAULT_DATA_DIR));
        }
    }

    @Test
    public void cancelledTimeIsEmptiedAndAFormWithoutCentreIsSent() throws Exception {
        Sante24FormTest.saveProfile(app);
        openFromHealthMenu();
        // Opened from the menu with no centre chosen, the form shows the prompt to pick one.
        assertEquals(app.getString(R.string.Please_select_health_centre), text(R.id.center_name));
        pickTime(R.id.fromTime1EditText, 9, 5);
        view(R.id.fromTime1EditText).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Cancelling the reopened time dialog empties the field instead of keeping 09:05.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", text(R.id.fromTime1EditText));
        pickTime(R.id.fromTime1EditText, 10, 15);
        assertEquals("10:15", text(R.id.fromTime1EditText));

        pickDate(R.id.dateOfBirthEditText, 1980, Calendar.MAY, 7);
        click(R.id.contactRequestedBy);
        // Item 1 is sent as email_contact=1.
        shadowOf(dialog()).clickOnItem(1);
        server.clearLog();
        click(R.id.sendBtn);
        waitFor(() -> app.getString(R.string.message_sent).equals(message()));
        // Without a centre, -1 is sent; no time_to1 parameter follows time_from1 because no end
        // time was picked.
        assertTrue(server.log().get(0).endsWith("&time_from1=10:15&active_health_centre=-1&email_contact=1"));
    }

    @Test
    public void myCentreIsTakenFromThePreferencesAndFormIsValidated() throws Exception {
        loadCentres();
        // Set after loading, so centre 301 is among the stored centres.
        myCentre("301", "stadelhofen@centres.example");
        openFromHealthMenu();
        assertEquals("Health Centre Zürich Stadelhofen", text(R.id.center_name));
        assertEquals("8001 Zürich", text(R.id.center_ort));

        server.clearLog();
        click(R.id.sendBtn);
        // An empty form is not sent.
        assertEquals(0, server.log().size());
        int red = app.getResources().getColor(R.color.red);
        for (int id : new int[] { R.id.surnameEditText, R.id.firstNameEditText, R.id.postCodeEditText, R.id.townEditText,
                R.id.insurance, R.id.dateOfBirthEditText, R.id.phoneEditText, R.id.emailEditText })
            assertEquals(app.getResources().getResourceEntryName(id), red, ((TextView) view(id)).getCurrentHintTextColor());
        // The contact choice has no hint, so its text colour is checked instead.
        assertEquals(red, ((TextView) view(R.id.contactRequestedBy)).getCurrentTextColor());
    }

    @Test
    public void centreWithoutMailOffersCallChooseOrCancel() {
        // An empty e-mail address makes the form open with the dialog.
        myCentre("301", "");
        openFromHealthMenu();
        assertEquals(app.getString(R.string.appointment_message), message());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Cancel leaves the form and returns to the health menu.
        assertTrue(current() instanceof HealthFragment);

        action(R.id.healthQuickActions, 0);
        press(AlertDialog.BUTTON_NEUTRAL);
        // Neutral opens the centre list so another centre can be chosen.
        assertTrue(current() instanceof HealthCentersFragment);

        // Back on the form the dialog comes again.
        app.onBackPressed();
        settle();
        assertTrue(current() instanceof AppointmentFragment);
        // Positive dials the centre's phone number from the preferences and leaves the form.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:+41 44 000 30 01", started().getDataString());
        assertTrue(current() instanceof HealthFragment);

        // Opened for a centre without mail, the dialog comes once.
        Bundle args = new Bundle();
        args.putString("hc_id", "301");
        args.putString("hc_name", "Health Centre Zürich Stadelhofen");
        args.putString("hc_mail", "");
        // Forgets the dialogs shown so far, so the count below covers only this opening.
        ShadowDialog.reset();
        app.tabManager.navigateTo(AppointmentFragment.class, "appointment", args);
        // Only one dialog appears, even though both the arguments and the preferences name a
        // centre without an e-mail address.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void centreThatNoLongerExistsCanBeRemovedOrReplaced() throws Exception {
        loadCentres();
        // Centre 305 is not among the stored centres, so both sending and calling report that it
        // no longer exists.
        myCentre("305", "gone@centres.example");
        openFromHealthMenu();
        server.clearLog();
        click(R.id.sendBtn);
        assertEquals(app.getString(R.string.hc_doesnt_exists), message());
        // Nothing is sent for a centre that no longer exists.
        assertEquals(0, server.log().size());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Negative removes the chosen centre from the preferences, and the form falls back to the
        // prompt.
        assertFalse(app.getSharedPreferences("my_hc", Context.MODE_PRIVATE).contains("id"));
        assertEquals(app.getString(R.string.Please_select_health_centre), text(R.id.center_name));

        myCentre("305", "gone@centres.example");
        app.onBackPressed();
        settle();
        touchTab(0);
        action(R.id.healthQuickActions, 0);
        click(R.id.callBtn);
        assertEquals(app.getString(R.string.hc_doesnt_exists), message());
        press(AlertDialog.BUTTON_POSITIVE);
        // From the call button, positive opens the centre list to choose a replacement.
        assertTrue(current() instanceof HealthCentersFragment);

        // A centre that still exists is called.
        myCentre("301", "stadelhofen@centres.example");
        app.onBackPressed();
        settle();
        assertEquals("Health Centre Zürich Stadelhofen", text(R.id.center_name));
        click(R.id.callBtn);
        // For a centre that still exists, the call button shows a dialog titled with the centre's
        // phone number.
        assertEquals("+41 44 000 30 01", String.valueOf(shadowOf(dialog()).getTitle()));
    }
}
