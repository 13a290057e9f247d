/*
 * Stand-in for the Adjust attribution SDK (an ad attribution service, not rebuilt here): see Adjust.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String clickLabel;
    public String adid;
}
