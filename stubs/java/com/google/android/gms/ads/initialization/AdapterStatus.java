// Stand-in for Google Mobile Ads (play-services-ads, not served).
package com.google.android.gms.ads.initialization;

/**
 * Only getDescription exists here; the SDK's AdapterStatus also has getInitializationState and
 * getLatency.
 */
public interface AdapterStatus {
    String getDescription();
}
