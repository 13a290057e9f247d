/*
 * Plain JUnit tests that call static helpers and singletons directly, with no Robolectric runner.
 * The time zone test changes the JVM-wide default and restores it in a finally block, so that
 * later tests see the original zone.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.utils.DeviceUtils;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Rules of the SDK that need no device: error codes, account type names, the asset cipher, the
 * time zone string and payment adapters.
 */
public class ObterexRulesTest {

    @Test
    public void errorCodesMapToTheFirstDeclaredError() {
        // By the test's name, a code shared by several errors maps to the first declared one. A
        // code that matches none, such as 4242, falls back to ErrorUnspecific.
        assertEquals(ObterexError.WrongPassword, ObterexError.fromCode(1105));
        assertEquals(ObterexError.FailedToBindWithSocialID, ObterexError.fromCode(1124));
        assertEquals(ObterexError.ErrorUnspecific, ObterexError.fromCode(4242));
    }

    @Test
    public void accountTypesAcceptNamesAndPlatformCodes() {
        // fromString accepts both the platform code and the full name in either case: "FB" and
        // "facebook" both give Facebook. An unknown name or null gives null rather than throwing.
        assertEquals(ObterexAccountType.Facebook, ObterexAccountType.fromString("FB"));
        assertEquals(ObterexAccountType.Facebook, ObterexAccountType.fromString("facebook"));
        assertEquals(ObterexAccountType.WeChat, ObterexAccountType.fromString("wx"));
        assertNull(ObterexAccountType.fromString("twitter"));
        assertNull(ObterexAccountType.fromString(null));

        // The reverse mapping gives the lower-case platform code, and null for a type such as VK
        // that has no code.
        assertEquals("fb", ObterexAccountType.fromObterexType(ObterexAccountType.Facebook));
        assertEquals("express", ObterexAccountType.fromObterexType(ObterexAccountType.Express));
        assertNull(ObterexAccountType.fromObterexType(ObterexAccountType.VK));
    }

    @Test
    public void decryptAesReadsHexUnderTheMd5OfTheKey() throws Exception {
        // By the test's name, decryptAES takes the MD5 of the key string as the AES key and reads
        // the cipher text as hex before decrypting it.
        String cipher = "b06f8532de824a9025977b730a9e80dad7b3757e6a0d87521942bbd583406a06";
        assertEquals("{\"game_id\":\"42\"}", DeviceUtils.decryptAES(cipher, "com.example.game.."));
    }

    @Test
    public void timeZoneIsSignedHoursAndMinutes() {
        // The default zone is kept so that the finally block can restore it even when an assertion
        // fails.
        TimeZone original = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // Kolkata gives +05:30 and St John's gives -03:30, which shows that half-hour offsets
            // keep their minutes and that negative offsets keep their sign.
            assertEquals("+05:30", DeviceUtils.getCurrentTimeZone());
            TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
            assertEquals("-03:30", DeviceUtils.getCurrentTimeZone());
        } finally {
            TimeZone.setDefault(original);
        }
    }

    @Test
    public void paymentStartsWhenOneOfItsAdaptersCannot() throws Exception {
        // The config lists one adapter with empty settings. The module still reports itself
        // initialized, so one adapter that cannot start does not stop the payment module.
        ObterexPayment payment = ObterexPayment.getInstance();
        payment.initialize(new JSONObject().put("adapters", new JSONArray().put("alipay")).put("alipay", new JSONObject()));
        assertTrue(payment.isModuleInitialized());
    }
}
