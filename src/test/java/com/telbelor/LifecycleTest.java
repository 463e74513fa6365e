/*
 * Tests how MainActivity behaves across its Android lifecycle: session counting on first start,
 * SDK startup gated on GDPR consent and full-screen flags on focus. It also covers memory
 * trimming, the GDPR data calls, and the storage-permission request with its denial dialogs.
 * Lifecycle steps are driven through the controller and engine answers through ShadowCallback.
 * Each test then checks recorded engine calls, log lines, window flags or started intents. Tests
 * that call build() instead of start() begin without consent or without storage permission.
 */
package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.telbelor.engine.ShadowCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LifecycleTest extends AppTestBase {

    /**
     * The flags AppScreenManager.run applies when the hide-navigation layout flag is off.
     */
    private static final int FULL_SCREEN = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    @Test
    public void startCountsSessionStartsSdksAndRunsLifecycle() {
        // With the stored count at 4, the very first engine call is expected to write 5.
        ShadowCallback.countSession = 4;
        start();
        assertEquals(MainActivity.getInstance(), activity);
        assertEquals("SetCountSession[5]", ShadowCallback.calls.get(0));
        assertTrue(activity.getSDKInit());
        assertTrue(logs("AppsFlyerStandIn").contains("start"));
        assertNotNull(activity.getStartTime());
        assertTrue(MainActivity.IsGameCanStart());
        assertEquals(FULL_SCREEN, activity.getWindow().getDecorView().getSystemUiVisibility());

        // Teardown must reach the purchase controller's pause, stop and destroy hooks, so together
        // with the earlier resume all four appear in its log.
        controller.pause().stop().destroy();
        assertTrue(logs("PurchaseController").containsAll(java.util.Arrays.asList("Call: resumeUsingService",
                "Call: pauseUsingService", "Call: stopUsingService", "Call: destroyUsingService")));
    }

    @Test
    public void onlyTheFirstStartCountsASession() {
        start();
        // A full restart cycle runs start and resume again, yet SetCountSession is expected only
        // once.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, ShadowCallback.callsOf("SetCountSession").size());
    }

    @Test
    public void regainedFocusReappliesScreenSettings() {
        start();
        // Clearing the flags and then losing focus leaves them cleared; only regaining focus puts
        // FULL_SCREEN back.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        activity.onWindowFocusChanged(false);
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        assertEquals(FULL_SCREEN, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void lowMemoryCleansEngineResources() {
        start();
        // TRIM_MEMORY_RUNNING_MODERATE leaves engine resources alone, while
        // TRIM_MEMORY_RUNNING_LOW cleans them exactly once.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertTrue(ShadowCallback.callsOf("cleanResource").isEmpty());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(1, ShadowCallback.callsOf("cleanResource").size());
    }

    @Test
    public void withoutConsentSdksWaitUntilTheEngineAccepts() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        build();
        // Without consent the SDKs stay off through 3 s of looper time. After the engine starts
        // reporting consent, they start within one more second, with no further call from the
        // test.
        idleFor(3000);
        assertFalse(activity.getSDKInit());
        ShadowCallback.gdprAccept = true;
        idleFor(1000);
        assertTrue(activity.getSDKInit());
        assertTrue(logs("DevToDevStandIn").stream().anyMatch(l -> l.startsWith("customEvent SE_StartPH ")));
    }

    @Test
    public void gdprWindowAcceptStartsSdksAndDeclineDoesNot() {
        // Built without consent, so the SDKs stay off while no is pressed and start only when the
        // dialog's yes button is pressed.
        build();
        MainActivity.ShowGdprWindow();
        assertEquals("str_systemmessage_gdpr_body", dialogMessage());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.getSDKInit());
        MainActivity.ShowGdprWindow();
        press(OK);
        assertTrue(activity.getSDKInit());
        assertTrue(logs("DevToDevStandIn").stream().anyMatch(l -> l.startsWith("customEvent SE_FirstOpenPH ")));
    }

    @Test
    public void gdprDataIsTheAttributionId() {
        start();
        // GDPRLoadData returns the attribution library's own UID, and GDPRDeleteData leaves that
        // value unchanged.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), MainActivity.GDPRLoadData());
        MainActivity.GDPRDeleteData();
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), MainActivity.GDPRLoadData());
    }

    @Test
    public void storagePermissionGrantedLater() {
        build();
        assertFalse(MainActivity.IsGameCanStart());
        // Without permission the game cannot start, and the last permission request has write
        // storage as its second entry.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission()
                .requestedPermissions[1]);
        // Granting read storage alone lets the game start, and no dialog is shown.
        activity.onRequestPermissionsResult(198, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(MainActivity.IsGameCanStart());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storagePermissionDeniedShowsFailedDialogThatOpensSettings() {
        build();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // When the platform asks for a rationale, the denial dialog shows just the
        // permdesc_denied_extStorage text.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        activity.onRequestPermissionsResult(198, permissions, denied);
        String rationale = dialogMessage();
        assertEquals(activity.getExternalTools().getStringResourceByName("permdesc_denied_extStorage"), rationale);

        // Without a rationale, the same text is followed by directions to the Application Manager,
        // the game still cannot start, and OK opens this app's details settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
        activity.onRequestPermissionsResult(198, permissions, denied);
        assertTrue(dialogMessage().startsWith(rationale + " Go to the Application Manager"));
        assertFalse(MainActivity.IsGameCanStart());

        press(OK);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
