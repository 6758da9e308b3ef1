/*
 * Shows a conditions screen that moves on when the accept button is pressed or when a 10 s
 * countdown ends, and both paths go through continueAfterConditions. While the BUP_DESCOPING
 * preference is true, which is its default, that method clears it, sends a help-request-changed
 * broadcast with false and opens BupPostMortemActivity. Otherwise it opens MainActivity, and
 * either way this screen finishes. A countdown that ends while the activity is stopped is deferred
 * to onResume, and the remaining time is carried across recreation through the saved state.
 */
package eu.jalvirix.dailycompanion.sections;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.dialog.generic.GenericDialogFragment;
import app.log.AppPreferences;
import app.log.Logger;
import app.storage.BroadcastSender;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.ElementalActivity;
import eu.jalvirix.dailycompanion.activity.MainActivity;

public class PayAttention extends ElementalActivity implements GenericDialogFragment.ResultListener
{
    /**
     * Created in onCreate and cancelled whenever this screen navigates away, so a later onFinish
     * cannot trigger a second navigation.
     */
    CountDownTimer countDownTimer;
    boolean stopped = false;
    /**
     * Set when the timer ends between onStop and onResume. onResume then performs the navigation
     * the timer skipped.
     */
    boolean finishedWhileStopped = false;
    /**
     * Remaining time at the latest tick, which onSaveInstanceState saves. It stays 0 until the
     * first tick.
     */
    long lastTickMillis = 0L;

    long remainingMillis;
    private AppPreferences preferences;

    Button acceptButton;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.pay_attention_layout );

        preferences = AppPreferences.getInstance(this);

        acceptButton = findViewById(R.id.btnAcceptConditions);
        acceptButton.setOnClickListener(
            view -> continueAfterConditions()
        );

        // A fresh start waits 10,000 ms. A recreated activity resumes from the saved value, for
        // example 6,500 ms if that was the last tick before saving.
        remainingMillis = (savedInstanceState != null ? savedInstanceState.getLong("REMAINING_MILLISECONDS") : 10000);
        countDownTimer = new CountDownTimer(remainingMillis, 500)
        {

            public void onTick(long millisUntilFinished)
            {
                lastTickMillis = millisUntilFinished;
                Logger.logSilent("TAG", String.valueOf(millisUntilFinished));
            }

            public void onFinish()
            {
                if (stopped)
                {
                    finishedWhileStopped = true;
                }
                else
                {
                    continueAfterConditions();
                }
            }
        }.start();
    }

    private void continueAfterConditions()
    {
        // While the flag is absent or true, this takes the post-mortem path once and then clears
        // it, so later runs go to MainActivity.
        if( preferences.getBoolean("BUP_DESCOPING", true) )
        {
            preferences.putBoolean("BUP_DESCOPING", false);
            BroadcastSender.sendHelpRequestChanged(this, false);
            goToPostMortem();
        }
        else
        {
            goToMain();
        }
    }

    private void goToMain()
    {
        // Cancelled before leaving, so a pending onFinish cannot call continueAfterConditions
        // again.
        if (countDownTimer != null)
            countDownTimer.cancel();
        finish();

        startActivity(new Intent(this, MainActivity.class));
    }

    private void goToPostMortem()
    {
        if (countDownTimer != null)
            countDownTimer.cancel();
        finish();

        startActivity(new Intent(this, BupPostMortemActivity.class));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        countDownTimer.cancel();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        stopped = false;
        // onFinish skipped the navigation while the screen was stopped, so it is done now that the
        // screen is visible again.
        if (finishedWhileStopped)
        {
            finishedWhileStopped = false;
            continueAfterConditions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putLong("REMAINING_MILLISECONDS", lastTickMillis);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        stopped = true;
    }

    @Override public void onResult(DialogFragment source, int code, Bundle data) {}

    @Override
    public boolean onResultWithCode(DialogFragment source, int resultCode, int returnCode, Bundle data)
    {
        switch(resultCode)
        {
            // Only this result code is handled here. For it, true is returned whether or not
            // returnCode led to navigation.
            case -897:
                if(returnCode == 801)
                {
                    goToMain();
                }
                break;
            default:
                return super.onResultWithCode(source, resultCode, returnCode, data);
        }

        return true;
    }


    /**
     * Back is ignored, so the screen is left only through the button, the timer or the dialog
     * result.
     */
    @Override public void onBackPressed() { /* no-op */ }
}
