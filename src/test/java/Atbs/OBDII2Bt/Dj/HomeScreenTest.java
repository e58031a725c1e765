package Atbs.OBDII2Bt.Dj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.view.Menu;
import android.widget.Toast;

import obdii.OBDIIAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home screen as the app joins it: its icons, Bluetooth, BTService and the device lists. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	private OBDIIAdapter adapter;
	private HomeScreen home;

	@Before
	public void pairAndOpenHome() throws Exception {
		adapter = Host.pairedAdapter();
		home = (HomeScreen) Host.start(new Intent(RuntimeEnvironment.getApplication(), HomeScreen.class));
	}

	private String string(int id) {
		return home.getString(id);
	}

	private void connect() throws Exception {
		Host.pick(home, Host.openList(home), adapter.device.getAddress());
		// Waits for the full connected title, which needs both the device-name message and the
		// state change.
		Host.idleUntil(() -> Host.title(home).equals(string(R.string.title_connected_to) + Host.ADAPTER_NAME));
	}

	private static String startedClass(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void iconsOpenGaugesInfoAndTroubleCodes() {
		int[] icons = {R.id.home_icon1, R.id.home_icon2, R.id.home_icon3};
		Class<?>[] screens = {OBDIImeter.class, Info.class, DiogInfo.class};
		for (int i = 0; i < icons.length; i++) {
			home.findViewById(icons[i]).performClick();
			assertEquals(screens[i].getName(), startedClass(shadowOf(home).getNextStartedActivity()));
		}
	}

	@Test
	public void bluetoothOffAsksToEnableIt() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Each answer gets a new HomeScreen, because refusing finishes the activity.
		for (int answer : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
			HomeScreen off = (HomeScreen) Host.start(new Intent(RuntimeEnvironment.getApplication(), HomeScreen.class));
			ShadowActivity shadow = shadowOf(off);
			Intent request = shadow.getNextStartedActivityForResult().intent;
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
			shadow.receiveResult(request, answer, null);
			if (answer == Activity.RESULT_CANCELED) {
				assertEquals(off.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
				assertTrue(off.isFinishing());
			} else {
				// After Bluetooth is enabled, HomeScreen goes straight to the scanning device
				// list.
				assertEquals(BTcandidate.class.getName(), startedClass(shadow.getNextStartedActivityForResult().intent));
				assertFalse(off.isFinishing());
			}
		}
	}

	@Test
	public void pickedDeviceConnectsAndTheTitleFollows() throws Exception {
		assertEquals(string(R.string.title_not_connected), Host.title(home));
		connect();
		assertEquals(string(R.string.title_connected_to) + Host.ADAPTER_NAME, Host.title(home));
		assertEquals("連接至: " + Host.ADAPTER_NAME, ShadowToast.getTextOfLatestToast());

		// Closing the feeder ends the socket's stream, so ConnectedThread's read returns -1 and
		// BTService reports the lost link.
		adapter.hangUp();
		Host.idleUntil(() -> Host.title(home).equals(string(R.string.title_not_connected)));
		assertEquals(string(R.string.title_not_connected), Host.title(home));
		assertEquals("裝置連接中斷", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedConnectShowsToastAndListensAgain() throws Exception {
		adapter.refuse();
		Host.pick(home, Host.openList(home), adapter.device.getAddress());
		Host.idleUntil(() -> "無法連接裝置".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("無法連接裝置", ShadowToast.getTextOfLatestToast());
		assertEquals(string(R.string.title_not_connected), Host.title(home));
	}

	@Test
	public void listeningAcceptsTheAdapterConnectingIn() throws Exception {
		// Reached by field name, so renaming mioOBDIIService, mAcceptThread or mmServerSocket
		// breaks this test.
		Object service = ReflectionHelpers.getField(home, "mioOBDIIService");
		assertEquals(BTService.STATE_LISTEN, ((BTService) service).getState());
		Object acceptThread = ReflectionHelpers.getField(service, "mAcceptThread");
		// Plays the adapter dialing in, which unblocks accept() in the service's AcceptThread.
		adapter.connectTo((BluetoothServerSocket) ReflectionHelpers.getField(acceptThread, "mmServerSocket"));
		Host.idleUntil(() -> ((BTService) service).getState() == BTService.STATE_CONNECTED && Host.title(home).endsWith(Host.ADAPTER_NAME));
		assertEquals(BTService.STATE_CONNECTED, ((BTService) service).getState());
		assertEquals(string(R.string.title_connected_to) + Host.ADAPTER_NAME, Host.title(home));
	}

	@Test
	public void framesWithMatchingChecksumsLandInConstants() throws Exception {
		connect();
		adapter.send(OBDIIAdapter.frame('N', 0x10, 128, 100, 10, 101, 0x0F, 0xA0, 88, 130, 20, 64, 125));
		Host.idleUntil(() -> Constants.getOBDII(4) == 88);
		int[] slots = new int[11];
		for (int i = 0; i < slots.length; i++) slots[i] = Constants.getOBDII(i);
		// Traced from the payload: slot 5 is the bytes 0x0F and 0xA0 read as one number, 4000;
		// slots 1 and 6 are 100 and 130 less 40; slot 10 is the first payload byte, 0x10.
		assertArrayEquals(new int[] {128, 60, 30, 101, 88, 4000, 90, 20, 64, 125, 0x10}, slots);

		byte[] badSum = OBDIIAdapter.frame('N', 0, 0, 0, 0, 0, 0, 0, 99);
		// Raising byte 14 breaks the first checksum and raising byte 15 breaks the second; each
		// bad frame carries a speed of 99 or 98.
		badSum[14]++;
		byte[] badSecondSum = OBDIIAdapter.frame('N', 0, 0, 0, 0, 0, 0, 0, 98);
		badSecondSum[15]++;
		adapter.send(badSum);
		adapter.send(badSecondSum);
		adapter.send(OBDIIAdapter.frame('M', 0x02, 0x57, 0x41, 0x05, 0, 0, 0, 0, 0, 0));
		Host.idleUntil(() -> Constants.getOBDIIerr(1) == 0x57);
		byte[] codes = new byte[10];
		for (int i = 0; i < codes.length; i++) codes[i] = Constants.getOBDIIerr(i);
		assertArrayEquals(new byte[] {0x02, 0x57, 0x41, 0x05, 0, 0, 0, 0, 0, 0}, codes);
		// The speed is still 88, so neither bad frame was stored.
		assertEquals(88, Constants.getOBDII(4));
	}

	@Test
	public void menuConnectIsEnabledOnlyWhileNotConnectedAndOpensTheList() throws Exception {
		Menu menu = new RoboMenu(home);   // as the action bar makes it
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.secure_connect_scan).isEnabled());
		connect();
		home.onPrepareOptionsMenu(menu);
		// Once connected, the item is disabled at the next menu preparation.
		assertFalse(menu.findItem(R.id.secure_connect_scan).isEnabled());
		// Clicking the item still opens the scanning list in this test.
		shadowOf(home).clickMenuItem(R.id.secure_connect_scan);
		assertEquals(BTcandidate.class.getName(), startedClass(shadowOf(home).getNextStartedActivityForResult().intent));
	}

	@Test
	public void menuRemoveBondUnpairsThePickedDevice() throws Exception {
		// The remove-bond item makes HomeScreen open the plain BTdelete list instead of
		// BTcandidate.
		shadowOf(home).clickMenuItem(R.id.removebond);
		Activity list = Host.openList(home);
		shadowOf(adapter.device).setShouldThrowSecurityExceptions(true);
		Host.pick(home, list, adapter.device.getAddress());
		// When unpairing fails, the long toast carries the reflection error's name.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("InvocationTargetException"));
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

		shadowOf(adapter.device).setShouldThrowSecurityExceptions(false);
		shadowOf(home).clickMenuItem(R.id.removebond);
		list = Host.openList(home);
		Host.pick(home, list, adapter.device.getAddress());
		// Only the paired list was shown, and picking from it leaves the device unbonded.
		assertTrue(list instanceof BTdelete && !(list instanceof BTcandidate));
		assertEquals(BluetoothDevice.BOND_NONE, adapter.device.getBondState());
	}
}
