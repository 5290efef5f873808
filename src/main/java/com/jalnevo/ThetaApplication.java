/*
 * Holds app-wide state in a process singleton: the current UserSession and the SocketFactory to
 * use. It also has a helper that reads the installed version name. getInstance returns the object
 * only once onCreate has run, and null before that.
 */
package com.jalnevo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.jalnevo.api.entity.UserSession;

import javax.net.SocketFactory;

public class ThetaApplication extends MultiDexApplication {
	private static ThetaApplication app;
	private UserSession userSession;
	private SocketFactory socketFactory;

	public ThetaApplication() {
		super();

		// Starts with the platform default factory until setSocketFactory replaces it.
		this.socketFactory = SocketFactory.getDefault();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Stored so that static code can reach the application through getInstance.
		app = this;

		// Facebook SDK call that records an app activation event.
		AppEventsLogger.activateApp(this);
	}

	public static ThetaApplication getInstance() {
		return app;
	}

	public UserSession getUserSession() {
		return userSession;
	}

	public void setUserSession(final UserSession userSession) {
		this.userSession = userSession;
	}

	public SocketFactory getSocketFactory() {
		return socketFactory;
	}

	public void setSocketFactory(final SocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	/**
	 * @return Version name
	 */
	public String getVersionName() {
		PackageManager manager = getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("ThetaApplication", "VersionName was not found.", e);

			// If the package lookup fails, a localized placeholder string is returned instead of
			// null.
			return this.getString(R.string.version_name_not_found);
		}
		String versionName = info.versionName;
		return versionName;
	}

}
