/*
 * Abstract base for ad activity handlers: it holds the owning VDOActivity and AdType and declares
 * the dialog, key and lifecycle hooks that subclasses implement.
 */
package com.elmelia.client.android;

import android.app.Dialog;
import android.view.KeyEvent;

abstract class AdActivityHandler {

    AdType adType;

    VDOActivity activity;

    AdActivityHandler(VDOActivity activity,
                      AdType adType) {
        this.activity = activity;
        this.adType = adType;
    }

    /**
     * The no-argument form leaves activity and adType null.
     */
    AdActivityHandler() {
    }

    abstract Dialog createDialog(int id);

    abstract void show();

    abstract boolean onKeyDown(int keyCode,
                               KeyEvent event);


    abstract void start();

	abstract void destroy();

	abstract void pause();

	abstract void release();

}
