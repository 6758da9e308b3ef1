/*
 * Orders radio stations by name, signal level or genre, ascending by default and reversed when
 * descending is set. The key and direction are mutable, so a single instance is reconfigured
 * before each sort.
 */
package eu.jalvirix.dailycompanion.sections.radio.list;

import android.text.TextUtils;

import app.drive.data.RadioStation;

import java.util.Comparator;

public class StationComparator implements Comparator<RadioStation> {

    private SortKey sortKey = SortKey.NAME;
    private boolean descending;

    public enum SortKey {
        NAME,
        SIGNAL_STRENGTH,
        GENRE
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    public void setSortKey(SortKey sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public int compare(RadioStation lhs, RadioStation rhs) {

        // Stays -1 when the left name is empty but the right one is not, so unnamed stations come
        // first in ascending order.
        int result = -1;
        switch(sortKey) {
            case SIGNAL_STRENGTH:
                // Stronger signal first
                int left = lhs.signalLevel;
                int right = rhs.signalLevel;
                // For levels 80 and 40 this yields -1, putting 80 first.
                result = left > right ? -1 : left < right ? 1 : 0;
                break;
            case GENRE:
                result = lhs.genreName.compareToIgnoreCase(rhs.genreName);
                break;
            default:
                if(TextUtils.isEmpty(lhs.name)) {
                    if(TextUtils.isEmpty(rhs.name)) {
                        // Two unnamed stations fall back to ascending raw frequency.
                        result = Float.compare(lhs.rawFrequency, rhs.rawFrequency);
                    }
                } else {
                    result = lhs.name.compareToIgnoreCase(rhs.name);
                }
                break;
        }

        // Negating flips every order, and equal pairs stay 0.
        return descending ? result * -1 : result;
    }

}
