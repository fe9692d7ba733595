package com.mividor.mobile.adkit;

import java.util.Random;

/**
 * Class represents an advertisement category
 * 
 * The class encapsulates name, slogan and search term for an ad to be fetched with the parameters
 */
public class AdCategory {
    private String mName;
    private String mSearchTerm;
    private String mSlogan;
    private static AdCategory[] sCategories;
    /**
     * Starts at -1, which matches no array index, so the first call never re-rolls. It is static,
     * so all callers share one history.
     */
    private static int mIndex = -1;
    
    /**
     * Constructor requires the parameters to initialize the ad.
     * 
     * @param name name of the ad category e.g. "Local Ads"
     * @param searchTerm search term for the category e.g. "Advertisers with Coupons"
     * @param slogan an appropriate slogan to be displayed with the ad i.e. "We understand local people and issues"
     */
    public AdCategory(String name, String searchTerm, String slogan) {
        mName = name;
        mSearchTerm = searchTerm;
        mSlogan = slogan;
    }
    
    /**
     * Method initializes the sCategories array
     * 
     * @param categories ad categories to be requested during AdKits operation
     */
    public static void initializeWithCategories(AdCategory[] categories) {
        // A null or empty array is rejected with a RuntimeException. A valid one is kept as given,
        // not copied, and replaces any earlier array.
        if (categories != null && categories.length > 0) {
            sCategories = categories;
        } else {
            throw new RuntimeException("AdCategory must be initialized with a valid category array");
        }
    }
    
    /**
     * This is the major method of this class. An ad category or search term
     * is returned each time the method is called. The category is picked at random,
     * avoiding the one returned by the previous call when possible
     * 
     * @return AdCategory a search term/category to be used for fetching the ads
     */
    public static AdCategory getCategory() {
        if (sCategories != null) {
            int previousIndex = mIndex;
            Random adRoller = new Random();
            mIndex = adRoller.nextInt(sCategories.length);
            // Re-rolls until the index differs from the last one. For example, with three
            // categories and previous index 1, only 0 or 2 is returned. With a single category the
            // loop is skipped and that category repeats.
            while (previousIndex == mIndex && sCategories.length > 1) {
                mIndex = adRoller.nextInt(sCategories.length);
            }
            
            return sCategories[mIndex];
        } else {
            throw new RuntimeException("AdCategory must be initialized before getAdCategory() is called");
        }
    }
    
    public String getName() {
        return mName;
    }
    
    public String getSearchTerm() {
        return mSearchTerm;
    }
    
    public String getSlogan() {
        return mSlogan;
    }
}
