/*
 * Billing screen for kine ordos that still have unbilled seances, loaded with the start of
 * tomorrow as the time bound. onCreate loads the ordos and their per-patient index, and onResume
 * builds the list. The adapter reports single selections through onItemClick and manageTla, while
 * the two buttons toggle every ordo at once. The ordos list and the selectedOrdos and
 * selectedOrdosTla counters are shared by all these paths and must stay in step with the
 * isSelected and isSelectedTla flags. Billing marks the seances of the selected ordos as TO BILL;
 * a background thread then syncs when online and reloads the list on the UI thread.
 */
package com.dradedor.cofidoc.activities.kine;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.base.ThemedActivity;
import com.dradedor.cofidoc.adapters.FacturationsAdapter;
import com.dradedor.cofidoc.models.Ordo;
import com.dradedor.cofidoc.models.Seance;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacturationKineActivity extends ThemedActivity implements FacturationsAdapter.ItemClickListener {

    private DatabaseUtils databaseUtils;
    private FacturationsAdapter facturationsAdapter;
    private TextView tvNbOrdos;
    RecyclerView facturationRecyclerView;
    /**
     * Midnight at the start of tomorrow, passed as the time bound to every seance query on this
     * screen.
     */
    Calendar cal;
    private ArrayList<Ordo> ordos = new ArrayList<>();
    /**
     * Running total of unbilled seances in the selected ordos, adjusted by each single or bulk
     * selection.
     */
    int nbSeancesAFacturer = 0;
    /**
     * Count of ordos with isSelected set; it enables the save button when above zero and flips the
     * select-all label when it equals the list size.
     */
    int selectedOrdos = 0;
    int selectedOrdosTla = 0;
    /**
     * Set for 500 ms after a bulk toggle; it blocks a second bulk toggle in that time and is
     * reported to the adapter through isFromSelect, as fromSelectTla is through isFromSelectTla.
     */
    boolean fromSelect = false;
    boolean fromSelectTla = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_facturation_kine);
        super.onCreate(savedInstanceState);
        databaseUtils = new DatabaseUtils(this);
        tvNbOrdos = findViewById(R.id.tv_nbOrdos);
        cal = Calendar.getInstance();
        // Example: opened at 15:30, cal becomes 00:00:00.000 of the following day after the add
        // and the four resets.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        ordos = databaseUtils.getAllOrdosWithSeancesNotBilled(cal.getTimeInMillis(), databaseUtils.getUserData("user_email"));
        setOrdosIndex();
        // The quantity follows the list size, and the format gets 0 selected out of the total,
        // e.g. 0 and 5 for five ordos.
        tvNbOrdos.setText(getResources().getQuantityString(R.plurals.patient, ordos.size(), 0, ordos.size()));
        manageStatusBar();
        manageToolbar();
    }

    /** Sets each ordo's index from its patient's ordos, as the list rows show it. */
    private void setOrdosIndex(){
        Map<Object, SparseIntArray> mapInt = new HashMap<>();
        for(Ordo ordo : ordos) {
            SparseIntArray sparseIntArray;
            // The map caches one index table per patient, so three ordos of the same patient cost
            // a single database query.
            if(mapInt.get(ordo.patientId) == null) {
                sparseIntArray = databaseUtils.getAllOrdosByPatientIdWithIndex(ordo.patientId);
                mapInt.put(ordo.patientId, sparseIntArray);
            } else {
                sparseIntArray = mapInt.get(ordo.patientId);
            }
            // SparseIntArray.get gives 0 for an id absent from the patient's table.
            ordo.index = sparseIntArray.get(ordo.id);
        }
    }

    private void manageStatusBar(){
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    private void manageToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_ios_24);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // The adapter is rebuilt on each resume from the same Ordo objects, so their selection
        // flags show again.
        facturationRecyclerView =  findViewById(R.id.recyclerview_patient);
        // The ordos kept selected while the screen was left can still be billed.
        findViewById(R.id.btn_save).setEnabled(selectedOrdos > 0);
        // An empty list hides the rows and column titles and shows the no-seance message, and no
        // adapter is created.
        if (ordos.isEmpty()) {
            facturationRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.tv_no_seance).setVisibility(View.VISIBLE);
            findViewById(R.id.lyt_titles).setVisibility(View.GONE);
        } else {
            facturationRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_no_seance).setVisibility(View.GONE);
            findViewById(R.id.lyt_titles).setVisibility(View.VISIBLE);
            // set up the RecyclerView
            facturationRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
            facturationsAdapter = new FacturationsAdapter(ordos, this, this, true);
            facturationRecyclerView.setAdapter(facturationsAdapter);
        }
        // super.onResume comes last, so the theme call in ThemedActivity runs after the list is
        // set up.
        super.onResume();
    }

    @Override
    public void onItemClick(String action, int position) {
        // Example: adding an ordo with three unbilled seances raises selectedOrdos by one and
        // nbSeancesAFacturer by three, and removing it undoes both. Any other action string
        // changes nothing but the labels.
        if(action.equals("remove")){
            ordos.get(position).isSelected = false;
            selectedOrdos--;
            nbSeancesAFacturer -= databaseUtils.countSeancesNotBilledByOrdoId(cal.getTimeInMillis(), ordos.get(position).id, databaseUtils.getUserData("user_email"));
        } else if(action.equals("add")){
            ordos.get(position).isSelected = true;
            selectedOrdos++;
            nbSeancesAFacturer += databaseUtils.countSeancesNotBilledByOrdoId(cal.getTimeInMillis(), ordos.get(position).id, databaseUtils.getUserData("user_email"));
        }
        // The save button is enabled only while at least one ordo is selected.
        if(selectedOrdos == 0){
            tvNbOrdos.setText(getResources().getQuantityString(R.plurals.patient, ordos.size(), selectedOrdos, ordos.size()));
            findViewById(R.id.btn_save).setEnabled(false);
        } else {
            tvNbOrdos.setText(getResources().getQuantityString(R.plurals.patient, ordos.size(), selectedOrdos, ordos.size()));
            findViewById(R.id.btn_save).setEnabled(true);
        }
        // With every ordo selected, e.g. 4 of 4, the bulk button offers to deselect all.
        if(selectedOrdos == ordos.size()) {
            Button button = findViewById(R.id.btn_tout);
            button.setText(getString(R.string.tout_deselectionner));
        } else {
            Button button = findViewById(R.id.btn_tout);
            button.setText(getString(R.string.tout_selectionner));
        }
    }

    /**
     * The button's current label decides the direction, so it must stay in step with the
     * selection; onItemClick and doSynchro keep it so.
     */
    public void toutSelectionner(View view){
        if(fromSelect)
            return;

        fromSelect = true;
        Button button = findViewById(R.id.btn_tout);
        if(button.getText().equals(getString(R.string.tout_selectionner))){
            button.setText(getString(R.string.tout_deselectionner));
            selectedOrdos = ordos.size();
            // The total is rebuilt from zero, so seances already counted by single selections are
            // not added twice.
            nbSeancesAFacturer = 0;
            for (Ordo ordo : ordos) {
                ordo.isSelected = true;
                nbSeancesAFacturer += databaseUtils.countSeancesNotBilledByOrdoId(cal.getTimeInMillis(), ordo.id, databaseUtils.getUserData("user_email"));
            }
        } else {
            button.setText(getString(R.string.tout_selectionner));
            selectedOrdos = 0;
            nbSeancesAFacturer = 0;
            for (Ordo ordo : ordos) {
                ordo.isSelected = false;
            }
        }
        // The adapter is null when the list was empty at the last resume.
        if(facturationsAdapter != null)
            facturationsAdapter.notifyDataSetChanged();
        if(selectedOrdos == 0){
            tvNbOrdos.setText(getResources().getQuantityString(R.plurals.patient, ordos.size(), selectedOrdos, ordos.size()));
            findViewById(R.id.btn_save).setEnabled(false);
        } else {
            tvNbOrdos.setText(getResources().getQuantityString(R.plurals.patient, ordos.size(), selectedOrdos, ordos.size()));
            findViewById(R.id.btn_save).setEnabled(true);
        }
        // Clears the guard on the main looper 500 ms later; taps in between return at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fromSelect = false;
            }
        }, 500);
    }

    @Override
    public boolean isFromSelect() {
        return fromSelect;
    }

    /**
     * The same label-driven toggle for the TLA flags; it touches only selectedOrdosTla and the
     * flags, not the seance total.
     */
    public void toutSelectionnerTla(View view){
        if(fromSelectTla)
            return;

        fromSelectTla = true;
        Button button = findViewById(R.id.btn_tout_tla);
        if(button.getText().equals(getString(R.string.toutes_tla))){
            button.setText(getString(R.string.aucune_tla));
            selectedOrdosTla = ordos.size();
            for (Ordo ordo : ordos) {
                ordo.isSelectedTla = true;
            }
        } else {
            button.setText(getString(R.string.toutes_tla));
            selectedOrdosTla = 0;
            for (Ordo ordo : ordos) {
                ordo.isSelectedTla = false;
            }
        }
        if(facturationsAdapter != null)
            facturationsAdapter.notifyDataSetChanged();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fromSelectTla = false;
            }
        }, 500);
    }

    @Override
    public void manageTla(int position, boolean checked) {
        if(checked){
            selectedOrdosTla++;
            ordos.get(position).isSelectedTla = true;
        } else {
            selectedOrdosTla--;
            ordos.get(position).isSelectedTla = false;
        }
        // When the last ordo is ticked, the TLA button switches to its none label; otherwise it
        // goes back to all.
        if(selectedOrdosTla == ordos.size()) {
            Button button = findViewById(R.id.btn_tout_tla);
            button.setText(getString(R.string.aucune_tla));
        } else {
            Button button = findViewById(R.id.btn_tout_tla);
            button.setText(getString(R.string.toutes_tla));
        }
    }

    @Override
    public boolean isFromSelectTla() {
        return fromSelectTla;
    }

    /**
     * Runs on the UI thread before syncing. Each unbilled seance of every selected ordo takes the
     * ordo's TLA flag, the TO BILL status and the current time as its last modification, and is
     * written back one by one.
     */
    public void onClickToutFacturer(View view){
        for (Ordo ordo : ordos) {
            if(ordo.isSelected) {
                List<Seance> seanceList = databaseUtils.getAllSeancesNotBilledByOrdoId(cal.getTimeInMillis(), ordo.id, databaseUtils.getUserData("user_email"));
                for (Seance seance : seanceList) {
                    seance.tla = ordo.isSelectedTla;
                    seance.statut = "TO BILL";
                    seance.dateDerniereModification = new Date().getTime();
                    databaseUtils.updateSeanceById(seance, false);
                }
            }
        }
        doSynchro();
    }

    private void doSynchro(){
        // The sync and its network check run off the UI thread; the list is reloaded on the UI
        // thread whether or not the device was online.
        new Thread(() -> {
            if (NetworkUtils.isOnline(FacturationKineActivity.this))
                SyncUtils.doSync(FacturationKineActivity.this, false);
            runOnUiThread(() -> {
                // The reload reuses the same time bound, so the screen still filters on the
                // midnight computed in onCreate.
                ordos = databaseUtils.getAllOrdosWithSeancesNotBilled(cal.getTimeInMillis(), databaseUtils.getUserData("user_email"));
                setOrdosIndex();
                facturationsAdapter.updateDatas(ordos);
                // The counters, buttons and empty-list message are reset to match the freshly
                // loaded list.
                selectedOrdos = 0;
                selectedOrdosTla = 0;
                tvNbOrdos.setText(getResources().getQuantityString(R.plurals.patient, ordos.size(), selectedOrdos, ordos.size()));
                findViewById(R.id.btn_save).setEnabled(false);
                ((Button) findViewById(R.id.btn_tout)).setText(R.string.tout_selectionner);
                ((Button) findViewById(R.id.btn_tout_tla)).setText(R.string.toutes_tla);
                findViewById(R.id.tv_no_seance).setVisibility(ordos.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }).start();
    }
}
