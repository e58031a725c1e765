/*
 * Main screen. Three icons open the gauge, info and trouble-code screens, and this activity runs
 * the Bluetooth link that feeds them. On resume it either asks to enable Bluetooth or creates a
 * BTService and opens BTcandidate to pick a device; the chosen address returns through
 * onActivityResult and is passed to connect. The service reports through mHandler, which shows the
 * link state and, once two checksums match, unpacks each data frame into Constants for the other
 * screens to read. The options menu can rescan for a device or open BTdelete to remove a pairing
 * by reflection.
 */
package Atbs.OBDII2Bt.Dj;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

public class HomeScreen extends Activity  implements AdapterView.OnItemSelectedListener
{
	
	private static final String TAG = "HomeScreen";
    private static final boolean D = true;
	public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
	/**
	 * Request codes that onActivityResult switches on to tell which launched screen is returning.
	 */
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_UNBOND_DEVICE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * Message codes read by mHandler from msg.what.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTION_UNSUCCESS = 6;
	BluetoothDevice device;
    private ArrayAdapter<String> mConversationArrayAdapter;
	ImageView[] mImages;
    private TextView mTitle;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BTService mioOBDIIService = null;
    private String mConnectedDeviceName = null;
    private ProgressDialog connectingProgressDialog;
	/**
	 * Called from onCreate after mImages is filled; index 0 opens OBDIImeter, 1 opens Info and 2
	 * opens DiogInfo.
	 */
	void mImagesListener()
	{
		
		// 開啟儀表畫面OBDIImeter
		ImageView homeIcon1=mImages[0];
		homeIcon1.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent serverIntent = new Intent(HomeScreen.this, OBDIImeter.class);
            	startActivity(serverIntent);
				}
		}
		);
		
		// 開啟資訊畫面Info
		ImageView homeIcon2=mImages[1];
		homeIcon2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				
								Intent serverIntent = new Intent(HomeScreen.this, Info.class);
				            	startActivity(serverIntent);
			
	}}
		);
		
		// 開啟故障碼畫面DiogInfo
		ImageView homeIcon3=mImages[2];
		homeIcon3.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{				
            	Intent serverIntent = new Intent(HomeScreen.this, DiogInfo.class);
            	startActivity(serverIntent);
				
			}}
		);				
	}
	
    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * may update views and show toasts.
     */
    private final Handler mHandler = new Handler() //Handler控制Bluetooth的資料傳輸
	{
        @Override
        public void handleMessage(Message msg)
		{
            switch (msg.what)
			{
            case MESSAGE_STATE_CHANGE://不是MESSAGE_STATE_CHANGE時就不執行此片段
                if(D)Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1)
				{
                case BTService.STATE_CONNECTED://已連接時
                    mTitle.setText(R.string.title_connected_to);//顯示"已連接至"
                    mTitle.append(mConnectedDeviceName);//顯示連接藍牙裝置的名稱
                    // mConversationArrayAdapter is created in setupService, which runs before any
                    // connection can be made.
                    mConversationArrayAdapter.clear();
                    break;
                case BTService.STATE_CONNECTING://連接中時
                    mTitle.setText(R.string.title_connecting);
                    break;
                case BTService.STATE_LISTEN:
                case BTService.STATE_NONE://未連接時
                    mTitle.setText(R.string.title_not_connected);//顯示"未連接至"
                    break;
                }
                break;
            case MESSAGE_READ://當訊息讀取時
                byte[] readBuf = (byte[]) msg.obj;//將msg.obj轉換為位元格式
                // chksum is the unsigned sum of bytes 1–13, and chksum2 adds byte 3 once more. For
                // example, if bytes 1–13 sum to 600 and byte 3 is 20, byte 14 must be 88 (600 mod
                // 256) and byte 15 must be 108 (620 mod 256).
                int chksum=0;
				for(int i=1;i<14;i++)chksum=chksum+B2I(readBuf[i]);
				int chksum2=chksum+B2I(readBuf[3]);
				// 兩個檢查碼都相符才接受資料
				if(((chksum%256)==(B2I(readBuf[14])%256))&&((chksum2%256)==(B2I(readBuf[15])%256)))
				{
					// An 'M' frame carries five two-byte trouble codes in bytes 2–11, stored raw
					// for DiogInfo to decode.
					if(readBuf[1]=='M')//接收到故障碼
					{
						for(int i=0;i<10;i++)
						{
						Constants.putOBDIIerr(i, readBuf[i+2]);//將由傳送過來的資料，分別儲存
						}
					}
					else if(readBuf[1]=='N')
					{
						// An 'N' frame fills the value slots; slot order does not follow byte
						// order, with slot 4 from byte 9 and slot 10 from byte 2. Bytes 4 and 10
						// are offset by -40, so 90 becomes 50; byte 5 is tripled; and bytes 7–8
						// form a big-endian 16-bit value, so 0x0B,0xB8 gives 11*256+184 = 3000.
						Constants.putOBDII(0, B2I(readBuf[3]));
						Constants.putOBDII(1, B2I(readBuf[4])-40);
						Constants.putOBDII(2, B2I(readBuf[5])*3);
						Constants.putOBDII(3, B2I(readBuf[6]));
						Constants.putOBDII(4, B2I(readBuf[9]));
						Constants.putOBDII(5, B2I(readBuf[7])*256+B2I(readBuf[8]));
						Constants.putOBDII(6, B2I(readBuf[10])-40);
						Constants.putOBDII(9, B2I(readBuf[13]));
						Constants.putOBDII(7, B2I(readBuf[11]));
						Constants.putOBDII(8, B2I(readBuf[12]));
						Constants.putOBDII(10, B2I(readBuf[2]));
					}
				}
                break;
            case MESSAGE_DEVICE_NAME://當傳送裝置名稱
                // Kept so the STATE_CONNECTED case can append the name to the title.
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);//儲存連接裝置的名稱
                Toast.makeText(getApplicationContext(), "連接至: "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();//顯示連接藍牙裝置名稱
                break;
            case MESSAGE_TOAST://當訊息顯示時
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),Toast.LENGTH_SHORT).show();
				break;
            case MESSAGE_CONNECTION_UNSUCCESS://當訊息連接無效時
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);//元件畫面(元件名稱)
        mTitle = (TextView) findViewById(R.id.title);//連接狀態
		mImages=new ImageView[3];
		mImages[0]=(ImageView)findViewById(R.id.home_icon1);//OBDII記分板
		mImages[1]=(ImageView)findViewById(R.id.home_icon2);
		mImages[2]=(ImageView)findViewById(R.id.home_icon3);//故障碼資訊
		mImagesListener();
		// With no Bluetooth hardware the adapter is null and the activity finishes.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();//取得藍芽介面卡
		if (mBluetoothAdapter == null)//偵測是否可以提供藍芽服務
		{
		    Toast.makeText(this, "無藍芽功能", Toast.LENGTH_LONG).show();//顯示無藍芽服務
		    finish();//結束此功能
		}
	}
	/**
	 * Creates the service and immediately opens BTcandidate; the pick comes back as
	 * REQUEST_CONNECT_DEVICE_SECURE and leads to connectDevice.
	 */
	private void setupService() {
        if(D)Log.d(TAG, "setupService()");
        mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);		
		Toast.makeText(this,"OBD II\n藍芽通訊建立中請稍候",   Toast.LENGTH_LONG).show();
        mioOBDIIService = new BTService(this, mHandler);//建立BTService
		Intent serverIntent = new Intent(this, BTcandidate.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
    }
	//位元組轉為無號整數
	private int B2I(byte b)
	{
		int i=b;
		if((b&128)!=0)
		i+=256;
		return i;//負值加256
	}
	//資訊傳換
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if(D)Log.d(TAG, "onActivityResult " + resultCode);
		// Each request code leads to one follow-up: a device pick connects, an enable result sets
		// up the service or quits, and an unbond pick removes the pairing.
		switch (requestCode)
		{
        case REQUEST_CONNECT_DEVICE_SECURE:
            // 當需要選擇連接裝置
            if (resultCode == Activity.RESULT_OK)
			{
                connectDevice(data, true);
            }
            break;
        case REQUEST_ENABLE_BT:
            // 開啟藍牙連接傳回要求
            if (resultCode == Activity.RESULT_OK)
			{
                setupService();//讓藍牙連接
            }
			else
			{
                //使用者不開啟藍牙連接
                if(D)Log.d(TAG, "BT not enabled");//顯示未開啟藍牙連接
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();//顯示錯誤訊息，不開啟藍牙連接
                finish();//結束函式執行
            }
            break;
        case REQUEST_UNBOND_DEVICE:
           if(resultCode == Activity.RESULT_OK )
		   {
           	// On RESULT_OK, BTdelete is expected to return the address in the extras.
           	String address = data.getExtras().getString(BTdelete.EXTRA_DEVICE_ADDRESS);
            device = mBluetoothAdapter.getRemoteDevice(address);
            try
           	{
            	// Any exception from the reflective call is caught here and shown as a long toast.
            	removeBond( device.getClass(), device);
            }
			catch(Exception e)
			{
            	e.printStackTrace();
            	Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
           }
           break;
		}
	}
	/**
	 * Relies on mioOBDIIService already existing; setupService creates it before it opens
	 * BTcandidate.
	 */
	private void connectDevice(Intent data, boolean secure)
	{
        // 取得裝置Mac位址
        String address = data.getExtras()
            .getString(BTcandidate.EXTRA_DEVICE_ADDRESS);
        // 取得藍牙硬體位址
        device = mBluetoothAdapter.getRemoteDevice(address);
        // 嘗試與裝置連接
        mioOBDIIService.connect(device, secure);
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos,	long id)
	{
   	}
    public void onNothingSelected(AdapterView<?> arg0) {
	}
	
    @Override
    public void onStop()
	{
        super.onStop();
    }
    @Override
    public void onDestroy()
	{
        super.onDestroy();
		// Stops the link and drops the reference so nothing further reaches mHandler through this
		// service.
		if (mioOBDIIService != null)
		{
		    mioOBDIIService.stop();
		    mioOBDIIService = null;
		}
		if(mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())
		   mBluetoothAdapter.cancelDiscovery();
        if(D)Log.e(TAG, "--- ON DESTROY ---");//show strings
    }
	@Override
	protected synchronized void onPause()
	{
        super.onPause();
        if(D)Log.e(TAG, "- ON PAUSE -");//show strings
    }
    @Override
    protected void onResume()
	{
        super.onResume();
        // With Bluetooth off, setupService follows from onActivityResult only if the user agrees to
        // enable it.
        if(!mBluetoothAdapter.isEnabled())
		{
        	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        	}
		else
		{
            if (mioOBDIIService == null) setupService();
		}
		if(mioOBDIIService!=null)
		{
		    // Each resume that finds the service idle calls start() again.
		    if (mioOBDIIService.getState() == BTService.STATE_NONE) {
		    	mioOBDIIService.start();
		    }
		}
	}
	// 以反射呼叫BluetoothDevice的removeBond解除配對
	public static boolean removeBond(Class btClass, BluetoothDevice btDevice) throws Exception
	{
	    Method removeBondMethod = btClass.getMethod("removeBond");
	    return (Boolean) removeBondMethod.invoke(btDevice);
}
    /**
     * Asks the user for 300 seconds of discoverability only when the adapter is not already
     * connectable and discoverable.
     */
    private void ensureDiscoverable()
    {
        if(D)Log.d(TAG, "ensure discoverable");
         if (mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
		 {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
             startActivity(discoverableIntent);
         }
}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        // Returning true makes the inflated option_menu show.
        return true;//設右按鈕內容
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		   //未連接時才能搜尋裝置
         boolean result = super.onPrepareOptionsMenu(menu); 
         if(result)
        	{
        	 // States before STATE_CONNECTED enable the first menu item; with Bluetooth still off
        	 // there is no service yet, and it stays disabled.
        	 menu.getItem(0).setEnabled(mioOBDIIService != null && mioOBDIIService.getState() < BTService.STATE_CONNECTED);
        	 }
        return result;
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{//未連接搜尋藍芽
		Intent serverIntent = null;
        switch (item.getItemId()) {
        case R.id.secure_connect_scan:
            // 啟動搜尋藍芽功能到BTcandidate
            serverIntent = new Intent(this, BTcandidate.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
            Toast.makeText(this,"OBD II\n藍芽通訊建立中請稍候",   Toast.LENGTH_LONG).show();
            return true;
        case R.id.removebond:// 已連接移除藍芽
            serverIntent = new Intent(this, BTdelete.class);
            startActivityForResult(serverIntent, REQUEST_UNBOND_DEVICE);
        	return true;
        
		}
        return false;
    }
}
