/*
 * Keeps one process-wide login session, restored from local storage when the class loads, and
 * moves it between three states: Closed, Opened (started but not logged in) and Active (logged
 * in). open() checks a cached session's expiry and, if enabled, confirms it with a check_session
 * request. authenticate() logs in or binds another account, unbind() detaches an email or social
 * account, and logout() and close() drop the credentials. Each path reports back through
 * ObterexAccount callbacks, and save() writes the object to storage only while it is Active.
 * Callers must run open() first, because authenticate() and unbind() return early on a Closed
 * session.
 */
package com.obterex.sdk.account;

import android.os.Bundle;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an authentication session used by ObteRex systems.
 * 
 */
public class ObterexSession implements Serializable {
	
	/**
	 * Private enum to define the state of the session.
	 */
	private static enum State {
		/**
		 * Closed means open() has not run or close() was called; Opened means open() ran but there
		 * is no usable login; Active means the fields hold a usable login.
		 */
		Closed, Opened, Active
	}
	
	private static final long serialVersionUID = 7421096634182621219L;
	private static final String LOG_TAG = ObterexSession.class.getSimpleName();
	private static final String KEY_SESSION = "session";
	private static final String KEY_IS_NEW_USER = "is_new";
	private static final String KEY_UID_CREATE_TS = "created_ts";
	/**
	 * The shared singleton; the request callbacks below write to it through instance, which is the
	 * same object as this whenever the method was reached through getInstance().
	 */
	private static ObterexSession instance;
	private String fpid, sessionKey, email, snsPlatform, snsId, snsName, snsAccessToken;
	/**
	 * expireOn is a Unix time in seconds, which open() multiplies by 1000 for Calendar;
	 * firstLoginMillis is only read by getFirstLoginMillis().
	 */
	private long expireOn, firstLoginMillis;
	private ObterexAccountType accountType;
	/**
	 * Set only when the object was read back from storage. open() reuses stored credentials only
	 * when this is true, and clear() resets it, so a later open() after logout will not revalidate
	 * old data.
	 */
	private boolean isFromCache = false;
	private State state = State.Closed; 
	
	/*******************************
	 * Data Access
	 *******************************/
	
	static {
		// Restores what save() wrote, so a restored object has held an Active login. Its state is
		// forced back to Closed, so open() must validate it again before it counts as logged in.
		instance = (ObterexSession) LocalStorageUtils.readObject(KEY_SESSION);
		if (instance == null) {
			instance = new ObterexSession();
		} else {
			instance.isFromCache = true;
			instance.state = State.Closed;
		}
	}
	
	private ObterexSession() {
		
	}
	
	/**
	 * Static method to get the ObterexSession instance.
	 * 
	 * @return		The ObterexSession singleton.
	 */
	public static ObterexSession getInstance() {
		return instance;
	}
	
	/**
	 * Writes ObterexSession singleton to the local storage.
	 */
	protected void save() {
		// Only an Active session is persisted, so a restart never restores an Opened or Closed
		// session.
		if (isActive()) {
			LocalStorageUtils.writeObject(KEY_SESSION, this);	
		}
	}
	
	/**
	 * Removes ObterexSession data from the local storage.
	 */
	protected void clear() {
		// Leaves state untouched; each caller sets state itself before or after clearing.
		LocalStorageUtils.wipe(KEY_SESSION);
		fpid = null;
		sessionKey = null;
		expireOn = 0;
		email = null;
		accountType = null;
		snsPlatform = null;
		snsId = null;
		snsName = null;
		snsAccessToken = null;
		isFromCache = false;
	}
	
	/**
	 * Removes any session data and close the session.
	 */
	public void close() {
		// Unlike deactive(), this returns to Closed, so open() must run again before
		// authenticate() or unbind() will do anything.
		state = State.Closed;
		clear();
	}
	
	/**
	 * Calls the sign out function of current account.
	 */
	public void logout() {
		// deactive() leaves the session Opened, so the user can authenticate again without another
		// open().
		deactive();
		ObterexAccount.getInstance().onLogout();
	}
	
