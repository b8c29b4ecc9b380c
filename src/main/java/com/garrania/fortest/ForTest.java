/*
 * Holds test-mode switches, a test URL, a tag and update-prompt texts, filled for one device from
 * a JSON config string. setConfig sets them, or falls back to setDefault on empty or malformed
 * input. isTestValid and urlIsValid combine the fields so test features apply only when testing is
 * on and the device is listed.
 */
package com.garrania.fortest;

import com.hireal.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ForTest {
	/**
	 * Shared instance; its fields keep their initial values, with empty prompt texts, until
	 * setConfig or setDefault runs.
	 */
	public static ForTest forTest = new ForTest();//如果在不确定环境下可通过setConfig来控制 

	/**
	 * 是否发布开启   false 不开启 true开启
	 */
	private boolean isTest = false;
	/**
	 * 只有在TEST环境下才有用
	 * 如果在deviceId在白名单列表里，那么true 否则false
	 */
	private boolean isWhiteName= false;
	/**
	 * 标示
	 */
	private String tag = "test";
	/**
	 * 测试一些接口地址
	 */
	private String testURL = "";
	
	private String logTag = getClass().getSimpleName();
	/**
	 * apk提示
	 */
	private String downloadAPKDes = "";
	/**
	 * 这里是res提示
	 */
	private String downloadRESDes = "";
	
	public void setDefault (){
		isTest =false; 
		isWhiteName =false;
		testURL = "";
		tag = "test";
		// %s is a format placeholder for the download size.
		downloadAPKDes = "游戏有重要功能需要更新整包，大小为 %s M";
		downloadRESDes = "        游戏有更新，更新大小为 %s M。是否立即更新？取消将退出游戏。"; 
	}
	public void setConfig (String aString ,String deviceId ){
		try {
			Util.logI(logTag, aString +"  " +deviceId);//这里标记每次都写一下
			if (checkStringVaild(aString)) {
				JSONObject obj = new JSONObject(aString);
				isTest =obj.getBoolean("isTest");
				// nameList is read as one string and checked with contains, so any substring match
				// counts: deviceId "ab1" matches in "x,ab12".
				isWhiteName =obj.getString("nameList").contains(deviceId);
				testURL = obj.getString("testURL");
				tag = obj.getString("tag");
				if (obj.has("downloadAPKDes")) {
					downloadAPKDes=obj.getString("downloadAPKDes"); 
				}
				if (obj.has("downloadRESDes")) {
					downloadRESDes=obj.getString("downloadRESDes"); 
				} 
			}else { 
				setDefault ();
			}
		} catch (JSONException e) {
			setDefault ();
			e.printStackTrace();
		}
		
	}
	
	public static boolean checkStringVaild(String url){
		// True for any non-null, non-empty string, since "".endsWith(url) holds only when url is
		// empty.
		if(url != null && !"".endsWith(url)){
			return true;
		}
		return false;
	}
	
	public String getTag() {
		return tag;
	}
	
	/**
	 * Both must hold: testing is on and this device is listed.
	 */
	public boolean isTestValid(){
		if (isTest) {
			return isWhiteName;
		}
		return false;
	}
	
	public boolean isTestEnv(){
		return isTest;
	}

	public boolean urlIsValid(){
		if (isTestValid())
			return checkStringVaild(testURL);
		return false;
	}
	
	public String getURL() {
		return testURL;
	}

	public String getDownloadRES() {
		return downloadRESDes;
	}

	public void setDownloadRES(String downloadRES) {
		this.downloadRESDes = downloadRES;
	}

	public String getDownloadAPK() {
		return downloadAPKDes;
	}

	public void setDownloadAPK(String downloadAPK) {
		this.downloadAPKDes = downloadAPK;
	}
	
	
	
}
