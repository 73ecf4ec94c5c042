/*
 * Serializable settings holding the paired devices, a run-on-start flag, the default device and an
 * id. Most changes call SettingsManager.saveSettings right away. setDefaultDevice does not save by
 * itself, and getId saves only when it creates an id.
 */
package com.lordalin.application;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;

public class Settings implements Serializable {

	private static final long serialVersionUID = 1885510350246446970L;
	/**
	 * Checks on this list go through Device.equals, so addDevice skips duplicates.
	 */
	private ArrayList<Device> devices = new ArrayList<>();
	private boolean runOnStart;
	private Device defaultDevice;
	private String id;

	public ArrayList<Device> getDevices() {
		return devices;
	}
	
	public boolean isRunOnStart() {
		return runOnStart;
	}

	public void setRunOnStart(boolean runOnStart) {
		this.runOnStart = runOnStart;
		SettingsManager.saveSettings();
	}

	public Device getDefaultDevice() {
		return defaultDevice;
	}

	public void setDefaultDevice(Device defaultDevice) {
		// The previous default loses its flag first, so the old and new defaults do not both keep
		// it.
		if (this.defaultDevice != null)
			this.defaultDevice.setDefault(false);
		defaultDevice.setDefault(true);
		this.defaultDevice = defaultDevice;
	}

	public synchronized void addDevice(Device d)
	{
		if (d != null && !devices.contains(d))
		{
			devices.add(d);
			// A device already flagged as default, or the first device added while none is set,
			// becomes the default.
			if (d.isDefault() || defaultDevice == null)
				setDefaultDevice(d);
			SettingsManager.saveSettings();
		}
	}

	public synchronized void removeDevice(Device d)
	{
		// Only the first device equal to d is removed. Removing the default leaves none, so the
		// next device added becomes the default.
		for (int i = 0; i < devices.size(); i++)
		{
			if (devices.get(i).equals(d))
			{
				devices.remove(i);
				if (d.equals(defaultDevice))
					defaultDevice = null;
				SettingsManager.saveSettings();
				break;
			}
		}
	}

	public String getId() {
		if (id == null || id.isEmpty())
		{
			// A random int as text, possibly negative; it is created once and then saved.
			id = String.valueOf(new SecureRandom().nextInt());
			SettingsManager.saveSettings();
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
		SettingsManager.saveSettings();
	}
	
}
