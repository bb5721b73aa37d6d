/*
 * Shows a floating recording control bar as a system-alert overlay window and drives the recorder
 * in LiveService from its buttons. createFloatbar must run first: it adds the view to the window
 * manager and looks up every child view that the other methods use. Each control gets a
 * TouchListener, which feeds events to a GestureDetector. Its MyOnGestureListener moves the window
 * while dragging and turns a single tap into the listener's onClick. The drag position (x, y,
 * mTouchX, mTouchY, mScroll) is shared by all listeners. A self-reposting runnable counts recorded
 * seconds and updates the time label once per second until recording stops, pauses or runs out of
 * space.
 */
package com.qihoo.gamelive;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

public class FloatBar extends RelativeLayout {

	/**
	 * Set by onScroll and cleared on the next ACTION_UP, so only a finished drag triggers edge
	 * snapping.
	 */
	private boolean mScroll = false;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams wmParams;
	private int screenWidth;
	private Intent intent = new Intent("com.qihoo.gamelive.RECEIVER");
	/**
	 * Last raw pointer position; with mTouchX/mTouchY it gives the window's top-left corner in
	 * updateViewPosition.
	 */
	private float x;
	private float y;
	private float mTouchX;
	private float mTouchY;
	private float mStartX;
	private float mStartY;
	private int statusBarHeight;
	private long mExitTime = 0;
	private Toast mToast;
	private Handler handler= new Handler();
	
	ImageView mMinibar;
	RelativeLayout mFullbar;
	ImageButton mButtonStart;
	ImageButton mButtonPlay;
	ImageButton mButtonPause;
	ImageButton mButtonStop;
	ImageButton mButtonStopDummy;
	ImageButton mButtonMore;
	ImageButton mButtonClose;
	ImageButton mButtonLogo;
	TextView mTextViewRecordTime;
	Context mContext;
	/**
	 * Elapsed recorded seconds; reset to 0 by stop and cancel but kept across pause and resume.
	 */
	private int mRecordTime;
	/**
	 * One hour in seconds; reaching it stops and saves the recording.
	 */
	private static final int MAX_RECORDTIME = 3600;
	private static final int MIN_RECORDTIME = 3;
	/**
	 * Runs once per second by reposting itself with a 1000 ms delay; it stops reposting when time
	 * or disk space runs out, and callers cancel it with removeCallbacks.
	 */
	private Runnable recordTimeRunnable = new Runnable(){  
        public void run() {  
            mRecordTime++;
            if (mRecordTime >= MAX_RECORDTIME) {
                OnStopVideoRecorder();
                ShowToast("录像已保存，请重新开始录制");
            } else if (LiveService.GetAvailableDiskSpace() < LiveService.MIN_NEEDSPACE){
                OnStopVideoRecorder();
                ShowToast("空间不足，无法继续录制，自动保存已经录制的");

            } else {
                mTextViewRecordTime.setText(toStringTime(mRecordTime));
                handler.postDelayed(this, 1000);
            }
        }  
    };

