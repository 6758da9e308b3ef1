/*
 * A configurable dialog whose layout, buttons and behaviour are chosen by an integer type that a
 * newInstance factory stores with the title, message, button text ids and an extras bundle.
 * onCreateView picks the layout, wires the buttons, loads HTML into the web view for some types
 * and caps the message height after the first layout; bindArguments then fills title, message and
 * button texts and collects result listeners. onClick dismisses or not according to the type and
 * offers the click to each listener until one accepts it. Type -898 runs a countdown that onResume
 * restarts, onPause stops and saved state carries across recreation; it rewrites the message each
 * second and dismisses at zero.
 */
package app.dialog.generic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.log.AppPreferences;
import app.log.Logger;
import app.storage.BroadcastSender;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.SectionNavigator;

import java.util.ArrayList;
import java.util.List;

public class GenericDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public interface DismissListener {
        void onDismissed();
    }

    /**
     * onResult receives cancels; onResultWithCode receives button presses with code 800 for btn1
     * or 801 for btn2 and returns true to stop later listeners from being called.
     */
    public interface ResultListener {
        void onResult(DialogFragment dialog, int dialogID, Bundle bundle);

        boolean onResultWithCode(DialogFragment dialog, int dialogID, int resultCode, Bundle bundle);
    }

    public static final String TAG = GenericDialogFragment.class.getName();

    /**
     * Set by onClick: true for btn1, false for btn2; for type -896 a checked remember box together
     * with btn2 stores never_show_again.
     */
    private boolean confirmed = false;
    /**
     * Only type -898 sets this, in onCreateView; it gates the timer, the saved countdown value and
     * the dismiss listener lookup.
     */
    private boolean hasCountdown;
    private int type;
    private int dialogId;
    /**
     * Container whose fragment is asked for results when no tag argument is present; the shorter
     * factories use R.id.mainContainer.
     */
    private int containerId;
    /**
     * A non-zero id makes the matching button report clicks to this fragment; bindArguments reads
     * the same arguments again to set the texts.
     */
    private int button1Id;
    private int button2Id;
    private List<ResultListener> resultListeners;
    private DismissListener dismissListener;
    private Bundle extras;
    private CheckBox rememberCheckBox, monthCheckBox;
    private String htmlMessage;
    private TextView messageView;
    private WebView webView;
    /**
     * Seconds left, updated whenever the timer crosses a whole second and saved in
     * onSaveInstanceState so a recreated dialog resumes from it.
     */
    private int countdownSeconds;
    /**
     * Set only when the message argument is a resource id; showCountdown formats this string with
     * the seconds and the second button's text.
     */
    private int messageResId;
    private Button secondButton;
    private CountDownTimer countdownTimer;

    private SectionNavigator sectionHandler;

    public GenericDialogFragment() {
        super();
    }

    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Used by the countdown paths; the dismiss listener is only looked up for countdown dialogs
     * whose activity implements it.
     */
    private void dismissAndNotify() {
        dismiss();
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    /**
     * A back press or outside tap stops any timer and is reported through onResult without a
     * result code, unlike button presses.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelCountdown();
        for (ResultListener listener : resultListeners) {
            listener.onResult(this, dialogId, extras);
        }
    }

    @Override
    public void onClick(View v) {
        boolean result = false;

        // btn_close, wired for type -889, matches neither case and leaves confirmed unchanged.
        switch (v.getId()) {
            case R.id.btn1:
                confirmed = true;
                break;
            case R.id.btn2:
                confirmed = false;
                break;
        }

        // Types -900 and -899 always dismiss; other types decide in the switch, and a type not
        // listed there returns before any listener hears of the click.
        if ((type != -900) && (type != -899)) {
            switch (type) {
                // The never-show flag is stored only when the remember box is checked and the
                // negative button was pressed; execution then continues into the month check and
                // the dismiss below.
                case -896: {
                    if (rememberCheckBox != null){
                        if(rememberCheckBox.isChecked())
                            if(!confirmed){
                                AppPreferences prefs = AppPreferences.getInstance(getActivity());
                                prefs.putBoolean("never_show_again", true);
                            }
                    }
                }
                // falls through
                case -892:
                    // Stores the current time in milliseconds under CHECKED_UPDATE_DATE when the
                    // month box is ticked, whichever button was pressed.
                    if(monthCheckBox != null && monthCheckBox.isChecked())
                        AppPreferences.getInstance(getActivity()).putLong("CHECKED_UPDATE_DATE", System.currentTimeMillis());
                    // falls through
                case -895:
                case -894:
                case -893:
                case -891:
                case -889:
                case -888:
                case -887:
                    dismiss();
                    break;
                // The timer is stopped before dismissing so its onFinish cannot dismiss and notify
                // a second time.
                case -898:
                    cancelCountdown();
                    dismissAndNotify();
                    break;
                case 8:
                case -890:
                    // listeners are notified without dismissing
                    break;
                default:
                    return;
            }
        } else {
            dismiss();
        }

        // Listeners are tried in collection order, fragment before activity; a click on a view
        // other than btn1 or btn2 leaves result false, so the loop passes every listener without
        // calling it.
        if (resultListeners.size() > 0) {
            for (ResultListener listener : resultListeners) {
                if (v.getId() == R.id.btn1) {
                    result = listener.onResultWithCode(this, dialogId, 800, extras);

                } else if (v.getId() == R.id.btn2) {
                    result = listener.onResultWithCode(this, dialogId, 801, extras);
                }

                if (result) {
                    break;

                }
            }
        } else
            Logger.logInfo(TAG, "No " + TAG + " set");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resId;
        Bundle args = getArguments();
        // The arguments must come from a newInstance factory; extras may be null with the shorter
        // factories, but types -889 and -888 read from it.
        extras = args.getBundle("extras");
        type = args.getInt("type", 0);
        containerId = args.getInt("contID", 0);
        button1Id = args.getInt("btn1_id", 0);
        button2Id = args.getInt("btn2_id", 0);
        hasCountdown = false;

        // Selects the layout for the type; -893 and -887 share the web layout, and unlisted types
        // use the plain generic layout.
        switch (type) {
            case -900:
                resId = R.layout.dialog_generic_big_layout;
                break;
            case -896: //LUM Pop up
                resId = R.layout.dialog_generic_lum_layout;
                break;
            case -893: //LUM Disclaimer
                resId = R.layout.dialog_generic_big_layout_web;
                break;
            case -898: //Countdown simple
                // A countdown dialog cannot be cancelled by back or an outside touch, so only a
                // button or the timer ends it.
                setCancelable(false);
                hasCountdown = true;
                resId = R.layout.dialog_generic_layout;
                break;
            case -889: //Train Detail
                resId = R.layout.dialog_elements_detail_layout;
                break;
            case -888: //Notification Detail
                resId = R.layout.dialog_notification_detail;
                break;
            case -887: //Disclaimer for Showing Web
                resId = R.layout.dialog_generic_big_layout_web;
                break;
            default:
                resId = R.layout.dialog_generic_layout;
                break;
        }

        View rootView = inflater.inflate(resId, container, false);

        // Click listeners are attached only for non-zero text ids; bindArguments still finds the
        // button and sets its text to an empty string.
        if (button1Id != 0)
            rootView.findViewById(R.id.btn1).setOnClickListener(this);

        if (button2Id != 0)
            rootView.findViewById(R.id.btn2).setOnClickListener(this);

        // The image resource is read from extras under TRAIN_IMAGE, and the close button reports
        // through onClick like the other buttons.
        if(type == -889){
            ImageView trainImage = rootView.findViewById(R.id.train_detail_image);
            trainImage.setImageResource(extras.getInt("TRAIN_IMAGE"));
            rootView.findViewById(R.id.btn_close).setOnClickListener(this);
        }

        // Types -897 and -896 reveal the remember box; holding its reference also switches the
        // height rule in the message layout listener below.
        if(type == -897 || type == -896){
            View checkBoxContainer = rootView.findViewById(R.id.rememberCheckBox);
            checkBoxContainer.setVisibility(View.VISIBLE);
            rememberCheckBox = rootView.findViewById(R.id.rememberCheckBox);

        }

        if(type == -892){
            monthCheckBox = rootView.findViewById(R.id.checkBoxMonth);
            monthCheckBox.setVisibility(View.VISIBLE);
        }

        if (type == -888) {
            ((TextView)rootView.findViewById(R.id.notif_detail_link)).setText(extras.getString("NOTIFICATION_LINK"));
        }

        // Type -890 cannot be cancelled by back or an outside touch.
        if(type == -890){
            setCancelable(false);
        }

        messageView = rootView.findViewById(R.id.dialogMessage);
        webView = rootView.findViewById(R.id.dialogMessageHtml);

        // The HTML comes from a string resource and is loaded with JavaScript and DOM storage off;
        // on a landscape phone, once the remember box has a height, the web view is resized to 55%
        // of the screen height, e.g. 396 px on a screen 720 px tall.
        if (type == -896) { //LUM Pop up
            htmlMessage = getString(R.string.disclaimer_lum_msg_html_android);
            webView.clearCache(true);
            webView.clearHistory();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.getSettings().setDomStorageEnabled(false);
            webView.loadDataWithBaseURL(null, htmlMessage, "text/html", "UTF-8", null);
            System.out.println("RECEIVED CHANGES");
            Resources ris = getResources();
            if(ris.getBoolean(R.bool.landscape) && !ris.getBoolean(R.bool.is_tablet)){
                ViewTreeObserver vto = rememberCheckBox.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        if (rememberCheckBox.getHeight() > 0) {
                            rememberCheckBox.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            Point size = BroadcastSender.getScreenSize(getActivity());
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(webView.getWidth(), (int) ((double) size.y * .55));
                            webView.setLayoutParams(params);
                        }
                    }
                });
            }

        }

        if (type == -893) { //Lum disclaimer
            // Two string resources are joined with the platform line separator before being loaded
            // as HTML.
            htmlMessage = getString(R.string.disclaimer_popup_msg) + System.getProperty("line.separator") + getString(R.string.disclaimer_inform_dialog_msg_android);
            webView.clearCache(true);
            webView.clearHistory();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.getSettings().setDomStorageEnabled(false);
            webView.loadDataWithBaseURL(null, htmlMessage, "text/html", "UTF-8", null);
            System.out.println("RECEIVED CHANGES");
        }

        if (type == -887) { //Disclaimer for showing web
            // Here the msg argument must be a resource id, since it is passed to getString.
            htmlMessage = getString(args.getInt("msg"));
            webView.clearCache(true);
            webView.clearHistory();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.getSettings().setDomStorageEnabled(false);
            webView.loadDataWithBaseURL(null, htmlMessage, "text/html", "UTF-8", null);
            System.out.println("RECEIVED CHANGES");
        }

        // After the first layout in which the message has a height, the listener removes itself
        // and caps the message container: above 70% of the screen height, or 60% counting the
        // visible remember box, the parent is set to 50%, or 42% with the box. For example, on a
        // 2000 px screen without the box, a 1500 px message exceeds 1400 and the container becomes
        // 1000 px.
        ViewTreeObserver vto = messageView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (messageView.getHeight() > 0) {

                    messageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Point size = BroadcastSender.getScreenSize(DailyApplication.getInstance());
                    int maxHeight;
                    int actualHeight;
                    float factor;

                    if (rememberCheckBox != null && rememberCheckBox.getVisibility() == View.VISIBLE) {
                        maxHeight = (int) ((double) size.y * .6);
                        actualHeight = messageView.getHeight() + rememberCheckBox.getHeight();
                        factor = .42f;
                    } else {
                        maxHeight = (int) ((double) size.y * .7);
                        actualHeight = messageView.getHeight();
                        factor = .5f;
                    }

                    if (actualHeight > maxHeight) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ((float) size.y * factor));
                        ViewGroup parent = (ViewGroup) messageView.getParent();
                        parent.setLayoutParams(params);
                    }
                }
            }
        });

        // Runs after messageView is found, because bindArguments writes the message into it.
        bindArguments(rootView, args, savedInstanceState);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(sectionHandler != null){
            sectionHandler.navigateTo(null);
            throw null;
        }
    }

    /**
     * Stops the countdown while the dialog is paused.
     */
    @Override
    public void onPause() {
        cancelCountdown();
        super.onPause();
    }

    /**
     * Restarting from countdownSeconds continues where onPause stopped, since onTick keeps that
     * field current.
     */
    @Override
    public void onResume() {
        super.onResume();
        //if dialog has timer, restart

        if (hasCountdown) {
            startCountdown(countdownSeconds);
        }

        // The type -893 window is set to full height and content width each time the dialog
        // resumes.
        if(type == -893){

            Window w = getDialog().getWindow();
            if (w != null) {
                WindowManager.LayoutParams params = w.getAttributes();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                w.setAttributes(params);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (hasCountdown) {
            outState.putInt("countdown", countdownSeconds);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The shorter overloads pass no extras and use R.id.mainContainer as the container whose
     * fragment receives results.
     */
    public static GenericDialogFragment newInstance(int type, int dialogId, int title, int message, int positiveButtonId, int negativeButtonId) {
        return newInstance(type, dialogId, title, message, positiveButtonId, negativeButtonId, null);
    }

    public static GenericDialogFragment newInstance(int type, int dialogId, String title, String message, int positiveButtonId, int negativeButtonId) {
        return newInstance(type, dialogId, title, message, positiveButtonId, negativeButtonId, null);
    }

    public static GenericDialogFragment newInstance(int type, int dialogId, int title, int message, int positiveButtonId, int negativeButtonId, Bundle otherData) {
        return newInstance(type, dialogId, R.id.mainContainer, title, message, positiveButtonId, negativeButtonId, otherData);
    }

    public static GenericDialogFragment newInstance(int type, int dialogId, String title, String message, int positiveButtonId, int negativeButtonId, Bundle otherData) {
        return newInstance(type, dialogId, R.id.mainContainer, title, message, positiveButtonId, negativeButtonId, otherData);
    }

    /**
     * Title and message go in as ints here and as Strings in the other overload under the same
     * keys; bindArguments tells them apart by the stored type.
     */
    public static GenericDialogFragment newInstance(int type, int dialogId, int containerId, int title, int message, int positiveButtonId, int negativeButtonId, Bundle otherData) {
        GenericDialogFragment frag = new GenericDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("dID", dialogId);
        args.putInt("contID", containerId);
        args.putInt("title", title);
        args.putInt("msg", message);
        args.putInt("btn1_id", positiveButtonId);
        args.putInt("btn2_id", negativeButtonId);
        args.putBundle("extras", otherData);
        frag.setArguments(args);
        return frag;
    }

    public static GenericDialogFragment newInstance(int type, int dialogId, int containerId, String title, String message, int positiveButtonId, int negativeButtonId, Bundle otherData) {
        GenericDialogFragment frag = new GenericDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("dID", dialogId);
        args.putInt("contID", containerId);
        args.putString("title", title);
        args.putString("msg", message);
        args.putInt("btn1_id", positiveButtonId);
        args.putInt("btn2_id", negativeButtonId);
        args.putBundle("extras", otherData);
        frag.setArguments(args);
        return frag;
    }

    private void bindArguments(View rootView, Bundle args, Bundle savedInstanceState) {
        String tag;
        Object argument;

        dialogId = args.getInt("dID", 0);

        // A non-empty tag selects the result fragment by tag; otherwise the fragment in
        // containerId is used.
        tag = args.getString("tag");
        collectListeners(tag);

        argument = args.get("title");
        if (argument != null) {
            if (argument instanceof String) {
                ((TextView) rootView.findViewById(R.id.dialogTitle)).setText((String) argument);
            } else {
                int titleId = (int) argument;
                // A title id of zero or below hides the title view.
                if (titleId > 0) {
                    ((TextView) rootView.findViewById(R.id.dialogTitle)).setText(titleId);
                } else {
                    rootView.findViewById(R.id.dialogTitle).setVisibility(View.GONE);
                }
            }
        }
        argument = args.get("msg");
        // A null message shows an empty text.
        if (argument == null) {
            messageView.setText("");
        } else {
            if (argument instanceof String) {
                messageView.setText((String) argument);
            } else {
                messageResId = (int) argument;
                String msg = getString(messageResId);

                // Resource messages containing <br/> are rendered as HTML; others are set as plain
                // text.
                if (msg.contains("<br/>")) {
                    messageView.setText(Html.fromHtml(msg));
                } else {
                    messageView.setText(msg);
                }
            }
        }

        View btnsContainer = rootView.findViewById(R.id.btnsContainer);

        int button1Id = args.getInt("btn1_id", 0);
        Button button1 = btnsContainer.findViewById(R.id.btn1);
        if (button1Id > 0) {
            button1.setText(button1Id);
        } else {
            button1.setText("");
        }

        int button2Id = args.getInt("btn2_id", 0);
        secondButton = btnsContainer.findViewById(R.id.btn2);
        // The second button is null-checked but the first is not, so each layout used must contain
        // btn1.
        if (secondButton != null) {
            if (button2Id > 0) {
                secondButton.setText(button2Id);
            } else {
                secondButton.setText("");
            }
        }

        // Uses the saved value when the dialog is recreated and 10 otherwise; hasCountdown was
        // already set in onCreateView.
        if (hasCountdown) {
            if (savedInstanceState != null) {
                countdownSeconds = savedInstanceState.getInt("countdown", 10);
            } else {
                countdownSeconds = 10;
            }
        }
    }

    /**
     * Builds a fresh list on each call: at most one fragment, then the activity if it implements
     * ResultListener, which fixes the order onClick tries them in.
     */
    private void collectListeners(String tag) {
        Fragment fragment;
        FragmentActivity activity = getActivity();

        resultListeners = new ArrayList<>(2);

        if (TextUtils.isEmpty(tag)) {
            fragment = activity.getSupportFragmentManager().findFragmentById(containerId);

            if (fragment instanceof ResultListener) {
                resultListeners.add((ResultListener) fragment);
            }
        } else {
            fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment instanceof ResultListener) {
                resultListeners.add((ResultListener) fragment);
            }
        }

        if (getActivity() instanceof ResultListener) {
            resultListeners.add((ResultListener) getActivity());
        }

        if (hasCountdown) {
            if (getActivity() instanceof DismissListener) {
                dismissListener = (DismissListener) getActivity();
            }
        }
    }

    /**
     * Shows the starting value, replaces any running timer and ticks every 500 ms; zero or
     * negative seconds dismiss at once.
     */
    private void startCountdown(int seconds) {
        showCountdown(seconds);

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        if (seconds >= 1) {
            countdownTimer = new CountDownTimer(seconds * 1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Rounding to the nearest second with half-second ticks changes the text about
                    // once per second: 9480 ms left shows 9, 8990 ms still shows 9, and the
                    // display drops to 8 below 8500 ms.
                    float actualSec = millisUntilFinished / 1000.0f;

                    int secs = Math.round(actualSec);

                    if (secs != countdownSeconds) {
                        countdownSeconds = secs;
                        showCountdown(countdownSeconds);
                    }
                }

                @Override
                public void onFinish() {
                    // When the timer runs out the dialog closes and the dismiss listener, if any,
                    // is told.
                    dismissAndNotify();
                }
            };
            countdownTimer.start();
        } else {
            dismissAndNotify();
        }
    }

    /**
     * messageResId must be a format string taking the seconds and the second button's text, and
     * secondButton must already be bound.
     */
    private void showCountdown(int seconds) {
        messageView.setText(getString(messageResId, seconds, secondButton.getText()));
    }
}
