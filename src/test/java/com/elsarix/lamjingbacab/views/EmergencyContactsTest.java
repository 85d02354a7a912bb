/*
 * Tests the emergency contacts screen against a fake contacts provider registered under the
 * contacts authority, so the picker's answer is a real contacts address that the screen queries
 * for numbers. Each test taps add and answers the picker with a contact id through pick, then
 * reads rows laid out by rows. It checks what PreferenceManager stored, both the full contact list
 * and the enabled subset.
 */
package com.elsarix.lamjingbacab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.views.AddEmeContact.AddEmergencyContactActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Emergency contacts picked from the phone's contacts, and their "always share" switch. */
public class EmergencyContactsTest extends AppTestCase {

    /** The phone's contacts: contact 1 has one number, 2 none, 3 two. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Each row holds contact id, display name and number; contact 2 has no row, and contact 3
         * has two.
         */
        private static final String[][] PHONES = {{"1", "Ibemhal Devi", "98765 43210"},
                {"3", "Sanatombi", "+919612000011"}, {"3", "Sanatombi", "0385-2450011"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An address whose first path segment is "contacts" gets a one-row cursor carrying the
            // id from the last segment. HAS_PHONE_NUMBER is "0" only for id 2; every other address
            // is treated as a phone query.
            if (uri.getPathSegments().get(0).equals("contacts")) {
                MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER});
                contact.addRow(new Object[]{uri.getLastPathSegment(), uri.getLastPathSegment().equals("2") ? "0" : "1"});
                return contact;
            }
            // A phone row is kept only when the selection string is written exactly as the
            // contact-id column, " = ", and the id; a selection in any other form matches no row.
            MatrixCursor phones = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.DATA1});
            for (String[] phone : PHONES)
                if (selection.equals(Phone.CONTACT_ID + " = " + phone[0]))
                    phones.addRow(phone);
            return phones;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the framework the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A new PreferenceManager is made before each test in installContacts.
     */
    private PreferenceManager preferences;

    @Before
    public void installContacts() {
        // Any resolver query to a contacts address in these tests reaches PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        preferences = new PreferenceManager(context);
    }

    @Test
    public void contactPickedFromThePhoneIsListedAndAlwaysShareSwitchesOff() throws Exception {
        AddEmergencyContactActivity screen = Robolectric.buildActivity(AddEmergencyContactActivity.class).setup().get();
        pick(screen, 1);
        View row = rows(screen).getLayoutManager().findViewByPosition(0);
        assertEquals("Ibemhal Devi", ((TextView) row.findViewById(R.id.contactName)).getText().toString());
        // The number is stored with its space removed: "98765 43210" becomes "9876543210".
        assertEquals("9876543210", ((TextView) row.findViewById(R.id.contactNumber)).getText().toString());
        Switch share = row.findViewById(R.id.alwaysShareSwitch);
        // A newly added contact starts with always share on, so it counts as enabled.
        assertTrue(share.isChecked());
        assertEquals(1, preferences.getEnabledContacts().length());

        // Switching off drops the contact from the enabled list but keeps it in the full list.
        share.performClick();
        assertEquals(0, preferences.getEnabledContacts().length());
        assertEquals(1, preferences.getContacts().length());
    }

    @Test
    public void eachNumberIsStoredOncePickingAgainUpdatesItAndAContactWithoutNumberIsRefused() throws Exception {
        AddEmergencyContactActivity screen = Robolectric.buildActivity(AddEmergencyContactActivity.class).setup().get();
        // Contact 2 reports no phone number, so it is refused with a toast and nothing is stored.
        pick(screen, 2);
        assertEquals("Please select a valid contact.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, preferences.getContacts().length());

        pick(screen, 3);
        // Contact 3 adds two rows; switching off the second row leaves the first number as the
        // only enabled one.
        rows(screen).getLayoutManager().findViewByPosition(1).findViewById(R.id.alwaysShareSwitch).performClick();
        JSONArray enabled = preferences.getEnabledContacts();
        assertEquals(1, enabled.length());
        assertEquals("+919612000011", enabled.getJSONObject(0).getString("number"));

        // Picking contact 3 again keeps two stored rows, one per number, and both are enabled
        // again, so the second pick switched the second row back on.
        pick(screen, 3);
        assertEquals(2, preferences.getContacts().length());
        assertEquals(2, preferences.getEnabledContacts().length());
        // A fresh screen reads the two rows back from preferences.
        AddEmergencyContactActivity again = Robolectric.buildActivity(AddEmergencyContactActivity.class).setup().get();
        assertEquals(2, rows(again).getAdapter().getItemCount());
    }

    /** Taps "add" and answers the contact picker with the phone's contact id. */
    private static void pick(AddEmergencyContactActivity screen, long id) {
        screen.findViewById(R.id.bt_addemecontacts).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // withAppendedId builds the contacts address with the id as its last segment, so the
        // provider's first segment is "contacts" and its last segment is the id.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
    }

    private static RecyclerView rows(AddEmergencyContactActivity screen) {
        RecyclerView list = screen.findViewById(R.id.rv_emeContacts);
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView create its child views;
        // without layout, findViewByPosition finds no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
