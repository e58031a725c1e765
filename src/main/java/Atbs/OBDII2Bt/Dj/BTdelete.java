/*
 * Shows the bonded devices as rows of name, a newline and the address, and returns the tapped
 * row's address as the activity result. If nothing is picked, the result stays RESULT_CANCELED.
 * Subclasses add rows through addDevice and hook the return through returnDevice.
 */
package Atbs.OBDII2Bt.Dj;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices; a tap returns RESULT_OK with the device's address under
 * EXTRA_DEVICE_ADDRESS. HomeScreen unpairs the device it gets back.
 */
public class BTdelete extends Activity
{
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	// "名稱\n位址": a Bluetooth address is 17 characters long
	private static final int ADDRESS_LENGTH = 17;
	/**
	 * Package-private so that BTcandidate can scan with the adapter and add rows to the list.
	 */
	BluetoothAdapter mBtAdapter;
	ArrayAdapter<String> mDevicesArrayAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setResult(Activity.RESULT_CANCELED);//未選擇時傳回取消
		mDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
		ListView deviceList = (ListView) findViewById(R.id.device_list);
		deviceList.setAdapter(mDevicesArrayAdapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				String info = mDevicesArrayAdapter.getItem(position);
				// Each row ends with the address, so its last 17 characters are the address; the
				// row "OBDII\n00:11:22:33:44:55" yields "00:11:22:33:44:55".
				returnDevice(info.substring(info.length() - ADDRESS_LENGTH));
			}
		});
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices())//列出已配對裝置
			addDevice(device);
	}

	void addDevice(BluetoothDevice device)
	{
		// The address must stay at the end of the row because the click handler cuts it from the
		// end.
		mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
	}

	/**
	 * Overridden by BTcandidate, which stops discovery before this runs.
	 */
	void returnDevice(String address)
	{
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
