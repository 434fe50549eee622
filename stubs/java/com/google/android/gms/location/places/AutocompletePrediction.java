// Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePrediction (the
// places API is not served): one suggested address.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public class AutocompletePrediction {
    private final String placeId;
    private final String fullText;

    AutocompletePrediction(String placeId, String fullText) {
        this.placeId = placeId;
        this.fullText = fullText;
    }

    public String getPlaceId() {
        return placeId;
    }

    /** The address; the geocoder gives no matched ranges, so there is nothing to style. */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return fullText;
    }
}
