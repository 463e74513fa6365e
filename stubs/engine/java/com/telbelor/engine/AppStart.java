// The start, standing in for Android starting the app: does Android's part (with the engine's GDPR
// consent given) and prints the app's log and what the engine stand-in received. Run it with the
// README's start command.
package com.telbelor.engine;

import com.telbelor.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ShadowCallback.gdprAccept = true;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        System.out.println("engine record: " + ShadowCallback.calls);
        System.out.println("getLang: " + MainActivity.getLang());
        System.out.println("getOrientation: " + MainActivity.getOrientation());
        System.out.println("getStoreName: " + MainActivity.getStoreName());
        System.out.println("GetBuildVersion: " + MainActivity.GetBuildVersion());
        controller.pause().stop().destroy();
    }
}
