/*
 * Shows a start page with one button and opens HomeScreen when the button is tapped or, failing
 * that, after a three-second timer fires. Tapping cancels the timer first. The process is killed
 * on this activity's second resume and on its destruction, so coming back here from HomeScreen
 * ends the app instead of showing the start page again.
 */
package Atbs.OBDII2Bt.Dj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import java.util.Timer;
import java.util.TimerTask;

public class AtbsOBDII extends Activity { 
	private Handler handler=new Handler(); 
	private boolean resumedOnce=false;
	Timer timer = new Timer();
	Runnable task = new Runnable(){       
		public void run() {    
		   
	  } };
	ImageButton StartButton;
       /** Called when the activity is first created. */
	

    @Override
    
	public void onCreate(Bundle savedInstanceState) 
    {

        super.onCreate(savedInstanceState);
        
       
        setContentView(R.layout.startpage);
		StartButton=(ImageButton)findViewById(R.id.start_button);
		StartButton.setVisibility(View.VISIBLE);
        // The task runs on the Timer's own thread three seconds after creation.
        timer.schedule(new TimerTask() {

			
			public void run() {
				
				
				Intent intent = new Intent();
				intent.setClass(AtbsOBDII.this,HomeScreen.class);//将类指定为目标类
				startActivity(intent);				
				}}, 3000);
 
	
	}	
@Override
	public void onStart() {
		super.onStart();
		StartButton.setOnClickListener(new View.OnClickListener(){    
			  
		public void onClick(View view) { 
			// Cancelling drops the pending three-second task so HomeScreen is not started a second
			// time; a cancelled Timer accepts no new tasks.
			timer.cancel();
			Intent intent = new Intent();
			intent.setClass(AtbsOBDII.this,HomeScreen.class);//将类指定为目标类
			startActivity(intent);				
		}});
	} 
    
	@Override
	public synchronized void onResume() { 		
		super.onResume();
		
		// The first resume follows onCreate; any later resume means the user returned from another
		// screen, and the process exits.
		if(!resumedOnce)
		{
			resumedOnce=true;
		}
		else{System.exit(-1);}
		
		}
	@Override
	public synchronized void onPause() {
		super.onPause();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.exit(-1);
	}	
	
}
