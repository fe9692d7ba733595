/*
 * Wraps the progress indicator in a RelativeLayout shared through a static instance, and shows or
 * hides the whole layout by posting to the UI thread so any thread can call show and hide. The
 * constructor registers the instance, and getInstance otherwise looks it up by resource id in the
 * current activity and caches the result.
 */
package com.sysatro.profootball;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class SysatroProgressBarLayout extends RelativeLayout {
    private static SysatroProgressBarLayout s_this = null;

    private SysatroActivity m_activity;
    private ProgressBar m_progressBar;

    public SysatroProgressBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        s_this = this;
    }

    public void onCreate(Bundle icicle, SysatroActivity activity) {
        m_activity = activity;
        // Searches this layout's own descendants for the bar, so it needs the children already
        // inflated.
        m_progressBar = (ProgressBar) findViewById(SysatroActivity.getInstance().getResourceInterface().getProgressBarId());
    }

    public static synchronized SysatroProgressBarLayout getInstance() {
        if (s_this != null) {
            return s_this;
        }
        int id = SysatroActivity.getInstance().getResourceInterface().getProgressLayoutId();
        s_this = (SysatroProgressBarLayout) SysatroActivity.getInstance().findViewById(id);
        return s_this;
    }

    public void show() {
        post(new Runnable() {
            @Override
            public void run() {
                setFocusable(false);
                setVisibility(View.VISIBLE);
                // Draws the layout above its siblings while visible.
                bringToFront();
            }
        });
    }

    public void hide() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        });
    }
}
