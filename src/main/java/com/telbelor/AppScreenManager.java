/*
 * Wraps one activity to hide the system bars and to read screen facts from its current resource
 * configuration. run() composes the immersive-sticky system UI flags and applies them to the
 * window's decor view. It adds the hide-navigation layout flag only when that flag was set before
 * the call, so a change through setUiFlagLayoutHideNavigation takes effect only at the next run().
 * The query methods read the configuration on each call and so track configuration changes.
 */
package com.telbelor;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

/**
 * Keeps the game full screen and answers questions about the screen.
 */
public class AppScreenManager {
    private Activity mActivity;
    private boolean m_bUiFlagLayoutHideNavigation = false;

    public AppScreenManager(Activity activity) {
        mActivity = activity;
    }

    public void setUiFlagLayoutHideNavigation(boolean bValue) {
        m_bUiFlagLayoutHideNavigation = bValue;
    }

    public void run() {
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (m_bUiFlagLayoutHideNavigation) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        mActivity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    // Smallest width of 600 dp or more counts as a tablet.
    public boolean isTablet() {
        return mActivity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public String getParadigm() {
        return isTablet() ? "tablet" : "phone";
    }

    // The same words that MainActivity.setOrientation takes.
    public String getOrientation() {
        // Any orientation other than portrait, including an undefined one, reports landscape.
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return "portrait";
        }
        return "landscape";
    }
}
