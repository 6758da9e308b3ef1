/*
 * Describes a tuner station with name variants, frequency, band, preset slot, signal level and
 * flags. Instances are built empty, copied field by field, or filled from a media list item, where
 * the band decides whether the raw frequency is scaled to MHz. formatDisplayName then picks
 * between a formatted frequency and a custom or broadcast name. getGenreName turns a numeric genre
 * code into a localized label through the application context.
 */
package app.drive.data;

import android.content.Context;
import android.text.TextUtils;

import app.media.listview.MediaItemInfo;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager;

public class RadioStation {

    public String name;
    public String customName;
    public String shortName;
    /**
     * The value as delivered by the media item; for bands other than FM the displayed frequency is
     * this same number unchanged.
     */
    public float rawFrequency;
    // rawFrequency scaled to MHz for FM
    public float frequency;
    public boolean traffic;
    public int signalLevel;
    public boolean pinned;
    public boolean favorite;

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Both preset fields are -1 until set; the media item constructor fills only presetPosition,
     * from the item's index.
     */
    public int presetPosition = -1;
    public int presetBank = -1;
    /**
     * The no-arg constructor leaves the band as FM unless the caller changes it.
     */
    public RadioManager.Band band = RadioManager.Band.FM;

    public String genre;
    public String genreName;

    public String imageUrl;

    /**
     * Copies every field except genre and imageUrl, which stay null in the copy.
     */
    public static RadioStation copyOf(RadioStation original) {
        RadioStation copy = new RadioStation();
        copy.name = original.name;
        copy.customName = original.customName;
        copy.shortName = original.shortName;
        copy.genreName = original.genreName;
        copy.rawFrequency = original.rawFrequency;
        copy.frequency = original.frequency;
        copy.traffic = original.traffic;
        copy.presetPosition = original.presetPosition;
        copy.presetBank = original.presetBank;
        copy.signalLevel = original.signalLevel;
        copy.band = original.band;
        copy.pinned = original.pinned;
        copy.favorite = original.favorite;
        return copy;
    }

    @Override
    public String toString() {
        // Only the name, the raw frequency and the preset position appear in the text.
        return "RadioStation ["
            + "name: " + name
            + ", freq: " + Float.toString(rawFrequency)
            + ", preset pos: " + presetPosition
            + "]";
    }

    public RadioStation() {
    }

    /**
     * Fills the station from a media list item, turning the genre code into its label immediately
     * and casting the signal strength to an int.
     */
    public RadioStation(MediaItemInfo mediaItemInfo, RadioManager.Band band) {
        name = mediaItemInfo.getName();
        shortName = mediaItemInfo.getSecondaryName();
        genreName = RadioStation.getGenreName(mediaItemInfo.genre);
        rawFrequency = mediaItemInfo.frequency;
        // FM raw values are divided by 1000, e.g. 98500 becomes 98.5 MHz; every other band keeps
        // the raw value.
        frequency = (band == RadioManager.Band.FM) ? rawFrequency / 1000f : rawFrequency;
        traffic = mediaItemInfo.isFlagged();
        presetPosition = mediaItemInfo.getIndex();
        signalLevel = (int) mediaItemInfo.signalStrength;
        this.band = band;
    }

    /**
     * Returns a frequency label when one is forced or when the station has no name; otherwise it
     * returns the custom name if set, else the broadcast name.
     */
    public static String formatDisplayName(RadioStation station, boolean forceDisplayFrequency) {
        // DAB stations never show a frequency, even when one is forced; they fall through to the
        // name branches, which return null if both names are null.
        if (station.band != RadioManager.Band.DAB && (forceDisplayFrequency || TextUtils.isEmpty(station.name))) {
            // Example: an FM station with frequency 98.5 and an empty name gives "98.5 MHz". Every
            // band that is neither FM nor DAB gets the kHz suffix.
            return (station.band == RadioManager.Band.FM) ? Float.toString(station.frequency) + " " + "MHz" : Float.toString(station.frequency) + " " + "kHz";
        } else if (station.customName != null) {
            return station.customName;
        } else {
            return station.name;
        }
    }

    /**
     * Maps codes 0 to 31 to localized genre labels; any other code matches no case and returns
     * null.
     */
    public static String getGenreName(int genreType) {
        // The application instance must already exist, because the labels are read from its
        // resources.
        Context context = DailyApplication.getInstance();
        String name = null;
        switch (genreType) {
            case 0:
                name = context.getString(R.string.mm_rs_genre_undef);
                break;
            case 1:
                name = context.getString(R.string.mm_rs_genre_news);
                break;
            case 2:
                name = context.getString(R.string.mm_rs_genre_current_affairs);
                break;
            case 3:
                name = context.getString(R.string.mm_rs_genre_info);
                break;
            case 4:
                name = context.getString(R.string.mm_rs_genre_sport);
                break;
            case 5:
                name = context.getString(R.string.mm_rs_genre_education);
                break;
            case 6:
                name = context.getString(R.string.mm_rs_genre_drama);
                break;
            case 7:
                name = context.getString(R.string.mm_rs_genre_culture);
                break;
            case 8:
                name = context.getString(R.string.mm_rs_genre_science);
                break;
            case 9:
                name = context.getString(R.string.mm_rs_genre_varied);
                break;
            case 10:
                name = context.getString(R.string.mm_rs_genre_pop_music);
                break;
            case 11:
                name = context.getString(R.string.mm_rs_genre_rock_music);
                break;
            case 12:
                name = context.getString(R.string.mm_rs_genre_easy_listening_music);
                break;
            case 13:
                name = context.getString(R.string.mm_rs_genre_light_classical);
                break;
            case 14:
                name = context.getString(R.string.mm_rs_genre_serious_classical);
                break;
            case 15:
                name = context.getString(R.string.mm_rs_genre_other_music);
                break;
            case 16:
                name = context.getString(R.string.mm_rs_genre_weather);
                break;
            case 17:
                name = context.getString(R.string.mm_rs_genre_finance_business);
                break;
            case 18:
                name = context.getString(R.string.mm_rs_genre_children);
                break;
            case 19:
                name = context.getString(R.string.mm_rs_genre_social_affairs);
                break;
            case 20:
                name = context.getString(R.string.mm_rs_genre_religion);
                break;
            case 21:
                name = context.getString(R.string.mm_rs_genre_phone_in);
                break;
            case 22:
                name = context.getString(R.string.mm_rs_genre_travel);
                break;
            case 23:
                name = context.getString(R.string.mm_rs_genre_leisure);
                break;
            case 24:
                name = context.getString(R.string.mm_rs_genre_jazz_music);
                break;
            case 25:
                name = context.getString(R.string.mm_rs_genre_country_music);
                break;
            case 26:
                name = context.getString(R.string.mm_rs_genre_national_music);
                break;
            case 27:
                name = context.getString(R.string.mm_rs_genre_oldies_music);
                break;
            case 28:
                name = context.getString(R.string.mm_rs_genre_folk_music);
                break;
            case 29:
                name = context.getString(R.string.mm_rs_genre_documentary);
                break;
            case 30:
                name = context.getString(R.string.mm_rs_genre_unused);
                break;
            // Codes 30 and 31 share the same label.
            case 31:
                name = context.getString(R.string.mm_rs_genre_unused);
                break;
        }
        return name;
    }

}
