/*
 * Checks favourite places across three stores: the CabDatabase table, the home place in
 * PreferenceManager, and the JSON list kept by SharedPreferencePlaces. Places are chosen through
 * AccountSettingsTest.pick with a button id and coordinates. The screen fills its list
 * asynchronously, so the tests poll before reading it.
 */
package com.elsarix.lamjingbacab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.TextView;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.Database.CabDatabase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.utilities.SharedPreferencePlaces;
import com.elsarix.lamjingbacab.views.FavouritePlaces.FavoritePlacesActivity;
import com.elsarix.lamjingbacab.views.FavouritePlaces.FavouritePlaceItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Favourite places. */
public class FavoritePlacesTest extends AppTestCase {

    @Test
    public void addsAPlaceSetsHomeAndRemovesThePlaceOnLongPress() throws Exception {
        PreferenceManager preferences = signIn("asha", "asha123");
        FavoritePlacesActivity activity = Robolectric.buildActivity(FavoritePlacesActivity.class).setup().get();
        // With no places stored, opening the screen shows a dialog whose title reads no favourite
        // places.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text_view);
        assertEquals("No favourite places", title.getText().toString());
        CabDatabase database = new CabDatabase(context);
        ListView list = activity.findViewById(R.id.list_favorite_places);

        // Without a name, the address is the two coordinates joined by ", " as Java prints
        // doubles: 24.8080 gives "24.808" and 93.9380 gives "93.938".
        AccountSettingsTest.pick(activity, R.id.add_favorite_place_button, 24.8080, 93.9380);
        waitFor(() -> list.getCount() == 1);
        List<FavouritePlaceItem> stored = database.getFavouritePlaces();
        assertEquals("24.808, 93.938", stored.get(0).getAddress());
        // The stored longitude keeps the exact value that was picked.
        assertEquals(93.9380, stored.get(0).getLongitude(), 1e-9);

        AccountSettingsTest.pick(activity, R.id.textViewHome, 24.8170, 93.9368);
        waitFor(preferences::hasHomePlace);
        assertEquals("24.817, 93.9368", ((TextView) activity.findViewById(R.id.textViewHome)).getText().toString());
        // Choosing home does not add a row to the favourites table, so the count stays 1.
        assertEquals(1, database.getFavouritePlaces().size());

        list.getChildAt(0).performLongClick();
        // A long press removes the place at once, so no wait is needed before checking the list
        // and the table.
        assertEquals(0, list.getCount());
        assertEquals(0, database.getFavouritePlaces().size());
    }

    @Test
    public void storedPlacesAndHomeAndWorkAreShownOnOpening() throws Exception {
        PreferenceManager preferences = signIn("asha", "asha123");
        // With home set and places stored before opening, no empty-list dialog appears and home
        // shows its name.
        preferences.setHome(24.8, 93.9, "Thangal Bazar");
        CabDatabase database = new CabDatabase(context);
        database.insertFavouritePlace(new FavouritePlaceItem("Kangla Fort", 24.8078, 93.9427));
        database.insertFavouritePlace(new FavouritePlaceItem("Ima Market", 24.8066, 93.9380));
        FavoritePlacesActivity activity = Robolectric.buildActivity(FavoritePlacesActivity.class).setup().get();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Thangal Bazar", ((TextView) activity.findViewById(R.id.textViewHome)).getText().toString());
        // An unset work place shows its hint text.
        assertEquals("Set your work place", ((TextView) activity.findViewById(R.id.text_view_work)).getText().toString());
        ListView list = activity.findViewById(R.id.list_favorite_places);
        // Places are listed in insertion order, so the second one inserted sits at position 1.
        assertEquals("Ima Market", ((FavouritePlaceItem) list.getItemAtPosition(1)).getAddress());

        // A long press on row 1 removes only that row's place.
        list.getChildAt(1).performLongClick();
        List<FavouritePlaceItem> left = database.getFavouritePlaces();
        assertEquals(1, left.size());
        assertEquals("Kangla Fort", left.get(0).getAddress());
    }

    @Test
    public void placesKeptInPreferencesStayPlacesAfterOneIsRemoved() throws Exception {
        SharedPreferencePlaces places = new SharedPreferencePlaces();
        places.addFavorite(context, new FavouritePlaceItem("Kangla Fort", 24.8078, 93.9427));
        places.addFavorite(context, new FavouritePlaceItem("Ima Market", 24.8066, 93.9380));
        // Removing index 0 shifts the second place down to index 0.
        places.removeFavorite(context, 0);

        JSONObject left = places.getFavorites(context).getJSONObject(0);
        assertEquals(1, places.getFavorites(context).length());
        // Each entry keeps its name under "place" and its coordinates as numbers.
        assertEquals("Ima Market", left.getString("place"));
        assertEquals(93.9380, left.getDouble("longitude"), 1e-9);
    }
}
