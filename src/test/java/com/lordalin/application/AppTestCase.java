package com.lordalin.application;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import peer.DesktopPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the system would: screens through their lifecycle, the services the app starts
 * and stops, Wi-Fi on 127.0.0.1, and the desktop stand-in as the other device when a test asks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Application app;
	protected DesktopPeer peer;
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private final Map<String, ServiceController<?>> services = new HashMap<>();

	@Before
	public void startDevice()
	{
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		setWifi(true);
	}

	@After
	public void stopDevice() throws Exception
	{
		for (ActivityController<?> screen : screens)
		{
			if (!screen.get().isDestroyed())
			{
				screen.pause().stop().destroy();
			}
		}
		for (ServiceController<?> service : services.values())
		{
			service.destroy();
			if (service.get() instanceof NetService)
			{
				// The service leaves the cluster on its worker: wait, so the next test starts alone.
				Field worker = NetService.class.getDeclaredField("worker");
				worker.setAccessible(true);
				((ExecutorService) worker.get(service.get())).awaitTermination(10, TimeUnit.SECONDS);
			}
		}
		if (peer != null)
		{
			peer.close();
		}
	}

	protected void setWifi(boolean connected)
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Starts a screen, as a tap or the launcher would, and the services it starts. */
	protected <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		runSystem();
		return controller;
	}

	protected <T extends Activity> T open(Class<T> screen)
	{
		return open(screen, new Intent(app, screen)).get();
	}

	/** Opens the launcher, taps one of its buttons and opens the screen that it starts. */
	protected <T extends Activity> T openFromLauncher(int button, Class<T> screen)
	{
		MainActivity launcher = open(MainActivity.class);
		launcher.findViewById(button).performClick();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		if (next.getComponent().getClassName().equals(SetupWizard.class.getName()))
		{
			next = shadowOf(launcher).getNextStartedActivity();
		}
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return open(screen, next).get();
	}

	/** The stand-in joins the cluster as a PC; paired, it is saved in this device's settings. */
	protected DesktopPeer startPeer(boolean paired) throws Exception
	{
		peer = new DesktopPeer("Desktop", "desktop-1", folder.newFolder());
		if (paired)
		{
			SettingsManager.getSettings().addDevice(peer.device);
		}
		return peer.start();
	}

	/**
	 * Plays the system's part: creates, restarts and destroys the services the app started or
	 * stopped, then runs what was posted to the main thread.
	 */
	@SuppressWarnings("unchecked")
	protected void runSystem()
	{
		for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; )
		{
			ServiceController<?> service = services.remove(stopped.getComponent().getClassName());
			if (service != null)
			{
				service.destroy();
			}
		}
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
		{
			String name = started.getComponent().getClassName();
			ServiceController<?> service = services.get(name);
			try
			{
				if (service == null)
				{
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
					services.put(name, service);
				}
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
			service.withIntent(started).startCommand(0, 0);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the selector of a sharing screen shows, or stops showing, a device. */
	protected Spinner awaitSelector(View selector, final boolean listed) throws Exception
	{
		final Spinner spinner = (Spinner) ((DeviceSelector) selector).getChildAt(0);
		await("the selector lists " + (listed ? "the peer" : "nothing"), new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return (spinner.getVisibility() == View.VISIBLE) == listed;
			}
		});
		return spinner;
	}

	/** The phone runs with its launcher, and the paired stand-in has heard of it. */
	protected void awaitPhoneAndPeer() throws Exception
	{
		startPeer(true);
		open(MainActivity.class);
		await("the peer hears the phone", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return peer.phone != null && NetService.getConnectedDevices().contains(peer.device);
			}
		});
	}

	protected boolean isRunning(Class<? extends Service> service)
	{
		return services.containsKey(service.getName());
	}

	protected void await(String what, Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			runSystem();
			try
			{
				if (done.call())
				{
					return;
				}
			}
			catch (IOException e)
			{
				// Not written yet: try again.
			}
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
