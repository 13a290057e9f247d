package com.obterex.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides error codes and the detailed corresponding descriptions for all errors returned
 * from ObterexSDK.
 * 
 */

public enum ObterexError {

	/**
	 *  No error
	 */
	ErrorNone(0, "No error"),

	/**
	 * login cannel
	 */
	LoginCannel(-1, "login cannel"),


	/**
	 *  [Obterex error]: proConfig is empty,please check config
	 */
	ProConfigEmptyError(-2, "[Obterex error]: proConfig is empty,please check config"),


	/**
	 * [Obterex error]: config file is not exist,please check config
	 */
	ConfigFileNotExistError(-4, "[Obterex error]: config file is not exist,please check config"),


	/**
	 * [Obterex error]: proConfig has wrong enviroment ,please change proConfig to right enviroment
	 */
	ProConfigWrongEnviroment(-3, "[Obterex error]: proConfig has wrong enviroment ,please change proConfig to right enviroment"),

	/**
	 * SDK install failed
	 */
	SdkNotInstall(100, "SDK install failed"),
	/**
	 * Failed to connect to config server
	 */
	FailedToConnectToConfigServer(101, "Failed to connect to config server"),
	/**
	 * Config server request data failed
	 */
	InvalidConfigRequestData(102, "Config server request data failed"),
	/**
	 * Parse config failed
	 */
	FailedToParseConfig(103, "Parse config failed"),
	/**
	 * Invalid game config
	 */
	InvalidConfigData(104, "Invalid game config"),
	/**
	 * Reflection error
	 */
	ReflectionError(105, "Reflection error"),
	/**
	 * No local configuration found
	 */
	NoLocalConfigFound(106, "No local configuration found"),

	/**
	 * Signature incorrect
	 */
	WrongSignature(1101, "Signature incorrect"),
	/**
	 * Failed to create ObteRex ID, please try again later
	 */
	FailedCreateID(1102, "Failed to create ObteRex ID, please try again later"),
	/**
	 * Incorrect game ID
	 */
	WrongGameID(1103, "Incorrect game ID"),
	/**
	 * Invalid email
	 */
	WrongEmail(1104, "Invalid email"),
	/**
	 * Incorrect password
	 */
	WrongPassword(1105, "Incorrect password"),
	/**
	 * Invalid GUID
	 */
	WrongGUID(1106, "Invalid GUID"),
	/**
	 * Email has already been used
	 */
	EmailExisted(1107, "Email has already been used"),
	/**
	 * Failed to create account
	 */
	FailedCreateAccount(1108, "Failed to create account"),
	/**
	 * This account has already been bound
	 */
	AccountBound(1109, "This account has already been bound"),
	/**
	 * Unable to find email
	 */
	EmailNotFound(1110, "Unable to find email"),
	/**
	 * Login failed
	 */
	LoginFailed(1111, "Login failed"),
	/**
	 * Password length error
	 */
	PasswordLength(1112, "Password length error"),
	/**
	 * Reset password failed
	 */
	FailedResetPassword(1113, "Reset password failed"),
	/**
	 * Reset password failed due to invalid token
	 */
	WrongResetPasswordToken(1114, "Reset password failed due to invalid token"),
	/**
	 * Reset password failed due to empty token
	 */
	EmptyResetPasswordToken(1115, "Reset password failed due to empty token"),
	/**
	 * New password is similar to old one
	 */
	PasswordNotChanged(1116, "New password is similar to old one"),
	/**
	 * Change password failed
	 */
	FailedChangePassword(1117, "Change password failed"),
	/**
	 * Account not found
	 */
	FailedAccountNotFound(1118, "Account not found"),
	/**
	 * Couldn't send password reset email to your email address
	 */
	FailedResetPasswordEmail(1119, "Couldn't send password reset email to your email address"),
	/**
	 * Invalid game settings
	 */
	FailedWrongGameSetting(1120, "Invalid game settings"),
	/**
	 * You have reset your password too many times, please try again later
	 */
	FailedResetPasswordTemp(1121, "You have reset your password too many times, please try again later"),
	/**
	 * Empty FPID
	 */
	EmptyFPID(1122, "Empty FPID"),
	/**
	 * Incorrect platform ID
	 */
	WrongPlatformId(1123, "Incorrect platform ID"),
	/**
	 * Bind with Social ID failed
	 */
	FailedToBindWithSocialID(1124, "Bind with Social ID failed"),
	/**
	 * Login limit exceeded
	 */
	ReachLoginLimit( 1125, "Login limit exceeded"),

	EmailTooLong( 1126, "Email too long"),

	FailedToUnBindWithSocialID(1124, "unBind with Social ID failed"),

