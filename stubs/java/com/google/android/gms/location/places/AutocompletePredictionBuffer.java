// Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePredictionBuffer (the
// places API is not served): the predictions of one query and the query's status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer {
    private final Status status;
    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = new ArrayList<>(predictions);
    }

    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return predictions.size();
    }

    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    public void release() {
        predictions.clear();
    }
}
