/*
 * Builds a contact screen. The top text has one tappable support address that starts a mail
 * through BroadcastSender.sendMail. The bottom text is HTML with its own links. The fragment is
 * the single click listener for two views and tells them apart by id in onClick. The FAQ button
 * opens ReportProblemFragment as a section, and the image opens a web page in a browser.
 */
package eu.jalvirix.dailycompanion.sections.support;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.storage.BroadcastSender;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;

public class ContactsFragment extends PermissionFragment implements View.OnClickListener {

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public void onSectionClosing() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public BaseActivity.FrameType getBackgroundType() {
        return BaseActivity.FrameType.ONLY_HOME;
    }

    private TextView topText;
    private TextView  bottomText;
    private Button faqButton;
    private ImageView visitWebsiteImage;

    private void setupContactText() {
        // Converting to a plain String drops any HTML spans, so the span positions below are
        // computed on this plain text.
        String text = Html.fromHtml(getString(R.string.iveco_contacts_body_1)).toString();
        String support = "support@vendor.example";
        // Only the first occurrence of the address becomes tappable. The span covers indices
        // beginSupport to beginSupport plus the address length.
        int beginSupport = text.indexOf(support);
        int endSupport = beginSupport + support.length();
        SpannableString ss = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // The address goes in as the single-element recipients array, and every other
                // argument is null.
                BroadcastSender.sendMail(getActivity(), null, null, null, new String[]{support});
            }
        };
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge is not added to the span.
        ss.setSpan(clickableSpan, beginSupport, endSupport, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        topText.setText(ss);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        topText.setMovementMethod(LinkMovementMethod.getInstance());

        // The Spanned result is kept here, not turned into a String, so the HTML links stay live.
        bottomText.setText(Html.fromHtml(getString(R.string.iveco_contacts_body_2)));
        bottomText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.FAQBtn:
                Bundle args = new Bundle();
                // Opens the section from the application context with an empty Bundle and a
                // home-and-back frame.
                BroadcastSender.openSection(DailyApplication.getInstance().getApplicationContext(),
                        ReportProblemFragment.class,
                        args, BaseActivity.FrameType.HOME_AND_BACK);
                break;
            case R.id.VisitIvecoImage:
                // This action string is the value of Intent.ACTION_VIEW, so the URI goes to
                // whatever app handles web links.
                Intent launchBrowser = new Intent("android.intent.action.VIEW");
                launchBrowser.setData(Uri.parse("http://www.vendor.example/Pages/welcome.html"));
                startActivity(launchBrowser);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.iveco_contacts_new_layout, container, false);

        bottomText = (TextView) root.findViewById(R.id.bottomTextView);
        topText = (TextView) root.findViewById(R.id.topTextView);
        faqButton = (Button) root.findViewById(R.id.FAQBtn);
        visitWebsiteImage = (ImageView) root.findViewById(R.id.VisitIvecoImage);
        TextView titleText = (TextView) root.findViewById(R.id.titleView);
        // One listener serves both views, and onClick tells them apart by getId.
        faqButton.setOnClickListener(this);
        visitWebsiteImage.setOnClickListener(this);
        setupContactText();

        return root;
    }
}