	EmptySession(1127, "Session is empty"),
	SessionNotFound(1128, "Session not found"),
	SessionExpired(1129, "Session expired"),
	SessionAppMismatch(1130, "Session and current game ID mismatch"),

	BadPlatformToken( 1131, "Platform token error"),
	BadPlatformType( 1132, "Platform type error"),
	InvalidPlatformToken( 1133, "Platform token invalid"),
	PlatformIdFpidMismatch( 1134, "Platform ID and Obterex ID do not match"),
	PlatformInfoNotFound( 1135, "Platform information is not found"),

	BadMobileCountryCode( 1136, "Mobile country code is invalid"),
	BadMobileNumber( 1137, "Mobile number is invalid"),
	MobileExist( 1138, "This mobile number has been taken"),
	MobileNotFound( 1139, "This mobile number does not exist"),
	FailedGenerateConfirmCode( 1140, "Failed to generate confirmation code"),
	BadConfirmCode( 1141, "Confirmation code is invalid"),
	MobileNotConfirmed( 1142, "This mobile number has not been confirmed"),
	FailedResetPasswordMobile( 1143, "Failed to reset password for this mobile number"),
	GetSocialBindINfoError(1144, "Request social bind informations error."),

	/**
	 * Account type unknown
	 */
	UnknownAccountType(1200, "Account type unknown"),
	/**
	 * user not logged in
	 */
	UserNotLoggedIn(1201, "User not logged in"),
	/**
	 * User already logged in
	 */
	UserAlreadyLoggedIn(1202, "User already logged in"),
	/**
	 * Another login currently in progress
	 */
	LoginInProgress(1203, "Another login currently in progress"),
	/**
	 * Login parameters invalid
	 */
	WrongLoginParams(1204, "Login parameters invalid"),
	/**
	 * Login failed
	 */
	FailedLoginAccount(1205, "Login failed"),
	/**
	 * Bind account failed
	 */
	AccountBoundToOther(1206,"Bind account failed"),
	/**
	 * Connect to account server failed
	 */
	FailedToConnectToAccountServer(1207, "Connect to account server failed"),
	/**
	 * Failed to parse account response data
	 */
	FailedToParseAccountResponse(1208, "Failed to parse account response data"),


	/**
	 * WeChat: Client error
	 */
	WechatClientIssue(2000, "WeChat: Client error"),
	/**
	 * WeChat: User cancelled action
	 */
	WechatUserCancel(2001, "WeChat: User cancelled action"),
	/**
	 * WeChat: User login failed
	 */
	WechatLoginFailed(2002, "WeChat: User login failed"),
	/**
	 * WeChat: Inconsistent WeChat accounts
	 */
	WechatDiffId(2003, "WeChat: Inconsistent WeChat accounts"),
	/**
	 * WeChat: Not in White List
	 */
	WechatNotInWhiteList(2004, "WeChat: Not in White List"),
	/**
	 * WeChat: Obterex ID is already bound to another account
	 */
	WechatAccountBoundToOther(2005, "WeChat: Obterex ID is already bound to another account"),
	/**
	 * WeChat: Failed to get user data
	 */
	WechatGetUserDataFailed(2006, "WeChat: Failed to get user data"),
	/**
	 * WeChat: Undefined exception
	 */
	WechatException(2007, "WeChat: Undefined exception"),
	/**
	 * WeChat: Get friends data failed
	 */
	WechatGetFriendsDataFailed(2008, "WeChat: Get friends data failed"),
	/**
	 * WeChat: pay error
	 */
	WechatPayFailed(2009, "WeChat: pay error"),
	/**
	 *  WeChat: wechat pay cancel
	 */
	WechatCancel(20010, "WeChat: wechat pay cancel"),

	/**
	 * Facebook: User not logged in
	 */
	FacebookNotLoggedIn(2100, "Facebook: User not logged in"),
	/**
	 * Facebook: User login failed
	 */
	FacebookLoginFailed(2101, "Facebook: User login failed"),
	/**
	 * Facebook: Failed to get user data
	 */
	FacebookGetUserDataFailed(2102, "Facebook: Failed to get user data"),
	/**
	 * Facebook: Failed to send game invite
	 */
	FacebookSendRequestError(2103, "Facebook: Failed to send game invite"),
	/**
	 * Facebook: User cancelled action
	 */
	FacebookUserCanceledAction(2104, "Facebook: User cancelled action"),
	/**
	 * Facebook: User cancelled action
	 */
	FacebookException(2105, "Facebook: User cancelled action"),
	/**
	 * Facebook: ObteRex ID is already bound to another account
	 */
	FacebookAccountBoundToOther(2106, "Facebook: ObteRex ID is already bound to another account"),
	/**
	 * Facebook: Get friends data failed
	 */
	FacebookGetFriendsDataFailed(2107, "Facebook: Get friends data failed"),

