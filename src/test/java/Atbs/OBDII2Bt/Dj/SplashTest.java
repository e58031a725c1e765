/*
 * Checks both ways the splash screen reaches HomeScreen: its start button starts it immediately
 * and cancels the timer, and otherwise the timer starts it once the looper's clock has passed
 * about three seconds.
 */
package Atbs.OBDII2Bt.Dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	@Test
	public void startButtonOpensHomeAtOnceAndCancelsTheTimer() throws Exception {
		Activity splash = Host.launch();
		splash.findViewById(R.id.start_button).performClick();
		assertEquals(HomeScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// Waits in real time past the timer's three seconds; no second start request may appear.
		Thread.sleep(3500);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void timerOpensHomeAfterThreeSeconds() throws Exception {
		Activity splash = Host.launch();
		assertNull(shadowOf(splash).getNextStartedActivity());
		Host.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(HomeScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
