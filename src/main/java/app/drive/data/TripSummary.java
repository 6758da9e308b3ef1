/*
 * Converts trip archive records into UI-ready summaries and back again. The TripDetail constructor
 * copies scores, odometer, fuel and event data, derives display texts such as the duration and
 * formatted dates, and builds a TripStatisticsSummary; toDetail reverses that copy.
 * buildEventLists later splits the event counter into sorted good and bad lists for display, and
 * the Parcelable methods carry a summary between components. Static helpers filter details by VIN,
 * order them by start time and convert whole lists, and loadSorted chains these helpers together.
 */
package app.drive.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.storage.BroadcastSender;
import app.storage.DateFormatType;
import app.storage.Pair2;

import bosch.dse.realtime.NotificationTextId;
import bosch.dse.triparchive.TripDetail;

import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DrivingManeuver;
import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Formatted representation of a trip, suitable to be shown in the UI.
 */
public class TripSummary implements Parcelable {

    public Date startTime;
    public Date startDate;
    public Date endTime;
    public int odometerStart;
    public int odometerEnd;
    public int accelerationScore;
    public int decelerationScore;
    public int engineUseScore;
    public int ecoScore;
    public int evaluatedMeters;
    public int evaluatedSeconds;

    public String durationText;
    public int fuelStart;
    public int fuelEnd;

    public double averageFuel;
    public String driverName;

    public List<TripRecord> tripEvents;
    public Map<NotificationTextId, Integer> eventCounter;
    /**
     * Shared by every instance and read when adjustedScore is computed, so it must be set before
     * summaries are built; changing it later does not update existing summaries.
     */
    public static int scoreFloor;

    private String vin;

    public int adjustedScore;

    public TripStatisticsSummary tripStatistics;


    /**
     * Maps the score into the range from scoreFloor to 85.
     */
    private static int adjustScore(int score) {
        // Uses integer arithmetic, multiplying before dividing. With scoreFloor 40 and score 50,
        // (45*50)/100 is 22, giving 62; a score of 0 gives scoreFloor and a score of 100 gives 85.
        return scoreFloor + ((85-scoreFloor)*score/100);
    }


    /**
     * Builds one summary per detail, in list order, into an array of the same length.
     */
    public static TripSummary[] fromDetails(List<TripDetail> details) {

        final TripSummary[] result = new TripSummary[details.size()];
        int idx = 0;
        for (TripDetail detail : details) {
            result[idx] = new TripSummary(detail);
            idx++;
        }
        return result;
    }


    public String getVin() { return vin; }



