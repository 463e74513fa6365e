// Stand-in for devtodev's log level (not served here; this is not the real library).
package com.devtodev.analytics.external;

public enum DTDLogLevel {
    Error
}
