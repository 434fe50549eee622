package com.dradedor.cofidoc.activities.taxi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.adapters.PlaceAutocompleteAdapter;
import com.dradedor.cofidoc.services.FetchAddressIntentService;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.GlobalVars;
import com.dradedor.cofidoc.utils.PermissionUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;

/**
 * Activity de sélection du lieu pour un trajet.
 */
public class PlaceSelectionActivity extends TaxiActivity
        implements PlaceAutocompleteAdapter.PlaceAutoCompleteInterface, GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks, View.OnClickListener {

    private static final String ADDRESS_REQUESTED_KEY = "address-request-pending";
    private static final String LOCATION_ADDRESS_KEY = "location-address";

    RecyclerView recyclerView;
    EditText searchEdittext;
    GoogleApiClient googleApiClient;
    PlaceAutocompleteAdapter adapter;
    ImageView imgClear;
    /**
     * An empty string means no place has been chosen yet. The save button and the clear actions
     * rely on that.
     */
    String adresse = "";
    protected Location lastLocation;
    /**
     * The formatted location address.
     */

    private String addressOutput ;
    private AddressResultReceiver resultReceiver;

    /**
     * Tracks whether the user requested an address. Becomes true when the user requests an
     * address before the location is known.
     * The user requests an address by pressing the location button.
     */
    private boolean addressRequested;
    private boolean permissionDenied = false;
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * The same code must be used when requesting and when checking the result in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutId(R.layout.activity_lieu_selection);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            addressRequested = savedInstanceState.getBoolean(ADDRESS_REQUESTED_KEY);
            addressOutput = savedInstanceState.getString(LOCATION_ADDRESS_KEY);
        }

        //Definition du GoogleApiClient
        googleApiClient = new GoogleApiClient
                .Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();

        // The Handler is created on the main thread, so onReceiveResult runs there and may update
        // views.
        resultReceiver = new AddressResultReceiver(new Handler());
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Must run after googleApiClient is built, because the adapter receives the client.
        initViews();
    }

    @Override
    public void onStart() {
        googleApiClient.connect();
        super.onStart();
        // Runs on every start: either asks for the permission or fetches the last known location.
        if (!checkPermissions()) {
            requestPermissions();
        } else {
            getAddress();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (permissionDenied) {
            // Permission was not granted, display error dialog.
            showMissingPermissionError();
            permissionDenied = false;
        }
    }


    @Override
    public void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Displays a dialog with error message explaining that the location permission is missing.
     */
    private void showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog
                .newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    private void initViews() {

        String titre = getIntent().getStringExtra("TITRE_LIEU");
        TextView tvTitre = findViewById(R.id.tv_lieu);
        tvTitre.setText(titre);

        recyclerView = findViewById(R.id.recyclerview_lieux);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(),LinearLayoutManager.VERTICAL, false));

        searchEdittext = findViewById(R.id.search_edt);
        imgClear = findViewById(R.id.clear);
        imgClear.setOnClickListener(this);

        findViewById(R.id.btn_save).setOnClickListener(this);

        adapter = new PlaceAutocompleteAdapter(this, R.layout.row_lieu,
                googleApiClient, BOUNDS , null);

        recyclerView.setAdapter(adapter);

        searchEdittext.addTextChangedListener(new TextWatcher() {

            //Au changement de l'écriture dans l'EditText
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                //Si l'editText contient quelque chose
                if (s.length() > 0) {
                    imgClear.setVisibility(View.VISIBLE);
                    //Si l'adapteur n'est pas nul, on le réattache à la liste
                    if (adapter != null) {
                        recyclerView.setAdapter(adapter);
                    }
                } else {
                    imgClear.setVisibility(View.GONE);
                    adapter.clearList();
                    adresse = "";
                }
                // Si l'edittext contient quelque chose et que le GoogleApiClient est connecté, on filtre les suggestions
                if (!s.toString().equals("") && googleApiClient.isConnected()) {
                    adapter.getFilter().filter(s.toString());
                } else if (!googleApiClient.isConnected()) {
                    Log.e("", "NOT CONNECTED");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    protected void startIntentService() {
        // Create an intent for passing to the intent service responsible for fetching the address.
        Intent intent = new Intent(this, FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        intent.putExtra(GlobalVars.RECEIVER, resultReceiver);

        // Pass the location data as an extra to the service.
        intent.putExtra(GlobalVars.LOCATION_DATA_EXTRA, lastLocation);

        // Start the service. If the service isn't already running, it is instantiated and started
        // (creating a process for it if needed); if it is running then it remains running. The
        // service kills itself automatically once all intents are processed.
        startService(intent);
    }


    @Override
    public void onClick(View v) {
        //Si on clique sur la croix
        if (v == imgClear) {
            adresse = "";
            searchEdittext.setText("");
            if (adapter != null) {
                adapter.clearList();
            }
        } else if (v == findViewById(R.id.btn_save)) {
            //Si le bouton valider est pressé
            if(!adresse.equals("")) {
                Intent intent = new Intent();
                intent.putExtra("lieu", adresse);
                setResult(RESULT_OK,intent);
                finish();
            } else if (!searchEdittext.getText().toString().equals("")){
                adresse = searchEdittext.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("lieu", adresse);
                setResult(RESULT_OK,intent);
                finish();
            }
        }
    }

    //Des qu'on choisi une place dans la liste d'autocomplete
    @Override
    public void onPlaceClick(ArrayList<PlaceAutocompleteAdapter.PlaceAutocomplete> mResultList, int position) {
        //Si la liste de place n'est pas nulle
        if (mResultList != null) {
            //On récupère la place choisie
            try {
                // A position outside the list is swallowed and leaves the previous adresse in
                // place.
                final PlaceAutocompleteAdapter.PlaceAutocomplete item = mResultList.get(position);
                adresse = String.valueOf(item.description);
            } catch (Exception e) { }
        }
    }

    /**
     * South-west corner first, then north-east, as LatLngBounds requires. This is static, so it is
     * ready before initViews uses it even though it is declared later.
     */
    private static final LatLngBounds BOUNDS = new LatLngBounds(new LatLng(41.292994716229416, 2.5038818344870606),
            new LatLng(51.160805127172445, 9.381540747455915));

    /**
     * ResultReceiver is Parcelable. This subclass declares no CREATOR, and the lint check is
     * silenced.
     */
    @SuppressLint("ParcelCreator")
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         *  Receives data sent from FetchAddressIntentService and updates the UI.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Display the address string
            // or an error message sent from the intent service.
            if(resultData == null) {
                return;
            }

            addressOutput = resultData.getString(GlobalVars.RESULT_DATA_KEY);
            if (addressOutput == null) {
                addressOutput = "";
            }

            displayAddressOutput();

            // Log a message if an address was found.
            if (resultCode == GlobalVars.SUCCESS_RESULT) {
                Log.i(TAG, "Adresse trouvée.");
            }
        }
    }

    private static final String TAG = "PlaceSelectionActivity";
    /**
     * getAddress is asynchronous, so on a first press lastLocation is usually still null. The flag
     * makes its success callback start the service instead, once: the callback resets it.
     */
    public void onClickLocation(View view) {

        if (!checkPermissions()) {
            requestPermissions();
        } else {
            getAddress();
        }

        if (lastLocation != null) {
            startIntentService();
            return;
        }
        // If we have not yet retrieved the user location, we process the user's request by setting
        // addressRequested to true.
        addressRequested = true;


    }

    @SuppressWarnings("MissingPermission")
    private void getAddress() {
        // Callers reach this only after checkPermissions succeeds or the permission is granted. A
        // null location means no recent fix, and it leaves lastLocation unchanged.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location == null) {
                            Log.w(TAG, "onSuccess:null");
                            return;
                        }

                        lastLocation = location;

                        // Determine whether a Geocoder is available.
                        if (!Geocoder.isPresent()) {
                            AndroidUtils.showSnackbar(findViewById(R.id.relative_layout_login),
                                    getString(R.string.no_geocoder_available));
                            return;
                        }

                        // If the user pressed the location button before we had the location,
                        // this will be set to true indicating that we should kick off the intent
                        // service after fetching the location.
                        if (addressRequested) {
                            addressRequested = false;
                            startIntentService();
                        }


                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "getLastLocation:onFailure", e);
                    }
                });
    }

    /**
     * Updates the address in the UI.
     */
    private void displayAddressOutput() {
        // setText fires the TextWatcher with the whole address as inserted text. The address then
        // becomes a query for suggestions, while adresse stays empty, so saving falls back to this
        // text.
        searchEdittext.setText(addressOutput);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored before calling super so the values go into the bundle that is saved.
        savedInstanceState.putBoolean(ADDRESS_REQUESTED_KEY, addressRequested);
        savedInstanceState.putString(LOCATION_ADDRESS_KEY, addressOutput);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional activity.");

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permission_denied))
                    .setMessage(R.string.permission_rationale)

                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Request permission
                            ActivityCompat.requestPermissions(PlaceSelectionActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    })
                    .show();

        } else {
            Log.i(TAG, "Requesting permission");

            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and ticked the 'Don't ask again' checkbox.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");

        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result means the request was cancelled. No location is fetched and nothing
            // is shown.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");

            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getAddress();
            } else {
                // Permission denied.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.permission_denied))
                        .setMessage(R.string.permission_denied_explanation)

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Opens this app's details screen in Settings in its own task, so
                                // the user can grant the permission there.
                                Uri uri = Uri.fromParts("package",
                                        "com.dradedor.cofidoc", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .show();

            }

        }

    }

    @Override
    public void onBackPressed() {
        callOnBackPressed();
    }

}
