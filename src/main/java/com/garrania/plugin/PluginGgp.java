/*
 * Connects the game's login and Google Play in-app billing to the Lua side. init first starts the
 * billing helper's setup and then shows a login fragment, showing it again until sign-in succeeds;
 * the resulting openId and token are stored through Bridge. login then calls a token service over
 * HTTP, writes the response into a Lua global and answers whichever callback is pending: a Java
 * listener, a Lua callback id, or both. purchase stores the trade JSON and callback id and
 * launches the purchase flow; a successful purchase is posted with a signature to the order-check
 * URL, and Lua is called back when the server replies "success". purchaseInfo, purchasecallback,
 * productId and mHelper are shared across these asynchronous steps, so each new purchase
 * overwrites the previous one's state.
 */
package com.garrania.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.googleplay.utils.IabHelper;
import com.googleplay.utils.IabResult;
import com.googleplay.utils.Inventory;
import com.googleplay.utils.Purchase;
import com.hireal.utils.CallLuaUtil;
import com.hireal.utils.HttpUtil;
import com.hireal.utils.Util;
import com.garrania.fortest.ForTest;
import com.garrania.support.App;
import com.garrania.support.Config;
import com.garrania.support.GameActivity;
import com.garrania.support.LoginFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginGgp extends PluginCocosAware {
	private static final String TAG = "PluginGgp";
	/**
	 * Latest raw login response; starts empty, so a callback fired before any successful login
	 * receives "".
	 */
	private String loginResult = "";
	/**
	 * Pending Java login listener; cleared after one call, so each listener is notified at most
	 * once.
	 */
	private Plugin.LoginListener preloginListener;
	/**
	 * Lua callback id for the pending login; 0 means none is pending.
	 */
	private int loginCallback;
	
	public PluginGgp(String pluginName) {
		super(pluginName);
	}

	@Override
	public void preLogin(Activity act, String deviceId, LoginListener listener) {
		// Wraps the caller's listener so the Lua global is set again before the caller is told the
		// result.
		preloginListener = new Plugin.LoginListener() {
			@Override
			public void afterLogin(String loginResult_) {
				loginResult = loginResult_;
				// 重要，设置lua全局变量
				CallLuaUtil.luaCallByName(GameActivity.instance, "_G_LOGIN_SET_RESULT", loginResult);
				listener.afterLogin(loginResult_);
			}
		};

		// The device id sent to the server is read from Bridge, not taken from the deviceId
		// argument.
		getUserInfoAndLogin();
	}
	
	private void getUserInfoAndLogin() {
		String openId = Bridge.getOpenId();
		String channel = Bridge.getSubChannel();
		String apkFrom = Bridge.getApkFrom();
        String deviceId = Bridge.getHashDeviceId();
		String tokenUrlRoot = App.getMetaStr("TOKEN_SERVICE");
		// In the test environment this overwrites the global Config.SERVER_URL, which the bind
		// check and the order check also read later.
		if (ForTest.forTest.isTestEnv()) {
			Config.SERVER_URL = ForTest.forTest.getURL();
			tokenUrlRoot = Config.SERVER_URL + "hirealServerServlvet";
		}
		// The sign is the MD5 of openId followed by a fixed salt string.
		String sign = Util.getMD5(openId + "<LOGIN_SIGN_SALT>");
		String loginURL = String.format("%s?openId=%s&sign=%s&channel=%s&apkFrom=%s&deviceId=%s&udid=%s&accessToken=%s",
				tokenUrlRoot, openId, sign, channel, apkFrom,deviceId,Bridge.getIMEI(),Bridge.getAccessToken());
		Log.d(TAG, tokenUrlRoot);
		httpAsyncGet(loginURL, new OnHttpComplete() {
			@Override
			public void onComplete(final String ret) {
		        JSONObject r = toJson(ret);
		        // Only a parsable response with feedback 1000 counts as success; a null or other
		        // response leaves loginResult unchanged, but loginCallback below still runs.
		        if (r != null && r.optInt("feedback") == 1000) {
		        	Util.logI(TAG, ret);
					loginResult = ret;
					// 重要，设置lua全局变量
					CallLuaUtil.luaCallByName(GameActivity.instance, "_G_LOGIN_SET_RESULT", loginResult);

                    // The bind check runs only when the login fragment supplied a non-empty access
                    // token.
                    if(!Bridge.getAccessToken().equals(""))
                    {
                        Bridge.addFacebookCache("isLoginByFacebook","1");
                        Bridge.addFacebookCache("isBindAccount","1");
                        String bindCheckUrl = Config.SERVER_URL + "bindAccount";
                        try {
                            JSONObject params = new JSONObject();
                            params.put("openId", openId);
                            params.put("deviceId", deviceId);
                            // getString throws if "sid" is missing; the catch below then reports
                            // "0" to Lua.
                            params.put("serverId", r.getString("sid"));
                            String bindRet = HttpUtil.post(bindCheckUrl, params.toString());
                            // Only the exact body "SUCCESS" reports the account as bound; any
                            // other body, or an exception, reports "0".
                            if (bindRet.equals("SUCCESS")) {
                                luaCallback("_G_SET_ISBINDACCOUNT", "1");
                            }else{
                                luaCallback("_G_SET_ISBINDACCOUNT", "0");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            luaCallback("_G_SET_ISBINDACCOUNT", "0");
                        }
                    }
		        }
				// Runs on success and failure alike, so every pending caller gets an answer.
				loginCallback();
			}});
	}
	
	/**
	 * Notifies the Java listener first and then the Lua callback; if both are set, both fire, each
	 * with the same loginResult.
	 */
	private void loginCallback(){
		if (preloginListener != null) {
			preloginListener.afterLogin(loginResult);
			preloginListener = null;
		}
		
		if (loginCallback != 0) {
			luaCallback(loginCallback, loginResult);
			loginCallback = 0;
		}
	}

	@Override
	public void setup(String jsonCfg) {
	}

	@Override
	public void restart() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void destroy() {
		if (GameActivity.instance.isTaskRoot()) {

		}
	}

	@Override
	public void init(final Plugin.PluginInitComplete aListener, Activity mainActivity) {
		// 先设置上下文
		applicationCtx = mainActivity.getApplicationContext();
		// Set before the login flow starts because the dialog and payCallback read these contexts.
		this.mainActivity = mainActivity;
		
		initOpenSDKLogin(aListener);
	}

	@Override
	public void newIntent(Intent intent) {
	}

	/**
	 * Each failed sign-in comes back here, so a new IabHelper is created and setup restarts on
	 * every retry.
	 */
	private void initOpenSDKLogin(final Plugin.PluginInitComplete aListener){
		initPayIhandler();
		loginSelect(aListener);
	}
	private void loginSelect(final Plugin.PluginInitComplete aListener){
		// Removes any fragment left on mainActivity before attaching a fresh one to
		// GameActivity.instance, so retries do not stack fragments.
		LoginFragment.detachFrom(mainActivity);
		LoginFragment.attachTo(GameActivity.instance, new LoginFragment.LoginCompleteListener() {
			@Override
			public void onLoginResult(LoginFragment frag, boolean isSucceed, String openId, String token) {
				// 一直到登录成功，否则返回登录页面
				if(!isSucceed){
					//继续登录
					initOpenSDKLogin(aListener);
				} else{
					//关闭登录fragment
					LoginFragment.detachFrom(GameActivity.instance);
					//设置本地openId
					Bridge.setOpenId(openId);
					// openId and token are stored before initComplete because getUserInfoAndLogin
					// reads both from Bridge.
					Bridge.setAccessToken(token);
					Bridge.setSdkInit(true);
					aListener.initComplete(true);
					Log.e(TAG, "开始进入游戏");
				}
			}
		});
	}

	/**
	 * The layout and button ids are looked up by name at runtime in the app's own package.
	 */
	private void showYKTipAlert() {
		final AlertDialog dlg = new AlertDialog.Builder(mainActivity).create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
		Window window = dlg.getWindow();
		String packageName = mainActivity.getPackageName();
		window.setContentView(mainActivity.getResources().getIdentifier("mydialog", "layout", packageName));// 更改dlg中的内容

		dlg.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				// Consuming every key, Back included, leaves the two buttons as the only way to
				// close the dialog.
				return true;// 屏蔽所有按键
			}

		});
		Button ok = window.findViewById(mainActivity.getResources().getIdentifier("btn_ok", "id", packageName));
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
				new Thread(new Runnable() {

					@Override
					public void run() {

					}
				}).start();

			}
		});
		Button cancel = window.findViewById(mainActivity.getResources().getIdentifier("btn_cancel", "id", packageName));
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}

	@Override
	public void login(Activity ctx, String deviceId, LoginListener callback) {
		preloginListener = callback;
		// Callback id 0 means only the Java listener set above is answered.
		login(deviceId, 0);
	}

	@Override
	public void login(String deviceId, int callback) {
		loginCallback = callback;
		cocosCtx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getUserInfoAndLogin();
			}});
	}

	@Override
	public void switchAccount(final String deviceId, final int callback) {
		Log.d("Tiny", "SDK switch account start");
		cocosCtx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Switching accounts repeats the whole sign-in and billing setup, then logs in
				// with the given Lua callback once sign-in succeeds.
				initOpenSDKLogin(new PluginInitComplete() {
						@Override
						public void initComplete(boolean success) {
							login(deviceId, callback);
						}
					});
			}
		});
	}

	@Override
	public void logout(int callback) {
	}

	@Override
	public void addEvent(String eventName, String data) {
	}

	@Override
	public void realNameRegister(String platformUid) { }


	@Override
	public void onLoginSuccessed(String uidResponse) {
	}

	@Override
	public void genCheckPayParam(String ext, int callback) {
	}

	@Override
	public void purchase(String tradeInfo, int callback) {
		// If tradeInfo does not parse, purchaseInfo is null and payForPuoduct's getJSONObject
		// throws, which its catch turns into a tip and a billing re-setup.
		purchaseInfo = toJson(tradeInfo);
		purchasecallback = callback;
		cocosCtx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				payForPuoduct(purchaseInfo,purchasecallback);
			}});
	}

	@Override
	public void payCallback(int retcode) {
		// 回调cocos
		try {
			// -2 means cancelled; every other code is reported to Lua as errorno 0.
			if(retcode == -2){
				Toast.makeText(applicationCtx, "支付取消", Toast.LENGTH_SHORT).show();				
				purchaseInfo.put("errorno", -2);
			} else {
				// 支付成功这里不提示
				purchaseInfo.put("errorno", 0);
			}
		} catch (JSONException e) {
		} finally {
			// In finally so Lua is called back even when put throws.
			luaCallback(purchasecallback, purchaseInfo.toString());
		}
	}

	private JSONObject purchaseInfo;
	private int purchasecallback;

	/**
	 * Request code handed to launchPurchaseFlow; the helper uses it to recognise its own result
	 * when activityResult forwards it.
	 */
	static final int RC_REQUEST = 10001;
	private IabHelper mHelper = null;

	public static final int REQUEST_CODE = 1; //在同一个应用中，只需要定义一个REQUEST语句
	/**
	 * Extra keys read from the purchase result Intent in verifyDeveloperPayload.
	 */
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * SKU of the purchase in progress; a finished purchase is consumed only when its SKU equals
	 * this value.
	 */
	private String productId = "";
	private List<String> productIds = null;
	private boolean isVerifyPayload = false;

	boolean mIsPremium = false;
	boolean mSubscribedToInfiniteGas = false;

	/**
	 * Consumes every purchase still owned when setup finishes, so those products can be bought
	 * again.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		public void onQueryInventoryFinished(IabResult result,
											 Inventory inventory) {

			if (mHelper == null)
				return;
			else if (!result.isFailure()) {
				List<Purchase> productIDs = inventory.getAllPurchases();

				// 消耗所有残留的购买
				for (int i = 0; i < productIDs.size(); i++) {
					Purchase ownPurchase = productIDs.get(i);
					if (ownPurchase != null) {
						mHelper.consumeAsync(ownPurchase,
								mConsumeFinishedListener);
					}

				}
			}

		}

	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase, Intent data) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			// On failure only a toast is shown; the Lua purchase callback is not called here.
			if (result.isFailure()) {
				showTip(GameActivity.instance, "支付失败");
				return;
			} else {
				// 向服务器后台验证交易
				verifyDeveloperPayload(purchase, data);

				// Consumption starts right away and does not wait for the verification thread
				// started above.
				if (purchase.getSku().equals(productId)) {
					// 消耗该商品
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);

				}

			}

		}

		public void onIabPurchaseFinished(IabResult result,
										  Purchase purchase) {

		}
	};

	/**
	 * Only logs; granting the product is driven by the server check in verifyDeveloperPayload.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Setup is asynchronous; the inventory query runs only after setup reports success and mHelper
	 * is still set.
	 */
	private void initPayIhandler() {
		try {
			String base64EncodedPublicKey = "";

			mHelper = new IabHelper(GameActivity.instance, base64EncodedPublicKey);

			// enable debug logging (for a production application, you should
			// set this to false).
			mHelper.enableDebugLogging(true);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			Log.d(TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");

					if (!result.isSuccess()) {
						return;
					}

					// Hooray, IAB is fully set up. Now, let's get an inventory
					// of stuff we own.
					if (mHelper == null)
						return;
					else {
						Log.d(TAG,
								"Setup successful. Querying inventory.");
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the order-check request and sends it on a worker thread; a null Intent or a JSON
	 * error ends in the outer catch with nothing sent.
	 */
	void verifyDeveloperPayload(Purchase p, Intent data) {
		String payload = p.getDeveloperPayload();

		String checkOrderUrl = Config.SERVER_URL + App.getMetaStr("CHECK_ORDER_URL");
		try {
			JSONObject params = new JSONObject();
			String packageName = p.getPackageName();
			String pid = p.getSku();
			String developerPayLoad = p.getDeveloperPayload();
			String purchaseToken = p.getToken();
			int purchaseState = p.getPurchaseState();
			params.put("packageName", packageName);
			params.put("pid", pid);
			params.put("payload", developerPayLoad);
			params.put("token", purchaseToken);
			params.put("purchase_state", purchaseState);
			long pTime = System.currentTimeMillis();

			String purcharseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSig = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

			params.put("purchaseData", purcharseData);
			params.put("dataSignature", dataSig);

			// The six values are joined with no separator in this fixed order, and the order is
			// part of the signed value.
			String sinatureData = packageName + pid + developerPayLoad
					+ purchaseToken + purcharseData + dataSig;
			params.put("signature", getEncodeValue(sinatureData, pTime));
			params.put("time", pTime);
			// A separate thread is used because HttpUtil.post waits for the response body.
			new Thread() {
				@Override
				public void run() {
					String ret = HttpUtil.post(checkOrderUrl, params.toString());
					// Any reply other than "success" ends the thread without calling Lua.
					if (ret.equals("success")) {
						try {
							// Reads purchaseInfo at reply time, so a later purchase call may
							// already have replaced it.
							JSONObject retData = purchaseInfo.getJSONObject("purchase");
							retData.put("errorno", 0);
							luaCallback(purchasecallback, retData.toString());
							//完成购买，上报购买事件
							double dollarPrice = 0;
							// Maps the "rmb" amount to the price reported as a purchase event; for
							// example 150 gives 4.99, and an unlisted amount leaves 0.
							switch (retData.getInt("rmb")) {
								case 30:
									dollarPrice = 0.99;
									break;
								case 150:
									dollarPrice = 4.99;
									break;
								case 270:
									dollarPrice = 8.99;
									break;
								case 450:
									dollarPrice = 14.99;
									break;
								case 890:
									dollarPrice = 29.99;
									break;
								case 1490:
									dollarPrice =49.99;
									break;
								case 2990:
									dollarPrice = 99.99;
									break;
							}
							Bridge.logPurchaseEvent(dollarPrice);
						} catch (Exception e) {

						}
						return;
					}
					return;
				}
			}.start();

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * info must hold a "purchase" object and a "waresid" object mapping Lua product ids to store
	 * SKUs.
	 */
	private void payForPuoduct(JSONObject info, int payCallback) {
		Log.d(TAG, "Buy gold button clicked.");
		try {
			JSONObject m_purchase = info.getJSONObject("purchase");
			JSONObject m_waresid = info.getJSONObject("waresid");
			
			//产品单价
			int price = (int)m_purchase.getDouble("rmb");
			//订单orderId
			String orderId = m_purchase.getString("orderid");
			//lua参数 pid
			String originalId = m_purchase.getString("product_id");
			
			// For example, product_id "p1" with waresid {"p1":"sku_a"} gives productId "sku_a"; a
			// missing key throws into the catch.
			productId = m_waresid.getString(originalId);
			
			// Payload
			JSONObject extraData = new JSONObject();
			extraData.put("productId", productId);
			extraData.put("price", price);
			extraData.put("orderid",orderId);
			
			String payload = extraData.toString();
			
			// Requires a set-up helper; a null mHelper throws and is handled by the catch below.
			mHelper.launchPurchaseFlow(GameActivity.instance, productId, RC_REQUEST,
					mPurchaseFinishedListener, payload);
		} catch (Exception e) {
			showTip(GameActivity.instance, "支付失败，请重试");
			// Any failure, from missing keys to a helper error, shows a tip and restarts billing
			// setup.
			initPayIhandler();
		}
	}

	@Override
	public void activityResult(int requestCode, final int resultCode, final Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);

		// Forwarded on the UI thread; results arriving while mHelper is null are dropped.
		cocosCtx.runOnUiThread(new Runnable() {
			public void run() {
				if (mHelper == null) return;

				// Pass on the activity result to the helper for handling
				mHelper.handleActivityResult(requestCode,
						resultCode, data);
			}
		});
	}

	private void showTip(Context context, String txt) {
		Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Computes md5(md5(md5(pData) + time) + key + time); for time 1000 the inner steps hash pData,
	 * then its hash plus "1000".
	 */
	private String getEncodeValue(String pData, long pTime) {
		String result = "";
		String hirealkey = "<PAYMENT_SIGN_KEY>";
		long time = pTime;
		try {
			String md5value1 = Util.getMD5(pData);
			String md5value2 = Util.getMD5(md5value1 + time);
			String md5value3 = Util
					.getMD5(md5value2 + hirealkey + time);
			result = md5value3;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns "" if any hashing step throws.
		return result;

	}

    @Override
    public void pause() {
        // pause logs after the parent's pause, resume logs before the parent's resume.
        super.pause();
        Util.logI("Test Pause","");
    }
    @Override
    public void resume() {
        Util.logI("Test Resume", "");
        super.resume();
    }
}
