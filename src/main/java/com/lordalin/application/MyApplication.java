package com.lordalin.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * Loads the settings before any screen or service uses them, and keeps NetService running while
 * one of the app's screens is started. After the last one stops, the service stays only if the
 * user chose to run in background or a screen is held open for the system file picker.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Set by a screen that leaves for another app and comes back; the next started screen clears it.
	 */
	public static boolean held = false;
	private int startedScreens = 0;

	@Override
	public void onCreate()
	{
		super.onCreate();
		SettingsManager.loadSettings(this);
		registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		startedScreens++;
		held = false;
		if (!Utils.isMyServiceRunning(this, NetService.class))
		{
			startService(new Intent(this, NetService.class));
		}
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		startedScreens--;
		boolean runInBackground = getSharedPreferences(Constants.preferenceFileKey, MODE_PRIVATE).getBoolean(Constants.run_in_background, false);
		if (startedScreens == 0 && !held && !runInBackground)
		{
			stopService(new Intent(this, NetService.class));
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{

	}

	@Override
	public void onActivityResumed(Activity activity)
	{

	}

	@Override
	public void onActivityPaused(Activity activity)
	{

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{

	}
}
