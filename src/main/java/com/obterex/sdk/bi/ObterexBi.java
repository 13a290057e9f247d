/*
 * Collects analytics events and hands them to a BiEventQueue that initialize builds, after it may
 * ping the main log host and switch to a backup URL. One shared instance reacts to lifecycle,
 * login, payment and network callbacks. It traces session, new-user and payment events and
 * flushes, saves or restores the queue. In offline mode, rows in the local database are pruned by
 * age and then replayed in batches of up to 20 by checkAndTraceOffLine, and the rows it collects
 * in DBRemove are deleted afterwards. Each replay holds the instance lock, so the replays from
 * onUserLogin and netWorkConnection never overlap.
 */
package com.obterex.sdk.bi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.BiCustomEvent;
import com.obterex.sdk.bi.events.BiKpiNewUserEvent;
import com.obterex.sdk.bi.events.BiKpiPaymentEvent;
import com.obterex.sdk.bi.events.BiKpiSessionEndEvent;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.bi.events.BiPaymentFailCustomEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexBi extends BaseModule {
	/**
	 * Static and set from outside through setIsSessionStarted; it gates the session start in
	 * onStart and the session end in onUserLogout and onStop.
	 */
	private static boolean isSessionStarted = false;
	/**
	 * Starts as log_server_url and is replaced by the backup URL when the ping to the main host
	 * fails.
	 */
	String endpoint;
	private String googlePlayAdId;
	public static final String KEY_GOOGLE_PLAY_AD_ID = "OBTEREX_BI_GOOGLE_PLAY_AD_ID";
	private final static String LOG_TAG = ObterexBi.class.getSimpleName();

	private final static ObterexBi instance = new ObterexBi();

	public static ObterexBi getInstance() {
		return instance;
	}
	private BiEventQueue eventQueue;
	private String installSource;

	public void setInstallSource(String installSource) {
		this.installSource = installSource;
	}

	// 默认离线日志的保存期限
	private static final long CORE_DEFAULT_TIMEOUT = 2419200000L;
	/**
	 * True only when the package checked in initialize is installed; BiTestArray exists only in
	 * that case and is broadcast in onStop.
	 */
	public boolean isBiTestOpen = false;
	public JSONArray BiTestArray = null;
	/**
	 * Retention in days for Custom offline rows: 14 unless offline_timeout is set, and any value
	 * of 0 or less becomes 3 when pruning.
	 */
	private int offlineTimeOut = 14;
	/**
	 * Rows consumed by a replay, created lazily under the instance lock and deleted from the
	 * database in each replay's finally block.
	 */
	private List<BiBean> DBRemove = null;
	/**
	 * Rows per offline upload: a batch is sent when the 20th row is added.
	 */
	private final static int OFFLINE_PACKAGE_COUNT = 20;
	/**
	 * Reads the four required keys, so a missing one throws before a queue exists; the optional
	 * keys fall back to the defaults set beside them.
	 */
	@Override
	public void initialize(JSONObject config) throws Exception {
		try {
			String bi_app_tag = config.getString("bi_app_tag");
			String bi_app_key = config.getString("bi_app_key");
			String data_version = config.getString("data_version");

			endpoint = config.getString("log_server_url");
			if(config.has("offline_timeout")){
				offlineTimeOut=config.getInt("offline_timeout");
			}

			String endPointBackup = null;
			if(config.has("log_server_url_backup")){
				endPointBackup = config.getString("log_server_url_backup");
			}

			// Default threshold of 1, passed unchanged to BiEventQueue.
			int cacheThreshold = 1;
			if(config.has("cache_threshold")) {
				cacheThreshold = config.getInt("cache_threshold");
			}
			initializeGooglePlayAdId();

			if (!TextUtils.isEmpty(endPointBackup)) {
				String[] splits = endpoint.split("/");
				if(splits.length > 0){
					final String finalEndPointBackup = endPointBackup;
					final String appTag = bi_app_tag;
					final String appKey = bi_app_key;
					final String dataVersion = data_version;
					final int finalThreshold = cacheThreshold;
					SystemUtil.ping(new SystemUtil.pingCallBack() {
						@Override
						public void connect(boolean result) {
							if (!result) {
								endpoint = finalEndPointBackup;
							}
							// The queue is built inside the callback, so moduleInitialized stays
							// false until the ping answers; until then, events sent through either
							// traceEvent are dropped.
							eventQueue = new BiEventQueue(appTag, appKey, dataVersion, endpoint, finalThreshold);
							moduleInitialized = true;
							isBiTestOpen = SystemUtil.isAppInstall("com.diandian.bitestswitch");
							if(isBiTestOpen){
								BiTestArray = new JSONArray();
							}
							LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "isBiTestOpen:" + isBiTestOpen);
						}
					}, splits[2]);
				}
			} else {
				eventQueue = new BiEventQueue(bi_app_tag, bi_app_key, data_version, endpoint, cacheThreshold);
				moduleInitialized = true;
				isBiTestOpen = SystemUtil.isAppInstall("com.diandian.bitestswitch");
				if(isBiTestOpen){
					BiTestArray = new JSONArray();
				}
				LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "isBiTestOpen:" + isBiTestOpen);
			}
		} catch (Exception e) {
			// Any failure is only logged and not rethrown, so eventQueue stays null and every
			// trace call does nothing.
			e.printStackTrace();
			LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "BI Module initialize failed");
		}
	}

	public void flush() {
		if (eventQueue != null) {
			eventQueue.forceFlush();
		}
	}

	public String getInstallSource() {
		return this.installSource;
	}

	/**
	 * With no queue, for example before initialization, the event is dropped without a log.
	 */
	public void traceEvent(final BiBaseEvent event) {
		if (eventQueue != null) {
			eventQueue.add(event);
		}
	}

	public void traceRawEvent(JSONObject jsonObject){
		if (eventQueue != null) {
			String rawJson = jsonObject.toString();
			// Raw JSON is queued as a Custom entry with a count of 1.
			eventQueue.add(EventTag.Custom, rawJson, 1);
		}
	}

	private void traceOffLineEvent(EventTag eventType,List<String> list){
		if (eventQueue != null) {
			// Each row becomes one line, and the count is the row count: 20 rows make one 20-line
			// payload counted as 20.
			String rawJson = TextUtils.join("\n",list);
			LogUtil.terminal(LogUtil.LogType.d, null, "devtag" , "packageString:" + rawJson);
			eventQueue.add(eventType, rawJson, list.size());
		}
	}

	public void traceEvent(final String subEvent, final JSONObject properties) {
		if (!moduleInitialized) {
			if (RuntimeConstantsUtils.getEnvironment().equals("sandbox")) {
				ContextUtils.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ContextUtils.getCurrentActivity(),  "[Obterex error] bi module has not initialed", Toast.LENGTH_LONG).show();
					}
				});
			} else {
				LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "[Obterex error] bi module has not initialed");
			}
			return;
		}
		// properties is used only by payment and the default branch; the three KPI events ignore
		// it.
		switch (subEvent) {
		case "new_user":
			new BiKpiNewUserEvent().trace();
			break;
		case "session_start":
			new BiKpiSessionStartEvent().trace();
			break;
		case "session_end":
			new BiKpiSessionEndEvent().trace();
			break;
		case "payment":
			// payment is the only named sub-event sent with the Core tag; any unknown name goes as
			// Custom.
			new BiCustomEvent(subEvent, EventTag.Core, properties).trace();
			break;
		default:
			new BiCustomEvent(subEvent, EventTag.Custom, properties).trace();
		}
	}

	public static void setIsSessionStarted(boolean isSessionStarted) {
		LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "setIsSessionStarted:" + isSessionStarted);
		ObterexBi.isSessionStarted = isSessionStarted;
	}

	public static boolean isIsSessionStarted() {
		LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "isIsSessionStarted:" + isSessionStarted);
		return isSessionStarted;
	}

	/**
	 * Traces a new-user KPI event on every call, whether or not the module is initialized.
	 */
	@Override
	public void onNewUser(String fpid) {
		new BiKpiNewUserEvent().trace();
	}

	/**
	 * Runs only in offline mode, on a new thread, so pruning and replay stay off the caller's
	 * thread.
	 */
	@Override
	public void onUserLogin(String fpid) {
		if(ContextUtils.isOffLineMode()) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					if(offlineTimeOut <= 0){
						offlineTimeOut = 3;
					}
					// With the default 14 days, 14 × 86,400,000 gives 1,209,600,000 ms of
					// retention for Custom rows.
					long outTime = offlineTimeOut * 24*60 * 60 * 1000L;
					boolean resultCustom=ObterexDBInstance.getInstance().removeTimeOutBeans(outTime, EventTag.Custom);
					LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , resultCustom?"custom offlineTimeout clear success":"custom offlineTimeout not clear date or clear fail ");
					// Core rows use the fixed retention in CORE_DEFAULT_TIMEOUT, not
					// offline_timeout.
					boolean resultCore=ObterexDBInstance.getInstance().removeTimeOutBeans(CORE_DEFAULT_TIMEOUT, EventTag.Core);
					LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , resultCore?"core offlineTimeout clear success":"core offlineTimeout not clear date or clear fail ");

					// Unlike netWorkConnection, this replay does not require a stored created_ts
					// record.
					if(SystemUtil.isNetWorkAvailable) {
						// DBRemove is shared with checkAndTraceOffLine and with the thread started
						// from netWorkConnection. It is created as a CopyOnWriteArrayList so both
						// can use it, and each replay holds this module's lock so only one runs.
						synchronized (ObterexBi.this) {
							if (DBRemove == null) {
								DBRemove = new CopyOnWriteArrayList<>();
							}
							try{
								// Core rows are replayed before Custom rows, and both add to the
								// same DBRemove.
								List<BiBean> list = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Core);
								checkAndTraceOffLine(list, EventTag.Core);
								LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "get db data: " + "size:" + list.size() + "   eventType:" + "core");
								list.clear();
								List<BiBean> outList = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
								LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "get db data: " + "size:" + outList.size() + "   eventType:" + "custom");
								checkAndTraceOffLine(outList, EventTag.Custom);
							} finally {
								// Runs even if the replay throws, so rows already collected are
								// still deleted.
								if (DBRemove != null && DBRemove.size() > 0) {
									ObterexDBInstance.getInstance().deleteBiBeanByAllObject(DBRemove);
								}
							}
						}
					}

				}
			}
			).start();
		}
	}

	/**
	 * Rewrites and sends stored rows in batches, adding each consumed bean to DBRemove; callers
	 * must create DBRemove and hold the instance lock first.
	 */
	private void checkAndTraceOffLine(List<BiBean> list,EventTag eventType) {
		if (list == null || list.size() <= 0) {
			return;
		}
		List<String> packageList = new ArrayList<String>();
		int size = 0;
		boolean bMatch;
		String userId = null;
		long userIdCreateTs = 0;
		// Read once before the loop; every row without an fpid gets the same user_id and
		// install_ts.
		String createdUserJson = LocalStorageUtils.retrieve("created_ts", "");
		long launchTime = LocalStorageUtils.getFirstLaunchTs();
		for (BiBean bean : list) {
			try {
				JSONObject json = new JSONObject(bean.getBi_json());
				bMatch = false;
				// A row that already carries an fpid is sent unchanged.
				if (!TextUtils.isEmpty(bean.getFpid())) {
					// 不需要离线处理字段，直接记录上报
					bMatch = true;
					packageList.add(json.toString());
					DBRemove.add(bean);
				} else if (!TextUtils.isEmpty(createdUserJson)) {
					JSONObject createUser = new JSONObject(createdUserJson);
					userIdCreateTs = Long.parseLong(createUser.getString("created_ts"));
					// install_ts is the earlier of first launch and account creation: a launch at
					// 1000 and a creation at 1200 give 1000.
					userIdCreateTs = Math.min(launchTime,userIdCreateTs);
					userId = createUser.getString("fpid");
					json.put("user_id", userId);
					JSONObject propertiesJson = json.getJSONObject("properties");
					LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "userIdCreateTs:" + userIdCreateTs);
					propertiesJson.put("install_ts", userIdCreateTs);
					json.put("properties", propertiesJson);
					bMatch = true;
					packageList.add(json.toString());
					DBRemove.add(bean);
				} else {
					// 没有创建用户信息时按原样上报
					bMatch = true;
					packageList.add(json.toString());
					DBRemove.add(bean);
				}

				if (bMatch) {
					// size holds the rows already counted before this one, so the first 19 rows
					// only increment it and the 20th (size 19) triggers a send that resets it to
					// 0.
					if((size != (OFFLINE_PACKAGE_COUNT-1))) {
						size++;
						continue;
					}

					//发包
					if (SystemUtil.isNetWorkAvailable) {
						traceOffLineEvent(eventType, packageList);
						packageList.clear();
						size = 0;
						continue;
					} else {
						LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "get db data: network error");
						// Emptying DBRemove means the finally block deletes nothing collected up
						// to this point, and the remaining rows are not read.
						DBRemove.clear();
						return;
					}
				}

			} catch (JSONException e) {
				// Parsing fails before the bean is added to DBRemove, so the row is skipped and
				// stays in the database.
				e.printStackTrace();
			}
		}

		//不足OFFLINE_PACKAGE_COUNT的情况
		if(size > 0){
			// Sends the last partial batch; after a full batch size is 0, so nothing is sent
			// twice.
			if(packageList.size() > 0){
				traceOffLineEvent(eventType, packageList);
			}
		}
	}

	@Override
	public boolean isUserLoginRequired() {
		return false;
	}

	/**
	 * Ends the session only if one was marked started, then clears the flag.
	 */
	@Override
	public void onUserLogout() {
		if (isIsSessionStarted()) {
			new BiKpiSessionEndEvent().trace();
			setIsSessionStarted(false);
		}
	}

	@Override
	public void onPayment(String orderId, String item_name, String item_id,
						  JSONObject jpay, JSONObject error) {
		if (error == null) {
			try {
				String real_amount = jpay.getString("real_amount");
				String real_currency = jpay.getString("real_currency");
				String virtual_currency = jpay.getString("virtual_currency"); 
				String payment_type = jpay.getString("payment_type");
				String order_id = "";
				// orderId in jpay is optional and defaults to ""; the other fields are required.
				if (jpay.has("orderId")) {
					order_id = jpay.getString("orderId");
				}
				String sku_id = jpay.getString("type");
				new BiKpiPaymentEvent(real_amount, real_currency, orderId,
									  payment_type, orderId, item_name, sku_id, virtual_currency, "", "", order_id).trace();
			} catch (JSONException e) {
				LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "Failed to trace payment event");
				e.printStackTrace();
			}
		} else {
			// Failure path: if type or error_original is missing, the fields stay null and the
			// failure event is still traced.
			String errorType = null;
			String errorDetail = null;
			if (error != null) {
				try {
					errorType = error.getString("type");
					errorDetail = error.getString("error_original");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			new BiPaymentFailCustomEvent("", "", orderId, "", "", item_name, errorType,
					"", "", "", errorDetail).trace();
		}
	}
 
	@Override
	public void onStart() {
		Log.d(LOG_TAG,"Obterex Bi onStart");
		// Needs both a session id and the started flag; the flag itself is left unchanged.
		if (ContextUtils.getSessionId() != null && isIsSessionStarted()) {
			new BiKpiSessionStartEvent().trace();
		}
	}


	@Override
	public void onResume() {
		if( eventQueue!= null){
			// Delegates to the queue and does nothing before initialization; onPause mirrors it
			// with saveAll.
			eventQueue.restoreAll();
		}
	}

	@Override
	public void onPause() {
		if( eventQueue!= null) {
			eventQueue.saveAll();
		}
	}

	@Override
	public void onStop() {
		Log.d(LOG_TAG,"Obterex Bi onStop");
		// Broadcasts the collected test events only when the test switch is on and at least one
		// entry exists.
		if (isBiTestOpen && BiTestArray!=null && BiTestArray.length() > 0){
			Context context = ContextUtils.getCurrentActivity();
			Log.d(LOG_TAG, "send bi test broadcast");
			Intent intent=new Intent("com.diandian.bitestswitch");
			intent.addCategory("bitestswitch");
			intent.putExtra("bi_test_file_path", BiTestArray.toString());
			intent.putExtra("game_id",ContextUtils.getGameId());
			// If the label lookup fails, the broadcast is still sent without game_name.
			try {
				intent.putExtra("type",0);
				intent.putExtra("game_name",context.getPackageManager().getApplicationLabel(
						context.getPackageManager().getApplicationInfo(context.getPackageName(),
								0)));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			ContextUtils.getCurrentActivity().sendBroadcast(intent);
			LogUtil.terminal(LogUtil.LogType.d, null, "BiTestPrint", BiTestArray.toString());
		}
		// Traces the session end and flushes right away, so the event does not wait in the queue.
		if (ContextUtils.getSessionId() != null && isIsSessionStarted()) {
			new BiKpiSessionEndEvent().trace();
			flush();
		}
	}

	/**
	 * Unlike onStop, this does not check or clear the started flag; a session id alone is enough.
	 */
	@Override
	public void onDestroy() {
		if (ContextUtils.getSessionId() != null) {
			new BiKpiSessionEndEvent().trace();
		}
	}

	/**
	 * Loads the advertising ID class by reflection on a background thread and stores the ID so
	 * later runs can read it; it returns at once if the ID is already cached.
	 */
	private void initializeGooglePlayAdId() {
		LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "ObterexBi initializeGooglePlayAdId");
		if (googlePlayAdId != null)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Object adInfo = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", new Class[] {Context.class}, ContextUtils.getCurrentActivity());
					googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(adInfo, "getId", null);
					if (googlePlayAdId != null) {
						LocalStorageUtils.save(ObterexBi.KEY_GOOGLE_PLAY_AD_ID, googlePlayAdId);
					}
					LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "Google Play advertising ID: " + googlePlayAdId);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG , "Failed to retrieve Google Play advertising ID");
				}
			}
		}).start();
	}

	/**
	 * The lookup is asynchronous, so a first call usually falls back to the value stored by an
	 * earlier run, which may be null.
	 */
	public String getGooglePlayAdId() {
		LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "ObterexBi getGooglePlayAdId");
		if (googlePlayAdId == null) {
			initializeGooglePlayAdId();
		}
		if (googlePlayAdId != null)
			return googlePlayAdId;
		String adId = LocalStorageUtils.retrieve(ObterexBi.KEY_GOOGLE_PLAY_AD_ID, null);
		LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "get google play ad id from local = " + adId);
		return adId;
	}

	/**
	 * Pruning runs here on the caller's thread, unlike onUserLogin, which prunes on a new thread.
	 */
	@Override
	public void netWorkConnection(boolean show) {
		super.netWorkConnection(show);
		//离线存储日志的超数据删除
		if(ContextUtils.isOffLineMode()) {
			if(offlineTimeOut <= 0){
				offlineTimeOut = 3;
			}
			long outTime = offlineTimeOut * 24 * 60 * 60 * 1000L;
			boolean resultCustom = ObterexDBInstance.getInstance().removeTimeOutBeans(outTime, EventTag.Custom);
			LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , resultCustom ? "custom offlineTimeout clear success" : "custom offlineTimeout not clear date or clear fail ");
			// 2419200000 ms is 28 days (28 × 86,400,000), applied to Core rows whatever
			// offline_timeout says.
			boolean resultCore = ObterexDBInstance.getInstance().removeTimeOutBeans(CORE_DEFAULT_TIMEOUT, EventTag.Core);
			LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , resultCore ? "core offlineTimeout clear success" : "core offlineTimeout not clear date or clear fail ");
		}

		// offline
        String createUser = LocalStorageUtils.retrieve("created_ts", "");
		// Replay needs offline mode, a network, and a stored created_ts record, which
		// checkAndTraceOffLine uses to fill user_id and install_ts.
		if (ContextUtils.isOffLineMode() && SystemUtil.isNetWorkAvailable && !TextUtils.isEmpty(createUser)) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					// One replay at a time, so rows are not read and sent twice.
					synchronized (ObterexBi.this) {
                        if(DBRemove==null){
                            DBRemove = new CopyOnWriteArrayList<>();
                        }
						try{
                            List<BiBean> list = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Core);
                            // An empty or null result skips that tag, so the other tag can still
                            // be replayed.
                            if (list != null && list.size() > 0){
								LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "get db data: " + "size:" + list.size() + "   eventType:" + "core");
								checkAndTraceOffLine(list, EventTag.Core);
								list.clear();
							}
                            List<BiBean> outList = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
                            if (outList != null && outList.size() > 0) {
								LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG , "get db data: " + "size:" + outList.size() + "   eventType:" + "custom");
								checkAndTraceOffLine(outList, EventTag.Custom);
								outList.clear();
							}
						} finally {
							if(DBRemove!=null && DBRemove.size()>0){
								ObterexDBInstance.getInstance().deleteBiBeanByAllObject(DBRemove);
							}
						}
					}
				}
			}).start();
		}
	}
}
