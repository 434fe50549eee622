/*
 * Reverse-geocodes one Location per request on the IntentService worker thread, so requests queue
 * and are handled one at a time. The Geocoder is asked for at most one address, in the device
 * locale. Each geocoder outcome ends in one send to the caller's ResultReceiver: the address lines
 * joined by ", " on success, or a localized error text for an I/O failure, invalid coordinates, or
 * no match.
 */
package com.dradedor.cofidoc.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.utils.GlobalVars;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns the Location extra into a postal address with the platform Geocoder and sends it to the
 * ResultReceiver extra: the address with SUCCESS_RESULT, or an error text with FAILURE_RESULT,
 * under RESULT_DATA_KEY.
 */
public class FetchAddressIntentService extends IntentService {

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both extras must be present: a missing location throws at getLatitude below, and a
        // missing receiver throws inside deliverResult.
        ResultReceiver receiver = intent.getParcelableExtra(GlobalVars.RECEIVER);
        Location location = intent.getParcelableExtra(GlobalVars.LOCATION_DATA_EXTRA);

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        try {
            // maxResults 1, so only the best match is used. IOException means the network or
            // geocoding backend is unavailable; IllegalArgumentException is thrown for a latitude
            // outside -90..90 or a longitude outside -180..180.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            deliverResult(receiver, GlobalVars.FAILURE_RESULT, getString(R.string.service_not_available));
            return;
        } catch (IllegalArgumentException e) {
            deliverResult(receiver, GlobalVars.FAILURE_RESULT, getString(R.string.invalid_lat_long_used));
            return;
        }

        if (addresses == null || addresses.isEmpty()) {
            deliverResult(receiver, GlobalVars.FAILURE_RESULT, getString(R.string.no_address_found));
            return;
        }

        Address address = addresses.get(0);
        List<String> lines = new ArrayList<>();
        // getMaxAddressLineIndex is inclusive, hence <=. It is -1 for an address with no lines:
        // the loop is skipped and an empty string is sent as a success. Example: lines A and B
        // give "A, B".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        deliverResult(receiver, GlobalVars.SUCCESS_RESULT, String.join(", ", lines));
    }

    private void deliverResult(ResultReceiver receiver, int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(GlobalVars.RESULT_DATA_KEY, message);
        receiver.send(resultCode, bundle);
    }
}
