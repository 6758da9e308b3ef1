/*
 * Forwards content-provider change notifications to the application: each onChange, delivered on
 * the handler passed to the constructor, calls DailyApplication.onDataChanged with true to mark
 * the provider as the source.
 */
package eu.jalvirix.dailycompanion.application;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class ApplicationContentObserver extends ContentObserver {

    private DailyApplication application;

    public ApplicationContentObserver(Handler handler, DailyApplication app) {
        super(handler);
        application = app;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        application.onDataChanged(true);
    }

}
