/*
 * Application entry point that decides, per process, what to start. onCreate finds the process
 * name, directly on Android P and later and by reflection before that. It returns early for any
 * name that is not the package name and lacks ":provider" and ":service". Otherwise it starts
 * AppDynamics instrumentation. Only the process named exactly as the package then runs
 * initializeServices, which plants logging, sets the static instance, opens Realm and purges rows
 * marked as deleted, registers for activity callbacks, and brings up push, analytics and remote
 * config. The class also builds the Dagger component lazily and offers analytics helpers that
 * depend on GATrackers being initialized.
 */
package nz.co.solrovik.skyconrad.skyepg.managers;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.appdynamics.eumagent.runtime.AgentConfiguration;
import com.appdynamics.eumagent.runtime.Instrumentation;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.urbanairship.UAirship;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import nz.co.solrovik.common.injection.component.ActivityComponent;
import nz.co.solrovik.common.injection.component.ApplicationComponent;
import nz.co.solrovik.common.injection.component.DaggerActivityComponent;
import nz.co.solrovik.common.injection.component.DaggerApplicationComponent;
import nz.co.solrovik.common.injection.module.ApplicationModule;
import nz.co.solrovik.common.injection.module.CommonModule;
import nz.co.solrovik.skyconrad.database.DatabaseMigration;
import nz.co.solrovik.skyconrad.features.start.ui.view.PromoActivity;
import nz.co.solrovik.skyconrad.firebase.RemoteConfigsManager;
import nz.co.solrovik.skyconrad.log.TimberReleaseTree;
import nz.co.solrovik.skyconrad.network.APIConstants;
import nz.co.solrovik.skyconrad.skyepg.utilities.SmudgeAndroidNotificationCenter;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.vod.analytics.GATrackers;
import nz.co.solrovik.vod.data.dao.BookmarkDao;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.dao.EpgDao;
import nz.co.solrovik.vod.data.dao.FeaturedContentDao;
import nz.co.solrovik.vod.data.dao.HomeFeedDao;
import nz.co.solrovik.vod.data.dao.SubContentDao;
import nz.co.solrovik.vod.data.sync.SyncService;

import timber.log.Timber;

public class SkyEPGApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, SmudgeAndroidNotificationCenter.NotificationCenterObserver {

	private static final String TAG = "SkyEPGApplication";
	protected ApplicationComponent component;
	/**
	 * Set only in initializeServices, so getApplication returns null in processes that skip that
	 * method.
	 */
	private static SkyEPGApplication instance;

	public static SkyEPGApplication getApplication() {
		return instance;
	}

	public SkyEPGPreferencesManager preferences;

	private StartListener listener;

	interface StartListener {
		void onStart();
	}

	public void setListener(StartListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		String processName = getCurrentProcessName();
		if (processName == null) {
			// The manifest declares no other process, so an unknown name is the package's own.
			processName = getPackageName();
		}
		// Example with package "pkg": "pkg:remote" returns here untouched, while "pkg",
		// "pkg:provider" and "pkg:service" go on.
		if (shouldSkipMonitoring(processName)) {
			Log.i(TAG, processName + " was started without monitoring.");
			return;
		}
		setupForProcess(processName);
	}

