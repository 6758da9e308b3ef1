/*
 * ImageCheckTask runs an image check off the main thread and reports a boolean to a listener. Mode
 * 0 tries to decode the given URI as a bitmap; any other mode checks whether the default image
 * location resolves. The listener is held weakly so the task does not keep it alive.
 */
package app.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import app.log.Logger;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class ImageCheckTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private WeakReference<ResultListener> listener;
    private Uri uri;
    /**
     * 0 means check the given URI; any other value means check the default image location.
     */
    private int mode;

    public ImageCheckTask(Context context, int mode, ResultListener listener, Uri uri) {
        this.context = context;
        this.mode = mode;
        this.listener = new WeakReference<>(listener);
        this.uri = uri;
    }

    @Override
    protected void onPostExecute(Boolean isImage) {
        super.onPostExecute(isImage);
        // The result is dropped when the listener has already been collected.
        if (listener.get() != null && isImage != null) {
            listener.get().onResult(mode, isImage);
        }
        // Cleared after delivery so the reference does not outlast the task.
        listener.clear();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ret = false;
        if (mode == 0) {
            try {
                Logger.logSilent(this, "Checking if file is image... ");
                // A null bitmap counts as not an image, and a missing file also gives false,
                // through the catch.
                Bitmap check = ImageUtils.decodeBitmap(context, uri);
                ret = check != null;
                if (ret) {
                    // The bitmap was decoded only for the check, so its memory is freed at once.
                    check.recycle();
                }
            } catch (FileNotFoundException e) {
                Logger.logSilent(this, "FileNotFoundException thrown when reading file from uri!!!");
            }
            Logger.logSilent(this, "Chosen file is image?: " + ret);
        } else {
            ret = ImageUtils.resolveImage(context, ImageUtils.getDefaultImageLocation(context)) != null;
        }
        return ret;
    }

    public interface ResultListener {
        void onResult(int mode, boolean isImage);
    }
}
