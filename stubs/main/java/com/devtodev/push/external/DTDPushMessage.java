// Stand-in for devtodev's push message (not served here; this is not the real library): no pushes arrive here.
package com.devtodev.push.external;

public class DTDPushMessage {
}
