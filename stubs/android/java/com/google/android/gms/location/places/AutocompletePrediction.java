// Stand-in for Google Play services places: AutocompletePrediction, one place that matches the
// typed text. The primary text is the place's name, the secondary its address; a given style
// marks the part that matched.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.Locale;

public class AutocompletePrediction {

    private final Place place;
    private final String query;

    AutocompletePrediction(Place place, String query) {
        this.place = place;
        this.query = query;
    }

    public String getPlaceId() {
        return place.getId();
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return styled(place.getName().toString(), matchStyle);
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return styled(place.getAddress().toString(), matchStyle);
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return styled(place.getName() + ", " + place.getAddress(), matchStyle);
    }

    private CharSequence styled(String text, CharacterStyle matchStyle) {
        int start = text.toLowerCase(Locale.ROOT).indexOf(query.toLowerCase(Locale.ROOT));
        if (matchStyle == null || start < 0 || query.isEmpty()) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(CharacterStyle.wrap(matchStyle), start, start + query.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
