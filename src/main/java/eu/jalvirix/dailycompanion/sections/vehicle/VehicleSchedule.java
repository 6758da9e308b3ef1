/*
 * Realm-persisted record of one vehicle service schedule, due by date, kilometres or hours as set
 * by its type ordinal, with snooze and ignore flags and the external VIN and user it belongs to.
 * Its natural order puts the newest creation date first. Static helpers build a sum used for
 * comparison, convert between Date and milliseconds, supply display text and copy a record into a
 * new unmanaged instance. The selection flag is marked @Ignore, so it lives in memory only and is
 * lost when the record is read back.
 */
package eu.jalvirix.dailycompanion.sections.vehicle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.Date;

public class VehicleSchedule extends RealmObject implements Comparable<VehicleSchedule>
{

    private String id;              //Realm object id
    private String serverID;        //ID object label on the server
    private int type;               //ordinal of ScheduleType
    private String description;     //Description
    private long longDate;          //in case of a date scheduled Service Type
    private long km;                //in case of a km scheduled Service Type
    private long hours;             //in case of a hours scheduled Service Type
    private boolean isSnoozed;      //Snooze property
    private boolean isIgnored;      //Ignored property
    private String extVin;          //External Vin
    private String extUser;         //External User
    private long creationDate;      //Creation date

    @Ignore
    private boolean isSelected;     //Selection state, not persisted

    /**
     * Only ordinals are stored in type, so reordering or inserting constants changes the meaning
     * of saved records; getTypeEnum maps an ordinal back by index.
     */
    public enum ScheduleType {
        DATE,
        KM,
        HOURS,
        DIVIDER,
        SERVICE_DISTANCE,
    }

    /**
     * Realm needs this no-argument constructor to create instances of RealmObject subclasses.
     */
    public VehicleSchedule()
    {

    }

    /**
     * Type is stored as its ordinal, e.g. ScheduleType.KM becomes 1; isSelected is left false.
     */
    public VehicleSchedule(String id, ScheduleType type, String description, long longDate, long km, long hours, boolean isSnoozed, boolean isIgnored, String extVin, String extUser, long creationDate, String serverID)
    {
        this.id = id;
        this.type = type.ordinal();
        this.description = description;
        this.longDate = longDate;
        this.km = km;
        this.hours = hours;
        this.isSnoozed = isSnoozed;
        this.isIgnored = isIgnored;
        this.extVin = extVin;
        this.extUser = extUser;
        this.creationDate = creationDate;
        this.serverID = serverID;
    }

    /*****************************Sort By Creation Date Desc*************************************/
    @Override
    public int compareTo(@NonNull VehicleSchedule o) {
        // Reversed order so that sorting puts the newest first: creation dates 200 and 100 give
        // -1, so the 200 record comes first, and equal dates give 0.
        if (this.creationDate > o.creationDate)
            return -1;
        else if (this.creationDate < o.creationDate)
            return 1;
        else
            return 0;
    }
    /********************************************************************************************/


    public static Long getComparisonField(VehicleSchedule t)
    {
        // Adds hours, km and longDate into one boxed Long. The sum equals one field alone only
        // when the other two are 0: a KM schedule with km 15000, hours 0 and longDate 0 gives
        // 15000.
        return t.getHours() + t.getKm() + t.getLongDate();
    }

    public static Date getDateFromLongDate(long longDate)
    {
        // longDate is epoch milliseconds, the unit used by both Date(long) and getTime().
        return new Date(longDate);
    }

    public static long getLongDateFromDate(Date date)
    {
        return date.getTime();
    }

    public boolean isSelected()
    {
        return this.isSelected;
    }




    public void setIsSelected(boolean isSelected)
    {
        this.isSelected = isSelected;
    }

    /*****************************GETTER*********************************************************/
    public String getId()
    {
        return id;
    }

    public int getType()
    {
        return type;
    }

    public static ScheduleType getTypeEnum(int type)
    {
        // An ordinal outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        return ScheduleType.values()[type];
    }

    public boolean isServiceDistanceEvent()
    {
        return getType() == ScheduleType.SERVICE_DISTANCE.ordinal();
    }

    public long getLongDate()
    {
        return longDate;
    }

    public long getHours()
    {
        return hours;
    }

    public long getKm()
    {
        return km;
    }

    public String getDescription()
    {
        return description;
    }

    public String getServerID(){return serverID;}

    public boolean isSnoozed(){return isSnoozed;}

    public boolean isIgnored(){return isIgnored;}

    public String getExtVin(){return extVin;}

    public String getExtUser(){return  extUser;}

    public long getCreationDate() {
        return creationDate;
    }

    /*****************************SETTER*********************************************************/

    public void setId(String id)
    {
        this.id = id;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setLongDate(long longDate)
    {
        this.longDate = longDate;
    }

    public void setHours(long hours)
    {
        this.hours = hours;
    }

    public void setKm(long km)
    {
        this.km = km;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setServerID(String serverID){this.serverID = serverID;}

    public void setSnoozed(boolean snoozed){this.isSnoozed = snoozed;}

    public void setIgnored(boolean ignored){this.isIgnored = ignored;}

    public void setExtVin(String extVin){this.extVin = extVin;}

    public void setExtUser(String extUser){this.extUser = extUser;}

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    /*****************************UTILITY****************************************************************/

    public static String getDisplayDescription(VehicleSchedule entity)
    {
        // Returns "---" for a null or empty description; whitespace-only text is returned as it
        // is.
        String toRet = "---"; //just something to display in case the description is empty
        if(entity.getDescription() != null && entity.getDescription().length() > 0)
        {
            toRet = entity.getDescription();
        }
        return toRet;
    }

    /**
     * @param eventToClone: the event that we want to clone
     * @return a copy of the VehicleSchedule passed as Argument, or null if the argument is null
     */
    @Nullable
    public static VehicleSchedule cloneObject(VehicleSchedule eventToClone)
    {
        VehicleSchedule toRet = null;
        if(eventToClone != null)
        {
            // Every persisted field goes through the constructor, with type converted to the enum
            // and back; isSelected is not copied, so the copy starts unselected.
            toRet = new VehicleSchedule(eventToClone.getId(), getTypeEnum(eventToClone.getType()), eventToClone.getDescription(), eventToClone.getLongDate(),
                    eventToClone.getKm(), eventToClone.getHours(), eventToClone.isSnoozed(), eventToClone.isIgnored(), eventToClone.getExtVin(),
                    eventToClone.getExtUser(), eventToClone.getCreationDate(), eventToClone.getServerID());
        }
        return toRet;
    }



}
