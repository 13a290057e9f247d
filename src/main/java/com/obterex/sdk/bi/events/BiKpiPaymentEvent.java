/*
 * Payment event with the Core tag: the base constructor fills the shared envelope and device
 * fields, then eleven purchase details are added to properties. A null argument leaves its key
 * out, and a JSONException stops the remaining puts without failing construction.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

public class BiKpiPaymentEvent extends BiBaseEvent {
    public BiKpiPaymentEvent(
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
            String orderId) {
        // super runs first because it creates the properties object these puts write into.
        super("payment", EventTag.Core);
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
            properties.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
