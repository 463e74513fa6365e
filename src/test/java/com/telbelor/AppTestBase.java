/*
 * Base for the Robolectric tests of MainActivity. Before each test it resets ShadowCallback. It
 * launches the activity through an ActivityController and offers helpers that drain the main
 * looper and read logs and dialogs. start() grants storage permissions and sets GDPR consent
 * before launching, while build() launches with neither. Subclasses call build() directly to test
 * the missing-permission and no-consent paths. controller and activity hold the instance launched
 * last.
 */
package com.telbelor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import com.telbelor.engine.ShadowCallback;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity as Android does, with the engine stand-in answering its calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Runs before every test so recorded engine calls and configured answers, kept in static
     * fields, do not carry over between tests.
     */
    @Before
    public void resetEngine() {
        ShadowCallback.reset();
    }

    /** Storage granted and GDPR consent given: create, start, resume. */
    protected MainActivity start() {
        ShadowCallback.gdprAccept = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return build();
    }

    protected MainActivity build() {
        // setup() drives create, start, postCreate, resume and visible, so the activity is fully
        // resumed before idle() runs the work it posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns only the message texts, in logging order, of everything logged under tag during the
     * current test.
     */
    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Returns null when nothing was logged under tag.
     */
    protected static String lastLog(String tag) {
        List<String> messages = logs(tag);
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    protected static String dialogMessage() {
        // Reads the most recently shown dialog, so a dialog must have been shown first.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static void press(int button) {
        // Clicks a button of the latest dialog, such as OK or AlertDialog.BUTTON_NEGATIVE, then
        // idles so the click's effects have run before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    protected static final int OK = AlertDialog.BUTTON_POSITIVE;
}