	/**
	 * Signs out the current user.
	 */
	public void deactive() {
		// accountType must be non-null here. For social accounts the provider is signed out as
		// well, via ObterexSdk.callApi with the social type in a Bundle.
		if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
			Bundle args = new Bundle();
			args.putString("social_type", accountType.getSocialType());
			ObterexSdk.callApi("Social.logout", new Class[]{ Bundle.class }, args);
		}
		state = State.Opened;
		clear();
	}
	
	/**
	 * Opens a ObteRex session based on local session data.
	 */
	public void open() {
		// A repeat call on an opened session only reports whether it is Active, with no network
		// request.
		if (isOpened()) {
			ObterexAccount.getInstance().onOpenSession(isActive());
			return;
		}
		// Cached credentials are tried only when fpid, session key and a positive expiry are all
		// present; otherwise the session becomes Opened without a login.
		if (isFromCache && fpid != null && sessionKey != null && expireOn > 0) {
			Calendar now = Calendar.getInstance();
			Calendar sessionExpiration = Calendar.getInstance();
			// Seconds to milliseconds, e.g. expireOn 2000 becomes 2000000 ms before comparison
			// with the current time.
			sessionExpiration.setTimeInMillis(expireOn * 1000);
			if (sessionExpiration.after(now)) {
				if (ObterexAccount.getInstance().isEnableCheckSession()) {
					Map<String, String> params = new HashMap<>();
					params.put("method", "check_session");
					params.put("session_key", sessionKey);
					RequestHelper.request(params, true, new RequestHelper.OnRequestListener() {
						
						@Override
						public void onSuccess(JSONObject data) {
							try {
								// The server must return the same fpid as the cache; a missing or
								// different fpid wipes the credentials and reports no login.
								if (data.has("fpid") && fpid.equals(data.getString("fpid"))) {
									// expire_in is relative seconds, e.g. now 1000 s plus
									// expire_in 3600 gives expireOn 4600.
									expireOn = System.currentTimeMillis() / 1000L + data.getLong("expire_in");
									if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
										Bundle args = new Bundle();
										args.putString("social_type", accountType.getSocialType());
										// A social login also needs the provider to still report
										// the user as logged in.
										if ((Boolean) ObterexSdk.callApi("Social.isUserLoggedIn", new Class[]{ Bundle.class }, args)) {
											state = State.Active;
											save();
											ObterexAccount.getInstance().onOpenSession(true);
										} else {
											// The provider is logged out: state becomes Opened but
											// the cached credentials are kept; with switching
											// enabled, needSocialReLogin() is called instead of
											// onOpenSession(false).
											if (ObterexAccount.getInstance().isEnableSwitchToBoundAccount()) {
												state = State.Opened;
												ObterexAccount.getInstance().needSocialReLogin();
											} else {
												state = State.Opened;
												LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Social session expired");
												ObterexAccount.getInstance().onOpenSession(false);
											}
										}
									} else {
										state = State.Active;
										save();
										ObterexAccount.getInstance().onOpenSession(true);
									}
								} else {
									state = State.Opened;
									clear();
									ObterexAccount.getInstance().onOpenSession(false);
								}
							} catch (JSONException e) {
								// A malformed response is handled like an fpid mismatch:
								// credentials wiped, no login.
								e.printStackTrace();
								state = State.Opened;
								clear();
								ObterexAccount.getInstance().onOpenSession(false);
							}
						}
						
						@Override
						public void onError(ObterexError error) {
							// Credentials are kept but not Active. Because state is now Opened, a
							// later open() returns at its first check, so validation is not
							// retried until close() resets the state to Closed.
							state = State.Opened;
							ObterexAccount.getInstance().onOpenSession(false);
						}
					});
				} else {
					// With server checks disabled, an unexpired cached session becomes Active at
					// once, without calling save().
					state = State.Active;
					ObterexAccount.getInstance().onOpenSession(true);
				}
			} else {
				state = State.Opened;
				ObterexAccount.getInstance().onOpenSession(false);
			}
		} else {
			state = State.Opened;
			ObterexAccount.getInstance().onOpenSession(false);
		}
	}
	
	/**
	 * Unbinds an account from the current user.
	 * 
	 * @param unbindAccountType	The account type to unbind.
	 * @param params		The params of this method.
	 */
	public void unbind(final ObterexAccountType unbindAccountType, Map<String, String> params) {
		// Unlike authenticate(), a Closed session here does report an error, UserNotLoggedIn.
		if (!isOpened()) {
			LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "In authenticate(): session not opened.");
			ObterexAccount.getInstance().onUnbindAccountError(ObterexError.UserNotLoggedIn);
			return;
		}
		RequestHelper.request(params, new RequestHelper.OnRequestListener() {
			
			@Override
			public void onSuccess(JSONObject data) {
				try {
					// Unbinding email turns an Email-group account into Express and clears the
					// email. Unbinding social signs out the provider, clears the SNS fields and
					// falls back to Email if an email is still known, otherwise to Express.
					if (unbindAccountType.getGroup().equals(ObterexAccountType.Group.Email)) {
						if (instance.getAccountType().getGroup().equals(ObterexAccountType.Group.Email)) {
							instance.setAccountType(ObterexAccountType.Express);
						}
						instance.email = null;
					} else if (unbindAccountType.getGroup().equals(ObterexAccountType.Group.Social)) {
						Bundle args = new Bundle();
						args.putString("social_type", unbindAccountType.getSocialType());
						ObterexSdk.callApi("Social.logout", new Class[]{ Bundle.class }, args);
						instance.snsAccessToken = null;
						instance.snsId = null;
						instance.snsName = null;
						instance.snsPlatform = null;
						if (instance.getEmail() != null) {
							instance.setAccountType(ObterexAccountType.Email);
						} else {
							instance.setAccountType(ObterexAccountType.Express);
						}
					}
					// The server issues a new fpid and session key that replace the old ones;
					// session_expire_in is relative seconds, added to the current time in seconds.
					instance.fpid = data.getString("fpid");
					instance.sessionKey = data.getString("session_key");
					instance.expireOn = System.currentTimeMillis() / 1000L + data.getLong("session_expire_in");
					instance.state = State.Active;
					save();
					ObterexAccount.getInstance().onUnbindAccountSuccess(instance);
				} catch (JSONException e) {
					e.printStackTrace();
					ObterexAccount.getInstance().onUnbindAccountError(ObterexError.FailedToParseAccountResponse);
				}
			}
			
			@Override
			public void onError(ObterexError error) {
				ObterexAccount.getInstance().onUnbindAccountError(error);
			}
		});
	}
	
	/**
	 * Attempts to authenticate the current user.
	 * 
	 * @param accountType	The account type used for authentication.
	 * @param params	The prams for authentication.
	 */
	public void authenticate(final ObterexAccountType accountType, Map<String, String> params) {
		if (!isOpened()) {
			LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "In authenticate(): session not opened.");
			return;
		}
		// Captured before the request so the callback decides between login and bind by the state
		// at call time, not at response time.
		final boolean oldStateIsActive = isActive();
		final String oldFpid = fpid;
		RequestHelper.request(params, new RequestHelper.OnRequestListener() {
			@Override
			public void onSuccess(JSONObject data) {
				try {
					// While already logged in (a bind), a response fpid that differs from the
					// current one means the credential belongs to another user; the session is
					// left unchanged and a bind error is reported.
					if (oldStateIsActive && data.has("fpid") && ! oldFpid.equals(data.getString("fpid"))) {

						// The account is already bound to another FPID
						if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
							Bundle args = new Bundle();
							args.putString("social_type", accountType.getSocialType());
							ObterexSdk.callApi("Social.logout", new Class[]{ Bundle.class }, args);
						}
						String err_msg = null;
						// The platform_id, if sent, is attached to the error as its extra value.
						if (params.containsKey("platform_id")) {
							err_msg = params.get("platform_id");
						}
						ObterexError error;
						// Facebook, Naver, VK and Google get their own error; every other type
						// gets the generic AccountBoundToOther.
						switch (accountType) {
							case Facebook:
								error = ObterexError.FacebookAccountBoundToOther;
								break;
							case Naver:
								error = ObterexError.NaverAccountBoundToOther;
								break;
							case VK:
								error = ObterexError.VkAccountBoundToOther;
								break;
							case Google:
								error = ObterexError.GoogleAccountBoundToOther;
								break;
							default:
								error = ObterexError.AccountBoundToOther;
						}
						error.setExtra(err_msg);
						ObterexAccount.getInstance().onBindAccountError(error);
						return;
					}
					// Wipes storage and all account fields first, so the session afterwards
					// describes only the account just used plus what the response adds.
					clear();
					instance.accountType = accountType;
					String bindType = null;
					// Social fields come from the request params, Email from the email param. An
					// Express login is upgraded to Email when the response carries a non-null
					// email.
					if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
						snsPlatform = accountType.name();
						snsId = params.get("platform_id");
						snsName = params.get("platform_name");
						snsAccessToken = params.get("access_token");
						email = params.get("platform_email");
						bindType = params.get("social_type");
					} else if (accountType.getGroup().equals(ObterexAccountType.Group.Email)) {
						email = params.get("email");
						bindType = "email";
					} else if (accountType.getGroup().equals(ObterexAccountType.Group.Express)) {
						if (data.has("email") && !data.isNull("email")) {
							instance.accountType = ObterexAccountType.Email;
							email = data.getString("email");
							bindType = "email";
						}
					}
					// Same expiry rule as unbind(): current seconds plus session_expire_in.
					instance.fpid = data.getString("fpid");
					instance.sessionKey = data.getString("session_key");
					instance.expireOn = System.currentTimeMillis() / 1000L + data.getLong("session_expire_in");
					instance.state = State.Active;
					save();
					
					// created_ts is Unix seconds as a string and "0" is skipped; e.g. "1500" is
					// stored as 1500000 ms together with the fpid under the created_ts key.
					if (data.has("created_ts") && !"0".equals(data.getString("created_ts"))) {
						ContextUtils.getCurrentUser().update(bindType, snsId, email, data.getString(KEY_UID_CREATE_TS));
						// 检查并保存create_ts
						JSONObject recordItem = new JSONObject();
						recordItem.put("fpid", instance.fpid);
						recordItem.put(
								"created_ts",
								Long.parseLong(data.getString(KEY_UID_CREATE_TS), 10) * 1000L);
						LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "created_ts:"+recordItem.toString());
						LocalStorageUtils.save(KEY_UID_CREATE_TS, recordItem.toString());
					}

					// 设置账号信息，并通知sdk账号已经登陆
					String fpid = data.getString("fpid");

					// The is_new flag is optional; when absent the user is logged as not new.
					if (data.has(KEY_IS_NEW_USER) && data.getBoolean(KEY_IS_NEW_USER)) {
						LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("new_user fpid:%s", fpid));
						ObterexSdk.logNewUser(fpid);
					} else {
						LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("not new_user fpid:%s", fpid));
					}
					
					// A session that was not Active before is reported as a login, an Active one
					// as a bind.
					if (! oldStateIsActive) {
						LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("login success fpid:%s", instance.fpid));
						ObterexAccount.getInstance().onLoginSuccess(instance);
					} else {
						ObterexAccount.getInstance().onBindAccountSuccess(instance);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Parse failures go to the same login or bind channel that success would have
					// used.
					if (! oldStateIsActive) {
						ObterexAccount.getInstance().onLoginError(ObterexError.FailedToParseAccountResponse);
					} else {
						ObterexAccount.getInstance().onBindAccountError(ObterexError.FailedToParseAccountResponse);
					}
				}
			}
			@Override
			public void onError(ObterexError error) {
				// Request errors are routed by oldStateIsActive as well, and the session is not
				// changed.
				LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("login error:%s", error.toJsonString()));
				if (! oldStateIsActive) {
					ObterexAccount.getInstance().onLoginError(error);
				} else {
					ObterexAccount.getInstance().onBindAccountError(error);
				}
			}
		});
	}
	
	/*******************************
	 * Getters/Setters
	 *******************************/
	public boolean isActive() {
		// Active is the only state that counts as logged in.
		return state.equals(State.Active);
	}
	
	public boolean isOpened() {
		// True for both Opened and Active.
		return !state.equals(State.Closed);
	}
	
	/**
	 * The FPID of current session.
	 * 
	 * @return	The FPID.
	 */
	public String getFpid() {
		return fpid;
	}
	
	/**
	 * The session key of current session.
	 * 
	 * @return	The session key.
	 */
	public String getSessionKey() {
		return sessionKey;
	}
	
	/**
	 * The type of current account.
	 * 
	 * @return	The type of the current account. 
	 */
	public ObterexAccountType getAccountType() {
		return accountType;
	}
	
	/**
	 * The email of current session.
	 * 
	 * @return	The email of current account.
	 */
	public String getEmail() {
		return email;
	}
	
	/**
	 * The SNS platform of current session.
	 * 
	 * @return	The SNS platform of current session.
	 */
	public String getSnsPlatform() {
		return snsPlatform;
	}
	
	/**
	 * The Social account ID of current session.
	 * 
	 * @return	The Social account ID of current session. 
	 */
	public String getSnsId() {
		return snsId;
	}
	
	/**
	 * The Social account name of current session.
	 * 
	 * @return	The Social account name of current session.
	 */
	public String getSnsName() {
		return snsName;
	}
	
	/**
	 * The Social account's third-party access token of current session.
	 * 
	 * @return	The Social account's third-party access token of current session.
	 */
	public String getSnsAccessToken() {
		return snsAccessToken;
	}
	
	/**
	 * The first login time of current user.
	 * This is a Unix Timestamp (in Milliseconds).
	 * 
	 * @return	The first login time of current user in Milliseconds.
	 */
	public long getFirstLoginMillis() {
		return firstLoginMillis;
	}
	
	/**
	 * Used by unbind() to downgrade the account type after a detach.
	 */
	protected void setAccountType(ObterexAccountType accountType) {
		this.accountType = accountType;
	}
	
	/**
	 * 设置SnsAccessToken
	 * @param snsAccessToken
	 */
	public void setSnsAccessToken(String snsAccessToken){
		this.snsAccessToken = snsAccessToken;
	}

	/**
	 * 设置SnsId
	 * @param snsId
	 */
	public void setSnsId(String snsId) {
		this.snsId = snsId;
	}

	/**
	 * 设置SnsName
	 * @param snsName
	 */
	public void setSnsName(String snsName) {
		this.snsName = snsName;
	}

	/**
	 * 设置SnsPlatform
	 * @param snsPlatform
	 */
	public void setSnsPlatform(String snsPlatform) {
		this.snsPlatform = snsPlatform;
	}
	
	@Override
	public String toString() {
		// expireOn is printed in seconds.
		return String.format("{fpid=%s, session_key=%s, expires=%d}", fpid, sessionKey, expireOn);
	}
	
	public String toJsonString() {
		// The access token, first login time and state are not included; accountType must be
		// non-null, and null is returned if the JSON cannot be built.
		JSONObject json = new JSONObject();
		try {
			json.put("fpid", fpid);
			json.put("session_key", sessionKey);
			json.put("email", email);
			json.put("expire_on", expireOn);
			json.put("account_type", accountType.name());
			json.put("sns_platform", snsPlatform);
			json.put("sns_id", snsId);
			json.put("sns_name", snsName);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
