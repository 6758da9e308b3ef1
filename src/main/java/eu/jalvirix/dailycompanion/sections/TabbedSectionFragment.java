/*
 * Hosts a ViewPager whose pages, count and titles come from a SectionProvider class named in the
 * arguments, with a tab strip and a filter label above. Per-page filter stacks live in a static
 * SparseArray. Local broadcasts push a string onto them or pop one off. For section type 1, the
 * label shows the selected page's stack. Page selection is broadcast locally with its index.
 * ConnectionPropagator starts in onAttach and stops in onSectionClosing, which also discards the
 * filter stacks. The static argument builders produce the bundle that onCreateView reads.
 */
package eu.jalvirix.dailycompanion.sections;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.log.Logger;
import app.storage.BroadcastSender;
import app.storage.SectionProvider;
import app.storage.TypefaceCache;

import com.astuetz.PagerSlidingTabStrip;
import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.sections.settings.ConnectionPropagator;

import java.util.LinkedList;

/**
 * <p>
 * Tab based sections, incorporation {@link ViewPager} and
 * {@link PagerSlidingTabStrip}
 * </p>
 */
public class TabbedSectionFragment extends PermissionFragment {

	/** stacked filter titles per page */
	private static SparseArray<LinkedList<String>> pageTitleFilters;

	/**
	 * Broadcast when a page settles as selected, with its index under PAGE_POS_EXTRA.
	 */
	public static String PAGE_SELECTED_ACTION = "BROADCAST_ACTION_TABBED_PAGE_SELECTED";
	public static String PAGE_POS_EXTRA        = "BROADCAST_EXTRA_TABBED_PAGE_POS";
	/**
	 * Broadcast by onSectionClosing with no extras.
	 */
	public static String SECTION_CLOSING_ACTION = "BROADCAST_ACTION_TABBED_SECTION_CLOSING";

	/**
	 * Set when onPageSelected has already broadcast, so the following idle scroll state does not
	 * broadcast the same page again.
	 */
	private boolean pageSelectionSent = false;
	/**
	 * Static, so it is shared by every instance; it is reset to 0 only when a fragment is created
	 * without saved state, and both onPageSelected and onPageScrolled overwrite it.
	 */
	public static int currentPage;
	/** viewPager reference */
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	/** pagerAdapter reference */
	private TabPagerAdapter pagerAdapter;
	/** broadcastManager reference */
	private LocalBroadcastManager broadcastManager;
	private String noFilterText;
	private TextView filterTextView;

	/**
	 * With 0 the container shows the settings title and an empty filter text; only 1 makes
	 * updateFilterForPage change the label.
	 */
	private int sectionType;

	private View filterContainer;
	/**
	 * Saved under "filter" in onSaveInstanceState and restored in onCreate, so the label survives
	 * recreation.
	 */
	private String currentFilter;

	@Override
	public BaseActivity.FrameType getBackgroundType() {
		return BaseActivity.FrameType.ONLY_BACK;
	}

	private BroadcastReceiver filterReceiver;

