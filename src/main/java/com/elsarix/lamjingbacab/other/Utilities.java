package com.elsarix.lamjingbacab.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import com.elsarix.lamjingbacab.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Utilities {

    public static SharedPreferences getSharedPreference(Context context) {
        // Every PreferenceManager reads this one file. Renaming it loses all stored settings.
        return context.getSharedPreferences("cab_preferences", Context.MODE_PRIVATE);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // At densityDpi 480, 10 dp is 10 * 480 / 160 = 30 px.
        return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Decodes a route in the encoded polyline format: each value is a zigzag-encoded difference
     * to the previous point, written in 5-bit chunks offset by 63, in units of 1e-5 degrees.
     */
    public static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        // The text must end on a complete pair. A cut-off string runs charAt past the end and
        // throws.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int i = 0; i < 2; i++) {
                int b, shift = 0, result = 0;
                do {
                    // Minus 63, each char holds 6 bits: the low 5 are data, and 0x20 set means
                    // another chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // An odd result is negative: 3 gives ~1 = -2, and 4 gives 2.
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // Each point is the previous one plus the deltas. For example, 3850000 / 1E5 gives
            // 38.5 degrees.
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    public static Spanned fromHtml(String text) {
        // FROM_HTML_MODE_LEGACY gives the same result as the one-argument form used below N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(text);
    }

    /**
     * Turns a server time "yyyy-MM-dd HH:mm:ss" into the display form, e.g. "05 Mar 2024, 02:30 PM";
     * text in another form is returned as it is.
     */
    public static String getFormatedDate(String date) {
        try {
            // The input is parsed with Locale.US so the fixed server pattern reads the same on
            // every phone. The output uses the phone's locale for month names and AM/PM.
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Sets the app font on the title text of the toolbar; call it after the title is set.
     */
    public static void setCustomTitleFont(Context context, Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every TextView child is changed, the subtitle included when there is one.
            if (toolbar.getChildAt(i) instanceof TextView)
                ((TextView) toolbar.getChildAt(i)).setTypeface(MyApplication.openSansRegular);
        }
    }

    /**
     * Text views (buttons and edit texts among them) and text input layouts take the typeface.
     */
    public static void setFonts(Typeface typeface, View... views) {
        for (View view : views) {
            // Views of any other kind are skipped without error.
            if (view instanceof TextInputLayout)
                ((TextInputLayout) view).setTypeface(typeface);
            else if (view instanceof TextView)
                ((TextView) view).setTypeface(typeface);
        }
    }
}
