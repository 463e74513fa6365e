/*
 * Tests MainActivity's static helpers that reach the device. These cover intents for links,
 * sharing, mail, store pages and going home; the version and support dialogs; and network, locale,
 * storage, clipboard and orientation queries. They also cover the tablet or phone screen kind and
 * the content-view swaps behind keep-screen-on and multitouch. Started intents are read back in
 * order from the shadow activity. Intent resolution is made strict where a test must prove that a
 * handler is required. Every test launches the activity with start() first.
 */
package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.telbelor.engine.ShadowCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Locale;

public class DeviceTest extends AppTestBase {

    /**
     * Removes and returns the oldest started intent not yet read, or null when none is left.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertView(String url) {
        Intent intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * Registers a handler activity for intent so that, once strict checking is on, starting that
     * intent succeeds and resolution queries find it.
     */
    private void handle(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "handler.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * First child of the window's content frame, which is the view last passed to setContentView.
     */
    private View content() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private boolean keepOn() {
        // True when the window itself carries FLAG_KEEP_SCREEN_ON, checked apart from the view's
        // own keepScreenOn.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void linksShareAndHomeStartTheirIntents() {
        start();
        MainActivity.openURL("https://example.org/a");
        assertView("https://example.org/a");
        MainActivity.showPrivacy();
        assertView("https://vendor.example/privacy/");
        MainActivity.showTerms();
        assertView("https://vendor.example/terms/");
        MainActivity.showSupport();
        assertView("http://vendor.example/game-support/");

        // Sharing wraps a plain-text ACTION_SEND intent, with subject Game, in a chooser titled
        // Send to.
        MainActivity.openShare("https://example.org/game");
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send to", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Game", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.org/game", send.getStringExtra(Intent.EXTRA_TEXT));

        // goHome starts the home screen with NEW_TASK as its only flag and leaves the activity
        // running, whereas exit, below, also finishes it.
        MainActivity.goHome();
        Intent home = next();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitGoesHomeAndFinishes() {
        start();
        MainActivity.exit();
        Intent home = next();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.getBooleanExtra("isExitAction", false));
        // Flags are compared for equality, so CLEAR_TOP must be the only one set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mailIntentNeedsAMailApp() {
        start();
        // With strict checking, nothing resolves a mail intent yet, and the false result with
        // nothing started shows the call gives up when no mail app exists.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(MainActivity.showMailIntent("a@b.c", "subj", "body"));
        assertNull(next());
        // Registering a mailto: handler makes the same call succeed, with the address as the first
        // EXTRA_EMAIL entry.
        handle(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        assertTrue(MainActivity.showMailIntent("a@b.c", "subj", "body"));
        Intent mail = next();
        assertEquals("mailto:", mail.getDataString());
        assertEquals("a@b.c", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("subj", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("body", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storeLinksUseMarketThenWebFallback() {
        start();
        // dev and app are the path tails shared by the web and market forms of the links.
        String dev = "dev?id=0000000000000000000", app = "details?id=" + activity.getPackageName();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only web links resolve at first, so both buttons fall back to the web store pages.
        handle(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + dev)));
        handle(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + app)));
        MainActivity.moreGamesPress();
        assertView("https://play.google.com/store/apps/" + dev);
        MainActivity.ratePress();
        assertView("https://play.google.com/store/apps/" + app);

        // Once market: links resolve too, they are preferred. The final null check confirms that
        // each press started exactly one intent.
        handle(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + dev)));
        handle(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + app)));
        MainActivity.moreGamesPress();
        assertView("market://" + dev);
        MainActivity.ratePress();
        assertView("market://" + app);
        assertNull(next());
    }

    @Test
    public void versionAndSupportDialogs() {
        start();
        MainActivity.ShowCheckVersionWindow();
        assertEquals("str_systemmessage_update_version_body", dialogMessage());
        assertEquals("str_systemmessage_update_version_title", title());
        press(OK);
        // Pressing OK only dismisses the version dialog and does not call fullHideWait. Opening
        // the support dialog, below, calls it once.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(ShadowCallback.callsOf("fullHideWait").isEmpty());
        MainActivity.showSupportInfoDialog();
        assertEquals("str_dialog_restore_support_body", dialogMessage());
        assertEquals("str_settings_support", title());
        assertEquals(1, ShadowCallback.callsOf("fullHideWait").size());
    }

    @Test
    public void internetConnectionFollowsTheActiveNetwork() {
        start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(MainActivity.internetConnection());
        // A CONNECTING network still counts as online; only a DISCONNECTED network or no active
        // network reports offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(MainActivity.internetConnection());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(MainActivity.internetConnection());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(MainActivity.internetConnection());
    }

    @Test
    public void deviceAndAppFacts() {
        start();
        Locale old = Locale.getDefault();
        // The default locale is swapped only around getLang and restored straight after, so later
        // calls see the original locale.
        Locale.setDefault(Locale.GERMAN);
        assertEquals("de", MainActivity.getLang());
        Locale.setDefault(old);
        // Both build version getters report the same value, 1, once as an int and once as a
        // string.
        assertEquals(1, MainActivity.getBuildVersion());
        assertEquals("1", MainActivity.GetBuildVersion());
        assertEquals(35, MainActivity.getAndroidVersion());
        // Without an external storage dir the OBB path is empty. Once one exists, the path is
        // main.1.<package>.obb inside the OBB dir, where the 1 matches getBuildVersion.
        assertEquals("", MainActivity.getObbFilePath());
        ShadowEnvironment.addExternalDir("ext");
        assertEquals(activity.getObbDir().getAbsolutePath() + "/main.1." + activity.getPackageName() + ".obb",
                MainActivity.getObbFilePath());
        // Registers 2,000,000 total blocks, with 1,000,000 free and 1,000,000 available. The
        // expected 4096 * 1,000,000 bytes means free space is the block count times the shadow's
        // 4096-byte block size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000000, 1000000, 1000000);
        assertEquals(4096L * 1000000, MainActivity.hasFreeSpace());
        MainActivity.CopyToClipboard("code-42");
        assertEquals("code-42", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // Orientation words are case-sensitive. "portrait" requests 1,
        // SCREEN_ORIENTATION_PORTRAIT, while "Portrait" falls through to 0,
        // SCREEN_ORIENTATION_LANDSCAPE.
        MainActivity.setOrientation("portrait");
        assertEquals(1, activity.getRequestedOrientation());
        MainActivity.setOrientation("Portrait");
        assertEquals(0, activity.getRequestedOrientation());

        assertFalse(MainActivity.isDialogShow());
        assertFalse(MainActivity.isRatedFunc());
        // These calls only have to run without throwing; of them, only showLoading and hideLoading
        // are checked, through their log lines.
        MainActivity.showLoading();
        MainActivity.hideLoading();
        MainActivity.firstLaunch();
        MainActivity.enableMultitouch(true);
        MainActivity.startObbDownload();
        MainActivity.onGameStart();
        assertTrue(logs("MainActivity").containsAll(java.util.Arrays.asList("showLoading", "hideLoading")));
    }

    @Test
    public void screenKindFollowsTheConfiguration() {
        start();
        assertFalse(MainActivity.isTablet());
        assertEquals("phone", MainActivity.getParadigm());
        assertEquals("portrait", MainActivity.getOrientation());
        // The qualifiers are added to the current configuration, turning the device into a
        // landscape tablet with a smallest width of 600 dp for the rest of the test.
        RuntimeEnvironment.setQualifiers("+sw600dp-land");
        assertTrue(MainActivity.isTablet());
        assertEquals("tablet", MainActivity.getParadigm());
        assertEquals("landscape", MainActivity.getOrientation());
    }

    @Test
    public void noSleepTogglesKeepScreenOnOnlyOnChange() {
        start();
        View first = content();
        // Passing 0 while keep-on is already off changes nothing, so the content view stays the
        // same object.
        MainActivity.AndroidNoSleep(0);
        assertSame(first, content());
        assertFalse(keepOn());

        // Turning keep-on on replaces the content view with a new FrameLayout that keeps the
        // screen on and sets the window flag. Passing 1 again leaves that view in place.
        MainActivity.AndroidNoSleep(1);
        View on = content();
        assertNotSame(first, on);
        assertTrue(on instanceof FrameLayout);
        assertTrue(keepOn());
        assertTrue(on.getKeepScreenOn());
        MainActivity.AndroidNoSleep(1);
        assertSame(on, content());

        // Turning it off swaps in yet another view and clears both the window flag and the view's
        // own flag.
        MainActivity.AndroidNoSleep(0);
        assertNotSame(on, content());
        assertFalse(keepOn());
        assertFalse(content().getKeepScreenOn());
    }

    @Test
    public void multiTouchReplacesTheContentViewEachCall() {
        start();
        View before = content();
        // Unlike AndroidNoSleep, every call here installs a new full-width FrameLayout, whether it
        // enables or disables multitouch.
        MainActivity.EnableMultiTouchAndroid(true);
        View on = content();
        assertNotSame(before, on);
        assertTrue(on instanceof FrameLayout);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, on.getLayoutParams().width);
        MainActivity.EnableMultiTouchAndroid(false);
        assertNotSame(on, content());
        assertTrue(content() instanceof FrameLayout);
    }
}
