package Atbs.OBDII2Bt.Dj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import obdii.OBDIIAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app under Robolectric, its host here: launches AtbsOBDII, lets the splash open
 * HomeScreen, picks the adapter stand-in in the device list, and opens the three screens on what
 * the stand-in sends. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void run() throws Exception {
		OBDIIAdapter adapter = Host.pairedAdapter();
		Activity splash = Host.launch();
		System.out.println("screen: " + splash.getLocalClassName());
		// The splash opens HomeScreen on a timer, so the looper's clock has to move before the
		// start request exists.
		Host.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Activity home = Host.next(splash);
		System.out.println("screen: " + home.getLocalClassName() + ", title: " + Host.title(home));
		Activity list = Host.openList(home);
		Host.pick(home, list, adapter.device.getAddress());
		System.out.println("screen: " + list.getLocalClassName() + ", picked " + adapter.device.getName());
		// The title ends with the device name only after BTService has posted the name and
		// STATE_CONNECTED.
		Host.idleUntil(() -> Host.title(home).endsWith(adapter.device.getName()));
		System.out.println("screen: " + home.getLocalClassName() + ", title: " + Host.title(home));

		// 60 km/h at 2000 rpm, intake at -5 ℃; then the trouble code P0133
		adapter.send(OBDIIAdapter.frame('N', 0, 0, 35, 0, 0, 0x07, 0xD0, 60, 0, 0, 0, 0));
		adapter.send(OBDIIAdapter.frame('M', 0x01, 0x33));
		// Waiting on the trouble-code byte ensures both frames have been read, since the 'M' frame
		// was sent second.
		Host.idleUntil(() -> Constants.getOBDIIerr(1) == 0x33);
		Activity info = open(home, R.id.home_icon2);
		System.out.println("screen: " + info.getLocalClassName() + ", " + Host.text(info, R.id.textView1) + ", "
				+ Host.text(info, R.id.textView2) + ", " + Host.text(info, R.id.textView11));
		// Robolectric would step the needles' 5000 ms animations at one frozen instant forever;
		// paused, its frames come only as the clock moves.
		ShadowChoreographer.setPaused(true);
		Activity meter = open(home, R.id.home_icon1);
		System.out.println("screen: " + meter.getLocalClassName() + ", speed digits [" + digits(meter, R.id.imageViewD1,
				R.id.imageViewD2, R.id.imageViewD3) + "], intake digits [" + digits(meter, R.id.imageViewD4,
				R.id.imageViewD5, R.id.imageViewD6) + "]");
		Activity codes = open(home, R.id.home_icon3);
		System.out.println("screen: " + codes.getLocalClassName() + ", " + Host.text(codes, R.id.textView8) + Host.text(codes, R.id.textView1));
	}

	/**
	 * Clicks a home icon, builds the screen it asked for and runs the looper for 100 ms so the
	 * screen's first refresh has run.
	 */
	private static Activity open(Activity home, int icon) throws Exception {
		home.findViewById(icon).performClick();
		Activity screen = Host.next(home);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return screen;
	}

	/**
	 * Reads each digit ImageView back as text: diga_7 gives "7", diga_m gives "-", and a view with
	 * no drawable gives a blank.
	 */
	private static String digits(Activity meter, int... ids) {
		StringBuilder shown = new StringBuilder();
		for (int id : ids) {
			Drawable digit = ((ImageView) meter.findViewById(id)).getDrawable();
			shown.append(digit == null ? " " : meter.getResources()
					.getResourceEntryName(shadowOf(digit).getCreatedFromResId()).replace("diga_", "").replace("m", "-"));
		}
		return shown.toString();
	}
}
