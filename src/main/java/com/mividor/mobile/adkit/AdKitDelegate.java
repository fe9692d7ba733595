package com.mividor.mobile.adkit;

import android.content.Context;

import java.util.Hashtable;

/**
 * The delegate interface. Any host that wishes to receive a banner is requred to implement this
 * interface. The required methods allow the AdKit implementation to request required info
 * necessary to complete annalytics or request required services.
 */
public interface AdKitDelegate {
    //Targeting Parameters
    //Optional parameters
    public static String TARGETING_PARAM_AREA_CODE = "area";
    /**
     * Interface fields are implicitly public static final, so these keys are constants even
     * without final. Use them as keys in the table returned by getTargetingParameters, whose
     * values are Integers. A Hashtable accepts neither null keys nor null values, so leave a
     * parameter out rather than mapping it to null.
     */
    public static String TARGETING_PARAM_DMA = "dma";
    public static String TARGETING_PARAM_POSTAL_CODE = "zip";
    public static String TARGETING_PARAM_EDUCATION = "edu";
    public static String TARGETING_PARAM_INCOME = "income";
    public static String TARGETING_PARAM_DOB = "dob";
    public static String TARGETING_PARAM_ETHNICITY = "eth";
    public static String TARGETING_PARAM_AGE = "age";
    public static String TARGETING_PARAM_GENDER = "gender";
    public static String TARGETING_PARAM_MARITAL = "marital";
    
    /** 
     * get the context corresponding to the primary activity of the client 
     * application from the delegate         
     *        
     * @return Context corresponding to the client's primary activity
     */
    Context getApplicationContext();
    
    /**     
     * used by the AdKit to report on the success of the fetch call.
     *       
     */
    void getAdSucceeded();
    
    /**     
     * used by the AdKit to report on the failure of the fetch call.
     *       
     */
    void getAdFailed();

    /**     
     * used by the AdKit to report that the fullscrreen display has been closed.
     *       
     */    
    void fullScreenViewClosed();

    /**     
     * used by the AdKit to report that the fullscrreen display has become active.
     *       
     */    
    void fullScreenViewActivated();
    
    /**
     * This method retrieves the Partner ID of the applicaiton for API calls
     * @return
     */
    String getPartnerID();
    
    /**
     * This method retrieves the Site ID of the applicaiton for API calls
     * @return
     */
    String getSiteID();
    
    /**
     * This method retrieves the Targetting Parameters required for the ad calls
     * to be more relevant
     * 
     * @return Hashtable holding the key values for the targetting parameters. Null if not specific targetting is needed
     */
    Hashtable<String, Integer> getTargetingParameters();
}
