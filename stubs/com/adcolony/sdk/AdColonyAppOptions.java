// Stand-in for the AdColony SDK, an outside ad service: the app's options, which the stand-in does
// not read.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    public AdColonyAppOptions setOriginStore(String originStore) {
        return this;
    }
}
