package com.briridor.virtuososdk.subscriptions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.briridor.virtuososdk.backplane.RegisterPushRequest;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * <p>
 * Class that allows you to manage Push Tokens.
 * </p>
 * 
 */
public class PushTokenManager {

	/**
	 * The instance may be collected and recreated, which loses nothing because the class keeps no
	 * per-instance state.
	 */
	private static SoftReference<PushTokenManager> instance = null;
	/**
	 * Wake locks acquired by startWakefulService, keyed by the id
	 * placed in the started intent.
	 */
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();

	/**
	 * Ids start at 1 because 0 is the value completeWakefulIntent treats as "no wakelock id".
	 */
	private static int wakeLockCounter = 1;

	private static final int pushType;

	/*
	 * Push service types. With NONE the token type is null.
	 */
	private static final int NONE = 0;
	private static final int ADM = 1;
	private static final int FCM = 2;

	static {
		// Detection runs once, at class load. ADM wins when both SDKs are present, and FCM needs
		// both the Firebase and Play services classes.
		int pType = NONE;
		// if we have an amazon push service to register with then use that.
		try {
			Class.forName("com.amazon.device.messaging.ADM");
			pType = ADM;
		} catch (ClassNotFoundException e) {
			// check if we have android push service classes instead.
			try {
				Class.forName("com.google.firebase.iid.FirebaseInstanceId");
				Class.forName("com.google.android.gms.common.GoogleApiAvailability");
				pType = FCM;
			} catch (ClassNotFoundException e1) {
				// ignore
			}
		}
		pushType = pType;
		CnCLogger.Log.d("Setting Manager as type as : " +
			     (pushType == FCM ? "FCM" :
					(pushType == ADM ? "ADM" :
							"NONE")));
	}

	private PushTokenManager() { }

	/**
	 * Get the singleton instance of the Push Token Manager.
	 * 
	 * @return the instance of {@link PushTokenManager}
	 */
	static public PushTokenManager getInstance() {
		PushTokenManager s  = (null != instance) ? instance.get() : null;
		if (s == null) {
			s = new PushTokenManager();
			instance = new SoftReference<PushTokenManager>(s);
		}
		return s;
	}

	/**
	 * Starts registration with the available push service.
	 * @param context The context being called from
	 * @param observer An optional callback to which the result of the registration call is supplied.
	 * @return int associated with the result codes defined in IPushRegistrationObserver
	 */
	public int register(Context context, IPushRegistrationObserver observer)
	{
		// 0 means available and -1 means unsupported. For FCM this is the Play services result
		// code, where 0 is success.
		int status = 0;
		switch (pushType) {
			case ADM:
				ADM adm = new ADM(context);
				if (adm.isSupported()) {
					// Registration is asynchronous, so a status of 0 reports support, not a
					// finished registration.
					if (adm.getRegistrationId() == null) {
						CnCLogger.Log.d("Registering with ADM");
						adm.startRegister();
					}
				} else {
					status = -1;
				}
				break;
			case FCM:
				status = checkPlayServices(context);
				break;
			default:
				CnCLogger.Log.d("no registration process " + pushType);
				status = -1;
				break;
		}
		if (observer != null) {
			// The observer receives the raw push type constant (0, 1 or 2) with the status.
			observer.onServiceAvailabilityResponse(pushType, status);
		}
		return status;
	}

	/*
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	private int checkPlayServices(Context context) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		return apiAvailability.isGooglePlayServicesAvailable(context);
	}


	/**
	 * Return the type of push token you are using for this device
	 * @return The vendor push type
	 */
	public String tokenType() {
		switch (pushType) {
			case FCM:
				// FCM tokens are reported with the type "gcm".
				return "gcm";
			case ADM:
				return "adm";
			default:
				return null;
		}
	}

