/*
 * Lets an activity hear when placement content has loaded or closed.
 */
package com.telbelor;

public interface IPlacementActivity {
    void onPlacementContentLoaded();
    void onPlacementContentClosed();
}
