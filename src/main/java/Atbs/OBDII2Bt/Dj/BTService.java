/*
 * Keeps one Serial Port Profile link to the adapter, made either by dialing out with connect() or
 * by waiting with start() for the adapter to connect in, and reports every state change, the
 * device name, toasts and each complete frame to the handler given at construction. Three worker
 * threads share the service's fields, and every change to those fields happens under the service's
 * lock. A worker acts on its result only while it is still the thread the service holds, so a
 * thread that was cancelled or replaced ends quietly. After a failed dial or a lost link the
 * service goes back to listening through start(), and stop() cancels everything and reports
 * STATE_NONE.
 */
package Atbs.OBDII2Bt.Dj;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Bluetooth link to the OBD-II adapter: connects to it, or listens for it to connect in, on the
 * Serial Port Profile, and hands each 16-byte frame it sends to HomeScreen's handler.
 */
public class BTService {
	private static final String TAG = "BTService";
	private static final boolean D = true;
	private static final String NAME = "OBDII2Bt";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	// 狀態編號與HomeScreen的handler對應
	static final int STATE_NONE = 0;
	static final int STATE_LISTEN = 1;
	static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;
	/**
	 * Every message from the adapter is exactly this many bytes; short reads are gathered until a
	 * frame is full.
	 */
	private static final int FRAME_SIZE = 16;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Read and written only inside synchronized methods or blocks on the service.
	 */
	private int mState;

