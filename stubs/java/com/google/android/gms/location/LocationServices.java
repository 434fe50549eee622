// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (Play services are not
// on the device here).
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
