/*
 * Checks two application-wide hooks under Robolectric: the static visibility listener, which the
 * first test wraps so it can record each change and still pass it on, and the consent answer that
 * sets the application's consentPersonalized flag. The visibility test overlaps two activities, so
 * only the first start and the last stop should be reported.
 */
package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest
{
	@Test
	public void startingAndStoppingActivitiesTurnsVisibilityOnAndOffOnce()
	{
		final List<Boolean> seen = new ArrayList<>();
		// The listener already installed is kept and called from the wrapper, so the application
		// still gets every change while the test records it.
		final MivorioApplication.VisibilityListener joined = MivorioApplication.visibilityListener;
		MivorioApplication.visibilityListener = visible -> {
			seen.add(visible);
			joined.onVisibilityChanged(visible);
		};
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
		// The second activity is still started, so stopping the first must not report hidden and
		// the list stays at one entry.
		first.pause().stop();
		assertEquals(Arrays.asList(true), seen);
		second.pause().stop();
		assertEquals(Arrays.asList(true, false), seen);
	}

	@Test
	public void consentAnswerSetsPersonalizedOnlyForPersonalized()
	{
		MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
		// The form can't load here, so the joined listener has answered non-personalized.
		assertFalse(app.consentPersonalized);
		MivorioApplication.ConsentListener listener = new MivorioApplication.ConsentListener(app);
		listener.a(ConsentStatus.PERSONALIZED);
		assertTrue(app.consentPersonalized);
		listener.a(ConsentStatus.UNKNOWN);
		assertFalse(app.consentPersonalized);
		// PERSONALIZED is set again just before the no-argument call, so the last assertion
		// depends on that call alone and not on the value UNKNOWN left.
		listener.a(ConsentStatus.PERSONALIZED);
		listener.a();
		assertFalse(app.consentPersonalized);
	}
}
