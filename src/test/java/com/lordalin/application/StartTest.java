/*
 * Checks the first launch and the setup wizard. MainActivity starts NetService, which connects to
 * the peer, and opens SetupWizard on the first launch but not on a later one. The wizard tests
 * walk its five pages, clicking each page's button after checking that it has faded in while the
 * next page's button is still hidden. The last click finishes the wizard, and the fade still works
 * after the activity is recreated.
 */
package com.lordalin.application;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		// The second launch must start nothing, so the wizard is shown only once.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void wizardPagesFadeInAndButtonsLeadToTheEnd()
	{
		// The first launch opens the wizard.
		SetupWizard wizard = open(SetupWizard.class, shadowOf(open(MainActivity.class)).getNextStartedActivity()).get();
		ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
		FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();
		assertEquals(5, pages.getCount());
		// One button id per page, in page order; the last two pages share an id, which is safe
		// because each lookup searches only its own page's view.
		int[] buttons = {R.id.nextPage, R.id.nextPage2, R.id.nextPage3, R.id.wizard_page_next, R.id.wizard_page_next};
		for (int page = 0; page < 5; page++)
		{
			assertEquals(page, pager.getCurrentItem());
			// A page's views fade in as it scrolls in; the next page's are still hidden.
			View button = pages.getItem(page).getView().findViewById(buttons[page]);
			assertEquals(View.VISIBLE, button.getVisibility());
			// Page 4 is the last, so there is no next page to check as hidden.
			if (page < 4)
			{
				assertEquals(View.INVISIBLE, pages.getItem(page + 1).getView().findViewById(buttons[page + 1]).getVisibility());
			}
			assertFalse(wizard.isFinishing());
			button.performClick();
			// Advancing the main looper a second lets the fade and scroll animations run;
			// computeScroll then settles the pager, so the next loop sees getCurrentItem one
			// higher.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			pager.computeScroll();
		}
		// The fifth click, on the last page, finishes the wizard.
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void recreatedWizardStillFadesItsPagesIn()
	{
		ActivityController<SetupWizard> wizard = open(SetupWizard.class, shadowOf(open(MainActivity.class)).getNextStartedActivity());
		// As after a rotation: the pager shows the pages it restored.
		wizard.recreate();
		// After recreate, get() returns the new activity, so views must be looked up from it
		// again.
		View button = wizard.get().findViewById(R.id.nextPage);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((ViewPager) wizard.get().findViewById(R.id.pager)).computeScroll();
		// The second page's button must fade in even though the pager rebuilt its pages from saved
		// state.
		assertEquals(View.VISIBLE, wizard.get().findViewById(R.id.nextPage2).getVisibility());
	}
}
