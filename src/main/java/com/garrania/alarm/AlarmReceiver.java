/*
 * Handles a fired alarm broadcast in two independent ways. A background thread waits a random part
 * of the stored delay and then re-runs MyAlarm.registerAwakeService, which fetches and reschedules
 * the alarm list again. Meanwhile, on the broadcast thread, a status-bar notification is built
 * from the intent's title, content and notify-type extras. It is posted only when the app's own
 * process is not in the foreground.
 */
package com.garrania.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hireal.tfsg.ggp.R;
import com.hireal.utils.Util;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver{
	public static final String alarmIntent= "android.intent.action.sanguo.MAIN";

	@Override
	public void onReceive(final Context context, Intent intent) {
		Util.logI("AlarmReceiver ","onReceive");
				new Thread(new Runnable() {  
		            @Override  
		            public void run() {  
		                // 以毫秒为单位  
		            	long delayTime = MyAlarm.getDelayTimeSeed(context);
						Util.logI("AlarmReceiver", delayTime+"  delayTime0"+"  "+System.currentTimeMillis());
						// Picks a uniform random wait in [0, seed); with a stored seed of 3 hours
						// the wait is anywhere up to 10,800,000 ms.
						delayTime=(long)(delayTime*Math.random());
						Util.logI("AlarmReceiver", delayTime+"  delayTime1"+"  "+System.currentTimeMillis());
		        		try {
							// The sleep runs on this worker thread rather than in onReceive, so
							// the broadcast callback returns at once; re-registration happens only
							// after the full wait.
							Thread.sleep(delayTime);
							Util.logI("AlarmReceiver", delayTime+"  delayTime2"+"  "+System.currentTimeMillis());
							MyAlarm.registerAwakeService(context);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

		            }  
		        }).start();
		if(isAppOnForeground(context)) {
			Util.logI("AlarmReceiver ","isAppOnForeground");
		}else{
			// Default id, used when the intent has no notify-type extra. A value of -1 suppresses
			// the notification; any other value doubles as the notification id, so alarms sharing
			// a type replace each other's notification.
			int notifyID=30001;
			String alarm_name=intent.getStringExtra(MyAlarm.ALARM_NAME);
			Util.logI("alarm ", "devuser  out"+alarm_name);
				String title=intent.getStringExtra(MyAlarm.TITLE);
				notifyID =intent.getIntExtra(MyAlarm.NOTIFY_TYPE, notifyID);
				String content=intent.getStringExtra(MyAlarm.CONTENT);
				
				if(notifyID!=-1){
					setStatusBar(context,R.drawable.ic_launcher_hireal, content, title,content,notifyID);
				}

		
		}


	}
	/**
	 * 状态栏提示
	 * @param context
	 * @param iconImage
	 * @param statusBarText
	 * @param title  标题
	 * @param content 内容
	 * @param notifyID  通知ID
	 */
	public void setStatusBar(Context context,int iconImage,String statusBarText ,String title,String content,int notifyID){
		// The ticker shows the content text, and the small icon is the same for every alarm.
		Notification notification = new Notification.Builder(context).setSmallIcon(iconImage).setTicker(statusBarText)
				.setContentTitle(title).setContentText(content).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifyID, notification);
	}
	public boolean isAppOnForeground(Context ctx) {         
    	ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    	String packageName = ctx.getPackageName();
    
    	boolean isAlive = false;    
    
    	// A null process list is treated as not in the foreground, so the notification is shown.
    	List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    	if(appProcesses == null)
    		return isAlive;
    	for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
    		// Only a process named exactly after the package is checked.
    		if (appProcess.processName.equals(packageName)
    				&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {   
          
    			isAlive = true;
    			break;
    		}    
    	}   
	        return isAlive;
    } 

}
