/*
 * Builds one SDK connection and the three controllers that share it, and exposes them as public
 * fields.
 */
package app.media.listview;

import com.dralelix.sdk.core.ApplicationContextException;

public class RadioManager {

    com.belvanor.radiosdk.RadioManager connection = null;

    private static RadioManager instance;

    public RadioListViewManager stationListController = null;
    public ListViewController mediaListController = null;
    public AudioController audioController = null;

    /**
     * Only the first call's listener is used; later calls return the existing instance whatever
     * listener they pass.
     */
    public static RadioManager getInstance(AudioListener listener) throws ApplicationContextException {
        if (instance == null) {
            instance = new RadioManager(listener);
        }
        return instance;
    }

    // Configuring SDK
    public RadioManager(AudioListener listener) {
        // If the SDK throws, the stack trace is printed and connection stays null, yet it is still
        // handed to all three controllers.
        try {
            connection = com.belvanor.radiosdk.RadioManager.getInstance(2000);
        } catch (ApplicationContextException e) {
            e.printStackTrace();
        }
        stationListController = new RadioListViewManager(connection, listener);
        audioController = new AudioController(connection, listener);
        mediaListController = new ListViewController(connection, listener);
    }

}
