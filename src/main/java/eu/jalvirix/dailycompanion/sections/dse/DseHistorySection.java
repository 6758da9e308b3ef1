/*
 * Shows a list of score bars for the trips of the selected vehicles, with an overall score, and
 * lets the user jump to a date, mail an exported archive, or open the statistics and vehicle list
 * sections. onCreateView fills the selected VIN set from the application's recipients, or from the
 * current vehicle, and builds the list and buttons. onViewCreated then starts loader 0, whose
 * VehicleListLoader reads from the DseManager fetched in onAttach, and onLoadFinished fills the
 * adapter and sets which buttons are enabled. Two static AsyncTasks work off the main thread:
 * DatePositionTask turns a picked date into a list position to scroll to, and MailExportTask
 * writes the archive to exportFilePath before handing it to the mail sender. onSectionClosing
 * deletes the export file and clears the application recipients.
 */
package eu.jalvirix.dailycompanion.sections.dse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.drive.data.BadgeInfo;
import app.drive.data.TripSummary;
import app.help2.ResultListener;
import app.model.AccountSession;
import app.model.Trip;
import app.storage.BroadcastSender;
import app.storage.Quadruple;
import app.storage.VehicleDatabase;
import app.log.Logger;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.sections.tripscore.HistoryBarAdapter;
import eu.jalvirix.dailycompanion.sections.dialogs.DatePickerFragment;
import eu.jalvirix.dailycompanion.sections.dialogs.MailDialogFragment;
import eu.jalvirix.dailycompanion.sections.loader.VehicleListLoader;
import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;
import eu.jalvirix.dailycompanion.sections.vehicle.VehicleListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives button clicks, the loader's result (bars, overall score, recipient count, no-vehicle
 * flag), the mail dialog's result and the picked calendar date.
 */
