// Stand-in for devtodev's tracking status (not served here; this is not the real library).
package com.devtodev.analytics.external;

public enum DTDTrackingStatus {
    Enable
}
