/*
 * Shows a dashboard of three rotating needle images and three 3-digit readouts, all fed from
 * values read through Constants.getOBDII by index. onCreate binds the views and animations, then
 * starts a Runnable on the main-thread Handler that reposts itself every 50 ms until onDestroy
 * removes it. On each tick it turns the needle readings into rotation angles, animates each needle
 * from its previous angle, and draws each readout digit by digit from drawables. Flings on the
 * screen flip the ViewFlipper pages and move a page-indicator dot that cycles through positions 0
 * to 5.
 */
package Atbs.OBDII2Bt.Dj;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.text.DecimalFormat;
import java.util.Timer;

public class OBDIImeter extends Activity {
	// Debugging 调试
	private static final String TAG = "ATBSOBDII";
	private static final boolean D = false;

	/**
	 * Three groups of digit images: D1-D3 show index 4, D4-D6 show index 1 with a minus sign in D4
	 * when negative, and D7-D9 show index 9, each as hundreds, tens and units.
	 */
	ImageView localImageViewD1;
	ImageView localImageViewD2;
	ImageView localImageViewD3;
	ImageView localImageViewD4;
	ImageView localImageViewD5;
	ImageView localImageViewD6;
	ImageView localImageViewD7;
	ImageView localImageViewD8;
	ImageView localImageViewD9;

	ImageView imagedot;
	ViewFlipper page;

	Animation animFlipInForeward;
	Animation animFlipInBackward;
	Animation animFlipInUpward;
	Animation animFlipInDownward;
	Animation animFlipOutForeward;
	Animation animFlipOutBackward;
	Animation animFlipOutUpward;
	Animation animFlipOutDownward;

	int msgnt = 0;
	int chkonnt = 0;
	/**
	 * Page-indicator position, kept in 0..5 by the wrap-around in the swipe methods; starts at 5
	 * to match the dot shown after the first swipe logic.
	 */
	int dotind = 5;

	DecimalFormat weightFormat = new DecimalFormat(".###");

	private ImageView mImFp;
	private ImageView mImPp;
	private ImageView mImRpm1;

	/**
	 * Each "from" angle holds the previous tick's target, so every new rotation starts where the
	 * last one was aimed.
	 */
	private float Rpm1fromDg = 0, Rpm1toDg = 0;
	private float FpfromDg = 0, FptoDg = 0;
	private float PpfromDg = 0, PptoDg = 0;

	/**
	 * Created during construction on the main thread, so posted tasks run on the UI thread and may
	 * touch views directly.
	 */
	private Handler handler = new Handler();

	Timer timer = new Timer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		localImageViewD1 = (ImageView) findViewById(R.id.imageViewD1);
		localImageViewD2 = (ImageView) findViewById(R.id.imageViewD2);
		localImageViewD3 = (ImageView) findViewById(R.id.imageViewD3);
		localImageViewD4 = (ImageView) findViewById(R.id.imageViewD4);
		localImageViewD5 = (ImageView) findViewById(R.id.imageViewD5);
		localImageViewD6 = (ImageView) findViewById(R.id.imageViewD6);
		localImageViewD7 = (ImageView) findViewById(R.id.imageViewD7);
		localImageViewD8 = (ImageView) findViewById(R.id.imageViewD8);
		localImageViewD9 = (ImageView) findViewById(R.id.imageViewD9);

		imagedot = (ImageView) findViewById(R.id.dotshow);
		page = (ViewFlipper) findViewById(R.id.flipper);
		animFlipInForeward = AnimationUtils.loadAnimation(this,
				R.anim.flipin);
		animFlipOutForeward = AnimationUtils.loadAnimation(this,
				R.anim.flipout);
		animFlipInBackward = AnimationUtils.loadAnimation(this,
				R.anim.flipin_reverse);
		animFlipOutBackward = AnimationUtils.loadAnimation(this,
				R.anim.flipout_reverse);
		animFlipInUpward = AnimationUtils.loadAnimation(this, R.anim.flipin_up);
		animFlipOutUpward = AnimationUtils.loadAnimation(this, R.anim.flipout_up);
		animFlipInDownward = AnimationUtils.loadAnimation(this, R.anim.flipin_down);
		animFlipOutDownward = AnimationUtils.loadAnimation(this, R.anim.flipout_down);

