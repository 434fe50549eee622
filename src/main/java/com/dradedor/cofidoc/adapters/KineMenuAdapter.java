/*
 * Runs the navigation drawer menu of a KineActivity: each CofidocMenu row shows its label and
 * icon, and a tap is dispatched on the exact label text. A tap can open a screen, start a sync,
 * send a bug report or log out. Only the "Synchroniser" row shows a badge, counted from the local
 * database each time it is bound. Every tap, whichever row it hits, ends by closing the drawer on
 * the host activity. Labels are matched as literal strings, so a renamed menu entry no longer
 * reaches its case.
 */
package com.dradedor.cofidoc.adapters;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.LoginActivity;
import com.dradedor.cofidoc.activities.base.KineActivity;
import com.dradedor.cofidoc.activities.kine.FacturationKineActivity;
import com.dradedor.cofidoc.activities.kine.HelpKineActivity;
import com.dradedor.cofidoc.activities.kine.PatientsKineActivity;
import com.dradedor.cofidoc.activities.kine.StorageKineActivity;
import com.dradedor.cofidoc.managers.ThemeHelperManager;
import com.dradedor.cofidoc.models.CofidocMenu;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.dradedor.cofidoc.utils.MailUtils;
import com.dradedor.cofidoc.utils.NetworkUtils;
import com.dradedor.cofidoc.utils.SyncUtils;

import java.util.List;

public class KineMenuAdapter extends RecyclerView.Adapter<KineMenuAdapter.MenuViewHolder> {
    /**
     * Host activity used as the context for intents and dialogs, and read for its current layoutId
     * and drawerLayout.
     */
    private final KineActivity kineActivity;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up after the
     * next notify.
     */
    private final List<CofidocMenu> menus;

    public KineMenuAdapter(List<CofidocMenu> menuList, KineActivity kineActivity) {
        menus = menuList;
        this.kineActivity = kineActivity;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_menu, viewGroup, false);

        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder menuViewHolder, int position) {
        // The bound item is stored in the holder so onClick acts on the entry this recycled holder
        // shows now, not the one it was built for.
        CofidocMenu cofidocMenu = menus.get(position);

        menuViewHolder.setMenu(cofidocMenu);

        menuViewHolder.menuTextView.setText(cofidocMenu.menu);

        menuViewHolder.iconImageView.setImageDrawable(ContextCompat.getDrawable(kineActivity, cofidocMenu.icon));

        // Opens a readable database on every bind of this row and counts the objects still waiting
        // to be pushed, then closes it. For example, 3 pending objects show a badge reading "3"; 0
        // hides it.
        if (cofidocMenu.menu.equals("Synchroniser")) {
            DatabaseUtils utils = new DatabaseUtils(kineActivity);
            SQLiteDatabase db = utils.getReadableDatabase();
            int nbObjects = utils.getAllObjectsToPushSize(db);
            if (nbObjects > 0) {
                menuViewHolder.menuBadgeTextView.setText(String.valueOf(nbObjects));
                menuViewHolder.menuBadgeTextView.setVisibility(View.VISIBLE);
            } else {
                menuViewHolder.menuBadgeTextView.setVisibility(View.GONE);
            }
            db.close();
        } else {
            // Hiding the badge here matters because holders are recycled: a holder that once
            // showed "Synchroniser" would otherwise keep its badge on another row.
            menuViewHolder.menuBadgeTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return menus.size();
    }

    /**
     * One drawer row; the click listener is set once on the whole row and reads the menu stored by
     * setMenu.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView menuTextView, menuBadgeTextView;
        public ImageView iconImageView;
        private CofidocMenu menu;

        public MenuViewHolder(@NonNull View itemView) {
            super(itemView);
            menuTextView = itemView.findViewById(R.id.textview_menu);
            iconImageView = itemView.findViewById(R.id.image_menu_icon);
            menuBadgeTextView = itemView.findViewById(R.id.tv_badge_count);
            itemView.setOnClickListener(this);
        }

        public void setMenu(CofidocMenu menu) {
            this.menu = menu;
        }

        @Override
        public void onClick(View v) {
            // A label that matches no case does nothing beyond closing the drawer below.
            switch (menu.menu) {
                case "Patients":
                    // Ignore the click if the patients screen is already shown
                    if (kineActivity.layoutId != R.layout.activity_patients_kine) {
                        kineActivity.startActivity(new Intent(kineActivity.getApplicationContext(), PatientsKineActivity.class));
                    }
                    break;
                case "Envoi facturation":
                    // Ignore the click if the billing screen is already shown
                    if (kineActivity.layoutId != R.layout.activity_facturation_kine) {
                        kineActivity.startActivity(new Intent(kineActivity.getApplicationContext(), FacturationKineActivity.class));
                    }
                    break;
                case "Stockage":
                    kineActivity.startActivity(new Intent(kineActivity.getApplicationContext(), StorageKineActivity.class));
                    break;
                case "Synchroniser":
                    // A sync is only started when a connection is present; otherwise the user gets
                    // a snackbar and nothing else happens.
                    if (NetworkUtils.isOnline(kineActivity)) {
                        SyncUtils.doSync(kineActivity, false);
                    } else {
                        AndroidUtils.showSnackbar(itemView, kineActivity.getResources().getString(R.string.snackbar_aucune_connexion));
                    }
                    break;
                case "Préférences":
                    AndroidUtils.showSnackbar(itemView, "TODO");
                    break;
                case "Aide":
                    kineActivity.startActivity(new Intent(kineActivity.getApplicationContext(), HelpKineActivity.class));
                    break;
                case "Envoyer rapport":
                    MailUtils mailUtils = new MailUtils();
                    mailUtils.sendBugReportMail(kineActivity);
                    break;
                case "Déconnexion":
                    // The confirmation text depends on the pending count: more than zero objects
                    // waiting to be pushed selects the sync-needed message, none keeps the
                    // default.
                    int message = R.string.message_deconnexion_no_sync_needed;
                    DatabaseUtils utils = new DatabaseUtils(kineActivity);
                    SQLiteDatabase db = utils.getReadableDatabase();
                    if (utils.getAllObjectsToPushSize(db) > 0) {
                        message = R.string.message_deconnexion_sync_needed;
                    }
                    db.close();
                    // Showing a dialog on an activity that is already finishing is rejected by the
                    // window manager, so the dialog is skipped in that case.
                    if (!kineActivity.isFinishing()) {
                        new AlertDialog.Builder(kineActivity)
                                .setTitle(kineActivity.getString(R.string.action_deconnexion))
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                    // On confirm, the theme is put back to auto mode and the local
                                    // database is reset before the login screen starts.
                                    ThemeHelperManager themeHelperManager = new ThemeHelperManager();
                                    themeHelperManager.setAutoMode();

                                    DatabaseUtils dbUtils = new DatabaseUtils(kineActivity);
                                    SQLiteDatabase database = dbUtils.getReadableDatabase();
                                    dbUtils.resetDatabase(database);
                                    Intent i = new Intent(kineActivity, LoginActivity.class);
                                    // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back
                                    // from the login screen cannot return to the kine screens.
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    kineActivity.startActivity(i);
                                    database.close();
                                })
                                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                                })
                                .setIcon(R.drawable.cofidoc_logo)
                                .show();
                    }
                    break;
            }
            // The dialog is shown asynchronously, so the drawer closes right away even while the
            // logout question is still open.
            kineActivity.drawerLayout.closeDrawer(Gravity.START);
        }
    }
}
