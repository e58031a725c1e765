package Atbs.OBDII2Bt.Dj;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import java.util.Timer;

//每50毫秒刷新一次故障碼顯示
public class DiogInfo extends Activity
{
	private static final String TAG = "DiogInfo";
	private static final boolean D = false;
	private Handler handler=new Handler(); 
	TextView textView1;
	TextView textView2;
	TextView textView3;
	TextView textView4;
	TextView textView5;
	TextView textView6;
	TextView textView7;
	TextView textView8;
	TextView textView9;
	TextView textView10;
	Timer timer = new Timer();
    Runnable task = new Runnable(){       
        public void run() {    	
	// Reposting first gives a refresh every 50 ms on the main thread.
	handler.postDelayed(this,50);
	String abc;
			// A pair of zero bytes means no code, and the old text stays showing.
			if((Constants.getOBDIIerr(0)|Constants.getOBDIIerr(1))!=0)
				{
				abc="故障碼 1：";
				textView2.setText(abc);			
				byte t1,t2; 
				t1=Constants.getOBDIIerr(0);t2=Constants.getOBDIIerr(1);
				// The top two bits pick the letter; on a signed byte >>6 yields 0, 1, -2 or -1:
				// 0x00-0x3F P, 0x40-0x7F C, 0x80-0xBF (-2) B, 0xC0-0xFF (-1) U.
				if(t1>>6==0)abc="P";
				else if(t1>>6==1)abc="C";
				else if(t1>>6==-1)abc="U";
				else abc="B";
				// The digits are bits 5-4 of t1, its low nibble, then both nibbles of t2; e.g.
				// t1=0x01, t2=0x33 gives "P0133". The &0x0f drops sign extension.
				abc=abc+toHexChar((t1&0x3f)>>4&0x0f)+
				toHexChar((t1&0x0f))+
				toHexChar((t2>>4)&0x0f)+
				toHexChar(t2&0x0f)+"  ";
				textView1.setText(abc);
				}
			if((Constants.getOBDIIerr(2)|Constants.getOBDIIerr(3))!=0)
			    {
				abc="故障碼 2：";
				textView4.setText(abc);
				byte t1,t2; 
				t1=Constants.getOBDIIerr(2);t2=Constants.getOBDIIerr(3);
				if(t1>>6==0)abc="P";
				else if(t1>>6==1)abc="C";
				else if(t1>>6==-1)abc="U";
				else abc="B";
				abc=abc+toHexChar((t1&0x3f)>>4&0x0f)+
				toHexChar((t1&0x0f))+
				toHexChar((t2>>4)&0x0f)+
				toHexChar(t2&0x0f)+"  ";
				textView3.setText(abc);
			    }
			if((Constants.getOBDIIerr(4)|Constants.getOBDIIerr(5))!=0)
			    {
				abc="故障碼 3：";
				textView6.setText(abc);
				byte t1,t2; 
				t1=Constants.getOBDIIerr(4);t2=Constants.getOBDIIerr(5);
				if(t1>>6==0)abc="P";
				else if(t1>>6==1)abc="C";
				else if(t1>>6==-1)abc="U";
				else abc="B";
				abc=abc+toHexChar((t1&0x3f)>>4&0x0f)+
				toHexChar((t1&0x0f))+
				toHexChar((t2>>4)&0x0f)+
				toHexChar(t2&0x0f)+"  ";
				textView5.setText(abc);
			    }
			if((Constants.getOBDIIerr(6)|Constants.getOBDIIerr(7))!=0)
			    {
				abc="故障碼 4：";
				textView8.setText(abc);
				byte t1,t2; 
				t1=Constants.getOBDIIerr(6);t2=Constants.getOBDIIerr(7);
				if(t1>>6==0)abc="P";
				else if(t1>>6==1)abc="C";
				else if(t1>>6==-1)abc="U";
				else abc="B";
				abc=abc+toHexChar((t1&0x3f)>>4&0x0f)+
				toHexChar((t1&0x0f))+
				toHexChar((t2>>4)&0x0f)+
				toHexChar(t2&0x0f)+"  ";
				textView7.setText(abc);
			    }
			if((Constants.getOBDIIerr(8)|Constants.getOBDIIerr(9))!=0)
			    {
				abc="故障碼 5：";
				textView10.setText(abc);
				byte t1,t2; 
				t1=Constants.getOBDIIerr(8);t2=Constants.getOBDIIerr(9);
				if(t1>>6==0)abc="P";
				else if(t1>>6==1)abc="C";
				else if(t1>>6==-1)abc="U";
				else abc="B";
				abc=abc+toHexChar((t1&0x3f)>>4&0x0f)+
				toHexChar((t1&0x0f))+
				toHexChar((t2>>4)&0x0f)+
				toHexChar(t2&0x0f)+"  ";
				textView9.setText(abc);
			    }
		}
    
};
	  
   @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.dioginfo);
    	textView1=(TextView) findViewById(R.id.textView1);
		// Field names do not match layout ids; e.g. textView2, the label for code 1, is
		// R.id.textView8.
		textView2=(TextView) findViewById(R.id.textView8);
		textView3=(TextView) findViewById(R.id.textView3);
		textView4=(TextView) findViewById(R.id.textView10);
		textView5=(TextView) findViewById(R.id.textView5);
		textView6=(TextView) findViewById(R.id.textView17);
		textView7=(TextView) findViewById(R.id.textView11);
		textView8=(TextView) findViewById(R.id.textView19);
		textView9=(TextView) findViewById(R.id.textView13);
		textView10=(TextView) findViewById(R.id.textView21);
		// The first refresh runs after 100 ms, and the task then keeps reposting itself.
		handler.postDelayed(task,100);
		    		
    }
    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public synchronized void onResume()
    {
        super.onResume();
    }

	@Override
	public synchronized void onPause()
    {
        super.onPause();
    }
	@Override
	    public void onStop()
	    {
	        super.onStop();
	    }
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        handler.removeCallbacks(task);
	        timer.cancel();
	    }
	    /**
	     * Maps 0-15 to '0'-'9' and 'A'-'F'; callers here always pass a 4-bit masked value.
	     */
	    public static char toHexChar(int i)
		{
			if((i >= 0)&&(i <= 9))
				return (char)(i + '0');  
			return (char)(i-10 + 'A');
		}
	

}
