package com.google.android.gms.ads;

/**
 * Stand-in for the ads service's ad request: it carries nothing, as the stand-in AdView serves no ad.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
