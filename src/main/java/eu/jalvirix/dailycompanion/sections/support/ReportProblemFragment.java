/*
 * Runs the entry page of the problem-report help. A WebView shows introductory HTML, a ListView
 * shows problem titles, and a button opens the privacy notice in a browser. Tapping a row opens
 * ReportProblemDetailFragment and passes the row position as PROBLEM_NUMBER. That position is used
 * as an index into a second HTML array, so the title array and the HTML array must stay in the
 * same order and have the same length.
 */
package eu.jalvirix.dailycompanion.sections.support;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import app.AppConstants;
import app.storage.BroadcastSender;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.widget.ScalableImageButton;

public class ReportProblemFragment extends PermissionFragment implements View.OnClickListener {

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
    private Button privacyNoticeButton;
    private ListView problemList;
    private static String ASSET_BASE_URL = "file:///android_asset/report_a_problem_imgs/";
    private boolean showBackButton = false;
    private ScalableImageButton backButton;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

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

    }

        @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_report_problem_detail, container, false);
        webView = (WebView) root.findViewById(R.id.reportProblemDetailWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Uses the same font wrapper and size resource as the detail page, so both pages render
        // alike.
        String page_text = "<font face=\"Helvetica Neue\" size=\""+getResources().getInteger(R.integer.report_detail_text)+"\" color=\"white\">" + getResources().getString(R.string.report_home_html) + "</font>";
        webView.loadDataWithBaseURL(ASSET_BASE_URL, page_text,"text/html", null, null);

        View titleHeader = root.findViewById(R.id.report_problem_title);
        setViewState(titleHeader, true);

        problemList = (ListView)root.findViewById(R.id.report_problem_list);
        // Each string becomes one list row, in array order.
        String[] problemStrings = getResources().getStringArray(R.array.report_problem_strings);

        ArrayAdapter<String> problemListAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, problemStrings) {};

        problemList.setAdapter(problemListAdapter);
        // Positions are zero-based, so tapping the third row sends PROBLEM_NUMBER 2.
        problemList.setOnItemClickListener((parent, view, position, id) -> {
            Bundle args = new Bundle();
            args.putInt("PROBLEM_NUMBER", position);
            // A fresh Bundle is built on every tap, so each detail page gets only its own index.
            BroadcastSender.openSection(
                    getActivity(),
                    ReportProblemDetailFragment.class,
                    args,
                    BaseActivity.FrameType.HOME_AND_BACK
            );
        });

        privacyNoticeButton = (Button)root.findViewById(R.id.privacy_notice);
        privacyNoticeButton.setOnClickListener(v -> {
            // The URL is fetched on every click, not cached when the view is created.
            String url = AppConstants.getPrivacyNoticeUrl();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });
        // The bitwise OR adds underlining and keeps the paint flags already set.
        privacyNoticeButton.setPaintFlags(privacyNoticeButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        backButton = (ScalableImageButton) root.findViewById(R.id.imBtn_back);
        // showBackButton is false as initialised, so the back button stays hidden and takes no
        // clicks.
        updateBackButton();

        return root;
    }
}
