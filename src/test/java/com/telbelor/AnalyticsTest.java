/*
 * Tests how MainActivity.logEvents builds analytics events by reading back the messages the app
 * writes under log tags and checking fields in the last matching line. Engine answers are set
 * through ShadowCallback's static fields. Attribution data is fed through the AppsFlyer library's
 * sendConversionData. First-open handling is checked against the MyPreferences shared preferences
 * file. Every test launches the activity with start(); one reads the preferences before launching.
 */
package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerLib;
import com.telbelor.engine.ShadowCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsTest extends AppTestBase {

    /**
     * Scans every message under tag and keeps the last one that starts with prefix plus a space,
     * or returns null if none does. The space stops prefix "customEvent SE_Level" from matching a
     * "customEvent SE_LevelUp" line.
     */
    private static String last(String tag, String prefix) {
        String found = null;
        for (String line : logs(tag)) {
            if (line.startsWith(prefix + " ")) {
                found = line;
            }
        }
        return found;
    }

    /**
     * Latest customEvent line for event, which carries the event's parameters as name=value
     * fields.
     */
    private static String dtd(String event) {
        return last("DevToDevStandIn", "customEvent " + event);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0);
    }

    /**
     * Builds the conversion map from alternating key and value arguments, so ("media_source",
     * "fb") gives {media_source=fb}. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key. Idling afterwards runs any work the delivery posted before the caller asserts.
     */
    private static void conversion(String... pairs) {
        Map<String, Object> data = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        AppsFlyerLib.getInstance().sendConversionData(data);
        idle();
    }

    @Test
    public void gameAndHubEventsCarryTheirParameters() {
        start();
        // A null profile is expected to show up as profile_name="empty".
        ShadowCallback.gameId = 3;
        ShadowCallback.currentProfile = null;
        // Passing false logs a game event, which carries game_id and profile_name; passing true,
        // below, logs a hub event without them.
        MainActivity.logEvents("SE_Level", "", false);
        String game = dtd("SE_Level");
        // game_time and game_version are matched only by their opening text because their tails
        // vary from run to run.
        for (String field : new String[]{"game_id=3", "profile_name=\"empty\"", "user_id=\"user\"", "session=1",
                "store=\"" + MainActivity.getStoreName() + "\"", "game_time=\"0h:0m:", "game_version=\""}) {
            assertTrue(field, game.contains(field));
        }
        // Device fields such as mediasource belong only to the start events checked in
        // onlyStartEventsAddDeviceFields.
        assertFalse(game.contains("mediasource"));
        assertTrue(last("AppsFlyerStandIn", "logEvent SE_Level").contains("game_id=3"));

        MainActivity.logEvents("SE_Level", "", true);
        String hub = dtd("SE_Level");
        assertTrue(hub.contains("user_id=\"user\""));
        assertFalse(hub.contains("game_id") || hub.contains("profile_name"));

        // nothing is queued, so a closed placement only logs
        activity.onPlacementContentClosed();
        idle();
        assertEquals("onPlacementContentClosed", lastLog("ExternalTools"));
        // Exactly two SE_Level lines exist, the game and hub calls above, which shows the closed
        // placement added no event.
        assertEquals(2, logs("DevToDevStandIn").stream().filter(l -> l.startsWith("customEvent SE_Level")).count());
    }

    @Test
    public void onlyStartEventsAddDeviceFields() {
        start();
        String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(activity);
        // Each row pairs an event with the hub flag under which it carries device fields. Logging
        // it again with the flag flipped must drop them, so SE_StartGame gets them only as a game
        // event and the other two only as hub events.
        String[][] withDevice = {{"SE_StartPH", "true"}, {"SE_StartGame", "false"}, {"SE_StartSession", "true"}};
        for (String[] event : withDevice) {
            MainActivity.logEvents(event[0], "", Boolean.parseBoolean(event[1]));
            String line = dtd(event[0]);
            for (String field : new String[]{"mediasource=\"", "appsflyer_id=\"" + uid + "\"", "screen=\"w:",
                    "os_version=\"35(", "device_id=", "country_code="}) {
                assertTrue(event[0] + " " + field, line.contains(field));
            }
            MainActivity.logEvents(event[0], "", !Boolean.parseBoolean(event[1]));
            assertFalse(event[0], dtd(event[0]).contains("mediasource"));
        }
    }

    @Test
    public void jsonOverridesBuiltInsAndKeepsOnlyKnownTypes() {
        start();
        // The payload uses single quotes and still parses, and its user_id replaces the built-in
        // value.
        MainActivity.logEvents("SE_Json",
                "{'user_id':'u9','s':'a','i':1,'d':1.5,'l':12345678901,'b':true,'f':false,'o':{'x':1}}", true);
        String line = dtd("SE_Json");
        // Expected rendering per JSON type: strings are quoted, ints and doubles are bare, and
        // 12345678901 exceeds the int range (2147483647) so it gets an L suffix. Booleans become
        // quoted strings, and the nested object o is left out of this event.
        for (String field : new String[]{"user_id=\"u9\"", "s=\"a\"", "i=1", "d=1.5", "l=12345678901L",
                "b=\"true\"", "f=\"false\""}) {
            assertTrue(field, line.contains(field));
        }
        assertFalse(line.contains("o="));
        // The other event log keeps the nested object, written back as JSON text.
        assertTrue(last("AppsFlyerStandIn", "logEvent SE_Json").contains("o={\"x\":1}"));

        // Malformed JSON still logs the event with the built-in fields and adds an error line
        // under ExternalTools.
        MainActivity.logEvents("SE_Bad", "{bad", true);
        assertTrue(dtd("SE_Bad").contains("user_id=\"user\""));
        assertTrue(logs("ExternalTools").stream().anyMatch(l -> l.startsWith("logEvents ERROR:")));
    }

    @Test
    public void firstOpenGoesToFirebaseOnceFromTheHub() {
        // Checked before start() so the key is known to have been written by startup itself.
        assertFalse(prefs().contains("SE_FirstOpenPH"));
        start();
        String pkg = activity.getPackageName();
        // item_id is "id-" plus the package name, and item_name is the package name.
        assertEquals("logEvent SE_FirstOpenPH {item_id=id-" + pkg + ", item_name=" + pkg + "}",
                lastLog("FirebaseAnalyticsStandIn"));
        assertTrue(prefs().contains("SE_FirstOpenPH"));
        // The stored value is false once first open has been sent, and the later logEvents call
        // must leave the count of logEvent lines at one.
        assertFalse(prefs().getBoolean("SE_FirstOpenPH", true));
        MainActivity.logEvents("SE_FirstOpenPH", "", false);
        assertEquals(1, logs("FirebaseAnalyticsStandIn").stream().filter(l -> l.startsWith("logEvent ")).count());
    }

    @Test
    public void conversionDataBecomesMediaSourceAndNoDeepLinkIsFound() {
        start();
        // Before any conversion data arrives, startup stores Organic as the media source and logs
        // that no deep link was found.
        assertTrue(logs("MainActivity").contains("Deep link not found"));
        assertEquals("Organic", prefs().getString("sMediaSource", null));
        MainActivity.logEvents("SE_StartSession", "", true);
        assertTrue(dtd("SE_StartSession").contains("mediasource=\"Organic\""));

        // A non-organic conversion turns into the media source and campaign written as key:value
        // pairs separated by a space.
        conversion("af_status", "Non-organic", "media_source", "fb", "campaign", "c1");
        MainActivity.logEvents("SE_StartSession", "", true);
        assertTrue(dtd("SE_StartSession").contains("mediasource=\"media_source:fb campaign:c1\""));

        // Conversion data without af_status stores an empty media source and still marks
        // installData as true.
        conversion("media_source", "fb");
        assertEquals("", prefs().getString("sMediaSource", null));
        assertTrue(prefs().getBoolean("installData", false));
    }
}
