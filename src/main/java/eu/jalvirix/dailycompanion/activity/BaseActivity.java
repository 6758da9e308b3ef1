/*
 * Hosts the screen frame shared by the app's activities. The frame has a background image, a
 * loading overlay, a left navigation drawer and a top bar with menu, back, home, help, settings
 * and bluetooth-status buttons. setFrameType decides which top-bar buttons show and whether the
 * drawer may open. The chosen type and the forced state of the bluetooth icon survive recreation
 * through the saved-instance bundle. Top-bar clicks become numeric events for the listener set
 * with setMenuListener, and drawer items open sections through BroadcastSender. The background is
 * loaded by an ImageCheckTask, cached, and dropped when the user leaves the app.
 */
package eu.jalvirix.dailycompanion.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import app.drive.data.BadgeInfo;
import app.help2.ProgressListener;
import app.help2.SelectionListener;
import app.log.Logger;
import app.storage.BroadcastSender;
import app.storage.Debouncer;
import app.storage.ImageCheckTask;
import app.storage.ImageUtils;
import app.storage.ObservableBus;

import com.google.android.material.navigation.NavigationView;
import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;
import eu.jalvirix.dailycompanion.sections.support.AboutFragment;
import eu.jalvirix.dailycompanion.sections.support.ContactsFragment;
import eu.jalvirix.dailycompanion.widget.LoadingView;

import java.util.Observable;
import java.util.Observer;

/**
 * Registers itself as an ObservableBus observer in onCreate and unregisters in onDestroy.
 */
