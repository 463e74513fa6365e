/*
 * Shows modal alert dialogs on an activity, each built and displayed in one chained call to the
 * platform AlertDialog.Builder. The plain variants have a single button that only closes the
 * dialog. The failure variant forwards its button press to a caller-supplied IClickHandler. The
 * GDPR variant reports yes or no to MainActivity.SetGDPRAccept. The support-info and version-check
 * dialogs reuse operationFailedDialog with the platform's localized OK label.
 */
package com.telbelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Builds and shows the game's system dialogs on the given activity.
 */
public class AlertDialogBuilder {

    /**
     * Receives the button press of showFailedDialog, which always passes 0, so no other reason
     * value reaches it from this class.
     */
    public interface IClickHandler {
        void execute(int reason);
    }

    // One button that only closes the dialog.
    public static void operationFailedDialog(Activity activity, String title, String message, String buttonText) {
        // With a null listener, pressing the positive button just dismisses the dialog, which is
        // AlertDialog's default behaviour.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, null)
                .show();
    }

    // One button that hands reason 0 to the handler.
    public static void showFailedDialog(Activity activity, String title, String message, String buttonText, final IClickHandler handler) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The which argument is ignored, so the handler sees the same reason
                        // whichever button id the platform reports.
                        handler.execute(0);
                    }
                })
                .show();
    }

    public static void showSupportInfoDialog(Activity activity, String title, String body) {
        // The OK label is resolved through the activity, so it follows the device language.
        operationFailedDialog(activity, title, body, activity.getString(android.R.string.ok));
    }

    /**
     * Built the same way as the support dialog; only the caller's title and body differ.
     */
    public static void showCheckVersionDialog(Activity activity, String title, String body) {
        operationFailedDialog(activity, title, body, activity.getString(android.R.string.ok));
    }

    // Accepting or declining is handed to MainActivity.SetGDPRAccept.
    public static void showGDPRDialog(Activity activity, String title, String body) {
        // Only the two button listeners call SetGDPRAccept, so cancelling the dialog with back or
        // an outside touch reports no choice at all.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.SetGDPRAccept(true);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.SetGDPRAccept(false);
                    }
                })
                .show();
    }
}
