/*
 * Callback for property readings that PropertyRegistry delivers on a background thread.
 */
package app.prefs;

import com.belvanor.radiosdk.TimedValue;

public interface ValueListener {

    void onValueUpdate(TimedValue val);
}
