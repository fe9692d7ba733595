/*
 * ProgressBar whose show and hide calls post their work to the view's message queue, so any thread
 * can call them and the change takes effect on the UI thread.
 */
package com.sysatro.profootball;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class SysatroProgressBar extends ProgressBar {
    public SysatroProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showProgressBar() {
        post(new Runnable() {
            @Override
            public void run() {
                // Not focusable, so key navigation skips it while shown.
                setFocusable(false);
                setVisibility(View.VISIBLE);
                bringToFront();
            }
        });
    }

    public void hideProgressBar() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        });
    }
}
