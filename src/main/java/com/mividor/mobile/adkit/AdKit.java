package com.mividor.mobile.adkit;

import android.view.View;

/**
 * This is the main class and provides all the services that AdKit offers
 * The class depends totally on the host application for the access to its services
 * The only mechanism for this access is through the AdKitDelegate interface
 */
public class AdKit {
    //Private variables of the class
    private static AdKit _instance = null;
    /**
     * Every public method below forwards to this helper, which is set once in the constructor.
     */
    private AdKitHelper mAdKitHelper = null;
    
    /**
     * Private constructor is called lazily from the public creator method
     * @param adkitDelegate delegate instance must be specified
     */
    private AdKit(AdKitDelegate adkitDelegate) {
        // The delegate is passed on only here; AdKit itself keeps no reference to it.
        mAdKitHelper = AdKitHelper.getInstance(adkitDelegate);
    }
    
    /**
     * This is the main creator of this object for the client applications
     * @param adkitDelegate delegate instance must be specified
     * @return AdKit object
     */
    public synchronized static AdKit createAdKit(AdKitDelegate adkitDelegate) {
        //Lazily create the AdKit object
        if(_instance == null) {
            // Only the first call creates the instance; later calls return it and ignore their
            // delegate argument. The method is synchronized so concurrent first calls cannot
            // create two instances.
            _instance = new AdKit(adkitDelegate);
        }        
        
        return _instance;
    }
    
    /**
     * Method retrieves a View object ready to be used to hold the Ad.
     * 
     * @return A view object
     */
    public View getAdView() {
        return mAdKitHelper.getAdView();
    }
    
    /**
     * Method sends a fetch message. This will eventually cause display of an ad
     * depending on what type of view was previously retrieved by the user
     */
    public void getAd() {
    	// The outcome reaches the host through the delegate's getAdSucceeded or getAdFailed
    	// callbacks.
    	mAdKitHelper.getAd();
    }
    
    /**
     * Method sends a fetch message with notification. This will eventually cause display of an ad
     * depending on what type of view was previously retrieved by the user.
     */
    public void getAdWithNotification() {
        mAdKitHelper.getAdWithNotification();
    }
    
    /**
     * Method is called to start auto-refresh mode of operation
     */
    public void startAdAutoRefresh() {
        mAdKitHelper.startAdAutoRefresh();
    }
    
    /**
     * Method calls the mAdKitHelper object and stops the auto-refresh mode.
     */
    public void stopAdAutoRefresh() {
        mAdKitHelper.stopAdAutoRefresh();
    }
    
    /**
     * Method is called to check for auto-refresh mode
     * @return true if active false if not.
     */
    public boolean isInAutoRefreshMode() {
        return mAdKitHelper.isInAutoRefreshMode();
    }
    
    /**
     * Method returns true if the FullScreen is currently active. False otherwise
     * @return boolean
     */
    public boolean isInFullScreenMode() {
        return mAdKitHelper.isInFullScreenMode();
    }
    
    /**
     * Method is used to notify the Adkit that the application (Hosting AdView) has gone 
     * inactive
     */
    public void pause() {
        mAdKitHelper.pause();
    }
    
    /**
     * Method is called by the client after the pause so the that the Adkit helper can
     * resume its work
     */
    public void resume() {
        mAdKitHelper.resume();
    }
}
