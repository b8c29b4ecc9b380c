/*
 * Keeps the device's scheduled alarms in line with a JSON list fetched over HTTP.
 * registerAwakeService(Context) reads the delay seed and list URL from the "app" preferences, then
 * downloads and URL-decodes the list. It schedules each entry through AlarmManager with
 * AlarmReceiver as the target, cancels entries that were in the previously saved list but not in
 * the new one, and saves the new list. State is shared through static fields, and that method is
 * synchronized so the launch thread and receiver threads do not interleave. Each alarm is
 * identified by its name, whose hash is the PendingIntent request code.
 */
package com.garrania.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.hireal.utils.HttpUtil;
import com.hireal.utils.Util;
import com.garrania.support.Config;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAlarm {
	private static SharedPreferences mAppPreferences;
	public static JSONObject alarmList;
	public static final String ALARMLIST_LOCAL="alarmlist";
	public static JSONObject alarmListTemp = new JSONObject();
	public static final String ALARM_FLAG="alarm_flag";
	public static final String REPEAT = "repeat";
	public static final String DELAYTIMENAME = "delaytimename";
	/**
	 * Only an initial value; getAlarList overwrites it with the stored value in hours, or with -1
	 * when none is stored.
	 */
	public static long DelayTimeSeed = 3*60*60*1000;
	public static final String ALARM_LIST_URL_NAME="alarmListURL"; 
	public static final String TRIP_HOUR="hour";
	public static final String TRIP_MIN="minute";
	public static final String NOTIFY_TYPE="notifyType";
	public static final String ALARM_NAME="alarm_name";
	public static final String CONTENT="content";
	public static final String TITLE="title";
	public static final String INTERVAL="interval";
	public static final long MIAO = 1000;
	public static final long MIN = 60*MIAO;
	public static final long HOUR = 60*MIN;
	public static final long DAY = 24*HOUR;
	/**
	 * Sets mAppPreferences before getAlarList reads it, so this order must be kept.
	 */
	public synchronized static boolean registerAwakeService(Context mContext){
		mAppPreferences = mContext.getSharedPreferences("app", Context.MODE_PRIVATE);
		String Alarmlist = "";
		try {
			// A null list means the fetch or parse failed; returning here leaves every alarm
			// already set, and the saved list, unchanged.
			if(getAlarList() == null)//获得JSON数组  如果服务器挂了 就不会 获得JSON数组，保留已设的提醒
				return false;
			if(!isValid(alarmList)){
				alarmList = new JSONObject();
			}
			Util.logI("alarm ", "mtsg"+alarmList.toString());
			// This is the list saved by the last successful call. Every name still present in the
			// new list is removed from it below, so only stale entries remain.
			Alarmlist = mAppPreferences.getString(ALARMLIST_LOCAL, "");
			if(Alarmlist!=null&&!Alarmlist.trim().equals(""))
				alarmListTemp = new JSONObject(Alarmlist);
			Iterator<String> iterator = alarmList.keys();
			while (iterator.hasNext()) {
				String jsonObject_name = iterator.next();
				// Entries missing repeat, title, content, alarm_flag, hour, minute or notifyType
				// (or interval for repeating ones) throw JSONException, which aborts the whole
				// sync before the new list is saved.
				JSONObject Alarmjs =  new JSONObject(alarmList.getString(jsonObject_name));
				boolean repat = Alarmjs.getBoolean(REPEAT);
				if(alarmListTemp!=null)
						alarmListTemp.remove(jsonObject_name);
				if(repat){
					// The interval is given in hours, so 24 becomes 86,400,000 ms.
					registerAwakeServiceRepeat(mContext, jsonObject_name, Alarmjs.getString(TITLE), Alarmjs.getString(CONTENT),
							Alarmjs.getInt(ALARM_FLAG), Alarmjs.getInt(TRIP_HOUR), Alarmjs.getInt(TRIP_MIN), Alarmjs.getInt(INTERVAL)*HOUR, false,Alarmjs.getInt(NOTIFY_TYPE));
				}else{
					registerAwakeService(mContext, jsonObject_name, Alarmjs.getString(TITLE), Alarmjs.getString(CONTENT),
							Alarmjs.getInt(ALARM_FLAG), Alarmjs.getInt(TRIP_HOUR), Alarmjs.getInt(TRIP_MIN), false,
							Alarmjs.getInt(NOTIFY_TYPE));
				}
				
			}
			
			
			// 本地旧列表中剩下的项已不在新列表里，取消它们
			Iterator<String> alarmListTemp_iterator = alarmListTemp.keys();
			while (alarmListTemp_iterator.hasNext()) {
				String jsonObject_name = alarmListTemp_iterator.next();
				JSONObject Alarmjs =  new JSONObject(alarmListTemp.getString(jsonObject_name));
				boolean repat = Alarmjs.getBoolean(REPEAT);
				if(repat){
					// Same call with isCancle true: the PendingIntent is rebuilt from the stale
					// entry's name and flags only so it can be cancelled.
					registerAwakeServiceRepeat(mContext, jsonObject_name, Alarmjs.getString(TITLE), Alarmjs.getString(CONTENT),
							Alarmjs.getInt(ALARM_FLAG), Alarmjs.getInt(TRIP_HOUR), Alarmjs.getInt(TRIP_MIN), Alarmjs.getLong(INTERVAL)*HOUR, true,Alarmjs.getInt(NOTIFY_TYPE));
				}else{
					registerAwakeService(mContext, jsonObject_name, Alarmjs.getString(TITLE), Alarmjs.getString(CONTENT),
							Alarmjs.getInt(ALARM_FLAG), Alarmjs.getInt(TRIP_HOUR), Alarmjs.getInt(TRIP_MIN), true,
							Alarmjs.getInt(NOTIFY_TYPE));
				}
				
			}
			// Saved only after all scheduling and cancelling succeed, and read back as the
			// previous list next time. If no seed is stored, the list is empty, so every stored
			// alarm is cancelled and "{}" is saved.
			SharedPreferences.Editor editor = mAppPreferences.edit();
			editor.putString(ALARMLIST_LOCAL, alarmList.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} 
		return true;
		
	}
	/**
	 * 
	 * @param mContext
	 * @param alarm_name  根据这个来区分是哪一个通知
	 * @param title 标题
	 * @param content 内容
	 * @param flags PendingIntent的标志
	 * @param starHour 开始的时分
	 * @param startMinute 
	 * @param isCancle 是否是取消
	 * @param notifyType 通知类型，为-1时不显示
	 */
	public static void registerAwakeService(Context mContext,String alarm_name,String title,String content,
			int flags,int starHour,int startMinute,boolean isCancle,int notifyType){
		try{
			AlarmManager am;
			am = (AlarmManager) mContext
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(mContext, AlarmReceiver.class);
			intent.putExtra(ALARM_NAME, alarm_name);
			intent.putExtra(TITLE, title);
			intent.putExtra(CONTENT, content);
			intent.putExtra(NOTIFY_TYPE, notifyType);
			// Extras take no part in PendingIntent matching, so a later call with the same name
			// finds this alarm whatever its title or content. The flags come from each entry's
			// alarm_flag.
			PendingIntent sender = PendingIntent.getBroadcast(mContext, alarm_name.hashCode(),
					intent, flags);
			// Cancelling first makes re-registering replace a pending alarm rather than add one;
			// with isCancle true this is the only effect.
			am.cancel(sender);
			if(!isCancle)
				am.set(AlarmManager.RTC_WAKEUP,
						calculateAlarm(starHour, startMinute).getTimeInMillis(), sender);
		} catch(Exception e){
			
		}
	}
	public static void registerAwakeServiceRepeat(Context mContext,String alarm_name,String title,String content,
			int flags,int starHour,int startMinute,long interval,boolean isCancle,int notifyType){
		try{
			AlarmManager am;
			am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(mContext, AlarmReceiver.class);
			intent.putExtra(ALARM_NAME, alarm_name);
			intent.putExtra(TITLE, title);
			intent.putExtra(CONTENT, content);
			intent.putExtra(NOTIFY_TYPE, notifyType);
			PendingIntent sender = PendingIntent.getBroadcast(mContext, alarm_name.hashCode(),
					intent, flags);
			am.cancel(sender);
			if(!isCancle){
				Util.logI("MyAlarm  timer ", interval+" ");
				// RTC_WAKEUP wakes the device at wall-clock time; the first fire is the next
				// hour:minute, then it repeats every interval ms.
				am.setRepeating(AlarmManager.RTC_WAKEUP, calculateAlarm(starHour, startMinute).getTimeInMillis(),interval, sender);
			}
		} catch(Exception e){
			
		}
	}
	/**
	 * 下一个到达 hour:minute 的时间，今天已过则为明天
	 * @param hour 小时
	 * @param minute 分钟
	 */
	static Calendar calculateAlarm(int hour,int minute) {
		
		// Example at 14:30: (9,0) moves to tomorrow 09:00, and (14,30) is not in the future, so it
		// is also tomorrow. (14,31) stays today at 14:31:00.000.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinute = c.get(Calendar.MINUTE);
		
		if (hour < nowHour) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}else if(hour == nowHour){
			if(minute <= nowMinute){
				c.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
	public static Long getDelayTimeSeed(Context context){
		mAppPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		// The stored value is in hours, so 3 gives 10,800,000 ms; when unset, the result is -1
		// times HOUR.
		return mAppPreferences.getLong(DELAYTIMENAME, -1)*HOUR;
	
	}
	//如果报错,那么就获取不到alarmList
	public static JSONObject getAlarList(){
		try {
			// A stored value of -1 means no seed is set, so an empty list is returned without any
			// network request.
			DelayTimeSeed = mAppPreferences.getLong(DELAYTIMENAME, -1);
			if(DelayTimeSeed==-1){
				alarmList = new JSONObject();
			}else{
			Config.ALARM_LIST_URL=mAppPreferences.getString(ALARM_LIST_URL_NAME, "");
			Util.logI("MyAlarm ", Config.ALARM_LIST_URL+"  "+DelayTimeSeed);
			String temp = HttpUtil.get(Config.ALARM_LIST_URL,"");
			// The response body is URL-decoded as UTF-8 before parsing; any network, decoding or
			// JSON exception makes the result null.
			temp = URLDecoder.decode(temp, "utf-8");
		
			alarmList = new JSONObject(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			alarmList = null;
		}
		return alarmList;
		
	}
	public static boolean isValid(JSONObject jsonobject){
		// True only for a non-null object with at least one key.
		if(jsonobject!= null && !jsonobject.equals("") && jsonobject.length()>=1){
			return true;
		}
		
		return false;
	}
	/**
	 * Runs the sync off the calling thread because it makes a blocking HTTP request.
	 */
	public static void initAlarm(final Activity activity){
		new Thread(new Runnable() {
			@Override
			public void run() {
				MyAlarm.registerAwakeService(activity);
			}
		}).start();
	}
}
