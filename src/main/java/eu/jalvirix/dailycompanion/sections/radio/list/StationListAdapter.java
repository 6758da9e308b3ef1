/*
 * Binds radio stations to list rows that show name, genre and a signal icon, and marks the row of
 * the selected station as activated. A matcher picked from the band decides which station counts
 * as selected: DAB compares names and every other band compares raw frequencies. The adapter reads
 * its own stations field rather than the list handed to ArrayAdapter. This lets updateStations
 * swap in a new list and band, rebuilding the matcher only when the band changes.
 */
package eu.jalvirix.dailycompanion.sections.radio.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.drive.data.RadioStation;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager;

import java.util.List;

public class StationListAdapter extends ArrayAdapter<RadioStation> {
    private List<RadioStation> stations;
    private SelectionMatcher matcher;
    /**
     * Band the current matcher was built for; chooseMatcher sets it as a side effect.
     */
    private RadioManager.Band radioType;
    private Context context;

    public StationListAdapter(Context context, List<RadioStation> stations, RadioManager.Band band, RadioStation currentPreset) {
        // Resource 0 is never inflated by ArrayAdapter, because getView below builds rows itself.
        super(context,  0, stations);
        this.context = context;
        this.stations = stations;
        matcher = chooseMatcher(band);
        matcher.setSelected(currentPreset);
    }

    private View createRowView(ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.radio_station_list_item, parent, false);

        StationViewHolder holder = new StationViewHolder();
        holder.nameView = view.findViewById(R.id.stationName);
        holder.genreView = view.findViewById(R.id.stationGenre);
        holder.signalView = view.findViewById(R.id.stationSignal);

        // The holder stored in the tag lets recycled rows skip the findViewById lookups.
        view.setTag(holder);

        return view;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so no row is requested while the adapter has no data.
        return stations == null? 0 : stations.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if(convertView == null) {
            view = createRowView(parent);
        } else {
            view = convertView;
        }

        final RadioStation station = stations.get(position);

        StationViewHolder holder = (StationViewHolder) view.getTag();
        holder.nameView.setText(RadioStation.formatDisplayName(station, false));
        holder.genreView.setText(station.genreName);
        int resource;
        // Levels below 33 show low, 33 to 65 medium, and 66 and up high; a level of 50 shows
        // medium.
        if(station.signalLevel < 33) {
            resource = R.drawable.radio_signal_strenght_low;
        } else if(station.signalLevel < 66) {
            resource = R.drawable.radio_signal_strenght_medium;
        } else {
            resource = R.drawable.radio_signal_strenght_high;
        }

        // The activated state marks the row whose station the matcher accepts.
        view.setActivated(matcher.matches(station));
        holder.signalView.setImageResource(resource);

        return view;
    }

    @Override
    public RadioStation getItem(int position) {
        return stations == null? null : stations.get(position);
    }

    public void updateStations(RadioManager.Band band, List<RadioStation> stations, RadioStation currentPreset) {

        if(band == null) {
            // With no matcher left, the next update that has a band builds a fresh one.
            matcher = null;
        } else {
            // With an unchanged band and an existing matcher, the old selection is kept and
            // currentPreset is not applied.
            if(this.radioType != band || matcher == null) {
                matcher = chooseMatcher(band);
                matcher.setSelected(currentPreset);
            }
        }

        // Replaces the list reference read by getCount, getItem and getView, then redraws.
        this.stations = stations;
        notifyDataSetChanged();
    }

    /**
     * DAB stations are told apart by name, all other bands by frequency.
     */
    private SelectionMatcher chooseMatcher(RadioManager.Band band) {
        radioType = band;
        if(band != RadioManager.Band.DAB) {
            return new FrequencySelectionMatcher();
        } else {
            return new NameSelectionMatcher();
        }
    }

    /**
     * Decides which row holds the selected station; setSelected must run before matches.
     */
    private interface SelectionMatcher {
        void setSelected(RadioStation selItem);
        boolean matches(RadioStation station);
    }

    private static class NameSelectionMatcher implements SelectionMatcher {
        private RadioStation selected;

        @Override
        public void setSelected(RadioStation selItem) {
            this.selected = selItem;
        }

        @Override
        public boolean matches(RadioStation station) {
            // DAB stations are matched by name, preferring the custom name
            // of the selected station when it is set.
            if(selected.customName != null) {
                return selected.customName.equals(station.name);
            } else {
                return selected.name.equals(station.name);
            }
        }
    }

    private static class FrequencySelectionMatcher implements SelectionMatcher {

        private RadioStation selected;

        @Override
        public void setSelected(RadioStation selItem) {
            this.selected = selItem;
        }

        @Override
        public boolean matches(RadioStation station) {
            // Frequency comparison for FM/AM stations works by comparing raw
            // frequency values against each other.
            return Float.compare(selected.rawFrequency, station.rawFrequency) == 0;
        }
    }

    private static class StationViewHolder {
        TextView nameView;
        TextView genreView;
        ImageView signalView;
    }
}