	/**
	 * Facebook: Friends permission required
	 */
	FacebookNeedUserFriendsPermission(2108, "Facebook: Friends permission required"),

	/**
	 * Facebook: facebook app uninstall
	 */
	FacebookAppUnInstallError(2109, "Facebook: facebook app uninstall"),

	/**
	 * VK: User not logged in
	 */
	VkNotLoggedIn(2200, "VK: User not logged in"),
	/**
	 * VK: User login failed
	 */
	VkLoginFailed(2201, "VK: User login failed"),
	/**
	 * VK: Captcha error
	 */
	VkCaptchaError( 2202, "VK: Captcha error"),
	/**
	 * VK: Access denied
	 */
	VkAccessDenied( 2203, "VK: Access denied"),
	/**
	 * VK: Accept user token failed
	 */
	VkAcceptUserTokenFailed( 2204, "VK: Accept user token failed"),
	/**
	 * VK: Get user token failed
	 */
	VkReceiveNewTokenFailed( 2205, "VK: Get user token failed"),
	/**
	 * VK: Token renew failed
	 */	VkRenewTokenFailed( 2206, "VK: Token renew failed"),
	/**
	 * VK: Undefined exception
	 */
	VkException( 2207, "VK: Undefined exception"),
	/**
	 * VK: User cancelled action
	 */
	VkUserCanceledAction(2208, "VK: User cancelled action"),
	/**
	 * VK: Failed to get user data
	 */
	VkGetUserDataFailed(2209, "VK: Failed to get user data"),
	/**
	 * VK: ObteRex ID is already bound to another account
	 */
	VkAccountBoundToOther(2210, "VK: ObteRex ID is already bound to another account"),
	/**
	 * VK: Get friends data failed
	 */
	VkGetFriendsDataFailed(2211, "VK: Get friends data failed"),

	/**
	 * Google Plus: Get current user data failed
	 */
	GooglePlusCurrentPersonIsNull(2300, "Google Plus: Get current user data failed"),
	/**
	 * Google Plus: Get user token failed
	 */
 	GooglePlusGetAccessTokenFailed( 2301, "Google Plus: Get user token failed"),
	/**
	 * Google Plus: Connection failed
	 */
	GooglePlusConnectionFailed( 2302, "Google Plus: Connection failed"),
	/**
	 * Google Plus: Obterex ID is already bound to another account
	 */
	GooglePlusAccountBoundToOther(2303, "Google Plus: ObteRex ID is already bound to another account"),

	/**
	 * Google SignIn: Get current user data failed
	 */
	GoogleCurrentPersonIsNull(2400, "Google SignIn: Get current user data failed"),
	/**
	 * Google SignIn: Get user token failed
	 */
	GoogleGetAccessTokenFailed(2401, "Google SignIn: Get user token failed"),
	/**
	 * Google SignIn: Connection failed
	 */
	GoogleConnectionFailed( 2402, "Google SignIn: Connection failed"),
	/**
	 * Google SignIn: Obterex ID is already bound to another account
	 */
	GoogleAccountBoundToOther(2403, "Google SignIn: ObteRex ID is already bound to another account"),

	/**
	 * Connection to payment server failed
	 */
	FailedToConnectPaymentServer(3000, "Connection to payment server failed"),
	/**
	 * Payment request data invalid
	 */
	InvalidPaymentRequestData( 3001, "Payment request data invalid"),
	/**
	 * Failed to parse payment response data
	 */
	FailedToParsePaymentResponse( 3002, "Failed to parse payment response data"),
	/**
	 * Payment server response invalid
	 */
	UnsuccessfulPaymentResponsedata( 3003, "Payment server response invalid"),
	/**
	 * Payment fail ,login first
	 */
	UnsuccessfulPaymentUnLogin(3004, "Payment fail ,login first"),


	/**
	 * Non-successful get_local_pacakges response
	 */
	NonSuccessGetLocalPackagesResponse(3900, "Non-successful get_local_pacakges response"),
	/**
	 * Error parsing get_local_pacakges response
	 */
	ErrorParsingGetLocalPackagesResponse(3901, "Error parsing get_local_pacakges response"),
	/**
	 * Error sending get_local_pacakges request
	 */
	ErrorSendingGetLocalPackagesRequest(3902, "Error sending get_local_pacakges request"),
	/**
	 * Google Iab: Initialization error
	 */
	InitGoogleIabFailed( 3100, "Google Iab: Initialization error"),
	/**
	 * Google Iab: Purchase failed
	 */
	GoogleIabFailedToBuy( 3101, "Google Iab: Purchase failed"),
	/**
	 * Google Iab: Google account not configured
	 */
	GoogleAccountNotConfigured( 3102, "Google Iab: Google account not configured"),
	/**
	 * Google Iab: Unable to complete purchase
	 */
	GoogleIabFailedToConsume(3103, "Google Iab: Unable to complete purchase"),

