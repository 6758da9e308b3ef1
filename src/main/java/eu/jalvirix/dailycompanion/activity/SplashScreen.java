/*
 * Shows the splash animation, then moves on to either a tutorial dialog or the PayAttention
 * activity, finishing itself when it moves on. The animation's end arrives as a local broadcast
 * registered between onStart and onStop, but it is only acted on while the activity is resumed.
 * onResume also checks a stored animEnd preference, so the flow continues if that flag is set.
 * Whether the animation is complete survives recreation through the saved-instance bundle, so a
 * finished animation is not replayed.
 */
package eu.jalvirix.dailycompanion.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.AppPreferences;
import app.log.Logger;
import app.storage.BroadcastSender;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.sections.PayAttention;
import eu.jalvirix.dailycompanion.widget.LoadingView;
import eu.jalvirix.dailycompanion.widget.SplashAnimationView;

public class SplashScreen extends ElementalActivity implements View.OnClickListener {

    private SplashAnimationView animationView;
    private LoadingView loadingView;
    private boolean animationComplete;
    private AppPreferences preferences;
    /**
     * Set false in onPause and true in onResume; the receiver ignores broadcasts that arrive while
     * it is false.
     */
    boolean resumed = true;

    private boolean isProcessingRequest() {
        return AppPreferences.getInstance(getApplicationContext()).getBoolean("PROCESSING_REQUEST", false);
    }

    /**
     * Clears animEnd so onResume does not repeat the step. When the tutorial cannot be skipped, it
     * goes through showTutorialOrContinue and clears the version-update flag; otherwise it opens
     * PayAttention directly.
     */
    private BroadcastReceiver animationEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (resumed) {
                preferences.remove("animEnd");
                if (!BroadcastSender.canSkipTutorial(context)){
                    showTutorialOrContinue();
                    AppPreferences.getInstance(context).putBoolean(versionUpdateKey, false);
                } else {
                    launchPayAttention();
                }
            }
        }
    };

    private void showTutorialOrContinue() {
        // IS_FIRST_TIME_LAUNCH defaults to true, so a missing preference shows the tutorial.
        if (preferences.getBoolean("IS_FIRST_TIME_LAUNCH", true)) {
            BroadcastSender.createTutorialDialog(true, true).show(getSupportFragmentManager(), "tutorial");
        } else {
            launchPayAttention();
        }
    }

    @Override
    public void onBackPressed() {
        // Back during the animation cancels it and closes the splash without moving on; once the
        // animation is complete, normal back handling applies.
        if (!animationView.isAnimationComplete()) {
            animationView.cancelAnimation();
            finishSplash();
        } else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A copy that is not the task root closes at once unless the forceRestart extra is true.
        // The layout is then never set, which is why onDestroy checks animationView for null.
        if (!isTaskRoot()
                && !intent.getBooleanExtra("forceRestart", false)) {

            finish();
            return;
        }
        setContentView(R.layout.activity_splash_screen);
        findViewById(R.id.mainLayout).setOnClickListener(this);
        animationView = (SplashAnimationView) findViewById(R.id.splashLayout);
        preferences = AppPreferences.getInstance(this);
        loadingView = (LoadingView) findViewById(R.id.loadingViewLogin);

        // Restores completion so a recreated activity does not replay the finished animation.
        if (savedInstanceState != null) {
            animationComplete = savedInstanceState.getBoolean("isAnimComplete", false);
            animationView.setAnimationCompleteFlag(animationComplete);
        }
        if (!animationComplete) {
            animationView.startAnimation();
        }

        BroadcastSender.init(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        if (animationView != null)
            animationView.cancelAnimation();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.logSilent("TAG", "onPause()");
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the loading view when the PROCESSING_REQUEST preference is still true.
        if (isProcessingRequest())
            startLoading();
        resumed = true;
        // Continues the flow here if the animEnd preference is set, removing it first so the step
        // runs once.
        if (preferences.getBoolean("animEnd", false)) {
            preferences.remove("animEnd");
            showTutorialOrContinue();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isAnimComplete", animationView.isAnimationComplete());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(animationEndReceiver,
                        new IntentFilter("animation closed event"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(animationEndReceiver);
    }

    private void launchPayAttention() {
        // Finishes the splash before starting PayAttention, so back from there does not return to
        // it.
        finish();
        Intent intent = new Intent(this, PayAttention.class);
        startActivity(intent);
    }

    public void startLoading() {
        showLoadingIndicator();
    }

    protected void showLoadingIndicator() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void finishSplash() {
        // Removes animEnd so a leftover flag cannot trigger the tutorial step on a later resume.
        preferences.remove("animEnd");
        finish();
    }

    @Override
    public void onClick(View v) {
    }

}
