/*
 * Lists every document stored for one patient and lets a swipe start a sync. Each onResume makes a
 * new adapter for the list view and calls refresh. refresh reads the patient's documents from the
 * database and, on the UI thread, shows either the list or the no-document text. The patient comes
 * from the fragment arguments under "Patient".
 */
package com.dradedor.cofidoc.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.adapters.DocumentsAdapter;
import com.dradedor.cofidoc.models.Document;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.SyncUtils;

import java.util.ArrayList;

public class HistoriqueFragment extends Fragment
{
    private DocumentsAdapter documentsAdapter;

    private ArrayList<Document> listeDocuments;
    private View historiqueFragmentView;

    private Patient patient;
    /**
     * Public handle that onCreateView sets to this.
     */
    public HistoriqueFragment fragment;

    private SwipeRefreshLayout swipeDocument;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        fragment = this;
        historiqueFragmentView = inflater.inflate(R.layout.fragment_historique, container, false);
        patient = (Patient)requireArguments().getSerializable("Patient");

        swipeDocument = historiqueFragmentView.findViewById(R.id.swipe_document);
        // The sync runs on a new thread so the UI is not blocked. The spinner is stopped on the UI
        // thread afterwards. The list itself is reloaded only by refresh().
        // The activity is taken on the UI thread, while the fragment is attached: it may be
        // detached by the time the thread runs.
        swipeDocument.setOnRefreshListener(() -> {
            Activity activity = requireActivity();
            new Thread(() -> {
                SyncUtils.doSync(activity, false);
                activity.runOnUiThread(() -> swipeDocument.setRefreshing(false));
            }).start();
        });

        swipeDocument.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        return historiqueFragmentView;
    }

    @Override
    public void onResume()
    {
        // Builds a new list and adapter on every resume, so refresh always starts from an empty
        // adapter here.
        listeDocuments = new ArrayList<>();

        ListView listview = historiqueFragmentView.findViewById(R.id.listview_document);
        documentsAdapter = new DocumentsAdapter(getActivity());
        listview.setAdapter(documentsAdapter);

        refresh();
        
        super.onResume();
    }

    /**
     * The database read runs on the calling thread. Only the view updates are posted with
     * runOnUiThread, so a caller on another thread still updates the views on the UI thread.
     */
    public void refresh()
    {
        DatabaseUtils databaseUtils = new DatabaseUtils(getContext());
        // clear() empties the previous list, which is then replaced by the list the database
        // returns.
        listeDocuments.clear();
        listeDocuments = databaseUtils.getAllDocumentsByPatientId(patient.id);
        requireActivity().runOnUiThread(() -> {
            // With no documents, the swipe layout is hidden and the adapter is left unchanged.
            // Otherwise the adapter's contents are replaced with the fresh list.
            if(listeDocuments.size() <= 0)
            {
                historiqueFragmentView.findViewById(R.id.swipe_document).setVisibility(View.GONE);
                historiqueFragmentView.findViewById(R.id.textview_nodocument).setVisibility(View.VISIBLE);
            }
            else
            {
                historiqueFragmentView.findViewById(R.id.swipe_document).setVisibility(View.VISIBLE);
                historiqueFragmentView.findViewById(R.id.textview_nodocument).setVisibility(View.GONE);

                documentsAdapter.clear();
                documentsAdapter.addAll(listeDocuments);
                documentsAdapter.notifyDataSetChanged();
            }
        });
    }
}