	private String getCurrentProcessName() {
		String processName;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Application.getProcessName exists only from API 28. Earlier releases use the
			// reflective fallback, which may return null.
			processName = getProcessName();
		} else {
			processName = getProcessNameCompat(this);
		}
		return processName;
	}

	private void setupForProcess(String processName) {
		// Instrumentation starts in every process that passes the filter, before any other setup.
		startInstrumentation();
		// isMainProcess is true for any name that differs from the package name. So the
		// ":provider" and ":service" processes only log here, and the package-named process takes
		// the else branch.
		if (isMainProcess(processName)) {
			Log.i(TAG, processName + " was started.");
		} else {
			initializeServices();
		}
	}

	private void initializeServices() {
		//Timber
		Timber.plant(new TimberReleaseTree());

		//vectorDrawable
		instance = this;
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		// Realm is configured and purged before the lifecycle callbacks are registered. So
		// onActivityResumed, which starts SyncService, can only fire after this setup.
		initRealm();
		registerActivityLifecycleCallbacks(this);

		Log.d("SharedPreferences", "onCreate" + APIConstants.PUSH_NOTIFICATIONS_ENABLE);
		// The stored setting is loaded into the static flag before takeOff, because configurePush
		// reads that flag once UAirship is ready.
		APIConstants.PUSH_NOTIFICATIONS_ENABLE = SettingSharedPrefData.loadIsPushNotificationsEnabled(getApplicationContext());
		UAirship.takeOff(this, SkyEPGApplication::configurePush);
		// notificationReceived removes this observer for whichever name arrives, so the "logging"
		// notification is handled at most once.
		SmudgeAndroidNotificationCenter.INSTANCE.addObserver(this, "logging");
		preferences = new SkyEPGPreferencesManager(this);
		// Must run before getTracker, trackScreenView or trackEvent are used. The following get
		// requests the APP tracker once up front, and its result is not kept.
		GATrackers.initialize(this);
		GATrackers.getInstance().get(GATrackers.Target.APP);
		initRemoteConfigs();
	}

	private static void configurePush(final UAirship airship) {
		airship.getPushManager().setUserNotificationsEnabled(
				APIConstants.PUSH_NOTIFICATIONS_ENABLE);
		Log.i(TAG,"UA channel id: " + UAirship.shared().getPushManager().getChannelId());
	}

	private boolean shouldSkipMonitoring(String processName) {
		// processName must be non-null, which onCreate ensures by falling back to the package
		// name.
		return !getPackageName().equals(processName) && !processName.contains(":provider") && !processName.contains(":service");
	}

	private boolean isMainProcess(String processName) {
		return !getPackageName().equals(processName);
	}

	private void initRealm() {
		Realm.init(this);
		// The database file is named after APIConstants.getProduct(). Raising schemaVersion is
		// what makes Realm run DatabaseMigration on older files, so the version and the migration
		// steps must change together.
		RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
				.name(APIConstants.getProduct())
				.schemaVersion(3L)
				.migration(new DatabaseMigration()) //perform all migrations
				.build();
		Realm.setDefaultConfiguration(realmConfiguration);
		Log.d("Path", Realm.getDefaultConfiguration().getPath());
		LogUtils.leaveBreadcrumb("Realm path: " + Realm.getDefaultConfiguration().getPath());

		//delete all marked data before launching the App
		deleteMarkedContent();
	}

	/**
	 * Called from initRealm right after the default configuration is set. Each of the six DAOs
	 * purges its own rows marked as deleted, in the order shown.
	 */
	private void deleteMarkedContent() {
		ContentDao contentDao = new ContentDao();
		contentDao.deleteAllMarkedAsDeleted();

		SubContentDao subContentDao = new SubContentDao();
		subContentDao.deleteAllMarkedAsDeleted();

		EpgDao epgDao = new EpgDao();
		epgDao.deleteAllMarkedAsDeleted();

		FeaturedContentDao featuredContentDao = new FeaturedContentDao();
		featuredContentDao.deleteAllMarkedAsDeleted();

		HomeFeedDao homeFeedDao = new HomeFeedDao();
		homeFeedDao.deleteAllMarkedAsDeleted();

		BookmarkDao bookmarkDao = new BookmarkDao();
		bookmarkDao.deleteAllMarkedAsDeleted();
	}

	/**
	 * Reflective path for releases before API 28: read the application's mLoadedApk, then that
	 * object's mActivityThread, then call its getProcessName. Any exception is printed and null is
	 * returned, which onCreate replaces with the package name.
	 */
	private String getProcessNameCompat(Application application) {
		String processName = null;
		try {
			Field loadedApkField = application.getClass().getField("mLoadedApk");
			loadedApkField.setAccessible(true);
			Object loadedApk = loadedApkField.get(application);
			Field activityThreadField = loadedApk.getClass().getDeclaredField("mActivityThread");
			activityThreadField.setAccessible(true);
			Object activityThread = activityThreadField.get(loadedApk);
			Method getProcessName = activityThread.getClass().getDeclaredMethod("getProcessName");
			processName = (String) getProcessName.invoke(activityThread);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return processName;
	}

	private void initRemoteConfigs(){
		// Firebase is initialized explicitly before the sync starts. The subscription logs
		// success, reports failure through LogUtils, and its handle is not kept.
		FirebaseApp.initializeApp(this);
		RemoteConfigsManager.INSTANCE
				.syncRemoteConfigs()
				.subscribe(SkyEPGApplication::onRemoteConfigsSynced, SkyEPGApplication::onRemoteConfigsError);
	}

	private static void onRemoteConfigsSynced(RemoteConfigsManager manager) throws Exception{
		Log.v(TAG, "Remote configs synchronization successful!.");
	}

	private static void onRemoteConfigsError(Throwable e) throws Exception{
		Log.e(TAG, "Remote configs synchronization failed.");
		LogUtils.logException(e);
	}

	private void  startInstrumentation() {
		Instrumentation.start(AgentConfiguration.builder()
					.withAppKey("YOUR_APPDYNAMICS_APP_KEY")
					.withContext(getApplicationContext())
					.build());
		// Attaches the stored auth profile ID to the instrumentation data right after the agent
		// starts.
		Instrumentation.setUserData("ProfileID", SkySharedPrefData.getAuthProfileID(this));
	}

	/**
	 * Forwards to the listener given to setListener and does nothing if none has been set.
	 */
	public void start() {
		if (listener != null) {
			listener.onStart();
		}
	}

	@Override
	public void notificationReceived(String notificationName, Object obj) {
		SmudgeAndroidNotificationCenter.INSTANCE.removeObserver(this, notificationName);
	}

	//region Google Analytics
	private synchronized Tracker getTracker() {
		// Fetched from GATrackers on every call, so this depends on GATrackers.initialize having
		// run in this process.
		Tracker mTracker = GATrackers.getInstance().get(GATrackers.Target.APP);
		return mTracker;
	}

	public void trackScreenView(String screenName) {
		Tracker t = getTracker();
		t.setScreenName(screenName);
		t.send(new HitBuilders.ScreenViewBuilder().build());
		// Sends queued hits at once after each screen view. trackEvent does not, so events wait
		// for the library's normal dispatch.
		GoogleAnalytics.getInstance(this).dispatchLocalHits();
	}

	public void trackEvent(String category, String action, String label) {
		getTracker().send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
	}
	//endregion

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		Log.e("", "onActivityCreated");
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		Log.e("", "onActivityDestroyed ");
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Log.e("", "onActivityPaused " + activity.getClass());
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Every resume of an activity other than PromoActivity calls SyncService start again.
		if(!(activity instanceof PromoActivity)) SyncService.getInstance().start(this);
		Log.e(TAG, "onActivityResumed " + activity.getClass());
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		Log.e("", "onActivitySaveInstanceState");
	}

	@Override
	public void onActivityStarted(Activity activity) {
		Log.e("", "onActivityStarted");
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Log.e("", "onActivityStopped");
	}

	@Override
	public void onTerminate() {
		// Undoes the registration made in initializeServices.
		unregisterActivityLifecycleCallbacks(this);
		super.onTerminate();
	}

	public ApplicationComponent getComponent() {
		// Built on the first request and reused afterwards.
		if (component == null) {
			component = DaggerApplicationComponent.builder()
					.applicationModule(new ApplicationModule(this))
					.commonModule(new CommonModule())
					.build();
		}
		return component;
	}

	public ActivityComponent getActivityComponent(){
		// A new activity component is built on every call, all sharing the one cached application
		// component.
		return DaggerActivityComponent.builder()
				.applicationComponent(getComponent())
				.build();
	}
}
