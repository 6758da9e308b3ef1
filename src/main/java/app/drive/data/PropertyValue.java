/*
 * Holds two property ids and a double value and carries them either as JSON text or in an Android
 * Parcel. toJsonString writes the three fields under the same keys that the String constructor
 * reads back.
 */
package app.drive.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the utility to help storing two property ids and a value in a JSON String.
 */

public class PropertyValue implements Parcelable {
    public int propertyId1;
    public int propertyId2;
    public double currentValue;

    /**
     * Both ids start at -1 and the value at 0.0.
     */
    public PropertyValue() {
        propertyId1 = -1;
        propertyId2 = -1;
        currentValue = 0.0;
    }

    /**
     * A no of 0 fills the first slot; any other number, including negative ones, fills the second.
     */
    public void setProperty(int propId, int no) {
        if (no == 0) {
            propertyId1 = propId;
        } else {
            propertyId2 = propId;
        }
    }

    /**
     * On a parse error or a missing key the stack trace is printed, and fields not yet read keep
     * Java's default 0, not the -1 of the no-arg constructor.
     */
    public PropertyValue(String json) {
        try {
            JSONObject jso = new JSONObject(json);
            propertyId1 = jso.getInt("propertyId1");
            propertyId2 = jso.getInt("propertyId2");
            currentValue = jso.getDouble("currentValue");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJsonString() {
        return "{propertyId1:" + propertyId1 + ",propertyId2:" + propertyId2 + ",currentValue:" + currentValue + "}";
    }


    /**
     * Must read the fields in the same order that writeToParcel writes them.
     */
    private PropertyValue(Parcel in) {
        propertyId1 = in.readInt();
        propertyId2 = in.readInt();
        currentValue = in.readDouble();
    }

    public static final Creator<PropertyValue> CREATOR = new Creator<PropertyValue>() {
        @Override
        public PropertyValue createFromParcel(Parcel in) {
            return new PropertyValue(in);
        }

        @Override
        public PropertyValue[] newArray(int size) {
            return new PropertyValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(propertyId1);
        dest.writeInt(propertyId2);
        dest.writeDouble(currentValue);
    }
}
