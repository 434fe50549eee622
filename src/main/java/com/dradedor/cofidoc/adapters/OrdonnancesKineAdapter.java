/*
 * Shows one patient's ordonnances as cards, each with a six-week month grid where a tap adds or
 * removes a séance and a long press adds or removes a bilan, with every change written through
 * DatabaseUtils. onBindViewHolder loads the card's séances and bilans from the database and sorts
 * the séances by date. It then builds 42 day cells with addTextViews, moves the holder's calendar
 * to the month of the latest séance and calls initCalendarView. initCalendarView gives each cell
 * its date tag, its text and its click handlers, and manageViewBackground picks each cell's icon
 * from who entered the entries on that day, their statut and their serverId. Each card keeps its
 * own lists, cells and calendar, while the bottom sheet fields and the id counter belong to the
 * adapter and are shared by all cards. A bilan is created in steps: a long press stores the cell
 * in currentTextView, initBottomSheetDialog shows the sheet, and validerBilan or hideCalendar ends
 * it.
 */
package com.dradedor.cofidoc.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.kine.OrdoKineCreationActivity;
import com.dradedor.cofidoc.fragments.OrdonnancesFragment;
import com.dradedor.cofidoc.models.Ordo;
import com.dradedor.cofidoc.models.Patient;
import com.dradedor.cofidoc.models.Seance;
import com.dradedor.cofidoc.utils.AndroidUtils;
import com.dradedor.cofidoc.utils.DatabaseUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Has a single view type, so every holder it creates and casts is an OrdonnanceViewHolder inflated
 * from row_ordo_card.
 */
