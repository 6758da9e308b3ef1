/*
 * Shows a dimmed full-screen layer over a parent view and places small labels next to views whose
 * tag is a BadgeInfo. All state is static, so only one overlay exists: show creates it on first
 * use and attach adds it to the parent. Meanwhile a background thread waits half a second, walks
 * the parent's view tree and posts each label to the UI thread. Tapping a clickable label opens a
 * HelpDialog with the badge's texts, or hides the overlay when the label belongs to the help
 * button. refresh clears the labels and then either collects them again or hides the overlay.
 */
package app.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.drive.data.BadgeInfo;
import app.storage.BroadcastSender;
import app.storage.TypefaceCache;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;

import java.lang.ref.SoftReference;

public class HelpOverlay {

    private static int  labelBackground             = Color.parseColor("#32566E");
    private static int  labelTextColor              = Color.parseColor("#ffffff");
    private static int maxLabelWidth                = -1;   // read from resources
    private static float textSize;
    private static int padding;

    private static boolean visible;
    /**
     * Cached height in pixels, where 0 means not yet read; show resets it so that addLabel looks
     * it up again.
     */
    private static int statusBarHeight;
    /**
     * Held softly so the overlay does not keep the parent alive. Once the reference has been
     * cleared, hide skips the removal and refresh hides instead of re-attaching.
     */
    private static SoftReference<ViewGroup> parentRef;
    private static FrameLayout overlay;

    /**
     * The thread that collects labels; attach interrupts the previous one before starting a new
     * one.
     */
    private static Thread showThread;

    private static View.OnClickListener labelClickListener;



    public static boolean isShowing() {
        return visible;
    }


    /**
     * Removes the overlay from the remembered parent if that parent is still reachable, clears the
     * visible flag and asks for any open help dialog to be dismissed. The labels stay inside the
     * overlay, so the next show on the same parent reuses them without collecting again.
     */
    public static void hide()
    {
        if(parentRef != null && parentRef.get() != null)
            parentRef.get().removeView(overlay);
        visible = false;

        BroadcastSender.dismissHelpDialog(DailyApplication.getInstance());
    }




    @SuppressLint("ClickableViewAccessibility")
    public static void show(final Activity activity, final ViewGroup parent)
    {
        // Create on first use
        if(overlay == null)
        {
            Resources resources = activity.getResources();
            final float density = resources.getDisplayMetrics().density;
            // Divides the pixel size by the screen density, so setTextSize, which takes scaled
            // units, gets a density-independent value; for example, 24 px at density 2 gives 12.
            textSize = resources.getDimension(R.dimen.help_label_txt_size) / density;
            padding = (int)resources.getDimension(R.dimen.help_label_txt_padding);

            maxLabelWidth = (int)resources.getDimension(R.dimen.help_label_max_width);

            overlay = new FrameLayout(DailyApplication.getInstance());

            final RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            overlay.setLayoutParams(params);

            overlay.setBackgroundColor(Color.parseColor("#64000000"));


            // Intercept all touches
            overlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });


            labelClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // addLabel stores the anchor view on the label under this key, and the
                    // anchor's own tag holds its BadgeInfo.
                    final View target = (View)v.getTag(R.id.help_label_view_ref);
                    if(target == null)
                        return;

