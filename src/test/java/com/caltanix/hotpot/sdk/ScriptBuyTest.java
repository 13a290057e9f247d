/*
 * Runs purchases through SdkDdMlController.buyProduct after a launch, a guest login and Google Pay
 * setup. It checks the script callback, the controller log, the SDK database and the BI "payment"
 * event. An unpaid purchase answers false, logs error code 3104 and leaves no stored record. A
 * paid purchase queued on BillingClient answers true, leaves no record under its token and is
 * reported with amount and currency.
 */
package com.caltanix.hotpot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.caltanix.hotpot.Device;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.utils.LogUtil;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ScriptBuyTest {
    private static final String GEMS = "com.hotpot.jrtt.gems100";
    private List<String> scripts;

    @Before
    public void setUp() throws Exception {
        Device.launchApp();
        // Turns SDK logging on so that Device.controllerLog() has the "Buy error : " message to
        // check; without it the SDK logs nothing.
        LogUtil.setLOG(true);
        scripts = Device.scripts();
        // Skips the login when a session already exists, then waits up to 10 s for one, since
        // purchases are made for a logged-in user.
        if (!SdkDdMlController.isUserLoggedIn()) {
            SdkDdMlController.loginToSdk("");
            assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
        }
        SdkDdMlController.initGooglePay(GEMS + ";com.hotpot.jrtt.gems500");
        // buyProduct is called only after the helper reports it can make purchases; otherwise the
        // setup fails here.
        assertTrue(Device.await(() -> ObterexGoogleiabHelper.getInstance().canMakePurchases()));
    }

    @Test
    public void unpaidPurchaseAnswersFalse() throws Exception {
        // No purchase is queued on BillingClient, so the purchase goes unpaid and the callback
        // answers false.
        SdkDdMlController.buyProduct(GEMS, "USD", "chest-1");
        assertTrue(Device.await(() -> scripts.contains("SdkDdMlController.buyProductCallback(false)")));
        // The error is logged as "Buy error : " followed by JSON that carries "errorCode":3104.
        assertTrue(Device.controllerLog().stream().anyMatch(msg -> msg.startsWith("Buy error : ") && msg.contains("\"errorCode\":3104,")));
        assertTrue(ObterexDBInstance.getInstance().getThroughCargoBySKU(GEMS).isEmpty());
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndLogged() throws Exception {
        PlatformServer server = PlatformServer.start();
        // Queues the purchase BillingClient returns next: a JSON body with productId, orderId and
        // purchaseToken, plus a signature string.
        BillingClient.setNextPurchase(new Purchase("{\"productId\":\"" + GEMS + "\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"tok-1\"}", "sig"));
        SdkDdMlController.buyProduct(GEMS, "USD", "chest-2");

        assertTrue(Device.await(() -> scripts.contains("SdkDdMlController.buyProductCallback(true)")));
        // No record is left under the token after the true callback, so the purchase was consumed
        // and its record removed.
        assertTrue(ObterexDBInstance.getInstance().getThroughCargoByPurchaseToken("tok-1").isEmpty());
        assertTrue(Device.await(() -> server.lines("bi").stream().anyMatch(line -> line.contains("\"event\":\"payment\""))));
        // Every payment line is checked, not just the first, so each one must carry amount "0.99"
        // and currency "USD".
        for (String line : server.lines("bi")) {
            JSONObject event = new JSONObject(line);
            if (event.getString("event").equals("payment")) {
                assertEquals("0.99", event.getJSONObject("properties").getString("amount"));
                assertEquals("USD", event.getJSONObject("properties").getString("currency"));
            }
        }
    }
}
