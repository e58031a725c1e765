/*
 * Sets values in Constants directly, opens each data screen under Robolectric and checks the digit
 * images, texts and trouble codes it shows, plus the page swipes on the gauges. Each screen is
 * given 100 ms of looper time for its refresh to run. The last test destroys the screens and shows
 * that later changes to Constants no longer reach them.
 */
package Atbs.OBDII2Bt.Dj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The three screens that show what Constants holds. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Builds the screen and runs the looper for 100 ms so the screen's refresh shows the current
	 * values.
	 */
	private static <T extends Activity> T refreshed(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	/**
	 * Returns 0 for a blank digit and otherwise the resource id the drawable was made from.
	 */
	private static int image(Activity activity, int id) {
		Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * A horizontal drag at y 200 made of down, move and up events 20 ms apart, enough for a fling.
	 */
	private static void swipe(Activity activity, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void gaugesShowDigitsAndSwipesFlipPagesAndDot() {
		Constants.putOBDII(4, 7);     // speed: hundreds and tens blank
		Constants.putOBDII(1, -12);   // intake temperature: a minus sign
		Constants.putOBDII(9, 125);   // voltage in tenths
		// Robolectric would step the needles' 5000 ms animations at one frozen instant forever;
		// paused, its frames come only as the clock moves.
		ShadowChoreographer.setPaused(true);
		OBDIImeter meter = refreshed(OBDIImeter.class);
		int[] ids = {R.id.imageViewD1, R.id.imageViewD2, R.id.imageViewD3, R.id.imageViewD4, R.id.imageViewD5,
				R.id.imageViewD6, R.id.imageViewD7, R.id.imageViewD8, R.id.imageViewD9};
		// Speed 7 shows as blank, blank, 7; intake -12 shows as minus, 1, 2; voltage 125 shows as
		// 1, 2, 5.
		int[] expected = {0, 0, R.drawable.diga_7, R.drawable.diga_m, R.drawable.diga_1, R.drawable.diga_2,
				R.drawable.diga_1, R.drawable.diga_2, R.drawable.diga_5};
		for (int i = 0; i < ids.length; i++) assertEquals("D" + (i + 1), expected[i], image(meter, ids[i]));

		ViewFlipper flipper = (ViewFlipper) meter.findViewById(R.id.flipper);
		ImageView dot = (ImageView) meter.findViewById(R.id.dotshow);
		// A right-to-left swipe moves from page 0 to page 1, and the dot image follows.
		swipe(meter, 400, 100);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(R.drawable.dot4, shadowOf(dot.getBackground()).getCreatedFromResId());
		swipe(meter, 100, 400);
		swipe(meter, 100, 400);
		// Two left-to-right swipes go from page 1 to 0 and then wrap around to the last page, 5.
		assertEquals(5, flipper.getDisplayedChild());
		assertEquals(R.drawable.dot0, shadowOf(dot.getBackground()).getCreatedFromResId());
	}

	@Test
	public void infoShowsValuesWithUnitsAndFuelSystemStatus() {
		Constants.putOBDII(0, 128);
		Constants.putOBDII(4, 60);
		Constants.putOBDII(6, 90);
		Constants.putOBDII(9, 125);
		Constants.putOBDII(10, 0);
		Info info = refreshed(Info.class);
		// 128 out of 255 gives 50.196 percent.
		assertEquals("50.196 %", Host.text(info, R.id.textView4));
		assertEquals("60 km/h", Host.text(info, R.id.textView1));
		assertEquals("90 ℃", Host.text(info, R.id.textView3));
		assertEquals("12.5 V", Host.text(info, R.id.textView5));
		assertEquals("系統正常", Host.text(info, R.id.textView22));

		Constants.putOBDII(10, 0x12);   // the lowest set bit, 0x02, names the fault
		// The screen keeps refreshing while it is open, so 50 ms is enough for the new status to
		// appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals("檢知混油回饋", Host.text(info, R.id.textView22));
		assertEquals("閉迴路", Host.text(info, R.id.textView14));
		assertEquals("90 ℃", Host.text(info, R.id.textView3));
	}

	@Test
	public void troubleCodesShowUnderTheirLabels() {
		// Each code is two bytes: the top two bits of the first byte choose the letter, so 0x01
		// 0x33 is P0133 and 0xC1 0x23 is U0123.
		int[] bytes = {0x01, 0x33, 0xC1, 0x23, 0, 0, 0, 0, 0, 0};
		for (int i = 0; i < bytes.length; i++) Constants.putOBDIIerr(i, (byte) bytes[i]);
		DiogInfo codes = refreshed(DiogInfo.class);
		assertEquals("故障碼 1：", Host.text(codes, R.id.textView8));
		assertEquals("P0133  ", Host.text(codes, R.id.textView1));
		assertEquals("故障碼 2：", Host.text(codes, R.id.textView10));
		assertEquals("U0123  ", Host.text(codes, R.id.textView3));
		// A code of two zero bytes leaves its field empty.
		assertEquals("", Host.text(codes, R.id.textView17));
	}

	@Test
	public void screensStopRefreshingOnceDestroyed() {
		ShadowChoreographer.setPaused(true);
		Constants.putOBDII(4, 60);
		Constants.putOBDIIerr(0, (byte) 0x01);
		Constants.putOBDIIerr(1, (byte) 0x33);
		ActivityController<Info> info = Robolectric.buildActivity(Info.class).setup();
		ActivityController<OBDIImeter> meter = Robolectric.buildActivity(OBDIImeter.class).setup();
		ActivityController<DiogInfo> codes = Robolectric.buildActivity(DiogInfo.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		info.pause().stop().destroy();
		meter.pause().stop().destroy();
		codes.pause().stop().destroy();

		Constants.putOBDII(4, 61);
		Constants.putOBDIIerr(1, (byte) 0x34);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("60 km/h", Host.text(info.get(), R.id.textView1));
		// The units digit of the speed, 60, from before the screens were destroyed.
		assertEquals(R.drawable.diga_0, image(meter.get(), R.id.imageViewD3));
		assertEquals("P0133  ", Host.text(codes.get(), R.id.textView1));
	}
}