		mImFp = (ImageView) findViewById(R.id.imageFp);
		mImPp = (ImageView) findViewById(R.id.imagePp);
		mImRpm1 = (ImageView) findViewById(R.id.imageRpm1);
		// Starts the refresh loop 100 ms after the views are bound; the task assumes every view
		// field above is already set.
		handler.postDelayed(task, 100);

	}

	/**
	 * Any index outside 0..5 falls back to the dot0 image.
	 */
	private void showdot(int ind) {

		switch (ind) {
		case 0:
			imagedot.setBackgroundResource(R.drawable.dot0);
			break;
		case 1:
			imagedot.setBackgroundResource(R.drawable.dot1);
			break;
		case 2:
			imagedot.setBackgroundResource(R.drawable.dot2);
			break;
		case 3:
			imagedot.setBackgroundResource(R.drawable.dot3);
			break;
		case 4:
			imagedot.setBackgroundResource(R.drawable.dot4);
			break;
		case 5:
			imagedot.setBackgroundResource(R.drawable.dot5);
			break;

		default:
			imagedot.setBackgroundResource(R.drawable.dot0);
			break;
		}
	}

	/**
	 * Moves to the previous page and advances the dot, wrapping 5 back to 0; SwipeDown does the
	 * same with vertical animations.
	 */
	private void SwipeRight() {
		page.setInAnimation(animFlipInBackward);
		page.setOutAnimation(animFlipOutBackward);
		page.showPrevious();
		if (dotind == 5)
			dotind = 0;
		else
			dotind++;
		showdot(dotind);
	}

	/**
	 * Moves to the next page and steps the dot back, wrapping 0 to 5; SwipeUp does the same with
	 * vertical animations.
	 */
	private void SwipeLeft() {
		page.setInAnimation(animFlipInForeward);
		page.setOutAnimation(animFlipOutForeward);
		page.showNext();
		if (dotind == 0)
			dotind = 5;
		else
			dotind--;
		showdot(dotind);
	}

	private void SwipeUp() {
		page.setInAnimation(animFlipInUpward);
		page.setOutAnimation(animFlipOutUpward);
		page.showNext();
		if (dotind == 0)
			dotind = 5;
		else
			dotind--;
		showdot(dotind);
	}

	private void SwipeDown() {
		page.setInAnimation(animFlipInDownward);
		page.setOutAnimation(animFlipOutDownward);
		page.showPrevious();
		if (dotind == 5)
			dotind = 0;
		else
			dotind++;
		showdot(dotind);
	}

	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Minimum travel in pixels between the down and up events; velocity is not used.
			float sensitvity = 50;

			// Horizontal travel is tested before vertical, so a diagonal fling that passes both
			// thresholds counts as left or right; a fling shorter than 50 px in every direction
			// does nothing but is still reported as handled.
			if ((e1.getX() - e2.getX()) > sensitvity) {
				SwipeLeft();
			} else if ((e2.getX() - e1.getX()) > sensitvity) {
				SwipeRight();
			} else if ((e1.getY() - e2.getY()) > sensitvity) {
				SwipeUp();
			} else if ((e2.getY() - e1.getY()) > sensitvity) {
				SwipeDown();
			}

			return true;
		}

	};

	GestureDetector gestureDetector = new GestureDetector(
			simpleOnGestureListener);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity is routed to the detector, which calls onFling when a fling
		// completes.
		return gestureDetector.onTouchEvent(event);
	}

	Runnable task = new Runnable() {
		public void run() {
			// Reposting first keeps the loop at roughly 50 ms intervals for as long as the task is
			// not removed.
			handler.postDelayed(this, 50);
			int data;
			data = Constants.getOBDII(0);
			// Linear map to degrees: a value of 0 gives -20, 128 gives about 80.4, and 255 gives
			// about 180.
			PptoDg = data * 0.78431f - 20;

			data = Constants.getOBDII(8);
			FptoDg = data * 0.78431f - 20;

			data = Constants.getOBDII(5);
			// A value of 0 gives -20.5 degrees and 6000 gives about 6000 / 33.3 - 20.5 = 159.7
			// degrees.
			Rpm1toDg = data / 33.3f - 20.5f;

		

			// Each needle pivots around its own centre (0.5, 0.5 relative to itself).
			Animation FprotateAnimation = new RotateAnimation(FpfromDg,
					FptoDg,Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			Animation PprotateAnimation = new RotateAnimation(PpfromDg,
					PptoDg,Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			Animation Rpm1rotateAnimation = new RotateAnimation(Rpm1fromDg,
					Rpm1toDg,Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

			// The 5000 ms duration is far longer than the 50 ms repost interval, so each animation
			// is superseded by the next tick's startAnimation call.
			FprotateAnimation.setDuration(5000);
			PprotateAnimation.setDuration(5000);
			Rpm1rotateAnimation.setDuration(5000);

			mImFp.startAnimation(FprotateAnimation);
			mImPp.startAnimation(PprotateAnimation);
			mImRpm1.startAnimation(Rpm1rotateAnimation);

			// Saving the targets makes the next tick's animations begin from these angles.
			FpfromDg = FptoDg;
			PpfromDg = PptoDg;
			Rpm1fromDg = Rpm1toDg;

			int digi;

			data = Constants.getOBDII(4);
			// Hundreds digit: 1 and 2 get an image, while 0 and any larger hundreds count leave
			// the slot blank, so 300 shows only its tens and units.
			switch (data / 100) {
			case 0:
				localImageViewD1.setImageResource(0);
				break;
			case 1:
				localImageViewD1.setImageResource(R.drawable.diga_1);
				break;
			case 2:
				localImageViewD1.setImageResource(R.drawable.diga_2);
				break;
			default:
				localImageViewD1.setImageResource(0);
				break;
			}

			// For 125 this gives 2; for a negative value Java's remainder is negative, which falls
			// to the blank default here and in the units slot.
			digi = (Constants.getOBDII(4) % 100) / 10;
			switch (digi) {
			case 0:
				// A tens zero is drawn only when the value exceeds 99, so 105 shows 1,0,5 while 7
				// shows blank, blank, 7.
				if (Constants.getOBDII(4) > 99)
					localImageViewD2.setImageResource(R.drawable.diga_0);
				else
					localImageViewD2.setImageResource(0);
				break;
			case 1:
				localImageViewD2.setImageResource(R.drawable.diga_1);
				break;
			case 2:
				localImageViewD2.setImageResource(R.drawable.diga_2);
				break;
			case 3:
				localImageViewD2.setImageResource(R.drawable.diga_3);
				break;
			case 4:
				localImageViewD2.setImageResource(R.drawable.diga_4);
				break;
			case 5:
				localImageViewD2.setImageResource(R.drawable.diga_5);
				break;
			case 6:
				localImageViewD2.setImageResource(R.drawable.diga_6);
				break;
			case 7:
				localImageViewD2.setImageResource(R.drawable.diga_7);
				break;
			case 8:
				localImageViewD2.setImageResource(R.drawable.diga_8);
				break;
			case 9:
				localImageViewD2.setImageResource(R.drawable.diga_9);
				break;
			default:
				localImageViewD2.setImageResource(0);
				break;
			}

			// The units slot always shows a digit, so a value of 0 displays as a single 0.
			digi = Constants.getOBDII(4) % 10;
			switch (digi) {
			case 0:
				localImageViewD3.setImageResource(R.drawable.diga_0);
				break;
			case 1:
				localImageViewD3.setImageResource(R.drawable.diga_1);
				break;
			case 2:
				localImageViewD3.setImageResource(R.drawable.diga_2);
				break;
			case 3:
				localImageViewD3.setImageResource(R.drawable.diga_3);
				break;
			case 4:
				localImageViewD3.setImageResource(R.drawable.diga_4);
				break;
			case 5:
				localImageViewD3.setImageResource(R.drawable.diga_5);
				break;
			case 6:
				localImageViewD3.setImageResource(R.drawable.diga_6);
				break;
			case 7:
				localImageViewD3.setImageResource(R.drawable.diga_7);
				break;
			case 8:
				localImageViewD3.setImageResource(R.drawable.diga_8);
				break;
			case 9:
				localImageViewD3.setImageResource(R.drawable.diga_9);
				break;
			default:
				localImageViewD3.setImageResource(0);
				break;
			}
			int show;
			data = Constants.getOBDII(1);
			// For -15 the minus image goes in D4 and show becomes 15, which D5 and D6 render as 1
			// and 5; a negative value therefore never shows a hundreds digit.
			if (data < 0) {
				localImageViewD4.setImageResource(R.drawable.diga_m);
				show = 0 - data;
			} else {
				switch (data / 100) {
				case 0:
					localImageViewD4.setImageResource(0);
					break;
				case 1:
					localImageViewD4.setImageResource(R.drawable.diga_1);
					break;
				case 2:
					localImageViewD4.setImageResource(R.drawable.diga_2);
					break;
				default:
					localImageViewD4.setImageResource(0);
					break;
				}
				show = data;
			}

			// Digits come from show, the absolute value, so the tens and units slots work the same
			// for negative and positive readings.
			digi = (show % 100) / 10;
			switch (digi) {
			case 0:
				// This test uses the value itself, so for -5 it is false and the tens slot stays
				// blank, giving minus, blank, 5.
				if (Constants.getOBDII(1) > 99)
					localImageViewD5.setImageResource(R.drawable.diga_0);
				else
					localImageViewD5.setImageResource(0);
				break;
			case 1:
				localImageViewD5.setImageResource(R.drawable.diga_1);
				break;
			case 2:
				localImageViewD5.setImageResource(R.drawable.diga_2);
				break;
			case 3:
				localImageViewD5.setImageResource(R.drawable.diga_3);
				break;
			case 4:
				localImageViewD5.setImageResource(R.drawable.diga_4);
				break;
			case 5:
				localImageViewD5.setImageResource(R.drawable.diga_5);
				break;
			case 6:
				localImageViewD5.setImageResource(R.drawable.diga_6);
				break;
			case 7:
				localImageViewD5.setImageResource(R.drawable.diga_7);
				break;
			case 8:
				localImageViewD5.setImageResource(R.drawable.diga_8);
				break;
			case 9:
				localImageViewD5.setImageResource(R.drawable.diga_9);
				break;
			default:
				localImageViewD5.setImageResource(0);
				break;
			}

			digi = show % 10;
			switch (digi) {
			case 0:
				localImageViewD6.setImageResource(R.drawable.diga_0);
				break;
			case 1:
				localImageViewD6.setImageResource(R.drawable.diga_1);
				break;
			case 2:
				localImageViewD6.setImageResource(R.drawable.diga_2);
				break;
			case 3:
				localImageViewD6.setImageResource(R.drawable.diga_3);
				break;
			case 4:
				localImageViewD6.setImageResource(R.drawable.diga_4);
				break;
			case 5:
				localImageViewD6.setImageResource(R.drawable.diga_5);
				break;
			case 6:
				localImageViewD6.setImageResource(R.drawable.diga_6);
				break;
			case 7:
				localImageViewD6.setImageResource(R.drawable.diga_7);
				break;
			case 8:
				localImageViewD6.setImageResource(R.drawable.diga_8);
				break;
			case 9:
				localImageViewD6.setImageResource(R.drawable.diga_9);
				break;
			default:
				localImageViewD6.setImageResource(0);
				break;
			}

			data = Constants.getOBDII(9);
			// Same hundreds rule as the first readout: only 1 and 2 are drawn.
			switch (data / 100) {
			case 0:
				localImageViewD7.setImageResource(0);
				break;
			case 1:
				localImageViewD7.setImageResource(R.drawable.diga_1);
				break;
			case 2:
				localImageViewD7.setImageResource(R.drawable.diga_2);
				break;
			default:
				localImageViewD7.setImageResource(0);
				break;
			}

			// Unlike the other two readouts, a tens zero is always drawn here, so 7 shows as
			// blank, 0, 7.
			digi = (data % 100 ) / 10;
			switch (digi) {
			case 0:
				localImageViewD8.setImageResource(R.drawable.diga_0);
				break;
			case 1:
				localImageViewD8.setImageResource(R.drawable.diga_1);
				break;
			case 2:
				localImageViewD8.setImageResource(R.drawable.diga_2);
				break;
			case 3:
				localImageViewD8.setImageResource(R.drawable.diga_3);
				break;
			case 4:
				localImageViewD8.setImageResource(R.drawable.diga_4);
				break;
			case 5:
				localImageViewD8.setImageResource(R.drawable.diga_5);
				break;
			case 6:
				localImageViewD8.setImageResource(R.drawable.diga_6);
				break;
			case 7:
				localImageViewD8.setImageResource(R.drawable.diga_7);
				break;
			case 8:
				localImageViewD8.setImageResource(R.drawable.diga_8);
				break;
			case 9:
				localImageViewD8.setImageResource(R.drawable.diga_9);
				break;
			default:
				localImageViewD8.setImageResource(0);
				break;
			}

			// Units digit for this readout; for 257 the three slots show 2, 5 and 7.
			digi = data % 10;
			switch (digi) {
			case 0:
				localImageViewD9.setImageResource(R.drawable.diga_0);
				break;
			case 1:
				localImageViewD9.setImageResource(R.drawable.diga_1);
				break;
			case 2:
				localImageViewD9.setImageResource(R.drawable.diga_2);
				break;
			case 3:
				localImageViewD9.setImageResource(R.drawable.diga_3);
				break;
			case 4:
				localImageViewD9.setImageResource(R.drawable.diga_4);
				break;
			case 5:
				localImageViewD9.setImageResource(R.drawable.diga_5);
				break;
			case 6:
				localImageViewD9.setImageResource(R.drawable.diga_6);
				break;
			case 7:
				localImageViewD9.setImageResource(R.drawable.diga_7);
				break;
			case 8:
				localImageViewD9.setImageResource(R.drawable.diga_8);
				break;
			case 9:
				localImageViewD9.setImageResource(R.drawable.diga_9);
				break;
			default:
				localImageViewD9.setImageResource(0);
				break;
			}

			return;

		}
	};

	@Override
	public void onStart() {

		super.onStart();

	};

	@Override
	public synchronized void onResume() {
		super.onResume();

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
		// Removing the pending task stops the self-reposting loop so it no longer updates views
		// after the activity is destroyed.
		handler.removeCallbacks(task);
		timer.cancel();

	}

}
