package peer;

import com.lordalin.application.Action;
import com.lordalin.application.ActionType;
import com.lordalin.application.Device;
import com.lordalin.application.DeviceType;
import com.lordalin.application.FileTransfertInfo;
import com.lordalin.application.Utils;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * STAND-IN for the user's other device, a desktop peer that can't be had here. It joins the app's
 * JGroups cluster as a PC through the app's own Action, Device and ActionType classes: it answers
 * DISCOVERING and CONNECTED, accepts pairing requests (or refuses them when told), prints the texts
 * and links it gets, fetches file bundles from port 8579 (or hangs up when told), and can send the
 * phone a pairing request, a text, a link or a bundle of its own.
 */
public class DesktopPeer extends ReceiverAdapter
{
	public final Device device = new Device();
	public volatile boolean refusePairing = false;
	/** When set, it hangs up as soon as it connects to fetch a bundle. */
	public volatile boolean hangUp = false;
	/** The last device heard from, with its address. */
	public volatile Device phone;
	public final List<Action> received = Collections.synchronizedList(new ArrayList<Action>());
	public final List<String> texts = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> links = Collections.synchronizedList(new ArrayList<String>());
	/** Bundles fetched from the phone, saved as zip files. */
	public final List<File> bundles = Collections.synchronizedList(new ArrayList<File>());
	private final File folder;
	private JChannel channel;

	public DesktopPeer(String name, String id, File folder)
	{
		device.setName(name);
		device.setDeviceIdentifier(id);
		device.setOs("Linux");
		device.setDeviceType(DeviceType.PC);
		this.folder = folder;
	}

	public DesktopPeer start() throws Exception
	{
		channel = new JChannel();
		channel.setDiscardOwnMessages(true);
		channel.setReceiver(this);
		channel.connect("DeviceLink");
		send(ActionType.CONNECTED, null, null);
		return this;
	}

	public void close()
	{
		channel.close();
	}

	@Override
	public void receive(Message msg)
	{
		Action action = (Action) Utils.deserialize(msg.getBuffer());
		Device sender = action.getSender();
		sender.setAddress(msg.getSrc());
		phone = sender;
		received.add(action);
		boolean toAll = action.getRecipient() == null;
		try
		{
			switch (action.getActionType())
			{
				case DISCOVERING:
				case CONNECTED:
					if (toAll)
					{
						send(action.getActionType(), sender, null);
					}
					break;
				case ASK_PAIRING:
					send(refusePairing ? ActionType.PAIRING_REFUSED : ActionType.PAIRING_ACCEPTED, sender, null);
					break;
				case SHARE_CLIPBOARD:
					texts.add(print("text", action));
					break;
				case BROWSE:
					links.add(print("link", action));
					break;
				case SHARE_FILE:
					fetch((FileTransfertInfo) Utils.deserialize(action.getData()));
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private String print(String what, Action action)
	{
		String text = new String(action.getData(), Charset.forName("UTF-8"));
		System.out.println("[peer] " + what + " from " + action.getSender().getName() + ": " + text);
		return text;
	}

	/**
	 * On its own thread, connects to the announced sender on port 8579 (retrying while the sender
	 * opens it) and saves what it streams.
	 */
	private void fetch(final FileTransfertInfo info)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Socket socket = null;
					for (int tries = 0; socket == null; tries++)
					{
						try
						{
							socket = new Socket(InetAddress.getByName(info.getAddress()), 8579);
						}
						catch (java.net.ConnectException e)
						{
							if (tries == 100)
							{
								throw e;
							}
							Thread.sleep(100);
						}
					}
					if (hangUp)
					{
						socket.close();
						return;
					}
					File bundle = new File(folder, "bundle-" + bundles.size() + ".zip");
					copy(socket.getInputStream(), new FileOutputStream(bundle));
					ZipInputStream zip = new ZipInputStream(new FileInputStream(bundle));
					for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
					{
						System.out.println("[peer] received file " + entry.getName());
					}
					zip.close();
					bundles.add(bundle);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void askPairing(Device phone) throws Exception
	{
		send(ActionType.ASK_PAIRING, phone, null);
	}

	public void sendText(Device phone, String text) throws Exception
	{
		send(ActionType.SHARE_CLIPBOARD, phone, text.getBytes(Charset.forName("UTF-8")));
	}

	public void sendLink(Device phone, String url) throws Exception
	{
		send(ActionType.BROWSE, phone, url.getBytes(Charset.forName("UTF-8")));
	}

	/** Serves the zip once on port 8579 and announces it to the phone with its loopback address. */
	public void sendBundle(Device phone, final File zip) throws Exception
	{
		final ServerSocket server = new ServerSocket(8579);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					copy(new FileInputStream(zip), server.accept().getOutputStream());
					server.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
		FileTransfertInfo info = new FileTransfertInfo(zip.length(), InetAddress.getLoopbackAddress().getHostAddress());
		send(ActionType.SHARE_FILE, phone, Utils.serialize(info));
	}

	private void send(ActionType type, Device to, byte[] data) throws Exception
	{
		Action action = new Action(device, to);
		action.setActionType(type);
		action.setData(data);
		channel.send(new Message(to == null ? null : to.getAddress(), Utils.serialize(action)));
	}

	private static void copy(InputStream in, OutputStream out) throws Exception
	{
		byte[] buffer = new byte[2048];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}
}
