/*
 * Holds app-wide constants: the media browsing categories, preference key strings, the package
 * names of companion apps with the store links built from them, and a method that builds the
 * privacy notice link.
 */
package app;

import app.storage.BroadcastSender;

import java.util.Locale;

public class AppConstants {
	
	public static enum MediaCategory { 
		ALL, ALBUM, ARTIST, FOLDER, GENRE, PLAYLIST;
		/**
		 * Caches values() once, since each values() call returns a new array.
		 */
		public static MediaCategory[] categories = MediaCategory.values();
	}

	public static String getPrivacyNoticeUrl() {
		// The code parameter is derived from the default locale on every call, so a locale change
		// between calls changes the returned link.
		String cc = BroadcastSender.localeCode(Locale.getDefault());
		String bb = "IVC_DAILY_BUSINESS_UP";
		return "http://www.privacy.example/pages/Privacy_Notice.html?code=" + cc + "&brand=" + bb;
	}

	public static String dashboardWidgetKey = "EXT_DASHBOARD_WIDGET";
	public static String dashboardLayoutTypeKey = "EXT_DASHBOARD_LAYOUT_TYPE";

	public static String browsingLoadTypeKey = "MEDIA_BROWSING_LAST_MUSIC_LOAD_TYPE";
	public static String browsingFilterIdKey = "MEDIA_BROWSING_LAST_FILTER_ID";

	public static String ansPackageName = "com.IvecoAns24";

	public static String easyGuidePackageName = "com.cnhi.iveco.easyguide";
	/**
	 * Built during class initialization; this works because easyGuidePackageName is declared, and
	 * so assigned, before this field.
	 */
	public static String easyGuideStoreUrl = "https://play.google.com/store/apps/details?id="+ AppConstants.easyGuidePackageName;

	public static String truckPackageName = "com.sygic.truck";

	public static String easyDailyPackageName = "com.dorvera.easydaily";
	/**
	 * Relies on the same declaration order as easyGuideStoreUrl.
	 */
	public static String easyDailyStoreUrl = "https://play.google.com/store/apps/details?id="+ AppConstants.easyDailyPackageName;
}
