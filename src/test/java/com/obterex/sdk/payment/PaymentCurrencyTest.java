/*
 * Checks that a store pricing in yen, a currency the game config does not list, makes buying fail
 * with error code 3107, which is reported to the delegate. It also checks that logging out turns
 * purchases off.
 */
package com.obterex.sdk.payment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.hotpot.Device;
import com.caltanix.hotpot.sdk.SdkDdMlController;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.utils.LogUtil;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentCurrencyTest {

    @Test
    public void storeCurrencyOutsideTheWhiteListBlocksBuyingAndLogoutEndsBilling() throws Exception {
        // The store prices in yen, which the game's config does not take.
        Locale.setDefault(Locale.JAPAN);
        Device.launchApp();
        LogUtil.setLOG(true);
        SdkDdMlController.loginToSdk("");
        assertTrue(Device.await(SdkDdMlController::isUserLoggedIn));
        SdkDdMlController.initGooglePay("com.hotpot.jrtt.gems100");
        ObterexGoogleiabHelper helper = ObterexGoogleiabHelper.getInstance();
        // Billing is ready before the buy, so the error comes from the currency check and not from
        // an unready helper.
        assertTrue(Device.await(helper::canMakePurchases));

        // The purchase attempt is expected to fail with error code 3107.
        helper.buy("com.hotpot.jrtt.gems100", "chest-1");
        assertTrue(Device.controllerLog().stream().anyMatch(msg -> msg.startsWith("Buy error : ") && msg.contains("\"errorCode\":3107,")));

        SdkDdMlController.logOutSdk();
        assertFalse(helper.canMakePurchases());
    }
}