    /**
     * Every step sits in one try block. An exception in any getter stops the copy at that point
     * and leaves the remaining fields at their defaults (null or 0), and no exception reaches the
     * caller. Code such as isCng or toDetail needs the later fields to be filled.
     */
    public TripSummary(TripDetail detail) {

        try {

            Date now = Calendar.getInstance().getTime();
            this.startTime = detail.getDateTimeStart();

            Date end = detail.getDateTimeEnd();

            long tripId = detail.getId();
            // The VIN is stored trimmed; a null VIN throws here and ends the copy.
            this.vin = detail.getVin().trim();
            this.driverName = detail.getDriverName();
            this.ecoScore = detail.getEcoScore();
            this.ecoScoreText = Integer.toString(ecoScore);


            // startDate and startTime refer to the same Date object.
            this.startDate = startTime;
            this.endTime = end;
            this.odometerStart = detail.getOdometerStart();
            this.odometerEnd = detail.getOdometerEnd();


            this.fuelStart = detail.getTotalFuelStart();
            this.fuelEnd = detail.getTotalFuelEnd();

            this.startDateText = BroadcastSender.formatDate(startTime, DateFormatType.FORMATTER_1);
            this.endDateText = BroadcastSender.formatDate(end, DateFormatType.FORMATTER_1);
            this.accelerationScore = detail.getAccelerationScore();
            this.decelerationScore = detail.getDecelerationScore();
            this.engineUseScore = detail.getEngineUseScore();
            this.evaluatedMeters = detail.getEvaluatedM();

            int minutes = detail.getEvaluatedSeconds() / 60;
            this.evaluatedSeconds = detail.getEvaluatedSeconds();

            // Splits the evaluated seconds into hours, minutes and seconds. For 3725 s this gives
            // 1 hour, 125/60 = 2 minutes and 125%60 = 5 seconds, formatted as "01:02:05"; hours
            // above 99 simply print more digits.
            final int hh = evaluatedSeconds / 3600;
            final int mm = (evaluatedSeconds % 3600) / 60;
            final int ss = (evaluatedSeconds % 3600) % 60;
            this.durationText = String.format("%02d:%02d:%02d", hh, mm, ss);



            this.averageFuel = detail.getTripStatistics().getAverageFuelConsumption();


            this.eventCounter = detail.getEventCounter();
            tripEvents = TripRecord.fromTripEvents(detail.getTripEvents());

            // Uses the value of the static scoreFloor at construction time.
            adjustedScore = adjustScore(ecoScore);

            // evaluatedMeters is passed along with the statistics, so it must be assigned before
            // this line.
            tripStatistics = new TripStatisticsSummary(detail.getTripStatistics(), this.evaluatedMeters);
        } catch (Exception e) {
            final String reason = "Mantis issue 0006472 work around: " + Log.getStackTraceString(e);
        }
    }

    public String ecoScoreText;
    public String startDateText;
    public String endDateText;




    /**
     * Same conversion as fromDetails, but into a LinkedList, keeping input order.
     */
    public static List<TripSummary> fromDetailList(List<TripDetail> detailList) {
        final List<TripSummary> result = new LinkedList<>();
        for(TripDetail detail: detailList)
            result.add(new TripSummary(detail));

        return result;
    }



    public List<Pair2<String, String>> goodEvents;
    public List<Pair2<String, String>> badEvents;





    /**
     * Both lists are replaced with new empty lists on every call, before the null check, so after
     * any call they are non-null even when eventCounter is null. For each counted event type the
     * switch picks the good or bad list, and types in neither group or with a zero count are left
     * out. Each entry pairs the localized maneuver title with its count as text, and both lists
     * end up sorted by title.
     */
    public void buildEventLists(DseManager manager, Context context) {

        this.goodEvents = new ArrayList<>(9 );
        this.badEvents = new ArrayList<>(13);
        if(eventCounter == null)
            return;



        for(NotificationTextId type : eventCounter.keySet()) {

            // Advice is looked up for every key, including keys the switch ignores; its title
            // resource supplies the entry's label.
            DrivingManeuver m = manager.getScoreAdvice(type);


            List<Pair2<String, String>> target = null;

            switch(type) {

                // POSITIVE EVENTS
                case GOOD_ACCELERATION:
                case GOOD_SHIFT:
                case GOOD_STOP:
                case GOOD_CRUISE:
                case GOOD_GASBRAKE:
                case GOOD_ECOSWITCH:
                case GOOD_RPM:
                case GOOD_STARTSTOP:
                case GOOD_GASGAS:
                {
                    target = goodEvents;
                    break;
                }

                // NEGATIVE EVENTS
            case BAD_ACCELERATION:
            case BAD_SHIFT:
            case BAD_STOP:
            case BAD_CRUISE:
            case BAD_GASBRAKE:
            case BAD_ECOSWITCH:
            case BAD_RPM_HIGH:
            case BAD_RPM_LOW:
            case BAD_STARTSTOP:
            case BAD_OVERREVVING:
            case BAD_SPEED:
            case BAD_STARTSTOP_DISABLED:
            case PANIC_STOP: {
                target = badEvents;
                break;
            }
            }

            if(target != null) {
                int count = eventCounter.get(type);
                if (count != 0)
                    target.add(new Pair2<>(context.getString(m.getTitleResId()), Integer.toString(count)));
            }
        }


        // Orders by title text with String.compareTo, so the order follows character codes and is
        // case-sensitive.
        Comparator<Pair2<String, String>> comparator = new Comparator<Pair2<String, String>>() {
            @Override
            public int compare(Pair2<String, String> o1, Pair2<String, String> o2) {
                return o1.first.compareTo(o2.first);
            }
        };

        Collections.sort(goodEvents, comparator);
        Collections.sort(badEvents, comparator);
    }



