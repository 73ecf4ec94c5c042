/*
 * Drives pairing between the phone and the desktop peer in both directions. askPeer has the phone
 * ask by tapping the peer in the detected list. peerAsks has the peer send ASK_PAIRING and returns
 * the dialog the phone shows. Each test then checks what pairing leaves behind: whether
 * SettingsManager knows the peer, the toast and notification text, whether the screen finishes,
 * and, through awaitAnswer, the last action the peer received. Both helpers set the pairing field,
 * so one of them must run before a test reads isFinishing.
 */
package com.lordalin.application;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PairingTest extends AppTestCase
{
	/**
	 * Set by askPeer or peerAsks; the tests read it afterwards to see whether the screen closed.
	 */
	private PairingActivity pairing;

	/** Opens the pairing screen and taps the stand-in once it is listed. */
	private void askPeer() throws Exception
	{
		pairing = openFromLauncher(R.id.pairButton, PairingActivity.class);
		final ListView list = (ListView) pairing.findViewById(R.id.detect_devices_list);
		// Discovery answers fill the list asynchronously, so wait for exactly one entry; with a
		// single entry, position 0 is the peer.
		await("the peer is listed", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return list.getAdapter().getCount() == 1;
			}
		});
		list.performItemClick(null, 0, 0);
	}

	/** The stand-in asks this phone to pair; gives the dialog the pairing screen shows. */
	private AlertDialog peerAsks() throws Exception
	{
		pairing = openFromLauncher(R.id.pairButton, PairingActivity.class);
		// The peer sets peer.phone on every message it receives from the phone, with the sender's
		// JGroups address. askPairing needs that address, so it must not run before this.
		await("the peer hears the phone", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return peer.phone != null;
			}
		});
		peer.askPairing(peer.phone);
		await("the request dialog", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void awaitAnswer(final ActionType answer) throws Exception
	{
		await("the peer gets " + answer, new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Only the newest action counts, because the peer also records earlier discovery
				// and connection messages in received.
				return peer.received.get(peer.received.size() - 1).getActionType() == answer;
			}
		});
	}

	@Test
	public void acceptedPairingIsSavedAndNotified() throws Exception
	{
		startPeer(false);
		askPeer();
		await("the screen closes", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return pairing.isFinishing();
			}
		});
		assertTrue(SettingsManager.isKnownDevice(peer.device));
		assertEquals("Desktop was added to your devices.", ShadowToast.getTextOfLatestToast());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted under id 4 must carry the same text as the toast.
		assertEquals("Desktop was added to your devices.", shadowOf(shadowOf(notifications).getNotification(4)).getContentText());
		assertTrue(NetService.getConnectedDevices().contains(peer.device));
	}

	@Test
	public void refusedPairingIsToldAndNotSaved() throws Exception
	{
		// startPeer returns the peer, so the flag is set before the phone asks; the peer then
		// answers ASK_PAIRING with PAIRING_REFUSED.
		startPeer(false).refusePairing = true;
		askPeer();
		// No answer reaches the peer here, so the phone's toast is the only sign that the refusal
		// was handled.
		await("the refusal", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return "Desktop refused the pairing.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(SettingsManager.isKnownDevice(peer.device));
		// After a refusal the pairing screen stays open for another try, unlike the accepted case.
		assertFalse(pairing.isFinishing());
	}

	@Test
	public void requestFromPeerAccepted() throws Exception
	{
		startPeer(false);
		AlertDialog dialog = peerAsks();
		assertEquals("Desktop wants to pair with this device.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitAnswer(ActionType.PAIRING_ACCEPTED);
		assertTrue(SettingsManager.isKnownDevice(peer.device));
		assertTrue(pairing.isFinishing());
	}

	@Test
	public void requestFromPeerRefused() throws Exception
	{
		startPeer(false);
		// The negative button sends PAIRING_REFUSED back, and the device stays unknown.
		peerAsks().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		awaitAnswer(ActionType.PAIRING_REFUSED);
		assertFalse(SettingsManager.isKnownDevice(peer.device));
		assertEquals("Desktop was not added to your devices.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutWifiTheScreensSaySoAndClose()
	{
		// With Wi-Fi off, every one of the four screens finishes at once. The toast count of 4
		// matches the four screens opened, and the last toast is the no-Wi-Fi message.
		setWifi(false);
		// BrowseTo is opened with an intent carrying a text type, so open returns a controller and
		// .get() gives the activity.
		Intent link = new Intent(app, BrowseTo.class).setType("text/plain");
		assertTrue(open(BrowseTo.class, link).get().isFinishing());
		assertTrue(open(PairingActivity.class).isFinishing());
		assertTrue(open(ShareClipboard.class).isFinishing());
		assertTrue(open(SendFileActivity.class).isFinishing());
		assertEquals(app.getString(R.string.no_wifi_message), ShadowToast.getTextOfLatestToast());
		assertEquals(4, ShadowToast.shownToastCount());
	}
}
