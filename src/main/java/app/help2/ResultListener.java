/*
 * Callback reporting whether an operation was aborted, together with a Bundle of results.
 */
package app.help2;

import android.os.Bundle;

public interface ResultListener {

    void onResult(boolean aborted, Bundle resultValue);
}
