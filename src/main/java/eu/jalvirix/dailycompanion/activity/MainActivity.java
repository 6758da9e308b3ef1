/*
 * Hosts the app's sections in one container and drives them from menu buttons, local broadcasts,
 * permission results and dialog results. onCreate sets up the session user, dseManager, the radio
 * listener and the home fragment, while onStart and onStop register and unregister the local
 * broadcast receivers and the back-stack listener as a pair. Sections are opened reflectively by
 * class name, replacing the container content and pushing onto the back stack, and each back-stack
 * change picks the frame type and orientation. Radio SDK callbacks reach the nested
 * ConnectionListener singleton, which rebroadcasts them locally so btrStatusReceiver can refresh
 * the background, tracking and version dialogs. A dialog that arrives while the activity is not
 * resumed is parked and shown on the next onResume.
 */
package eu.jalvirix.dailycompanion.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.generic.BaseDialogFragment;
import app.dialog.generic.GenericDialogFragment;
import app.help.HelpOverlay;
import app.model.AccountSession;
import app.model.Trip;
import app.model.UserProfile;
import app.help2.PanelListener;
import app.help2.ProgressListener;
import app.prefs.GlobalProperties;
import app.storage.BroadcastSender;
import app.storage.ContentObserverManager;
import app.storage.Debouncer;
import app.storage.PermissionUtil;
import app.storage.StringResourcesKt;
import app.storage.VehicleDatabase;
import app.log.AppPreferences;
import app.log.Logger;
import app.music.query.MediaPlayerImpl;
import app.radio.connection.RadioConnectionManager;

import com.dorvera.businessup.R;
import com.belvanor.radiosdk.DDCConnectionListener;

import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.location.GpsManagerService;
import eu.jalvirix.dailycompanion.location.LocationManagerService;
import eu.jalvirix.dailycompanion.sections.HomeFragment;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.sections.TabbedSectionFragment;
import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager;
import eu.jalvirix.dailycompanion.sections.settings.SettingsPagerAdapter;

import java.util.Calendar;
import java.util.List;

/**
 * Receives menu button callbacks through setMenuListener(this) in onCreate, back-stack changes
 * while started, and results from GenericDialogFragment instances it shows.
 */
