// Stand-in for the AdColony SDK, an outside ad service: a zone that a request named; a zone that was
// not configured is not valid.
package com.adcolony.sdk;

public class AdColonyZone {
    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean isRewarded() {
        return false;
    }

    public int getZoneType() {
        return 0;
    }

    public boolean isValid() {
        return false;
    }
}
