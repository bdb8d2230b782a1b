/*
 * On boot-completed, shows a toast and, after five seconds, opens MainActivity in a new task.
 * onReceive stores the context and starts a one-shot ThreadShow thread. That thread sleeps and
 * then posts message 1 to handler. The handler runs on the looper of the thread that built this
 * receiver, and there it starts the activity using the stored context.
 */
package com.cyverix.Html5app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class BootBroadcastReceiver extends BroadcastReceiver {
	static final String action_boot = "android.intent.action.BOOT_COMPLETED";
	private ThreadShow mThreadShow;
	private Thread mThread;
	private Context mReceiveContext;
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("BootBroadcastReceiver", "onReceive dev");
		// Only the boot action starts the delayed launch; any other action is just logged.
		if (intent.getAction().equals(action_boot)) {
			Toast.makeText(context, "boot is beginning!", Toast.LENGTH_LONG)
					.show();
			Log.v("BootBroadcastReceiver", "onReceive android.intent.action.BOOT_COMPLETED");
			// Kept in a field because the launch happens later, inside handleMessage, which has no
			// context of its own.
			mReceiveContext = context;

			mThreadShow = new ThreadShow();
			mThread = new Thread(mThreadShow);
			mThread.start();
		}	
	}
	
	class ThreadShow implements Runnable {
		public void run() {

				try {
					// wait 5 seconds before starting the activity
					Thread.sleep(5000);
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
	
				} catch (Exception e) {
					e.printStackTrace();
				}
			
		}// end run
	};
	
	  @SuppressLint("HandlerLeak") Handler handler = new Handler() {

		    @Override
		    public void handleMessage(Message msg)
		    {
		        if(msg.what == 1)
		        {

		        	Intent bootStartIntent = new Intent(mReceiveContext, MainActivity.class);
		            // Needed because the receiver's context is not an Activity, so starting an
		            // activity from it needs a new task.
		            bootStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            try {
		                mReceiveContext.startActivity(bootStartIntent);
		            } catch (ActivityNotFoundException e) {
		                Toast.makeText(mReceiveContext, "activity not fount" + e.toString(), Toast.LENGTH_LONG).show();
		            } 
		        }

		    }
		};

}
