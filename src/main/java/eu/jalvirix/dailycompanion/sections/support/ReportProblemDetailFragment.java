package eu.jalvirix.dailycompanion.sections.support;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.widget.ScalableImageButton;

public class ReportProblemDetailFragment extends PermissionFragment implements View.OnClickListener {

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
        return BaseActivity.FrameType.HOME_AND_BACK;
    }

    private WebView webView;
    private static String ASSET_BASE_URL = "file:///android_asset/report_a_problem_imgs/";
    private boolean showBackButton = false;
    private ScalableImageButton backButton;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private int problemNumber = 0; //Set to 0 in case PROBLEM_NUMBER not passed in as an argument.

    /**
     * INVISIBLE keeps the button's layout space, and clearing the listener stops a hidden button
     * from reacting to taps.
     */
    private void updateBackButton() {
        if (showBackButton) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this);
        } else {
            backButton.setVisibility(View.INVISIBLE);
            backButton.setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        int i_id = v.getId();
        // Only the back button id is handled. popBackStack queues the pop rather than running it
        // at once.
        if (i_id == R.id.imBtn_back) {
            FragmentManager fm = null;
            if (getActivity() != null) {
                fm = getActivity().getSupportFragmentManager();
                if (fm != null) {
                    fm.popBackStack();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_report_problem_problem_detail, container, false);
        String[] problemHTML = getResources().getStringArray(R.array.report_problem_html_strings);

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 when the key is missing, which matches the field's default.
            problemNumber = args.getInt("PROBLEM_NUMBER");
        }

        webView = (WebView) root.findViewById(R.id.reportProblemWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("http://")) //open external web links in the browser
                {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                if (url != null && url.startsWith("tel:")) //allow telephone calls
                {
                    // ACTION_DIAL opens the dialer with the number filled in and leaves the call
                    // to the user.
                    Intent i = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    startActivity(i);
                    return true;
                }

                // Returning false lets the WebView load the URL itself.
                return false;
            }
        });

        // Wraps the chosen entry in a white font tag whose size comes from an integer resource.
        // For example, PROBLEM_NUMBER 2 picks the third array entry.
        String page_text = "<font face=\"Helvetica Neue\" size=\"" + getResources().getInteger(R.integer.report_detail_text) + "\" color=\"white\">" + problemHTML[problemNumber] + "</font>";
        // The base URL lets relative img src paths load from the assets folder. Passing null for
        // encoding and history URL leaves both at their defaults.
        webView.loadDataWithBaseURL(ASSET_BASE_URL, page_text, "text/html", null, null);

        View titleHeader = root.findViewById(R.id.report_problem_title);
        setViewState(titleHeader, true);

        backButton = (ScalableImageButton) root.findViewById(R.id.imBtn_back);
        // showBackButton is false as initialised, so this call hides the button and removes its
        // listener.
        updateBackButton();

        return root;
    }
}
