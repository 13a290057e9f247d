/*
 * Failed-payment event with the Custom tag, built like the payment event but named payment_fail
 * and carrying the raw error text in error_original instead of an order id. The base constructor
 * supplies the envelope, device and user fields before these purchase details are added.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

public class BiPaymentFailCustomEvent extends BiBaseEvent {
    public BiPaymentFailCustomEvent(
            String amount,
            String currency,
            String iapProductId,
            String iapProductName,
            String iapProductType,
            String transactionId,
            String paymentProcessor,
            String dCurrencyReceivedType,
            String mCurrencyReceived,
            String cItemsReceived,
            String errorOriginal) {
        super("payment_fail", EventTag.Custom);
        try {
            properties.put("amount", amount);
            properties.put("currency", currency);
            properties.put("iap_product_id", iapProductId);
            properties.put("iap_product_name", iapProductName);
            properties.put("iap_product_type", iapProductType);
            properties.put("transaction_id", transactionId);
            properties.put("payment_processor", paymentProcessor);
            properties.put("d_currency_received_type", dCurrencyReceivedType);
            properties.put("m_currency_received", mCurrencyReceived);
            properties.put("c_items_received", cItemsReceived);
            // A null errorOriginal leaves error_original out of the payload, as a null does for
            // every other argument here.
            properties.put("error_original", errorOriginal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
