/*
 * Plays the adapter's part on Robolectric's Bluetooth shadows: it bonds a device, then writes
 * frames into the input stream of the socket it holds, or closes that stream, where the socket is
 * either the one the app dials or the one connectTo puts in its place.
 */
package obdii;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the OBD-II Bluetooth adapter, a device that can't be had here. It pairs itself with
 * Robolectric's Bluetooth adapter and writes the adapter's 16-byte frames into the socket that the
 * app connects (Robolectric hands every RFCOMM socket to this one device).
 */
public class OBDIIAdapter {
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public final BluetoothDevice device;
	private BluetoothSocket socket;

	public OBDIIAdapter(String name, String address) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setCreatedBond(true);
		device.createBond();
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
	}

	/** Connects in to a phone that listens on the server socket. */
	public void connectTo(BluetoothServerSocket serverSocket) {
		socket = shadowOf(serverSocket).deviceConnected(device);
	}

	/** Turns the phone's next connect away, as an adapter out of reach does. */
	public void refuse() throws IOException {
		shadowOf(socket).setConnectException(new IOException("adapter out of reach"));
		socket.close();
	}

	/**
	 * A frame: [0] unused, [1] the type ('N' values, 'M' trouble codes), [2..13] the payload,
	 * [14] the sum of [1..13] and [15] that sum plus [3], both mod 256.
	 */
	public static byte[] frame(char type, int... payload) {
		byte[] frame = new byte[16];
		frame[1] = (byte) type;
		for (int i = 0; i < payload.length; i++) frame[i + 2] = (byte) payload[i];
		int sum = 0;
		for (int i = 1; i < 14; i++) sum += frame[i] & 0xff;
		frame[14] = (byte) sum;
		frame[15] = (byte) (sum + (frame[3] & 0xff));
		return frame;
	}

	public void send(byte[] frame) throws IOException {
		OutputStream out = shadowOf(socket).getInputStreamFeeder();
		out.write(frame);
		out.flush();
	}

	/** Ends the link, as an adapter that is switched off does. */
	public void hangUp() throws IOException {
		shadowOf(socket).getInputStreamFeeder().close();
	}
}
