/*
 * Stand-in for Google Mobile Ads 19 (not served by the registry here): an ad request.
 */
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