    /**
     * Delegates to the statistics, so tripStatistics must be non-null.
     */
    public boolean isCng() {
        return tripStatistics.isCng();
    }



    /**
     * Converts meters to kilometers with a fractional part; for example, 12345 m gives 12.345.
     */
    public double getDistanceKm() {
        return ((double)this.evaluatedMeters) / 1000d;
    }


    /**
     * Copies fields back into a new TripDetail. startTime, endTime and tripStatistics must be
     * non-null, because their timestamps and the rounded average fuel are read. Derived values
     * such as the texts, adjustedScore and the event lists are not carried over.
     */
    public static TripDetail toDetail(TripSummary summary) {
        final TripDetail result = new TripDetail();

        result.setVin(summary.getVin());

        result.setDateTimeStart(summary.startDate);
        result.setDateTimeStartUnixTs(summary.startTime.getTime());

        result.setDateTimeEnd(summary.endTime);
        result.setDateTimeEndUnixTs(summary.endTime.getTime());
        result.setAccelerationScore(summary.accelerationScore);
        result.setDecelerationScore(summary.decelerationScore);
        result.setEngineUseScore(summary.engineUseScore);
        result.setEcoScore(summary.ecoScore);
        result.setEvaluatedSeconds(summary.evaluatedSeconds);
        result.setEvaluatedM(summary.evaluatedMeters);
        result.setTotalFuelStart(summary.fuelStart);
        result.setTotalFuelEnd(summary.fuelEnd);
        // The average fuel comes from the statistics' rounded value, not from the averageFuel
        // field.
        result.setAverageFuelConsumption((float) summary.tripStatistics.roundedAverageFuelConsumption());

        result.setOdometerStart(summary.odometerStart);
        result.setOdometerEnd(summary.odometerEnd);
        result.setDriverName(summary.driverName);
        result.setEventCounter(summary.eventCounter);

        result.setTripEvents(TripRecord.toTripEvents(summary.tripEvents));

        result.setTripStatistics(TripStatisticsSummary.toTripStatistics(summary.tripStatistics));
        return result;
    }









    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field; the event lists of buildEventLists are left out, since they are built
     * again from eventCounter.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(startTime);
        dest.writeValue(endTime);
        // The eleven ints are written in a fixed order that the Parcel constructor reads back by
        // index; adding a field means changing both places at the same position.
        dest.writeIntArray(new int[]{odometerStart, odometerEnd, accelerationScore, decelerationScore, engineUseScore,
                ecoScore, evaluatedMeters, evaluatedSeconds, fuelStart, fuelEnd, adjustedScore});
        dest.writeDouble(averageFuel);
        // Six strings, also read back by index in the Parcel constructor.
        dest.writeStringArray(new String[]{durationText, driverName, vin, ecoScoreText, startDateText, endDateText});
        // both event collections go as values (the records are Serializable), null included
        dest.writeValue(eventCounter);
        dest.writeValue(tripEvents);
        // A 0/1 flag marks whether the statistics follow, so a null value survives the round trip.
        dest.writeInt(tripStatistics == null ? 0 : 1);
        if (tripStatistics != null) {
            tripStatistics.writeToParcel(dest);
        }
    }

    public static final Parcelable.Creator<TripSummary> CREATOR = new Creator<TripSummary>() {
        @Override
        public TripSummary createFromParcel(Parcel source) {
            return new TripSummary(source);
        }

        @Override
        public TripSummary[] newArray(int size) {
            return new TripSummary[size];
        }
    };

    @SuppressWarnings("unchecked")
    public TripSummary(Parcel source) {
        ClassLoader loader = TripSummary.class.getClassLoader();
        startTime = (Date) source.readValue(loader);
        // Restores the sharing of one Date between startDate and startTime, as the TripDetail
        // constructor does.
        startDate = startTime;
        endTime = (Date) source.readValue(loader);
        int[] ints = source.createIntArray();
        odometerStart = ints[0];
        odometerEnd = ints[1];
        accelerationScore = ints[2];
        decelerationScore = ints[3];
        engineUseScore = ints[4];
        ecoScore = ints[5];
        evaluatedMeters = ints[6];
        evaluatedSeconds = ints[7];
        fuelStart = ints[8];
        fuelEnd = ints[9];
        adjustedScore = ints[10];
        averageFuel = source.readDouble();
        String[] texts = source.createStringArray();
        durationText = texts[0];
        driverName = texts[1];
        vin = texts[2];
        ecoScoreText = texts[3];
        startDateText = texts[4];
        endDateText = texts[5];
        eventCounter = (Map<NotificationTextId, Integer>) source.readValue(loader);
        tripEvents = (List<TripRecord>) source.readValue(loader);
        if (source.readInt() == 1) {
            tripStatistics = new TripStatisticsSummary(source);
        }
    }

    private static final String TAG = TripSummary.class.getSimpleName();

    public TripSummary() {
    }



    /**
     * Keeps the details whose VIN is in the set, using an exact Set.contains match on the VIN as
     * the detail returns it, in input order.
     */
    public static List<TripDetail> filterByVin(List<TripDetail> detailList, Set<String> allowedVinList) {
        final List<TripDetail> result = new LinkedList<>();
        for(TripDetail detail: detailList) {
            if(allowedVinList.contains(detail.getVin()))
                result.add(detail);
        }
        return result;
    }


    public static List<TripDetail> toDetails(List<TripSummary> summaryList) {
        final List<TripDetail> result = new LinkedList<>();
        for(TripSummary summary : summaryList)
            result.add(toDetail(summary));
        return result;
    }

    /**
     * Ascending puts earlier start times first, and descending reverses that. If reading or
     * comparing the start dates throws, for example on a null start, the pair counts as equal (0).
     */
    public static Comparator<TripDetail> dateComparator(boolean ascending) {

        if(ascending) {
            return new Comparator<TripDetail>() {
                @Override
                public int compare(TripDetail a, TripDetail b) {
                    try {
                        return a.getDateTimeStart().before(b.getDateTimeStart())
                                ? -1 : a.getDateTimeStart().after(b.getDateTimeStart()) ? 1 : 0;
                    }
                    catch (Exception e) {
                        final String reason = "Mantis issue 0006472 work around: " + Log.getStackTraceString(e);
                    }
                    return 0;
                }
            };
        }

        else {
            return new Comparator<TripDetail>() {
                @Override
                public int compare(TripDetail a, TripDetail b) {
                    try {
                    return a.getDateTimeStart().before(b.getDateTimeStart())
                            ? 1 : a.getDateTimeStart().after(b.getDateTimeStart()) ? -1 : 0;}
                    catch (Exception e) {
                        final String reason = "Mantis issue 0006472 work around: " + Log.getStackTraceString(e);
                    }
                    return 0;
                }
            };
        }
    }




    /**
     * Fetches every trip from the manager, keeps those of the allowed VINs, sorts them oldest
     * first and converts them. The sort works on the filtered copy, not on the manager's list.
     */
    public static List<TripSummary> loadSorted(DseManager manager, Set<String> allowedVins) {
        final List<TripDetail> detailList = manager.getAllTrips();
        final List<TripDetail> sortedList = TripSummary.filterByVin(detailList, allowedVins);
        Collections.sort(sortedList, TripSummary.dateComparator(true));
        return TripSummary.fromDetailList(sortedList);
    }



}
