/*
 * Full-screen page that shows the current results and banner from AdKitHelper in a
 * MoreInfoPageView. Resuming and pausing set full-screen mode on the helper and notify its
 * delegate. Destroying the page unregisters the call listener and restarts the banner flip timer.
 * The inner CallEndListener reopens this page when a phone call it saw go off hook returns to
 * idle.
 */
package com.mividor.mobile.adkit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mividor.mobile.adkit.AdKitHelper;

public class AdKitActivity extends Activity
	{
	private AdKitHelper mAdKitHelper;
	CallEndListener mPhoneListener;
	TelephonyManager mTelManager;

	public void onCreate(Bundle savedInstanceState)
		{
		Log.d("AdKit", "AdKitActivityOnCreate");
		
		super.onCreate(savedInstanceState);

		mAdKitHelper = AdKitHelper.getInstance();

		mPhoneListener = new CallEndListener (this);
		mTelManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		MoreInfoPageView mView = new MoreInfoPageView(this, mAdKitHelper.getCurrentSearchResults(), mAdKitHelper.getCurrentBanner());
		setContentView(mView);
		}
	
	public void onResume()
	    {
	    mAdKitHelper.setInFullScreenMode(true);
	    mAdKitHelper.getAdKitDelegate().fullScreenViewActivated();
	    super.onResume();
	    }
	
	public void onPause()
	    {
	    mAdKitHelper.setInFullScreenMode(false);
	    mAdKitHelper.getAdKitDelegate().fullScreenViewClosed();
	    super.onPause();
		}
	
	public void onDestroy()
		{
		super.onDestroy();
		
		Log.d("AdKit", "AdKitActivityOnDestroy");
		// A call still in progress no longer brings back this page.
		mTelManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		// Resumes the banner rotation that AdBannerView.onClick stopped before opening this page.
		mAdKitHelper.startFlipTimer();
		}
	class CallEndListener extends PhoneStateListener
		{
		/**
		 * Set on going off hook, so an idle state with no call before it, such as the one reported
		 * on registration, does not reopen the page.
		 */
		private boolean mCalled = false;
		private Context mContext;

		public CallEndListener(Context context)
			{
			super();
			mContext = context;
			}

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
			{
			super.onCallStateChanged(state, incomingNumber);
			Log.d("CallEndListener", "Call State:" + state + Boolean.toString(mCalled));
			
			if (state == TelephonyManager.CALL_STATE_OFFHOOK)
				{
				mCalled = true;
				}
			
			if (mCalled && state == TelephonyManager.CALL_STATE_IDLE)
				{
				mCalled = false;
				Log.d("CallEndListener", "Bringing up the activity");
				// Unregisters first, so one finished call relaunches the page only once.
				mTelManager.listen(this, PhoneStateListener.LISTEN_NONE);
				Intent moreInfoIntent = new Intent(mContext, AdKitActivity.class);
				// If this activity already exists in the task, it is moved to the front instead of
				// a new copy being started.
				moreInfoIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(moreInfoIntent);
				}			}
		
		}

	public PhoneStateListener getCallEndListener ()
		{
		return mPhoneListener;
		}
	public TelephonyManager getTelephonyManager ()
		{
		return mTelManager;
		}
	}
