package com.lordalin.application;

import android.content.Intent;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase
{
	@Test
	public void firstLaunchOpensWizardAndServiceJoins() throws Exception
	{
		startPeer(true);
		MainActivity main = open(MainActivity.class);
		Intent wizard = shadowOf(main).getNextStartedActivity();
		assertEquals(SetupWizard.class.getName(), wizard.getComponent().getClassName());
		assertTrue(isRunning(NetService.class));
		await("the phone connects to the peer", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return NetService.getConnectedDevices().contains(peer.device);
			}
		});
		MainActivity again = open(MainActivity.class);
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