public class DseHistorySection extends PermissionFragment implements
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Quadruple<TripSummary[], Integer, Integer, Boolean>>,
        ResultListener,
        DatePickerDialog.OnDateSetListener
{
    private static final String TAG = DseHistorySection.class.getSimpleName();

    /**
     * Built lazily by getDateComparator; it compares dates by calendar day only.
     */
    private Comparator<Date> dateComparator;
    /**
     * True only between onResume and onPause; MailExportTask neither hides the progress view nor
     * sends the mail while it is false.
     */
    private boolean resumed;
    /**
     * Set in onCreateView. It is the target of the archive export and the mail attachment, and
     * registerPermissionReceiver deletes the file it names.
     */
    private String exportFilePath;
    /**
     * Cleared each time the mail dialog opens and filled from the "data" entry of a successful
     * onResult.
     */
    private String mailBody;
    private String mailSubject;
    /**
     * When true, DatePositionTask reverses the adapter items before its binary search and maps the
     * found index back, so the search list is in ascending day order when the items are held
     * newest first.
     */
    private boolean ascending = true;
    /**
     * Read by the loader, the statistics button and the header message built in
     * createPermissionReceiver.
     */
    private Set<String> selectedVins = new HashSet<>();
    /**
     * Set in onAttach, so it exists before the loader or either task is created.
     */
    private DseManager repository;
    private TripSummary selectedItem;

    private RecyclerView recyclerView;
    private HistoryBarAdapter historyAdapter;
    private TextView overallScoreView;
    private View headerView;
    private View statisticsButton;
    private View vehicleListButton;
    private View calendarButton;
    private View mailButton;
    private TextView emptyView;

    /**
     * Called by MailExportTask when the archive could not be written.
     */
    private void showExportError() {
        String msg = getString(R.string.dse_trip_data_export_error);
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        repository = DseManager.getInstance(activity);
    }

    /**
     * The arguments bundle is made on every click but only the statistics and vehicle list
     * branches fill it.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Bundle arguments = new Bundle();
        switch (id) {
            case R.id.dseHistoryCalendarBtn:
                new DatePickerFragment().show(getChildFragmentManager(), "DATE_PICKER");
                break;
            case R.id.dseHistoryMailBtn:
                // Any earlier value is dropped; onResult sets a new one only when the dialog
                // reports success.
                mailBody = null;
                new MailDialogFragment().show(getChildFragmentManager(), "MAIL_DIALOG");
                break;
            case R.id.dseStatisticsBtn: {
                // onLoadFinished leaves this button both enabled and visible only when trips are
                // listed and exactly one VIN is selected, so next() then reads that one VIN.
                String vin = selectedVins.iterator().next();
                arguments.putSerializable("vin", vin);
                BroadcastSender.openSection(getActivity(), DseStatsFragment.class, arguments);
                break;
            }
            case R.id.dseVehicleListBtn: {
                arguments.putSerializable("BUNDLE_TYPE", VehicleListFragment.ListMode.DSE);
                BroadcastSender.openSection(getActivity(), VehicleListFragment.class, arguments);
                break;
            }
            default:
                break;
        }
    }

    @Override
    @NonNull
    public Loader<Quadruple<TripSummary[], Integer, Integer, Boolean>> onCreateLoader(
            int loaderId, Bundle args)
    {
        // The loader gets the selectedVins set itself, so it loads the VINs the set holds at that
        // moment.
        return new VehicleListLoader(getActivity(), repository, selectedVins);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // With no recipients stored yet, the current vehicle's remote id, if any, becomes the only
        // selection and the set is stored as the recipients.
        if (DailyApplication.getRecipients().isEmpty()) {
            Trip vc = AccountSession.getCurrentVinContainer();
            if (vc != null) {
                selectedVins.add(vc.getRemoteId());
            }
            DailyApplication.setRecipients(selectedVins);
        } else {
            selectedVins = DailyApplication.getRecipients();
        }

        Resources resources = getResources();
        View rootView = inflater.inflate(R.layout.fragment_dse_history_section,
                container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);

        calendarButton = rootView.findViewById(R.id.dseHistoryCalendarBtn);
        mailButton = rootView.findViewById(R.id.dseHistoryMailBtn);
        vehicleListButton = rootView.findViewById(R.id.dseVehicleListBtn);
        statisticsButton = rootView.findViewById(R.id.dseStatisticsBtn);
        headerView = rootView.findViewById(R.id.dseHeader);
        overallScoreView = (TextView) rootView.findViewById(R.id.dseHistoryOverallScore);
        // The export file name is the localized archive name with ".xls" appended.
        String filename = resources
                .getString(R.string.dse_mail_archive_filename) + ".xls";

        recyclerView.setHasFixedSize(true);
        // Bars run horizontally in landscape layouts and vertically otherwise.
        int orientation = getResources().getBoolean(R.bool.landscape)
                ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL;
        LinearLayoutManager llm = new LinearLayoutManager(
                getActivity(), orientation, false);
        recyclerView.setLayoutManager(llm);
        // scoreFloor is a static field, so this resource value applies to every TripSummary, not
        // only to the bars of this list.
        TripSummary.scoreFloor = resources.getInteger(R.integer.dse_history_bar_min_weight);

        final boolean isLandscape = getResources().getBoolean(R.bool.landscape);
        // The adapter starts with no items and gets its bars in onLoadFinished.
        historyAdapter = new HistoryBarAdapter(getActivity(), null, itemClickListener,
                isLandscape);
        recyclerView.setAdapter(historyAdapter);
        recyclerView.addItemDecoration(new HistoryBarAdapter.SpacingDecoration((int) resources
                .getDimension(R.dimen.dse_history_bar_spacing), isLandscape));

        calendarButton.setOnClickListener(this);
        mailButton.setOnClickListener(this);
        statisticsButton.setOnClickListener(this);
        vehicleListButton.setOnClickListener(this);

        exportFilePath = BroadcastSender.getExportFilePath(getActivity(), "dse", filename);
        mailSubject = getString(R.string.dse_mail_subject);

        // This call reads selectedVins, so it has to come after the set is filled at the top of
        // this method.
        createPermissionReceiver();

        return rootView;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Without items there is nothing to search, and DatePositionTask reads the item array
        // directly.
        if (historyAdapter.getItems() != null && historyAdapter.getItems().length > 0) {
            Calendar cal = Calendar.getInstance();
            // The milliseconds keep their current value here; the comparator drops them when it
            // truncates to the day.
            cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            new DatePositionTask(this, historyAdapter).execute(cal.getTime());
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Quadruple<TripSummary[], Integer, Integer, Boolean>> loader) {
        // Drops the bars when the loader's data is no longer valid.
        historyAdapter.setItems(null);
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        // A fresh fragment starts loader 0, and a recreated one restarts it so the data is read
        // again. In both cases forceLoad starts the load at once, and the progress view shown
        // below stays until onLoadFinished hides it.
        if (state == null) {
            getLoaderManager().initLoader(0, null, this).forceLoad();
        } else {
            getLoaderManager().restartLoader(0, null, this).forceLoad();
        }
        Logger.logSilent(TAG, "DseHistorySection: requesting show loading view");
        showProgress();
    }

    private void scrollToPosition(int position) {
        recyclerView.smoothScrollToPosition(position);
    }

    private void showOverallScore(int score) {
        // A negative score means no score: -1 shows "---", while 87 shows "87".
        overallScoreView.setText((score >= 0) ? Integer.toString(score) : "---");
    }

    /**
     * Keeps year, month and day in the device's default time zone, so 14:35 and 08:00 on the same
     * day give equal Dates.
     */
    private Date truncateToDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    /**
     * Returns a raw Comparator so it can be passed to Collections.binarySearch over the List of
     * Dates.
     */
    private Comparator getDateComparator() {
        if (dateComparator == null) {
            dateComparator = new Comparator<Date>() {
                @Override
                public int compare(Date date1, Date date2) {
                    date1 = truncateToDay(date1);
                    date2 = truncateToDay(date2);
                    // Both dates are truncated first, so two trips on the same day compare as 0
                    // whatever their times.
                    if (date1.before(date2)) {
                        return -1;
                    } else if (date1.after(date2)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            };
        }

        return dateComparator;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Quadruple<TripSummary[],Integer,Integer,Boolean>> loader, Quadruple<TripSummary[], Integer, Integer, Boolean> result) {
        Logger.logSilent(TAG, "DseHistorySection: onLoadFinished");
        TripSummary[] bars = result.first;
        int overallScore = result.second;
        int recipients = result.third;
        boolean emptyList = result.fourth;


        // With more than ten bars only the first ten reach the adapter: of 15 bars, bars[0] to
        // bars[9] are shown. With ten or fewer, the loaded array is passed unchanged.
        TripSummary[] lastTenBars = new TripSummary[10];
        if (bars.length > 10) {
            for (int i = 0; i < 10; i++) {
                lastTenBars[i] = bars[i];
            }
            historyAdapter.setItems(lastTenBars);

        } else {
            historyAdapter.setItems(bars);

        }
        showOverallScore(overallScore);
        // Made visible on every load, which undoes an earlier hiding; the branch below hides it
        // again unless exactly one VIN is selected.
        statisticsButton.setVisibility(View.VISIBLE);
        // The loader's fourth value means there is no vehicle at all, so every button is disabled
        // and the no-vehicle label is shown.
        if (emptyList) {
            vehicleListButton.setEnabled(false);
            calendarButton.setEnabled(false);
            vehicleListButton.setEnabled(false);
            mailButton.setEnabled(false);
            statisticsButton.setEnabled(false);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getResources().getString(R.string.label_no_vehicle));
        } else {
            vehicleListButton.setEnabled(true);
            // Vehicles exist but have no trips: only the vehicle list stays enabled, and mail is
            // enabled when the loader reported at least one recipient.
            if (bars == null || bars.length == 0) {
                calendarButton.setEnabled(false);
                statisticsButton.setEnabled(false);
                vehicleListButton.setEnabled(true);
                if (recipients == 0) {
                    mailButton.setEnabled(false);
                } else {
                    mailButton.setEnabled(true);
                }
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(getResources().getString(R.string.dse_history_empty_list_label));

            } else {
                calendarButton.setEnabled(true);
                mailButton.setEnabled(true);
                statisticsButton.setEnabled(true);
                // Statistics are opened for one VIN, so with zero or several selected the button
                // is hidden.
                if (selectedVins.size() != 1) {
                    statisticsButton.setVisibility(View.INVISIBLE);
                } else {
                    statisticsButton.setEnabled(true);
                }
                emptyView.setVisibility(View.GONE);
            }
        }

        Logger.logSilent(TAG, "DseHistorySection: requesting hide loading view");

        hideProgress();

    }

    @Override
    public void onResult(boolean success, Bundle bundle) {
        // A failed or cancelled mail dialog starts no export.
        if (success) {
            mailBody = bundle.getString("data");
            new MailExportTask(this, repository).execute(exportFilePath);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    /**
     * Reads the TripSummary from the clicked view's tag, fetches the full trip detail by VIN and
     * start time, and opens the trip map with TripDetailsFragment's arguments for that detail.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TripSummary bar = (TripSummary)v.getTag();
            if (bar != null) {
                String vin = bar.getVin();
                Date key = bar.startTime;
                TripSummary detail = repository.getTripDetail(vin, key);
                BroadcastSender.openSection(getActivity(),
                        TripMapFragment.class, TripDetailsFragment.createArguments(detail));
                selectedItem = detail;
            } else {
                String msg = "null item";
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Deletes any earlier export file, writes the trip archive to the given path off the main
     * thread and, back on the main thread, mails it or shows an error.
     */
    private static class MailExportTask extends AsyncTask<String, Void, Boolean> {
        DseHistorySection section;
        DseManager repository;

        MailExportTask(DseHistorySection section, DseManager repository) {
            this.section = section;
            this.repository = repository;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // The earlier file at the path is removed before exportTripArchive writes the new one.
            section.registerPermissionReceiver();
            return repository.exportTripArchive(args[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            section.hideProgress();
            // A cancelled export also removes whatever file is at the export path.
            section.registerPermissionReceiver();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Nothing is shown or sent unless the section is currently resumed.
            if (section != null && section.resumed) {
                section.hideProgress();
                if (success) {
                    // mailBody holds the address typed in the mail dialog: the mail goes to it
                    BroadcastSender.sendMail(section.getActivity(), section.exportFilePath,
                            null, section.mailSubject, new String[]{section.mailBody});
                } else {
                    section.showExportError();
                }
            }
        }
    }

    /**
     * Maps a date to an adapter index. For example, with items [D4, D3, D2, D1] ordered from
     * newest to oldest and ascending set, the list d is [D1, D2, D3, D4]. Searching D3 finds index
     * 2, which maps back to 3 - 2 = 1. A date between D2 and D3 gives -3, then 2, then 1. A date
     * before D1 gives -1, then 0, then 3.
     */
    private static class DatePositionTask extends AsyncTask<Date, Void, Integer> {
        DseHistorySection section;
        HistoryBarAdapter adapter;

        DatePositionTask(DseHistorySection section, HistoryBarAdapter adapter) {
            this.section = section;
            this.adapter = adapter;
        }

        @Override
        protected Integer doInBackground(Date... dates) {
            int position;

            TripSummary[] items = adapter.getItems();
            List<Date> d = new ArrayList<>(items.length);
            if (section.ascending) {
                for (int i = items.length - 1; i >= 0; --i) {
                    d.add(items[i].startTime);
                }
            } else {
                for (TripSummary bar : items) {
                    d.add(bar.startTime);
                }
            }

            position = Collections.binarySearch(d, dates[0],
                    section.getDateComparator());
            // A date after every entry gives an insertion point at the end. For example, -5 with
            // four dates would point past the list, so the position is clamped to the last index,
            // 3, which maps back to item 0.
            if ((position * -1) >= d.size()) {
                position = d.size() - 1;
            }
            // a negative result encodes the insertion point of a date that was not found
            if (position < 0) {
                position = (position + 1) * -1;
            }

            if (section.ascending) {
                // d holds the items in reverse order when ascending is set, so the index is
                // mirrored back onto the adapter's order.
                position = items.length - 1 - position;
            }

            return position;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            section.hideProgress();
        }

        /**
         * Runs on the main thread before the search; onPostExecute or onCancelled hides the
         * progress view again.
         */
        @Override
        protected void onPreExecute() {
            section.showProgress();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (section != null) {
                section.hideProgress();
                // Scrolls smoothly to the item whose day matches the picked date or is nearest to
                // where it would fall.
                section.scrollToPosition(result);
            }
        }
    }

    /**
     * Tags the list, the buttons and the header with BadgeInfo entries that pair a help text with
     * its help resource number.
     */
    @Override
    public void onReset() {
        Resources res = getActivity().getResources();
        recyclerView.setTag(new BadgeInfo(
                R.string.help_dse_trip_list, 0, false,
                res.getInteger(R.integer.help_dse_archive)));
        calendarButton.setTag(new BadgeInfo(
                R.string.help_dse_history, 0, false,
                res.getInteger(R.integer.help_dse_history_calendar)));
        mailButton.setTag(new BadgeInfo(
                R.string.help_dse_mail, 0, false,
                res.getInteger(R.integer.help_dse_mail)));
        statisticsButton.setTag(new BadgeInfo(
                R.string.help_dse_stats, 0, false,
                res.getInteger(R.integer.help_dse_stats)));
        vehicleListButton.setTag(new BadgeInfo(
                R.string.help_dse_vehicle_list, 0, false,
                res.getInteger(R.integer.help_dse_vehicle_list)));
        headerView.setTag(new BadgeInfo(
                R.string.help_dse_overall, 0, false,
                res.getInteger(R.integer.help_dse_overall)));
    }

    @Override
    public BaseActivity.FrameType getBackgroundType() {
        return BaseActivity.FrameType.COMPLETE;
    }

    /**
     * Shows a header message for the selection. With one VIN it uses the vehicle's title and its
     * remote id, or "---" when the id is not a valid VIN. With three VINs it shows "3 " followed
     * by the multiple-vehicles label, and with none it shows an empty string.
     */
    public void createPermissionReceiver() {
        String msg = "";
        if (selectedVins.size() == 1) {
            Trip vc = VehicleDatabase.findVinContainerByVin(selectedVins.iterator().next());
            msg = BroadcastSender.formatVehicleTitle(vc.getTitle(), (BroadcastSender.isValidVin(vc.getRemoteId())) ?
                    vc.getRemoteId() : "---", null);

        } else if (selectedVins.size() > 1) {
            msg = selectedVins.size() + " " + getString(R.string.dse_multiple_vehicles_selection);

        }
        showMessage(msg);
    }

    /**
     * Deletes the file at exportFilePath if the path is set and the file exists, and logs a
     * warning when the deletion succeeds.
     */
    private void registerPermissionReceiver() {
        if (!TextUtils.isEmpty(exportFilePath)) {
            File file = new File(exportFilePath);
            if (file.exists() && file.delete()) {
                Logger.logWarning(this, "export file deleted");
            }
        }
    }

    /**
     * Removes the export file and clears the application recipients, so the next onCreateView
     * falls back to the current vehicle. It also clears the header message.
     */
    @Override
    public void onSectionClosing() {
        registerPermissionReceiver();
        DailyApplication.getRecipients().clear();
        showMessage(null);

    }
}
