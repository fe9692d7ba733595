package com.elmelia.client.android;

import android.content.Context;

/**
 * 
 * <b>VDO</b> is a static class used to initialize the ad API.
 * 
 */
public final class VDO {
	/** The AD type pre-app video AD */
	public static final int AD_TYPE_PRE_APP_VIDEO = 0xAD01;

	/** The AD type in-app video AD */
	public static final int AD_TYPE_IN_APP_VIDEO = 0xAD02;

	/** The AD type web view AD */
	public static final int AD_TYPE_WEB_VIEW = 0xAD03;

	/** The key to store the ad type in the extras of the Intent */
	public static final String INTENT_EXTRA_KEY_AD_TYPE = "vik_adType";

	/** The key to store the API key in the extras of the Intent */
	public static final String INTENT_EXTRA_KEY_API_KEY = "vik_apiKey";

	/** The key to store URL in the extras of the Intent */
	public static final String INTENT_EXTRA_KEY_URL = "vik_url";

	/** Flag tracking initialized state */
	protected static boolean isInitialized = false;

	/**
	 * Set only by the first initialize() call.
	 */
	protected static String apiKey;

	/**
	 * Initializes the API once; later calls are ignored. It must be called
	 * before a VDOView or VDOActivity is used.
	 * 
	 * @param publisherID
	 *            Your API key
	 * @param context
	 *            The Android Context
	 */
	public static void initialize(final String publisherID,
			final Context context) {
		// Only the first call takes effect. Later calls with another key or context are ignored.
		if (!isInitialized) {
			VDO.apiKey = publisherID;
			// The application context is passed on rather than the caller's context.
			AdUtil.initialize(context.getApplicationContext());
			AdSyncer.getInstance(context.getApplicationContext(),
					VDO.apiKey);
			// The flag is set last, so views and activities that check it see the helpers already
			// set up.
			isInitialized = true;
		}
	}

	/**
	 * Does nothing now
	 */
	public static void beginSession(final Context context, final String somekey) {
	}

	/**
	 * Does nothing now
	 */
	public static void endSession(final Context context, final String somekey) {
	}

}
