/*
 * Runs in-app purchases through the Play Billing library from one shared helper instance.
 * initialize reads the payment server settings and product ids. startHelper checks the network and
 * Play services, connects the BillingClient with retries, queries SKU details and hands them to
 * the delegate, then re-submits any purchases still owned. buy stores the game's payload for the
 * SKU in a local table and launches the billing flow. The result arrives in onPurchasesUpdated,
 * which ties the purchase token to that payload and posts the purchase to the payment server with
 * Volley; the purchase is consumed and success reported only after the server answers status 1.
 */
package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a delegate class which handles Google IAB payment
 * <p>
 */
public class ObterexGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {

    private static final String LOG_TAG = ObterexGoogleiabHelper.class.getSimpleName();

    /**
     * Created eagerly, so every caller of getInstance shares the fields below, including the
     * connection state and the retry counters.
     */
    private final static ObterexGoogleiabHelper instance = new ObterexGoogleiabHelper();
    /**
     * Maximum number of reconnects after a failed setup or a disconnect; with 3, a client can try
     * to connect up to four times before onInitializeError is reported.
     */
    private static final int GOOGLE_CONNECTED_COUNT = 3;
    /**
     * Counts reconnect attempts made by connectedGoogleService; it is reset to 0 only when the
     * limit is reached and the error is reported.
     */
    private int tryGoogleConnectedCount = 0;
    /**
     * Number of posts of one purchase to the payment server before FailedToConnectPaymentServer is
     * reported; see sendRequest for the trace.
     */
    private static final int RESEND_TIME = 3;

    public static ObterexGoogleiabHelper getInstance() {
        return instance;
    }

    /**
     * Stays null when the config has no non-empty currency_white_list, and then the currency check
     * in requestSKUDetails is skipped.
     */
    ArrayList<String> currencyWhiteList = null;
    /**
     * Taken from ObterexPayment in startHelper if it was not set before; most paths call it
     * without a null check.
     */
    private ObterexPayment.Delegate delegate;

    /**
     * Both values are read by initialize from the payment config; paymentServerUrl may be swapped
     * for the backup URL after a failed ping.
     */
    private String paymentAppId;
    private String paymentServerUrl;
    /**
     * Server id from the last three-argument buy call, sent as appservid; the two-argument buy
     * passes null here, and then the parameter is left out.
     */
    private String requestServerId;
    /**
     * When true, each consumed purchase is also reported through the Facebook helper loaded by
     * reflection in consumePurchase.
     */
    private boolean isFacebookPurchase = false;
    /**
     * Details by SKU id, filled when the SKU query succeeds; buy looks up the SkuDetails here, so
     * a purchase needs a completed query first.
     */
    private HashMap<String, SkuDetails> skuDetails;
    /**
     * Products from the payment config; used only when the game passes no product list, or an
     * empty one, to startHelper.
     */
    private List<String> mProductIds;
    private List<String> mProductIdsFromGame;
    /**
     * Provides purchase notification APIs for the ones purchased listener.
     */
    private static BillingClient billingClient;


    /**
     * This is set true if the helper is ready to make purchases
     */
    private boolean helperStarted;

    /**
     * This is the resend times of the same purchase (hash code)
     */
    HashMap<Purchase, Integer> resendCounter = new HashMap<>();

    /**
     * Cleared to false when the first queried SKU's currency is not in the white list; buy then
     * refuses all purchases. Nothing in this class sets it back.
     */
    private boolean isCurrencyAllowed = true;

    /**
     * Purchases returned by the billing flow, keyed by purchase token; an entry is removed once
     * its consume succeeds.
     */
    private HashMap<String, Purchase> purchasingList;

    /**
     * Payload from the most recent buy call. sendRequest uses it as the default when no stored row
     * gives a payload for the purchase.
     */
    private static String throughCargo;

