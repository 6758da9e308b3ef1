/*
 * Shows a full-screen dialog that pages through tutorial slides. Each page is a SlideFragment
 * built from matching entries of two resource arrays, one of messages and one of images. The
 * arguments decide whether back exits the app and whether closing opens PayAttention. In
 * exit-on-back mode the close button starts hidden and appears on the last page. The application's
 * visible flag records when that has happened.
 */
package eu.jalvirix.dailycompanion.sections;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.log.AppPreferences;
import app.dialog.generic.BaseDialogFragment;
import app.storage.BroadcastSender;

import com.dorvera.businessup.R;
import com.viewpagerindicator.CirclePageIndicator;

import eu.jalvirix.dailycompanion.activity.ExitActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;

/**
 * <p>
 * Modal tutorial dialog full screen.
 * </p>
 */
public class TutorialDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	private boolean closeOnBack       = false;
	/**
	 * The starting value is replaced by the message array length when TutorialPagerAdapter is
	 * constructed.
	 */
	private int pageCount             = 5;
	private int currentPage;
	private Button closeButton;
	private ViewPager pager;
	private CirclePageIndicator pageIndicator;
	private TutorialPagerAdapter tutorialAdapter;
	private boolean closeToLogin      = false;

	public class TutorialPagerAdapter extends FragmentStatePagerAdapter {
		
		private int[] msgResIds;
		private int[] imgResIds;
		public TutorialPagerAdapter(FragmentManager fm, Resources res) {
			super(fm);
			TypedArray msgs = res.obtainTypedArray(R.array.tutorial_msgs);
			TypedArray imgs = res.obtainTypedArray(R.array.tutorial_imgs);
			// The page count comes from the message array; the image array is read at the same
			// indices.
			pageCount = msgs.length();
			msgResIds = new int[pageCount];
			imgResIds = new int[pageCount];
			for (int i = 0; i < msgs.length(); i++) {
				msgResIds[i] = msgs.getResourceId(i, 0);
				imgResIds[i] = imgs.getResourceId(i, 0);
			}
			// Ids are copied into int arrays first, because the TypedArrays must not be read after
			// recycle.
			msgs.recycle();
			imgs.recycle();
		}

		@Override
		public int getCount() {
			return pageCount;
		}
		@Override
		public Fragment getItem(int pos) {
			// Builds a new SlideFragment each time with the "MSG" and "IMG" keys that
			// SlideFragment.onCreate reads.
			Bundle args = new Bundle();
			Fragment fragment = new SlideFragment();
			args.putInt("MSG", msgResIds[pos]);
			args.putInt("IMG", imgResIds[pos]);
			fragment.setArguments(args);
			return fragment;
		}
		
	}
	
	private void hideCloseButton() {
		closeButton.setVisibility(View.INVISIBLE);
	}
	
	private void showCloseButton() {
		closeButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Exits the application when the tutorial closes on back, otherwise
	 * dismisses the dialog.
	 *
	 * @return false
	 */
	@Override
	public boolean onBackPressed() {
		// In exit-on-back mode the app is exited; otherwise the dialog is dismissed. false is
		// returned in both cases.
		if (closeOnBack) {
			ExitActivity.exit(getActivity());
		}
		else
			dismiss();
		return false;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.slide_pager_layout, container, false);
		// Must run before the check below, because initPager is where closeOnBack is read from the
		// arguments.
		initPager(view);

		//Close button
		closeButton = (Button) view.findViewById(R.id.btnClosePager);
		// Without exit-on-back the flag is set true and the button is shown at once; otherwise the
		// flag is false and the button stays hidden until the last page.
		if (!closeOnBack) {
			DailyApplication.getInstance().setAppVisible(true);
			showCloseButton();
		}
		else {
			DailyApplication.getInstance().setAppVisible(false);
			hideCloseButton();
		}
		
		closeButton.setOnClickListener(v -> {
				// Clears the first-launch preference before dismissing. When closeToLogin is set,
				// PayAttention is started and the host activity is finished.
				AppPreferences.getInstance(getActivity()).putBoolean("IS_FIRST_TIME_LAUNCH", false);
				dismiss();
				if(closeToLogin) {
					Intent i = new Intent(getActivity(), PayAttention.class);
					startActivity(i);
					getActivity().finish();
				}
		});
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The dialog window exists after super.onStart, so the full-screen size is applied here.
		getDialog().getWindow().setLayout(
			WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	}

	private void initPager(View view) {
		FragmentManager fm = getChildFragmentManager();
		pager = (ViewPager) view.findViewById(R.id.slidePager);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				
			}
			
			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {
					// Uses the pager's current item rather than the position argument. While the
					// flag is false only the last page reveals the button. For example, with 5
					// pages, reaching index 4 shows it and sets the flag, so paging back keeps it
					// visible.
					currentPage = pager.getCurrentItem();
					if(DailyApplication.getInstance().getAppVisible() == false)
						updateCloseButton(currentPage);
					else 
						showCloseButton();
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Not used by now
			}
		});
		tutorialAdapter = new TutorialPagerAdapter(fm, getResources());
		pager.setAdapter(tutorialAdapter);
		pageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		pageIndicator.setViewPager(pager);

		BroadcastSender.styleIndicator(getActivity(),
				pageIndicator, true);

		closeOnBack = getArguments().getBoolean("onBackClose", false);
		closeToLogin = getArguments().getBoolean("onCloseLaunchLoginActivity", false);
	}

	private void updateCloseButton(int mCurrentPage) {
		// Pages before the last leave the button and the flag unchanged.
		if (mCurrentPage == pageCount -1) {
			showCloseButton();
			DailyApplication.getInstance().setAppVisible(true);
		}
	}

	@Override
	public void onClick(View view) {
	}
}
