package com.selvilia.icosmostravellibrary;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioGroup;

import com.android.vending.billing.StoreBilling;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selvilia.icosmostravellibrary.data.ContentCategory;
import com.selvilia.icosmostravellibrary.fragment.ContentDetailTabletFragment;
import com.selvilia.icosmostravellibrary.fragment.ContentFragment;
import com.selvilia.icosmostravellibrary.fragment.BookmarkFragment;
import com.selvilia.icosmostravellibrary.fragment.ContentTableFragment;
import com.selvilia.icosmostravellibrary.fragment.SearchFragment;
import com.selvilia.icosmostravellibrary.fragment.SettingFragment;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app: loads the settings, the bookmark database and the lesson list, binds the
 * audio service, then shows the phone's tabs or the tablet reader. The fragments send their
 * commands here through passData.
 */
public class MainActivity extends AppCompatActivity implements DataPassListener {

	RadioGroup tabBar;
	/** The tab whose screen is shown, or covered by Settings; DONE_SETTING goes back to it. */
	private int m_iScreenTabId;
	/** Whether Settings was opened over a lesson screen, which reopens when Settings is left. */
	private boolean m_bLessonUnderSetting;

	/**
	 * Publishes the bound service through the static Utilities.playMusicService. It is null before
	 * binding and after a disconnect, so every user must check for null.
	 */
	private ServiceConnection musicServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Utilities.playMusicService = ((PlayMusicService.SimpleBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Utilities.playMusicService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Ends in "/" because callers add bare file names to it, as in FILE_PATH + sFileName.
		Utilities.FILE_PATH = getFilesDir().getPath() + "/";
		Utilities.m_sUserDBPath = Constants.USERDB_NAME_TARGET;
		Utilities.m_sWordDBPath = getMainExpansionFileName();
		Utilities.m_bSupportSetAudioRate = Build.VERSION.SDK_INT >= 23;
		Utilities.m_iTabHeightInDp = 50;
		Utilities.m_iStatusBarInDp = 24;
		// Runs before any fragment is created, since the fragments read these static settings as
		// they build their views.
		loadSettings();

		UserDataDatabase userDataDatabase = new UserDataDatabase(this);
		// A failure here is only logged and startup goes on.
		try {
			userDataDatabase.createDataBase();
			userDataDatabase.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		new File(FileLib.getExternalDataFileDir(this) + "/images").mkdirs();
		// Needs the lesson database path that was set above.
		loadCategories();

		// The service is started as well as bound, so unbinding in onDestroy does not end a
		// started service.
		Intent intent = new Intent(this, PlayMusicService.class);
		startService(intent);
		bindService(intent, musicServiceConnection, BIND_AUTO_CREATE);

		Utilities.m_bIsFullVersion = StoreBilling.isFullVersionOwned();
		Utilities.m_bIsPad = getResources().getConfiguration().smallestScreenWidthDp >= 600;

		tabBar = findViewById(R.id.tabBar);
		if (Utilities.m_bIsPad) {
			// A tablet has no tabs: the reader holds the lesson list and opens the rest as dialogs.
			tabBar.setVisibility(View.GONE);
			// After recreation the fragment manager restores the shown fragment, so adding another
			// would stack a second copy.
			if (savedInstanceState == null)
				showFragment(new ContentDetailTabletFragment(), false);
		} else if (savedInstanceState == null) {
			// The initial tab is checked before the listener is set, so the first screen is shown
			// only once, by the explicit call.
			tabBar.check(R.id.tabLessons);
			showTab(R.id.tabLessons);
		}
		tabBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showTab(checkedId);
			}
		});
	}

	/** The tablet reader asks for the microphone through this activity (request code 222). */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		if (fragment instanceof ContentDetailTabletFragment)
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onDestroy() {
		unbindService(musicServiceConnection);
		super.onDestroy();
	}

	/** The name Google Play gives the main expansion file, which holds the lesson database. */
	private String getMainExpansionFileName() {
		// Stays 0 if the lookup fails. For example, versionCode 12 gives "main.12.<package>.obb".
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "main." + versionCode + "." + getPackageName() + ".obb";
	}

	/** Reads the settings that the settings screens write, with the same keys and types. */
	private void loadSettings() {
		SharedPreferences settings = getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);
		Utilities.m_bBackgroundPlay = settings.getBoolean("BackgroundPlay", false);
		Utilities.m_bAutoPlayNext = settings.getBoolean("AutoPlayNext", false);
		Utilities.m_bAutoRecyclePlay = settings.getBoolean("AutoRecyclePlay", false);
		Utilities.m_iWordSentReadingTimes = settings.getInt("WordSentReadingTimes", 1);
		Utilities.m_iUnitReadingTimes = settings.getInt("UnitReadingTimes", 1);
		Utilities.m_readAllTimeDelay = settings.getLong("ReadAllTimeDelay", 1000);
		Utilities.m_iFontSize = settings.getInt("FontSize", 0);
		Utilities.m_iTransLanguage = settings.getInt("TransLanguage", Constants.T_CHINESE_LANGUAGE);
		Utilities.m_iReadSpeed = settings.getInt("PlaySoundSpeed", 1);
	}

	/** Fills the lesson list; each CNAME holds the four names as "TCh^^SCh^^Jpn^^Eng". */
	private void loadCategories() {
		List<String> arrayID = new ArrayList<String>();
		List<String> arrayName = new ArrayList<String>();
		new DataAccess(this).getAllCategories(arrayID, arrayName);

		// The static list outlives the activity, so it is cleared to keep a recreated activity
		// from adding every category twice.
		Utilities.m_arrayCategory.clear();
		for (int i = 0; i < arrayID.size(); i++) {
			// Each CNAME must split into at least four parts, because names[3] is read without a
			// check.
			String[] names = OtekLib.OtekStringSplit(arrayName.get(i), "^^");
			ContentCategory category = new ContentCategory();
			// The id must be decimal text, or parseInt throws NumberFormatException.
			category.m_iCategoryID = Integer.parseInt(arrayID.get(i));
			category.setContent(names[0], names[1], names[2], names[3]);
			Utilities.m_arrayCategory.add(category);
		}
	}

	private void showTab(int tabId) {
		// RadioGroup.check() reports a change more than once, so a tab already shown stays as it is.
		boolean bSettingShown = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SettingFragment;
		if (tabId == R.id.tabSettings) {
			// Settings covers the shown screen, which comes back when Settings is left. A lesson
			// screen is closed first, so that it saves where it is and reopens there afterwards.
			if (!bSettingShown) {
				// Read before showTabScreen replaces the lesson screen.
				m_bLessonUnderSetting = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ContentFragment;
				if (m_bLessonUnderSetting)
					showTabScreen();
				showFragment(new SettingFragment(), true);
			}
			return;
		}
		// m_iScreenTabId starts at 0, so the first real tab id always passes this check.
		if (tabId == m_iScreenTabId) {
			if (bSettingShown)
				getSupportFragmentManager().popBackStackImmediate();
			return;
		}
		// Set first, because showTabScreen picks its screen from this field.
		m_iScreenTabId = tabId;
		showTabScreen();
	}

	/** Shows a new screen of m_iScreenTabId, which restores what the last one saved in onDestroy. */
	private void showTabScreen() {
		Fragment fragment = null;
		if (m_iScreenTabId == R.id.tabLessons)
			fragment = new ContentTableFragment();
		if (m_iScreenTabId == R.id.tabSearch)
			fragment = new SearchFragment();
		if (m_iScreenTabId == R.id.tabBookmarks)
			fragment = new BookmarkFragment();
		if (fragment != null)
			showFragment(fragment, false);
	}

	/** A lesson closed its tab's screen when it opened; Back shows that screen again. */
	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ContentFragment)
			showTabScreen();
		else
			super.onBackPressed();
	}

	/**
	 * Without the back stack, every stacked entry, such as Settings, is popped first. With it,
	 * Back or a pop returns to the covered screen.
	 */
	private void showFragment(Fragment fragment, boolean bAddToBackStack) {
		if (bAddToBackStack) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment)
					.addToBackStack(null).commit();
		} else {
			getSupportFragmentManager().popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
		}
	}

	/** Passes the command to every shown fragment that takes commands; each handles those it knows. */
	private void passDataToFragments(String command) {
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DataPassListener)
				((DataPassListener) fragment).passData("MainActivity", "", command, "", null);
		}
	}

	/** Tells the shown fragments that the full version is now owned. */
	private void onFullVersionOwned() {
		Utilities.m_bIsFullVersion = true;
		passDataToFragments("REFRESH_VIEW");
		passDataToFragments("PURCHASE_DONE");
	}

	@Override
	public void passData(String source, String destination, String command, String value, Bundle bundle) {
		// command must not be null, since it is compared with equals.
		if (command.equals("BUY_PRO_VERSION")) {
			if (StoreBilling.purchaseFullVersion())
				onFullVersionOwned();
		} else if (command.equals("RESTORE_PURCHASE")) {
			if (StoreBilling.restorePurchases())
				onFullVersionOwned();
		} else if (command.equals("SHOW_LESSON_CONTENT")) {
			showFragment(new ContentFragment(), false);
		} else if (command.equals("DONE_SETTING")) {
			// check() fires the listener, and showTab with the same id pops Settings off the back
			// stack.
			tabBar.check(m_iScreenTabId);
			if (m_bLessonUnderSetting) {
				m_bLessonUnderSetting = false;
				showFragment(new ContentFragment(), false);
			}
			// Done ("1") redraws the screens with the new settings; Cancel and Back ("0") do not.
			if (value.equals("1"))
				passDataToFragments("REFRESH_VIEW");
		} else if (command.equals("SHOW_INTERSTITIAL_AD")) {
			// Ads run only in the free version, and the ad is shown as soon as it loads.
			if (!Utilities.m_bIsFullVersion) {
				final InterstitialAd interstitialAd = new InterstitialAd(this);
				interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						interstitialAd.show();
					}
				});
				interstitialAd.loadAd(new AdRequest.Builder().build());
			}
		}
	}
}
