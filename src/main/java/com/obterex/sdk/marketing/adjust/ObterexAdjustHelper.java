/*
 * Wraps the Adjust attribution SDK as a singleton marketing helper. initialize reads the helper
 * config, builds an AdjustConfig with an optional app secret and an attribution listener, and
 * starts Adjust through Adjust.onCreate. The listener stores the Adjust id in local storage and
 * the click label in a static field. onUserLogin and the track methods later send events using the
 * tokens that initialize stored. Lifecycle and network callbacks are passed straight on to Adjust.
 */
package com.obterex.sdk.marketing.adjust;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.marketing.BaseMarketingHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import static com.obterex.sdk.utils.LogUtil.LogType.d;

public class ObterexAdjustHelper extends BaseMarketingHelper {
    private static final String LOG_TAG = ObterexAdjustHelper.class.getSimpleName();
    /**
     * Eager singleton, so every caller of getInstance shares the tokens and flags that initialize
     * sets.
     */
    private final static ObterexAdjustHelper instance = new ObterexAdjustHelper();
    private String appToken;
    private String firstLaunchEventToken;
    private String newUserEventToken;
    /**
     * Stays false unless the config has "enable_resend_event"; when true, onUserLogin sends the
     * first-launch event on every login.
     */
    private boolean isResendEventEnabled;
    private static final String KEY_ADJUST_ID = "FP_MARKETING_ADJUST_ID";
    /**
     * Static and written only by the attribution listener, which keeps the last non-null label;
     * onUserLogin reads it, and it is null until an attribution carrying a click label arrives.
     */
    private static String adjustClickLabel;

    public static ObterexAdjustHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        LogUtil.terminal(d, null, LOG_TAG, "adjust helper init with config data");
        // getString throws when "app_token" or "first_launch_event_token" is missing, so
        // initialize fails before Adjust starts and helperInitialized stays false.
        appToken = helperConfig.getString("app_token");
        firstLaunchEventToken = helperConfig.getString("first_launch_event_token");
        if (helperConfig.has("new_user_event_token")) {
            newUserEventToken = helperConfig.getString("new_user_event_token");
        }

        if (helperConfig.has("enable_resend_event")) {
            isResendEventEnabled = helperConfig.getBoolean("enable_resend_event");
        }

        // Zeros mean no signature block was given; the secretId > 0 check below then skips
        // setAppSecret.
        long secretId = 0;
        long info1 = 0;
        long info2 = 0;
        long info3 = 0;
        long info4 = 0;
        if (helperConfig.has("signature")) {
            JSONObject signature = helperConfig.getJSONObject("signature");
            secretId = signature.getLong("secretId");
            info1 = signature.getLong("info1");
            info2 = signature.getLong("info2");
            info3 = signature.getLong("info3");
            info4 = signature.getLong("info4");
        }

        // Logs only whether a secret is set, never its values.
        LogUtil.terminal(d, null, LOG_TAG, "adjust signature configured:" + (secretId > 0));

        String environment = RuntimeConstantsUtils.getEnvironment();
        // The current activity serves as the context, so it must be available when initialize
        // runs.
        AdjustConfig config = new AdjustConfig(ContextUtils.getCurrentActivity(), appToken, environment);
        config.setLogLevel(LogLevel.VERBOSE);
        config.setEventBufferingEnabled(false);

        if (secretId > 0) {
            config.setAppSecret(secretId, info1, info2, info3, info4);
        }

        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                LogUtil.terminal(d, null, LOG_TAG, "adjustAttribution.trackerToken = " + adjustAttribution.trackerToken);
                LogUtil.terminal(d, null, LOG_TAG, "adjustAttribution.trackerName = " + adjustAttribution.trackerName);
                LogUtil.terminal(d, null, LOG_TAG, "adjustAttribution.clickLabel = " + adjustAttribution.clickLabel);
                // Saved so getAdjustId can still return an id when Adjust.getAdid gives null.
                if (adjustAttribution.adid != null) {
                    LocalStorageUtils.save(KEY_ADJUST_ID, adjustAttribution.adid);
                }