	/**
	 * Only inflates the layout; createFloatbar must be called before any other method, since the
	 * child view fields stay null until then.
	 */
	public FloatBar(Context context) {
		super(context);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.float_view, this);
	}

	public void createFloatbar() {
		wmParams = new WindowManager.LayoutParams();
		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// FLAG_NOT_FOCUSABLE lets key input reach the window underneath while the bar floats on
		// top.
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.x = 0;
		wmParams.y = 0;

		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowManager.addView(this, wmParams);
		Display display = mWindowManager.getDefaultDisplay();
		// Screen width is read once here; the snapping code reads it again on each gesture, so
		// rotation is picked up there.
		screenWidth = display.getWidth();

		mMinibar = (ImageView)findViewById(R.id.minibar);
		mFullbar = (RelativeLayout)findViewById(R.id.fullbar);
		mButtonStart = (ImageButton)findViewById(R.id.button_start);
		mButtonPlay = (ImageButton)findViewById(R.id.button_play);
		mButtonPause = (ImageButton)findViewById(R.id.button_pause);
		mButtonStop = (ImageButton)findViewById(R.id.button_stop);
		mButtonStopDummy = (ImageButton)findViewById(R.id.button_stop_dummy);
		mButtonMore = (ImageButton)findViewById(R.id.button_more);
		mButtonClose = (ImageButton)findViewById(R.id.button_close);
		mButtonLogo = (ImageButton)findViewById(R.id.button_logo);
		mTextViewRecordTime = (TextView)findViewById(R.id.record_time);
		
		// A plain TouchListener has an empty onClick, so the time label can only be dragged.
		mTextViewRecordTime.setOnTouchListener(new TouchListener());
	    // Only asks the service to start; the button and timer switch happens in onStartRecord,
	    // not here.
	    mButtonStart.setOnTouchListener(new TouchListener() {
	        public void onClick(View v) {
	        	 if (LiveService.GetAvailableDiskSpace() < LiveService.MIN_NEEDSPACE) {
	                 ShowToast("空间不足，无法录制");
	             } else if(LiveService.IsInit()) {
	                 LiveService.getInstance().StartVideoRecorder();
	                 StatisticsManager.getStatisticsManager().recordStat(StatisticsManager.StatID.STAT_VIDEO_START);
	             }
	        }
	    });

	    mButtonPause.setOnTouchListener(new TouchListener() {
	        public void onClick(View v) {
	            mButtonStart.setVisibility(View.GONE);
	            mButtonPause.setVisibility(View.GONE);
	            mButtonPlay.setVisibility(View.VISIBLE);  
	            if (LiveService.IsInit())
	            	LiveService.getInstance().PauseVideoRecorder();
	            handler.removeCallbacks(recordTimeRunnable);  
	        }
	    });  
	    
	    mButtonPlay.setOnTouchListener(new TouchListener() { 
	        public void onClick(View v){  
	            mButtonStart.setVisibility(View.GONE);  
	            mButtonPause.setVisibility(View.VISIBLE);  
	            mButtonPlay.setVisibility(View.GONE);  
	            if (LiveService.IsInit())
	            	LiveService.getInstance().ResumeVideoRecorder();
	            // Resumes counting from the kept mRecordTime; the first tick comes one second
	            // after the tap.
	            handler.postDelayed(recordTimeRunnable, 1000);  
	        }  
	    });


	    mButtonStop.setOnTouchListener(new TouchListener() {
	        public void onClick(View v) {
	            // Recordings shorter than MIN_RECORDTIME seconds are cancelled instead of saved,
	            // e.g. stopping at 2 s discards the video.
	            if (mRecordTime >= MIN_RECORDTIME) {
	                OnStopVideoRecorder();
	                ShowToast("已录制完毕生成视频");
	            } else {
	                OnCancelVideoRecorder();
	                ShowToast("录像不足3秒自动抛弃");
	            }
	        }
		});

	    mButtonStopDummy.setOnTouchListener(new TouchListener());  

	    mButtonMore.setOnTouchListener(new TouchListener() {
	        public void onClick(View v) {
	            if (LiveService.IsInit())
	        		LiveService.getInstance().OpenSettingActivity();
	        }
	    });
 
	    mButtonClose.setOnTouchListener(new TouchListener() {
	        public void onClick(View v){
	            // a second tap within two seconds closes the recorder
	            if (System.currentTimeMillis() - mExitTime > 2000) {
	            	ShowToast("再点一次退出录制");
					mExitTime = System.currentTimeMillis();
				} else if (LiveService.IsInit()) {
					// The service is closed and activities finished before the process is killed,
					// because nothing runs after killProcess. If the service is not initialised,
					// the second tap does nothing.
					LiveService.getInstance().Close();
					GameliveApp.getInstance().finishAllActivity();
					android.os.Process
							.killProcess(android.os.Process.myPid());
				}
	        }
	    });
		
	    // The minibar and logo both swap the collapsed and expanded forms by flipping each one's
	    // visibility.
	    mMinibar.setOnTouchListener(new TouchListener() {
	    	public void onClick(View v) {
	    		mFullbar.setVisibility(mFullbar.getVisibility() == android.view.View.VISIBLE?
	    				android.view.View.GONE:android.view.View.VISIBLE);
	    		mMinibar.setVisibility(mMinibar.getVisibility() == android.view.View.VISIBLE?
	    				android.view.View.GONE:android.view.View.VISIBLE);
	    	}
	    });
	    
	    mButtonLogo.setOnTouchListener(new TouchListener() {
	    	public void onClick(View v) {
	    		mFullbar.setVisibility(mFullbar.getVisibility() == android.view.View.VISIBLE?
	    				android.view.View.GONE:android.view.View.VISIBLE);
	    		mMinibar.setVisibility(mMinibar.getVisibility() == android.view.View.VISIBLE?
	    				android.view.View.GONE:android.view.View.VISIBLE);
	    	}
	    });
	}
	
	/**
	 * Returns the buttons to the idle state, cancels the timer and asks the service to keep the
	 * recording. OnCancelVideoRecorder does the same steps but discards the recording instead.
	 */
	private void OnStopVideoRecorder()
    {
       	mButtonStart.setVisibility(android.view.View.VISIBLE);
       	mButtonPause.setVisibility(android.view.View.GONE);
		mButtonPlay.setVisibility(android.view.View.GONE);
		mButtonStop.setVisibility(android.view.View.GONE);
		mButtonStopDummy.setVisibility(android.view.View.VISIBLE);
        handler.removeCallbacks(recordTimeRunnable);
        mRecordTime = 0;
        mTextViewRecordTime.setText(toStringTime(0));
        if (LiveService.IsInit())
        	LiveService.getInstance().StopVideoRecorder();
    }
	
	private void OnCancelVideoRecorder()
    {
		mButtonStart.setVisibility(android.view.View.VISIBLE);
       	mButtonPause.setVisibility(android.view.View.GONE);
		mButtonPlay.setVisibility(android.view.View.GONE);
		mButtonStop.setVisibility(android.view.View.GONE);
		mButtonStopDummy.setVisibility(android.view.View.VISIBLE);
        handler.removeCallbacks(recordTimeRunnable);
        mRecordTime = 0;
        mTextViewRecordTime.setText(toStringTime(0));
        if (LiveService.IsInit())
        	LiveService.getInstance().CancelVideoRecorder();
    }

	/**
	 * Acts only when the pause button is visible, meaning recording is running, and then does what
	 * a pause tap does.
	 */
	public void onPauseVideoRecorder() {
		if (mButtonPause.getVisibility() == android.view.View.VISIBLE) {
			mButtonStart.setVisibility(android.view.View.GONE);
			mButtonPause.setVisibility(android.view.View.GONE);
			mButtonPlay.setVisibility(android.view.View.VISIBLE);
			if (LiveService.IsInit())
				LiveService.getInstance().PauseVideoRecorder();
			handler.removeCallbacks(recordTimeRunnable);
		}
	}
	
	/**
	 * Locking the screen saves the current recording rather than pausing it.
	 */
	public void OnScreenLocked() {
		OnStopVideoRecorder();
	}

	public void OnScreenOpen() {
	}
	
	public void RemoveFloatbar() {
		mWindowManager.removeView(this);
	}
	
	/**
	 * Switches the buttons into the recording state and starts the per-second counter.
	 */
	public void onStartRecord() {
		mButtonStart.setVisibility(android.view.View.GONE);
		mButtonPause.setVisibility(android.view.View.VISIBLE);
		mButtonPlay.setVisibility(android.view.View.GONE);
		mButtonStop.setVisibility(android.view.View.VISIBLE);
		mButtonStopDummy.setVisibility(android.view.View.GONE);
	    handler.postDelayed(recordTimeRunnable, 1000);
	}
	
 	/**
 	 * Minutes wrap at 60, so 125 s gives "02:05" and 3725 s gives "02:05" too; the hour is
 	 * dropped.
 	 */
 	private String toStringTime(long totalSeconds){
 		long minute = (totalSeconds/60)%60;
 		long second = totalSeconds%60;
 		return String.format("%02d:%02d", minute, second);
 	}
	
	/**
	 * Places the window's top-left corner so the touch point stays under the finger, e.g. x = 500
	 * and mTouchX = 40 give wmParams.x = 460.
	 */
	private void updateViewPosition() {
		wmParams.x = (int) (x - mTouchX);
		wmParams.y = (int) (y - mTouchY);
		mWindowManager.updateViewLayout(this, wmParams);
	}
	
	// reads the hidden framework dimension status_bar_height via reflection
	private int getStatusBarHeight() {
		// A value of 0 means not yet read. A failed lookup leaves it 0, so the reflection is
		// retried on every call.
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object object = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(object);
				statusBarHeight = getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener{
		TouchListener mTouchListener;
		 
		MyOnGestureListener(TouchListener cListener){
			mTouchListener = cListener;
		}
		
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		public boolean onDown(MotionEvent e) {
			// mTouchX becomes the finger's offset from the bar's left edge on screen; mTouchY is
			// the y within the touched child view.
			int loc[] = new int[2];
			getLocationOnScreen(loc);
			mTouchX = e.getRawX() - loc[0];
			mTouchY = e.getY();
			mStartX = x;
			mStartY = y;
			return super.onDown(e);
		}

		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Snaps to the nearer side like the touch-up path: with width 1080 and mTouchX 40, x =
			// 700 gives tempX 660 > 540, so x becomes 1120 and wmParams.x 1080; otherwise
			// wmParams.x becomes 0.
			Display display = mWindowManager.getDefaultDisplay();
			int screenWidth = display.getWidth();
			float tempX = x-mTouchX;
			if (tempX <= screenWidth / 2) {
				x = mTouchX;
				if(mMinibar.getVisibility() == android.view.View.VISIBLE) {
					LayoutParams rp = new LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					mMinibar.setLayoutParams(rp); 
				}
			} else {
				x = mTouchX + screenWidth;
				if(mMinibar.getVisibility() == android.view.View.VISIBLE) {
					LayoutParams rp = new LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					mMinibar.setLayoutParams(rp); 
				}
			}
			updateViewPosition();
			// The offsets are cleared only after updateViewPosition has used them.
			mTouchX = mTouchY = 0;
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			x = e2.getRawX();
			// Raw coordinates include the status bar, so its height is subtracted to keep the bar
			// under the finger vertically.
			y = e2.getRawY() - getStatusBarHeight();
			updateViewPosition();
			mScroll = true;
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}

		public boolean onSingleTapUp(MotionEvent e) {
			// Taps reach the handlers only through this call, because onTouch always consumes
			// events. All onClick overrides ignore the null view.
			mTouchListener.onClick(null);
			return super.onSingleTapUp(e);
		}
	}

	/**
	 * Serves as both the drag handler and the click target; subclasses override onClick to give a
	 * control its action.
	 */
	class TouchListener implements View.OnTouchListener, View.OnClickListener {

		private GestureDetector mGestureDetector;

		public boolean onTouch(View v, MotionEvent event) {
			// The detector is created on first touch and bound to this listener, so each control
			// has its own detector.
			if (mGestureDetector == null)
				mGestureDetector = new GestureDetector(mContext,
						new MyOnGestureListener(this));
			// after a drag, snap the bar to the nearer screen edge
			if (event.getAction() == MotionEvent.ACTION_UP && mScroll) {
				mScroll = false;
				Display display = mWindowManager.getDefaultDisplay();
				int screenWidth = display.getWidth();
				float tempX = x-mTouchX;
				if ((tempX) <= screenWidth / 2) {
					x = mTouchX;
					if(mMinibar.getVisibility() == android.view.View.VISIBLE) {
						LayoutParams rp = new LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						mMinibar.setLayoutParams(rp); 
					}
				} else {
					x = mTouchX + screenWidth;
					if(mMinibar.getVisibility() == android.view.View.VISIBLE) {
						LayoutParams rp = new LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						mMinibar.setLayoutParams(rp); 
					}
				}
				updateViewPosition();
				// The offsets are reset after the snap has placed the window; the next onDown sets
				// them again.
				mTouchX = mTouchY = 0;
			}
			// The event goes to the detector after the snap check, so a touch-up both ends the
			// drag and can complete a tap.
			mGestureDetector.onTouchEvent(event);
			return true;
		}

		public void onClick(View v) {}
	}
		
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private void ShowToast(String strText) {
        if (mToast == null) {
        	mToast = Toast.makeText(mContext, strText, Toast.LENGTH_SHORT);
        	mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
        	mToast.setText(strText);
        }
        mToast.show();
    }
}
