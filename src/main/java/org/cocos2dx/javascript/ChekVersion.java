/*
 * Looks up installed packages and their version data through the Android PackageManager, and
 * starts network requests whose results all go to one listener held by a lazily created shared
 * instance. The static helpers need only a Context and a package name. The request method wraps a
 * URL in a NetworkAsyncTask with that listener and passes it to executeTask, which picks the
 * executor by platform level.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChekVersion {

	public static int RUN_LIM_LESSON = 1;
	public static String SPID = "1001";
	/**
	 * Built once when the class initialises, so later assignments to SPID do not change this
	 * value.
	 */
	public static String LIM_PACKAGE_NAME = "com.qooco.qoocotalk" + SPID;

	public final int RQF_INSTALL_CHECK = 2;
	public static String API_HOST = "http://cn.api.vendor.example";

	/*********************************************************************
	 * Instance Variables.
	 *********************************************************************/

	public static ChekVersion instance = null;
	public NetworkAsyncTask.NetworkResultListener mResultListener;

	/*********************************************************************
	 * Static Functions.
	 *********************************************************************/

	private static synchronized void syncInit() {
		// A second check under the class lock, so callers racing past the unlocked check in
		// getInstance still create only one instance.
		if (instance == null)
			instance = new ChekVersion();
	}

	public static ChekVersion getInstance() {
		if (instance == null)
			syncInit();

		return instance;
	}

	/*********************************************************************
	 * Instance Functions.
	 *********************************************************************/

	public ChekVersion() {
		super();
		// Every request made through this instance reports to this one listener.
		mResultListener = new NetworkAsyncTask.NetworkResultListener() {

			@Override
			public void onProgressChanged(int aProgress) {
			}

			@Override
			public void onError(int aErrorCode, long aContentLength) {
			}

			@Override
			public void onDataLoaded(Context aContext, String aData) {
				try {
					new JSONObject(aData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Scans every installed application and returns false when none matches; pkgName must be
	 * non-null, since equals is called on it.
	 */
	public static boolean checkIfAppInstalled(Context context, String pkgName) {
		boolean bFound = false;
		// get a list of installed apps.
		List<ApplicationInfo> applications = context.getPackageManager().getInstalledApplications(
				0);

		// 与包名相同则返回true
		for (int i = 0; i < applications.size(); i++) {
			ApplicationInfo info = applications.get(i);
			if (pkgName.equals(info.packageName)) {
				bFound = true;
				break;
			}
		}
		return bFound;
	}

	public static int getMajorVersion(Context context, String pkgName) {
		int currentMajorVersion = 4;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
			// The dot is escaped because split takes a regular expression, in which a bare dot
			// matches any character.
			String[] versions = packageInfo.versionName.split("\\.");
			if (versions.length >= 2) {
				// Takes the second dotted part, so "3.12.0" gives 12; a shorter name, a
				// non-numeric part or a missing package leaves 4.
				currentMajorVersion = Integer.parseInt(versions[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentMajorVersion;
	}

	public static int getBuildVersion(Context context, String pkgName) {
		int currentVersion = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
			// Stays 0 when the package is not installed.
			currentVersion = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentVersion;
	}

	private static void executeTask(NetworkAsyncTask aTask) {
		// SDK is a string, so it is parsed before comparing; from Honeycomb on, the thread pool
		// lets tasks run concurrently.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			aTask.execute();
		}
	}

	public void request(String url) {
		Log.d("ChekVersion", "request url: " + url);
		NetworkAsyncTask task = new NetworkAsyncTask(url, mResultListener);
		executeTask(task);
	}

}