public class MainActivity extends BaseActivity
        implements FragmentManager.OnBackStackChangedListener, ProgressListener,
        GenericDialogFragment.ResultListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    // marks that no orientation was requested by the opened section
    private static final int ORIENTATION_NOT_SET = -999;

    /**
     * True only after registerListener returned SUCCEDED. It stops repeated registration and
     * decides whether closeApp stops the middleware and dseManager.
     */
    private boolean ddcListenerSet;
    /**
     * Static so it outlives the activity instance: onDestroy sets it during a locale-driven
     * recreation and the next onCreate reads and clears it.
     */
    private static boolean localeChanged = false;
    private FragmentManager fragmentManager;
    /**
     * Set at the end of every permission result and cleared again in onResume.
     */
    private boolean permissionsRequested;
    /**
     * Set when dialog code 2 returns anything other than 800 and the settings page opens; kept
     * across recreation through the saved instance state and checked by onBackPressed.
     */
    private boolean waitingForDseUsername;
    private RadioConnectionManager middleware;
    private DseManager dseManager;
    private ViewGroup contentView;
    private DrawerLayout drawerLayout;
    private ConnectionListener connectionListener;
    /**
     * True between onResume and onPause. The radio version dialog is shown directly only while
     * this holds; otherwise it is parked in pendingDialog.
     */
    private boolean resumed;
    /**
     * Holds at most one parked dialog; a second one arriving before onResume replaces the first.
     * onResume shows it and clears both fields.
     */
    private GenericDialogFragment pendingDialog;
    private String pendingDialogTag;
    /**
     * Filled from a section's PARAM_ORIENTATION_REQUEST argument in openSection and applied in
     * onBackStackChanged once the transaction has landed.
     */
    private int requestedOrientation = ORIENTATION_NOT_SET;
    /**
     * True when onCreate got a saved bundle. In that case HomeFragment is not added again and
     * multimedia setup is skipped.
     */
    private boolean restoringState;
    /**
     * Guards the one-time part of initialize, so repeated calls from refreshConnection only
     * reconnect dseManager.
     */
    private boolean appInitialized;

    /**
     * Receiver that listens for requests to open a fragment
     */
    private BroadcastReceiver interactionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            // Intents without extras, or without a fragment class, are ignored.
            if (extras != null) {
                // check keys
                if (extras.containsKey(BroadcastSender.EXTRA_FRAGMENT_CLASS)) {
                    // The section opens when the sender flagged interaction as allowed or when
                    // Debouncer reports ready; otherwise the request is only logged. A missing
                    // args bundle or frame type reaches openSection as null.
                    if (extras.getBoolean(BroadcastSender.EXTRA_INTERACTION_ALLOWED, false)
                            || Debouncer.isReady()) {
                        openSection(extras.getString(BroadcastSender.EXTRA_FRAGMENT_CLASS),
                                extras.getBundle(BroadcastSender.EXTRA_FRAGMENT_ARGS),
                                (FrameType) extras.getSerializable(BroadcastSender.EXTRA_FRAME_TYPE));
                    } else {
                        Logger.logSilent(
                                TAG,
                                "Skipping fragment replace because interaction not allowed, "
                                        + "fragment skipped = "
                                        + extras.getString(BroadcastSender.EXTRA_FRAGMENT_CLASS)
                        );
                    }
                }
            }
        }
    };
    /**
     * Receiver that listens for requests to show a dialog fragment
     */
    private BroadcastReceiver sectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only intents naming a section class lead to a dialog; the args bundle and tag may be
            // null and are passed through as they are.
            Bundle extras = intent.getExtras();

            if (extras != null) {
                // check keys
                if (extras.containsKey(BroadcastSender.EXTRA_SECTION_CLASS)) {
                    showDialogFragment(extras.getString(BroadcastSender.EXTRA_SECTION_CLASS),
                            extras.getBundle(BroadcastSender.EXTRA_SECTION_ARGS),
                            extras.getString(BroadcastSender.EXTRA_SECTION_TAG));
                }
            }
        }
    };
    private BroadcastReceiver btrStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action is ignored. The receiver is registered in onStart for the
            // connection-change and connection-error actions.
            String action = (intent != null) ? intent.getAction() : null;
            if (action != null) {
                switch (action) {
                    case "BC_ON_BTR_CONNECTION_STATUS_CHANGE":
                        Logger.logSilent(
                                MainActivity.class.getName(),
                                "btrCxnStatusReceiver received "
                                        + "BC_ON_BTR_CONNECTION_STATUS_CHANGE event: "
                                        + intent.getBooleanExtra("BTRConnectionStatus", false)
                        );
                        // ConnectionListener puts true here on onConnection and false on
                        // onDisconnection; an intent without this extra counts as disconnected.
                        boolean cxnStatus =
                                intent.getBooleanExtra("BC_ON_BTR_CONNECTION_STATUS_VALUE", false);
                        onBtrConnectionChanged(cxnStatus);
                        break;
                    case "eu.jalvirix.dailycompanion.corelogic.dse.VEHICLE_SUPPORTED":
                        Bundle extras = intent.getExtras();
                        Logger.logSilent(
                                MainActivity.class.getName(),
                                "btrCxnStatusReceiver received "
                                        + "DSE_CL_ON_VEHICLE_SUPPORTED_STATUS_CHANGE event: "
                                        + extras.getBoolean("dse_vehicle_support", false)
                        );
                        extras.getBoolean("dse_vehicle_support", false);
                        break;
                    // Sent by ConnectionListener when version checks fail. The
                    // IS_RSDK_GREATER_THAN_FIRMWARE flag picks the dialog variant, and an intent
                    // without it reads as false.
                    case "BC_ON_BTR_CONNECTION_STATUS_ERROR":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is built on the UI thread, because showing it and the
                                // fragment manager lookup below must run there.
                                final GenericDialogFragment dialog =
                                        BroadcastSender.createRadioVersionDialog(
                                                intent.getExtras().getBoolean(
                                                        "IS_RSDK_GREATER_THAN_FIRMWARE"));
                                // While resumed, a fragment already showing under the same tag
                                // blocks a second copy, so repeated error broadcasts show one
                                // dialog. Otherwise the dialog is parked for onResume, which does
                                // not repeat this tag check.
                                if (resumed) {
                                    if (getSupportFragmentManager()
                                            .findFragmentByTag(
                                                    "IS_RSDK_GREATER_THAN_FIRMWARE") == null) {
                                        dialog.show(getSupportFragmentManager(),
                                                "IS_RSDK_GREATER_THAN_FIRMWARE");
                                    }
                                } else {
                                    pendingDialog = dialog;
                                    pendingDialogTag = "IS_RSDK_GREATER_THAN_FIRMWARE";
                                }
                            }
                        });
                        break;
                }
            }
        }
    };
    /**
     * Receiver that listens for event that may change the interaction state
     */
    private BroadcastReceiver helpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles a DSE error toast and changes to the help overlay.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("eu.jalvirix.dailycompanion.corelogic.dse.ERROR".equals(action)) {
                // A missing NOTIFICATION_MESSAGE gives an empty toast rather than an exception.
                String message = intent.getExtras().getString("NOTIFICATION_MESSAGE", "");

                Toast.makeText(MainActivity.this,  message, Toast.LENGTH_SHORT).show();

            } else if (TabbedSectionFragment.PAGE_SELECTED_ACTION.equals(action)
                    || "ON_HELP_LAYOUT_CHANGED".equals(action)) {
                setHelpLayoutVisible(false);

            } else if ("ON_HELP_LAYOUT_DISMISSED".equals(action)) {
                returnToHomeIfEmpty();
            }
        }
    };
    /**
     * Receiver that listens for store update events
     */
    private BroadcastReceiver storeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Both MANDATORY and VERSION must be present; only MANDATORY decides which dialog is
            // built.
            if (extras != null && extras.containsKey("MANDATORY") && extras.containsKey("VERSION")) {
                boolean isMandatory = extras.getBoolean("MANDATORY");
                // A store dialog already showing blocks another one.
                if (getSupportFragmentManager().findFragmentByTag("STORE_UPDATE_DIALOG") == null) {
                    GenericDialogFragment dialog;
                    // The mandatory variant passes 80 and 0 in place of a second button, leaving
                    // only the update button. The optional variant passes 81 with update and
                    // cancel. onResultWithCode has matching cases 80 and 81.
                    if (isMandatory) {
                        dialog = GenericDialogFragment.newInstance(
                                -900,
                                80,
                                StringResourcesKt.getString(R.string.store_major_update_popup_title),
                                StringResourcesKt.getString(R.string.store_major_update_popup_desc,
                                        new Object[]{"Fleet Companion"}),
                                0,
                                R.string.update);
                    } else {
                        dialog = GenericDialogFragment.newInstance(
                                -900,
                                81,
                                StringResourcesKt.getString(R.string.store_minor_update_popup_title),
                                StringResourcesKt.getString(R.string.store_minor_update_popup_desc,
                                        new Object[]{"Fleet Companion"}),
                                R.string.update,
                                R.string.label_cancel);
                    }
                    // Not cancelable, so it closes only through its buttons. showAllowingStateLoss
                    // lets the commit go through even after onSaveInstanceState, which can run
                    // before onStop unregisters this receiver.
                    dialog.setCancelable(false);
                    dialog.showAllowingStateLoss(getSupportFragmentManager(), "STORE_UPDATE_DIALOG");
                }
            }
        }
    };

    /**
     * The first call does the one-time radio and core-service setup. Later calls only reconnect
     * dseManager when storage permission is held.
     */
    private void initialize(boolean initBTR) {
        // The one-time part gets the middleware, registers the radio listener, starts core
        // services, connects dseManager if storage permission is held, and optionally starts
        // multimedia. dseManager must already be set by onCreate.
        if (appInitialized == false) {
            appInitialized = true;

            Logger.logSilent(this, "Calling BTRMiddleware.getInstance()");
            middleware = RadioConnectionManager.getInstance();
            // Needs middleware set on the line above and connectionListener set by onCreate before
            // initialize is called.
            registerDdcListener();

            DailyApplication.startCoreServices();
            if (PermissionUtil.INSTANCE.hasPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // if permission already granted
                dseManager.connect();
            }

            // onCreate passes false when restoring state; refreshConnection always passes false.
            if (initBTR) {
                initMultimedia();
            }

            // closeApp writes PURGED_ON_EXIT as true after stopping the middleware. Here the flag
            // is cleared and the middleware started again, so a relaunch after an in-app exit
            // restarts it.
            if (AppPreferences
                    .getInstance(getApplicationContext()).getBoolean("PURGED_ON_EXIT", false)) {
                AppPreferences.getInstance(getApplicationContext())
                        .putBoolean("PURGED_ON_EXIT", false);
                middleware.start();
            }

        } else {
            // Later calls only reconnect dseManager, and only when storage permission is held.
            if (PermissionUtil.INSTANCE.hasPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // if permission already granted
                dseManager.connect();
            }
        }
    }

    private void setHelpLayoutVisible(boolean visible) {
        HelpOverlay.refresh(this, visible);
    }

    private void goHome(boolean now) {
        Logger.logSilent(this, "onHomeBtnPressed");

        // Notify the fragments that they are closing
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            Fragment fragment = fragmentManager.findFragmentByTag(Integer.toString(i));
            if (fragment instanceof PermissionFragment) {
                Logger.logSilent(this,
                        "Calling onSectionClosing for fragment: " + fragment.getClass().getName());
                ((PermissionFragment) fragment).onSectionClosing();
            }
        }

        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving HomeFragment, which
        // was added outside the back stack. With now true the pop finishes before this method
        // returns, which onActivityResult relies on before setting the frame.
        try {
            if (now) {
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            // Any exception from popping is caught here and not rethrown.
            Log.getStackTraceString(e);
        }
    }

    /**
     * initialize runs first so middleware is non-null before the listener registration and the
     * connection query that follow. After the first call initialize only reconnects dseManager.
     */
    private void refreshConnection() {
        initialize(false);
        registerDdcListener();
        updateBackground(middleware.isRadioConnected());
    }

    private void returnToHomeIfEmpty() {
        // Re-enables the drawer only when the home screen is the visible content.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            setDrawerEnabled(true);
        }
    }

    /**
     * Close app by stopping all listeners and exiting activity
     */
    private void closeApp() {
        // The middleware and dseManager are stopped only if the DDC listener was registered.
        // The closing broadcast goes out before the session is cleared and the activity finishes.
        if (ddcListenerSet) {
            try {
                Logger.logSilent(this,
                        "Closing app!!!  ddc connection listener ok. calling disconnect on "
                                + "middleware...");
                middleware.stop();
                dseManager.disconnect();
                // Read by the next initialize, which then starts the middleware again.
                AppPreferences.getInstance(getApplicationContext()).putBoolean("PURGED_ON_EXIT", true);
            } catch (NullPointerException e) {
                e.printStackTrace();
                Logger.logException(this,
                        "NullPointerException when calling BTRMiddleware.disconnect()", e);
            }
        }
        Intent closingIntent = new Intent("eu.jalvirix.dailycompanion.APP_CLOSING_BROADCAST");
        LocalBroadcastManager.getInstance(this).sendBroadcast(closingIntent);
        BroadcastSender.clearSession();
        BroadcastSender.clearApplicationState(DailyApplication.getInstance());
        finish();
        ExitActivity.exit(this);
    }

    private void requestAudioFocusOnStart() {
        MediaPlayerImpl.getInstance(this).requestAudioFocus(false);
    }

    /**
     * Check whether the radio is connected
     *
     * @return true if connected of false otherwise
     */
    private boolean isBtrConnected() {
        // Before initialize has set the middleware, the radio counts as disconnected.
        return middleware != null && middleware.isRadioConnected();
    }

    private void initMultimedia() {
        /*
         * init multimedia part
         */
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.logSilent(MainActivity.this, "* initializing multimedia core logic *");
                RadioManager.getInstance(MainActivity.this);
                Logger.logSilent(MainActivity.this,
                        "* finished initializing multimedia core logic* ");
            }
        }).start();
    }

    // event based methods

    private void showHelp() {
        Logger.logSilent(this, "onHelpBtnPressed");
        // The drawer stays disabled while the overlay is up; the ON_HELP_LAYOUT_DISMISSED
        // broadcast re-enables it when the back stack is empty.
        setDrawerEnabled(false);
        HelpOverlay.show(this, contentView);
    }

    private void onHomeBtnPressed() {
        goHome(false);
    }

    private void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    private void openSettings() {
        Logger.logSilent(this, "onSettingsBtnPressed");
        // Calls openSection directly rather than through a broadcast, so the Debouncer check in
        // interactionReceiver does not apply. Page 0 of the settings tabs opens with only a back
        // button in the frame.
        openSection(TabbedSectionFragment.class.getCanonicalName(),
                TabbedSectionFragment.createArguments(0, SettingsPagerAdapter.class.getCanonicalName()),
                FrameType.ONLY_BACK);
    }

    private void openStoreForUpdate() {
        // Tries the store app first; when no activity handles that intent, the same listing opens
        // as a web page.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=com.example.fleetcompanion")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id=com.example.fleetcompanion")));
        }
    }

    private void registerDdcListener() {
        // Registers at most once per successful result. A failed attempt leaves the flag false, so
        // the next call from initialize or refreshConnection retries.
        if (middleware != null && !ddcListenerSet) {
            ddcListenerSet = middleware.registerListener(connectionListener)
                    == com.belvanor.radiosdk.ResultCode.SUCCEDED;
            Logger.logSilent(this, "DDC set connection listener SUCCEEDED ? " + ddcListenerSet);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logSilent("TAG", "onActivityResult Main Activity.");
        // Request code 88 returning RESULT_OK clears every section immediately, then resets the
        // frame to DEFAULT. Any other result goes to the base class.
        if (requestCode == 88 && resultCode == Activity.RESULT_OK) {
            goHome(true);
            setFrameType(FrameType.DEFAULT);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the drawer is not idle.
        if (!isDrawerIdle()) {
            return;
        }

        // Returning from the settings page opened for a DSE username: with no nickname set, the
        // login screen opens and back handling stops. Otherwise the flag is cleared, the
        // connection refreshed, and back handling continues below.
        if (waitingForDseUsername) {
            if (TextUtils.isEmpty(dseManager.getNickname())) {
                // no nickname set after login triggered from DSE, logout
                BroadcastSender.openLoginScreen(this);
                return;
            } else {
                waitingForDseUsername = false;
                refreshConnection();
            }
        }

        // Priority order: close the drawer, then hide the help overlay, then ask to exit when only
        // home is shown, and otherwise close the current section.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (HelpOverlay.isShowing()) {
            HelpOverlay.hide();
        } else if (fragmentManager.getBackStackEntryCount() == 0) {
            // The exit dialog uses code 1; onResultWithCode closes the app when it returns 801.
            GenericDialogFragment.newInstance(-899, 1, 0,
                    R.string.dialog_exit_msg, R.string.label_no, R.string.label_yes)
                    .show(getSupportFragmentManager(), "EXIT_DIALOG");
        } else {
            Fragment fragment = fragmentManager.findFragmentById(R.id.mainContainer);
            // Back is delegated to the base class only when the top fragment implements
            // PanelListener; for any other fragment this press does nothing.
            if (fragment instanceof PanelListener) {
                ((PanelListener) fragment).onSectionClosing();
                setMainTitle(null);
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        // Any back-stack change hides the help overlay.
        HelpOverlay.refresh(this, false);

        // show/hide back arrow and hamburger when no fragments in fragment manager
        int size = fragmentManager.getBackStackEntryCount();
        // A section's own background type wins unless it is UNDEFINED. Otherwise depth decides: 0
        // gives DEFAULT, 1 gives HOME_AND_SETTINGS, more gives COMPLETE. For example, settings
        // opened from home with an UNDEFINED type sits at depth 1 and gets HOME_AND_SETTINGS.
        FrameType type = null;
        Fragment fragment = fragmentManager.findFragmentById(R.id.mainContainer);
        if (fragment instanceof PermissionFragment) {
            PermissionFragment section = (PermissionFragment) fragment;
            if (section.getBackgroundType() != FrameType.UNDEFINED) {
                type = section.getBackgroundType();
            }
        }
        if (size == 0) {
            // On the home screen the BT icon is shown while the radio is not connected.
            setBtIconVisibility(!isBtrConnected(), false);

            if (type == null) {
                type = FrameType.DEFAULT;
            }
        } else if (type == null) {
            if (size == 1) {
                type = FrameType.HOME_AND_SETTINGS;
            } else if (size > 1) {
                type = FrameType.COMPLETE;
            }
        }
        setFrameType(type);

        // When no orientation is pending, the current one is kept. A landscape or sensor-landscape
        // request becomes sensor landscape and stays pending. Any other requested value resets to
        // unspecified and clears the pending value.
        if (requestedOrientation != ORIENTATION_NOT_SET) {
            switch (requestedOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    requestedOrientation = ORIENTATION_NOT_SET;
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logSilent(this, "MainActivity onCreate");
        setMenuListener(this);

        // Any saved bundle means the fragment manager restores its own fragments, so later steps
        // avoid adding them twice.
        restoringState = savedInstanceState != null;
        // When the session has no user, one built from fixed literal values is installed so later
        // calls find a non-null current user.
        if (AccountSession.getCurrentUser() == null) {
            AccountSession.setCurrentUser(AccountSession.createUser(
                    "Name",
                    "surname",
                    "email",
                    "phone",
                    "companyName",
                    "country",
                    "type",
                    "accessToken",
                    "pathToCurrentLUM",
                    0
            ));
        }

        // Must be assigned before initialize, which calls dseManager.connect().
        dseManager = DseManager.getInstance(this);

        PermissionUtil checker = PermissionUtil.INSTANCE;
        // Check if storage permission is granted, if not, ask it
        checker.requestPermissions(this, 12342, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Must exist before initialize, whose registerDdcListener hands it to the middleware.
        connectionListener = ConnectionListener.getInstance(this);
        // A restored activity skips multimedia setup.
        initialize(!restoringState);

        Logger.logSilent("CachedProp", "Calling START_LOAD_CachedPropertiesForCurrentVin from MainActivity");
        AccountSession.syncCachedValues();

        // Set by the previous instance's onDestroy when it was recreated for a locale change, so
        // cached texts and resources are rebuilt in the new language.
        if (localeChanged) {
            Logger.logSilent(this, "Locale changed, resetting cache strings to use new locale");
            localeChanged = false;
            dseManager.refreshTexts();
            BroadcastSender.reloadResources();
        }

        fragmentManager = getSupportFragmentManager();
        // HomeFragment is added without addToBackStack, so it stays under every section, and a
        // back-stack count of 0 means home is showing.
        if (!restoringState) {
            fragmentManager.beginTransaction().add(R.id.mainContainer, new HomeFragment(), "home")
                    .commit();
        }

        //UI elements
        contentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        UserProfile profile = AccountSession.getCurrentUser();
        // The profile model is logged only when the session is no longer valid.
        if (!BroadcastSender.isSessionValid(MainActivity.this) && profile != null) {
            Logger.logInfo("MainActivity", profile.getModel());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Checked only during configuration-change recreation. For example, a mask holding
        // CONFIG_LOCALE plus other bits gives a non-zero AND, so localeChanged becomes true.
        if (isChangingConfigurations()) {
            localeChanged = ((getChangingConfigurations() & ActivityInfo.CONFIG_LOCALE) != 0);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before the base class pauses, so a dialog arriving from now on is parked.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A help overlay still marked as showing is drawn again after the next layout pass, once
        // the views have sizes. The listener removes itself, so it fires once.
        if (HelpOverlay.isShowing()) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    showHelp();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        boolean isPermissionGranted;

        switch (requestCode) {

            // Request 12342 from onCreate. The loop acts on the first storage entry and then
            // stops.
            case 12342:
                for (int i = 0; i < permissions.length; i++) {

                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                            // On grant, the DSE connection and its listener are set up and the
                            // media store observer is registered.
                            dseManager.connect();
                            dseManager.registerConnectionListener();
                            ContentObserverManager.INSTANCE.registerObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                        } else {

                            PermissionUtil.INSTANCE.onPermissionDenied(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        break;
                    }
                }
                break;
            // Request 12343 comes from elsewhere; the result is broadcast to whoever asked, and on
            // grant the media observer is registered.
            case 12343:
                // handle the following permission: Manifest.permission.WRITE_EXTERNAL_STORAGE
                isPermissionGranted =
                        isPermissionGranted(permissions, grantResults,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // notify requesters for permission results
                sendPermissionBroadcast(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        isPermissionGranted);

                if (isPermissionGranted) {
                    ContentObserverManager.INSTANCE
                            .registerObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                }
                break;
            // Request 12344 comes from updateBackground. A refusal sets the refused flag, so
            // updateBackground stops asking until ConnectionListener clears it on the next
            // connection or disconnection.
            case 12344:
                isPermissionGranted =
                        isPermissionGranted(permissions, grantResults,
                                Manifest.permission.ACCESS_FINE_LOCATION);

                if (!isPermissionGranted) {
                    // Failed location permission
                    DailyApplication.setLocationPermissionRefused(true);
                    PermissionUtil.INSTANCE.onPermissionDenied(this,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                } else {
                    // Successful location permission
                    GpsManagerService.startTracking(this.getApplicationContext());
                }
                // notify requesters for permission results
                sendPermissionBroadcast(Manifest.permission.ACCESS_FINE_LOCATION, isPermissionGranted);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            // Request 11378 is not interpreted here; the raw permission and result arrays are
            // forwarded in a local broadcast.
            case 11378:
                Bundle bundle = new Bundle();
                bundle.putStringArray("PERMISSIONS_ARRAY", permissions);
                bundle.putIntArray("GRANT_RESULTS_ARRAY", grantResults);
                BroadcastSender.send(getBaseContext(), "LOCAL_BROADCAST_PERMISSIONS_CHECKER", bundle);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Set after every request code, including unknown ones.
        permissionsRequested = true;
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the flag saved in onSaveInstanceState, so the username check in onBackPressed
        // survives recreation.
        waitingForDseUsername = savedInstanceState.getBoolean("waitingForDseUsername", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        Logger.logSilent(this, "onResume");

        // The application is told first, then the background is refreshed from the live connection
        // state, because connection broadcasts are not received while stopped.
        DailyApplication.onMainResumed();

        // Update background in case BT state has changed since last resume
        boolean connectionStatus = isBtrConnected();
        updateBackground(connectionStatus);

        if (permissionsRequested) {
            permissionsRequested = false;
        }

        // Runs only while the user has no vehicles and the welcome has not been shown. It fires
        // when the vehicle list is empty or holds a single entry whose remote id equals a fixed
        // marker string, and marking the welcome as shown stops it from running again.
        if (!BroadcastSender.hasUserVehicles(this) && !DailyApplication.getWelcomeShown()) {
            List<Trip> vins = VehicleDatabase.getAllVinContainers();
            if (vins.isEmpty() || vins.size() == 1 && vins.get(0).getRemoteId()
                    .equals("___PLACE_HOLDER_VALUE_000000000000_VIN___f69c85e4-ef16-426a-ba74-257d44964066")) {
                DailyApplication.checkVehicleListEmpty(this);
                DailyApplication.markWelcomeShown();
            }
        }

        // The dialog parked while not resumed is shown now and forgotten.
        if (pendingDialog != null) {
            pendingDialog.show(getSupportFragmentManager(), pendingDialogTag);
            pendingDialog = null;
            pendingDialogTag = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Written before the base class saves, so the value is in the bundle passed back to
        // onRestoreInstanceState.
        outState.putBoolean("waitingForDseUsername", waitingForDseUsername);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The screen stays on while the activity is visible; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Added here and removed in onStop, so frame updates happen only while started.
        fragmentManager.addOnBackStackChangedListener(this);
        Logger.logSilent(this, "onStart  - calling setDDCConnectionListener");
        dseManager.registerConnectionListener();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);

        Logger.logSilent(this, "*** registering broadcast receivers");
        // Every receiver below is a local-broadcast receiver registered here and unregistered in
        // onStop, so broadcasts sent while stopped are not received.
        IntentFilter btrStatusFilter = new IntentFilter("BC_ON_BTR_CONNECTION_STATUS_CHANGE");
        btrStatusFilter.addAction("BC_ON_BTR_CONNECTION_STATUS_ERROR");
        manager.registerReceiver(btrStatusReceiver, btrStatusFilter);
        manager.registerReceiver(interactionReceiver,
                new IntentFilter(BroadcastSender.ACTION_OPEN_FRAGMENT));
        manager.registerReceiver(sectionReceiver,
                new IntentFilter(BroadcastSender.ACTION_OPEN_SECTION));
        manager.registerReceiver(storeUpdateReceiver,
                new IntentFilter("STORE_UPDATE_BROADCAST"));

        // register helper receiver for more events
        IntentFilter helpFilter = new IntentFilter("eu.jalvirix.dailycompanion.corelogic.dse.ERROR");
        helpFilter.addAction(TabbedSectionFragment.PAGE_SELECTED_ACTION);
        helpFilter.addAction("ON_HELP_LAYOUT_CHANGED");
        helpFilter.addAction("ON_HELP_LAYOUT_DISMISSED");
        helpFilter.addAction("ON_TOKEN_RENEWAL_FAIL_SHOW_LOGIN_ONLINE_AGAIN_DIALOG");
        helpFilter.addAction("BC_PCM_FOTA_UPDATE_NOTIFICATION");
        manager.registerReceiver(helpReceiver, helpFilter);

        requestAudioFocusOnStart();
    }

    @Override
    protected void onStop() {
        Logger.logSilent(this, "onStop");
        fragmentManager.removeOnBackStackChangedListener(this);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(btrStatusReceiver);
        manager.unregisterReceiver(helpReceiver);
        manager.unregisterReceiver(interactionReceiver);
        manager.unregisterReceiver(sectionReceiver);
        manager.unregisterReceiver(storeUpdateReceiver);

        // Skipped during configuration-change recreation, when the activity returns at once.
        if (!isChangingConfigurations()) {
            AccountSession.bindCachedValues();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Any caller asking for an unspecified orientation also drops the pending section request,
        // so onBackStackChanged does not apply it again.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            this.requestedOrientation = ORIENTATION_NOT_SET;
        }

        super.setRequestedOrientation(requestedOrientation);
    }

    private void updateBackground(boolean btCxnState) {
        // Disconnected stops GPS tracking. Connected starts it unless location was refused. When
        // requestPermissions returns true, tracking starts later from the 12344 result on grant.
        if (!btCxnState) {
            GpsManagerService.stopTracking(this.getApplicationContext());
        } else {
            if (!DailyApplication.isLocationPermissionRefused()) {
                // Request location ( Runtime Permission ) if it has not been granted
                if (!PermissionUtil.INSTANCE.requestPermissions(this,
                        12344, Manifest.permission.ACCESS_FINE_LOCATION)) {

                    GpsManagerService.startTracking(this.getApplicationContext());
                }
            }
        }
        Logger.logSilent(MainActivity.class.getName(),
                "MainActivity checkupBTConnection, connection status: " + btCxnState);
        // The frame update comes before the current section hears about the change.
        onBluetoothConnectionChanged(btCxnState);

        Fragment fragment = fragmentManager.findFragmentById(R.id.mainContainer);
        // Before HomeFragment is attached, no section is notified.
        if (fragment == null) {
            return;
        }
        if (fragment instanceof PermissionFragment) {
            (((PermissionFragment) fragment)).onVisibilityChanged(btCxnState);
        }
    }

    private void onBtrConnectionChanged(boolean btCxnState) {

        // After a connection change, an open help overlay is redrawn for the new layout.
        updateBackground(btCxnState);
        if (HelpOverlay.isShowing()) {
            setHelpLayoutVisible(true);
        }
    }

    private void showDialogFragment(String fullClassName, Bundle args, String tag) {
        try {
            // The class must extend BaseDialogFragment and have a no-argument constructor. Lookup
            // and instantiation errors are printed and no dialog is shown.
            BaseDialogFragment dialog =
                    (BaseDialogFragment) Class.forName(fullClassName).newInstance();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), tag);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Notify results for permission request
     *
     * @param permissionId permission identifier
     * @param successful   true is successful
     */
    private void sendPermissionBroadcast(String permissionId, boolean successful) {
        // Requesters listen for PERMISSION_BROADCAST and read the permission name and the granted
        // flag.
        Intent broadcastPermission = new Intent("PERMISSION_BROADCAST");
        broadcastPermission.putExtra("PERMISSION_RESULT", successful);
        broadcastPermission.putExtra("PERMISSION", permissionId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastPermission);
    }

    private boolean isPermissionGranted(String[] permissions, int[] grantResults,
                                        String permissionName) {
        // Uses the first matching entry. Empty arrays, as from a cancelled request, fall through
        // to false.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(permissionName)) {
                // Check Result for this permission
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        Logger.logSilent("onRequestPermissionsResult", "Permission not found");
        return false;
    }

    /**
     * adds the fragment with the corresponding generated tag based on the stack position
     *
     * @param fullFragmentPath full fragment path
     */
    private synchronized void openSection(String fullFragmentPath, Bundle args, FrameType type) {
        Logger.logSilent(this, "opening section: " + fullFragmentPath);
        // set titleViewRefId to use back button
        if (type == FrameType.ONLY_BACK && args != null) {
            args.putInt("titleViewRefId", R.id.imBtn_back);
        }
        // Each open with a bundle overwrites the pending orientation, and a missing key resets it
        // to ORIENTATION_NOT_SET.
        if (args != null) {
            this.requestedOrientation =
                    args.getInt("PARAM_ORIENTATION_REQUEST", ORIENTATION_NOT_SET);
        }
        try {
            // The tag is the depth before the push. Opening two sections from home tags them "0"
            // and "1", which is the scheme goHome uses. commit is asynchronous, so
            // onBackStackChanged sees the new fragment only afterward.
            final Fragment newFragment = (Fragment) Class.forName(fullFragmentPath).newInstance();
            newFragment.setArguments(args);
            fragmentManager.beginTransaction()
                    .replace(R.id.mainContainer, newFragment,
                            Integer.toString(fragmentManager.getBackStackEntryCount()))
                    .addToBackStack(null)
                    .commit();

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onMenuButton(int button) {
        // Button 1 acts as back, 2 shows help, 3 opens settings, 4 opens the drawer, and any other
        // value goes home. All but 1 and 2 clear the title first.
        switch (button) {
            case 1:
                onBackPressed();
                break;
            case 2:
                showHelp();
                break;
            case 3:
                setMainTitle(null);
                openSettings();
                break;
            case 4:
                setMainTitle(null);
                openDrawer();
                break;
            default:
                setMainTitle(null);
                onHomeBtnPressed();
                break;
        }
    }

    @Override
    public boolean onResultWithCode(DialogFragment dialog, int code, int resultCode,
                                    Bundle args) {
        // Returning true marks the result as handled and skips the base class; the cases that
        // break, and unknown codes, fall to super below.
        switch (code) {
            case 65:
                // With 801 the session is marked expired, the user logged out, back pressed and
                // loading shown; execution then falls into the -900 case, which dismisses the
                // dialog.
                if (resultCode == 801) {
                    AppPreferences.getInstance(this)
                            .putBoolean("IS_SESSION_EXPIRED", true);
                    logout();
                    onBackPressed();
                    showLoading();
                }
                // fall through
            case -900:
                // Store update dialogs are also built with -900, so their 801 result dismisses
                // them here too.
                if (resultCode == 801) {
                    dialog.dismiss();
                }
                return true;
            case 74:
                if (resultCode == 801) {
                    logout();
                    showLoading();
                }
                return true;
            case 2:
                // 800 opens the login screen. Any other result opens settings tab 0 on start page
                // 1 through BroadcastSender and sets the flag that onBackPressed checks on return.
                if (resultCode == 800) {
                    BroadcastSender.openLoginScreen(this);
                } else {
                    waitingForDseUsername = true;
                    BroadcastSender.openSection(this,
                            TabbedSectionFragment.class,
                            TabbedSectionFragment.createArgumentsWithStartPage(0,
                                    SettingsPagerAdapter.class.getCanonicalName(), 1),
                            FrameType.ONLY_BACK);
                }
                return true;
            case 1:
                // The exit confirmation from onBackPressed closes the app only on 801.
                if (resultCode == 801) {
                    closeApp();
                }
                return true;
            // With result 801 the store opens here.
            case 80:
                // The mandatory dialog is dismissed whatever the result, and the result still goes
                // to the base class.
                if (resultCode == 801) {
                    openStoreForUpdate();
                }
                dialog.dismiss();
                break;
            case 81:
                // For the optional update, 800 opens the store and 801 sets updateSuppressed; the
                // dialog is dismissed either way.
                if (resultCode == 800) {
                    openStoreForUpdate();
                } else if (resultCode == 801) {
                    DailyApplication.updateSuppressed = true;
                }
                dialog.dismiss();
                break;
            default:
                break;
        }
        return super.onResultWithCode(dialog, code, resultCode, args);
    }

    @Override
    public void onResult(DialogFragment fragmentDialog, int code, Bundle params) {
        // Code 2 opens the login screen; other codes are ignored.
        switch (code) {
            case 2:
                BroadcastSender.openLoginScreen(this);
                break;
        }
    }

    /**
     * Listener for radio connection callbacks
     */
    private static class ConnectionListener implements DDCConnectionListener {

        private static ConnectionListener instance;
        private Context appContext;
        /**
         * Limits the config-failed error broadcast to one per connection; reset on disconnection.
         */
        private boolean configFailed;
        /**
         * Counts the two version callbacks still expected. Each decrements it and onDisconnection
         * sets it back to 2, so the checks run only at 0.
         */
        private int pendingCallbacks = 2;

        private ConnectionListener(Context applicationContext) {
            // Only the application context is kept, so the singleton does not hold on to an
            // activity.
            this.appContext = applicationContext.getApplicationContext();
        }

        public static ConnectionListener getInstance(Context context) {
            // The unsynchronized check skips the lock once created; createInstance checks again
            // under the lock so two threads cannot both construct.
            if (ConnectionListener.instance == null) {
                ConnectionListener.instance = ConnectionListener.createInstance(context);
            }
            return ConnectionListener.instance;
        }

        private static synchronized ConnectionListener createInstance(Context context) {
            if (ConnectionListener.instance == null) {
                ConnectionListener.instance = new ConnectionListener(context);
            }
            return ConnectionListener.instance;
        }

        @Override
        public void onConnection() {
            Logger.logSilent(ConnectionListener.class.getName(),
                    "!**** NOTIFIED!!! received on connection event: onConnection()");
            // On connection the cached PCM version and FOTA state are reset before true is
            // broadcast and a quick VIN read is scheduled.
            if (appContext != null) {
                Intent connectedIntent = new Intent("BC_ON_BTR_CONNECTION_STATUS_CHANGE");
                connectedIntent.putExtra("BC_ON_BTR_CONNECTION_STATUS_VALUE", true);
                GlobalProperties.pcmVersion = "---";
                GlobalProperties.fotaState = -1.0;
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(connectedIntent);
                //  schedule quick vin read
                GlobalProperties.scheduleQuickVinRead();
            }

            // Clearing the refused flag lets updateBackground ask for location again on this
            // connection.
            DailyApplication.setLocationPermissionRefused(false);
        }

        @Override
        public void onDisconnection() {
            Logger.logSilent(ConnectionListener.class.getName(),
                    "!**** NOTIFIED!!! received on disconnection event:  onDisconnection()");
            // Resetting the counter and the failure flag makes the next connection wait for both
            // version callbacks and allows one new error broadcast.
            pendingCallbacks = 2;
            configFailed = false;
            GlobalProperties.reset();
            if (appContext != null) {
                Intent disconnectedIntent = new Intent("BC_ON_BTR_CONNECTION_STATUS_CHANGE");
                disconnectedIntent.putExtra("BC_ON_BTR_CONNECTION_STATUS_VALUE", false);
                LocalBroadcastManager.getInstance(appContext)
                        .sendBroadcast(disconnectedIntent);
                // start location service
                if (BroadcastSender.isLocationRequired()) {
                    // From API 26 on, a service started while the app may be in the background
                    // must be started as a foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        appContext.startForegroundService(new Intent(appContext,
                                LocationManagerService.class));
                    } else {
                        appContext.startService(new Intent(appContext,
                                LocationManagerService.class));
                    }
                }
                DailyApplication.setLocationPermissionRefused(false);
            }
        }

        @Override
        public void onFirmwareVersion(String firmwareVersion, int ubn) {
            // The UBN is normalized before being stored for comparisons, but the raw value is what
            // goes into preferences. For example, 361 is compared as 360 while "361" is saved.
            pendingCallbacks--;
            Logger.logSilent(ConnectionListener.class.getName(),
                    "!**** NOTIFIED!!! received onFirmwareVersion event:  fw Version: "
                            + firmwareVersion + " - RBT UBN: " + ubn);
            DailyApplication.pendingRequestCount = normalizeFirmwareVersion(ubn);
            notifyIfUpdateAvailable();
            AppPreferences.getInstance(appContext).putString("radioFirmware", String.valueOf(ubn));
        }

        @Override
        public void onJsonConfigVersionFailed() {
            Logger.logSilent(ConnectionListener.class.getName(),
                    "!**** NOTIFIED!!! received on Json ConfigVersionFailed event:  "
                            + "onJsonConfigVersionFailed()");
            if (appContext != null) {
                // Only the first failure per connection leads to a broadcast.
                if (!configFailed) {
                    configFailed = true;
                    // The comparison broadcast is tried first; this one goes out only when that
                    // was not sent. This intent carries no IS_RSDK_GREATER_THAN_FIRMWARE extra, so
                    // btrStatusReceiver reads that flag as false for it.
                    if (notifyFirmwareComparison() != 1) {
                        Intent versionFailed = new Intent("BC_ON_BTR_CONNECTION_STATUS_ERROR");
                        versionFailed.putExtra("BTRConnectionMsg", "Json config version failed");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(versionFailed);
                    }
                }
            }
        }

        @Override
        public void onSoftwareAboutInfo(String name, String vendor, int swVersion, String version) {
            // Counts as the second version callback. Together with onFirmwareVersion this enables
            // the checks, whichever arrives last.
            pendingCallbacks--;
            Logger.logSilent(ConnectionListener.class.getName(),
                    "!**** NOTIFIED!!! received onSoftwareAboutInfo event: "
                            + " rsdk Version: " + version
                            + "- sw version: " + swVersion);
            DailyApplication.pendingSyncCount = swVersion;
            DailyApplication.emptyValueMarker = version;
            notifyIfUpdateAvailable();
        }

        private synchronized int notifyIfUpdateAvailable() {
            int latestRadioUbn;
            try {
                // The latest config name is parsed by dropping the "config_" prefix; "config_370"
                // gives 370. An unparsable name returns -1 before the pending check, so no
                // callback broadcast goes out.
                latestRadioUbn = Integer.parseInt(com.belvanor.radiosdk.RadioConfigs.getLatestConfig().replace("config_", ""));
            } catch (Exception e) {
                return -1;
            }
            // Returns -1 while a version callback is still outstanding; the later callback calls
            // this again.
            if (pendingCallbacks != 0) {
                return -1;
            }
            LocalBroadcastManager.getInstance(appContext)
                    .sendBroadcast(new Intent("BC_ON_BTR_VERSION_CALLBACK_RECEIVED"));

            GlobalProperties.registerPcmPresenceListener();
            AppPreferences prefs = AppPreferences.getInstance(appContext);
            // When a check date is stored, it is moved one month ahead. If a newer config exists
            // and today is not past that date, -1 is returned. For example, latest 370 and
            // firmware 364, checked ten days ago: not yet past, so -1. A stored 0 means no date
            // and always gives 1.
            if (prefs.getLong("CHECKED_UPDATE_DATE", 0L) != 0L) {
                Calendar checkedUpdate = Calendar.getInstance();
                checkedUpdate.setTimeInMillis(prefs.getLong("CHECKED_UPDATE_DATE", 0L));
                checkedUpdate.add(Calendar.MONTH, 1);
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(System.currentTimeMillis());
                if (latestRadioUbn > DailyApplication.pendingRequestCount && !isAfterOneMonth(now, checkedUpdate)) {
                    return -1;
                }
            }
            return 1;
        }

        private synchronized int notifyFirmwareComparison() {
            // Also returns -1 while either version callback is outstanding;
            // onJsonConfigVersionFailed then sends its own error broadcast.
            if (pendingCallbacks != 0) {
                return -1;
            }
            AppPreferences prefs = AppPreferences.getInstance(appContext);
            if (prefs.getLong("CHECKED_UPDATE_DATE", 0L) != 0L) {
                Calendar checkedUpdate = Calendar.getInstance();
                checkedUpdate.setTimeInMillis(prefs.getLong("CHECKED_UPDATE_DATE", 0L));
                checkedUpdate.add(Calendar.MONTH, 1);
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(System.currentTimeMillis());
                // Within a month of the last check, a software version above the firmware number
                // suppresses the broadcast, for example software 366 against firmware 364.
                if (DailyApplication.pendingSyncCount > DailyApplication.pendingRequestCount
                        && !isAfterOneMonth(now, checkedUpdate)) {
                    return -1;
                }
            }
            // Equal values count as greater: software 364 against firmware 365, normalized to 364,
            // gives true.
            boolean isRsdkGreaterThanFirmware =
                    DailyApplication.pendingSyncCount >= DailyApplication.pendingRequestCount;
            if (appContext != null) {
                Intent connectionError = new Intent("BC_ON_BTR_CONNECTION_STATUS_ERROR");
                connectionError.putExtra(
                        "BTRConnectionMsg",
                        "isRsdkGreaterThanFirmware: " + String.valueOf(isRsdkGreaterThanFirmware)
                );
                connectionError.putExtra(
                        "IS_RSDK_GREATER_THAN_FIRMWARE", isRsdkGreaterThanFirmware);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(connectionError);
            }
            return 1;
        }

        /**
         * Compares only year, month and day, ignoring time of day, and needs a strictly later day.
         * If checkedUpdate plus one month falls on day 15, then now on day 15 gives false and day
         * 16 gives true.
         */
        private boolean isAfterOneMonth(Calendar now, Calendar checkedUpdate) {
            int year2 = now.get(Calendar.YEAR);
            int month2 = now.get(Calendar.MONTH);
            int day2 = now.get(Calendar.DAY_OF_MONTH);

            int year1 = checkedUpdate.get(Calendar.YEAR);
            int month1 = checkedUpdate.get(Calendar.MONTH);
            int day1 = checkedUpdate.get(Calendar.DAY_OF_MONTH);

            if (year2 > year1) return true;
            else if (year2 < year1) return false;

            if (month2 > month1) return true;
            else if (month2 < month1) return false;

            if (day2 > day1) return true;
            return false;
        }

        private int normalizeFirmwareVersion(int rbtFwVersion) {
            int versionForRequest;
            // Two UBNs map to the number just below them (361 to 360, 365 to 364); 357 and all
            // others pass through unchanged.
            switch (rbtFwVersion) {
                case 361:
                    versionForRequest = 360;
                    break;
                case 365:
                    versionForRequest = 364;
                    break;
                case 357:
                    versionForRequest = 357;
                    break;
                default:
                    versionForRequest = rbtFwVersion;
                    break;
            }
            return versionForRequest;
        }
    }
}
