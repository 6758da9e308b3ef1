/*
 * Runs a three-page dashboard where each page holds two widget containers, giving six slots
 * addressed as page * CONTAINERS_PER_PAGE + container. Each slot's PropertyValue holds up to two
 * property ids, one per position, and is saved as a JSON string under dashboardWidgetKey plus the
 * slot index. onCreate allocates the containers and layouts arrays, and onCreateView loads the
 * saved layouts before handing both arrays to the pager adapter. The adapter fills containers as
 * each page is built and reinstalls the saved widgets. Tapping a slot opens ExtDashListDialog for
 * the visible page, and onSignalSelected then shows and saves the widget, while onWidgetRemoved
 * clears that position. The three top buttons follow the pager, and the current page is stored
 * under dashboardLayoutTypeKey and reopened on first creation.
 */
package eu.jalvirix.dailycompanion.sections.vehicle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.AppConstants;
import app.drive.data.BadgeInfo;
import app.drive.data.DseConstants;
import app.drive.data.PropertyValue;
import app.help.HelpOverlay;
import app.log.AppPreferences;
import app.log.Logger;
import app.model.AccountSession;
import app.storage.Debouncer;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.widget.ExtDashContainerView;
import eu.jalvirix.dailycompanion.widget.ExtDashboardWidget;

/**
 * Extended dashboard: three pages with two widget containers each. The widgets of every
 * container are persisted in the preferences and restored when the page is created.
 */