                if (adjustAttribution.clickLabel != null) {
                    adjustClickLabel = adjustAttribution.clickLabel;
                    // The listener is told here only if a user uid already exists; otherwise
                    // onUserLogin delivers the cached label later with the login fpid.
                    if (ContextUtils.getCurrentUser().getUid() != null && ObterexSdk.marketingListener != null) {
                        ObterexSdk.marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, ContextUtils.getCurrentUser().getUid());
                    }
                }
            }
        });
        Adjust.onCreate(config);
        // Starts offline only when offline mode is on and no network is available at this moment;
        // netWorkConnection changes it later.
        if (ContextUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable) {
            Adjust.setOfflineMode(true);
        }
        // Reached only if nothing above threw, so a failed initialize leaves the old config and
        // flag unchanged.
        this.helperConfig = helperConfig;
        helperInitialized = true;
    }

    public void setPushToken(String pushToken) {
        // Null or empty tokens are ignored rather than passed to Adjust.
        if (!TextUtils.isEmpty(pushToken)) {
            Adjust.setPushToken(pushToken, ContextUtils.getCurrentActivity());
        }
    }


    /**
     * Uses Adjust's live id first and falls back to the stored one; returns null when neither
     * exists.
     */
    public String getAdjustId(){
        String adid = Adjust.getAdid();
        if(adid == null){
            adid = LocalStorageUtils.retrieve(KEY_ADJUST_ID, null);
        }
        return adid;
    }

    public void adjustTrackEvent(String eventToken) {
        try {
            JSONObject json = new JSONObject();
            json.put("eventToken", eventToken);
            LogUtil.LogToFile(json.toString(), "adjustTrackEvent", ObterexAdjustHelper.LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike the two-argument overload, this one also writes the token to the log file before
        // tracking.
        LogUtil.terminal(d, null, LOG_TAG, "adjust helper trace event token = " + eventToken);
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        Adjust.trackEvent(adjustEvent);
    }

    @Override
    public void onPause() {
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }

    @Override
    public void onUserLogin(String fpid) {
        LogUtil.terminal(d, null, LOG_TAG, "Adjust helper onUserLogin.");
        // Example: a stored flag of false sends the event; true with resend off skips it; resend
        // on sends it on every login. The flag is saved after tracking and lasts across launches.
        if (!LocalStorageUtils.retrieveBoolean("ADJUST_FIRST_OPEN_SEND", false) || isResendEventEnabled) {
            AdjustEvent event = new AdjustEvent(firstLaunchEventToken);
            event.addCallbackParameter("fpid", fpid);
            Adjust.trackEvent(event);
            LocalStorageUtils.save("ADJUST_FIRST_OPEN_SEND", true);
        }

        // The label can reach the listener both here and from the attribution callback, so it may
        // be delivered more than once.
        if (fpid!=null&&adjustClickLabel!=null) {
            LogUtil.terminal(d, null, LOG_TAG, "Adjust helper onReceiveMarketingMessage.");
            if (ObterexSdk.marketingListener != null) {
                ObterexSdk.marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, fpid);
            }
        }
    }

    @Override
    public void onNewUser(String fpid) {
        // The new-user event is optional; when no token was configured nothing is sent.
        if (TextUtils.isEmpty(newUserEventToken)) {
            return;
        }

        AdjustEvent event = new AdjustEvent(newUserEventToken);
        // Unlike onUserLogin, an empty fpid is not attached as a callback parameter.
        if (!TextUtils.isEmpty(fpid)) {
            event.addCallbackParameter("fpid", fpid);
        }
        Adjust.trackEvent(event);
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        LogUtil.terminal(d, null, LOG_TAG, "Adjust send install referrer");
        // Hands the install referrer intent to Adjust's own receiver.
        new AdjustReferrerReceiver().onReceive(context, intent);
    }

    public void adjustTrackEvent(String eventToken,HashMap<String, String> map){
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        // A null or empty map still tracks the event, just with no callback parameters.
        if(map!=null&&map.size()>0){
            Set<String> rec = map.keySet();
            Iterator<String> it = rec.iterator();
            while(it.hasNext()){
                String key = it.next();
                String value = map.get(key);
                adjustEvent.addCallbackParameter(key,value);
            }
        }
        Adjust.trackEvent(adjustEvent);

    }

    @Override
    public void netWorkConnection(boolean mNetWorkState){
        // Has an effect only in offline mode: losing the network sets Adjust offline and regaining
        // it sets it back online.
        if(ContextUtils.isOffLineMode()){
            Adjust.setOfflineMode(!mNetWorkState);
        }
        LogUtil.terminal(d, null, "network_change", "onNetWorkConnect-adjust");
    }
}
