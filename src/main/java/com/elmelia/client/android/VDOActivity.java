package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Used to display different types of AdActivities. The ad type in the extras
 * of the starting Intent selects the appropriate handler.
 */
public class VDOActivity extends Activity {

	/**
	 * appropriate ad activity handler
	 */
	protected AdActivityHandler helper;

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(this, "Activity onCreate()");
		// if not initialized, finish
		if (!VDO.isInitialized) {
			Logger.warn(this,
					"VDO needs to be initialized prior to creating this activity");
			finish();
		} else {
			// get the adType to determine which AdActivityHandler to start
			int adType = (Integer) getIntent().getExtras().get(
					VDO.INTENT_EXTRA_KEY_AD_TYPE);
			switch (adType) {
			case VDO.AD_TYPE_PRE_APP_VIDEO:
				helper = new VideoAd(this, AdType.preapp);
				break;
			case VDO.AD_TYPE_IN_APP_VIDEO:
				helper = new VideoAd(this, AdType.inapp);
				break;
			case VDO.AD_TYPE_WEB_VIEW:
				helper = new WebAdView(this);
				break;

			// Unknown ad types close the activity and return before any helper is used.
			default:
				Logger.warn(this, "Unrecognized onCreate intent");
				finish();
				return;
			}
			if (null == helper) {
				finish();
			}
			helper.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.debug(this, "Activity onStart()");
		if (null == helper) {
			finish();
		}
		helper.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null == helper) {
			finish();
		}
		Logger.debug(this, "Activity onPause()");

	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.debug(this, "Activity onStop()");
		if (null == helper) {
			finish();
		}
		helper.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug(this, "Activity onResume()");
		if (null == helper) {
			finish();
		}
	}

	/**
	 * Called by the system when the device configuration changes while the
	 * activity is running.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Dispatches the key event to the helper.
	 * 
	 * @param keyCode
	 *            KeyCode of the key being pressed
	 * @param event
	 *            KeyEvent describing the key action
	 * @return true if the event was handled, false overwise
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (null == helper) {
			finish();
		}
		// Whether the key counts as handled is decided by the helper.
		return helper.onKeyDown(keyCode, event);

	}

	/**
	 * Called when the user leaves the activity, e.g. by pressing the home
	 * button; the helper is released.
	 */
	@Override
	public void onUserLeaveHint() {
		if (null == helper) {
			finish();
		}
		helper.release();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The helper reference is dropped, so later callbacks find it null.
		if (null != helper) {
			helper.destroy();
			helper = null;
		}
	}

	/**
	 * finishes this activity
	 */
	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialogs come from the helper. Null is returned when there is none.
		Dialog ret = null;
		if (null == helper) {
			finish();
		} else {
			ret = helper.createDialog(id);
		}
		return ret;
	}

}
