package com.elsarix.lamjingbacab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.views.AccountSettings.AccountSettingsActivtity;
import com.elsarix.lamjingbacab.views.FavouritePlaces.FavoritePlacesActivity;
import com.elsarix.lamjingbacab.views.SplashAndLoginSignup.LoginSignupActivity;
import com.google.android.gms.location.places.ui.PlacePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import backend.Control;

/** Account settings. */
public class AccountSettingsTest extends AppTestCase {

    /**
     * Checks the profile text, saving home and work, and the three rows that open other screens.
     */
    @Test
    public void showsProfileSetsHomeAndWorkAndOpensTheOtherSettings() throws Exception {
        PreferenceManager preferences = signIn("asha", "asha123");
        AccountSettingsActivtity activity = Robolectric.buildActivity(AccountSettingsActivtity.class).setup().get();
        assertEquals("Asha Devi", text(activity, R.id.nameTv));
        assertEquals("+919612000001", text(activity, R.id.mobileTv));

        pick(activity, R.id.homeTv, 24.8170, 93.9368);
        // waitFor idles the main looper until the preference holds the home place, so anything the
        // result handling posted has run before the label is read.
        waitFor(preferences::hasHomePlace);
        // The picked result has no name, so the expected label is the coordinates in Java's
        // shortest double form: 24.8170 reads 24.817 and 93.9400 reads 93.94.
        assertEquals("Home\n24.817, 93.9368", text(activity, R.id.homeTv));
        assertEquals(24.8170, preferences.getHome().latitude, 1e-9);
        pick(activity, R.id.workTv, 24.8050, 93.9400);
        waitFor(preferences::hasWorkPlace);
        assertEquals("24.805, 93.94", preferences.getWorkName());
        assertEquals("Work\n24.805, 93.94", text(activity, R.id.workTv));

        // rows and screens pair up by index. getNextStartedActivity takes each intent off the
        // queue, so every check sees only the intent from its own tap.
        int[] rows = {R.id.moreSavedPlacesTv, R.id.accountTv, R.id.aboutTv};
        Class<?>[] screens = {FavoritePlacesActivity.class, MyProfileActivity.class, AboutUs.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void signOutReportsOfflineClearsTheSessionAndOpensTheLauncher() throws Exception {
        PreferenceManager preferences = signIn("asha", "asha123");
        // Reporting a location for P1 first makes the backend mark asha online, which is what
        // sign-out must undo.
        post("setlocation", "appkey", preferences.getAppKey(true), "userid", "P1",
                "latitude", "24.8170", "longitude", "93.9368", "status", "0");
        assertTrue(Control.user("asha").getBoolean("online"));

        // A time zone where it is now afternoon, so a 12-hour clock would show.
        int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
        // The default zone is saved here so that finally can put it back.
        TimeZone zone = TimeZone.getDefault();
        // Example: at 03 UTC, offset = (15 - 3 + 36) % 24 - 12 = -12, which gives GMT-12:00, where
        // the local hour is 15. At 20 UTC it is (31 % 24) - 12 = -5. The offset always stays
        // between -12 and 11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)));
        try {
            AccountSettingsActivtity activity = Robolectric.buildActivity(AccountSettingsActivtity.class).setup().get();
            activity.findViewById(R.id.logoutTv).performClick();
            // Sign-out first asks for confirmation, and the OK button of that dialog carries it
            // out.
            ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginSignupActivity.class.getName(), next.getComponent().getClassName());
            // FLAG_ACTIVITY_CLEAR_TASK empties the task, so back cannot return to the signed-in
            // screens.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            // With the id and key empty, LoginSignupActivity shows its buttons instead of skipping
            // to the main screen.
            assertEquals("", preferences.getUserId());
            assertEquals("", preferences.getAppKey(true));
            assertFalse(Control.user("asha").getBoolean("online"));
            // The first 13 characters, yyyy-MM-dd HH, are compared with now in the shifted zone.
            // At 15 o'clock a 12-hour hour would read 03, so the match needs a 24-hour time.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH").format(new Date()),
                    Control.user("asha").getString("location_time").substring(0, 13));
        } finally {
            // Restoring the zone in finally keeps the shifted zone from reaching later tests, even
            // when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void storedPlacesAreLabelledAndACancelledPickChangesNothing() throws Exception {
        PreferenceManager preferences = signIn("asha", "asha123");
        // A home stored with a name is labelled by that name rather than by coordinates. Work is
        // left unset, so its row shows the add prompt.
        preferences.setHome(24.8, 93.9, "Thangal Bazar");
        AccountSettingsActivtity activity = Robolectric.buildActivity(AccountSettingsActivtity.class).setup().get();
        assertEquals("Home\nThangal Bazar", text(activity, R.id.homeTv));
        assertEquals("Add work", text(activity, R.id.workTv));

        activity.findViewById(R.id.workTv).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result with null data must leave both the label and the stored work place
        // untouched.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("Add work", text(activity, R.id.workTv));
        assertFalse(preferences.hasWorkPlace());
    }

    /** Taps a place row and returns the picked place as the host's place picker does. */
    static void pick(Activity activity, int row, double latitude, double longitude) {
        activity.findViewById(row).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Checks that the row really opened the place picker before a result is faked for it.
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.getAction());
        // Only the coordinates are returned, with no name, which is why the labels in the first
        // test fall back to coordinates.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_LATITUDE, latitude).putExtra(PlacePicker.EXTRA_LONGITUDE, longitude));
    }
}
