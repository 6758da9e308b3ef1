/*
 * Fades in ten step views on a staggered schedule and reports when the sequence ends.
 * onFinishInflate must bind the views before startAnimation, setAnimationCompleteFlag or
 * cancelAnimation is called. Only the last view's fade carries the listener. When it ends, it sets
 * the completion flag, stores the "animEnd" preference and, 400 ms later, sends the "animation
 * closed event" broadcast. setAnimationCompleteFlag(true) jumps every view straight to full
 * opacity instead.
 */
package eu.jalvirix.dailycompanion.widget;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.storage.BroadcastSender;
import app.log.AppPreferences;

import com.dorvera.businessup.R;

/**
 * Splash Loader
 */
public class SplashAnimationView extends FrameLayout
{
	private View stepView1;
	private View stepView2;
	private View stepView3;
	private View stepView4;
	private View stepView5;
	private View stepView6;
	private View stepView7;
	private View stepView8;
	private View stepView9;
	private View stepView10;
	/**
	 * True once the last fade has ended or after setAnimationCompleteFlag(true); read through
	 * isAnimationComplete.
	 */
	private boolean animationComplete;

	public boolean isAnimationComplete() {
		return animationComplete;
	}

	public SplashAnimationView(Context context) {
		super(context);
	}

	public SplashAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SplashAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Each fade starts at its delay and runs to full opacity, so the steps overlap: step 2 runs
	 * from 175 to 700 ms while step 3 starts at 525 ms. Step 10 starts at 1925 ms and ends at 2100
	 * ms, so its end matches the end of the whole sequence (step 9 also ends at 2100 ms).
	 */
	public void startAnimation() {
		stepView1.animate().setDuration(350).alpha(1.0f);
		stepView2.animate().setDuration(525).setStartDelay(175).alpha(1.0f);
		stepView3.animate().setDuration(350).setStartDelay(525).alpha(1.0f);
		stepView4.animate().setDuration(350).setStartDelay(700).alpha(1.0f);
		stepView5.animate().setDuration(525).setStartDelay(875).alpha(1.0f);
		stepView6.animate().setDuration(350).setStartDelay(1225).alpha(1.0f);
		stepView7.animate().setDuration(525).setStartDelay(1400).alpha(1.0f);
		stepView8.animate().setDuration(350).setStartDelay(1575).alpha(1.0f);
		stepView9.animate().setDuration(350).setStartDelay(1750).alpha(1.0f);
		stepView10.animate().setDuration(175).setStartDelay(1925).alpha(1.0f).setListener(animationListener);
	}

	private Animator.AnimatorListener animationListener = new Animator.AnimatorListener()
	{
		@Override
		public void onAnimationStart(Animator animator) {
		}

		@Override
		public void onAnimationEnd(Animator animator) {
			animationComplete = true;
			AppPreferences.getInstance(getContext()).putBoolean("animEnd", true);
			// The broadcast goes out 400 ms after the last fade, about 2500 ms after
			// startAnimation when nothing is cancelled. Posting on the view runs it on the UI
			// thread.
			stepView10.postDelayed(new Runnable()
			{
				@Override
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putString("ANIMATION_CLOSED", "animation_closed");
					BroadcastSender.send(getContext(), "animation closed event", bundle);
				}
			}, 400);
		}

		@Override
		public void onAnimationCancel(Animator animator) {
			animator.removeAllListeners();
		}

		@Override
		public void onAnimationRepeat(Animator animator) {
		}
	};

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		stepView1 = findViewById(R.id.splashStep01);
		stepView2 = findViewById(R.id.splashStep02);
		stepView3 = findViewById(R.id.splashStep03);
		stepView4 = findViewById(R.id.splashStep04);
		stepView5 = findViewById(R.id.splashStep05);
		stepView6 = findViewById(R.id.splashStep06);
		stepView7 = findViewById(R.id.splashStep07);
		stepView8 = findViewById(R.id.splashStep08);
		stepView9 = findViewById(R.id.splashStep09);
		stepView10 = findViewById(R.id.splashStep10);

	}

	public void setAnimationCompleteFlag(boolean completionFlag) {
		animationComplete = completionFlag;
		// Passing false only clears the flag and leaves every view's alpha as it is.
		if (animationComplete) {
			stepView1.setAlpha(1.0f);
			stepView2.setAlpha(1.0f);
			stepView3.setAlpha(1.0f);
			stepView4.setAlpha(1.0f);
			stepView5.setAlpha(1.0f);
			stepView6.setAlpha(1.0f);
			stepView7.setAlpha(1.0f);
			stepView8.setAlpha(1.0f);
			stepView9.setAlpha(1.0f);
			stepView10.setAlpha(1.0f);
		}
	}

	public void cancelAnimation() {
		stepView1.animate().cancel();
		stepView2.animate().cancel();
		stepView3.animate().cancel();
		stepView4.animate().cancel();
		stepView5.animate().cancel();
		stepView6.animate().cancel();
		stepView7.animate().cancel();
		stepView8.animate().cancel();
		stepView9.animate().cancel();
		stepView10.animate().cancel();
	}
}
