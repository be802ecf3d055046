/*
 * Holds process-wide network state in static fields. init stores the application context, the
 * preferences file named nvnetwork, a NetworkTypeInfo, the MonitorReporter, and the app's version
 * code and package name, then sets the initialized flag. The guarded getters throw a
 * RuntimeException until init has run. NetworkConfig.getInstance and the timeout lookups read
 * through these getters, so init must come first. The other accessors return their static fields
 * without that check, and getUserId asks an optional IdProvider.
 */
package com.dianping.nvnetwork;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.monitor.MonitorReporter;
import com.dianping.nvnetwork.connection.ConnectionInfo;
import com.dianping.nvnetwork.util.NetworkTypeInfo;

public final class NVNetworkMonitor {
	private static int versionCode;
	private static MonitorReporter storage;
	private static NetworkTypeInfo networkInfo;

	private static Context appContext;
	private static SharedPreferences preferences;

    static String sdkVersion = "2.2.2";
	static String appName = "unknown";
	static String appChannel = "unknown";
	static String deviceType = "unknown";
	static String deviceModel = "unknown";

	private static String userToken;

	private static boolean initialized = false;
	private static boolean DEBUG = false;

	private static boolean  proxyEnabled = false;
	private static boolean foreground;

	static boolean verbose = false;

	private static IdProvider idProvider;

	private static int maxRetry = 0;

	private static int retryInterval = 0;

	private static int errorCount = 0;
	private static int lastErrorCode = -1;

	private static int debugLevel = -1;

	/**
	 * Sets up the process's network state: preferences, the network type and the monitor that attempts are reported to.
	 */
	public static synchronized void init(Context context, MonitorReporter monitor) {
		// Keeping the application context rather than the one passed in means the static field
		// does not hold on to a shorter-lived context such as an activity.
		appContext = context.getApplicationContext();
		preferences = appContext.getSharedPreferences("nvnetwork", Context.MODE_PRIVATE);
		networkInfo = new NetworkTypeInfo(appContext);
		storage = monitor;
		// If the package lookup fails for any reason, the version code is recorded as 0 and init
		// still completes.
		try {
			versionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
		} catch (Exception ignore) {
			versionCode = 0;
		}
		// Overwrites the "unknown" default, so after init getAppName yields the package name.
		appName = appContext.getPackageName();
		// Set last, so on the calling thread the guarded getters pass only after every field above
		// is assigned. A second init call replaces all of them.
		initialized = true;
	}

	public static int getVersionCode() {
		if (!initialized) {
			throw new RuntimeException("you must call NVGlobal.init() first.");
		}
		return versionCode;
	}

	public static Context getContext() {
		if (!initialized) {
			throw new RuntimeException("you must call NVGlobal.init() first.");
		}
		return appContext;
	}

	public static SharedPreferences getPreferences() {
		if (!initialized) {
			throw new RuntimeException("you must call NVGlobal.init() first.");
		}
		return preferences;
	}

	public static MonitorReporter getStorage() {
		if (!initialized) {
			throw new RuntimeException("you must call NVGlobal.init() first.");
		}
		return storage;
	}

	public static NetworkTypeInfo getNetworkInfo() {
		if (!initialized) {
			throw new RuntimeException("you must call NVGlobal.init() first.");
		}
		return networkInfo;
	}

	public static int getConnectionType() {
		if (!initialized) {
			throw new RuntimeException("you must call NVGlobal.init() first.");
		}
		// Unlike the other guarded getters, this asks the ConnectionInfo instance for the value on
		// each call instead of returning a stored field.
		return ConnectionInfo.getInstance(appContext).getConnectionType();
	}

	public static String getAppName() {
		if (!initialized) {
			throw new RuntimeException("you must call NVGlobal.init() first.");
		}
		return appName;
	}

	public static String getUserId() {
		// Without a provider the result is an empty string rather than null.
		return idProvider != null ? idProvider.getId() : "";
	}

	public static boolean isProxyEnabled() {
		return proxyEnabled;
	}

	public static boolean isForeground() {
		return foreground;
	}

	public static int getLastErrorCode() {
		return lastErrorCode;
	}

	public static String getUserToken() {
		return userToken;
	}

	public static int getDebugLevel() {
		return debugLevel;
	}

	public static boolean isDebug() {
		return DEBUG;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public interface IdProvider {
		public String getId();
	}
}