public class BaseActivity extends ElementalActivity implements View.OnClickListener,
        SelectionListener, ImageCheckTask.ResultListener, Observer {

    private final String logTag = BaseActivity.class.getSimpleName();

    /**
     * Each value maps to one fixed set of visible top-bar buttons in setFrameType. UNDEFINED has
     * no branch of its own there and is handled like DEFAULT.
     */
    public enum FrameType {
        // back, home, help and settings visible, menu not
        COMPLETE,

        // menu, help and settings visible, all other not
        DEFAULT,

        // home, help and settings visible, all other buttons not
        HOME_AND_SETTINGS,

        // only back and help visible, all other buttons not
        ONLY_BACK,

        // only home, all other buttons not
        ONLY_HOME,

        // only home and back, all other buttons not
        HOME_AND_BACK,

        // like COMPLETE, but without home button
        NO_HOME,

        UNDEFINED
    }

    /**
     * Last type passed to setFrameType; onSaveInstanceState stores it so recreation can reapply
     * it.
     */
    private FrameType frameType = FrameType.DEFAULT;

    private ImageView backgroundView;
    /**
     * Bitmap from the last successful image check. updateBackground reuses it only while it is not
     * recycled, so a recycled bitmap leads to a fresh load instead.
     */
    private Bitmap cachedBackground;
    /**
     * Whether the background should be showing. onToggle compares against it so only real changes
     * trigger work, and onUserLeaveHint resets it to false.
     */
    private volatile boolean backgroundShown;

    private LoadingView loadingView;
    private DrawerLayout drawerLayout;
    /**
     * True while the drawer is dragging or settling, false once idle; isDrawerIdle returns its
     * negation.
     */
    private boolean drawerDragging;

    private View menuButton;
    private View backButton;
    private View homeButton;
    private View helpButton;
    private View settingsButton;

    private View disconnectedButton;
    /**
     * When the forced flag is true, bluetooth connection events no longer change the disconnected
     * icon. The status field keeps the forced visibility so it can be saved and restored.
     */
    private boolean btIconVisibilityForced;
    private boolean btIconVisibilityForcedStatus;

    /**
     * Receives the numeric top-bar events from onClick; no event is sent while it is null.
     */
    private ProgressListener menuListener;

    private NavigationView navigationView;

    private DseManager dseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, otherwise every view field
        // would be null and the listener setup would fail.
        setContentView(R.layout.activity_base);

        // first the background image
        backgroundView = findViewById(R.id.backgroundView);

        // then the loading view
        loadingView = findViewById(R.id.loadingView);

        // then drawer related stuff
        drawerLayout = findViewById(R.id.drawer_layout);

        // Used only by logout, to check whether a trip is started and to reset it.
        dseManager = DseManager.getInstance(getApplicationContext());

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {}

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {}

            @Override
            public void onDrawerStateChanged(int newState) {

                // Dragging and settling both count as moving, so isDrawerIdle reports false until
                // the drawer comes fully to rest.
                switch (newState) {
                    case DrawerLayout.STATE_DRAGGING:
                    case DrawerLayout.STATE_SETTLING:
                        // the drawer is being dragged or is settling:
                        // mark the state
                        drawerDragging = true;
                        return;
                    case DrawerLayout.STATE_IDLE:
                        // mark the state as idle
                        drawerDragging = false;
                }
            }
        });

        // register buttons with the top bar
        menuButton = findViewById(R.id.imBtn_menu);
        backButton = findViewById(R.id.imBtn_back);
        disconnectedButton = findViewById(R.id.imBtn_btDisconnected);
        homeButton = findViewById(R.id.imBtn_home);
        helpButton = findViewById(R.id.imBtn_help);
        settingsButton = findViewById(R.id.imBtn_settings);
        navigationView = findViewById(R.id.navigation_view);

        // The disconnected button gets no click listener here, so taps on it do not reach onClick
        // from this setup.
        menuButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        // Paired with deleteObserver in onDestroy.
        ObservableBus.INSTANCE.addObserver(this);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                Class<?> contentClass = null;
                Bundle bundle = null;

                // Each branch unchecks its own menu item by position, so no entry stays
                // highlighted; the positions assume contacts, tutorial and about come first in
                // that order. Contacts also forces the bluetooth icon hidden. The tutorial entry
                // shows a dialog and closes the left drawer without opening a section.
                switch (item.getItemId()) {
                    case R.id.nav_item_iveco_contacts:
                        navigationView.getMenu().getItem(0).setChecked(false);
                        setBtIconVisibility(false, true);
                        contentClass = ContactsFragment.class;
                        break;
                    case R.id.nav_item_tutorial:
                        navigationView.getMenu().getItem(1).setChecked(false);
                        DialogFragment tutDialogFragment = BroadcastSender.createTutorialDialog(false, false);
                        tutDialogFragment.show(getSupportFragmentManager(), "tutorial");
                        drawerLayout.closeDrawer(Gravity.LEFT);
                        break;
                    case R.id.nav_item_about:
                        navigationView.getMenu().getItem(2).setChecked(false);
                        contentClass = AboutFragment.class;
                    break;
                }

                // Only contacts and about set a class. Sections open with the ONLY_HOME frame and
                // a null bundle, since bundle is never assigned.
                if (contentClass != null){
                    BroadcastSender.openSection(getApplicationContext(), contentClass, bundle, FrameType.ONLY_HOME);
                }

                // Reports the selection as handled for every item, including ids not matched
                // above.
                return true;
            }
        });

        // Must run after the buttons are looked up above, since it sets tags on those fields.
        initButtonTags();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ObservableBus.INSTANCE.deleteObserver(this);

    }

    @Override
    protected void onUserLeaveHint() {
        // The superclass call also marks startup complete in DailyApplication.
        super.onUserLeaveHint();
        Logger.logDebug(this, "on user leave hint -> releasing custom bg resources");
        // Clearing the view, releasing the shared background and resetting backgroundShown means
        // the next onToggle(true) passes its change check and loads the image again.
        backgroundView.setImageDrawable(null);
        ImageUtils.releaseBackground();
        backgroundShown = false;
    }

    /**
     * Storing the global state of the activity, saving the frame type
     * and the bluetooth icon status
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Written before the superclass call; onRestoreInstanceState reads back the same three
        // keys.
        outState.putSerializable("FrameType", frameType);
        outState.putBoolean("btIconVisibilityForced", btIconVisibilityForced);
        outState.putBoolean("btIconVisibilityForcedStatus", btIconVisibilityForcedStatus);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restoring the global state of the activity, applying also
     * the frame type and the bluetooth icon status
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // getSerializable yields null when the key is absent, so such a bundle falls back to
        // DEFAULT. setFrameType then reapplies button visibility and the drawer lock to the
        // recreated views.
        frameType = (FrameType) savedInstanceState.getSerializable("FrameType");
        if (frameType == null) {
            frameType = FrameType.DEFAULT;
        }
        setFrameType(frameType);

        btIconVisibilityForced = savedInstanceState.getBoolean("btIconVisibilityForced", false);
        btIconVisibilityForcedStatus = savedInstanceState.getBoolean("btIconVisibilityForcedStatus", false);

        // Reapplies the saved status and forced flag; with the defaults false and false, the icon
        // is hidden and follows bluetooth events again.
        setBtIconVisibility(btIconVisibilityForcedStatus, btIconVisibilityForced);
    }

    private void initButtonTags() {

        // init menuButton
        BadgeInfo info = new BadgeInfo(
                R.string.help_lbl_main_menu_btn, 0, false, 6);
        menuButton.setTag(info);

        // init back button
        info = new BadgeInfo(
                R.string.help_lbl_back_btn, 0, false, 4);
        backButton.setTag(info);

        // init home button
        info = new BadgeInfo(
                R.string.help_lbl_home_btn, 0, false, 6);
        homeButton.setTag(info);

        // init help button
        info = new BadgeInfo(
                R.string.help_lbl_help_btn, 0, true, 3);
        helpButton.setTag(info);

        // init settings button
        info = new BadgeInfo(
                R.string.help_lbl_settings_btn, 0, false, 1);
        settingsButton.setTag(info);

        // init disconnect button
        info = new BadgeInfo(
                R.string.help_lbl_com_error,
                R.string.help_lbl_com_error_desc, true,2);
        disconnectedButton.setTag(info);
    }

    @Override
    public void update(Observable o, Object arg) {

    }

    private void updateBackground(boolean loginShown) {

        // When shown, a cached bitmap that is not recycled is applied directly. Otherwise an
        // ImageCheckTask with request id 1 reports to onResult, which caches the bitmap and calls
        // back here.
        if (loginShown) {

            if (cachedBackground != null
                    && !cachedBackground.isRecycled()) {
                backgroundView.setImageBitmap(cachedBackground);
                return;
            }
            ImageCheckTask task = new ImageCheckTask(
                    this, 1, this,
                    ImageUtils.getDefaultImageLocation(this));
            task.execute();
        } else {
            // Hiding only clears the view; cachedBackground is kept for the next show.
            backgroundView.setImageDrawable(null);
        }
    }

    @Override
    public void onViewSelected(View previous, boolean emphasize) {

        // Does nothing when no view is given, for example when setMainTitle found no title view
        // and returned null.
        if (previous != null
                && backButton != null) {

            ViewTreeObserver vto = backButton.getViewTreeObserver();
            // Sizes are only known after layout, so the work waits for a global layout pass.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Passes where the back button still has zero height are skipped. The listener
                    // is removed on the first pass with a real height, so the sizing runs once per
                    // call.
                    if (backButton.getHeight() > 0) {

                        backButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // The target height is the back button's full vertical footprint. For
                        // example, a height of 48 plus top and bottom margins of 8 each gives 64.
                        int height = backButton.getHeight()
                                + ((ViewGroup.MarginLayoutParams) backButton.getLayoutParams()).bottomMargin
                                + ((ViewGroup.MarginLayoutParams) backButton.getLayoutParams()).topMargin;

                        if (emphasize) {
                            // Width is three quarters of the screen width, e.g. 810 on a screen
                            // 1080 wide, with the bar height computed above.
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    (int) ((BroadcastSender.getScreenSize(getApplicationContext())).x * 0.75),
                                    height);

                            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            // in the top bar the title fills the room between the back and
                            // home buttons (the 75% would run under them)
                            lp.addRule(RelativeLayout.RIGHT_OF, R.id.imBtn_back);
                            lp.addRule(RelativeLayout.LEFT_OF, R.id.imBtn_home);
                            previous.setLayoutParams(lp);
                            // If the view is not a TextView the cast throws, and the view is
                            // hidden instead of shown.
                            try {
                                ((TextView) previous)
                                        .setEllipsize(android.text.TextUtils.TruncateAt.END);
                                ((TextView) previous).setMaxLines(2);
                                previous.setVisibility(View.VISIBLE);
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                                previous.setVisibility(View.GONE);
                            }
                        } else {
                            // Without emphasis, the view keeps its layout params and only gets at
                            // least the bar height as its minimum.
                            previous.setMinimumHeight(height);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onTextChanged(String title) {
        // Sets the title text, then sizes the title view with emphasis. A null return from
        // setMainTitle makes onViewSelected do nothing.
        onViewSelected(setMainTitle(title), true);
    }

    /**
     * setFrameType also sets the lock mode, so a later setFrameType call overrides what is set
     * here.
     */
    protected void setDrawerEnabled(boolean enabled) {

        int mode = enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawerLayout.setDrawerLockMode(mode);
    }

    protected void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    protected boolean isDrawerIdle() {
        return !drawerDragging;
    }

    protected void onBluetoothConnectionChanged(boolean visible) {

        // While the icon is forced, connection events are ignored. Otherwise the icon is shown
        // when the argument is false and hidden when it is true.
        if (!btIconVisibilityForced) {
            setBtIconVisibility(!visible, false);
        }

        if (!visible) {
            Logger.logSilent(logTag, "Bluethoot Connection: OFF");
        }

    }

    public void setFrameType(@NonNull FrameType type) {

        // remember for later
        frameType = type;

        // DEFAULT, and any type without its own branch such as UNDEFINED, is the only case that
        // shows the menu button and unlocks the drawer. Every other type keeps the drawer locked
        // closed.
        switch (type) {
            case NO_HOME:
                menuButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                homeButton.setVisibility(View.INVISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;

            case COMPLETE:
                menuButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                homeButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;

            case HOME_AND_SETTINGS:
                menuButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                homeButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;

            case ONLY_BACK:
                menuButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                homeButton.setVisibility(View.INVISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.INVISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;

            case ONLY_HOME:
                menuButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                homeButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.INVISIBLE);
                settingsButton.setVisibility(View.INVISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;

            case HOME_AND_BACK:
                menuButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                homeButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.INVISIBLE);
                settingsButton.setVisibility(View.INVISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;

            case DEFAULT:
            default:
                homeButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                break;
        }
    }

    /**
     * Returns the title view, or null when the current layout has no main_title. A null title is
     * shown as empty text.
     */
    @Nullable
    protected TextView setMainTitle(@Nullable String title) {

        TextView tv = findViewById(R.id.main_title);

        if (tv != null) {
            tv.setText((title == null) ? "" : title);
        }

        return tv;
    }

    @Override
    public void onHideProgress() {
        hideLoading();
    }

    @Override
    public void onShowProgress() {
        showLoading();
    }

    @Override
    public void onClick(View view) {

        // Clicks only proceed when Debouncer.isReady() is true and a listener is set. Back, help,
        // settings and menu map to codes 1, 2, 3 and 4. Home and any other view keep code 0 and
        // also hide the loading view. Every accepted click is forwarded, including code 0.
        if (Debouncer.isReady() && menuListener != null) {

            int eventType = 0;
            switch (view.getId()) {
                case R.id.imBtn_menu:
                    eventType = 4;
                    break;
                case R.id.imBtn_help:
                    eventType = 2;
                    break;
                case R.id.imBtn_settings:
                    eventType = 3;
                    break;
                case R.id.imBtn_back:
                    eventType = 1;
                    break;
                default:
                    // home or any other view: hide the loading view
                    onHideProgress();
                    break;
            }

            menuListener.onMenuButton(eventType);
        }
    }

    @Override
    public void onToggle(boolean shown) {

        // Acts only when the requested state differs from the current one, so repeated calls with
        // the same value start no new image check.
        if (backgroundShown != shown) {

            backgroundShown = shown;
            updateBackground(shown);
        }
    }

    @Override
    public void onResult(int requestId, boolean result) {

        // Only a successful result for request id 1, the id updateBackground uses, is handled. The
        // bitmap is applied using the current backgroundShown, so the view is cleared if the
        // background was hidden while loading.
        if (requestId == 1 && result) {

            cachedBackground = ImageUtils.getBackgroundBitmap();
            updateBackground(backgroundShown);
        }
    }

    protected void logout() {

        // The offline state is read before logoutStarting is set and before the trip is touched.
        boolean offline
                = BroadcastSender.isOffline(getApplicationContext());

        BroadcastSender.logoutStarting = true;
        // resetTrip is only called when a trip is started, and a successful reset posts logout.
        // Otherwise an offline device posts the last-send-all event, and an online one posts
        // logout.
        if (dseManager.isTripStarted() && dseManager.resetTrip()) {
            Logger.logSilent("LOGOUT", "DSE reset OK");
            ObservableBus.INSTANCE.postLogout();
        } else if (offline) {
            Logger.logSilent("LOGOUT", "DSE reset FAILS");
            ObservableBus.INSTANCE.postLastSendAll();
        } else {
            ObservableBus.INSTANCE.postLogout();
        }
    }

    /**
     * Sets / shows the bluetooth icon within the top bar.
     *
     * @param visibility True: visible / False: not
     * @param force      True: visibility is forced / False: is now sensible to
     *                   bluetooth connections events
     */
    protected void setBtIconVisibility(boolean visibility,
                                       boolean force) {

        // The forced flag is stored on every call, but the forced status only when forcing, so a
        // non-forced call leaves the last forced status in place.
        btIconVisibilityForced = force;

        // if forcing, save the status asked
        if (force) {
            btIconVisibilityForcedStatus = visibility;
            disconnectedButton.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        } else {
            // otherwise use the current bluetooth
            // connection status to update the icon
            disconnectedButton.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setMenuListener(ProgressListener listener) {
        this.menuListener = listener;
    }

    @Override
    public void onBackPressed() {
        // Hides the loading view before the default back handling runs.
        onHideProgress();
        super.onBackPressed();
    }
}