	public BTService(Context context, Handler handler)
	{
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	/**
	 * The new state goes out as arg1 of MESSAGE_STATE_CHANGE on every call, even when it equals
	 * the old state.
	 */
	private synchronized void setState(int state)
	{
		if(D)Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		mHandler.obtainMessage(HomeScreen.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState()
	{
		return mState;
	}

	//等待OBDII裝置連入
	public synchronized void start()
	{
		if(D)Log.d(TAG, "start");
		cancelConnect();
		cancelConnected();
		// An accept thread that already exists is kept, so calling start() repeatedly never opens
		// a second server socket.
		if (mAcceptThread == null)
		{
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	//連接至OBDII裝置
	public synchronized void connect(BluetoothDevice device, boolean secure)
	{
		if(D)Log.d(TAG, "connect to: " + device);
		if (mState == STATE_CONNECTING) cancelConnect();
		// The accept thread is left running, so listening and dialing can both be in progress;
		// whichever succeeds first reaches connected(), which cancels the other.
		cancelConnected();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
	{
		if(D)Log.d(TAG, "connected");
		// All three threads are torn down so that only one link exists at a time; the new
		// ConnectedThread then owns the socket and closes it on cancel.
		cancelConnect();
		cancelConnected();
		cancelAccept();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		// The name goes first: the handler appends it to the title on STATE_CONNECTED.
		send(HomeScreen.MESSAGE_DEVICE_NAME, HomeScreen.DEVICE_NAME, device.getName());
		setState(STATE_CONNECTED);
	}

	public synchronized void stop()
	{
		if(D)Log.d(TAG, "stop");
		cancelConnect();
		cancelConnected();
		cancelAccept();
		setState(STATE_NONE);
	}

	private void cancelConnect()
	{
		if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
	}

	private void cancelConnected()
	{
		if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
	}

	private void cancelAccept()
	{
		if (mAcceptThread != null) {mAcceptThread.cancel(); mAcceptThread = null;}
	}

	/**
	 * Wraps a single string in a Bundle under the given key, for the handler to read back by that
	 * key.
	 */
	private void send(int what, String key, String text)
	{
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	// A thread that was cancelled on purpose fails quietly; only the current one reports and listens again.
	private synchronized void connectionFailed(ConnectThread thread)
	{
		// Compared by identity: a ConnectThread that was cancelled by connect(), connected() or
		// stop() is no longer held, so it sends no toast and does not restart listening.
		if (mConnectThread != thread) return;
		mConnectThread = null;
		send(HomeScreen.MESSAGE_CONNECTION_UNSUCCESS, HomeScreen.TOAST, "無法連接裝置");
		// Sets the state back to STATE_LISTEN and reuses the accept thread if it is still held.
		start();
	}

	private synchronized void connectionLost(ConnectedThread thread)
	{
		if (mConnectedThread != thread) return;
		mConnectedThread = null;
		send(HomeScreen.MESSAGE_TOAST, HomeScreen.TOAST, "裝置連接中斷");
		start();
	}

	/**
	 * Ignores null, and logs and swallows an IOException, so the cancel paths never throw.
	 */
	private static void close(java.io.Closeable socket)
	{
		try
		{
			if (socket != null) socket.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "close() failed", e);
		}
	}

	/**
	 * Accepts a single incoming connection and then ends; after that link is lost, start() creates
	 * a new AcceptThread because connected() cleared this one.
	 */
	private class AcceptThread extends Thread
	{
		private BluetoothServerSocket mmServerSocket;

		AcceptThread()
		{
			try
			{
				// If listening fails, mmServerSocket stays null and run() returns at once.
				mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
			}
			catch (IOException e)
			{
				Log.e(TAG, "listen() failed", e);
			}
		}

		public void run()
		{
			if (mmServerSocket == null) return;
			try
			{
				// Blocks until a device connects or until cancel() closes the server socket; the
				// close ends the wait with the IOException that is caught below.
				BluetoothSocket socket = mmServerSocket.accept();
				synchronized (BTService.this)
				{
					// If the thread was cancelled or replaced while it waited, the accepted socket
					// is closed instead of used.
					if (mAcceptThread == this)
					{
						// connected() closes only the server socket through cancelAccept(); the
						// socket that was already accepted stays open and passes to the
						// ConnectedThread.
						connected(socket, socket.getRemoteDevice());
						return;
					}
				}
				close(socket);
			}
			catch (IOException e)
			{
				if(D)Log.d(TAG, "accept() ended", e);
			}
		}

		void cancel()
		{
			close(mmServerSocket);
		}
	}

	private class ConnectThread extends Thread
	{
		private final BluetoothDevice mmDevice;
		private final boolean mmSecure;
		/**
		 * Set on the worker thread and closed from cancel() on the caller's thread.
		 */
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device, boolean secure)
		{
			mmDevice = device;
			mmSecure = secure;
		}

		public void run()
		{
			mAdapter.cancelDiscovery();//搜尋會拖慢連接
			try
			{
				mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(SPP_UUID)
						: mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
			}
			catch (IOException e)
			{
				Log.e(TAG, "connect() failed", e);
				// mmSocket is still null here if creating it threw, and close() tolerates that.
				close(mmSocket);
				connectionFailed(this);
				return;
			}
			synchronized (BTService.this)
			{
				if (mConnectThread != this) return;
				// Clearing the field first matters: connected() calls cancelConnect(), which would
				// otherwise close the socket that has just connected.
				mConnectThread = null;
				connected(mmSocket, mmDevice);
			}
		}

		void cancel()
		{
			close(mmSocket);
		}
	}

	private class ConnectedThread extends Thread
	{
		private final BluetoothSocket mmSocket;

		ConnectedThread(BluetoothSocket socket)
		{
			mmSocket = socket;
		}

		public void run()
		{
			try
			{
				InputStream in = mmSocket.getInputStream();
				byte[] frame = new byte[FRAME_SIZE];
				int count = 0;
				while (true)
				{
					// Asks only for the bytes the frame still lacks; for example, reads of 10 and
					// then 6 bytes yield one frame, and a negative count means the stream has
					// ended.
					int n = in.read(frame, count, FRAME_SIZE - count);
					if (n < 0) throw new IOException("end of stream");
					count += n;
					if (count == FRAME_SIZE)
					{
						// The handler keeps the array, so each frame gets a new one.
						mHandler.obtainMessage(HomeScreen.MESSAGE_READ, FRAME_SIZE, -1, frame).sendToTarget();
						frame = new byte[FRAME_SIZE];
						count = 0;
					}
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "disconnected", e);
				// Also reached when cancel() closes the socket; in that case the thread is no
				// longer held, and connectionLost stays silent.
				connectionLost(this);
			}
		}

		void cancel()
		{
			close(mmSocket);
		}
	}
}
