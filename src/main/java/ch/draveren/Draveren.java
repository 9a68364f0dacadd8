/*
 * Main activity. onCreate loads or creates a stored phone id, builds the shared file cache and
 * clears cached database rows when the device language changed. It then starts a two-stage splash
 * run through a Handler: the logo for two seconds, then a random image for two seconds. After that
 * the splash is hidden and the tabs are built. Navigation then goes through TabManager, whose back
 * stack the back button uses. Static fields and getLang let other classes read the phone id, cache
 * and language, and onStart and onStop bracket the activity for analytics.
 */
package ch.draveren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import ch.draveren.db.HealthCentersDAO;
import ch.draveren.db.HealthTipsDAO;
import ch.draveren.db.OffersDAO;
import ch.draveren.fragment.HomeFragment;
import ch.draveren.fragment.advantage.DraverenAdvantageFragment;
import ch.draveren.fragment.health.HealthFragment;
import ch.draveren.fragment.profile.MyProfileFragment;
import ch.draveren.fragment.service.CustomerServiceFragment;
import ch.draveren.helper.FileCache;
import ch.draveren.helper.TabManager;
import ch.draveren.settings.SettingsActivity;
import ch.draveren.settings.SettingsActivityHC;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class Draveren extends FragmentActivity {
	public TabManager tabManager;
	public static Map<Integer, String> methods;
	/**
	 * Static so other classes can reach it; replaced on each onCreate.
	 */
	public static FileCache fileCache;
	/**
	 * Delay in milliseconds for each splash stage, about four seconds in total.
	 */
	private static final long SPLASHTIME = 2000;
	private static final int STOPSPLASH = 0;
	private static final int SHOW_RANDOM_IMAGE = 1;
	/**
	 * Null until setupPhoneId runs in the first onCreate.
	 */
	private static String phoneId;

	private TabHost tabHost;
	private ImageView splash;
	/**
	 * showRandomImage uses nextInt(5), so indices 0 to 4 must match these five entries.
	 */
	private int[] ids = { R.drawable.splash1, R.drawable.splash2, R.drawable.splash3, R.drawable.splash4, R.drawable.splash5 };

	/**
	 * Created during field setup on the UI thread, so its messages run there. SHOW_RANDOM_IMAGE
	 * leads to STOPSPLASH, which leads to initTabs.
	 */
	private Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case STOPSPLASH:
				// remove SplashScreen from view
				splash.setVisibility(View.GONE);
				// initialize the TabHost
				initTabs();
				break;
			case SHOW_RANDOM_IMAGE:
				showRandomImage();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onBackPressed() {
		// tabManager stays null during the splash. With one back-stack entry or none, the default
		// back action finishes the activity.
		if (tabManager == null || tabManager.backStack == null || tabManager.backStack.size() <= 1)
			super.onBackPressed();
		else
			tabManager.goBack();
	}

	private void setupPhoneId() {
		SharedPreferences settings = getSharedPreferences("phone", Context.MODE_PRIVATE);
		phoneId = settings.getString("phone_id", "");
		// An empty default means no id was stored yet, so a random UUID is created once and reused
		// on later launches.
		if (phoneId.length() == 0) {
			SharedPreferences.Editor editor = settings.edit();
			UUID uuid = UUID.randomUUID();
			String id = uuid.toString();
			editor.putString("phone_id", id);
			// Commit the edits!
			editor.commit();
			phoneId = id;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		setupPhoneId();

		fileCache = new FileCache(this, "tips", "offers");

		// Runs before the tabs exist, so no fragment reads rows left over from an old language.
		checkLanguage();

		splash = (ImageView) findViewById(R.id.splashscreen);
		showDraverenLogo();
	}

	private void showDraverenLogo() {
		Resources res = getResources();
		splash.setImageDrawable(res.getDrawable(R.drawable.logo_big));

		Message msg = new Message();
		msg.what = SHOW_RANDOM_IMAGE;
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	}

	private void checkLanguage() {
		String lang = getLang();
		SharedPreferences settings = getSharedPreferences("phone", Context.MODE_PRIVATE);
		String savedLang = settings.getString("lang", "");
		// On first launch the saved value is "", so this always differs. A switch from de to fr
		// deletes tips, offers and health centers and stores fr.
		if (!savedLang.equals(lang)) {
			// delete offers and health tips from db
			HealthTipsDAO htDao = new HealthTipsDAO(this);
			htDao.deleteAll();

			OffersDAO oDao = new OffersDAO(this);
			oDao.deleteAll();

			HealthCentersDAO hcDao = new HealthCentersDAO(this);
			hcDao.deleteAll();
			// save language
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("lang", lang);
			editor.commit();
		}
	}

	private void showRandomImage() {
		Resources res = getResources();
		Random rand = new Random();
		int index = rand.nextInt(5);
		splash.setImageDrawable(res.getDrawable(ids[index]));

		Message msg = new Message();
		msg.what = STOPSPLASH;
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	}

	private void initTabs() {
		Resources res = getResources();
		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		// A TabHost found by id must have setup called before tabs are added.
		tabHost.setup();

		tabManager = new TabManager(this, tabHost, R.id.realtabcontent);

		tabManager.addTab(tabWidget, tabHost.newTabSpec("health"), res.getString(R.string.Health), res.getDrawable(R.drawable.ic_tab_health), HealthFragment.class, null);
		tabManager.addTab(tabWidget, tabHost.newTabSpec("sw"), res.getString(R.string.DRAVEREN_advantage), res.getDrawable(R.drawable.ic_tab_draveren_benefits), DraverenAdvantageFragment.class, null);
		tabManager.addTab(tabWidget, tabHost.newTabSpec("cs"), res.getString(R.string.Customer_service), res.getDrawable(R.drawable.ic_tab_customer_service), CustomerServiceFragment.class, null);
		tabManager.addTab(tabWidget, tabHost.newTabSpec("pr"), res.getString(R.string.My_profile), res.getDrawable(R.drawable.ic_tab_my_profile), MyProfileFragment.class, null);

		// Home is shown first, separate from the four tabs.
		tabManager.navigateTo(HomeFragment.class, "home", null);
	}

	public static String getPhoneId() {
		return phoneId;
	}

	public static String getLang() {
		String lang = Locale.getDefault().getLanguage();
		// Any other language falls back to English, so "es" gives "en".
		if (!lang.equals("en") && !lang.equals("de") && !lang.equals("fr") && !lang.equals("it")) {
			lang = "en";
		}
		return lang;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// There is no active network when getActiveNetworkInfo returns null.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Splash messages still queued would otherwise run initTabs on this finished activity.
		splashHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) { 
		case R.id.menu_settings:
			// Devices before Honeycomb get SettingsActivity; newer ones get SettingsActivityHC.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				startActivity(new Intent(this, SettingsActivity.class)); 
			}
			else {
		        startActivity(new Intent(this, SettingsActivityHC.class)); 
			}
			return true; 
		default:
			// Returning false leaves the item for other handlers.
			return false;
		}
	}
}
