// Stand-in for devtodev's configuration (not served here; this is not the real library): holds the settings.
package com.devtodev.analytics.external.analytics;

import com.devtodev.analytics.external.DTDLogLevel;
import com.devtodev.analytics.external.DTDTrackingStatus;

public class DTDAnalyticsConfiguration {
    private DTDLogLevel logLevel;
    private String userId;
    private DTDTrackingStatus trackingStatus;

    public void setLogLevel(DTDLogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTrackingAvailability(DTDTrackingStatus trackingStatus) {
        this.trackingStatus = trackingStatus;
    }

    @Override
    public String toString() {
        return "userId=" + userId + " logLevel=" + logLevel + " tracking=" + trackingStatus;
    }
}
