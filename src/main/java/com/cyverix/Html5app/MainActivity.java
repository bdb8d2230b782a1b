/*
 * Hosts a full-screen WebView that loads a remote page, rotates its container in software, and
 * drives the page through JavaScript calls. The angle is a float in degrees (0, 90, 180 or 270)
 * saved under "mconfig". It changes on key presses, or is reapplied when EnvInfo reports that an
 * input lost focus, and each change resizes and rotates the frame, updates EnvInfo and notifies
 * the page. A ThreadShow thread posts a tick each second to handler on the main thread. A
 * connectivity receiver loads the page, or asks it to log in again, when the network returns.
 */
package com.cyverix.Html5app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormetec.jczst.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MainActivity extends Activity {
	private final String TAG = "dev MainActivity";
	private FrameLayout mContainerFrameLayout;
	private WebView mXWalkView = null;
	private float mOrientation;
	private WebSettings webSettings;
	private RelativeLayout mTipsRelativeLayout; 
	private TextView mInfoTextView;
	private ConnectivityManager mConnectivityManager;
	private NetworkInfo mActiveNetwork;	
	private EnvInfo envInfo;
	private int getAgentTimes = 25;
	private int orientationTimes = 0;
	private int tW = 1280;
	private int tH = 720;
	private RelativeLayout mConnectRelativeLayout;
	private int getMacTimes = 25;
	private Thread mThread;
	private ThreadShow mThreadShow;
	private boolean handleUpdateOrientationFlag = false;
	private void transformOrientation() {
		// Ten ticks of the one-second handler, after which the handler hides the rotation tip.
		orientationTimes = 10;
		ViewGroup.LayoutParams param = mContainerFrameLayout.getLayoutParams();
				
		// Width and height are swapped for 90 and 270 so the content fills the screen once it is
		// turned sideways.
		if (mOrientation == 90 || mOrientation == 270) {
			param.width = tH;
			param.height = tW;
		} else {
			param.width = tW;
			param.height = tH;
		}
		mContainerFrameLayout.setLayoutParams(param);
		mContainerFrameLayout.setPivotX(param.width / 2f);
		mContainerFrameLayout.setPivotY(param.height / 2f);
		mContainerFrameLayout.setRotation(mOrientation);
		// Centres the rotated box on the tW×tH area. With 1280×720 at 90°, params are 720×1280, X
		// is 280 and Y is -280. The centre (640, 360) matches the screen centre, so rotating about
		// the pivot lands the content on screen. The division is on ints.
		mContainerFrameLayout.setX((tW - param.width) / 2);
		mContainerFrameLayout.setY((tH - param.height) / 2);
	}
	public static String loadFileAsString(String filePath) throws java.io.IOException{

	    StringBuffer fileData = new StringBuffer(1000);
	    BufferedReader reader = new BufferedReader(new FileReader(filePath));
	    char[] buf = new char[1024];
	    int numRead=0;
	    // Appends 1024-char chunks until read returns -1, so a file of any length is read whole.
	    while((numRead=reader.read(buf)) != -1){
	        String readData = String.valueOf(buf, 0, numRead);
	        fileData.append(readData);		
	    }

	    reader.close();

	    return fileData.toString();

	}
	
	public String getMacAddress(){
	    String macStr="";
	    try {
				// Returns null on IOException. A file shorter than 17 characters makes substring
				// throw, and that exception is not caught here.
				macStr = loadFileAsString("/sys/class/net/eth0/address").substring(0, 17);
		} catch (IOException e) {
			e.printStackTrace();
			macStr = null;
		}
		return macStr;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		
		// Only key-down events act; key-up and every other key fall through to the default
		// dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_MENU: {
				Log.d(TAG,"KeyEvent.KEYCODE_VOLUME_DOWN");
				// Rotates clockwise by 90, wrapping at 360: 270 + 90 = 360, and 360 % 360 = 0.
				mOrientation = (mOrientation + 90) % 360;
				if (mOrientation == 90 || mOrientation == 270) {
					envInfo.setOrientation("port");
					
				} else {
					envInfo.setOrientation("land");
				}
				
				mTipsRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
				mInfoTextView.setText(R.string.transform);
				transformOrientation();
				// Store values between instances here
				SharedPreferences sp=getSharedPreferences("mconfig", MODE_PRIVATE);
		        SharedPreferences.Editor ed=sp.edit();
		        ed.putFloat("mOrientation", mOrientation); 
		        ed.apply();
		         
				mXWalkView.loadUrl("javascript:updateOrientation()"); 
				
				// Returning true consumes the key, so volume and menu presses do not reach the
				// system.
				return true;
			}// end case KEYCODE_VOLUME_DOWN
			case KeyEvent.KEYCODE_VOLUME_UP: {
				// Java's % keeps the sign, so 0 - 90 would give -90. Setting 360 first gives 270
				// instead.
				if (mOrientation == 0) {
					mOrientation = 360;
				}
				mOrientation = (mOrientation - 90) % 360;
				if (mOrientation == 90 || mOrientation == 270) {
					envInfo.setOrientation("port");
				} else {
					envInfo.setOrientation("land");
				}
				
				mTipsRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
				mInfoTextView.setText(R.string.transform);
				transformOrientation();
				// Store values between instances here
				SharedPreferences sp=getSharedPreferences("mconfig", MODE_PRIVATE);
		        SharedPreferences.Editor ed=sp.edit();
		        ed.putFloat("mOrientation", mOrientation); 
		        ed.apply();
				
				mXWalkView.loadUrl("javascript:updateOrientation()"); 	
				return true;
			}// end case KEYCODE_VOLUME_UP
			case KeyEvent.KEYCODE_BACK:
				
				// The page is told first, and then break passes the event to super, so default
				// back handling still runs.
				mXWalkView.loadUrl("javascript:handleQuit()");
				break;
				
			default:	
			}// end swich

		}

		 return super.dispatchKeyEvent(event);	
		 
		 
	}
	
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {		 
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if( intent.getAction().equals( ConnectivityManager.CONNECTIVITY_ACTION ) ){	        	
	        	
	            mActiveNetwork = mConnectivityManager.getActiveNetworkInfo();

	            // Disconnect events are ignored. If the connect overlay is still showing, the page
	            // was never loaded, so init loads it; otherwise the page is asked to log in again.
	            if( mActiveNetwork != null && mActiveNetwork.isConnected() ){
	            	if (mConnectRelativeLayout.getVisibility() == RelativeLayout.VISIBLE) {
	            		init();
	            	} else {
	            		mXWalkView.loadUrl("javascript:requestLogin()"); 
	            	}
	            }
	        }
	    }
	};
	
	/**
	 * Same steps as the key handlers, but it reapplies the current angle without changing it. It
	 * runs from handler when an input loses focus.
	 */
	private void handleUpdateOrientation() {
		
		Log.d("dev MainActiviey", "handleUpdateOrientation:start");
		if (mOrientation == 90 || mOrientation == 270) {
			envInfo.setOrientation("port");
		} else {
			envInfo.setOrientation("land");
		}
		
		mTipsRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
		mInfoTextView.setText(R.string.transform);
		transformOrientation();
		// Store values between instances here
		SharedPreferences sp=getSharedPreferences("mconfig", MODE_PRIVATE);
	    SharedPreferences.Editor ed=sp.edit();
	    ed.putFloat("mOrientation", mOrientation); 
	    ed.apply();
	             
		mXWalkView.loadUrl("javascript:updateOrientation()"); 		
	}
	private String orientationToString() {
		String orientation = "land";
		// Only 90 and 270 count as portrait; 0, 180 or any other stored value gives "land".
		if (mOrientation == 90 || mOrientation == 270) {
			orientation = "port";
		}
		return orientation;
	}
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setContentView(R.layout.activity_main);
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Point p = new Point();
		wm.getDefaultDisplay().getSize(p);
		// The display height read here is replaced just below.
		tW = p.x;
		tH = p.y;
		
		mContainerFrameLayout = findViewById(R.id.containerFrameLayout);
		mXWalkView = findViewById(R.id.xWalkView);
		// Forces a 16:9 box from the display width. For example, a width of 1920 gives tH = 1080,
		// and an initial scale of 150 makes a 1280-wide page fill the width.
		tH = 720 * tW / 1280;
		mXWalkView.setInitialScale(100 * tW / 1280);
		webSettings = mXWalkView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);    
		webSettings.setDomStorageEnabled(true);
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		mXWalkView.setWebViewClient(new WebViewClient() {
	        @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	// Returning true stops the WebView from following navigations started by the page.
	        	// loadUrl calls from this class are not affected.
	        	return true;
		    }
	        @Override
	        public void onReceivedError(WebView view,
	                int errorCode, String description, String failingUrl) {	     
	        	// Loads the fallback page unless the fallback itself failed, so a failing fallback
	        	// does not reload in a loop.
	        	if (!"http://203.0.113.10/".equals(failingUrl)) {
	        		mXWalkView.loadUrl("http://203.0.113.10/");
	        	}
	        }
		});
		
		SharedPreferences sp =getSharedPreferences("mconfig", MODE_PRIVATE);
		mOrientation = sp.getFloat("mOrientation", 0);
		
		envInfo = new EnvInfo( orientationToString());
		
        envInfo.setHtmlInputActiveListener(new EnvInfo.HtmlInputActiveListener() {
            @Override
            public void onActiveChanged(boolean active) {
            	
            	if (!active) {
            		// Only a flag is set here, because this runs on the bridge thread. The next
            		// handler tick applies the orientation on the main thread.
            		handleUpdateOrientationFlag = true;
            	}

            }
        });
		// Makes the object reachable from the page as the global envInfo.
		mXWalkView.addJavascriptInterface(envInfo, "envInfo");
		
		mTipsRelativeLayout = findViewById(R.id.tipsRelativeLayout);
		mInfoTextView = findViewById(R.id.infoTextView);	
		mConnectRelativeLayout = findViewById(R.id.connectRelativeLayout);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		this.registerReceiver(networkStateReceiver, filter);
		mConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		

		// Applies the restored angle before the first load, then starts the one-second tick.
		transformOrientation();
		init();	
		mThreadShow = new ThreadShow();
		mThread = new Thread(mThreadShow);
		mThread.start();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loop stops only after its current sleep, so one more tick may arrive; handleMessage
		// therefore checks mXWalkView for null.
		mThreadShow.isRunning = false;
		unregisterReceiver(networkStateReceiver);
		mXWalkView.clearCache(false);
		Log.d(TAG, "onDestroy");
		if (this.mXWalkView != null) {
			this.mXWalkView.destroy();
			this.mXWalkView = null;
		}
	}
	private void init() {	
		
	    mActiveNetwork = mConnectivityManager.getActiveNetworkInfo();
	    // When connected, it clears the cache, loads the page and hides the connect overlay. When
	    // not, it shows the overlay and stops loading. The receiver uses the overlay's visibility
	    // to decide whether init must run again.
	    if( mActiveNetwork != null && mActiveNetwork.isConnected() )
	    {
	    	mXWalkView.clearCache(true);
	    	mXWalkView.loadUrl("http://h5-app.example/88test/lottery.htm");
	    	mConnectRelativeLayout.setVisibility(RelativeLayout.INVISIBLE);
	    }
	    else
	    {
	    	Log.d(TAG, "dev new work not connected");
	    	mConnectRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
	    	mXWalkView.stopLoading();
	    }   	
	}
	class ThreadShow implements Runnable {
		public boolean isRunning = true;
		public void run() {
			// Posts message 1 about once a second until isRunning is cleared; an exception in one
			// tick is printed and the loop continues.
			while (isRunning) {
				try {
					Thread.sleep(1000);
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}// end while
		}// end run
	};
	  @SuppressLint("HandlerLeak") Handler handler = new Handler() {

		    @Override
		    public void handleMessage(Message msg)
		    {
		        if(mXWalkView != null) {
		        	// The flag is cleared before applying, so one focus loss triggers one update.
		        	if (handleUpdateOrientationFlag) {
		        		handleUpdateOrientationFlag = false;
		        		handleUpdateOrientation();
		        	}
			        if(msg.what == 1)
			        {
			        	// Counts 25 down to -1, calling setAgent when the count reaches 20, 15,
			        	// 10, 5 and 0. That makes five calls over the first 25 ticks, and none
			        	// after.
			        	if (getAgentTimes < 0) {
				        } else {
				        	getAgentTimes--;
				        	if ( getAgentTimes %5 == 0) {
				        		mXWalkView.loadUrl("javascript:setAgent('82')");
				        	}
				        }

			        	// Called on every tick, with no limit.
			        	mXWalkView.loadUrl("javascript:updateInterval()");

			        	if (orientationTimes > 0) {
			        		orientationTimes--;
			        		// The tip set by transformOrientation stays visible for ten ticks and
			        		// is then hidden and emptied.
			        		if (orientationTimes == 0) {
		        			    mTipsRelativeLayout.setVisibility(RelativeLayout.INVISIBLE);
		        			    mInfoTextView.setText("");
			        		}
			        	}
			        }	
		        }
		    }
		};
}// end activity
