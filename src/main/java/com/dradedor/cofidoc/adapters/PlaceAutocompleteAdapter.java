/*
 * Lists place predictions from the Google Places autocomplete service and acts as a Filterable
 * source. The filter queries the service with the typed text, the given bounds and the place
 * filter, and publishes the result list for the rows to show. A tap hides the keyboard, highlights
 * the row and hands the list and position to the context. That context must implement
 * PlaceAutoCompleteInterface. Queries are only made while the GoogleApiClient is connected;
 * otherwise the list becomes empty.
 */
package com.dradedor.cofidoc.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class PlaceAutocompleteAdapter extends RecyclerView.Adapter<PlaceAutocompleteAdapter.PlaceViewHolder> implements Filterable {

    private final GoogleApiClient googleApiClient;
    private final int layout;
    private final Context context;
    private final LatLngBounds bounds;
    private final PlaceAutoCompleteInterface listener;
    private final AutocompleteFilter placeFilter;
    /**
     * Null until the first filter run and again after any failed or empty query; the filter
     * replaces the whole list instead of changing it.
     */
    private ArrayList<PlaceAutocomplete> resultList;
    /**
     * Last tapped row view, kept so its highlight can be removed when another row is tapped.
     */
    private View selectedView;

    public PlaceAutocompleteAdapter(Context context, int layout, GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, AutocompleteFilter filter) {
        this.context = context;
        this.layout = layout;
        this.googleApiClient = googleApiClient;
        this.bounds = bounds;
        this.placeFilter = filter;
        // Throws ClassCastException at construction if the context does not implement
        // PlaceAutoCompleteInterface.
        listener = (PlaceAutoCompleteInterface) context;
    }

    public void clearList() {
        // A null or already empty list is left as it is and no redraw is requested.
        if (resultList != null && resultList.size() > 0) {
            resultList.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null, which publishResults turns into an empty
                // list.
                if (constraint != null) {
                    // Query the autocomplete API for the entered constraint; the list the rows
                    // read is replaced only on the UI thread, in publishResults
                    ArrayList<PlaceAutocomplete> resultList = getAutocomplete(constraint);
                    if (resultList != null) {
                        filterResults.values = resultList;
                        filterResults.count = resultList.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // No prediction or a failed query empties the list as well, and the view is told.
                resultList = (ArrayList<PlaceAutocomplete>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        if (googleApiClient.isConnected()) {
            Log.i("", "Starting autocomplete query for: " + constraint);

            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi
                            .getAutocompletePredictions(googleApiClient, constraint.toString(),
                                    bounds, placeFilter);

            // await blocks the calling thread for up to 60 seconds. That is acceptable here
            // because Filter runs performFiltering on a background thread, never on the UI thread.
            AutocompletePredictionBuffer autocompletePredictions = results
                    .await(60, TimeUnit.SECONDS);

            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Log.e("", "Error getting autocomplete prediction API call: " + status.toString());
                // The prediction buffer is released on both the error path and the success path,
                // since it holds native data until then.
                autocompletePredictions.release();
                return null;
            }

            Log.i("", "Query completed. Received " + autocompletePredictions.getCount()
                    + " predictions.");
            Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
            // Predictions are copied into plain PlaceAutocomplete objects because the buffer's
            // entries cannot be used after release.
            ArrayList<PlaceAutocomplete> resultList = new ArrayList<>(autocompletePredictions
                    .getCount());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                // Passing null for the style gives the full prediction text without any highlight
                // spans.
                resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
            }
            autocompletePredictions.release();

            return resultList;
        }
        Log.e("", "Google API client is not connected for autocomplete query.");
        return null;
    }

    @NonNull
    @Override
    public PlaceViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(layout, viewGroup, false);

        return new PlaceViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaceViewHolder placeViewHolder, int i) {
        // Only runs for positions below getItemCount, so resultList is non-null here.
        placeViewHolder.mAddress.setText(resultList.get(i).description);
    }

    @Override
    public int getItemCount() {
        return resultList != null ? resultList.size() : 0;
    }

    public interface PlaceAutoCompleteInterface {
        void onPlaceClick(ArrayList<PlaceAutocomplete> resultList, int position);
    }

    /**
     * Keeps the place id next to the visible text, so a listener can look up the chosen place;
     * toString returns the description.
     */
    public class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description.toString();
        }
    }

    public class PlaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout mParentLayout;
        public TextView mAddress;

        public PlaceViewHolder(View itemView) {
            super(itemView);
            mParentLayout = itemView.findViewById(R.id.predictedRow);
            mAddress = itemView.findViewById(R.id.address);
            // Rows start transparent, so only a tapped row shows the selection colour.
            itemView.setBackgroundColor(ContextCompat.getColor(context, android.R
                    .color.transparent));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            AndroidUtils.hideKeyboard(v, (Activity) context);
            // Highlight only the last selected row
            if (selectedView != null) {
                selectedView.setBackgroundColor(ContextCompat.getColor(context, android.R
                        .color.transparent));
            }
            selectedView = v;
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccentTaxiSelected));
            // The whole current list is passed along with the position, so the listener can read
            // that entry's placeId.
            listener.onPlaceClick(resultList, getAdapterPosition());
            notifyDataSetChanged();
        }
    }
}
