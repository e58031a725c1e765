/*
 * Stands in for the phone's launcher and system: it builds each activity that another activity
 * asked for and passes list results back, so tests move from screen to screen. Its idleUntil lets
 * the Bluetooth worker threads run in real time while the main looper's clock keeps pace.
 */
package Atbs.OBDII2Bt.Dj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import obdii.OBDIIAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone's part under Robolectric: starts the app's activities and hands results back. */
class Host {
	static final String ADAPTER_NAME = "OBDII";
	static final String ADAPTER_ADDRESS = "00:11:22:33:44:55";

	/** Bluetooth on, with the adapter stand-in paired. */
	static OBDIIAdapter pairedAdapter() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return new OBDIIAdapter(ADAPTER_NAME, ADAPTER_ADDRESS);
	}

	/** Starts the launcher's activity, as the phone's home screen does. */
	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// The first launcher activity that the package manager reports for this app.
		ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
		return start(main.setClassName(context, launcher.activityInfo.name));
	}

	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the activity that the given one started last. */
	static Activity next(Activity from) throws Exception {
		// getNextStartedActivity consumes the request, so each started activity can be opened only
		// once.
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Opens the device list that the activity started for a result. */
	static Activity openList(Activity from) throws Exception {
		return start(shadowOf(from).getNextStartedActivityForResult().intent);
	}

	/** Taps the device in the list and hands the list's answer back to the activity that opened it. */
	static void pick(Activity from, Activity list, String address) {
		ListView rows = (ListView) list.findViewById(R.id.device_list);
		for (int i = 0; i < rows.getCount(); i++)
			if (((String) rows.getItemAtPosition(i)).endsWith(address)) rows.performItemClick(null, i, i);
		// Delivers the list's result code and intent to the opener's onActivityResult.
		shadowOf(from).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds or five seconds pass. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 250 rounds of 20 ms, which is five seconds; the real sleep gives the Bluetooth
		// threads time, and idleFor advances the looper's clock by the same amount.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static String title(Activity home) {
		return text(home, R.id.title);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
