package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvera.businessup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: checks them, asks for the missing ones and tells the user when one was
 * denied.
 */
public final class PermissionUtil {

    public static final PermissionUtil INSTANCE = new PermissionUtil();

    private PermissionUtil() {
    }

    public boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for those of the permissions that are not granted; the result reaches the activity's
     * onRequestPermissionsResult with requestCode. Returns true when a request was made, false when
     * all were granted already.
     */
    public boolean requestPermissions(Activity activity, int requestCode, String... permissions) {
        List<String> missing = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return true;
    }

    public void onPermissionDenied(Activity activity, String permission) {
        String name = permission.substring(permission.lastIndexOf('.') + 1);
        Toast.makeText(activity, activity.getString(R.string.permission_denied_msg, name), Toast.LENGTH_LONG).show();
    }
}
