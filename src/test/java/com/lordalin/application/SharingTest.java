/*
 * Covers text and link sharing between the phone and the desktop peer. Phone-to-peer goes through
 * ShareClipboard and BrowseTo with their device selectors. Peer-to-phone lands in the clipboard
 * and a VIEW intent. Actions from an unpaired sender are dropped, and the selector follows the
 * peer joining and leaving. Outgoing tests wait through awaitSelector before pressing send, then
 * poll the peer's texts or links lists, which its receiver thread fills.
 */
package com.lordalin.application;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharingTest extends AppTestCase
{
	private ClipboardManager clipboard()
	{
		return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Test
	public void clipboardTextSharedFromTheLauncher() throws Exception
	{
		startPeer(true);
		// The clip is set before the screen opens, so the screen finds the text to send.
		clipboard().setPrimaryClip(ClipData.newPlainText("", "hello, desktop"));
		ShareClipboard screen = openFromLauncher(R.id.shareTextButton, ShareClipboard.class);
		awaitSelector(screen.findViewById(R.id.deviceSelector2), true);
		screen.findViewById(R.id.sendButton2).performClick();
		assertTrue(screen.isFinishing());
		await("the text arrives", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// The peer adds texts from its JGroups receive thread; the list is synchronized,
				// so polling it here is consistent.
				return peer.texts.contains("hello, desktop");
			}
		});
	}

	@Test
	public void emptyTextIsNotSent() throws Exception
	{
		startPeer(true);
		// No clip is set, so there is no text and pressing send must leave the screen open.
		ShareClipboard screen = open(ShareClipboard.class);
		awaitSelector(screen.findViewById(R.id.deviceSelector2), true);
		screen.findViewById(R.id.sendButton2).performClick();
		assertFalse(screen.isFinishing());
	}

	@Test
	public void sharedLinkSentToTheDesktop() throws Exception
	{
		startPeer(true);
		Intent send = new Intent(Intent.ACTION_SEND).setClass(app, BrowseTo.class).setType("text/plain");
		// The é checks that the link survives as UTF-8, the charset the peer decodes with.
		BrowseTo screen = open(BrowseTo.class, send.putExtra(Intent.EXTRA_TEXT, "https://example.org/a?b=é")).get();
		awaitSelector(screen.findViewById(R.id.deviceSelector), true);
		screen.findViewById(R.id.sendButton).performClick();
		await("the link arrives", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return peer.links.contains("https://example.org/a?b=é");
			}
		});
	}

	@Test
	public void textFromPeerGoesToClipboardAndLinkToBrowser() throws Exception
	{
		awaitPhoneAndPeer();
		peer.sendText(peer.phone, "from the desktop");
		peer.sendLink(peer.phone, "https://example.org/");
		final Intent[] browse = new Intent[1];
		await("the link opens", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// getNextStartedActivity hands out each recorded intent once, so the poll keeps
				// the first VIEW intent it sees and discards any others.
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null && Intent.ACTION_VIEW.equals(next.getAction()))
				{
					browse[0] = next;
				}
				return browse[0] != null;
			}
		});
		assertEquals("from the desktop", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("https://example.org/", browse[0].getDataString());
	}

	@Test
	public void unpairedDeviceIsIgnored() throws Exception
	{
		startPeer(false);
		open(PairingActivity.class);
		await("the peer hears the phone", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return peer.phone != null;
			}
		});
		peer.sendText(peer.phone, "unwanted");
		peer.sendLink(peer.phone, "https://example.org/");
		// Actions from one sender arrive in order: once this request shows, the others were handled.
		peer.askPairing(peer.phone);
		await("the pairing request", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		// Neither a clip nor a started activity may appear once the later pairing request has
		// shown.
		assertFalse(clipboard().hasPrimaryClip());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void selectorFollowsThePeerComingAndGoing() throws Exception
	{
		ShareClipboard screen = open(ShareClipboard.class);
		View selector = screen.findViewById(R.id.deviceSelector2);
		awaitSelector(selector, false);
		startPeer(true);
		// Once the peer joins, the selector's chosen item is the peer's device.
		assertEquals(peer.device, awaitSelector(selector, true).getSelectedItem());
		// Closing the peer's channel must empty both the selector and NetService's connected list.
		peer.close();
		awaitSelector(selector, false);
		assertTrue(NetService.getConnectedDevices().isEmpty());
	}
}
