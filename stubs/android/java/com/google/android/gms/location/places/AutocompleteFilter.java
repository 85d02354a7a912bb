// Stand-in for Google Play services places: AutocompleteFilter, a filter on place types. The
// stand-in autocomplete has no place types, so a filter (or null) changes nothing.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
}