    /**
     * getString and getJSONArray throw JSONException when payment_app_id, payment_server_url or
     * products is missing, so initialize fails before helperInitialized is set.
     */
    @Override
    public synchronized void initialize(JSONObject paymentResult) throws Exception {
        /**
         * get app_id
         */
        paymentAppId = paymentResult.getString("payment_app_id");
        /**
         * get payment_server_url
         */
        paymentServerUrl = paymentResult.getString("payment_server_url");
        /**
         * get currency_white_list
         */
        if (paymentResult.has("currency_white_list")) {
            // Entries are copied as strings in array order; an empty array leaves the white list
            // null, so no currency check happens.
            JSONArray currencyArray = paymentResult.getJSONArray("currency_white_list");
            if (currencyArray != null && currencyArray.length() > 0) {
                currencyWhiteList = new ArrayList<>(currencyArray.length());
                for (int i = 0; i < currencyArray.length(); i++) {
                    currencyWhiteList.add(currencyArray.getString(i));
                }
            }
        }

        // The backup URL is optional; it is only used if the ping below reports the main host
        // unreachable.
        String finalPaymentServerUrlBackUp = null;
        if (paymentResult.has("payment_server_url_backup")) {
            finalPaymentServerUrlBackUp = paymentResult.getString("payment_server_url_backup");
        }
        // An empty products array leaves mProductIds unset, and requestSKUDetails then fails
        // unless the game passes its own list.
        JSONArray productsArray = paymentResult.getJSONArray("products");
        if (productsArray != null && productsArray.length() > 0) {
            mProductIds = new ArrayList<>(productsArray.length());
            for (int i = 0; i < productsArray.length(); i++) {
                mProductIds.add(productsArray.getString(i));
            }
        }

        if (paymentResult.has("send_facebook_purchase")) {
            isFacebookPurchase = paymentResult.getBoolean("send_facebook_purchase");
        }

        // The reachability probe runs only when a backup config endpoint is configured.
        if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
            final String[] strings = paymentServerUrl.split("/");
            if (strings.length > 0) {
                final String finalPaymentServerUrlBackUp2 = finalPaymentServerUrlBackUp;
                SystemUtil.ping(new SystemUtil.pingCallBack() {
                    @Override
                    public void connect(boolean connected) {
                        if (!connected) {
                            // Replaces the main URL for every later sendRequest, since requests
                            // read paymentServerUrl when they are built.
                            paymentServerUrl = finalPaymentServerUrlBackUp2;
                        }
                    }
                }, strings[2]);
            }
        }
        // Set right away; the ping answers through its callback, so the URL swap can happen after
        // initialize returns.
        helperInitialized = true;
    }

    @Override
    public boolean canMakePurchases() {
        // True only after a successful connection in the startConnection callback; onUserLogout
        // and onDestroy clear it.
        return helperStarted;
    }

    /**
     * Start Google IAB Billing Helper
     */
    @Deprecated
    public void startHelper() {
        // Without a game list, the SKU query uses the products from initialize.
        startHelper(null);
    }

    public void startHelper(List<String> productids) {

        // Kept for requestSKUDetails, which prefers it over the configured products when it is
        // non-empty.
        this.mProductIdsFromGame = productids;
        LogUtil.LogToFile(null, "startHelper", LOG_TAG);
        final Activity activity = ContextUtils.getCurrentActivity();
        // Read lazily so the delegate can be set on ObterexPayment at any time before the first
        // start.
        if (delegate == null) {
            delegate = ObterexPayment.getInstance().getDelegate();
        }
        if (delegate == null) {
            // Thrown instead of reported, since without a delegate there is nowhere to send the
            // error.
            throw new IllegalArgumentException("place call buy function before\uff0cset delegate by ObterexPayment.getInstance().setDelegate(this);");
        }
        // Without a network connection, startHelper reports GoogleIabConnectionFailed and stops
        // before any billing client is built.
        if (!SystemUtil.isNetworkConnected()) {
            delegate.onInitializeError(ObterexError.GoogleIabConnectionFailed);
            return;
        }

        // Play services must report SUCCESS; any other status, such as missing or outdated
        // services, ends startup with GoogleConnectionFailed.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "google service is not availability");
            //Google service is not availability
            delegate.onInitializeError(ObterexError.GoogleConnectionFailed);
            return;
        }
        // The rest of startup is asynchronous; results reach the delegate through
        // onInitializeSuccess or onInitializeError.
        connectedGoogleService(activity);
    }

    private void connectedGoogleService(final Activity activity) {
        // A new client is built on every call, including each retry, and stored in the static
        // field that every other method reads.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        if (billingClient == null) {
            delegate.onInitializeError(ObterexError.GoogleConnectionFailed);
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "[diandian error] google iab connect error:billingClient is null");
            return;
        }
        // The ready branch goes straight to the SKU query and does not set helperStarted.
        if (billingClient.isReady()) {
            requestSKUDetails();
        } else {
            try {
                //Start setup. This is asynchronous and the specified listener will be called once setup completes.
                billingClient.startConnection(new BillingClientStateListener() {

                    //This method is invoked when the Play Billing service is connected.
                    @Override
                    public void onBillingSetupFinished(int billingResponseCode) {
                        // helperStarted is set after requestSKUDetails is called. When the client
                        // was already ready, it is not set by this path.
                        if (billingResponseCode == BillingClient.BillingResponse.OK) {
                            //Get sems details from Play
                            requestSKUDetails();
                            // Set after the query has been started but before its answer arrives,
                            // so buy can pass this check while skuDetails is still unset.
                            helperStarted = true;
                        } else if (tryGoogleConnectedCount < GOOGLE_CONNECTED_COUNT) {
                            // Retries build a new client through a recursive call; with a limit of
                            // 3, the counter goes 1, 2, 3 and the fourth failure reports the
                            // error.
                            tryGoogleConnectedCount++;
                            connectedGoogleService(activity);
                        } else {
                            // Reset so that a later startHelper call gets the full set of retries
                            // again.
                            tryGoogleConnectedCount = 0;
                            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "google service connection failed:" + billingResponseCode);
                            delegate.onInitializeError(ObterexError.GoogleConnectionFailed);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // The same retry budget is shared with setup failures, because both paths
                        // count in tryGoogleConnectedCount.
                        if (tryGoogleConnectedCount < GOOGLE_CONNECTED_COUNT) {
                            tryGoogleConnectedCount++;
                            connectedGoogleService(activity);
                        } else {
                            tryGoogleConnectedCount = 0;
                            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "google service connection failed onBillingServiceDisconnected");
                            delegate.onInitializeError(ObterexError.GoogleConnectionFailed);
                        }
                    }
                });
            } catch (Exception e) {
                // Covers exceptions thrown while starting the connection; reported with the
                // connection error that is also used when there is no network.
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "[diandian error] google iab connect error:" + e.getMessage());
                delegate.onInitializeError(ObterexError.GoogleIabConnectionFailed);
            }
        }
    }

    private void requestSKUDetails() {
        // A non-empty list from the game wins; for example, if the game passes ["a"] and the
        // config had ["a","b"], only "a" is queried.
        final List<String> finalInnerProductids = (mProductIdsFromGame != null && mProductIdsFromGame.size() > 0) ? mProductIdsFromGame : mProductIds;
        // With no products, onInitializeError gets InitGoogleIabFailed with the extra "productids
        // is null".
        if (finalInnerProductids == null || finalInnerProductids.size() <= 0) {
            ObterexError error = ObterexError.InitGoogleIabFailed;
            error.setExtra("productids is null");
            LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "google billing connection failed onBillingServiceDisconnected");
            delegate.onInitializeError(error);
            return;
        }
        //使用后台返回的SKUs参数。
        if (billingClient == null) {
            delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
            return;
        }
        // The anonymous Runnable is run directly, so the query starts on the calling thread; only
        // its answer arrives later in the listener.
        new Runnable() {
            @Override
            public void run() {
                final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(finalInnerProductids).setType(BillingClient.SkuType.INAPP);

                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int billingResponseCode,
                                                             List<SkuDetails> skuDetailsList) {
                                //Process the result.
                                if (billingResponseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                                    // The map is created once and kept; later queries add or
                                    // replace entries by SKU id and never remove any.
                                    if (skuDetails == null) {
                                        skuDetails = new HashMap<>();
                                    }
                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Retrieved products information, responseCode " + billingResponseCode);
                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Retrieved products information, count: " + skuDetailsList.size());
                                    JSONArray result = new JSONArray();
                                    // Only the first returned SKU's currency is checked; for a
                                    // white list of USD and EUR, a first SKU priced in JPY blocks
                                    // all purchases.
                                    if (currencyWhiteList != null && currencyWhiteList.size() > 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                                        String code = skuDetailsList.get(0).getPriceCurrencyCode();
                                        if (!currencyWhiteList.contains(code)) {
                                            isCurrencyAllowed = false;
                                        }
                                    }
                                    // Each SKU is stored for buy, and its raw JSON is added to the
                                    // array given to the game; a SKU whose JSON fails to parse is
                                    // still stored but left out of the array.
                                    for (SkuDetails skuinfo : skuDetailsList) {
                                        skuDetails.put(skuinfo.getSku(), skuinfo);
                                        try {
                                            JSONObject skuTemp = new JSONObject(skuinfo.getOriginalJson());
                                            result.put(skuTemp);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, result.toString());
                                    // The delegate gets the SKU details before the owned purchases
                                    // are re-submitted.
                                    delegate.onInitializeSuccess(result);
                                    // Purchases bought but never consumed, for example after a
                                    // crash between payment and delivery, are posted to the server
                                    // again here.
                                    checkOngoingPurchases();
                                } else {
                                    // A non-OK code and a null list both end in this error, even
                                    // when the connection itself succeeded.
                                    delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                }
                            }
                        });
            }
        }.run();

    }

    private void checkOngoingPurchases() {
        if (billingClient == null) {
            return;
        }
        // queryPurchases returns the in-app purchases the account still owns; consumed purchases
        // are no longer listed.
        List<Purchase> purchaseList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        if (purchaseList != null && purchaseList.size() > 0) {
            for (Purchase purchase : purchaseList) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "UNFINISH SKU:" + purchase.toString());
                // Each one is posted with the callback flag set, so a status 1 reply consumes it
                // and reports onPurchaseSuccess.
                sendRequest(purchase, true);
            }
        }
    }

    /**
     * A Google Developer API notification upon initiated a purchase
     *
     * @param responseCode Status code of purchase result
     * @param purchases    Purchase information of a product
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

        // A purchase is processed only for an OK code with a non-null list; every other code is
        // treated as a failure below.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            if (purchasingList == null) {
                purchasingList = new HashMap<>();
            }

            for (Purchase purchase : purchases) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "PAYSECCESS:" + purchase.toString());
                // Keyed by token, so an update that repeats a purchase replaces the earlier entry
                // instead of adding a second one.
                purchasingList.put(purchase.getPurchaseToken(), purchase);
                // Rows are matched by SKU; the first row gets the token, so sendRequest can later
                // find its payload by token.
                List<PayThroughCargo> payThroughCargos = ObterexDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());
                if (payThroughCargos != null && payThroughCargos.size() > 0) {
                    PayThroughCargo payThroughCargo = payThroughCargos.get(0);
                    payThroughCargo.setPurchase_token(purchase.getPurchaseToken());
                    ObterexDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
                } else {
                    // No row for this SKU, for example when buy got an empty payload, so a new row
                    // is made from the last payload held in throughCargo.
                    PayThroughCargo payThroughCargo = new PayThroughCargo();
                    payThroughCargo.setPurchase_token(purchase.getPurchaseToken());
                    payThroughCargo.setSku_id(purchase.getSku());
                    payThroughCargo.setThrough_cargo(throughCargo);
                    ObterexDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
                }
                // The token must be saved before this call, because sendRequest looks up the
                // payload by token first.
                sendRequest(purchase, true);
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // Cancelling reports an error and removes a stored payload row through
            // deletePayThroughCargoByToken.
            delegate.onPurchaseError(ObterexError.GoogleIabUserCanceled);
            ObterexDBInstance.getInstance().deletePayThroughCargoByToken("");
        } else {
            ObterexError error = ObterexError.GoogleIabFailedToBuy;
            // Three well-known billing codes get a readable extra; any other code is passed on as
            // "errorcode:" followed by the number.
            if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                error.setExtra("ITEM_ALREADY_OWNED");
            } else if (responseCode == BillingClient.BillingResponse.ITEM_UNAVAILABLE) {
                error.setExtra("ITEM_UNAVAILABLE");
            } else if (responseCode == BillingClient.BillingResponse.ITEM_NOT_OWNED) {
                error.setExtra("ITEM_NOT_OWNED");
            } else {
                error.setExtra("errorcode:" + responseCode);
            }
            delegate.onPurchaseError(error);

            // The same error is also logged as a payment event with no SKU, order id or payload,
            // marked as coming from Google.
            JSONObject googleIapResult = new JSONObject();
            try {
                googleIapResult.put("error_original", "google");
                googleIapResult.put("errorMessage", error.toJsonString());
                googleIapResult.put("type", "googleiap");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ObterexSdk.logPayment("", "", "", null, googleIapResult);
        }
    }

    /**
     * Initiate a purchase of a product
     *
     * @param productId    Id of a product
     * @param throughCargo Product Payload information
     */
    public void buy(String productId, String throughCargo) {
        // The request is logged before any check, so calls that are refused are logged too.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", productId);
            jsonObject.put("throughCargo", throughCargo);
            LogUtil.LogToFile(jsonObject.toString(), "buy", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The checks run in this order, and the first one that fails decides the error: no ready
        // client, then a blocked currency, then a helper that has not started.
        if (billingClient == null || !billingClient.isReady()) {
            delegate.onPurchaseError(ObterexError.InitGoogleIabFailed);
        } else if (!isCurrencyAllowed) {
            delegate.onPurchaseError(ObterexError.UnsuccessfulPaymentCurrencyUnAvailable);
        } else if (!helperStarted) {
            // The helper has not started yet
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
        } else {
            // Passing null as the server id leaves appservid out of the server request.
            buy(productId, null, throughCargo);
        }
    }

    /**
     * Initiate a purchase of a product
     *
     * @param productId       Id of a product
     * @param appRequestServerId the CP server id of a product
     * @param throughCargo    Product Payload information
     */
    public void buy(String productId, String appRequestServerId, String throughCargo) {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "buy with productId = " + productId + " serverId = " + appRequestServerId
                + " throughCargo = " + throughCargo);
        // Both are stored before the null-client check, so they are kept even when the purchase is
        // refused.
        requestServerId = appRequestServerId;
        // throughCargo is static, so this sets the single shared payload value, whichever instance
        // is used.
        this.throughCargo = throughCargo;
        if (billingClient == null) {
            delegate.onPurchaseError(ObterexError.InitGoogleIabFailed);
            return;
        }

        //存储当前购买请求
        if (!TextUtils.isEmpty(throughCargo)) {
            // A stored row that already has a token means a purchase of this SKU is still waiting
            // for server delivery, and a new buy is refused as GoogleIabAlreadyOwned.
            List<PayThroughCargo> payThroughCargos = ObterexDBInstance.getInstance().getThroughCargoBySKU(productId);
            if (payThroughCargos != null && payThroughCargos.size() > 0) {
                for (PayThroughCargo cargo : payThroughCargos) {
                    String token = payThroughCargos.get(0).getPurchase_token();
                    if (!TextUtils.isEmpty(token)) {
                        delegate.onPurchaseError(ObterexError.GoogleIabAlreadyOwned);
                        return;
                    }
                    // Rows without a token come from abandoned buys and are deleted, so only the
                    // new payload stays for this SKU.
                    ObterexDBInstance.getInstance().deletePayThroughCargoByObject(cargo);
                }
            }

            // The new row has no token yet; onPurchasesUpdated adds it once the billing flow
            // returns a purchase.
            PayThroughCargo payThroughCargo = new PayThroughCargo();
            payThroughCargo.setSku_id(productId);
            payThroughCargo.setThrough_cargo(throughCargo);
            ObterexDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
        }

        // Requires a completed SKU query, since skuDetails is created there, and the product id
        // must have been part of that query.
        SkuDetails skuDetail = skuDetails.get(productId);
        //发起支付请求
        //An activity reference from which the billing flow will be launched.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetail)
                .build();
        // The flow is launched from the current activity; its result arrives in
        // onPurchasesUpdated, not here.
        billingClient.launchBillingFlow(ContextUtils.getCurrentActivity(), flowParams);
    }

    /**
     * Manually send purchase related server (payment server will verify it)
     *
     * @param itemType 1=inapp,0=subs
     * @param extra    A Json format string
     */
    public void paymentServerApi(int itemType, String extra) {
        // Any itemType other than 0 counts as in-app; the type is only added to the logged copy
        // and is not sent with the purchase.
        String type = BillingClient.SkuType.INAPP;
        if (itemType == 0) {
            type = BillingClient.SkuType.SUBS;
        }

        try {
            // This parse is only for the log line; a malformed extra is printed here and fails
            // again in the second block.
            JSONObject jsonObject = new JSONObject(extra);
            jsonObject.put("itemType", type);
            LogUtil.LogToFile(jsonObject.toString(), "paymentServerApi", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            //Parse data and signature from extra
            JSONObject object = new JSONObject(extra);
            // getString throws if signature is missing, so the catch below ends the call without
            // sending anything.
            String signature = object.getString("signature");
            String jsonPurchaseInformation = extra;
            // Signature and type are removed so the remaining JSON can serve as the purchase data
            // that the signature covers.
            if (object.has("signature")) {
                object.remove("signature");
                object.remove("type");
                jsonPurchaseInformation = object.toString();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "jsonPurchaseInfo:" + jsonPurchaseInformation);
            }
            // The Purchase is rebuilt from the caller's JSON rather than from the billing client.
            Purchase purchase = new Purchase(jsonPurchaseInformation, signature);
            // The callback flag is false, so a status 1 reply neither consumes the purchase nor
            // notifies the delegate.
            sendRequest(purchase, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sending purchase data to payment server
     *
     * @param purchase Purchase information of a product
     */
    private void sendRequest(final Purchase purchase, final boolean isNeedCallback) {

        int resendTimes = 0;
        if (resendCounter.containsKey(purchase)) {
            resendTimes = resendCounter.get(purchase);
        }

        // Counts are stored per Purchase: calls find 0, 1 and 2 and send the request, storing 1, 2
        // and 3; the fourth call after three failed posts finds 3 and reports the error instead.
        if (resendTimes == RESEND_TIME) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Send request failed");
            //Remove 'purchase' from 'resendCounter' as we fail sending request to dd payment server
            resendCounter.remove(purchase);
            if (delegate != null) {
                delegate.onPurchaseError(ObterexError.FailedToConnectPaymentServer);
            }
            return;
        }

        //Put the purchase and the execution times into 'resendCounter', so we can find if we have exceed limit
        resendCounter.put(purchase, ++resendTimes);

        final String sku = purchase.getSku();
        final String signature = purchase.getSignature();
        final String data = purchase.getOriginalJson();

        // The payload is resolved in order: a row matched by token, then a row matched by SKU,
        // then the throughCargo field; an empty stored value never replaces the current one.
        List<PayThroughCargo> payThroughCargos = ObterexDBInstance.getInstance().getThroughCargoByPurchaseToken(purchase.getPurchaseToken());
        String through_cargo = this.throughCargo;
        if (payThroughCargos != null && payThroughCargos.size() > 0) {
            String dbThroughCargo = payThroughCargos.get(0).getThrough_cargo();
            through_cargo = TextUtils.isEmpty(dbThroughCargo) ? through_cargo : dbThroughCargo;
        } else {
            List<PayThroughCargo> payThroughCargo = ObterexDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());
            if (payThroughCargo != null && payThroughCargo.size() > 0) {
                String dbThroughCargo = payThroughCargo.get(0).getThrough_cargo();
                through_cargo = TextUtils.isEmpty(dbThroughCargo) ? through_cargo : dbThroughCargo;
            }
        }

        // These are the form fields of the verification request; signed_data and signature come
        // unchanged from the Purchase.
        final Map<String, String> params = new HashMap<>();
        params.put("appid", paymentAppId);
        params.put("uid", ContextUtils.getCurrentUser().getUid());
        params.put("product_id", sku);
        params.put("signature", signature);
        params.put("signed_data", data);
        if (!TextUtils.isEmpty(through_cargo)) {
            params.put("through_cargo", through_cargo);
        }
        // appservid is sent only after a three-argument buy with a non-null server id.
        if (requestServerId != null) {
            params.put("appservid", requestServerId);
        }
        // amount and currency_code are sent only when skus holds an entry for this SKU.
        if (skus.containsKey(sku)) {
            params.put("amount", skus.get(sku).amount+"");
            params.put("currency_code", skus.get(sku).currencyCode);
        }
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Buy sendRequest parameters = " + params.toString());
        // A new Volley queue is created for each request, bound to the current activity.
        final RequestQueue queue = Volley.newRequestQueue(ContextUtils.getCurrentActivity());
        final String logServiceApi = paymentServerUrl;
        final String logServiceId = UUID.randomUUID().toString();
        final long reqTs = System.currentTimeMillis();
        final String requestUrl = paymentServerUrl;
        final String finalThrough_Cargo = through_cargo;
        // The callbacks close over the payload resolved above, so a later buy that changes
        // throughCargo does not change what this purchase reports.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject success) {
                try {
                    // Only status 1 counts as delivered; a missing status or data key throws
                    // JSONException and leads to a resend.
                    if (success.getInt("status") == 1) {
                        JSONObject data = success.getJSONObject("data");
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Request sent, try to consume purchase");
                        // The stored row is deleted before consuming, so a later buy of the same
                        // SKU is no longer refused as already owned.
                        if (isNeedCallback) {
                            ObterexDBInstance.getInstance().deletePayThroughCargoByToken(purchase.getPurchaseToken());
                            consumePurchase(purchase, data, finalThrough_Cargo);
                        }
                    } else {
                        // Any other status is final: it is reported once as
                        // UnsuccessfulPaymentResponsedata and not retried.
                        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("Google iab Failed to send request from dd payment server ,sku:%s--orderid:%s---through_cargo:%s", purchase.getSku(), purchase.getOrderId(), finalThrough_Cargo));
                        if (delegate != null) {
                            delegate.onPurchaseError(ObterexError.UnsuccessfulPaymentResponsedata);
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Send request failed, try to re-send");
                    e.printStackTrace();
                    // A reply that cannot be parsed is retried like a network error.
                    sendRequest(purchase, isNeedCallback);
                } finally {
                    //The payment server has answered for this purchase, removing from 'resendCounter'
                    resendCounter.remove(purchase);

                    // Timing example: sent at 1000 ms and answered at 1250 ms gives reqMs 250;
                    // length is the number of top-level keys in the reply.
                    long reqFinishedTs = System.currentTimeMillis();
                    int reqMs = (int) (reqFinishedTs - reqTs);
                    int length = success.length();
                    ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", logServiceApi, "success", reqMs, 0, length, "", logServiceId, "sdk", reqTs, reqFinishedTs);
                }
            }
        };

        // Volley calls this on network or HTTP errors; the purchase is resent until the limit in
        // RESEND_TIME is reached.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Send request failed, try to re-send");
                error.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Send request failed:" + error.getMessage());
                // The resend starts before the failure is traced, so the trace records the attempt
                // that just failed.
                sendRequest(purchase, isNeedCallback);
                long reqFinishedTs = System.currentTimeMillis();
                int reqMs = (int) (reqFinishedTs - reqTs);
                ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", logServiceApi, "failure", reqMs, 0, 0, "", logServiceId, "sdk", reqTs, reqFinishedTs);
            }
        };
        // ObterexJsonRequest carries params and both listeners; adding it to the queue starts the
        // request.
        ObterexJsonRequest request = new ObterexJsonRequest(requestUrl, params, success, error);
        queue.add(request);
    }

    //Finish the consumption of the purchase
    private void consumePurchase(final Purchase purchase, final JSONObject data, final String throughCargo) {
        // A client cleared by logout or destroy between the server reply and consuming ends here;
        // the purchase is still owned and is found again by a later checkOngoingPurchases.
        if (billingClient == null) {
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            return;
        }
        // Consuming removes ownership in Play, so the same SKU can be bought again; success is
        // reported only after this step.
        billingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // The delegate gets the SKU and the payload resolved in sendRequest, not the
                    // current throughCargo field.
                    delegate.onPurchaseSuccess(purchase.getSku(), throughCargo);
                    try {
                        data.put("type", "googleiap");
                        ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, data, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String productId = purchase.getSku();
                    // The Facebook report needs both the flag from the config and an amount entry
                    // for the SKU in skus.
                    if (isFacebookPurchase && skus.containsKey(productId)) {
                        String value = skus.get(productId).amount + "";
                        String currency = skus.get(productId).currencyCode;
                        try {
                            // Loaded by reflection, so this module works without the Facebook
                            // helper; each reflection failure is only logged.
                            Class<?> facebookHelperClass = Class.forName("com.obterex.sdk.social.facebook.ObterexFacebookHelper");
                            Object facebookHelper = facebookHelperClass.newInstance();
                            Method m = facebookHelperClass.getMethod("logPurchase", String.class, String.class, HashMap.class);
                            m.invoke(facebookHelper, value, currency, new HashMap<String, String>());
                        } catch (ClassNotFoundException e) {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "ObterexFacebookHelper module not support(ClassNotFoundException)");
                        } catch (NoSuchMethodException e) {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "ObterexFacebookHelper module not support(NoSuchMethodException)");
                        } catch (IllegalAccessException e) {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "ObterexFacebookHelper module not support(IllegalAccessException)");
                        } catch (InvocationTargetException e) {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "ObterexFacebookHelper module not support(InvocationTargetException)");
                        } catch (InstantiationException e) {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "ObterexFacebookHelper module not support(InstantiationException)");
                        }
                    }
                    // The token passed to the listener is the one used to clear the purchase from
                    // purchasingList.
                    if (purchasingList != null && purchasingList.size() > 0 && purchasingList.containsKey(purchaseToken)) {
                        purchasingList.remove(purchaseToken);
                    }

                } else {
                    // A failed consume leaves the purchase owned, so it comes back from
                    // checkOngoingPurchases and is sent to the server again.
                    ObterexError error = ObterexError.GoogleIabFailedToBuy;
                    error.setExtra("consume fail:" + responseCode);
                    delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);

                    JSONObject googleIapResult = new JSONObject();
                    try {
                        googleIapResult.put("error_original", "google");
                        googleIapResult.put("errorMessage", error.toJsonString());
                        googleIapResult.put("type", "googleiap");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ObterexSdk.logPayment("", "", "", null, googleIapResult);
                }
            }
        });
    }

    @Override
    public void onUserLogout() {
        // Ends the connection and clears the client, so buy reports InitGoogleIabFailed until
        // startHelper runs again.
        if (billingClient != null) {
            try {
                billingClient.endConnection();
            } catch (IllegalArgumentException e) {
                //Catch the IllegalArgumentException since some errors may happen during Objects releasing.
                e.printStackTrace();
            } finally {
                // Cleared in finally, so they are reset even when endConnection throws.
                helperStarted = false;
                billingClient = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Same teardown as onUserLogout; a new startHelper call is needed to buy after this.
        if (billingClient != null) {
            try {
                billingClient.endConnection();
            } catch (IllegalArgumentException e) {
                //Catch the IllegalArgumentException since some errors may happen during Objects releasing.
                e.printStackTrace();
            } finally {
                helperStarted = false;
                billingClient = null;
            }

        }
    }

    @Override
    public void onStop() {
        // Each time the host stops, owned purchases are posted again, which retries those whose
        // delivery or consume did not finish.
        if (billingClient != null) {
            checkOngoingPurchases();
        }
    }

    /**
     * Price record for a SKU: amount and currency code, read by sendRequest and by the Facebook
     * report.
     */
    private class SKU {
        double amount;
        String currencyCode;

        SKU(double amount, String currencyCode) {
            this.amount = amount;
            this.currencyCode = currencyCode;
        }
    }

    /**
     * Lookups by SKU id come from sendRequest and consumePurchase; this class only reads the map.
     */
    private HashMap<String, SKU> skus = new HashMap<>();
}
