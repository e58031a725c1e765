/*
 * Extends the paired-device list with a live Bluetooth scan: the parent's onCreate lists the
 * bonded devices, then the receiver appends every unpaired device that discovery reports.
 * Discovery is cancelled before a pick is returned and again on destroy, when the receiver is also
 * unregistered.
 */
package Atbs.OBDII2Bt.Dj;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Lists the paired devices and those that discovery finds; a tap returns RESULT_OK with the
 * device's address under EXTRA_DEVICE_ADDRESS, and HomeScreen connects to it.
 */
public class BTcandidate extends BTdelete
{
	// 搜尋到的裝置加入清單，已配對的已在清單中
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Bonded devices are skipped because the parent's onCreate has already listed them.
			if (device.getBondState() != BluetoothDevice.BOND_BONDED)
				addDevice(device);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered only after super.onCreate, so the list adapter that addDevice writes to
		// already exists.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBtAdapter.startDiscovery();//開始搜尋裝置
	}

	@Override
	void returnDevice(String address)
	{
		mBtAdapter.cancelDiscovery();//連接前停止搜尋
		super.returnDevice(address);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}
}
