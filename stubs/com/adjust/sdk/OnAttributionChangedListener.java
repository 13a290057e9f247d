/*
 * Stand-in for the Adjust attribution SDK (an ad attribution service, not rebuilt here): see Adjust.
 */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
