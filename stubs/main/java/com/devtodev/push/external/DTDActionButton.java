// Stand-in for devtodev's push action button (not served here; this is not the real library): no pushes arrive here.
package com.devtodev.push.external;

public class DTDActionButton {
}