	/**
	 * Google Iab: User canceld the purchase
	 */
	GoogleIabUserCanceled(3104, "Google Iab: User canceld the purchase"),

	/**
	 * Google Iab: The item is not available
	 */
	GoogleIabItemUnavailable(3105, "Google Iab: The item is not available"),

	/**
	 * Google Iab: The item is already owned, you could try restart the game to get the item
	 */
	GoogleIabAlreadyOwned(3106, "Google Iab: The item is already owned, you could try restart the game to get the item"),

	/**
	 * Google Iab:This currency does not support purchases
	 */
	UnsuccessfulPaymentCurrencyUnAvailable( 3107, "Google Iab:This currency does not support purchases"),

	/**
	 * Google Iab service: Connection failed
	 */
	GoogleIabConnectionFailed( 3108, "Google Iab service: Connection failed"),

	/**
	 * BI: No such BI event
	 */
	BiNoSuchEvent( 4000, "BI: No such BI event"),
	/**
	 * BI: BI event properties are not valid
	 */
	BiEventPropertiesNotValid( 4001, "BI: BI event properties are not valid"),


	NaverLoginFail(5000, "naver sdk login fail"),

	/**
	 * Naver: ObteRex ID is already bound to another account
	 */
	NaverAccountBoundToOther( 5001, "Naver: ObteRex ID is already bound to another account"),

	NaverLoginCannel(5002, "Naver: Login cannel by user"),

	/**
	 * Unspecific error
	 */
	ErrorUnspecific(9999, "Unspecific error");


	/**
	 * Enum constants are single shared instances, so a value set through setExtra stays attached
	 * to that constant for all later uses.
	 */
	private int errorCode;
	private String errorMsg;
	private String extra;

	/**
	 * ObterexError Construction method.
	 * @param errorCode
	 * @param errorMsg
	 */
	private ObterexError(int errorCode, String errorMsg) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	/**
	 * Get error code(int)
	 * @return
	 */
	public int getIntValue() {
		return errorCode;
	}

	/**
	 * Get error by integer code value.
	 * @param code
	 * @return
	 */
	public static ObterexError fromCode(int code) {

		// Codes not listed map to ErrorUnspecific. When two constants share a code, the first
		// declared wins. So 1124 always yields FailedToBindWithSocialID, never
		// FailedToUnBindWithSocialID. Declaration order matters only for such shared codes, not
		// for the -4/-3 ordering.
		ObterexError result = ErrorUnspecific;
		for (ObterexError error : ObterexError.values()) {
			if (error.getIntValue() == code) {
				result = error;
				break;
			}
		}
		return result;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	/**
	 * Get raw error message.(default English).
	 */
	public String getErrorMsg() {
		return this.errorMsg;
	}

	/**
	 * Get error local message.
	 */
	public String getLocalizedErrorMsg() {
		int msgId;
		Activity currentActivity = ContextUtils.getCurrentActivity();
		// Codes whose absolute value is below 1000 get a leading "0". For example, 105 gives
		// "fp__error_0105", 0 gives "fp__error_00", -1 gives "fp__error_0-1", and 1101 gives
		// "fp__error_1101".
		String stringName = "fp__error_" + (errorCode / 1000 == 0 ? "0" : "") + errorCode;
		msgId = ResourceUtils.getStringId(currentActivity, stringName);
		// If the resource lookup or getString fails, the untranslated message is returned instead.
		try{
			return currentActivity.getString(msgId);
		}catch(Exception e){
			e.printStackTrace();
			return this.errorMsg;
		}
	}

	/**
	 * Error object to json string.
	 */
	public String toJsonString(){
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("errorCode", this.errorCode);
			jsonObj.put("errorMsg", this.errorMsg);
			// The localized message is looked up twice, once for the check and once for the value.
			if (!TextUtils.isEmpty(this.getLocalizedErrorMsg())) {
				jsonObj.put("errorLocalizedMsg", this.getLocalizedErrorMsg());
			}
			// extra is added only after setExtra has been given a non-null value.
			if (this.extra != null) {
				jsonObj.put("extra", this.extra);
			}
			return jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// Callers receive null when JSON building fails.
			return null;
		}
	}
}