public class ExtDashboardFragment extends PermissionFragment 
implements View.OnClickListener, ViewPager.OnPageChangeListener, ExtDashContainerView.Listener, ExtDashListDialog.ExtDashListListener
{
    /**
     * Builds three pages of two containers each. Every container is stored in the shared array at
     * page * CONTAINERS_PER_PAGE + container, then its saved widgets are reinstalled.
     */
    private static class ExtDashPagerAdapter 
    extends PagerAdapter
    {
        private LayoutInflater inflater;
        private ExtDashContainerView.Listener listener;
        private ExtDashboardFragment owner;
        /**
         * The same arrays the fragment owns, shared by reference: instantiateItem writes the
         * container views in, and restoreWidgets reads the fragment's loaded layouts.
         */
        private ExtDashContainerView containers[];
        private PropertyValue[] layouts;
        
        public ExtDashPagerAdapter(Context context, ExtDashboardFragment owner, ExtDashContainerView.Listener listener, ExtDashContainerView[] containers, PropertyValue[] layouts)
        {
            inflater = LayoutInflater.from(context);
            this.owner = owner;
            this.listener = listener;
            this.containers = containers;
            this.layouts = layouts;
        }
        
        /**
         * propertyId1 goes to position 0 and propertyId2 to position 1, with -1 marking an empty
         * position; for example page 1, container 1 reads layouts[3].
         */
        private void restoreWidgets(int pageIndex, int containerIndex)
        {
            int layoutIndex = pageIndex * CONTAINERS_PER_PAGE + containerIndex;
            PropertyValue layout = layouts[layoutIndex];
            
            // A null layout means the slot was never saved, so the container starts empty.
            if (layout != null) {
                // Reinstall widgets
                if (layout.propertyId1 != -1)
                    owner.addWidget(layout.propertyId1, pageIndex, containerIndex, 0);
                if (layout.propertyId2 != -1)
                    owner.addWidget(layout.propertyId2, pageIndex, containerIndex, 1);
            }
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Only the view is detached; its entry in containers stays until the page is built
            // again.
            container.removeView((View)object);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            ExtDashContainerView c;
            View view = inflater.inflate(R.layout.ext_dash_page, container, false);
            
            // default shares page 0's branch, so any position outside 0 to 2 rebuilds the first
            // page.
            switch (position)
            {
                case 0:
                default:
                    // 1st page
                    c = containers[0] = (ExtDashContainerView)view.findViewById(R.id.extContainer1);
                    c.setOnExtDashboardListener(listener);
                    c.setHelpDescriptor(new BadgeInfo(R.string.help_extended_dash_add, 0, false, 5));
                    restoreWidgets(0, 0);

                    c = containers[1] = (ExtDashContainerView)view.findViewById(R.id.extContainer2);
                    c.setOnExtDashboardListener(listener);
                    c.setHelpDescriptor(new BadgeInfo(R.string.help_extended_dash_add, 0, false, 5));
                    restoreWidgets(0, 1);
                    break;
                
                case 1:
                    // 2nd page
                    c = containers[2] = (ExtDashContainerView)view.findViewById(R.id.extContainer1);
                    c.setOnExtDashboardListener(listener);
                    restoreWidgets(1, 0);

                    c = containers[3] = (ExtDashContainerView)view.findViewById(R.id.extContainer2);
                    c.setOnExtDashboardListener(listener);
                    // Set before restoreWidgets, which creates widgets based on the container's
                    // getLayoutType.
                    c.setInitLayoutType(ExtDashContainerView.LayoutType.DOUBLE_ITEM_LAYOUT);
                    c.setHelpDescriptor(new BadgeInfo(R.string.help_extended_dash_add, 0, false, 5));
                    restoreWidgets(1, 1);
                    break;
                
                case 2:
                    // 3rd page
                    c = containers[4] = (ExtDashContainerView)view.findViewById(R.id.extContainer1);
                    c.setOnExtDashboardListener(listener);
                    c.setInitLayoutType(ExtDashContainerView.LayoutType.DOUBLE_ITEM_LAYOUT);
                    c.setHelpDescriptor(new BadgeInfo(R.string.help_extended_dash_add, 0, false, 5));
                    restoreWidgets(2, 0);

                    c = containers[5] = (ExtDashContainerView)view.findViewById(R.id.extContainer2);
                    c.setOnExtDashboardListener(listener);
                    c.setInitLayoutType(ExtDashContainerView.LayoutType.DOUBLE_ITEM_LAYOUT);
                    c.setHelpDescriptor(new BadgeInfo(R.string.help_extended_dash_add, 0, false, 5));
                    restoreWidgets(2, 1);
                    break;
            }
            
            // Index 0 puts the page view first among the pager's children.
            container.addView(view, 0);
            
            // Marks the page view with its position for the help overlay.
            HelpOverlay.tagPageNumber(view, position);
            
            return view;
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
        
        @Override
        public int getCount()
        {
            // Fixed at three pages, matching the six-slot arrays made in onCreate.
            return 3;
        }
        
    }
    
    private static final int CONTAINERS_PER_PAGE = 2;

    private AppPreferences prefs;
    private ExtDashContainerView[] containers;
    
    private View layout2Button;
    private View layout3Button;
    private View layout4Button;
    private ViewPager pager;
    private PropertyValue[] layouts;
    
    /**
     * Starts as the first button in onCreateView; selectTab needs it set before the first page
     * change.
     */
    private View selectedButton;
    
    /**
     * The previous button is cleared before the new one is set; out-of-range values highlight the
     * first button, but the raw value is still stored.
     */
    private void selectTab(int s)
    {
        selectedButton.setSelected(false);
        
        switch (s)
        {
            case 0:
            default:
                selectedButton = layout2Button;
                break;
                
            case 1:
                selectedButton = layout3Button;
                break;
            
            case 2:
                selectedButton = layout4Button;
                break;
        }
        
        // Read back in onViewCreated so the dashboard reopens on the last page shown.
        prefs.putInt(AppConstants.dashboardLayoutTypeKey, s);
        selectedButton.setSelected(true);
    }
    
    private void selectPage(int p)
    {
        pager.setCurrentItem(p);
    }

    /**
     * A slot with no saved string becomes null, which restoreWidgets treats as empty.
     */
    private void loadLayouts()
    {
        String key;
        
        for (int i = 0; i < layouts.length; i++) {
            key = AppConstants.dashboardWidgetKey + Integer.toString(i);
            String token = prefs.getString(key, null);
            
            if (token != null)
                layouts[i] = new PropertyValue(token);
            else
                layouts[i] = null;
        }
    }
    
    /**
     * A null layout removes the key instead of storing it; apply writes to storage in the
     * background.
     */
    private void persistLayout(PropertyValue layout, int index)
    {
        SharedPreferences.Editor editor = prefs.edit();
        String key = AppConstants.dashboardWidgetKey + Integer.toString(index);
        
        if (layout != null)
            editor.putString(key, layout.toJsonString());
        else
            editor.remove(key);
        
        editor.apply();
    }
    
    /**
     * Creates the slot's PropertyValue on first use, records the id at the given position and
     * persists the whole slot, so the other position keeps its id.
     */
    private void saveWidgetSlot(int propertyId, int pageIndex, int containerIndex, int initPosition)
    {
        int layoutIndex = pageIndex * CONTAINERS_PER_PAGE + containerIndex;
        PropertyValue layout = layouts[layoutIndex];
        
        if (layout == null) {
            layout = new PropertyValue();
            layouts[layoutIndex] = layout;
        }
        
        layout.setProperty(propertyId, initPosition);
        persistLayout(layout, layoutIndex);
    }

    /**
     * Only builds and shows the widget without persisting; callers that need the choice kept call
     * saveWidgetSlot themselves.
     */
    private void addWidget(int propertyId, int page, int container, int initPosition)
    {
        ExtDashContainerView extDashView = containers[page * CONTAINERS_PER_PAGE + container];
        DseConstants factory = new DseConstants(propertyId, getActivity());
        
        Logger.logSilent("MYEXTDASH", "Added widget with prop name " + factory.getPropertyName());
        
        // Widgets in a single-item container get type 1 and those in any other layout get type 0.
        int layoutType = (extDashView.getLayoutType() == ExtDashContainerView.LayoutType.SINGLE_ITEM_LAYOUT) ? 1 : 0;
        ExtDashboardWidget widget = new ExtDashboardWidget(getActivity(), layoutType);
        
        widget.setProperty(factory);
        extDashView.setWidget(widget, initPosition);
    }
    
    /**
     * Writes -1 into the position and saves the slot, which stays stored even when both positions
     * are empty.
     */
    private void removeWidget(int page, int container, int initPosition)
    {
        int layoutIndex = page * CONTAINERS_PER_PAGE + container;
        PropertyValue layout = layouts[layoutIndex];
        
        layout.setProperty(-1, initPosition);
        persistLayout(layout, layoutIndex);
    }
    
    @Override
    public BaseActivity.FrameType getBackgroundType() {
        return BaseActivity.FrameType.COMPLETE;
    }

    @Override
    public void onClick(View v) {
        // Top buttons
        if (Debouncer.isReady()) {
            int id = v.getId();
            // Any id other than the first two buttons maps to page 2.
            int position = (id == R.id.btnExtDashLayout2) ? 0 : ((id == R.id.btnExtDashLayout3) ? 1 : 2);
            
            // The button only moves the pager; the tab highlight follows through onPageSelected
            // when the page changes.
            selectPage(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        prefs = AppPreferences.getInstance(DailyApplication.getInstance());
        // 3 pages * 2 containers = 6 slots, indexed page * CONTAINERS_PER_PAGE + container.
        containers = new ExtDashContainerView[CONTAINERS_PER_PAGE * 3]; // 3 pages, 2 containers per page
        // Same six-slot size as containers, so one index addresses both.
        layouts = new PropertyValue[CONTAINERS_PER_PAGE * 3];
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Obtain the base layout and retrieve references to the more important views
        View v = inflater.inflate(R.layout.extended_dashboard_layout, container, false);

        // Load saved layouts
        loadLayouts();
        
        View btnContainer = v.findViewById(R.id.btnsContainer);
        selectedButton = layout2Button = btnContainer.findViewById(R.id.btnExtDashLayout2);
        layout3Button = btnContainer.findViewById(R.id.btnExtDashLayout3);
        layout4Button = btnContainer.findViewById(R.id.btnExtDashLayout4);

        // The first button is highlighted before the pager exists; selectTab clears it on the
        // first page change.
        selectedButton.setSelected(true);
        
        pager = (ViewPager)v.findViewById(R.id.pager);
        // With three pages, a limit of 2 keeps every page alive once built, so all containers
        // entries stay attached.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(this);
        // The layouts were loaded above, so the adapter's restoreWidgets sees the saved slots.
        pager.setAdapter(new ExtDashPagerAdapter(getActivity(), this, (ExtDashContainerView.Listener)this, containers, layouts));

        return v;
    }

    @Override
    public void onPageScrollStateChanged(int state) { };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { };

    @Override
    public void onPageSelected(int position)
    {
        // Keeps the top buttons and the stored page in step, then broadcasts that the help layout
        // changed.
        selectTab(position);
        createPermissionReceiver();
    }    
    
    @Override
    public void onResume()
    {
        super.onResume();

        // Button clicks are wired on each resume.
        layout2Button.setOnClickListener(this);
        layout3Button.setOnClickListener(this);
        layout4Button.setOnClickListener(this);
        
        // When the refreshing flag is set, the dashboard goes back to page 0 and the flag is
        // cleared.
        if (DailyApplication.getDataRefreshing())
            registerPermissionReceiver();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // Only on a fresh creation; a recreated fragment does not jump to the stored page.
        if (savedInstanceState == null)
            selectPage(prefs.getInt(AppConstants.dashboardLayoutTypeKey, 0));
    }

    @Override
    public void onStop()
    {
        // Called before super.onStop while the fragment is still running.
        AccountSession.bindCachedValues();
        super.onStop();
    }
    
    @Override
    public void onSignalSelected(int propertyId, int pageIndex, int containerIndex, int position)
    {
        // Create a new widget having the selected id; pageIndex and containerIndex
        // locate the container where the new widget is installed
         
        addWidget(propertyId, pageIndex, containerIndex, position);
        // Persisted right after the widget is shown, so restoreWidgets brings it back when the
        // page is rebuilt.
        saveWidgetSlot(propertyId, pageIndex, containerIndex, position);
        createPermissionReceiver();
    }
    
    @Override
    public void onVisibilityChanged(boolean isVisible) { }
    
    /**
     * A cancelled pick leaves the slot unchanged.
     */
    @Override
    public void onDismissed() { }
    
    @Override
    public void onSectionClosing()
    {
        refreshWidgets();
    }
    
    @Override
    public void onSlotClicked(@NonNull View container, int initPosition)
    {
        // extContainer1 maps to container 0 and any other view to 1; the page comes from the
        // pager's current item, so the dialog targets a slot on the visible page.
        int tag = container.getId();
        int containerId = (tag == R.id.extContainer1) ? 0 : 1 /* container2 */;

        ExtDashListDialog.showExtDashList(getChildFragmentManager(), pager.getCurrentItem(), containerId, initPosition);
    }
    
    @Override
    public void onWidgetRemoved(@NonNull View container, @NonNull View widget, boolean isVertical, int initPosition)
    {
        // Find page and container index of the given container view
        int l, p = -1, c = -1;
        
        // Turns a flat index back into page and container: l = 3 gives p = 1, c = 1.
        for (l = 0; l < containers.length; l++) {
            if (containers[l].equals(container)) {
                p = l / CONTAINERS_PER_PAGE;
                c = l % CONTAINERS_PER_PAGE;
                
                break;
            }
        }
        
        removeWidget(p, c, initPosition);
    }
    
    // Notifies that the help layout changed
    private void createPermissionReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ON_HELP_LAYOUT_CHANGED"));
    }
    
    // Clears the refreshing flag, goes back to the first page and refreshes the widgets
    private void registerPermissionReceiver() {
        DailyApplication.setDataRefreshing(false);
        selectPage(0);
        refreshWidgets();
    }
    
    /**
     * Shared by onSectionClosing and registerPermissionReceiver; it only calls shutDown on the
     * ExtDashboardManager instance.
     */
    private void refreshWidgets() {
        ExtDashboardManager.getInstance().shutDown();
    }
    
    @Override
    public void onReset()
    {
        // Attaches the help descriptors to the three top buttons; this happens only here, not when
        // the view is created.
        layout2Button.setTag(new BadgeInfo(R.string.help_lbl_extended_dash_layout2, 0, false, 1));
        layout3Button.setTag(new BadgeInfo(R.string.help_lbl_extended_dash_layout3, 0, false, 2));
        layout4Button.setTag(new BadgeInfo(R.string.help_lbl_extended_dash_layout4, 0, false, 3));
    }
}
