/*
 * Joins the cluster on a single worker thread when created, then announces this device with
 * CONNECTED, and with DISCOVERING while discovery is on; it leaves when destroyed. Each incoming
 * message is deserialized on the JGroups thread and passed to handle on the main thread. handle
 * answers broadcasts straight to their sender, tells listeners of discovery and pairing steps, and
 * acts on content only from known devices. The static instance lets the static calls reach the
 * running service, and listeners are a static list copied before each round of callbacks.
 */
package com.lordalin.application;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps this device in the JGroups cluster of the user's devices and exchanges serialized Actions
 * with them. The static calls do nothing while the service is not running; listeners stay
 * registered across starts.
 */
public class NetService extends Service
{
	private static final String CLUSTER = "DeviceLink";
	private static NetService instance;
	/**
	 * Static, so it outlives the service: a service created while discovery is on announces
	 * DISCOVERING right after it joins.
	 */
	private static boolean discovering = false;
	/**
	 * Screens may register before the service exists; each loop walks a copy, so a listener can
	 * remove itself during its own callback.
	 */
	private static final ArrayList<NetListener> listeners = new ArrayList<>();
	/**
	 * Holds one entry per identifier, since Device.equals compares identifiers and deviceConnected
	 * removes before adding.
	 */
	private final ArrayList<Device> connected = new ArrayList<>();
	// One worker thread: joining, every send and leaving run on it in order, never on the UI thread.
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	// Received actions and view changes are handled on the UI thread, like the screens' own events.
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private JChannel channel;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before the join is queued, so any sendAction made at once is queued behind the
		// connect on the same worker and runs after it.
		instance = this;
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					channel = new JChannel();
					// Without this the cluster would hand this device's own broadcasts back to it,
					// and handle would answer itself.
					channel.setDiscardOwnMessages(true);
					channel.setReceiver(new ReceiverAdapter()
					{
						@Override
						public void receive(final Message msg)
						{
							// Anything that is not an Action is dropped here, including bytes that
							// fail to deserialize and give null.
							final Object received = Utils.deserialize(msg.getBuffer());
							if (received instanceof Action)
							{
								mainThread.post(new Runnable()
								{
									@Override
									public void run()
									{
										handle((Action) received, msg.getSrc());
									}
								});
							}
						}

						@Override
						public void viewAccepted(final View view)
						{
							// Membership changes are handled on the main thread, so pruning never
							// runs at the same time as handle changing the same list.
							mainThread.post(new Runnable()
							{
								@Override
								public void run()
								{
									dropLeftDevices(view);
								}
							});
						}
					});
					channel.connect(CLUSTER);
					// Known devices that hear this reply with CONNECTED sent straight back to this
					// device, and that reply is how both sides fill their lists.
					broadcast(ActionType.CONNECTED);
					if (discovering)
					{
						broadcast(ActionType.DISCOVERING);
					}
				}
				catch (Exception e)
				{
					Log.e("NetService", "Cannot join the cluster", e);
				}
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cleared only while it still points here, so a service created in the meantime keeps its
		// pointer.
		if (instance == this)
		{
			instance = null;
		}
		// Queued on the worker, so the channel closes only after every send already queued;
		// shutdown lets this last task run but accepts no new ones.
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if (channel != null)
				{
					channel.close();
				}
			}
		});
		worker.shutdown();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public static void sendAction(final Action action)
	{
		// Read once into a local, so the queued task keeps this service even if instance is
		// cleared in the meantime.
		final NetService service = instance;
		if (service == null)
		{
			return;
		}
		service.worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// No recipient, or one not seen on the network yet: the action goes to everyone.
				Address to = action.getRecipient() == null ? null : action.getRecipient().getAddress();
				try
				{
					service.channel.send(new Message(to, Utils.serialize(action)));
				}
				catch (Exception e)
				{
					Log.e("NetService", "Cannot send " + action.getActionType(), e);
				}
			}
		});
	}

	public static ArrayList<Device> getConnectedDevices()
	{
		NetService service = instance;
		if (service == null)
		{
			return new ArrayList<>();
		}
		// Gives a copy, so a caller on another thread never walks the list that the main thread
		// changes.
		return new ArrayList<>(service.connected);
	}

	public static void addNetListener(NetListener listener)
	{
		// A second registration is ignored, so each listener hears each event once.
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public static void removeNetListener(NetListener listener)
	{
		listeners.remove(listener);
	}

	public static void setDiscovering(boolean discovering)
	{
		NetService.discovering = discovering;
		// Without a running service the flag is only stored; onCreate announces it after the next
		// join.
		if (instance != null)
		{
			broadcast(discovering ? ActionType.DISCOVERING : ActionType.STOP_DISCOVERING);
		}
	}

	public static void askPairing(Device device)
	{
		send(ActionType.ASK_PAIRING, device);
	}

	public static void acceptPairing(Device device)
	{
		// The device is stored in settings and told of the acceptance, then joins the connected
		// list at once, without waiting for a CONNECTED exchange.
		SettingsManager.getSettings().addDevice(device);
		send(ActionType.PAIRING_ACCEPTED, device);
		if (instance != null)
		{
			instance.deviceConnected(device);
		}
	}

	public static void refusePairing(Device device)
	{
		send(ActionType.PAIRING_REFUSED, device);
	}

	private static void send(ActionType type, Device recipient)
	{
		Action action = new Action(SettingsManager.getThisDevice(), recipient);
		action.setActionType(type);
		sendAction(action);
	}

	private static void broadcast(ActionType type)
	{
		send(type, null);
	}

	private void handle(Action action, Address source)
	{
		Device sender = action.getSender();
		if (sender == null)
		{
			return;
		}
		// Replies and later sends reach the sender through this address, the one its message
		// actually came from.
		sender.setAddress(source);
		// Only broadcasts get an answer, so direct replies never bounce back and forth. For
		// example, A broadcasts CONNECTED, B replies to A directly, and A sees a recipient and
		// does not reply again.
		boolean toAll = action.getRecipient() == null;
		switch (action.getActionType())
		{
			case DISCOVERING:
				if (toAll)
				{
					send(ActionType.DISCOVERING, sender);
				}
				// A broadcast is answered even while discovery is off here, but listeners hear of
				// the device only while this side is discovering.
				if (discovering)
				{
					for (NetListener listener : new ArrayList<>(listeners))
					{
						listener.newDeviceDetected(sender);
					}
				}
				return;
			case STOP_DISCOVERING:
				for (NetListener listener : new ArrayList<>(listeners))
				{
					listener.deviceDiscoveryEnd(sender);
				}
				return;
			case ASK_PAIRING:
				for (NetListener listener : new ArrayList<>(listeners))
				{
					listener.pairingAsked(sender);
				}
				return;
			case PAIRING_ACCEPTED:
				for (NetListener listener : new ArrayList<>(listeners))
				{
					listener.pairingAccepted(sender);
				}
				deviceConnected(sender);
				return;
			case PAIRING_REFUSED:
				for (NetListener listener : new ArrayList<>(listeners))
				{
					listener.pairingRefused(sender);
				}
				return;
			case CONNECTED:
				if (SettingsManager.isKnownDevice(sender))
				{
					deviceConnected(sender);
					if (toAll)
					{
						send(ActionType.CONNECTED, sender);
					}
				}
				return;
		}
		// What is left carries content, which only paired devices may send.
		if (!SettingsManager.isKnownDevice(sender))
		{
			return;
		}
		// The data is a URL in UTF-8; FLAG_ACTIVITY_NEW_TASK is required because a service, not a
		// screen, starts the activity.
		if (action.getActionType() == ActionType.BROWSE)
		{
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(new String(action.getData(), Charset.forName("UTF-8"))));
			browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(browse);
		}
		else if (action.getActionType() == ActionType.SHARE_CLIPBOARD)
		{
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(sender.getName(), new String(action.getData(), Charset.forName("UTF-8"))));
		}
		else if (action.getActionType() == ActionType.SHARE_FILE)
		{
			Intent receive = new Intent(this, FileService.class);
			receive.setAction(Constants.START_FILE_TRANSFER);
			// The payload is a serialized FileTransfertInfo with the bundle size and the sender's
			// IP, which FileService connects to in order to fetch the bundle.
			receive.putExtra(Constants.file_transfert_info, (FileTransfertInfo) Utils.deserialize(action.getData()));
			receive.putExtra(Constants.is_sending, false);
			startService(receive);
		}
		// Listeners hear every content action from a known device, after it is acted on, including
		// types that have no branch above.
		for (NetListener listener : new ArrayList<>(listeners))
		{
			listener.actionReceived(action);
		}
	}

	/**
	 * Adds the device, or refreshes the address of the copy already listed.
	 */
	private void deviceConnected(Device device)
	{
		// Removing first drops the older copy with the same identifier, so the newly addressed one
		// replaces it at the end of the list.
		connected.remove(device);
		connected.add(device);
		for (NetListener listener : new ArrayList<>(listeners))
		{
			listener.newDeviceConnected(new ArrayList<>(connected));
		}
	}

	private void dropLeftDevices(View view)
	{
		ArrayList<Device> left = new ArrayList<>();
		for (Device device : connected)
		{
			// A device without an address cannot be checked against the view, so it is kept.
			if (device.getAddress() != null && !view.getMembers().contains(device.getAddress()))
			{
				left.add(device);
			}
		}
		// Removed before notifying, so every callback, one per departed device, gets the list
		// without any of them.
		connected.removeAll(left);
		for (Device device : left)
		{
			for (NetListener listener : new ArrayList<>(listeners))
			{
				listener.deviceDisconnected(new ArrayList<>(connected), device);
			}
		}
	}
}
