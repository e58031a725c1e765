/*
 * Shows up to five trouble codes in landscape. A Handler task started in onCreate polls the ten
 * stored code bytes in Constants every 50 ms, reposting itself until onDestroy removes it. Each
 * code comes from a pair of bytes: the top two bits of the first byte pick the letter, and the
 * remaining 14 bits give four hex digits. A label and code view pair is written only when its byte
 * pair is non-zero.
 */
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
	TextView codeView1;
	TextView labelView1;
	TextView codeView2;
	TextView labelView2;
	TextView codeView3;
	TextView labelView3;
	TextView codeView4;
	TextView labelView4;
	TextView codeView5;
	TextView labelView5;
	Timer timer = new Timer();
    Runnable task = new Runnable(){       
        public void run() {    	
	// Reposting at the start keeps the 50 ms cycle going; it stops only when onDestroy removes the
	// callback.
	handler.postDelayed(this,50);
	String text;
			// A pair of zero bytes means no code, and the old text stays showing.
			if((Constants.getOBDIIerr(0)|Constants.getOBDIIerr(1))!=0)
				{
				text="故障碼 1：";
				labelView1.setText(text);			
				byte t1,t2; 
				t1=Constants.getOBDIIerr(0);t2=Constants.getOBDIIerr(1);
				// t1 is a signed byte, so t1>>6 is 0 for 0x00–0x3F (P), 1 for 0x40–0x7F (C), -2
				// for 0x80–0xBF (falls to B) and -1 for 0xC0–0xFF (U).
				if(t1>>6==0)text="P";
				else if(t1>>6==1)text="C";
				else if(t1>>6==-1)text="U";
				else text="B";
				// The first digit takes bits 5–4 of t1 (0–3), then the low nibble of t1 and both
				// nibbles of t2. For example t1=0x01 and t2=0x33 give "P0133". The masks keep
				// every argument to toHexChar in 0–15.
				text=text+toHexChar((t1&0x3f)>>4&0x0f)+
				toHexChar((t1&0x0f))+
				toHexChar((t2>>4)&0x0f)+
				toHexChar(t2&0x0f)+"  ";
				codeView1.setText(text);
				}
			if((Constants.getOBDIIerr(2)|Constants.getOBDIIerr(3))!=0)
			    {
				text="故障碼 2：";
				labelView2.setText(text);
				byte t1,t2; 
				t1=Constants.getOBDIIerr(2);t2=Constants.getOBDIIerr(3);
				if(t1>>6==0)text="P";
				else if(t1>>6==1)text="C";
				else if(t1>>6==-1)text="U";
				else text="B";
				text=text+toHexChar((t1&0x3f)>>4&0x0f)+
				toHexChar((t1&0x0f))+
				toHexChar((t2>>4)&0x0f)+
				toHexChar(t2&0x0f)+"  ";
				codeView2.setText(text);
			    }
			if((Constants.getOBDIIerr(4)|Constants.getOBDIIerr(5))!=0)
			    {
				text="故障碼 3：";
				labelView3.setText(text);
				byte t1,t2; 
				t1=Constants.getOBDIIerr(4);t2=Constants.getOBDIIerr(5);
				if(t1>>6==0)text="P";
				else if(t1>>6==1)text="C";
				else if(t1>>6==-1)text="U";
				else text="B";
				text=text+toHexChar((t1&0x3f)>>4&0x0f)+
				toHexChar((t1&0x0f))+
				toHexChar((t2>>4)&0x0f)+
				toHexChar(t2&0x0f)+"  ";
				codeView3.setText(text);
			    }
			if((Constants.getOBDIIerr(6)|Constants.getOBDIIerr(7))!=0)
			    {
				text="故障碼 4：";
				labelView4.setText(text);
				byte t1,t2; 
				t1=Constants.getOBDIIerr(6);t2=Constants.getOBDIIerr(7);
				if(t1>>6==0)text="P";
				else if(t1>>6==1)text="C";
				else if(t1>>6==-1)text="U";
				else text="B";
				text=text+toHexChar((t1&0x3f)>>4&0x0f)+
				toHexChar((t1&0x0f))+
				toHexChar((t2>>4)&0x0f)+
				toHexChar(t2&0x0f)+"  ";
				codeView4.setText(text);
			    }
			if((Constants.getOBDIIerr(8)|Constants.getOBDIIerr(9))!=0)
			    {
				text="故障碼 5：";
				labelView5.setText(text);
				byte t1,t2; 
				t1=Constants.getOBDIIerr(8);t2=Constants.getOBDIIerr(9);
				if(t1>>6==0)text="P";
				else if(t1>>6==1)text="C";
				else if(t1>>6==-1)text="U";
				else text="B";
				text=text+toHexChar((t1&0x3f)>>4&0x0f)+
				toHexChar((t1&0x0f))+
				toHexChar((t2>>4)&0x0f)+
				toHexChar(t2&0x0f)+"  ";
				codeView5.setText(text);
			    }
		}
    
};
	  
   @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.dioginfo);
    	codeView1=(TextView) findViewById(R.id.textView1);
		labelView1=(TextView) findViewById(R.id.textView8);
		codeView2=(TextView) findViewById(R.id.textView3);
		labelView2=(TextView) findViewById(R.id.textView10);
		codeView3=(TextView) findViewById(R.id.textView5);
		labelView3=(TextView) findViewById(R.id.textView17);
		codeView4=(TextView) findViewById(R.id.textView11);
		labelView4=(TextView) findViewById(R.id.textView19);
		codeView5=(TextView) findViewById(R.id.textView13);
		labelView5=(TextView) findViewById(R.id.textView21);
		// The first pass runs 100 ms after creation, and each later pass runs 50 ms after the
		// previous one.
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
	        // Without this the reposting task would keep running after the screen is gone.
	        handler.removeCallbacks(task);
	        timer.cancel();
	    }
	    /**
	     * Maps 0–9 to '0'–'9' and 10–15 to 'A'–'F', so 12 gives 'C'; callers mask the value to a
	     * nibble first.
	     */
	    public static char toHexChar(int i)
		{
			if((i >= 0)&&(i <= 9))
				return (char)(i + '0');  
			return (char)(i-10 + 'A');
		}
	

}
