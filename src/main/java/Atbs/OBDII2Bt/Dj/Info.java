/*
 * Displays live OBD-II readings on a landscape screen. onCreate binds eleven text views and starts
 * a task that, every 50 ms on the main thread, reads indexed values from Constants.getOBDII,
 * formats them with units and decodes a fuel-system status code into two fault texts. The task
 * keeps rescheduling itself until onDestroy removes it, so updates also run while the activity is
 * paused or stopped.
 */
package Atbs.OBDII2Bt.Dj;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Timer;

public class Info extends Activity {

    /**
     * Switches the lifecycle log lines on or off.
     */
    private static final boolean D = true;

    private static final String TAG = "OBDIInfo";
    
    
    TextView speedView;
    TextView rpmView;
    TextView coolantTempView;
    TextView loadView;
    TextView voltageView;
    TextView airFlowView;
    TextView intakeTempView;
    TextView pressureView;
    TextView throttleView;
    TextView faultView1;
    TextView faultView2;
    
    
    /**
     * Keeps at most three decimals, e.g. 128/2.55 shows as 50.196.
     */
    DecimalFormat weightFormat = new DecimalFormat("#.###");
    
    boolean playingBack = false;
    
    int tmpRPM = 0;
    
    /**
     * Created along with the activity, so its posts run on the main thread, where the views may be
     * changed.
     */
    private Handler handler = new Handler();
    
    Timer timer = new Timer();
    
    
    
    Runnable task = new Runnable() {
        public void run(){
               // Rescheduling comes first, so the loop goes on after every run until
               // removeCallbacks in onDestroy.
               handler.postDelayed(this,50);//每 50 毫秒重新更新一次
               // Raw 0–255 values are divided by 2.55 to give a percentage, so 255 shows as 100 %.
               loadView.setText(weightFormat.format(Constants.getOBDII(0)/2.55f) + " %");
               intakeTempView.setText(Constants.getOBDII(1) + " ℃");
               throttleView.setText(weightFormat.format(Constants.getOBDII(8)/2.55f) + " %");
               pressureView.setText(Constants.getOBDII(3) + " kPa");              
               speedView.setText(Constants.getOBDII(4) + " km/h");
               rpmView.setText(Constants.getOBDII(5) + " rpm");
               coolantTempView.setText(Constants.getOBDII(6) + " ℃");
               // Divided by ten, so a raw 125 shows as 12.5 V.
               voltageView.setText(weightFormat.format(Constants.getOBDII(9)/10.0) + " V");
               airFlowView.setText(Constants.getOBDII(7) + " g/s");
               // 燃油系統狀態位元
               int fCode = Constants.getOBDII(10);
               String s = "系統正常";
               String c = null;
               faultView1.setText(s);
               // When the code is 0, faultView1 shows the normal status and faultView2 keeps its
               // last text.
               if (fCode != 0){
            	   // Bit 0x10 first sets the abnormal text, but a set bit among the low five then
            	   // replaces s below. For 0x12 the 0x02 branch wins and shows its own pair of
            	   // texts. If none of bits 0x1F is set, s stays the normal text and c stays null.
            	   if ((fCode&0x10)!=0) s = "系統異常";
            	   faultView1.setText(s);
            	   // Bits are tested from 0x01 upward, and only the first set one picks the two
            	   // texts.
            	   if ((fCode & 0x01) != 0){
            		   s = "引擎溫度過低"; c = "開迴路";
            	   }else if ((fCode & 0x02 )!= 0){
            		   s = "檢知混油回饋"; c = "閉迴路";
            	   }else if ((fCode & 0x04) != 0){
            		   s = "急減速斷油"; c = "開迴路";
            	   }else if ((fCode & 0x08) != 0){
            		   s = "燃油系統故障"; c = "開迴路";
            	   }else if ((fCode & 0x10) != 0){
            		   s = "含氧感知器故障"; c = "閉迴路";
            	   }
            	   faultView1.setText(s);
            	   faultView2.setText(c);
               }
        }};
        
       
    
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//強制為橫向  
        setContentView(R.layout.info);
               
        
        // Views are bound after setContentView and before the task's first run 100 ms later,
        // because every run of the task writes to each of them.
        speedView = (TextView) findViewById(R.id.textView1);
        rpmView = (TextView) findViewById(R.id.textView2);
        coolantTempView = (TextView) findViewById(R.id.textView3);
        loadView = (TextView) findViewById(R.id.textView4);      
        voltageView = (TextView) findViewById(R.id.textView5);
        airFlowView = (TextView) findViewById(R.id.textView15);
        intakeTempView = (TextView) findViewById(R.id.textView11);
        pressureView = (TextView) findViewById(R.id.textView12);
        throttleView = (TextView) findViewById(R.id.textView13);
        faultView1 = (TextView) findViewById(R.id.textView22);
        faultView2 = (TextView) findViewById(R.id.textView14); 
        
       
        
        handler.postDelayed(task, 100);//開始定時更新畫面
        
    }
    
  
    @Override
    public void onStart() {
        super.onStart();
        if(D) Log.e(TAG, "++ ON START ++");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if(D) Log.e(TAG, "+ ON RESUME +");
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if(D) Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if(D) Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the self-rescheduling update loop; otherwise it would keep posting after the
        // activity is destroyed.
        handler.removeCallbacks(task);
        timer.cancel();
        if(D) Log.e(TAG, "--- ON DESTROY ---");
    }
    
}
