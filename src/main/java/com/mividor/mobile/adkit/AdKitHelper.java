package com.mividor.mobile.adkit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mividor.mobile.adkit.ui.AdBannerView;
import com.mividor.mobile.adkit.ui.AnimationFactory;
import com.mividor.mobile.adkit.ui.ImageResources;
import com.mividor.mobile.adkit.ui.Styler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdKitHelper implements TimerListener, URLFetcherListener, LocationListener {

	private static AdKitHelper _instance = null;
	public static final String TAG = "AdKit";
	/** The Parent Activity that instantiated AdKit. */
	private Activity mAdKitParentActivity;
	/** The delegate for this class. */
	private AdKitDelegate mAdKitDelegate;
	/** The On Eye Banner view. */
	private BannerView mBannerFrame;
	/** The Banner that display the splash screen for AdKit. */
	private InitialBanner mInitialBanner;
	/** The Front Banner that displays the search results. */
	private AdBannerView mFrontBanner;
	/** The Back Banner that displays the search results. */
	private AdBannerView mBackBanner;
	/** The banner that is active. */
	private AdBannerView mCurrentBanner;
	/** The Banner Flipper view. */
	private ViewFlipper mBannerFlipper;
	/** The handler for the UI Thread to post updates to the UI. */
	private final Handler mUIUpdateHandler;
	/** The key used to persist and retrieve the synthesised DeviceId. (Used when IMEI/MEID is not available) */
	private String PERSISTENCE_KEY = "AdKit.DeviceId";
	/** The deviceId for this device. */
	private String mVisitorID;
	/** Set when a pause is causing the timer to be canceled. */
	private boolean mPaused = false;
	/** Once the configuration of AdKit is done this flag is set to true. */
	private boolean mIsAdKitConfigured = false;
	/** API Call internally initiated to get an Ad. */
	private boolean mGetAdPending = false;
	/** Set to true if the app is interested in knowing whether a getAd when succeeded.*/
	private boolean mNotifyGetAdSuccess = false;
	/** Will be set to true if autorefresh mode is on. */
	private boolean mAutoRefreshMode;
	/** Set by AdKitActivity while the more-info page shows. */
	private boolean mInFullScreenMode = false;
	/** Timer used to cycle our banner at regular intervals. */
	private CountDownTimer mFlipTimer;
	// Fallback values used when no configuration can be loaded.
	private static String DEFAULT_PUB_API_URL = 
		"http://pubapi.listings.example/search-api/search/v1/listings?appid=%s&visitorid=%s&searchloc=%s&format=json&ip=192.168.0.1&useragent=none&referrer=none&term=%s&listingcount=5&radius=25";
	private static String DEFAULT_DEMO_PUB_API_URL = 
		"http://sandbox-pubapi.listings.example/search-api/search/v1/listings?appid=%s&visitorid=%s&searchloc=%s&format=json&ip=192.168.0.1&useragent=none&referrer=none&term=%s&listingcount=5&radius=25";
	private static String DEFAULT_GEO_LOCATION_URL = 
		"http://syndication.geo.example/v1/locations?lat=%s&lon=%s";
	private static String DEFAULT_DEMO_SITE_ID = "YOUR_DEMO_SITE_ID";
	/** The Publisher API to get advertisements. */
	private String mPubAPIURL;
	/** The GeoLocation API to get city information given a lat/long. */
	private String mGeoLocationURL;
	/** The key used when persisting/retrieving the configuration. */
	private static String CONFIG_PERSISTENCE_KEY = "adkit.config.info";
	private static String CONFIG_LOCATION_MORNING = "http://config.banners.example/adkitconfig-morning.json";
	private static String CONFIG_LOCATION_AFTERNOON = "http://config.banners.example/adkitconfig-afternoon.json";
	private static String CONFIG_LOCATION_EVENING = "http://config.banners.example/adkitconfig-evening.json";
	/** The ImpressionTracker. */
	private static ImpressionTracker sTracker = ImpressionTracker.getInstance();
	/** The search results currently displayed. */
	private SearchResults mCurrentSearchResults;
	/** The next search results to display. */
	private SearchResults mNextSearchResults;
	/** The next category to display. */
	private AdCategory mNextCategory;
	/** The status of ad refresh. */
	private int mNumberOfCycles;
	// UI elements for initial banner.
	/** The Logo to use in the initial banner. */
	private static ImageView mLogo;
	/** The Initial caption row. */
	private static TextView mCaption;

	// App Configuration
	/** The maximum number of cycles we will display a listing. */
	private static int MAX_NUMBER_OF_CYCLES = 1;
	/** The duration (in milliseconds) for which each listing is displayed. */
	private static int LISTING_DISPLAY_DURATION = 8000;
	/** The distance delta to use in location update notifications. */
	private static int LOCATION_UPDATE_DIST_DELTA = 0;
	/** The time delta to use in location update notifications. */
	private static int LOCATION_UPDATE_TIME_DELTA = 100;
	/** Properties loaded from local cache if present. */
	private Properties mConfiguration;
	/** Where we are. */
	private Location mCurrentLocation;
	/** Based on location determine the city. */
	private String mCurrentCity;

	/**
	 * Returns the time period this configuration is valid for.<br>
	 * The remote file provides a presumed static configuration for the periods 5A-11A , 11A-7P, 7P - 5A 
	 * and the valid time period is returned here.
	 * @return The time in milliseconds this configuration is valid for.
	 */
	private long getCacheTimePeriod() {
		Calendar nextUpdate = Calendar.getInstance();
		Calendar rightNow = Calendar.getInstance();
		int currentHourOfDay = rightNow.get(Calendar.HOUR_OF_DAY);
		if (currentHourOfDay >=  5 && currentHourOfDay < 11) {
			// Current time slot is [5A,11A)
			nextUpdate.set(Calendar.MINUTE, 0);
			nextUpdate.set(Calendar.SECOND, 0);
			nextUpdate.set(Calendar.HOUR_OF_DAY, 11);
		} else if (currentHourOfDay >= 11 && currentHourOfDay < 19) {
			// Current time slot is [11A,7P)
			nextUpdate.set(Calendar.MINUTE, 0);
			nextUpdate.set(Calendar.SECOND, 0);
			nextUpdate.set(Calendar.HOUR_OF_DAY, 19);
		} else {
			// Current time slot [7P, 5A)
			nextUpdate.set(Calendar.MINUTE, 0);
			nextUpdate.set(Calendar.SECOND, 0);
			nextUpdate.add(Calendar.HOUR_OF_DAY, currentHourOfDay >= 19 ? 29 - currentHourOfDay : 5 - currentHourOfDay);
		}
		long retVal = nextUpdate.getTimeInMillis() - rightNow.getTimeInMillis();
		Log.d(TAG, "getCacheTimePeriod: Next config update is " + retVal);
		return retVal;
	}

	/** Shows the initial banner once configured; views are built on the UI thread. */
	private final Runnable updateBanner = new Runnable() {
		public void run() {
			mInitialBanner = new InitialBanner(mAdKitDelegate.getApplicationContext(), mNextCategory);
		    mBannerFlipper.addView(mInitialBanner);
		    mBannerFlipper.addView(mFrontBanner);
		    mBannerFrame.addView(mBannerFlipper);
		}
	};

	private void loadConfiguration(Activity adKitParentActivity) {
		boolean updateConfig = true;
		Properties configuration = getConfigFromCache();
		if (configuration != null) {
			try {
				final long expiryTime = Long.parseLong(configuration.getProperty("CacheExpirationTime"));
				final long currentTime = System.currentTimeMillis();
				if (expiryTime > currentTime) {
					Log.d(TAG, "Cached config requires no update");
					updateConfig = false;
				} else {
					Log.d(TAG, "Cached config does require update");
				}
			}  catch(NullPointerException e) {
				Log.d(TAG, "Cache present but not the 'CacheExpirationTime'.\n" + e.getMessage());
			} catch(NumberFormatException e) {
				Log.d(TAG, "Cache present but 'CacheExpirationTime' invalid .\n" + e.getMessage());
			}
		}
		if (updateConfig) {
			Log.d(TAG, "Starting cached config update");
			/**
			 * Anonymous class to asynchronously download the configuration.
			 */
			URLFetcherListener configFetcherListener = new URLFetcherListener() {

				@Override
				public void processResponse(String url, Object callbackObject,
						ByteArrayOutputStream dataStream) {
					String responseString = dataStream.toString();
					if (responseString != null && responseString.length() > 0) {
						try {
							JSONObject configuration = new JSONObject(responseString);
							long cacheTimePeriod = getCacheTimePeriod();
							String siteId = mAdKitDelegate.getSiteID();
							String demoSiteId = configuration.getString("demoSiteId");
							if (siteId.equals(demoSiteId)) {
								mPubAPIURL = configuration.getString("demoPuburl").replace("%@", "%s");
							} else {
								mPubAPIURL = configuration.getString("puburl").replace("%@", "%s");
							}
							mGeoLocationURL = configuration.getString("geourl");
							JSONArray categories = configuration.getJSONArray("categories");
							AdCategory[] adCategories = new AdCategory[categories.length()];
							for (int i=0;i<categories.length();i++) {
								JSONObject category = categories.getJSONObject(i);
								AdCategory adCategoryObj = new AdCategory(
										category.getString("display"),
										category.getString("name"),
										category.getString("slogan")
								);
								adCategories[i] = adCategoryObj;
							}
							AdCategory.initializeWithCategories(adCategories);
							mNextCategory = AdCategory.getCategory();
							
							mUIUpdateHandler.post(updateBanner);

							cacheConfiguration(mPubAPIURL, mGeoLocationURL,
									 configuration.getString("categories"),
									 cacheTimePeriod);
							mIsAdKitConfigured = true;
							updateCurrentCity();
							if (mGetAdPending) {
								getAd();
							}

						} catch (JSONException e) {
							Log.d(TAG, "IOException when loading downloaded configuration\n>>>StackTrace:" + e.getMessage());
							configureWithDefaults();
						}
					}
				}
				@Override
				public void processFailure(String url, Object callbackObject,
						int responseCode) {
					// On configuration failure use defaults.
					Log.d(TAG, "Configuration download Failed. Location="
							+ url + "\n>>>ResponseCode=" + responseCode);
					configureWithDefaults();
				}
				@Override
				public void processException(String url, Object callbackObject,
						Exception exception) {
					// On configuration failure use defaults.
					Log
							.d(TAG, "Configuration download Exception Location="
									+ url + "\n>>> Exception="
									+ exception.getMessage());
					configureWithDefaults();
				}
			};
			URLFetcher configFetcher;
			int currentHourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			Log.d(TAG, "Current hour of day is " + currentHourOfDay);
			if (currentHourOfDay >=  5 && currentHourOfDay < 11) {
				// Download the morning config
				configFetcher = new URLFetcher(configFetcherListener, CONFIG_LOCATION_MORNING, null);
				Log.d(TAG, "Configuration will be downloaded from " + CONFIG_LOCATION_MORNING);
			} else if (currentHourOfDay >= 11 && currentHourOfDay < 19) {
				// Download the afternoon config
				configFetcher = new URLFetcher(configFetcherListener, CONFIG_LOCATION_AFTERNOON, null);
				Log.d(TAG, "Configuration will be downloaded from " + CONFIG_LOCATION_AFTERNOON);
			} else {
				// Download the evening config
				configFetcher = new URLFetcher(configFetcherListener, CONFIG_LOCATION_EVENING, null);
				Log.d(TAG, "Configuration will be downloaded from " + CONFIG_LOCATION_EVENING);
			}
			new Thread(configFetcher).start();
		} else {
			mPubAPIURL = configuration.getProperty("PubAPIURL");
			mGeoLocationURL = configuration.getProperty("GeoLocationURL");
			try {
				JSONArray categories = new JSONArray(configuration.getProperty("categories"));
				AdCategory[] adCategories = new AdCategory[categories.length()];
				for (int i=0;i<categories.length();i++) {
					JSONObject category = categories.getJSONObject(i);
					AdCategory adCategoryObj = new AdCategory(
							category.getString("display"),
							category.getString("name"),
							category.getString("slogan")
					);
					adCategories[i] = adCategoryObj;
				}
				AdCategory.initializeWithCategories(adCategories);
				mNextCategory = AdCategory.getCategory();
				mInitialBanner = new InitialBanner(mAdKitDelegate.getApplicationContext(), mNextCategory);
			    mBannerFlipper.addView(mInitialBanner);
			    mBannerFlipper.addView(mFrontBanner);
			    mBannerFrame.addView(mBannerFlipper);

			} catch (JSONException e) {
				Log.d(TAG, "IOException when loading downloaded configuration\n>>>StackTrace:" + e.getMessage());
				configureWithDefaults();
			}
			mIsAdKitConfigured = true;
			// Fetch the city name based on current location.
			updateCurrentCity();
			if (mGetAdPending) {
				getAd();
			}
		}
	}

	public static synchronized AdKitHelper getInstance(AdKitDelegate adKitDelegate) {
		if (_instance == null) {
			ImageResources.loadImageResources(adKitDelegate.getApplicationContext());
			_instance = new AdKitHelper(adKitDelegate);
		}
		return _instance;
	}

	public static AdKitHelper getInstance() {
		return _instance;
	}

	private void configureWithDefaults() {
		Log.d(TAG,"configuring with Defaults");
		String siteId = mAdKitDelegate.getSiteID();
		if(siteId.equals(DEFAULT_DEMO_SITE_ID)) {
			mPubAPIURL = DEFAULT_DEMO_PUB_API_URL;
		} else {
			mPubAPIURL = DEFAULT_PUB_API_URL;
		}
		
		mGeoLocationURL = DEFAULT_GEO_LOCATION_URL;
		AdCategory[] adCategories = {
				new AdCategory("Pizza", "Pizza", "Hungry for Pizza?"),
				new AdCategory("Restaurants", "Restaurants", "Hungry For Something Tasty?"),
				new AdCategory("Coffee", "Coffee", "Get Your Coffee On"),
				new AdCategory("Beauty Salons", "Beauty Salons", "Bad Hair Day?"),
				new AdCategory("Barbers", "Barbers", "Bad Hair Day?"),
				new AdCategory("Tires", "Tires", "Needs some wheels?"),
				new AdCategory("Auto Parts", "Auto Parts", "Pimp Your ride")
		};
		AdCategory.initializeWithCategories(adCategories);
		mNextCategory = AdCategory.getCategory();
		
		mUIUpdateHandler.post(updateBanner);
		mIsAdKitConfigured = true;
		updateCurrentCity();
		if (mGetAdPending) {
			getAd();
		}
	}

	/**
	 * Reads the configuration from the cache.
	 * @return The Properties loaded from cache. If none present null is returned.
	 */
	private Properties getConfigFromCache() {
		Properties configuration = new Properties();
		SharedPreferences preferences = mAdKitParentActivity.getPreferences(Activity.MODE_PRIVATE);
		String configurationByteArray = preferences.getString(CONFIG_PERSISTENCE_KEY, null);
		if (configurationByteArray != null) {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(configurationByteArray.getBytes());
			try {
				configuration.load(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			configuration = null;
		}
		return configuration;
	}

	/**
	 * Helper to cache the given config.
	 * @param pubAPIURL
	 * @param geoLocationURL
	 * @param categories
	 * @param cacheValidityPeriod
	 */
	private void cacheConfiguration(String pubAPIURL, String geoLocationURL, String categories, long cacheValidityPeriod) {
		mConfiguration = new Properties();
		mConfiguration.setProperty("PubAPIURL", pubAPIURL);
		mConfiguration.setProperty("GeoLocationURL", geoLocationURL);
		mConfiguration.setProperty("categories", categories);
		// The last updated time.
		long currentTimeMillis = System.currentTimeMillis();
		mConfiguration.setProperty("LastUpdatedTime", Long.toString(currentTimeMillis));
		mConfiguration.setProperty("CacheExpirationTime", Long.toString(currentTimeMillis + cacheValidityPeriod));
		SharedPreferences preferences = mAdKitParentActivity.getPreferences(Activity.MODE_PRIVATE);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			mConfiguration.store(outputStream, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String byteArrayString = outputStream.toString();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(CONFIG_PERSISTENCE_KEY, byteArrayString);
		editor.commit();
	}

	/**
	 * @return the mCurrentBanner
	 */
	public AdBannerView getCurrentBanner() {
		return mCurrentBanner;
	}

	/**
	 * @return the mAdKitParentActivity
	 */
	public Activity getParentActivity() {
		return mAdKitParentActivity;
	}

	public SearchResults getCurrentSearchResults() {
		return mCurrentSearchResults;
	}

	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	public String getCurrentCity() {
		return mCurrentCity;
	}

	/**
	 * Returns the current View if AdKit to be displayed.
	 * @return The view to be displayed.
	 */
	public View getAdView() {
		return mBannerFrame;
	}

	public AdKitDelegate getAdKitDelegate() {
		return mAdKitDelegate;
	}

	public void getAd() {
		mGetAdPending = true;
		getAd(true);
	}
	public void getAdWithNotification() {
		mGetAdPending = true;
		mNotifyGetAdSuccess = true;
		getAd(true);
	}
	private void getAd(boolean isClientRequest) {
		if (mCurrentLocation.getTime() == 0 &&
				mCurrentLocation.getLatitude() == 0 &&
				mCurrentLocation.getLongitude() == 0 &&
				mCurrentLocation.hasAltitude() == false) {
			Log.d(TAG, "Location is not available. No ads provided.");
			if (mNotifyGetAdSuccess) {
				mAdKitDelegate.getAdFailed();
				mNotifyGetAdSuccess = false;
			}
			return;
		}
		if (!mIsAdKitConfigured) {
			return;
		}
		// First determine which banner should be fetching/displaying data
		if (mNextSearchResults != null) {
			stopFlipTimer();
			mNumberOfCycles = 0; // Reset for the new category.
			sTracker.reportImpressions();
			mCurrentSearchResults = mNextSearchResults;
			mNextSearchResults = null;
			mNextCategory = AdCategory.getCategory();
			// The current banner should be reset.
			AdBannerView adBannerView;
			AdBannerView prevBanner = mCurrentBanner;
			if (mCurrentBanner == mFrontBanner) {
				// We set the results on the back banner.
				adBannerView = mBackBanner;
			} else {
				// We set the results on the front banner.
				adBannerView = mFrontBanner;
			}
			adBannerView.setResults(mCurrentSearchResults);
			adBannerView.showNextAd(false);
			mBannerFlipper.showNext();
			if (mNotifyGetAdSuccess) {
				mAdKitDelegate.getAdSucceeded();
				mNotifyGetAdSuccess = false;
			}
			mCurrentBanner = adBannerView;
			// Clear the previous banner's results so that they can be garbage collected.
			prevBanner.setResults(null);
			startFlipTimer();
		}
		try {
			StringBuffer adUrl = new StringBuffer(getURL(mAdKitDelegate.getSiteID(), mVisitorID, mCurrentLocation, mNextCategory.getSearchTerm()));
			Hashtable<String, Integer> targetingParams = mAdKitDelegate.getTargetingParameters();
			if (targetingParams != null && targetingParams.size() > 0) {
				Enumeration<String> keys = targetingParams.keys();
				while(true) {
					String currKey = keys.nextElement();
					adUrl.append("&");
					adUrl.append(URLEncoder.encode(currKey,"UTF-8"));
					adUrl.append("=");
					adUrl.append(URLEncoder.encode(targetingParams.get(currKey).toString(),"UTF-8"));
					if (!keys.hasMoreElements()) {
						break;
					}
				}
			}
			URLFetcher adFetcher = new URLFetcher(this, adUrl.toString(), null);			
			Log.d(TAG, "Fetching Ads: " + adUrl);
			new Thread(adFetcher).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startAdAutoRefresh() {
		Log.d(TAG, "Starting Autorefresh");
		mAutoRefreshMode = true;
	}

	public void stopAdAutoRefresh() {
		Log.d(TAG, "StopAutorefresh");
		mAutoRefreshMode = false;
	}

	public boolean isInAutoRefreshMode() {
		return mAutoRefreshMode;
	}

	public boolean isInFullScreenMode() {
		return mInFullScreenMode;
	}

	public void setInFullScreenMode(boolean inFullScreenMode) {
		mInFullScreenMode = inFullScreenMode;
	}

	public void startFlipTimer() {
		mFlipTimer = new Timer(LISTING_DISPLAY_DURATION, LISTING_DISPLAY_DURATION, this);
		mFlipTimer.start();
	}

	public void stopFlipTimer() {
		if (mFlipTimer != null) {
			mFlipTimer.cancel();
			mFlipTimer = null;
		}
	}

	@Override
	public void onFinish(Timer timer) {
		if (timer == mFlipTimer) {
			AdBannerView prevBanner = mCurrentBanner;
			AdBannerView nextBanner;

			if (mCurrentBanner == mFrontBanner) {
				nextBanner = mBackBanner;
			} else {
				nextBanner = mFrontBanner;
			}
			if ((mAutoRefreshMode && ( mNumberOfCycles >= MAX_NUMBER_OF_CYCLES ) && mBannerFrame.hasWindowFocus())) {
				// timer is restarted at the end of this block..
				if (mNextSearchResults != null) {
					// Report impressions for the current appid
					sTracker.reportImpressions();
					// Reset the flipCount
					mNumberOfCycles = 0;

					// Switch the banners.
					mCurrentSearchResults = mNextSearchResults;
					mNextSearchResults = null;
					mNextCategory = AdCategory.getCategory();
					// The current banner should be reset.
					final AdBannerView adBannerView;
					adBannerView = nextBanner;
					adBannerView.setResults(mCurrentSearchResults);
					final AdBannerView view = adBannerView;
					Runnable updateBanner = new Runnable() {
						public void run() {
							view.showNextAd(false);
							mBannerFlipper.showNext();
						}
					};
					mUIUpdateHandler.post(updateBanner);
					mCurrentBanner = adBannerView;
					// Clear the previous banner's results so that they can be garbage collected.
					prevBanner.setResults(null);
					startFlipTimer();
				} else {
					// Display the next ad in queue.
					final int nextAdIndex = mCurrentBanner.getCurrentAdIndex() + 1;
					Runnable updateBanner = new Runnable() {
						public void run() {
							mCurrentBanner.showNextAd(true);
						}
					};
					mUIUpdateHandler.post(updateBanner);
					if (nextAdIndex + 1 >= mCurrentSearchResults.getSearchListings().size()) {
						mNumberOfCycles++;
					}
				}
				getAd(false);
			} else if (mCurrentSearchResults != null) {
				// We have data in mCurrentSearchResults but we are not allowed to get more data
				// so we simple flip the display.
				final int nextAdIndex = mCurrentBanner.getCurrentAdIndex() + 1;
				Runnable updateBanner = new Runnable() {
					public void run() {
						mCurrentBanner.showNextAd(true);
					}
				};
				mUIUpdateHandler.post(updateBanner);
				if (nextAdIndex + 1 >= mCurrentSearchResults.getSearchListings().size()) {
					mNumberOfCycles++;
				}
			} else {
				getAd(false);
			}
			// Restart the flip timer.
			startFlipTimer();
		}
	}

	@Override
	public void onTick(Timer timer) {

	}

	public void pause() {
		stopFlipTimer();
		((LocationManager)mAdKitParentActivity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		sTracker.persistTrackingData(mAdKitParentActivity);
		mPaused = true;
		Log.d(TAG, "Pausing");
	}

	public void resume() {
		if (mPaused) {
			Log.d(TAG, "Resuming");
			sTracker.loadPersistedTrackingData(mAdKitParentActivity);
			startLocationNotification();
			startFlipTimer();
		}
	}

	private AdKitHelper(AdKitDelegate adKitDelegate) {
		mAdKitDelegate = adKitDelegate;
		mAdKitParentActivity = (Activity)mAdKitDelegate.getApplicationContext();

		mBannerFrame = new BannerView(adKitDelegate.getApplicationContext(), this);
		ViewGroup.LayoutParams frameLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mBannerFrame.setLayoutParams(frameLayoutParams);
		// We start off with the front banner being viewed.
		mFrontBanner = new AdBannerView(mAdKitDelegate.getApplicationContext());
		mBackBanner = new AdBannerView(mAdKitDelegate.getApplicationContext());
		mCurrentBanner = mFrontBanner;
		/*
		 * In order to provide the custom animation we create our own flipper that animates during a screen flip. 
		 */
		mBannerFlipper = new ViewFlipper(mAdKitDelegate.getApplicationContext());
		Animation outAnimation = AnimationFactory.verticalFlipOut();
		outAnimation.setDuration(400);
		Animation inAnimation = AnimationFactory.verticalFlipIn();
		inAnimation.setStartOffset(390);
		inAnimation.setDuration(400);
		mBannerFlipper.setInAnimation(inAnimation);
		mBannerFlipper.setOutAnimation(outAnimation);
		sTracker.loadPersistedTrackingData(mAdKitParentActivity);
		mUIUpdateHandler = new Handler();

		mVisitorID = getDeviceID();
		loadConfiguration(mAdKitParentActivity);
		// Register for location notification update so that we can refresh our views appropriately.
		startLocationNotification();
		updateCurrentCity();
	}

	private String getDeviceID() {
		TelephonyManager telManager = (TelephonyManager)mAdKitParentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telManager.getDeviceId();
		Log.d(TAG, "Device Id: " +deviceId);
		try {
			long numericDeviceId = (deviceId == null) ? 0 : Long.parseLong(deviceId);
			if (numericDeviceId == 0) {
				SharedPreferences preferences = mAdKitParentActivity.getPreferences(Activity.MODE_PRIVATE);
				deviceId = preferences.getString(PERSISTENCE_KEY, null);
				if (deviceId == null) {
					String prefix = "VISITOR";
					long randomVisitorID = (long) (Math.pow(10d, 18) * Math.random());
					deviceId = prefix + Long.toString(randomVisitorID);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(PERSISTENCE_KEY, deviceId);
					editor.commit();
				}
			}
		} catch (NumberFormatException e) {
		}
		return deviceId;
	}


	private String getURL(String appId, String visitorID, Location location, String searchTerm) throws UnsupportedEncodingException {
		String urlEncodedSearchTerm  = URLEncoder.encode(searchTerm, "UTF-8");
		String urlStr = String.format(mPubAPIURL, appId, visitorID, location.getLatitude() + ":" + location.getLongitude(), urlEncodedSearchTerm);
		return urlStr;
	}



	@Override
	public void processResponse(String url, Object callbackObject,
			ByteArrayOutputStream dataStream) {
		String responseString = dataStream.toString();
		boolean bannerUpdateSuccessF = false;
		if (responseString != null && responseString.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(responseString);
				JSONObject searchResult = jsonObject.getJSONObject("searchResult");
				JSONObject metaProperties = searchResult.getJSONObject("metaProperties");
				JSONObject searchListings = searchResult.getJSONObject("searchListings");
				if (metaProperties.getInt("listingCount") > 0 && searchListings != null) {
					mNextSearchResults = new SearchResults(mNextCategory, metaProperties, searchListings.getJSONArray("searchListing"));
					bannerUpdateSuccessF = true;
				} else {
					mNextSearchResults = null;
				}
				if (mCurrentSearchResults == null && mNextSearchResults != null) {
					mCurrentSearchResults = mNextSearchResults;
					mNextSearchResults = null;
					mNextCategory = AdCategory.getCategory();
					mFrontBanner.setResults(mCurrentSearchResults);
					Runnable updateBanner = new Runnable() {
						public void run() {
							mFrontBanner.showNextAd(false);
							mBannerFlipper.showNext();
							mBannerFlipper.removeView(mInitialBanner);
							mBannerFlipper.addView(mBackBanner);
							startFlipTimer();
						}
					};
					mUIUpdateHandler.post(updateBanner);
					bannerUpdateSuccessF = true;
				}
			} catch (JSONException e) {
				mNextCategory = AdCategory.getCategory();
				Log.d(TAG, "Error parsing the JSON");
				Log.d(TAG, e.getMessage());
			}
			if (mNotifyGetAdSuccess) {
				if (bannerUpdateSuccessF){
					mAdKitDelegate.getAdSucceeded();
				} else {
					mAdKitDelegate.getAdFailed();
				}
				mNotifyGetAdSuccess = false;
			}
		}
	}

	@Override
	public void processFailure(String url, Object callbackObject,
			int responseCode) {
		if (mNotifyGetAdSuccess) {
			mAdKitDelegate.getAdFailed();
			mNotifyGetAdSuccess = false;
		}
		Log.d(TAG, ">>> GetAd Failed URL=" + url + "\n>>> ResponseCode=" + responseCode);
	}

	@Override
	public void processException(String url, Object callbackObject,
			Exception exception) {
		if (mNotifyGetAdSuccess) {
			mAdKitDelegate.getAdFailed();
			mNotifyGetAdSuccess = false;
		}
		Log.d(TAG, ">>> GetAd Exception URL=" + url + "\n>>> Exception=" + exception.getMessage());
	}

	private void startLocationNotification() {
		LocationManager locationManager = (LocationManager)mAdKitDelegate.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		String locationProvider = locationManager.getAllProviders().get(0);
		locationManager.requestLocationUpdates(locationProvider, LOCATION_UPDATE_TIME_DELTA, LOCATION_UPDATE_DIST_DELTA, this);
		mCurrentLocation = locationManager.getLastKnownLocation(locationProvider);
		if (mCurrentLocation == null) {
			mCurrentLocation = new Location(locationProvider);
		}
		Log.d(TAG, "LocationProvider:" + locationProvider);
		Log.d(TAG, "InitialLocation:" + mCurrentLocation.getLatitude() + mCurrentLocation.getLongitude());
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		updateCurrentCity();
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	private void updateCurrentCity() {
		if (mIsAdKitConfigured && mCurrentLocation != null) {
			/**
			 * Anonymous class to asynchronously download geo content.
			 */
			try {

				URLFetcherListener geoFetcherListener = new URLFetcherListener() {

					@Override
					public void processResponse(String url, Object callbackObject,
							ByteArrayOutputStream dataStream) {
						String responseString = dataStream.toString();
						if (responseString != null && responseString.length() > 0) {
							try {
								JSONObject jsonObject = new JSONObject(responseString);
								JSONArray locations = jsonObject.getJSONArray("locations");
								String city = ((JSONObject)locations.get(0)).getString("city");
								if (city != null && city.length() > 0) {
									mCurrentCity = city;
								}
							} catch (JSONException e) {
								Log.d(TAG, "Error parsing the JSON");
								Log.d(TAG, e.getMessage());
							}
						}
					}
					@Override
					public void processFailure(String url, Object callbackObject,
							int responseCode) {
						System.out.println(
								">>> GetCity Failed URL=" + url + "\n>>>ResponseCode=" + responseCode);
					}
					@Override
					public void processException(String url, Object callbackObject,
							Exception exception) {
						System.out.println(
								">>> GetCity Exception URL=" + url + "\n>>> Exception=" + exception.getMessage());
					}
				};
				String geoLocationURL = String.format(mGeoLocationURL, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
				URLFetcher geoFetcher = new URLFetcher(geoFetcherListener, geoLocationURL, null);
				geoFetcher.setRequestProperty("X-YPC-Partner-Id", "adkit");

				new Thread(geoFetcher).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Custom layout to capture focus change events.
	 */
	public class BannerView extends LinearLayout {

		AdKitHelper mAdKitHelperInstance;
		public BannerView(Context context, AdKitHelper adKitHelperInstance) {
			super(context);
			mAdKitHelperInstance = adKitHelperInstance;
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			if (hasWindowFocus) {
				Log.d(TAG, "Banner got focus");
				mAdKitHelperInstance.resume();
			} else {
				Log.d(TAG, "Banner lost focus");
				mAdKitHelperInstance.pause();
			}
		}
	}

	/**
	 * The Initial Banner for AdKit.<br>
	 * The modules on this banner are fixed and contain the Logo and the current Category caption.
	 *
	 */
	public static class InitialBanner extends RelativeLayout {

		public InitialBanner(Context context, AdCategory adCategory) {
			super(context);
			mLogo = new ImageView(context);
			mLogo.setId(((int) (Math.random() * Integer.MAX_VALUE)) + 100);
			mLogo.setImageDrawable(ImageResources.getImage("logo"));
			addView(mLogo);
			mCaption = new TextView(context);
			mCaption.setId(mLogo.getId() + 1);
			mCaption.setText(adCategory.getSlogan());
			addView(mCaption);
			Styler.styleInitialBanner(this);
		}

		public ImageView getLogo() {
			return mLogo;
		}

		public TextView getCaption() {
			return mCaption;
		}
	}
}
