/*
 * Exercises the profile tab: the menu rows and the screens they open, and the profile data screen.
 * That screen saves fields to the "profile" preferences and uploads them as one contact_details
 * request. Its two option rows choose between a consultation and an offer request. Its checks
 * block sending when fields are blank or the device is offline. openProfileRow clears the server
 * log and the dialogs after opening, so each check sees only the requests and dialogs that follow.
 */
package ch.draveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import ch.draveren.fragment.profile.ConditionsFragment;
import ch.draveren.fragment.profile.MyProfileDataFragment;
import ch.draveren.fragment.profile.MyProfileFragment;
import ch.draveren.fragment.profile.NotesListFragment;
import ch.draveren.fragment.profile.PickListFragment;
import ch.draveren.fragment.service.GetConsultationFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The My profile menu, the profile data and the conditions of use. */
public class ProfileTest extends AppTest {

    private void openProfileRow(int row) {
        touchTab(3);
        CustomerServiceTest.clickRow(view(R.id.profileListView), row);
        idle();
        server.clearLog();
        ShadowDialog.reset();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String dialogMessage() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Builds the expected upload path from the fixture values. Flags are appended after an &, so
     * profileQuery("a=1", "b=0") gives the base query followed by "&a=1&b=0".
     */
    private String profileQuery(String... flags) {
        String query = "/swissclick/contact_details.php?phone_id=" + Draveren.getPhoneId()
                + "&lang=en&last_name=Muster&first_name=Anna&birth_date=1980-05-09&street_number=Bahnhofstrasse 1"
                + "&zip=8001&location=Zürich&insurance_number=123.456&phone_number=044 123 45 67&email=anna@example.ch";
        return flags.length == 0 ? query : query + "&" + String.join("&", flags);
    }

    @Test
    public void menuOpensItsScreensAndConditions() {
        // Menu rows 0 to 4 map in order to these screen classes.
        Class<?>[] screens = { MyProfileDataFragment.class, PickListFragment.class, NotesListFragment.class,
                ConditionsFragment.class, GetConsultationFragment.class };
        for (int i = 0; i < screens.length; i++) {
            openProfileRow(i);
            assertEquals(screens[i], current().getClass());
        }
        openProfileRow(3);
        assertEquals(app.getString(R.string.Conditions_for_use), text(R.id.title));
        assertEquals(app.getString(R.string.conditions_text), text(R.id.text));
        // Touching the active tab again returns to its menu.
        touchTab(3);
        assertTrue(current() instanceof MyProfileFragment);
    }

    @Test
    public void profileDataIsSavedAndUploaded() throws Exception {
        openProfileRow(0);
        String[][] input = { { "firstNameEditText", "Anna" }, { "surnameEditText", "Muster" },
                { "streetEditText", "Bahnhofstrasse 1" }, { "postCodeEditText", "8001" }, { "townEditText", "Zürich" },
                { "phoneEditText", "044 123 45 67" }, { "emailEditText", "anna@example.ch" }, { "insurance", "123.456" },
                { "dateOfBirthEditText", "1980-05-09" } };
        // Each field is found by the resource-id name in the first column, looked up in the app
        // package, so the keys must match view ids.
        for (String[] field : input)
            ((TextView) current().getView().findViewById(app.getResources().getIdentifier(field[0], "id", "ch.draveren")))
                    .setText(field[1]);
        view(R.id.saveBtn).performClick();
        assertEquals(app.getString(R.string.Data_successfully_saved), dialogMessage());
        SharedPreferences profile = app.getSharedPreferences("profile", Context.MODE_PRIVATE);
        // The last two fixture entries, country and form, have no field on this screen, so only
        // the first PROFILE.length - 2 entries are compared.
        for (int i = 0; i < ServiceFormsTest.PROFILE.length - 2; i++)
            assertEquals(ServiceFormsTest.PROFILE[i][1], profile.getString(ServiceFormsTest.PROFILE[i][0], ""));
        // The upload runs after the dialog, so the log is polled until it holds exactly that one
        // request.
        waitFor(() -> server.log().equals(List.of(profileQuery())));

        // The stored profile fills the screen again.
        openProfileRow(0);
        assertEquals("Zürich", text(R.id.townEditText));
        assertEquals("1980-05-09", text(R.id.dateOfBirthEditText));
        assertEquals(View.VISIBLE, view(R.id.clearDate).getVisibility());
    }

    @Test
    public void optionRowsChooseConsultationOrCallBack() throws Exception {
        // Storing the fixture first fills every field, so the send buttons pass validation.
        ServiceFormsTest.storeProfile(app);
        openProfileRow(0);
        // Option 1 starts selected: its check mark is visible and only its send button is enabled.
        assertEquals(View.VISIBLE, view(R.id.check1).getVisibility());
        assertTrue(view(R.id.sendBtn1).isEnabled());
        assertFalse(view(R.id.sendBtn2).isEnabled());
        view(R.id.sendBtn1).performClick();
        assertEquals(app.getString(R.string.message_sent), dialogMessage());
        assertEquals(List.of(profileQuery("request_consultation=1", "request_offer=0")), server.log());

        // Clicking the second row moves the check mark and hides the first with INVISIBLE.
        view(R.id.layout2).performClick();
        assertEquals(View.INVISIBLE, view(R.id.check1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.check2).getVisibility());
        // After reopening, the second option is still chosen, so the choice is kept across
        // screens.
        openProfileRow(0);
        assertTrue(view(R.id.sendBtn2).isEnabled());
        assertFalse(view(R.id.sendBtn1).isEnabled());
        view(R.id.sendBtn2).performClick();
        assertEquals(app.getString(R.string.message_sent), dialogMessage());
        assertEquals(List.of(profileQuery("request_consultation=0", "request_offer=1")), server.log());

        view(R.id.my_notes).performClick();
        assertTrue(current() instanceof NotesListFragment);
    }

    @Test
    public void requestNeedsTheFieldsAndAConnection() throws Exception {
        ServiceFormsTest.storeProfile(app);
        openProfileRow(0);
        ((TextView) view(R.id.phoneEditText)).setText("  ");
        view(R.id.sendBtn1).performClick();
        idle();
        int red = app.getResources().getColor(R.color.red);
        assertEquals(red, ((TextView) view(R.id.phoneEditText)).getCurrentHintTextColor());
        assertEquals(red, ((TextView) view(R.id.townEditText)).getCurrentHintTextColor());
        assertTrue(ShadowDialog.getLatestDialog() == null && server.log().isEmpty());

        ((TextView) view(R.id.phoneEditText)).setText("044 123 45 67");
        // With no active network, the app shows the no-connection message and sends nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        view(R.id.sendBtn1).performClick();
        assertEquals(app.getString(R.string.no_internet_connection), dialogMessage());
        assertTrue(server.log().isEmpty());
    }
}
