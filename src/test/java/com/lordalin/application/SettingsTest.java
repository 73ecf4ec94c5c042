/*
 * Covers the settings side of the app. It checks the paired-device list, detail and delete
 * screens, and the saving and reloading of Settings. It also checks that run-in-background or a
 * screen held for the file picker keeps NetService alive after the screen stops, plus the battery
 * request and the advanced port picker. awaitSavedSettings is the shared step: it polls the
 * serialized Settings file until the file holds the expected device count and id, then reloads
 * SettingsManager from it as a fresh launch would. laptop() builds a fresh PC device that tests
 * tell apart only by identifier.
 */
package com.lordalin.application;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase
{
	/**
	 * Returns a new instance on each call, so changing one laptop's identifier leaves others
	 * untouched.
	 */
	private Device laptop()
	{
		Device device = new Device();
		device.setName("Laptop");
		device.setOs("Linux");
		device.setDeviceType(DeviceType.PC);
		device.setDeviceIdentifier("laptop-1");
		return device;
	}

	/** Waits for the settings saved in the background, then loads them as the next launch would. */
	private void awaitSavedSettings(final int devices, final String id) throws Exception
	{
		await("the saved settings", new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				// Settings are written in the background, so the file can lag behind memory; this
				// keeps rereading it until both checks below pass.
				File file = new File(app.getFilesDir(), Constants.deviceFile);
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				Settings saved = (Settings) in.readObject();
				in.close();
				// The count shows that the latest additions or deletion reached the file, and the
				// id check ties the file to this phone's own identifier.
				return saved.getDevices().size() == devices && id.equals(saved.getId());
			}
		});
		// Reloading replaces the in-memory settings with the file's contents, so later assertions
		// see what the next launch would see.
		SettingsManager.loadSettings(app);
	}

	@Test
	public void pairedDevicesListedDetailedAndDeleted() throws Exception
	{
		SettingsManager.getSettings().addDevice(laptop());
		SettingsActivity settings = openFromLauncher(R.id.settingsButton, SettingsActivity.class);
		settings.findViewById(R.id.see_device_list_button).performClick();
		// The button only starts an intent, which Robolectric records; the test then opens the
		// list screen itself with that intent.
		Intent next = shadowOf(settings).getNextStartedActivity();
		ActivityController<DeviceListActivity> listScreen = open(DeviceListActivity.class, next);
		ListView list = (ListView) listScreen.get().findViewById(R.id.device_list);
		View placeholder = listScreen.get().findViewById(R.id.no_devices);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.GONE, placeholder.getVisibility());

		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(listScreen.get()).getNextStartedActivity();
		DeviceDetailsActivity detailsScreen = open(DeviceDetailsActivity.class, details).get();
		assertEquals("Laptop", ((TextView) detailsScreen.findViewById(R.id.name)).getText().toString());
		assertEquals("laptop-1", ((TextView) detailsScreen.findViewById(R.id.id)).getText().toString());
		// laptop() never sets an address, so the details screen shows its fallback text.
		assertEquals("Address unknown", ((TextView) detailsScreen.findViewById(R.id.address)).getText().toString());

		detailsScreen.findViewById(R.id.deleteDevice).performClick();
		assertTrue(detailsScreen.isFinishing());
		assertEquals(Constants.DEVICE_DELETED, shadowOf(detailsScreen).getResultCode());
		// The result is delivered between pause and resume, the order Android uses when a started
		// screen returns, so the list's result handling runs as it would on a device.
		listScreen.pause();
		shadowOf(listScreen.get()).receiveResult(details, Constants.DEVICE_DELETED, shadowOf(detailsScreen).getResultIntent());
		listScreen.resume();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, placeholder.getVisibility());
		// Deleting saves at once: the file must show 0 devices with the id unchanged.
		awaitSavedSettings(0, SettingsManager.getSettings().getId());
		// The deleted device was the default: the next one paired takes its place.
		Device another = laptop();
		another.setDeviceIdentifier("laptop-2");
		SettingsManager.getSettings().addDevice(another);
		assertEquals(another, SettingsManager.getSettings().getDefaultDevice());
	}

	@Test
	public void pairedDevicesAndIdSurviveTheNextLaunch() throws Exception
	{
		// The phone's own identifier is captured first, so the end can check that it survives the
		// save and reload.
		String id = SettingsManager.getThisDevice().getDeviceIdentifier();
		// The peer starts among the saved devices; the final count of 101 and the first-device
		// check depend on it.
		startPeer(true);
		open(MainActivity.class);
		await("the peer connects", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return NetService.getConnectedDevices().contains(peer.device);
			}
		});
		// The paired device is saved again with the JGroups address it connected from.
		Device connected = NetService.getConnectedDevices().get(0);
		// Removing first avoids a duplicate. With the peer as the only saved device, the list
		// drops to 0, and the re-add puts the connected copy back at index 0.
		SettingsManager.getSettings().removeDevice(connected);
		SettingsManager.getSettings().addDevice(connected);
		// Each device added saves at once: many saves in quick succession, and none may fail.
		final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
		// Background save threads report failures through the default handler. A collecting
		// handler replaces it, and the finally block restores the old one so that later tests keep
		// their usual handling.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable failure)
			{
				failures.add(failure);
			}
		});
		try
		{
			// laptop-0 to laptop-99 make 100 devices, and with the peer the file must end at 101.
			for (int i = 0; i < 100; i++)
			{
				Device laptop = laptop();
				laptop.setDeviceIdentifier("laptop-" + i);
				SettingsManager.getSettings().addDevice(laptop);
			}
			awaitSavedSettings(101, id);
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Comparing against "[]" as a string makes a failure message list every collected
		// exception.
		assertEquals("[]", failures.toString());
		assertEquals(peer.device, SettingsManager.getSettings().getDevices().get(0));
		assertEquals(connected.getAddress(), SettingsManager.getSettings().getDevices().get(0).getAddress());
		assertEquals(id, SettingsManager.getThisDevice().getDeviceIdentifier());
	}

	@Test
	public void runInBackgroundKeepsTheServiceAfterTheLastScreen() throws Exception
	{
		ActivityController<SettingsActivity> screen = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		CheckBox runInBackground = (CheckBox) screen.get().findViewById(R.id.runInBackground);
		runInBackground.performClick();
		// Turning the option on first shows a dialog titled "Power limitations".
		assertEquals("Power limitations", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
		// With the option on, NetService stays running after the only screen stops.
		screen.pause().stop();
		runSystem();
		assertTrue(isRunning(NetService.class));

		screen.restart().resume();
		runSystem();
		// The second click turns the option off, so stopping the screen now lets the service end.
		runInBackground.performClick();
		screen.pause().stop();
		runSystem();
		assertFalse(isRunning(NetService.class));
	}

	@Test
	public void fileScreenHeldForThePickerKeepsTheService()
	{
		ActivityController<SendFileActivity> screen = open(SendFileActivity.class, new Intent(app, SendFileActivity.class));
		screen.get().findViewById(R.id.browseFile).performClick();
		// Browsing starts the system document picker, and the screen counts as held while it is
		// open.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(screen.get()).getNextStartedActivity().getAction());
		screen.pause().stop();
		runSystem();
		assertTrue(isRunning(NetService.class));
		// Back from the picker, the screen is no longer held.
		screen.restart().resume();
		runSystem();
		screen.pause().stop();
		runSystem();
		assertFalse(isRunning(NetService.class));
	}

	@Test
	public void bypassingBatteryLimitsAsksTheSystem()
	{
		SettingsActivity settings = open(SettingsActivity.class);
		settings.findViewById(R.id.bypass_batterie_limit).performClick();
		Intent request = shadowOf(settings).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
		// The request targets this app's own package URI.
		assertEquals("package:com.lordalin.application", request.getDataString());
		// The click also records the preference; false is passed as the default, so a missing key
		// fails the check.
		assertTrue(app.getSharedPreferences(Constants.preferenceFileKey, Activity.MODE_PRIVATE).getBoolean(Constants.bypass_batterie_pref, false));
	}

	@Test
	public void advancedSettingsPickAPortAndStayHidden()
	{
		SettingsActivity settings = open(SettingsActivity.class);
		assertEquals(View.GONE, settings.findViewById(R.id.advanced_settings_text).getVisibility());
		AdvancedSettingsActivity advanced = open(AdvancedSettingsActivity.class);
		NumberPicker picker = (NumberPicker) advanced.findViewById(R.id.port_picker);
		// The picker spans 1 to 65535, the TCP port range without port 0.
		assertEquals(1, picker.getMinValue());
		assertEquals(65535, picker.getMaxValue());
		// Navigating up finishes the screen rather than starting another.
		advanced.onSupportNavigateUp();
		assertTrue(advanced.isFinishing());
	}
}
