// Stand-in for Google Play services' com.google.android.gms.location.places.AutocompleteFilter (the places
// API is not served): the callers only ever pass null, so it filters nothing.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
