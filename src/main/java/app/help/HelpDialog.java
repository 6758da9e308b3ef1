/*
 * Shows a help dialog with a title and description from string resources, plus an OK button that
 * closes it. createArguments builds the arguments that onCreateView reads. A layout listener
 * registered in onCreateView caps the scroll area once the message text has been measured.
 */
package app.help;

import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.dialog.generic.BaseDialogFragment;
import app.storage.BroadcastSender;
import app.storage.TypefaceCache;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;

public class HelpDialog extends BaseDialogFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {


    private TextView messageView;
    private View scrollView;


    /**
     * The keys "title" and "desc" must match those read in onCreateView; a desc of 0 selects the
     * default description.
     */
    public static Bundle createArguments(int titleRes, int descRes)
    {
        final Bundle result = new Bundle();
        result.putInt("title", titleRes);
        result.putInt("desc", descRes);

        return result;
    }


    @Override
    public void onClick(View v) {
        // Closes without throwing even when the activity state has already been saved.
        dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View result = inflater.inflate(R.layout.dialog_help_layout, container, false);

        final Bundle args = getArguments();

        ((TextView)result.findViewById(R.id.dialogTitle)).setText(args.getInt("title"));
        messageView = result.findViewById(R.id.dialogMessage);
        int descRes = args.getInt("desc");
        // When no description resource is given, the default text is shown in italics.
        if(descRes == 0) {
            descRes = R.string.help_lbl_help_desc_default;
            messageView.setTypeface(TypefaceCache.getTypefaceByStyle(2), Typeface.ITALIC);
        }
        messageView.setText(descRes);

        // Only the second button is used, relabelled as OK.
        result.findViewById(R.id.btn1).setVisibility(View.GONE);
        View button = result.findViewById(R.id.btn2);
        ((TextView)button).setText(getString(R.string.label_ok));
        button.setOnClickListener(this);


        scrollView = result.findViewById(R.id.scrollView);


        // The message has no height until it is laid out, so the size check waits for a layout
        // pass.
        messageView.getViewTreeObserver().addOnGlobalLayoutListener(this);




        return result;
    }

    @Override
    public void onGlobalLayout() {
        // Layout passes that happen before the text has a height are ignored. After the first
        // measured pass the listener is removed, so the check runs only once. When the message is
        // taller than 70% of the screen height, the scroll area is fixed at 50%: on a 2000 px
        // screen, text over 1400 px gets a 1000 px scroll view.
        if(messageView.getHeight()>0) {
            messageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            Point point = BroadcastSender.getScreenSize(DailyApplication.getInstance());
            if (messageView.getHeight() > (int) (((double) point.y) * .7d)) {
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (((double) point.y) * .5d)));
            }
        }

    }
}
