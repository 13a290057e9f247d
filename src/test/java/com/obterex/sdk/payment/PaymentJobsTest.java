/*
 * Exercises Google Play billing through the SDK helper. Each test starts from a fresh sign-in with
 * billing set up for two gem products. It then drives a purchase and watches the delegate's log,
 * the server's payment lines and the pending-purchase rows in the database. The billing client's
 * next purchase is set before buy, so the helper sees the purchase the test built. Errors are
 * matched by the errorCode field in the delegate's Buy error message.
 */
package com.obterex.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.caltanix.hotpot.AppActivity;
import com.caltanix.hotpot.Device;
import com.caltanix.hotpot.sdk.SdkDdMlController;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.utils.LogUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    private static final String GEMS = "com.hotpot.jrtt.gems100";
    /**
     * One shared helper instance is used by every test.
     */
    private final ObterexGoogleiabHelper helper = ObterexGoogleiabHelper.getInstance();
    private ActivityController<AppActivity> app;

    /**
     * Signed in afresh, with billing started for the game's products.
     */
    @Before
    public void setUp() throws Exception {
        app = Device.launchApp();
        LogUtil.setLOG(true);
        // A user left signed in by an earlier test is logged out, so each test signs in afresh.
        if (SdkDdMlController.isUserLoggedIn()) {
            SdkDdMlController.logOutSdk();
        }
        SdkDdMlController.loginToSdk("");
        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
        // The product ids are given as one semicolon-separated string.
        SdkDdMlController.initGooglePay(GEMS + ";com.hotpot.jrtt.gems500");
        assertTrue(Device.await(helper::canMakePurchases));
    }

    private static Purchase purchase(String sku, String token) throws Exception {
        // Builds a purchase from the sku and token. For example, tok-3 gives order id GPA.tok-3,
        // purchase token tok-3 and signature signature-tok-3.
        return new Purchase(new JSONObject().put("productId", sku).put("orderId", "GPA." + token)
                .put("purchaseToken", token).toString(), "signature-" + token);
    }

    /**
     * Waits for the delegate to hear of a purchase error with this code.
     */
    private static boolean purchaseError(int code) throws Exception {
        return Device.await(() -> Device.controllerLog().stream().anyMatch(
                msg -> msg.startsWith("Buy error : ") && msg.contains("\"errorCode\":" + code + ",")));
    }

    @Test
    public void startedBillingReportsTheProducts() {
        assertTrue(Device.controllerLog().stream().anyMatch(msg -> msg.startsWith("Initialize success: ")
                && msg.contains(GEMS) && msg.contains("com.hotpot.jrtt.gems500")));
    }

    @Test
    public void refusedVerificationIsReported() throws Exception {
        // The store returns an unknown product while the buy asks for gems, and the expected
        // result is error 3003.
        BillingClient.setNextPurchase(purchase("com.hotpot.jrtt.unknown", "tok-2"));
        helper.buy(GEMS, "chest-2");
        assertTrue(purchaseError(3003));
    }

    @Test
    public void purchaseNotSentAfterThreeTriesIsSentAgainOnStop() throws Exception {
        // With the server stopped, sending the purchase fails. After the tries run out, error 3000
        // is reported and the through cargo stays in the database under the purchase token.
        PlatformServer.stop();
        BillingClient.setNextPurchase(purchase(GEMS, "tok-3"));
        helper.buy(GEMS, "chest-3");
        assertTrue(purchaseError(3000));
        assertEquals("chest-3", ObterexDBInstance.getInstance().getThroughCargoByPurchaseToken("tok-3").get(0).getThrough_cargo());

        PlatformServer.start();
        // Stopping the activity while the server is back resends the stored purchase. Success
        // reports the through cargo and removes the row.
        app.pause().stop();
        assertTrue(Device.await(() -> Device.controllerLog().contains("Buy success: " + GEMS + " (through cargo: chest-3)")));
        assertTrue(ObterexDBInstance.getInstance().getThroughCargoByPurchaseToken("tok-3").isEmpty());
    }

    @Test
    public void paymentServerApiSendsThePurchaseItsJsonDescribes() throws Exception {
        PlatformServer server = PlatformServer.start();
        // The purchase is given as JSON, but only productId, orderId and purchaseToken are
        // expected in the line the server records.
        helper.paymentServerApi(1, "{\"productId\":\"" + GEMS + "\",\"orderId\":\"GPA.4\",\"purchaseToken\":\"tok-4\","
                + "\"signature\":\"signature-4\",\"type\":\"inapp\"}");
        assertTrue(Device.await(() -> server.lines("payment").contains(
                "{\"productId\":\"" + GEMS + "\",\"orderId\":\"GPA.4\",\"purchaseToken\":\"tok-4\"}")));

        // An unknown product is recorded among the payment_refused lines and reported to the
        // delegate as 3003.
        helper.paymentServerApi(1, "{\"productId\":\"com.hotpot.jrtt.unknown\",\"purchaseToken\":\"tok-5\",\"signature\":\"s\"}");
        assertTrue(Device.await(() -> server.lines("payment_refused").contains(
                "{\"productId\":\"com.hotpot.jrtt.unknown\",\"purchaseToken\":\"tok-5\"}")));
        assertTrue(purchaseError(3003));
    }
}
