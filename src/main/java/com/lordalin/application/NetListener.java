package com.lordalin.application;

import java.util.ArrayList;

/**
 * Events from NetService. They may arrive off the UI thread.
 */
public interface NetListener
{
	void newDeviceDetected(Device device);

	void deviceDiscoveryEnd(Device device);

	void pairingAsked(Device device);

	void pairingAccepted(Device device);

	void pairingRefused(Device device);

	void actionReceived(Action action);

	void newDeviceConnected(ArrayList<Device> devices);

	void deviceDisconnected(ArrayList<Device> devices, Device device);
}
