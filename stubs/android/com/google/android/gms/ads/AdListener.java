/*
 * Stand-in for Google Mobile Ads 19 (not served by the registry here): the listener a loaded ad reports to.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
