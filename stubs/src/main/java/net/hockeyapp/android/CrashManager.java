/*
 * Stand-in for HockeySDK (crash reports): registers nothing and sends nothing.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

	/**
	 * HockeySDK's register installs a crash handler; this empty body ignores both arguments.
	 */
	public static void register(Context context, String appIdentifier) {
	}
}