	/**
	 * Gets the current push registration ID, fetching and storing it from the
	 * push service if none is stored yet.
  	 *
	 * @param context The application context
	 * @return registration ID, or null or empty if there is none.
	 */
	public String getRegistrationId(final Context context, final String sdkId) {
		String registrationId = BackplaneSettings.getInstance(context,sdkId).getDevicePushToken();
		// A stored token is returned as is. The push service is only asked when nothing is stored.
		if (TextUtils.isEmpty(registrationId)) {
			switch (pushType) {
				case ADM:
					ADM adm = new ADM(context);
					if (adm.isSupported()) {
						registrationId = adm.getRegistrationId();
						if (registrationId == null) {
							CnCLogger.Log.d("no registration token for ADM attempting to register");
							// The token arrives later, so this call returns null.
							adm.startRegister();
						}
					}
					break;
				case FCM:
					try {
						// Throws IllegalStateException when no default FirebaseApp exists in this
						// process.
						FirebaseApp.getInstance();
					} catch (IllegalStateException ie) {
						CnCLogger.Log.d("Firebase not initialised in process attempting initialization");
						Context appContext = context.getApplicationContext();
						Context optionsContext = (appContext == null) ? context : appContext;
						try {
							FirebaseApp.initializeApp(appContext, FirebaseOptions.fromResource(optionsContext));
						} catch (Exception e) {
							// The failure is only logged, and execution still goes on to request
							// the token.
							CnCLogger.Log.w("Could not initialize firebase trying list", e);
							List<FirebaseApp> apps = FirebaseApp.getApps(context);
							for (FirebaseApp app : apps) {
								CnCLogger.Log.w("Found app " + app.getName());
							}
						}
					}
					// May return null while no token has been generated yet.
					registrationId = FirebaseInstanceId.getInstance().getToken();
					break;
			}
			// Only non-empty tokens are stored, so a later call tries the push service again.
			if (!TextUtils.isEmpty(registrationId)) {
				storeRegistrationId(context, sdkId, registrationId);
			}
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
			        .getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing entry for the app's own package is rethrown unchecked.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Stores the registration ID and app versionCode in the backplane settings.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	public void storeRegistrationId(Context context, String sdkId, String regId) {
		BackplaneSettings.getInstance(context,sdkId)
				.setApplicationVersion(getAppVersionCode(context))
				.setDevicePushToken(regId)
				.save();
	}

	/**
	 * Register the push token with the server on a background thread.
	 * @param context A context for this call
	 * @param registrationId The new push ID to associate with this application
	 */
	public void registerTokenWithServer(final Context context, final String registrationId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The network call runs off the caller's thread. Failure is only logged, with no
				// retry here.
				if (Request.isSuccess(new RegisterPushRequest(context, registrationId).executeToJson(context,new Bundle()))) {
					CnCLogger.Log.i("GCM resgistraton ID successfully delivered to server");
				} else {
					CnCLogger.Log.w("GCM resgistraton ID cannot be delivered to server -- retry later");
				}
			}
		}).start();
	}

	/**
	 * Start the push service with the supplied intent, and acquire a wakelock for up to
	 * a minute. The wakelock id is stored in the intent so that
	 * {@link #completeWakefulIntent(Intent)} can release it.
	 *
	 * @return The result of the service start from the system.
	 */
	public static ComponentName startWakefulService(Context context, Intent intent) {
		synchronized (wakeLocks) {
			// increase and assign a wakelock id
			int id = wakeLockCounter++;
			// Once the counter passes Integer.MAX_VALUE it wraps negative, so it is reset to keep
			// ids positive and never 0.
			if (wakeLockCounter <= 0) {
				wakeLockCounter = 1;
			}
			// The id goes into the intent before startService, so the started service receives it.
			intent.putExtra("virtuoso.push.management.service.wakelockId", id);
			ComponentName comp = context.startService(intent);
			// If the service did not start, no wakelock is taken. The id then maps to nothing, and
			// completeWakefulIntent only logs a warning.
			if (comp == null) {
				return null;
			}

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:"
					+ comp.flattenToShortString());
			// Not reference counted, so one release frees it. The 60 s timeout bounds the hold if
			// completion never happens.
			wl.setReferenceCounted(false);
			wl.acquire(60*1000L);
			wakeLocks.put(id, wl);
			return comp;
		}
	}

	/**
	 * Releases the wakelock acquired for an intent started by
	 * {@link #startWakefulService(Context, Intent)}.
	 *
	 * @param intent the intent to manage
	 * @return true if the intent carries a wakelock id.
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		// The default of 0 marks an intent not started through startWakefulService.
		int id = intent.getIntExtra("virtuoso.push.management.service.wakelockId", 0);
		if (id == 0) {
			return false;
		}

		synchronized (wakeLocks) {
			PowerManager.WakeLock wl = wakeLocks.get(id);
			if (wl != null) {
				wl.release();
				// Removed so that a second completion for the same intent finds no lock.
				wakeLocks.remove(id);
				return true;
			}

			// The intent carried a wakelock id, so the request counts as handled
			// even if the wakelock is no longer held.
			CnCLogger.Log.w("No active wake lock id #" + id);
			return true;
		}
	}
}