	{
		// The page id is read before the action is checked. An update pushes the new string,
		// defaulting to "", and a pop removes the newest entry. In both cases the label is then
		// recomputed for that page id.
		filterReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action != null) {
					Bundle bundle = intent.getExtras();
					int pageId = bundle.getInt("eu.jalvirix.dailycompanion.PAGE_ID_TITLE_FIELD");
					if ("eu.jalvirix.dailycompanion.ACTION_UPDATE_TAB_TITLE_FILTER".equals(action)) {
						String newFilter = bundle.getString("eu.jalvirix.dailycompanion.NEW_TITLE_FIELD", "");
						addPageFilter(pageId, newFilter);
					} else if ("eu.jalvirix.dailycompanion.ACTION_POP_TAB_TITLE_FILTER".equals(action)) {
						removePageFilter(pageId);
					}
					updateFilterForPage(pageId);
				}
			}
		};
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onResume, onPause and notifySelectedPage all use this manager, so they rely on attach
		// having run first.
		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// Started on attach and stopped in onSectionClosing.
		ConnectionPropagator.start(broadcastManager);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored fragment gets back only its filter text; currentPage keeps its static value
		// instead of being reset.
		if(savedInstanceState != null){
			currentFilter = savedInstanceState.getString("filter", null);
		}
		else
			currentPage = 0;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.tab_navigation_layout,
				container, false);
		this.viewPager = (ViewPager) layout.findViewById(R.id.pager);

		Bundle args = getArguments();
		int type = args.getInt("type", 0);
		sectionType = type;
		args.getInt("titleViewRefId", -1);
		String fragmentFactoryClassName = args.getString("factoryName");
		noFilterText = getString(R.string.multimedia_active_filter_none);
		filterContainer = layout.findViewById(R.id.filterLabelContainer);
		setViewState(filterContainer, false);
		filterTextView = (TextView) filterContainer.findViewById(R.id.filterTextView);
		if (type == 0) {
			((TextView)filterContainer.findViewById(R.id.title)).setText(getString(R.string.label_settings));
			filterTextView.setText("");
		} else {
			// For non-settings types the label shows the restored filter, or the no-filter text in
			// italics when it is null.
			updateFilterLabel(currentFilter);

		}
		// The provider class is loaded by name and built with its no-argument constructor. If
		// either step throws one of the three caught exceptions, the stack trace is printed and
		// the layout is returned without an adapter.
		try {
			@SuppressWarnings("unchecked")
			Class<SectionProvider> menuClass = (Class<SectionProvider>) Class.forName(fragmentFactoryClassName);
			SectionProvider menu = menuClass.newInstance();
			Bundle extraArguments = args.getBundle("extraArgs");
			// A missing extras bundle is replaced by an empty one, so the provider always receives
			// a non-null bundle.
			if (extraArguments == null) {
				extraArguments = new Bundle();
			}
			menu.setBundle(extraArguments);
			this.pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), menu, getActivity());

			this.viewPager.setAdapter(this.pagerAdapter);
			// Keeps two pages on each side of the current one alive.
			this.viewPager.setOffscreenPageLimit(2);
			this.tabStrip = (PagerSlidingTabStrip) layout.findViewById(R.id.tabs);
			this.tabStrip.setViewPager(this.viewPager);
			int startPage = args.getInt("startPage", -1);
			// The start page applies only on first creation and only within 0 to count minus 1.
			// For example, with 3 pages a startPage of 3 is ignored, and so is the -1 default
			// written by createArguments.
			if (savedInstanceState == null && (pagerAdapter != null) && (startPage >= 0) && (startPage < pagerAdapter.getCount())) {
				viewPager.setCurrentItem(startPage);
			}
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		} catch (IllegalAccessException iae) {
			iae.printStackTrace();
		} catch (java.lang.InstantiationException ie) {
			ie.printStackTrace();
		}

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(
				"eu.jalvirix.dailycompanion.ACTION_UPDATE_TAB_TITLE_FILTER");
		intentFilter.addAction("eu.jalvirix.dailycompanion.ACTION_POP_TAB_TITLE_FILTER");
		broadcastManager.registerReceiver(filterReceiver, intentFilter);
		// The listener is set again on every resume and drives the page-selection broadcasts.
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				// If onPageScrolled has already moved currentPage to the new page, this skips the
				// broadcast and leaves pageSelectionSent false, so the idle state change sends it
				// instead.
				if (currentPage != page) {
					Logger.logSilent("mmm", "onPageSelected. postion : " + page);
					currentPage = page;
					pageSelectionSent = true;
					notifySelectedPage(currentPage);
				}
			}

			private void notifySelectedPage(int position) {
				Logger.logSilent("mmm", " ******* notifySelectedPage : " + position);
				Intent intent = new Intent(PAGE_SELECTED_ACTION);
				Bundle data = new Bundle();
				data.putInt(PAGE_POS_EXTRA, position);
				intent.putExtras(data);
				// Sends the selection broadcast first, then refreshes the filter label for the
				// same position.
				broadcastManager.sendBroadcast(intent);
				updateFilterForPage(position);
			}

			@Override
			public void onPageScrolled(int position, float posOffset, int newPosOffset) {
				if (currentPage != position) {
					Logger.logSilent("mmm", "on page scrolled. postion : " + position + " - posOffset: " + posOffset);
					currentPage = position;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				Logger.logSilent("mmm", "onPageScrollStateChanged. state : " + state);
				// At idle the flag is either consumed or, if onPageSelected did not broadcast,
				// currentPage is broadcast now. This also happens after a drag that returns to the
				// same page.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					if (pageSelectionSent) {
						pageSelectionSent = false;
					} else {
						notifySelectedPage(currentPage);
					}
				}
			}
		});
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so filter broadcasts are handled only while
		// resumed.
		broadcastManager.unregisterReceiver(filterReceiver);
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null filter is not stored, so onCreate's default of null restores it as no filter.
		if(currentFilter != null) {
			outState.putString("filter", currentFilter);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * tab navigation adapter private class
	 */
	private class TabPagerAdapter extends FragmentPagerAdapter {

		/** fragmentFactory reference */
		private SectionProvider factory;
		/**
		 * Passed to the provider when page titles are requested.
		 */
		private Context context;

		/**
		 * Constructor
		 * 
		 * @param manager
		 *            : FragmentManager
		 * @param menu
		 *            : fragment factory
		 * @param context
		 *            : Context
		 */
		public TabPagerAdapter(FragmentManager manager,
				SectionProvider menu,
				Context context) {
			super(manager);
			this.factory = menu;
			this.context = context;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when the child fragment manager has no fragment
			// yet for the position, so the provider builds each page once per manager.
			return this.factory.createFragment(position);
		}

		@Override
		public int getCount() {
			return this.factory.getCount();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return factory.getTitle(context, position);
		}

	}

	/**
	 * <p>
	 * Closes the section, stops the connection propagation, clears the page
	 * filters and notifies the section closing.
	 * </p>
	 */
	@Override
	public void onSectionClosing() {
		BroadcastSender.hideKeyboard(getActivity());
		// sends ConnectionPropagator a request to stop
		ConnectionPropagator.stop();

		// The stacks are static and would otherwise carry over to the next tabbed section; nulling
		// them makes addPageFilter create a fresh array.
		if (pageTitleFilters != null) {
			pageTitleFilters.clear();
			pageTitleFilters = null;
		}
		BroadcastSender.send(getActivity(), SECTION_CLOSING_ACTION, null);
	}

	/**
	 * slim argument list creation
	 * 
	 * @param type
	 *            int
	 * @param fragmentFactoryClassName
	 *            String
	 * @return : Bundle
	 */
	public static Bundle createArguments(int type,
			String fragmentFactoryClassName) {
		// Passes -1, which buildArguments treats as no start page.
		return createArgumentsWithStartPage(type, fragmentFactoryClassName, -1);
	}

	/**
	 * argument list creation with start page
	 * 
	 * @param type
	 *            int
	 * @param fragmentFactoryClassName
	 *            String
	 * @param startPage
	 *            int
	 * @return : Bundle
	 */
	public static Bundle createArgumentsWithStartPage(int type,
			String fragmentFactoryClassName, int startPage) {
		return buildArguments(type, fragmentFactoryClassName, startPage, null);
	}

	/**
	 * argument list creation with extras
	 * 
	 * @param type
	 *            :
	 * @param fragmentFactoryClassName
	 *            :
	 * @param extras
	 *            :
	 * @return : Bundle
	 */
	public static Bundle createArgumentsWithExtras(int type,
			String fragmentFactoryClassName, Bundle extras) {
		return buildArguments(type, fragmentFactoryClassName, -1, extras);
	}

	/**
	 * The startPage key is written only when the index is 0 or more, and extraArgs only when
	 * non-null; onCreateView then falls back to -1 and an empty bundle. For example,
	 * buildArguments(1, name, 2, null) yields type 1, factoryName and startPage 2.
	 */
	public static Bundle buildArguments(int type, String fragmentFactoryClassName,
			int startPageIndex, Bundle extras) {
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("factoryName", fragmentFactoryClassName);
		if (startPageIndex >= 0) {
			args.putInt("startPage", startPageIndex);
		}
		if (extras != null) {
			args.putBundle("extraArgs", extras);
		}
		return args;
	}

	/**
	 * Acts only for section type 1. A one-entry stack ["A"] shows "A", a stack ["A", "B"] shows
	 * "../B", and a missing or empty stack gives null, which shows the no-filter text.
	 */
	private void updateFilterForPage(int pageIndex) {
		LinkedList<String> filterList;
		if (sectionType == 1) {
			filterList = pageTitleFilters != null ? pageTitleFilters.get(pageIndex) : null;
			if ((filterList != null) && (filterList.size() > 0)) {
				if (filterList.size() == 1) {
					currentFilter = filterList.getFirst();
				} else {
					currentFilter = "../" + filterList.getLast();
				}
			} else {
				currentFilter = null;
			}
			updateFilterLabel(currentFilter);
		}
	}

	/**
	 * Lazily creates the array with an initial capacity of 5 and a stack per page; entries are
	 * appended at the end, and duplicates are kept.
	 */
	private void addPageFilter(int pageIndex, String filterString) {
		if (pageTitleFilters == null) {
			pageTitleFilters = new SparseArray<LinkedList<String>>(5);
		}
		LinkedList<String> list = pageTitleFilters.get(pageIndex);
		if (list == null) {
			list = new LinkedList<String>();
			pageTitleFilters.put(pageIndex, list);
		}
		list.addLast(filterString);
	}

	/**
	 * Needs filterTextView from onCreateView. The placeholder is set in italics and a real filter
	 * in normal style, both using the style-2 typeface from TypefaceCache.
	 */
	private void updateFilterLabel(String filter) {
		if (filter == null) {
			filter = noFilterText;
			filterTextView.setTypeface(TypefaceCache.getTypefaceByStyle(2), Typeface.ITALIC);
		} else {
			filterTextView.setTypeface(TypefaceCache.getTypefaceByStyle(2), Typeface.NORMAL);
		}
		filterTextView.setText(filter);
	}

	/**
	 * Popping with no array or an empty stack does nothing; an emptied stack stays in the array
	 * and counts as no filter.
	 */
	private void removePageFilter(int pageIndex) {
		if (pageTitleFilters == null) {
			return;
		}
		LinkedList<String> list = pageTitleFilters.get(pageIndex);
		if (list != null && !list.isEmpty()) {
			list.removeLast();
		}
	}

	/**
	 * Broadcasts the visibility flag under the boolean field key so listeners can react to this
	 * section being shown or hidden.
	 */
	@Override
	public void onVisibilityChanged(boolean visible) {
		Bundle infos = new Bundle();
		infos.putBoolean("eu.jalvirix.dailycompanion.ON_CHANGE_BROADCAST_BOOLEAN_FIELD", visible);
		BroadcastSender.send(getActivity(),
				"eu.jalvirix.dailycompanion.ON_RADIO_BT_CXN_CHANGE_BROADCAST", infos);
	}
}