                    // the label of the help button closes the overlay
                    if(target.getId() == R.id.imBtn_help)
                        HelpOverlay.hide();
                        // any other label shows its description in the dialog
                    else {
                        final BadgeInfo card = (BadgeInfo) target.getTag();
                        showDialog(card);
                    }
                }
            };
        }

        if(parent.indexOfChild(overlay) < 0) {

            if(parentRef == null || !parent.equals(parentRef.get())) {

                parentRef = new SoftReference<>(parent);

                // A view can have only one parent, so the overlay is detached from its previous
                // one first.
                if(overlay.getParent() != null)
                    ((ViewGroup)overlay.getParent()).removeView(overlay);

                // a new parent: remove the old labels
                overlay.removeAllViews();
            }

            // Makes addLabel read the status bar height again for this attach.
            statusBarHeight = 0;
            attach(activity, parent);
        }
    }



    /**
     * Associate a page number to a pager's page, so as to be able to retrieve that view,
     * later on, only by using its position value
     */
    public static void tagPageNumber(View view, int number)
    {
        // The tag format must match the one collectPageLabels builds from the current item index,
        // for example "page_number_2".
        if(view != null)
            view.setTag("page_number_"+String.valueOf(number));
    }





    /**
     * Clears all labels. With resumeAnyway it collects them again for the remembered parent;
     * otherwise it hides the overlay. parentRef must already be set when resumeAnyway is true,
     * which requires an earlier show.
     */
    public static void refresh(Activity activity, boolean resumeAnyway)
    {
        if(overlay != null)
        {
            // Removing all children
            overlay.removeAllViews();
        }

        // Unlike show, this path keeps the cached statusBarHeight.
        if(resumeAnyway && parentRef.get() != null) {
            attach(activity, parentRef.get());
        }

        // otherwise hide the overlay
        else
            hide();
    }


    private static void attach(final Activity activity, final ViewGroup parent)
    {
        // start collecting labels only when none is shown yet
        if (overlay.getChildCount() == 0) {

            // If there is a show thread running, stop it
            if (showThread != null)
                showThread.interrupt();

            // Interrupting the old thread makes its collectChildLabels loops return at their next
            // child check. An interrupt that arrives during the sleep is restored in the catch, so
            // that check still sees it.
            showThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // wait half second to make label to appear after a while
                        Thread.sleep(500);

                    } catch (InterruptedException e) {
                        // Sleep clears the interrupt flag, so it is set again here; the collection
                        // below then returns at its first check instead of adding labels.
                        Thread.currentThread().interrupt();
                    }

                    // add the label views
                    collectChildLabels(activity, overlay, parent);
                }
            });

            showThread.start();
        }

        if(overlay.getParent() == null) {

            // runOnUiThread runs the add at once when already on the UI thread and posts it
            // otherwise.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parent.addView(overlay);
                }
            });
        }

        // The flag is set when attaching is requested, not when the posted add has actually run.
        visible = true;
    }

    /**
     * The parent argument here is the overlay that receives the labels. A ViewPager contributes
     * only its current page. A visible ViewGroup other than a ListView is either labelled itself,
     * when tagged with a BadgeInfo, or searched child by child. A tagged, visible plain view or
     * ListView gets a label, but a ListView's children are never searched. The overlay itself is
     * skipped, so its own labels are never labelled.
     */
    private static void collectLabels(Activity activity, ViewGroup parent, View child)
    {
        if(child == null || overlay.equals(child))
            return;

        // let's recurse in groups, even in viewpagers
        if(child instanceof ViewPager)
            collectPageLabels(activity, parent, (ViewPager)child);

        else if(child instanceof ViewGroup &&
                child.getVisibility() == View.VISIBLE &&
                !(child instanceof ListView) ) {

            // a tagged group gets a label itself instead of its children
            if(child.getTag() instanceof BadgeInfo)
                addLabel(activity, (BadgeInfo) child.getTag(), child, parent);
            else
                collectChildLabels(activity, parent, (ViewGroup) child);
        }

        else if(child.getTag() instanceof BadgeInfo && child.getVisibility()==View.VISIBLE)
            addLabel(activity, (BadgeInfo)child.getTag(), child, parent);
    }



    /**
     * Passes the badge's title and description resources; a description of 0 makes HelpDialog show
     * its default text.
     */
    private static void showDialog(BadgeInfo badge)
    {
        BroadcastSender.showDialogFragment(DailyApplication.getInstance(),
                HelpDialog.class,
                HelpDialog.createArguments(badge.titleRes, badge.descriptionRes),
                "HELP_DIALOG");
    }

    /**
     * Checks the interrupt flag before each child so that a superseded thread stops early; labels
     * already posted remain in place.
     */
    private static void collectChildLabels(Activity activity, ViewGroup parent, ViewGroup container)
    {

        for(int i=0; i < container.getChildCount(); i++) {

            if(Thread.currentThread().isInterrupted())
                return;

            collectLabels(activity, parent, container.getChildAt(i));
        }
    }






    /**
     * Finds the current page through the tag that tagPageNumber set; a page without that tag
     * yields no labels.
     */
    private static void collectPageLabels(Activity activity, ViewGroup parent, ViewPager child)
    {
        final View rootPage = child.findViewWithTag("page_number_"+String.valueOf(child.getCurrentItem()));
        if(rootPage != null) {

            collectLabels(activity, parent, rootPage);
        }
    }

    /**
     * Measures the label unconstrained, because 0 is the unspecified measure spec, caps its width
     * at maxLabelWidth and sets left and top margins from the anchor's center. The "above" cases
     * put the label's bottom edge at the anchor's vertical center, and the "below" cases put its
     * top edge there. "Left" puts the label's right edge at the horizontal center, and "right"
     * puts its left edge there. Example for side 2, with anchor rect left 100 and top 300, an
     * anchor of 200×80, a label of 150×40 and a 24 px status bar: left is 100+(200-150)/2 = 125
     * and top is 300-24+40-40 = 276.
     */
    private static void positionLabel(int side, View anchor, View label, Rect anchorRect, int statusBarHeight)
    {
        label.measure(0, 0);

        FrameLayout.LayoutParams params;
        int lw, lh;
        if(label.getMeasuredWidth() > maxLabelWidth) {
            params = new FrameLayout.LayoutParams(maxLabelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            lw = maxLabelWidth;
            lh = label.getMeasuredHeight();
        }
        else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lw = label.getMeasuredWidth();
            lh = label.getMeasuredHeight();
        }

        // offsets are relative to the anchor's center
        switch(side)
        {
            case 1:  // above, to the left
            {
                params.setMargins(anchorRect.left + anchor.getWidth()/2 - lw, anchorRect.top - statusBarHeight + anchor.getHeight()/2 - lh, 0, 0);
                break;
            }
            case 2:  // above, centered
            {
                params.setMargins(anchorRect.left + (anchor.getWidth() - lw)/2, anchorRect.top - statusBarHeight + anchor.getHeight()/2 - lh, 0, 0);
                break;
            }
            case 3:  // above, to the right
            {
                params.setMargins(anchorRect.left + anchor.getWidth()/2, anchorRect.top - statusBarHeight + anchor.getHeight()/2 - lh, 0, 0);
                break;
            }


            case 4:  // below, to the left
            {
                params.setMargins(anchorRect.left + anchor.getWidth()/2 - lw, anchorRect.top - statusBarHeight + anchor.getHeight()/2, 0, 0);
                break;
            }
            case 5:  // below, centered
            {
                params.setMargins(anchorRect.left + (anchor.getWidth() - lw)/2, anchorRect.top - statusBarHeight + anchor.getHeight()/2, 0, 0);
                break;
            }
            case 6:  // below, to the right
            {
                params.setMargins(anchorRect.left + anchor.getWidth()/2, anchorRect.top - statusBarHeight + anchor.getHeight()/2, 0, 0);
                break;
            }

            default: // above, centered
            {
                params.setMargins(anchorRect.left + (anchor.getWidth() - lw)/2, anchorRect.top - statusBarHeight + anchor.getHeight()/2 - lh, 0, 0);
                break;
            }
        }

        label.setLayoutParams(params);
    }

    /**
     * Called from the collecting thread. The anchor's visible screen rectangle is read on that
     * thread, while the label is built and added on the UI thread.
     */
    private static void addLabel(Activity activity, BadgeInfo badge, View anchor, ViewGroup parent)
    {
        if(activity == null)
            return;

        final Rect rect = new Rect();
        final Point offset = new Point();
        anchor.getGlobalVisibleRect(rect, offset);

        // global coordinates include the status bar: compensate for its height
        if(statusBarHeight == 0) {
            // Looks up the platform's status bar dimension by name; this happens once per attach,
            // because a nonzero value is kept.
            final int statusBarResource = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = activity.getResources().getDimensionPixelSize(statusBarResource);
        }


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final TextView label = new TextView(activity);

                label.setText(badge.titleRes);
                label.setPadding(padding, 0, padding, 0);
                label.setTextColor(labelTextColor);
                label.setTextSize(textSize);
                label.setBackgroundColor(labelBackground);

                // select to let it scroll
                label.setSelected(true);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                label.setMarqueeRepeatLimit(-1);

                // position it relative to anchor
                positionLabel(badge.placement, anchor, label, rect, statusBarHeight);

                // link anchor to label
                label.setTag(R.id.help_label_view_ref, anchor);

                // Only badges with visible set get a click listener and a bold face; the others
                // show a label that does nothing when tapped.
                if(badge.visible) {

                    label.setOnClickListener(labelClickListener);

                    // let's change font when clickable
                    label.setTypeface(TypefaceCache.getTypefaceByStyle(2), Typeface.BOLD);
                }
                else {
                    label.setTypeface(TypefaceCache.getTypefaceByStyle(2));
                }

                // The parent here is the overlay, so removeAllViews on the overlay removes these
                // labels.
                parent.addView(label);
            }
        });
    }
}
