package com.google.android.gms.ads;

/**
 * Stand-in for the ads service's listener: the stand-in AdView loads no ad, so it is never called.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
