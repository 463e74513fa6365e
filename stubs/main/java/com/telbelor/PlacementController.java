// Stand-in for the ad placements (not rebuilt here): no placement content is ever open.
package com.telbelor;

public class PlacementController {
    public static boolean isPlacementContentOpened = false;
}
