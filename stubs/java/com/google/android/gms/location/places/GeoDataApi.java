// Stand-in for Google Play services' com.google.android.gms.location.places.GeoDataApi (the places API is not
// served): address suggestions for typed text, taken from the platform Geocoder.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GeoDataApi {
    private static final int MAX_RESULTS = 5;

    /**
     * The addresses the Geocoder finds for the text (the bounds only bias the real service's answers, so they
     * are not applied); empty when it finds none, a failed status when the Geocoder reports an error or does
     * not answer in time.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                  LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer await(long time, TimeUnit unit) {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                String[] error = {null};
                Geocoder geocoder = new Geocoder(client.getContext());
                if (Build.VERSION.SDK_INT < 33) {
                    try {
                        add(geocoder.getFromLocationName(query, MAX_RESULTS), predictions);
                    } catch (IOException e) {
                        error[0] = e.getMessage();
                    }
                    return new AutocompletePredictionBuffer(new Status(error[0] == null, error[0]), predictions);
                }
                CountDownLatch answered = new CountDownLatch(1);
                geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        add(addresses, predictions);
                        answered.countDown();
                    }

                    @Override
                    public void onError(String message) {
                        error[0] = String.valueOf(message);
                        answered.countDown();
                    }
                });
                try {
                    if (!answered.await(time, unit)) error[0] = "Pas de réponse du géocodeur";
                } catch (InterruptedException e) {
                    error[0] = "Interrompu";
                }
                return new AutocompletePredictionBuffer(new Status(error[0] == null, error[0]), predictions);
            }
        };
    }

    /** One prediction per address, whose full text is the address lines joined. */
    private static void add(List<Address> addresses, List<AutocompletePrediction> predictions) {
        if (addresses == null) return;
        for (Address address : addresses) {
            List<String> lines = new ArrayList<>();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) lines.add(address.getAddressLine(i));
            String text = TextUtils.join(", ", lines);
            if (!text.isEmpty()) predictions.add(new AutocompletePrediction(text, text));
        }
    }
}
