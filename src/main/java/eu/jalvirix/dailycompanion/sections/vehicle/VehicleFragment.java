/*
 * Shows one vehicle's photo, odometer, engine hours, fuel level, battery voltage and last known
 * location, and lets the user replace the photo with the camera or from the gallery.
 * refreshVehicle picks the vehicle key (session token first, then the stored value), loads that
 * vehicle's record and fills the views; later values arrive through local broadcasts that onStart
 * registers and onStop removes. Each displayed reading is also copied into cachedValues so that
 * onSaveInstanceState can put it back after recreation. Capturing or importing a photo runs on a
 * worker thread, which hands the bitmap to showPicture and stores the file path on the vehicle
 * record.
 */
package eu.jalvirix.dailycompanion.sections.vehicle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.drive.data.DseConstants;
import app.model.AccountSession;
import app.model.CachedValue;
import app.model.Trip;
import app.prefs.GlobalProperties;
import app.storage.BroadcastSender;
import app.storage.ContentObserverManager;
import app.storage.ImageUtils;
import app.storage.PermissionUtil;
import app.storage.VehicleDatabase;
import app.log.Logger;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class VehicleFragment extends PermissionFragment implements View.OnClickListener {
  private Button takePictureButton;
  private ImageView vehiclePicture;
  /**
   * Content URI handed to the camera app; onSaveInstanceState keeps picturePath only when this is
   * set, which happens only after dispatchTakePicture has launched a capture.
   */
  private Uri pictureUri;
  /**
   * Absolute path of the photo file: set before the camera starts, read back by
   * PictureResizeThread, and set by PictureImportThread after a gallery import.
   */
  private String picturePath;
  private Trip vehicle;
  private View trackLocationView;
  private TextView odometerText;
  private TextView engineHoursText;
  private TextView fuelText;
  private TextView voltageText;
  private TextView lastLocationDateText;
  private UpdateMaintenanceReceiver maintenanceReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private String currentVin;
  /**
   * The dialog listener compares these exact labels, so renaming one here means changing the
   * matching equals check in showPhotoDialog as well.
   */
  final CharSequence[] photoOptions = {"Take Photo", "Choose from Gallery", "Cancel"};
  private String selectedVin;
  private boolean awaitingPhotoChoice = false;
  /**
   * Display text of the four readings by index: 0 odometer, 1 engine hours, 2 fuel, 3 voltage; the
   * same order is used in the save and restore bundle keys.
   */
  private String[] cachedValues;

  /**
   * Receives the outcome of a permission request; a granted storage permission opens the photo
   * dialog that onClick could not show while the permission was missing.
   */
  private BroadcastReceiver permissionReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String permission = intent.getStringExtra("PERMISSION");
          Logger.logSilent(
              "VehicleFragment",
              "onReceive " + permission + " " + intent.getBooleanExtra("PERMISSION_RESULT", false));
          switch (permission) {
          case "android.permission.WRITE_EXTERNAL_STORAGE":
            if (intent.getBooleanExtra("PERMISSION_RESULT", false)) {
              showPhotoDialog(context);
            }
            break;
          default:
        }
      }
  };

  /**
   * Reloads the vehicle record and enables the location box only when the broadcast carries a
   * location extra; the shown date then comes from the freshly loaded record.
   */
  private BroadcastReceiver locationReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          vehicle = VehicleDatabase.findVinContainerByKey(selectedVin);
          Location location = intent.getParcelableExtra("location");

          boolean position = location != null;
          updateLocationUi(position);
        }
      };

  /**
   * Ignores pictures for other vehicles by comparing the broadcast vehicle's remote id with
   * currentVin before decoding the stored path.
   */
  private BroadcastReceiver pictureReceiver =
          new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              String vin = intent.getExtras().getString("vin");
              Trip v = VehicleDatabase.findVinContainerByVin(vin);
              if (!currentVin.equals(v.getRemoteId())) {
                return;
              }
              picturePath = v.getCategory();
              Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
              showPicture(bitmap);
            }
          };
  /**
   * Only swaps in a fresh vehicle record; the views keep their text until another refresh.
   */
  private BroadcastReceiver bluetoothConnectionReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          vehicle = VehicleDatabase.findVinContainerByKey(selectedVin);
        }
      };
  private BroadcastReceiver newVinReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          refreshVehicle();
        }
      };

  /**
   * Mode 0 is Context.MODE_PRIVATE, so the preferences file is readable only by this app.
   */
  private static SharedPreferences getSecurePreferences() {
    return DailyApplication.getInstance().getSharedPreferences("APPLICATION_SHARED_SECURE", 0);
  }

  /**
   * Walks the vehicle's signals that filterSignals returns for selectedVin and writes each known
   * one into its view and its cachedValues slot; any signal with another key is skipped. Must run
   * after cachedValues is allocated.
   */
  private void loadVehicleData() {
    Logger.logSilent("VehicleSnapshot", "Loading data from server to UI");
    for (CachedValue cVal : VehicleDatabase.filterSignals(vehicle.getFlags(), selectedVin)) {
      switch (cVal.getKey()) {
      case "VDHR.TotVehDistHr":
        Logger.logSilent("VehicleSnapshot", "Odometer --> " + formatDistance(String.valueOf((int) cVal.getValue())));
        // A negative odometer is clamped to 0 before display, so "-5" shows as "0" plus the
        // distance unit rather than "---".
        if (cVal.getValue() < 0) cVal.setValue(0.0);
        odometerText.setText(formatDistance(String.valueOf((int) cVal.getValue())));
        cachedValues[0] = odometerText.getText().toString();
        break;
      case "HOURS.EngTotHrOfOp":
        // Engine hours, fuel and voltage are not taken from cVal; they are looked up again through
        // the static getters, which search the flags by the external key plus the signal name.
        engineHoursText.setText(formatHours(getEngineHoursText(vehicle)));
        cachedValues[1] = engineHoursText.getText().toString();
        Logger.logSilent("VehicleSnapshot", "Engine Hours --> " + cVal.getName());
        break;
      case "DD1_21.FuelLev1":
        fuelText.setText(formatPercent(getFuelLevelText(vehicle)));
        cachedValues[2] = fuelText.getText().toString();
        Logger.logSilent("VehicleSnapshot", "Fuel --> " + cVal.getName());
        break;
      case "MuxInfo_L.BatVLev":
        voltageText.setText(formatVoltage(getBatteryVoltageText(vehicle)));
        cachedValues[3] = voltageText.getText().toString();
        Logger.logSilent("VehicleSnapshot", "Battery level --> " + cVal.getName());
      }
    }
  }

  /**
   * Stores picturePath on the record found by selectedVin, so the photo is found again by
   * refreshVehicle after a restart.
   */
  private void savePicturePath() {
    VehicleDatabase.setRegister(VehicleDatabase.findVinContainerByKey(selectedVin), picturePath);
  }

  /**
   * A non-null session token wins over the VIN saved in preferences; with neither, selectedVin is
   * null and the lookup below depends on how VehicleDatabase treats a null key.
   */
  private void refreshVehicle() {

    selectedVin =
        DailyApplication.getSessionToken() == null ? getStoredVin() : DailyApplication.getSessionToken();

    vehicle = VehicleDatabase.findVinContainerByKey(selectedVin);

    currentVin = vehicle.getRemoteId();

    String avatarPath = ImageUtils.resolveImagePath(vehicle.getCategory(), currentVin);

    // A missing or unreadable avatar file only logs and leaves the image view as it is.
    if (avatarPath != null) {
      File avatarPicture = new File(avatarPath);

      if (avatarPicture.exists()) {
        Logger.logSilent("VehicleFragment", "File already exists");

        try {
          Bitmap bitmap = ImageUtils.decodeBitmap(getActivity(), Uri.fromFile(avatarPicture));
          vehiclePicture.setImageBitmap(bitmap);
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        Logger.logSilent("VehicleFragment", "File not found");
      }
    } else {
      Logger.logSilent("VehicleFragment", "No avatar file exist");
    }

    // The location box is enabled only when both latitude (stored in getCode) and longitude are
    // present.
    if (vehicle.getCode() == null || vehicle.getLongitude() == null) {
      updateLocationUi(false);
    } else {
      updateLocationUi(true);
    }
    loadVehicleData();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (savedInstanceState != null) {
      // Restores the camera target path so that onActivityResult can still find the photo if the
      // activity was recreated while the camera app was open.
      picturePath = savedInstanceState.getString("mVehiclePictureAbsolutePath");
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 1:
        // Request codes 1 (camera) and 2 (gallery) match the startActivityForResult calls in this
        // class.
        if (resultCode != Activity.RESULT_OK) {
          Logger.logSilent("VehicleFragment", "Something went wrong capturing picture");
          break;
        }
        if (picturePath == null) {
          Logger.logSilent("VehicleFragment", "mVehiclePictureAbsolutePath is NULL");
          break;
        }

        // Resizing runs off the UI thread; the thread posts the bitmap back through showPicture.
        new PictureResizeThread().start();
        break;
      case 2:
        if (resultCode == Activity.RESULT_OK && data.getData() != null) {
          // The gallery returns a content URI; the file path is needed only to read the EXIF data,
          // while the pixels are read through the URI.
          String pathFromUri = BroadcastSender.getPathFromUri(getActivity(), data.getData());
          if (pathFromUri == null || pathFromUri.isEmpty()) {
            Logger.logSilent("VehicleFragment", "Something went wrong fetching picture path");
            break;
          }
          new PictureImportThread(pathFromUri, data.getData()).start();
        } else {
          Logger.logSilent("VehicleFragment", "Something went wrong selecting picture");
        }
        break;
      default:
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View view) {
    // Request codes 12343 and 12344 identify the storage and location permission requests made
    // here.
    switch (view.getId()) {
      case R.id.take_picture:
        awaitingPhotoChoice = true;
        // true while the permission is still missing and has been requested
        if (!PermissionUtil.INSTANCE.requestPermissions(
            getActivity(), 12343, "android.permission.WRITE_EXTERNAL_STORAGE")) {
          // Permission already held: the dialog opens at once; otherwise permissionReceiver opens
          // it when the grant is broadcast.
          showPhotoDialog(getActivity());
          ContentObserverManager.INSTANCE.registerObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        }
        break;

      case R.id.track_last_location:
        // Opens the map section only if the location permission is already granted, passing the
        // stored coordinates and date.
        if (!PermissionUtil.INSTANCE.requestPermissions(
            getActivity(), 12344, "android.permission.ACCESS_FINE_LOCATION")) {
          FragmentActivity activity = getActivity();
          BroadcastSender.openSection(activity, VehicleMapFragment.class, putLocationExtras(new Bundle()));
        }
        break;
      default:
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_vehicle, container, false);
    takePictureButton = rootView.findViewById(R.id.take_picture);
    takePictureButton.setOnClickListener(this);
    trackLocationView = rootView.findViewById(R.id.track_last_location);
    trackLocationView.setOnClickListener(this);
    vehiclePicture = rootView.findViewById(R.id.vehicle_picture);
    odometerText = rootView.findViewById(R.id.total_km);
    engineHoursText = rootView.findViewById(R.id.total_hours);
    fuelText = rootView.findViewById(R.id.fuel_liter);
    voltageText = rootView.findViewById(R.id.voltage);
    lastLocationDateText = rootView.findViewById(R.id.date_last_location);
    // Allocated before refreshVehicle, because loadVehicleData writes into it.
    cachedValues = new String[4];
    refreshVehicle();
    if (savedInstanceState != null) {
      // Saved text overrides the values just loaded; a missing key falls back to the loaded value.
      odometerText.setText(savedInstanceState.getString("odometer", cachedValues[0]));
      engineHoursText.setText(savedInstanceState.getString("engine_hours", cachedValues[1]));
      fuelText.setText(savedInstanceState.getString("fuel_liter", cachedValues[2]));
      voltageText.setText(savedInstanceState.getString("voltage", cachedValues[3]));
    }

    AccountSession.getCurrentVinContainer();

    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pictureUri != null) {
      outState.putString("mVehiclePictureAbsolutePath", picturePath);
    }
    outState.putString("odometer", cachedValues[0]);
    outState.putString("engine_hours", cachedValues[1]);
    outState.putString("fuel_liter", cachedValues[2]);
    outState.putString("voltage", cachedValues[3]);
  }

  @Override
  public void onStart() {
    localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    // The maintenance receiver is created once and reused across start and stop cycles.
    if (this.maintenanceReceiver == null) {
      this.maintenanceReceiver = new UpdateMaintenanceReceiver();
    }
    IntentFilter radioPropFilter = new IntentFilter("GLOBAL_RADIO_PROP_UPDATE");
    localBroadcastManager.registerReceiver(this.maintenanceReceiver, radioPropFilter);
    localBroadcastManager.registerReceiver(permissionReceiver, new IntentFilter("PERMISSION_BROADCAST"));
    localBroadcastManager.registerReceiver(locationReceiver, new IntentFilter("LOCATION_UPDATE"));
    localBroadcastManager.registerReceiver(bluetoothConnectionReceiver,
        new IntentFilter("BC_ON_BTR_CONNECTION_STATUS_CHANGE"));
    localBroadcastManager.registerReceiver(newVinReceiver, new IntentFilter("eu.jalvirix.dailycompanion.ON_NEW_VIN_READ"));
    super.onStart();
  }

  @Override
  public void onStop() {
    // Unregisters exactly the five receivers registered in onStart; adding a receiver there needs
    // a matching line here.
    localBroadcastManager.unregisterReceiver(this.maintenanceReceiver);
    localBroadcastManager.unregisterReceiver(permissionReceiver);
    localBroadcastManager.unregisterReceiver(locationReceiver);
    localBroadcastManager.unregisterReceiver(bluetoothConnectionReceiver);
    localBroadcastManager.unregisterReceiver(newVinReceiver);
    super.onStop();
  }

  /**
   * Returns -1 when the vehicle has no engine hours signal, otherwise the raw value converted by
   * DseConstants for that score kind; getBatteryVoltage and getFuelLevel follow the same pattern.
   */
  public static double getEngineHours(Trip vehicleData) {
    CachedValue signal = findDataItem(vehicleData.getExternalKey() + "HOURS.EngTotHrOfOp", vehicleData);
    return (signal == null) ? -1 : DseConstants.convertValue(DseConstants.ScoreKind.ENGINE_TOTAL_HOURS_OPERATION, signal.getValue());
  }

  private void pickFromGallery() {
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_PICK);
    // Request code 2 routes the chosen image to the gallery branch of onActivityResult.
    startActivityForResult(Intent.createChooser(intent, "Select File"), 2);
  }

  private String getStoredVin() {

    SharedPreferences settings = getSecurePreferences();

    // Null when no vehicle key has been stored yet.
    return settings.getString("CURRENT_VIN_CONTAINER_EXTERNAL_KEY", null);
  }

  /**
   * Text that parses to a negative number becomes "---", so "-1" gives "--- " plus the volts unit;
   * text that does not parse is logged and shown unchanged; formatHours, formatPercent and
   * formatDistance share this rule with their own suffixes.
   */
  private String formatVoltage(String text) {
    try {
      if (Double.valueOf(text) < 0) {
        text = "---";
      }
    } catch (NumberFormatException e) {
      Logger.logSilent("VehicleFragment", e.getMessage());
    }
    return text + " " + getString(R.string.ext_dash_unit_volts);
  }

  private String formatHours(String text) {
    try {
      if (Double.valueOf(text) < 0) {
        text = "---";
      }
    } catch (NumberFormatException e) {
      Logger.logSilent("VehicleFragment", e.getMessage());
    }
    return text + "  h";
  }

  private String formatPercent(String text) {
    try {
      if (Double.valueOf(text) < 0) {
        text = "---";
      }
    } catch (NumberFormatException e) {
      Logger.logSilent("VehicleFragment", e.getMessage());
    }
    return text + " " + getString(R.string.ext_dash_unit_percent);
  }

  private String formatDistance(String text) {
    try {
      if (Double.valueOf(text) < 0) {
        text = "---";
      }
    } catch (NumberFormatException e) {
      Logger.logSilent("VehicleFragment", e.getMessage());
    }
    return text + " " + getString(R.string.ext_dash_unit_distance);
  }

  /**
   * Formats the converted fuel level; a missing signal passes -1 to formatSignal.
   */
  public static String getFuelLevelText(Trip vehicleData) {
    return GlobalProperties.formatSignal(DseConstants.ScoreKind.FUEL_LEVEL, getFuelLevel(vehicleData));
  }

  public static String getBatteryVoltageText(Trip vehicleData) {
    return GlobalProperties.formatSignal(DseConstants.ScoreKind.BATTERY_VOLT_LEVEL, getBatteryVoltage(vehicleData));
  }

  public static String getEngineHoursText(Trip vehicleData) {
    return GlobalProperties.formatSignal(DseConstants.ScoreKind.ENGINE_TOTAL_HOURS_OPERATION, getEngineHours(vehicleData));
  }

  public static double getBatteryVoltage(Trip vehicleData) {
    CachedValue signal = findDataItem(vehicleData.getExternalKey() + "MuxInfo_L.BatVLev", vehicleData);
    return (signal == null) ? -1 : DseConstants.convertValue(DseConstants.ScoreKind.BATTERY_VOLT_LEVEL, signal.getValue());
  }

  @Override
  public void onVisibilityChanged(boolean visible) {
    // Only hiding the fragment recomputes the location box, using the record already held.
    if (!visible) {
      if (vehicle.getCode() == null || vehicle.getLongitude() == null) {
        updateLocationUi(false);
      } else {
        updateLocationUi(true);
      }
    }
  }

  /**
   * Sets the box style and clickability together, so a disabled box can never open the map.
   */
  private void updateLocationUi(boolean position) {

    this.trackLocationView.setBackgroundResource(
        position ? R.drawable.vehicle_detail_box : R.drawable.vehicle_detail_box_disabled);
    this.trackLocationView.setEnabled(position);

    lastLocationDateText.setText(position ?
            BroadcastSender.formatDate(this.vehicle.getEndDate(), "d MMM yyyy @ HH:mm") :
        getResources().getString(R.string.label_unknown_location));
  }

  public void showPhotoDialog(Context activity) {

    // Builds the dialog on the current activity rather than the passed context; the context is
    // only passed on to dispatchTakePicture.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Add Photo");
    builder.setItems(
        photoOptions,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int item) {
            // Items act only while awaitingPhotoChoice is true, which onClick sets before opening
            // the dialog or asking for the permission that opens it.
            if (photoOptions[item].equals("Take Photo") && awaitingPhotoChoice) {
              dispatchTakePicture(activity);
            } else if (photoOptions[item].equals("Choose from Gallery") && awaitingPhotoChoice) {
              pickFromGallery();
            } else if (photoOptions[item].equals("Cancel") && awaitingPhotoChoice) {
              dialog.dismiss();
            }
          }
        });
    builder.show();
  }

  private void dispatchTakePicture(Context activity) {
    File photoFile = null;
    Logger.logSilent("VehicleFragment", "cameraIntent");
    Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
    // Without an activity that handles image capture, nothing happens and no result arrives.
    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
      try {
        // A failure creating the file leaves photoFile null, so the camera is not launched and
        // picturePath keeps its earlier value.
        photoFile = BroadcastSender.createPictureFile(getActivity(), currentVin);
      } catch (IOException ex) {
      }
      if (photoFile != null) {
        picturePath = photoFile.getAbsolutePath();
        pictureUri =
            FileProvider.getUriForFile(
                getActivity(), "eu.jalvirix.dailycompanion.fileprovider", photoFile);
        // "output" is the MediaStore.EXTRA_OUTPUT key, telling the camera app to write the full
        // image to pictureUri.
        takePictureIntent.putExtra("output", pictureUri);
        List<ResolveInfo> resInfoList =
            activity
                .getPackageManager()
                .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Each app that can handle the capture intent gets read and write access to the
        // FileProvider URI, since any of them may be the one chosen.
        for (ResolveInfo resolveInfo : resInfoList) {
          String packageName = resolveInfo.activityInfo.packageName;
          activity.grantUriPermission(
              packageName, pictureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivityForResult(takePictureIntent, 1);
      }
    }
  }

  /**
   * Scans every flag without stopping early, so with duplicate keys the last match wins; returns
   * null for no match or an empty list.
   */
  private static CachedValue findDataItem(String vehicleDataFieldKey, Trip vehicleData) {
    CachedValue vehicleDataField = null;
    Iterator iterator = vehicleData.getFlags().iterator();

    while (iterator.hasNext()) {
      CachedValue sample = (CachedValue) iterator.next();
      if (sample.getKey().equals(vehicleDataFieldKey)) {
        vehicleDataField = sample;
      }
    }

    return vehicleDataField;
  }

  public static double getFuelLevel(Trip vehicleData) {
    CachedValue signal = findDataItem(vehicleData.getExternalKey() + "DD1_21.FuelLev1", vehicleData);
    return (signal == null) ? -1 : DseConstants.convertValue(DseConstants.ScoreKind.FUEL_LEVEL, signal.getValue());
  }

  private class PictureResizeThread extends Thread {
    @Override
    public void run() {
      try {
        // picturePath was checked non-null in onActivityResult before this thread was started.
        Bitmap bitmap = BroadcastSender.resizeBitmap(new File(picturePath), 512, 0, true);
        showPicture(bitmap);
        savePicturePath();

      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private class PictureImportThread extends Thread {

    private String sourcePath;
    private Uri sourceUri;

    public PictureImportThread(String sourcePath, Uri sourceUri) {
      this.sourcePath = sourcePath;
      this.sourceUri = sourceUri;
    }

    @Override
    public void run() {
      try {
        // The import gets a new file from createPictureFile for currentVin instead of reusing the
        // gallery file.
        File destinationPicture = BroadcastSender.createPictureFile(getActivity(), currentVin);

        try (FileOutputStream destinationFOS = new FileOutputStream(destinationPicture.getAbsolutePath());
            InputStream is = getActivity().getContentResolver().openInputStream(sourceUri)) {
          // Re-encodes the picked image as JPEG at quality 100; Bitmap.compress writes no EXIF
          // data, so the source EXIF is copied over afterwards.
          BitmapFactory.decodeStream(is).compress(Bitmap.CompressFormat.JPEG, 100, destinationFOS);
          destinationFOS.flush();
          destinationFOS.close();
        }

        ExifInterface sourceExif = new ExifInterface(sourcePath);
        ExifInterface destinationExif = new ExifInterface(destinationPicture.getAbsolutePath());

        BroadcastSender.copyExifAttributes(sourceExif, destinationExif);

        destinationExif.saveAttributes();

        Bitmap bitmap = BroadcastSender.resizeBitmap(new File(destinationPicture.getAbsolutePath()), 512, 0, true);

        if (bitmap == null) {
          Logger.logSilent("VehicleFragment", "Error resizing picture");
          // A failed resize clears picturePath so the failed file is not stored on the record.
          picturePath = null;
          return;
        }
        picturePath = destinationPicture.getAbsolutePath();

        showPicture(bitmap);
        savePicturePath();

      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void showPicture(Bitmap bitmap) {
    // Returns when the fragment is detached, since getResources and getActivity need an attached
    // fragment.
    if (bitmap == null || !isAdded()) {
      return;
    }
    final Drawable drawable = new BitmapDrawable(getResources(), bitmap);

    // Worker threads call this method, so the view update is posted to the UI thread.
    getActivity()
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                vehiclePicture.setImageDrawable(drawable);
              }
            });
  }

  private Bundle putLocationExtras(Bundle bundle) {

    bundle.putString("longitude", vehicle.getLongitude());
    // The record keeps latitude in getCode, so the map receives it under the "latitude" key.
    bundle.putString("latitude", vehicle.getCode());
    bundle.putString("vehicleName", vehicle.getTitle());
    bundle.putString("lastLocationDateFormatted",
        BroadcastSender.formatDate(new Date(vehicle.getEndDate().getTime()),
            "d MMM yyyy @ HH:mm"));

    return bundle;
  }

  @Override
  public void onReset() {}

  /**
   * Applies live readings keyed by the "NAME" extra, but only while the fragment is attached and
   * only when GlobalProperties.getRadioId() matches currentVin; each accepted value also refreshes
   * the same cachedValues slot that loadVehicleData fills.
   */
  public class UpdateMaintenanceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String key = intent.getStringExtra("NAME");
      String value = intent.getStringExtra("VALUE");
      Logger.logSilent("VehicleFragment", "VehicleFragment: " + key);
      if (!isAdded()) { return; }
      switch (key) {
        case "FUELCONSUMPTION":
          if (GlobalProperties.getRadioId().equals(currentVin)) {
            Logger.logSilent("VehicleFragment", "Fuel --> " + value);
            fuelText.setText(formatPercent(value));
            cachedValues[2] = fuelText.getText().toString();
          }
          break;
        case "ODOMETER":
          if (GlobalProperties.getRadioId().equals(currentVin)){
            Logger.logSilent("VehicleFragment", "Odometer --> " + value);
            odometerText.setText(formatDistance(value));
            cachedValues[0] = odometerText.getText().toString();
          }
          break;
        case "ENGINEHOURS":
          if (GlobalProperties.getRadioId().equals(currentVin)) {
            Logger.logSilent("VehicleFragment", "Engine Hours --> " + value);
            engineHoursText.setText(formatHours(value));
            cachedValues[1] = engineHoursText.getText().toString();
          }
          break;
        case "MuxInfo_L.BatVLev":
          if (GlobalProperties.getRadioId().equals(currentVin)) {
            Logger.logSilent("VehicleFragment", "Battery level --> " + value);
            voltageText.setText(formatVoltage(value));
            cachedValues[3] = voltageText.getText().toString();
          }
          break;
      }
    }
  }

  @Override
  public void onSectionClosing() {}
}
