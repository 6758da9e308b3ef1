/*
 * A horizontal timeline strip that draws a TimelineHistory as a row of interval labels above a row
 * of event icons. Inflating from XML reads the colours and the cluster icon, then waits for the
 * first global layout. At that point it derives the interval width from the screen size and the
 * icon, gap and row sizes from the view's own height, and only then builds the children, so
 * setTimelineHistory must be called before that first layout. Each interval takes intervalWidth
 * plus gap pixels. A clustered interval gets one cluster icon and any other interval gets one icon
 * per event, and every icon is recorded under its event id. Detaching clears both the history and
 * that map.
 */
package eu.jalvirix.dailycompanion.data_visualisation.maps.timeline;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import app.Attributes;
import app.drive.data.TripRecord;
import app.dialog.cluster.ItemClickListener;
import app.dialog.cluster.LabelProvider;
import app.dialog.cluster.MapClusterDialog;
import app.storage.BroadcastSender;
import app.timeline.map.TimelineEvent;
import app.timeline.map.TimelineMapFragment;

import com.dorvera.businessup.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TimelineView extends LinearLayout {
    private LinearLayout minutesLayout;
    private RelativeLayout iconsLayout;
    private View middleLine;
    /**
     * Maps each event id to the icon showing it; all events of a clustered interval map to the
     * same cluster icon view.
     */
    private HashMap<Integer, View> markerViews;

    private TimelineMapFragment.OnPointSelectedListener timelineClusterClickListener;
    private ItemClickListener mapPointClickListener;

    private FragmentManager fragmentManager;

    private int intervalWidth;
    private int backgroundColor = Color.RED;
    private int middleLineColor = Color.WHITE;
    private int clusterIconResId = -1;
    private int iconSize = 0;
    private int gap = 0;
    private int rowHeight = 0;

    private TimelineHistory timelineHistory;

    public TimelineView(Context context) {
        super(context);
    }

    /**
     * A blank cell one interval wide placed before the labels, so the first label, which names the
     * end of the first interval, starts after that interval.
     */
    private LinearLayout createSpacer() {
        LinearLayout child = new LinearLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(intervalWidth, rowHeight);
        child.setLayoutParams(layoutParams);
        return child;
    }

    private void applyColors() {
        middleLine.setBackgroundColor(middleLineColor);
        iconsLayout.setBackgroundColor(backgroundColor);
        minutesLayout.setBackgroundColor(backgroundColor);
    }

    private void loadAttributes(final Context context, AttributeSet attrs) {

        // Reads indices 1 to 3 of the TimelineView styled attributes: background colour,
        // middle-line colour and cluster icon, each with its own fallback.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                Attributes.TimelineView,
                0, 0);

        try {

            backgroundColor = a.getColor(1, Color.LTGRAY);
            middleLineColor = a.getColor(2, Color.GREEN);
            clusterIconResId = a.getResourceId(3, R.drawable.marker_cluster);

        } finally {
            a.recycle();
        }

        // Sizes depend on the screen width and on this view's measured height. The timeline is
        // therefore built once, on the first layout pass, after which the listener removes itself.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setIntervalWidth(context);
                computeSizes(getHeight());
            }
        });
        inflate(context, R.layout.timeline_view_layout, this);

        setBackgroundColor(backgroundColor);

        markerViews = new HashMap<>();

        minutesLayout = findViewById(R.id.minutes_layout);
        iconsLayout = findViewById(R.id.icons_layout);
        middleLine = findViewById(R.id.middle_line);
    }

    private ImageView createIcon(int position) {

        final ImageView icon = new ImageView(getContext());

        // Only the left margin positions the icon along the strip; width and height follow the
        // drawable.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = position;
        icon.setLayoutParams(lp);

        return icon;
    }

    /**
     * Turns an offset in seconds into a label. Under a minute, or with 10-second intervals, it
     * shows seconds (30 gives 30'', 70 gives 70''). Otherwise it shows minutes (120 gives 2'), and
     * from an hour on it shows hours plus minutes (3600 gives 1h, 3900 gives 1h 5').
     */
    private String formatLabel(int seconds) {
        int minutes = seconds / 60;
        int hours = minutes / 60;
        int min = minutes % 60;
        if (hours == 0) {
            if (min == 0) {
                return String.format("%d\'\'", seconds);
            } else {
                if (timelineHistory.getIntervalSeconds()==10){
                    return String.format("%d\'\'", seconds);
                } else {
                    return String.format("%d\'", min);
                }
            }
        } else {
            if (min == 0) {
                return String.format("%dh", hours);
            } else {
                return String.format("%dh %d\'", hours, min);
            }
        }
    }

    private List<String> getListOfLabeledHourMinutesString() {
        // One label per interval, naming each interval's end: 7 intervals of 60 seconds give 1'
        // through 7'.
        List<String> list = new LinkedList<>();

        int seconds = timelineHistory.getIntervalSeconds();

        for (int i = 0; i < timelineHistory.getIntervalCount(); i++) {
            list.add(formatLabel(seconds));
            seconds += timelineHistory.getIntervalSeconds();
        }

        return list;
    }

    /**
     * Called only from computeSizes after the first layout. timelineHistory must already be set,
     * because both rows are derived from it.
     */
    private void buildTimeline() {
        applyColors();
        minutesLayout.addView(createSpacer());
        for (String h_m : getListOfLabeledHourMinutesString()) {
            MinuteTextView child = createMinuteView(h_m);
            minutesLayout.addView(child);
        }

        for (View child : getListOfViewToDisplay()) {
            iconsLayout.addView(child);
        }
    }

    private MinuteTextView createMinuteView(String hours_minutes) {
        MinuteTextView child = new MinuteTextView(getContext(), hours_minutes, gap, middleLineColor);
        // The width matches the icon row's stride of intervalWidth + gap per interval, and the gap
        // is reused as the tick line width.
        LayoutParams layoutParams = new LayoutParams(intervalWidth + gap, rowHeight);
        child.setLayoutParams(layoutParams);
        return child;
    }

    private void setIntervalWidth(Context context) {
        Point size = BroadcastSender.getScreenSize(context);

        // Half the screen width in portrait and a third in landscape; a screen 1080 pixels wide
        // gives 540 or 360.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            intervalWidth = size.x / 2;
        } else {
            intervalWidth = size.x / 3;
        }
    }

    private List<View> getListOfViewToDisplay() {
        List<View> list = new LinkedList<>();

        for (int i = 0; i < timelineHistory.getIntervalCount(); i++) {

            TimelineCluster data = timelineHistory.getClusters().get(i);

            // The left edge of interval i; each interval is intervalWidth wide, plus a gap before
            // the next.
            int displacement = (intervalWidth + gap) * i;

            if (data.clustered) {
                // Centres the cluster icon in its interval: a width of 540 and an icon size of 120
                // put it 210 pixels past the interval start.
                View t = createClusterIcon(displacement + (intervalWidth - iconSize) / 2, data.getMarkers());

                list.add(t);
                for(TimelineEvent r: data.getMarkers()){
                    // Every grouped event points at the shared cluster icon, so getMarkerView
                    // returns it for any of them.
                    markerViews.put(r.eventInfo.eventId, t);
                }
            } else {
                List<TimelineEvent> markers = data.getMarkers();
                int size = data.getMarkerCount();

                // Spreads the icons with equal spacing, including at both ends. A width of 540, an
                // icon size of 60 and three events give a space of 90, with icons at 90, 240 and
                // 390. Unclustered intervals hold at most four events, and an empty one adds
                // nothing.
                int space = (intervalWidth - (iconSize * size)) / (size + 1);

                for (int j = 0; j < size; j++) {
                    int temp = displacement + space + (space + iconSize) * j;
                    TimelineEvent marker = markers.get(j);
                    View icon = createMarkerIcon(temp, marker);
                    // eventInfo is non-null here because TimelineHistory skips events without it.
                    markerViews.put(marker.eventInfo.eventId, icon);
                    list.add(icon);
                }
            }
        }
        return list;
    }

    public RelativeLayout getIconsLayout(){
        return iconsLayout;
    }

    private View createMarkerIcon(int position, final TimelineEvent marker) {
        final ImageView icon = createIcon(position);
        icon.setImageResource(marker.eventInfo.iconResId);
        icon.setAdjustViewBounds(true);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Reports the single event to the map-point listener, if one is registered.
        icon.setOnClickListener(view -> {
            if (mapPointClickListener != null) {
                mapPointClickListener.onPointSelected(marker);
            }
        });
        return icon;
    }

    private View createClusterIcon(int position, final List<TimelineEvent> markers) {
        final ImageView icon = createIcon(position);
        icon.setImageResource(clusterIconResId);
        icon.setAdjustViewBounds(true);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setOnClickListener(view -> {
            // Does nothing until a cluster listener is set; the dialog also needs
            // setFragmentManager to have been called.
            if (timelineClusterClickListener != null && !markers.isEmpty()) {
                TimelineEvent ref = null;
                // Prefers the first event with valid coordinates as the point to report, falling
                // back to the first event when none has any.
                for (TimelineEvent marker : markers) {
                    if (TripRecord.isValidCoordinate(marker.latitude, marker.longitude)) {
                        ref = marker;
                        break;
                    }
                }
                if (ref == null) {
                    ref = markers.get(0);
                }
                timelineClusterClickListener.onPointSelected(ref.getLatLng(), ref);
                //creation of the DialogFragment
                MapClusterDialog dialog = MapClusterDialog.newInstance(markers);

                //show the dialog
                dialog.show(fragmentManager, dialog.getTag());
            }
        });
        return icon;
    }

    public View getMarkerView(int axyId){
        // Null for unknown ids and before the timeline has been built.
        return markerViews.get(axyId);
    }

    public void setFragmentManager(FragmentManager fm) {
        fragmentManager = fm;
    }

    public void setOnMapPointClickListener(ItemClickListener listener) {
        this.mapPointClickListener = listener;
    }

    public void setOnMapClusterClickTextFormatter(LabelProvider formatter) {
    }

    public void setOnTimelineClusterClickedListener(TimelineMapFragment.OnPointSelectedListener listener) {
        this.timelineClusterClickListener = listener;
    }

    public void setTimelineHistory(TimelineHistory th) {
        timelineHistory = th;
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    public TimelineHistory getTimelineHistory() {
        return timelineHistory;
    }

    private void computeSizes(int height) {
        // Icon size is 60% of the view height and the row height just under 35%. The gap is a
        // fiftieth of the interval width, so a height of 200 and a width of 540 give icons of 120
        // and a gap of 10.
        iconSize = (int) (0.6f * height);
        gap = intervalWidth / 50;
        rowHeight = (int) (0.34999996f * height);
        buildTimeline();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing empties the shared history itself, so any other holder of the same
        // TimelineHistory also sees no events or clusters afterwards.
        if (timelineHistory != null) {
            timelineHistory.clear();
        }
        if (markerViews!=null) {
            markerViews.clear();
        }
    }
}
