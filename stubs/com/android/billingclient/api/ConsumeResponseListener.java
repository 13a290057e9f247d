/*
 * Stand-in for the Play Billing library (app store billing is not rebuilt here): see BillingClient.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