public class OrdonnancesKineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate views, build dialogs, resolve colors and start activities, and passed to
     * DatabaseUtils in the constructor.
     */
    public Activity activity;
    /**
     * Its fillList is called after an ordonnance is archived, so the list is rebuilt without the
     * archived card.
     */
    public OrdonnancesFragment ordonnancesFragment;
    /**
     * Stops a second bilan sheet from opening while one is shown. The flag is set in
     * startAnimation and cleared in hideCalendar, and it belongs to the adapter, so at most one
     * sheet is open across all cards.
     */
    private boolean isBottomSheetOpened = false;
    /**
     * Source of the view ids given to day TextViews, starting at 1 and never reset. Each bind
     * takes 42 new ids: the first bind gets 1 to 42, the next 43 to 84, and a recycled holder
     * bound again gets fresh ids. These ids are the keys of daysImages.
     */
    private int imagesCount = 1;
    /**
     * The day cell that was long-pressed to open the sheet. validerBilan reads its date tag, and
     * hideCalendar sets it back to null.
     */
    private TextView currentTextView;
    /**
     * Replaced each time initBottomSheetDialog runs and shared by every holder. The callback uses
     * it to force the sheet back to expanded.
     */
    private BottomSheetBehavior bottomBehavior;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * The inflated sheet layout. startAnimation finds the close and validate buttons in it.
     */
    private View sheetView;
    /**
     * The list given by the caller, kept as is. getItemCount and onBindViewHolder read it by
     * position.
     */
    private final List<Ordo> ordos;
    private final Patient patient;
    /**
     * Created once from the activity and used by every holder for reads, saves, deletes and the
     * current user's login.
     */
    private final DatabaseUtils databaseUtils;

    public OrdonnancesKineAdapter(List<Ordo> list, Activity activity, Patient patient, OrdonnancesFragment ordoFragment) {
        this.ordos = list;
        this.activity = activity;
        this.ordonnancesFragment = ordoFragment;
        this.patient = patient;
        this.databaseUtils = new DatabaseUtils(activity);
    }

    /**
     * Always 0, matching the single layout built in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ordo_card, parent, false);
        return new OrdonnanceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder is tied to the ordonnance at this position before anything else, because the
        // click handlers and dialogs read ordo from the holder.
        Ordo o = ordos.get(position);
        OrdonnanceViewHolder ordonnanceHolder = (OrdonnanceViewHolder) holder;
        ordonnanceHolder.setOrdo(o);
        // Séances and bilans are read from the database on every bind, so a card shows the stored
        // state, not lists left over from its last bind.
        ordonnanceHolder.seances = databaseUtils.getAllSeancesByOrdonnanceId(o.id);
        ordonnanceHolder.bilans = databaseUtils.getAllBilansByOrdonnanceId(o.id);
        // addTextViews appends to these, so they must be emptied first. Otherwise a recycled
        // holder would keep the old cells and initCalendarView would walk more than 42 views.
        ordonnanceHolder.days.clear();
        ordonnanceHolder.daysImages.clear();
        // Sorted by ascending date so the last element is the latest séance, which sets the month
        // shown below. Séances on the same day keep the earliest first.
        Collections.sort(ordonnanceHolder.seances, new Comparator<Seance>() {
            @Override
            public int compare(Seance o1, Seance o2) {
                return Long.compare(o1.date, o2.date);
            }
        });
        //fill my TitleTextView and sessionTextView
        if (o.titre != null && !o.titre.equals("")) {
            ordonnanceHolder.titreTextView.setText(o.titre);
        } else {
            ordonnanceHolder.titreTextView.setText("");
        }
        // Shows séances entered over séances allowed, for example 3 of 10 gives "3/10". The tap
        // handler refreshes it after each change.
        ordonnanceHolder.nbSeancesTextView.setText(ordonnanceHolder.seances.size() + "/" + o.nbSeances);
        // The "/2" matches the limit of two bilans enforced in the long-press handler. A null or
        // empty list shows "0/2".
        if (ordonnanceHolder.bilans != null && ordonnanceHolder.bilans.size() > 0) {
            ordonnanceHolder.bilanFactureeTextView.setText(ordonnanceHolder.bilans.size() + "/2");
        } else {
            ordonnanceHolder.bilanFactureeTextView.setText("0/2");
        }
        // Dynamically create table lines and text views for calendar
        addTextViews(ordonnanceHolder.layoutLine1, ordonnanceHolder.days, ordonnanceHolder.daysImages);
        addTextViews(ordonnanceHolder.layoutLine2, ordonnanceHolder.days, ordonnanceHolder.daysImages);
        addTextViews(ordonnanceHolder.layoutLine3, ordonnanceHolder.days, ordonnanceHolder.daysImages);
        addTextViews(ordonnanceHolder.layoutLine4, ordonnanceHolder.days, ordonnanceHolder.daysImages);
        addTextViews(ordonnanceHolder.layoutLine5, ordonnanceHolder.days, ordonnanceHolder.daysImages);
        addTextViews(ordonnanceHolder.layoutLine6, ordonnanceHolder.days, ordonnanceHolder.daysImages);
        // With no séances, cal is left unchanged: a new holder still shows the month it was
        // created in, and a recycled holder keeps the month it last showed.
        if (ordonnanceHolder.seances.size() > 0) {
            ordonnanceHolder.cal.setTime(new Date(ordonnanceHolder.seances.get(ordonnanceHolder.seances.size() - 1).date));
        }
        // Must run after the cells are built and the lists are loaded, because it tags every cell
        // and manageViewBackground reads seances and bilans.
        ordonnanceHolder.initCalendarView();
    }

    @Override
    public int getItemCount() {
        return ordos.size();
    }


    /**
     * Rebuilds one calendar row as seven cells. Each cell is a RelativeLayout with an icon
     * ImageView and a centred day-number TextView on top. The TextView gets the next id from
     * imagesCount, and that id maps to its ImageView. Clearing the row first means a rebind
     * replaces its cells instead of adding more.
     */
    private void addTextViews(LinearLayout layout, ArrayList<TextView> array, HashMap<Integer, ImageView> imageViewHashMap) {
        // Screen density, used to turn 36 dp into pixels; at a density of 2.0 a cell is 72 px wide
        // and high.
        final float scale = activity.getResources().getDisplayMetrics().density;

        layout.removeAllViews(); // Supprimer toutes les vues existantes
        for (int i = 0; i < 7; i++) {
            //create (the) relative layout
            RelativeLayout dayLayout = new RelativeLayout(activity);
            // A weight of 1 on every cell makes the seven cells share the row's width equally.
            TableLayout.LayoutParams paramsLayout = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);

            dayLayout.setLayoutParams(paramsLayout);

            //Create parameters for imageView (in a relative layout)
            RelativeLayout.LayoutParams paramsLayoutImageView = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            paramsLayoutImageView.addRule(RelativeLayout.CENTER_IN_PARENT);

            // Added before the TextView, so the RelativeLayout draws the icon first and the day
            // number over it.
            ImageView imageView = new ImageView(activity);
            int cellSizePx = (int) (36 * scale);
            imageView.setMaxWidth(cellSizePx);
            imageView.setMaxHeight(cellSizePx);
            // CENTER_INSIDE together with the max width and height scales the icon down to fit the
            // cell and never enlarges it.
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setLayoutParams(paramsLayoutImageView);

            dayLayout.addView(imageView);


            //Create parameters for TextView (in a relative layout)
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            TextView textView = new TextView(activity);
            // The post-increment gives each new cell a distinct id from the adapter-wide counter.
            textView.setId(imagesCount++);
            textView.setWidth(cellSizePx);
            textView.setHeight(cellSizePx);
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(params);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.primaryText));

            dayLayout.addView(textView);
            layout.addView(dayLayout);

            // The cell's position in days fixes its date. The map lets later code find its icon
            // from tv.getId().
            array.add(textView);
            imageViewHashMap.put(textView.getId(), imageView);
        }
    }

    /**
     * Holds one card's state: its ordonnance, the lists of séances and bilans, the 42 cells with
     * their icons, and the calendar whose month is displayed. It is also the click listener for
     * the card's buttons.
     */
    public class OrdonnanceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Calendar.MONTH value, from 0 to 11, of the month displayed. initCalendarView sets it,
         * and manageViewBackground uses it to dim cells of other months.
         */
        int actualMonth;
        /**
         * Changed in place by taps: séances are added or removed here as well as in the database,
         * so redraws and the counter follow without a reload.
         */
        ArrayList<Seance> seances;
        /**
         * Bilans use the same Seance type but are kept in a separate list loaded by
         * getAllBilansByOrdonnanceId, and long presses change it in place.
         */
        ArrayList<Seance> bilans;
        private Ordo ordo;
        TextView titreTextView;
        TextView tvMonth;
        private final TextView nbSeancesTextView;
        private final TextView bilanFactureeTextView;
        ImageView updateButton, archiverButton;
        ImageView goNext, goBack;
        private final LinearLayout layoutLine1, layoutLine2, layoutLine3, layoutLine4, layoutLine5, layoutLine6;
        /**
         * The 42 day cells in display order. onBindViewHolder clears it before addTextViews fills
         * it again.
         */
        ArrayList<TextView> days = new ArrayList<>();
        /**
         * Maps a day TextView's id to the ImageView behind it.
         */
        HashMap<Integer, ImageView> daysImages = new HashMap<>();
        MaterialButton btnMakeAppointment;
        /**
         * Its month is the one on screen. It is cloned whenever dates are compared, so comparisons
         * use its time zone and never move it.
         */
        Calendar cal = Calendar.getInstance();

        public OrdonnanceViewHolder(View itemView) {
            super(itemView);

            titreTextView = itemView.findViewById(R.id.tv_ordo_titre);
            tvMonth = itemView.findViewById(R.id.mois);
            nbSeancesTextView = itemView.findViewById(R.id.nb_facture);
            bilanFactureeTextView = itemView.findViewById(R.id.nb_bilan_facture);
            updateButton = itemView.findViewById(R.id.btn_update_ordo);
            archiverButton = itemView.findViewById(R.id.btn_archive_ordo);
            goNext = itemView.findViewById(R.id.goNext);
            goBack = itemView.findViewById(R.id.goBack);

            layoutLine1 = itemView.findViewById(R.id.line1);
            layoutLine2 = itemView.findViewById(R.id.line2);
            layoutLine3 = itemView.findViewById(R.id.line3);
            layoutLine4 = itemView.findViewById(R.id.line4);
            layoutLine5 = itemView.findViewById(R.id.line5);
            layoutLine6 = itemView.findViewById(R.id.line6);

            btnMakeAppointment = itemView.findViewById(R.id.btn_make_appointment);

            // All five controls share this holder as listener, and onClick dispatches on the view
            // id.
            updateButton.setOnClickListener(this);
            archiverButton.setOnClickListener(this);
            goNext.setOnClickListener(this);
            goBack.setOnClickListener(this);
            btnMakeAppointment.setOnClickListener(this);

        }

        void setOrdo(Ordo ordo) {
            this.ordo = ordo;
        }

        @Override
        public void onClick(View view) {
            // Month navigation moves cal by one month and redraws. Calendar.add keeps the day
            // valid, so 31 January plus one month becomes the last day of February.
            int id = view.getId();
            if (id == R.id.btn_update_ordo) {
                showOrdo();
            } else if (id == R.id.btn_archive_ordo) {
                archiver();
            } else if (id == R.id.goBack) {
                cal.add(Calendar.MONTH, -1);
                initCalendarView();
            } else if (id == R.id.goNext) {
                cal.add(Calendar.MONTH, 1);
                initCalendarView();
            } else if (id == R.id.btn_make_appointment) {
                makeAppointment();
            }
        }

        /**
         * Handles a tap on a day cell. If a séance is on that day, one owned by someone else gives
         * an error, and one of the user's own that is already billed gives an alert. Any other
         * séance of the user's is deleted. On a free day, a new séance is created unless the
         * prescribed count is reached. The day is matched by day of year and year, so a séance
         * stored at any hour of that day is found.
         */
        private void manageOnSeanceClicked(TextView tv, Ordo ordo) {
            long dateClicked = (long) tv.getTag();

            // Clones of cal keep its time zone for the day comparison and leave the displayed
            // month untouched.
            Calendar clickedDay = (Calendar) cal.clone();
            clickedDay.setTimeInMillis(dateClicked);
            Seance seance = null;
            // Stops at the first séance on the same day; since the list is sorted, that is the
            // earliest one.
            for (Seance candidate : seances) {
                Calendar seanceDay = (Calendar) cal.clone();
                seanceDay.setTimeInMillis(candidate.date);
                if (clickedDay.get(Calendar.DAY_OF_YEAR) == seanceDay.get(Calendar.DAY_OF_YEAR)
                        && clickedDay.get(Calendar.YEAR) == seanceDay.get(Calendar.YEAR)) {
                    seance = candidate;
                    break;
                }
            }
            long dateOfTextView = (long) tv.getTag();

            if (seance != null) {
                // Ownership compares the séance's kineLogin with the stored "user_email" value.
                if (!seance.kineLogin.equals(databaseUtils.getUserData("user_email"))) {
                    showSeanceNotYoursError();
                } else {
                    // "TO BILL" and "SENT" count as billed and cannot be removed here. Every other
                    // statut can be deleted by its owner.
                    if (seance.statut.equals("TO BILL") || seance.statut.equals("SENT")) {
                        showSeanceFactureeAlerte();
                    } else {
                        // Removed from the in-memory list before the redraw, so
                        // manageViewBackground no longer finds it. After this returns, the tap
                        // listener updates the counter.
                        seances.remove(seance);
                        databaseUtils.deleteSeance(seance);
                        ImageView imageView = daysImages.get(tv.getId());
                        if (imageView != null) {
                            // Redraws with the normal text color; this branch runs only for cells
                            // of the displayed month, since other cells have no tap listener.
                            manageViewBackground(tv, imageView, ContextCompat.getColor(activity, R.color.primaryText));
                        }
                    }
                }

            } else if (seances.size() >= ordo.nbSeances) {
                showMaxSeancesAlerte();
            } else {
                Seance s = new Seance();
                s.ordoId = ordo.id;
                // A new séance starts as "NOT TO BILL", which manageViewBackground draws as
                // pending and which a later tap can delete.
                s.statut = "NOT TO BILL";
                s.kineLogin = databaseUtils.getUserData("user_email");
                // The cell's tag is noon of that day, so the séance is stored at 12:00 on the
                // tapped date.
                s.date = dateOfTextView;
                s.dateDerniereModification = new Date().getTime();
                // The id returned by saveSeance is kept on the object added to seances, so a later
                // tap on that day deletes the stored row by this object.
                s.id = databaseUtils.saveSeance(s, false);

                seances.add(s);
                ImageView imageView = daysImages.get(tv.getId());
                if (imageView != null) {
                    manageViewBackground(tv, imageView, ContextCompat.getColor(activity, R.color.primaryText));
                }
            }
        }

        /**
         * Opens OrdoKineCreationActivity with the patient and ordonnance ids as extras so that
         * screen can load this ordonnance.
         */
        private void showOrdo() {
            Intent intent = new Intent(activity, OrdoKineCreationActivity.class);
            intent.putExtra("PATIENT_ID", patient.id);
            intent.putExtra("ORDO_ID", ordo.id);
            activity.startActivity(intent);
        }

        /**
         * Asks for confirmation first. OK marks the ordonnance archived, stamps the time of
         * change, saves it through updateOrdoByServerID and asks the fragment to refill its list.
         * Cancel only dismisses the dialog.
         */
        private void archiver() {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.archiver_ordonnance))
                    .setMessage(R.string.message_archiver_ordonnance)
                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                        //set isArchive to true and save
                        ordo.isArchived = true;
                        ordo.dateDerniereModification = Calendar.getInstance().getTimeInMillis();
                        databaseUtils.updateOrdoByServerID(ordo, false);
                        ordonnancesFragment.fillList();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> dialog.dismiss()).show();
        }

        /**
         * Opens the device calendar's insert-event screen. The title holds the patient's name, the
         * description holds the ordonnance title, the phone number and a deep link carrying the
         * ordonnance's serverId, and the location is the patient's address.
         */
        private void makeAppointment() {
            //start an intent with calendar to create an event
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra(CalendarContract.Events.TITLE, "Rdv avec " + patient.getNomCaps()+" "+patient.prenom);
            intent.putExtra(CalendarContract.Events.DESCRIPTION, "Ordonnance: " + ordo.titre + "\n Tél: " +
                            patient.telephone + "\n\nhttps://mobile-cofidoc.com/openapp?ordo=" + ordo.serverId);
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, patient.adresse);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, (new Date()).getTime());
            // 3600000 ms is 60 × 60 × 1000, so the event ends one hour after it starts, and it
            // starts at the moment of the tap.
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, new Date().getTime() + 3600000L);
            // The device's default time zone id is passed so the event times are read in local
            // time.
            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            activity.startActivityForResult(intent, 122);
        }

        /**
         * Draws the displayed month. It finds the Monday on or before the 1st of the month and
         * walks the 42 cells one day at a time. For each cell it sets the day number, the color
         * and the noon timestamp tag, then either attaches the tap and long-press handlers for
         * days of this month or removes them for other days.
         */
        private void initCalendarView() {
            actualMonth = cal.get(Calendar.MONTH);
            // Works on a clone so cal keeps the date that decides which month is shown.
            Calendar calIterator = (Calendar) cal.clone();
            // With Monday as first day of the week, setting DAY_OF_WEEK to MONDAY below moves to
            // the Monday of the week that holds the 1st. If the 1st is a Thursday, the grid starts
            // three days earlier, in the previous month.
            calIterator.setFirstDayOfWeek(Calendar.MONDAY);
            calIterator.set(Calendar.DAY_OF_MONTH, 1);
            String year = String.valueOf(calIterator.get(Calendar.YEAR));
            Log.v("CAL", "calIterator, first day of month :" + new Date(calIterator.getTimeInMillis()));

            // adjust calIterator to start with monday (first in list)
            calIterator.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

            // Calendar.MONTH is 0 for January through 11 for December, so exactly one of these
            // checks sets the French month name and year.
            if (actualMonth == 0) {
                tvMonth.setText(String.format("Janvier %s", year));
            }
            if (actualMonth == 1) {
                tvMonth.setText(String.format("Février %s", year));
            }
            if (actualMonth == 2) {
                tvMonth.setText(String.format("Mars %s", year));
            }
            if (actualMonth == 3) {
                tvMonth.setText(String.format("Avril %s", year));
            }
            if (actualMonth == 4) {
                tvMonth.setText(String.format("Mai %s", year));
            }
            if (actualMonth == 5) {
                tvMonth.setText(String.format("Juin %s", year));
            }
            if (actualMonth == 6) {
                tvMonth.setText(String.format("Juillet %s", year));
            }
            if (actualMonth == 7) {
                tvMonth.setText(String.format("Aout %s", year));
            }
            if (actualMonth == 8) {
                tvMonth.setText(String.format("Septembre %s", year));
            }
            if (actualMonth == 9) {
                tvMonth.setText(String.format("Octobre %s", year));
            }
            if (actualMonth == 10) {
                tvMonth.setText(String.format("Novembre %s", year));
            }
            if (actualMonth == 11) {
                tvMonth.setText(String.format("Décembre %s", year));
            }
            // Every cell's tag is 12:00 on its day. That timestamp becomes the date of new séances
            // and bilans, and the long press compares it with its limit.
            calIterator.set(Calendar.HOUR_OF_DAY, 12);
            calIterator.set(Calendar.MINUTE, 0);
            calIterator.set(Calendar.SECOND, 0);
            calIterator.set(Calendar.MILLISECOND, 0);

            // 42 cells are always enough: a 31-day month starting on a Sunday begins six days
            // early, and 6 + 31 = 37 fits in 42.
            for (TextView tv : days) {
                // Days outside the displayed month use the tertiary text color, and days inside
                // use the primary color.
                int colorMonth = ContextCompat.getColor(activity, R.color.tertiaryText);
                if ((calIterator.get(Calendar.MONTH)) == actualMonth) {
                    colorMonth = ContextCompat.getColor(activity, R.color.primaryText);
                }
                tv.setText(String.valueOf(calIterator.get(Calendar.DAY_OF_MONTH)));
                tv.setTextColor(colorMonth);
                // Stored as a boxed Long. The handlers and manageViewBackground cast it back with
                // (long).
                tv.setTag(calIterator.getTimeInMillis());
                ImageView imageView = daysImages.get(tv.getId());
                manageViewBackground(tv, imageView, colorMonth);
                // Only days of the displayed month react to touch. Other cells get null listeners,
                // so a cell reused from another month loses its old handlers.
                if ((calIterator.get(Calendar.MONTH)) == actualMonth) {
                    int finalColorMonth = colorMonth;
                    tv.setOnClickListener(view -> {
                        TextView textView = (TextView) view;
                        manageOnSeanceClicked(textView, ordo);
                        // The séance counter is refreshed after every tap, whichever branch
                        // manageOnSeanceClicked took.
                        nbSeancesTextView.setText(seances.size() + "/" + ordo.nbSeances);
                    });
                    tv.setOnLongClickListener(view -> {
                        // Ordonnances with base "FRD" or "FAD" refuse bilans and only show a
                        // snackbar.
                        if (!ordo.base.equals("FRD") && !ordo.base.equals("FAD")) {
                            // bilans can be set up to tomorrow noon
                            Calendar limitDate = Calendar.getInstance();
                            limitDate.add(Calendar.DAY_OF_YEAR, 1);
                            limitDate.set(Calendar.HOUR_OF_DAY, 12);
                            limitDate.set(Calendar.MINUTE, 0);
                            limitDate.set(Calendar.SECOND, 0);
                            limitDate.set(Calendar.MILLISECOND, 0);

                            if ((long) view.getTag() > limitDate.getTimeInMillis()) {
                                showDateBilanAlerte();
                            } else {

                                // Bilans are matched on the exact timestamp, not on the day, and
                                // the last match wins. Bilans created here carry the cell's noon
                                // tag, so they match their own cell.
                                Seance bilan = null;
                                for (Seance candidate : bilans) {
                                    if (candidate.date == (long) view.getTag()) {
                                        bilan = candidate;
                                    }
                                }
                                // On an existing bilan: one owned by someone else shows an error
                                // and ends the press, one of the user's own that is billed shows
                                // an alert, and any other is deleted from the database and the
                                // list, the counter is updated and the cell redrawn.
                                if (bilan != null) {
                                    if (!bilan.kineLogin.equals(databaseUtils.getUserData("user_email"))) {
                                        showBilanNotYoursError();
                                        return true;
                                    } else {
                                        if (bilan.statut.equals("TO BILL") || bilan.statut.equals("SENT")) {
                                            showBilanFacture();
                                        } else {
                                            databaseUtils.deleteSeance(bilan);
                                            bilans.remove(bilan);
                                            bilanFactureeTextView.setText(bilans.size() + "/2");
                                            manageViewBackground((TextView) view, daysImages.get(tv.getId()), finalColorMonth);
                                        }
                                    }
                                }
                                // After that step, a free day or a billed bilan first checks the
                                // limit of two, so with two bilans already present only the alert
                                // shows. A free day under the limit opens the sheet only if no
                                // sheet is open. If a pending bilan was just deleted, only the
                                // check below applies, against the list after removal.
                                if (bilan == null || (bilan.statut.equals("TO BILL")) || (bilan.statut.equals("SENT"))) {
                                    if (bilans.size() >= 2) {
                                        showMaxBilanAlerte();
                                    } else if (bilan==null && !isBottomSheetOpened) {
                                        // The target cell is stored before the sheet opens,
                                        // because validerBilan later reads its tag and redraws it.
                                        currentTextView = (TextView) view;
                                        initBottomSheetDialog();
                                    }
                                } else if (bilans.size() >= 2) {
                                    showMaxBilanAlerte();
                                }
                            }
                        } else {
                            AndroidUtils.showSnackbar(activity.findViewById(R.id.drawer_layout),
                                    "Vous ne pouvez pas créer de bilan pour une ordonnance avec cotation " + ordo.base);
                        }
                        // Returning true consumes the long press, so the tap handler does not also
                        // run for the same touch.
                        return true;
                    });
                } else {
                    tv.setOnClickListener(null);
                    tv.setOnLongClickListener(null);
                }
                // Moves one day ahead; Calendar rolls over month and year ends, so the grid runs
                // into the next month.
                calIterator.add(Calendar.DATE, 1);
            }
        }

        /**
         * Redraws one cell from the séance and bilan on its day. There are four cases of ownership
         * (both the user's, only the séance, only the bilan, neither). Each entry is either billed
         * with a serverId above 0, billed without one, or pending, and each combination picks its
         * own drawable. Most drawn icons turn the text white; a pending séance with a pending
         * bilan keeps the given color.
         */
        private void manageViewBackground(TextView tv, ImageView imageView, int colorInt) {
            long dateOfTextView = (long) tv.getTag();
            Calendar cellDay = (Calendar) cal.clone();
            cellDay.setTimeInMillis(dateOfTextView);

            tv.setTextColor(colorInt);
            // The cell is cleared first, so a day that no longer has entries loses the icon it
            // showed before.
            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setImageResource(0);

            Seance seance = null;
            Seance bilan = null;
            // The bilan loop has no break and keeps the last bilan on that day, while the séance
            // loop below stops at the first.
            for (Seance candidate : bilans) {
                Calendar entryDay = (Calendar) cal.clone();
                entryDay.setTimeInMillis(candidate.date);
                if (cellDay.get(Calendar.DAY_OF_YEAR) == entryDay.get(Calendar.DAY_OF_YEAR)
                        && cellDay.get(Calendar.YEAR) == entryDay.get(Calendar.YEAR)) {
                    bilan = candidate;
                }
            }
            for (Seance candidate : seances) {
                Calendar entryDay = (Calendar) cal.clone();
                entryDay.setTimeInMillis(candidate.date);
                if (cellDay.get(Calendar.DAY_OF_YEAR) == entryDay.get(Calendar.DAY_OF_YEAR)
                        && cellDay.get(Calendar.YEAR) == entryDay.get(Calendar.YEAR)) {
                    seance = candidate;
                    break;
                }
            }
            if (bilan != null) {
                if (seance != null) {
                    // Ownership again compares kineLogin with the stored "user_email" value, read
                    // once for each comparison.
                    if (bilan.kineLogin.equals(databaseUtils.getUserData("user_email")) && seance.kineLogin.equals(databaseUtils.getUserData("user_email"))) {
                        //bilan and seance both by me
                        switch (bilan.statut) {
                            case "TO BILL":
                            case "SENT":
                                // Among billed entries, serverId > 0 gets a different icon from
                                // billed entries whose serverId is still 0 or below.
                                if (bilan.serverId > 0) {
                                    // bilan billed and known by the server
                                    switch (seance.statut) {
                                        case "TO BILL":
                                        case "SENT":
                                            if (seance.serverId > 0) {
                                                imageView.setImageResource(R.drawable.ic_bf_sf);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            } else {
                                                imageView.setImageResource(R.drawable.ic_bf_sec);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            }
                                            break;
                                        default:
                                            // pending
                                            imageView.setImageResource(R.drawable.ic_se_bf);
                                            tv.setTextColor(Color.WHITE); // color over image
                                            break;
                                    }
                                } else {
                                    // bilan billed, waiting for the server
                                    switch (seance.statut) {
                                        case "TO BILL":
                                        case "SENT":
                                            if (seance.serverId > 0) {
                                                imageView.setImageResource(R.drawable.ic_bec_sf);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            } else {
                                                imageView.setImageResource(R.drawable.ic_bec_sec);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            }
                                            break;
                                        default:
                                            // pending
                                            imageView.setImageResource(R.drawable.ic_se_bec);
                                            tv.setTextColor(Color.WHITE); // color over image
                                            break;
                                    }
                                }
                                break;
                            default:
                                // bilan pending
                                switch (seance.statut) {
                                    case "TO BILL":
                                    case "SENT":
                                        if (seance.serverId > 0) {
                                            imageView.setImageResource(R.drawable.ic_be_sf);
                                            tv.setTextColor(Color.WHITE); // color over image
                                        } else {
                                            imageView.setImageResource(R.drawable.ic_be_sec);
                                            tv.setTextColor(Color.WHITE); // color over image
                                        }
                                        break;
                                    default:
                                        // pending
                                        imageView.setImageResource(R.drawable.ic_be_se);
                                        // Both pending and both the user's: the text color is not
                                        // changed to white, so the color passed in stays.
                                        break;
                                }
                                break;
                        }
                    } else if (seance.kineLogin.equals(databaseUtils.getUserData("user_email"))) {
                        //bilan by other, I only did the seance
                        switch (bilan.statut) {
                            case "TO BILL":
                            case "SENT":
                                if (bilan.serverId > 0) {
                                    // bilan billed and known by the server
                                    switch (seance.statut) {
                                        case "TO BILL":
                                        case "SENT":
                                            if (seance.serverId > 0) {
                                                imageView.setImageResource(R.drawable.ic_sf_bf_other);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            } else {
                                                imageView.setImageResource(R.drawable.ic_sec_bf_other);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            }
                                            break;
                                        default:
                                            // pending
                                            imageView.setImageResource(R.drawable.ic_se_bf_other);
                                            tv.setTextColor(Color.WHITE); // color over image
                                            break;
                                    }
                                } else {
                                    // bilan billed, waiting for the server
                                    switch (seance.statut) {
                                        case "TO BILL":
                                        case "SENT":
                                            if (seance.serverId > 0) {
                                                imageView.setImageResource(R.drawable.ic_sf_bec_other);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            } else {
                                                imageView.setImageResource(R.drawable.ic_sec_bec_other);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            }
                                            break;
                                        default:
                                            // pending
                                            imageView.setImageResource(R.drawable.ic_se_bec_other);
                                            tv.setTextColor(Color.WHITE); // color over image
                                            break;
                                    }
                                }
                                break;
                            default:
                                // bilan pending
                                switch (seance.statut) {
                                    case "TO BILL":
                                    case "SENT":
                                        if (seance.serverId > 0) {
                                            imageView.setImageResource(R.drawable.ic_sf_be_other);
                                            tv.setTextColor(Color.WHITE); // color over image
                                        } else {
                                            imageView.setImageResource(R.drawable.ic_sec_be_other);
                                            tv.setTextColor(Color.WHITE); // color over image
                                        }
                                        break;
                                    default:
                                        // pending
                                        imageView.setImageResource(R.drawable.ic_se_be_other);
                                        break;
                                }
                                break;
                        }
                    } else if (bilan.kineLogin.equals(databaseUtils.getUserData("user_email"))) {
                        //seance by other, I only did the bilan
                        switch (bilan.statut) {
                            case "TO BILL":
                            case "SENT":
                                if (bilan.serverId > 0) {
                                    // bilan billed and known by the server
                                    switch (seance.statut) {
                                        case "TO BILL":
                                        case "SENT":
                                            if (seance.serverId > 0) {
                                                imageView.setImageResource(R.drawable.ic_bf_sf_other);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            } else {
                                                imageView.setImageResource(R.drawable.ic_bf_sec_other);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            }
                                            break;
                                        default:
                                            // pending
                                            imageView.setImageResource(R.drawable.ic_bf_se_other);
                                            tv.setTextColor(Color.WHITE); // color over image
                                            break;
                                    }
                                } else {
                                    // bilan billed, waiting for the server
                                    switch (seance.statut) {
                                        case "TO BILL":
                                        case "SENT":
                                            if (seance.serverId > 0) {
                                                imageView.setImageResource(R.drawable.ic_bec_sf_other);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            } else {
                                                imageView.setImageResource(R.drawable.ic_bec_sec_other);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            }
                                            break;
                                        default:
                                            // pending
                                            imageView.setImageResource(R.drawable.ic_bec_se_other);
                                            tv.setTextColor(Color.WHITE); // color over image
                                            break;
                                    }
                                }
                                break;
                            default:
                                // bilan pending
                                switch (seance.statut) {
                                    case "TO BILL":
                                    case "SENT":
                                        if (seance.serverId > 0) {
                                            imageView.setImageResource(R.drawable.ic_be_sf_other);
                                            tv.setTextColor(Color.WHITE); // color over image
                                        } else {
                                            imageView.setImageResource(R.drawable.ic_be_sec_other);
                                            tv.setTextColor(Color.WHITE); // color over image
                                        }
                                        break;
                                    default:
                                        // pending
                                        imageView.setImageResource(R.drawable.ic_be_se_other);
                                        break;
                                }
                                break;
                        }
                    } else {
                        //bilan by other,seance by other as well
                        switch (bilan.statut) {
                            case "TO BILL":
                            case "SENT":
                                if (bilan.serverId > 0) {
                                    // bilan billed and known by the server
                                    switch (seance.statut) {
                                        case "TO BILL":
                                        case "SENT":
                                            if (seance.serverId > 0) {
                                                imageView.setImageResource(R.drawable.ic_bf_other_sf_other);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            } else {
                                                imageView.setImageResource(R.drawable.ic_bf_other_sec_other);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            }
                                            break;
                                        default:
                                            // pending
                                            imageView.setImageResource(R.drawable.ic_se_other_bf_other);
                                            tv.setTextColor(Color.WHITE); // color over image
                                            break;
                                    }
                                } else {
                                    // bilan billed, waiting for the server
                                    switch (seance.statut) {
                                        case "TO BILL":
                                        case "SENT":
                                            if (seance.serverId > 0) {
                                                imageView.setImageResource(R.drawable.ic_bec_other_sf_other);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            } else {
                                                imageView.setImageResource(R.drawable.ic_bec_other_sec_other);
                                                tv.setTextColor(Color.WHITE); // color over image
                                            }
                                            break;
                                        default:
                                            // pending
                                            imageView.setImageResource(R.drawable.ic_se_other_bec_other);
                                            tv.setTextColor(Color.WHITE); // color over image
                                            break;
                                    }
                                }
                                break;
                            default:
                                // bilan pending
                                switch (seance.statut) {
                                    case "TO BILL":
                                    case "SENT":
                                        if (seance.serverId > 0) {
                                            imageView.setImageResource(R.drawable.ic_be_other_sf_other);
                                            tv.setTextColor(Color.WHITE); // color over image
                                        } else {
                                            imageView.setImageResource(R.drawable.ic_be_other_sec_other);
                                            tv.setTextColor(Color.WHITE); // color over image
                                        }
                                        break;
                                    default:
                                        // pending
                                        imageView.setImageResource(R.drawable.ic_be_other_se_other);
                                        break;
                                }
                                break;
                        }
                    }

                } else {

                    // Bilan alone on this day: the statut and serverId choose billed or pending,
                    // and the owner chooses between the plain drawable and its "_other" variant. A
                    // pending bilan keeps the given text color.
                    switch (bilan.statut) {
                        case "TO BILL":
                        case "SENT":
                            if (bilan.serverId > 0) {
                                if (bilan.kineLogin.equals(databaseUtils.getUserData("user_email"))) {
                                    imageView.setImageResource(R.drawable.ic_bf);
                                } else {
                                    imageView.setImageResource(R.drawable.ic_bf_other);
                                }
                                tv.setTextColor(Color.WHITE); // color over image
                            } else {
                                if (bilan.kineLogin.equals(databaseUtils.getUserData("user_email"))) {
                                    imageView.setImageResource(R.drawable.ic_bec);
                                } else {
                                    imageView.setImageResource(R.drawable.ic_bec_other);
                                }
                                tv.setTextColor(Color.WHITE); // color over image
                            }
                            break;
                        default:
                            if (bilan.kineLogin.equals(databaseUtils.getUserData("user_email"))) {
                                imageView.setImageResource(R.drawable.ic_be); // pending
                            } else {
                                imageView.setImageResource(R.drawable.ic_be_other);
                            }
                            break;
                    }
                }

            } else if (seance != null) {
                // Séance alone on this day, with the same rules as a lone bilan: statut and
                // serverId choose the icon, and kineLogin chooses the "_other" variant.
                switch (seance.statut) {
                    case "TO BILL":
                    case "SENT":
                        if (seance.serverId > 0) {
                            if (seance.kineLogin.equals(databaseUtils.getUserData("user_email"))) {
                                imageView.setImageResource(R.drawable.ic_sf);
                            } else {
                                imageView.setImageResource(R.drawable.ic_sf_other);
                            }
                            tv.setTextColor(Color.WHITE); // color over image
                        } else {
                            if (seance.kineLogin.equals(databaseUtils.getUserData("user_email"))) {
                                imageView.setImageResource(R.drawable.ic_sec);
                            } else {
                                imageView.setImageResource(R.drawable.ic_sec_other);
                            }
                            tv.setTextColor(Color.WHITE); // color over image
                        }
                        break;
                    default:
                        if (seance.kineLogin.equals(databaseUtils.getUserData("user_email"))) {
                            imageView.setImageResource(R.drawable.ic_se); // pending
                        } else {
                            imageView.setImageResource(R.drawable.ic_se_other);
                        }
                        break;
                }

            } else {
                // No entry on this day; the cell stays as cleared at the start.
                imageView.setBackgroundColor(Color.TRANSPARENT);
                imageView.setImageResource(0);
            }
            //dim days outside the displayed month
            if (cellDay.get(Calendar.MONTH) != actualMonth) {
                imageView.setAlpha(0.4f);
                tv.setTextColor(ContextCompat.getColor(activity, R.color.tertiaryText));
            } else {
                imageView.setAlpha(1f);
            }
        }


        /**
         * Builds the bilan sheet. Only the six radio options matching ordo.base ("AMC", "AMK" or
         * "AMS") are made visible; any other base leaves the options as the layout defines them.
         * The sheet cannot be cancelled by touching outside or pressing back, so only its close or
         * validate button ends it.
         */
        private void initBottomSheetDialog() {
            bottomSheetDialog = new BottomSheetDialog(activity);
            sheetView = activity.getLayoutInflater().inflate(R.layout.layout_calendar, null);
            //show valid bilans depending on ordo cotation
            switch (ordo.base) {
                case "AMC":
                    sheetView.findViewById(R.id.radio_amc_10_7).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_amc_10_7_fad).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_amc_10_7_frd).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_amc_10_8).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_amc_10_8_fad).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_amc_10_8_frd).setVisibility(View.VISIBLE);
                    break;
                case "AMK":
                    sheetView.findViewById(R.id.radio_amk_10_7).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_amk_10_7_fad).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_amk_10_7_frd).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_amk_10_8).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_amk_10_8_fad).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_amk_10_8_frd).setVisibility(View.VISIBLE);
                    break;
                case "AMS":
                    sheetView.findViewById(R.id.radio_ams_10_7).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_ams_10_7_fad).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_ams_10_7_frd).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_ams_10_8).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_ams_10_8_fad).setVisibility(View.VISIBLE);
                    sheetView.findViewById(R.id.radio_ams_10_8_frd).setVisibility(View.VISIBLE);
                    break;
            }
            // The content is set before the behavior lookup because the sheet's parent container
            // exists only after setContentView.
            bottomSheetDialog.setContentView(sheetView);
            bottomSheetDialog.setCanceledOnTouchOutside(false);
            bottomSheetDialog.setCancelable(false);
            // The behavior belongs to the container the BottomSheetDialog wraps the content in,
            // which is why it is taken from sheetView's parent.
            bottomBehavior = BottomSheetBehavior.from((View) sheetView.getParent());

            // Dragging or collapsing immediately sets the state back to expanded, so the sheet
            // cannot be pulled down or partly hidden.
            bottomBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(@NonNull View view, int newState) {
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        bottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(@NonNull View view, float slideOffset) {
                }
            });
            startAnimation();
        }

        private void startAnimation() {
            // Sets the flag before showing, so another long press cannot open a second sheet while
            // this one is up.
            isBottomSheetOpened = true;
            bottomSheetDialog.show();
            bottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // Close only hides the sheet; validate creates the bilan and then hides the sheet.
            sheetView.findViewById(R.id.button_close).setOnClickListener(view -> hideCalendar());
            sheetView.findViewById(R.id.button_valider).setOnClickListener(view -> validerBilan());
        }

        /**
         * This creates a bilan from the checked option in the sheet. Nothing happens while no radio
         * button is checked, since the cotation is taken from its label text.
         */
        private void validerBilan() {
            // The new bilan is built only in memory until a radio button is found checked; an
            // early return saves nothing.
            Seance newBilan = new Seance();
            newBilan.ordoId = ordo.id;
            RadioGroup radioGroup = bottomSheetDialog.findViewById(R.id.radio_group);
            int radioButtonID = radioGroup.getCheckedRadioButtonId();
            if (radioButtonID == -1) return;
            View radioButton = radioGroup.findViewById(radioButtonID);
            // Index lookup and getChildAt give back the checked button as a RadioButton so its
            // label text can be read.
            int idx = radioGroup.indexOfChild(radioButton);
            RadioButton r = (RadioButton) radioGroup.getChildAt(idx);
            // The cotation stored is the visible label of the chosen option.
            newBilan.cotation = r.getText().toString();
            // Starts as "NOT TO BILL", the pending statut that the long-press handler lets its
            // owner delete.
            newBilan.statut = "NOT TO BILL";
            newBilan.kineLogin = databaseUtils.getUserData("user_email");
            // Takes the noon timestamp of the long-pressed cell, so the bilan later matches that
            // cell on exact time.
            newBilan.date = (long) currentTextView.getTag();
            newBilan.dateDerniereModification = new Date().getTime();
            // Saved first, then added to bilans. The counter and the cell's icon then show the new
            // bilan without reloading.
            newBilan.id = databaseUtils.saveSeance(newBilan, false);
            bilans.add(newBilan);
            bilanFactureeTextView.setText(bilans.size() + "/2");
            manageViewBackground(currentTextView, daysImages.get(currentTextView.getId()), ContextCompat.getColor(activity, R.color.primaryText));
            hideCalendar();
        }

        /**
         * Clears the flag and the stored cell before dismissing, so a new long press can open a
         * fresh sheet.
         */
        private void hideCalendar() {
            isBottomSheetOpened = false;
            currentTextView = null;
            bottomSheetDialog.dismiss();
        }
    }

    //---------------------------|  Alert dialog |---------------------------
    private void showMaxSeancesAlerte() {
        // Shown when a tap on a free day finds as many séances as nbSeances; OK only closes the
        // dialog.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.limite_seances_atteinte))
                .setMessage(R.string.message_max_seances)
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> dialog.dismiss()).show();
    }

    private void showMaxBilanAlerte() {
        // Shown when a long press would make more than two bilans.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.limite_bilan_atteinte))
                .setMessage(R.string.message_max_bilan)
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> dialog.dismiss()).show();
    }

    private void showSeanceFactureeAlerte() {
        // Shown when a tap hits one of the user's séances whose statut is "TO BILL" or "SENT",
        // which therefore cannot be deleted.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.seance_deja_facturee))
                .setMessage(R.string.message_seance_deja_facturee)
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> dialog.dismiss()).show();
    }

    private void showBilanFacture() {
        // Shown when a long press hits one of the user's bilans that is already billed.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.bilan_deja_facture))
                .setMessage(R.string.message_bilan_deja_facture)
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> dialog.dismiss()).show();
    }

    private void showDateBilanAlerte() {
        // Shown when the long-pressed day is after tomorrow noon.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.error_date))
                .setMessage(R.string.date_bilan)
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> dialog.dismiss()).show();
    }

    private void showSeanceNotYoursError() {
        // Shown when the tapped séance was entered under another kineLogin.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.seance_non_modifiable))
                .setMessage(R.string.seance_does_not_belong_to_user)
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> dialog.dismiss()).show();
    }

    private void showBilanNotYoursError() {
        // Shown when the long-pressed bilan was entered under another kineLogin; the press then
        // ends without opening the sheet.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.bilan_non_modifiable))
                .setMessage(R.string.bilan_does_not_belong_to_user)
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> dialog.dismiss()).show();
    }


}
