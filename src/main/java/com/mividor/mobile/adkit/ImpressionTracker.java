/*
 * Keeps one shared table of ad listing ids shown under each tracking URL, sends them as impression
 * reports, and fires one-off click and phone tracking requests for single listings. Impressions
 * come in through addImpression, which mipPageRequested calls for every listing of a result set.
 * reportImpressions then sends one request per URL, carrying that URL's ids joined by underscores.
 * Each success callback trims the ids it sent through TrackingInfo.setReported.
 * persistTrackingData and loadPersistedTrackingData carry unsent entries across restarts in the
 * activity's private preferences, so loading should happen before new impressions are added. Each
 * request runs a URLFetcher on a new thread, and with ENABLE_TEST_MODE set a second copy goes to
 * TRACKER_TEST_URL with the real URL appended.
 */
package com.mividor.mobile.adkit;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Obtained only through getInstance; the private constructor makes every caller share one table.
 */
public class ImpressionTracker {
    static String TAG = "AdKit.ImpressionTracker";
    /**
     * Click type codes appended as the tl query parameter by the click reporting methods; the
     * values are sent as they stand.
     */
    static int BANNER_CLICK_TYPE = 1461;
    static int PHONE_CALL_CLICK_TYPE = 82;
    static int PHONE_CONFIRM_CLICK_TYPE = 1462;
    static int MORE_BUSINESS_INFO_CLICK_TYPE = 7;
    static int LISTING_IN_SRP_CLICK_TYPE = 1600;
    
    
    /**
     * Prefix for the duplicate request each method sends when ENABLE_TEST_MODE is true; the real
     * tracking URL is appended directly after it.
     */
    String TRACKER_TEST_URL = "http://203.0.113.34?";
    boolean ENABLE_TEST_MODE = false;
    
    private static ImpressionTracker _instance;
    /**
     * Preferences key under which persistTrackingData stores the serialized table and
     * loadPersistedTrackingData reads it back.
     */
    private String PERSISTENCE_KEY = "adkit.tracking.info";
    /**
     * Maps each tracking URL to the listing ids not yet confirmed for it. Hashtable rejects null
     * keys, so a null tracking URL passed to addImpression throws NullPointerException.
     */
    private  Hashtable<String, TrackingInfo> mTrackingInfo;
    
    private ImpressionTracker() {
        mTrackingInfo = new Hashtable<String, TrackingInfo>();
    }
    
    /**
     * Lazily creates the single instance; synchronized so two first calls cannot each build one
     * and split the table.
     */
    public static synchronized ImpressionTracker getInstance() {
        if (_instance == null) {
            _instance = new ImpressionTracker();
        }
        Log.d(TAG, "ImpressionTracker instance requested");
        return _instance;
    
    }
    
    /**
     * Activity.getPreferences names its file after the activity class, so the same activity class
     * must be passed here as to persistTrackingData. Each parsed entry is put under its URL,
     * replacing any entry already held for that URL, so call this before impressions are added.
     */
    public void loadPersistedTrackingData(Activity activity) {
        Log.d(TAG, "Loading persisted tracking data");
        SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
        String persistString = prefs.getString(PERSISTENCE_KEY, null);
        if (persistString != null) {
           //Format: url;tracked;id_id_id|url;tracked;id...
           String[] trackingInfoStrings = persistString.split("\\|");
           for(int i=0; i < trackingInfoStrings.length; i++) {
               String[] trackingInfoString = trackingInfoStrings[i].split(";");
               String trackingURL = trackingInfoString[0];
               // parseBoolean yields true only for "true" in any letter case; anything else gives
               // false.
               boolean trackingFlag = Boolean.parseBoolean(trackingInfoString[1]);
               TrackingInfo trackingInfo = new TrackingInfo(trackingURL, trackingFlag);
               String[] listingIds = trackingInfoString[2].split("_");
               for(int j=0; j<listingIds.length; j++) {
                   trackingInfo.addListingId(listingIds[j]);
               }
               mTrackingInfo.put(trackingURL, trackingInfo);

           }
           
        }
            
    }
    
    /**
     * Creates an unflagged entry for trackURL on first use. Adding a new id to an entry that is
     * already flagged clears the flag in addListingId, so the entry is reported again instead of
     * being dropped.
     */
    public void addImpression(String trackURL, SearchListing paidListing) {
        Log.d(TAG, "Adding impression for listing:" + paidListing.getId());
        TrackingInfo trackingInfo = mTrackingInfo.get(trackURL);
        if (trackingInfo == null) {
            trackingInfo = new TrackingInfo(trackURL, false);
            mTrackingInfo.put(trackURL, trackingInfo);
        }
        
        // The id is stored as a string; a repeat of an id already held for this URL is ignored by
        // the set inside TrackingInfo.
        trackingInfo.addListingId(String.valueOf(paidListing.getId()));
    }
    
    /**
     * Sends one request per unreported tracking URL. An entry leaves the table only after its
     * success callback flagged it, once no unsent id remained, and a later report or persist pass
     * removed it. A failed request is therefore repeated on the next call.
     */
    public void reportImpressions() {
        //Remove already tracked ads
        for (Iterator<Map.Entry<String, TrackingInfo>> iter = mTrackingInfo.entrySet().iterator(); iter.hasNext();) {
            // Flagged entries had all their ids confirmed by an earlier success callback; removing
            // through the iterator avoids ConcurrentModificationException during the loop.
            Map.Entry<String, TrackingInfo> entry = iter.next();
            TrackingInfo trackingInfo = entry.getValue();
            if(trackingInfo.isTracked()) {
                iter.remove();
            }
        }

        
        // Each remaining entry gets its own request, even one whose earlier request has not
        // answered yet, so the same ids can be sent twice; setReported ignores the second
        // confirmation.
        for (Map.Entry<String, TrackingInfo> trackingInfo: mTrackingInfo.entrySet()) {
            try {
                // The URL key is passed to the fetcher as the callback object, so the success
                // handler can find the entry it reported and drop the ids this request sent.
                final String reportedIds = trackingInfo.getValue().getListingIdsString();
                // One listener serves both the real and the test request, so either success trims
                // the entry.
                URLFetcherListener urlFetcherListener = new URLFetcherListener() {

                    public void processResponse(String returnedURL, Object object, ByteArrayOutputStream responseData) {
                        // Null when an earlier confirmation flagged the entry and a later report
                        // or persist pass removed it.
                        TrackingInfo reported = mTrackingInfo.get(object);
                        if (reported != null) {
                            reported.setReported(reportedIds);
                        }
                        Log.d(TAG, "Successfully reported impressions " + reportedIds);
                        
                    }

                    // Failure and exception paths only log and leave the table untouched.
                    public void processFailure(String returnedURL, Object object, int statusCode) {
                        Log.d(TAG, "ReportAds Failed URL=" + returnedURL + " ResponseCode=" + statusCode);
                        
                    }

                    public void processException(String returnedURL, Object object, Exception exception) {
                        Log.d(TAG, "ReportAds Exception URL=" + returnedURL + " Exception=" + exception.getMessage());
                        
                    }

                };
                Log.d(TAG, "Reporting impressions for listings:" + trackingInfo.getValue().getListingIdsString());
                
                // The test copy uses the same callback object, so its success also reaches
                // setReported for this entry.
                if(ENABLE_TEST_MODE) {
                    URLFetcher urlFetcherTest = new URLFetcher(urlFetcherListener, TRACKER_TEST_URL + trackingInfo.getValue().getTrackingURL() + "&ypid=" + trackingInfo.getValue().getListingIdsString(), trackingInfo.getKey());
                    new Thread(urlFetcherTest).start();
                }
                
                // Example: an entry holding 11 and 12 requests its tracking URL followed by
                // "&ypid=11_12". The ids string is read again here, so an id added after
                // reportedIds was captured may be sent now yet stay pending until a later request
                // confirms it.
                URLFetcher urlFetcher = new URLFetcher(urlFetcherListener, trackingInfo.getValue().getTrackingURL() + "&ypid=" + trackingInfo.getValue().getListingIdsString(), trackingInfo.getKey());
                new Thread(urlFetcher).start();
            } catch(Exception ex) {
                // Any exception while building or starting a request is logged and the loop moves
                // on to the next entry.
                ex.printStackTrace();
            }
            
        }
        
        
    }

    /**
     * Drops flagged entries from the table itself, then writes the rest to the activity's private
     * preferences, replacing whatever was stored.
     */
    public void persistTrackingData(Activity activity) {
      //Remove already tracked ads
        for (Iterator<Map.Entry<String, TrackingInfo>> iter = mTrackingInfo.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, TrackingInfo> entry = iter.next();
            TrackingInfo trackingInfo = entry.getValue();
            if(trackingInfo.isTracked()) {
                iter.remove();
            }
        }

        // Stays null while no entry remains, so an empty table stores null and
        // loadPersistedTrackingData then finds nothing to load.
        String serzImpressions = null;
        for (Map.Entry<String, TrackingInfo> trackingInfo: mTrackingInfo.entrySet()) {
            if (serzImpressions == null) {
                serzImpressions = "";
            } else {
                serzImpressions += "|";
            }
            // Example: A with ids 11_12 and B with id 7 give "A;false;11_12|B;false;7". The flag
            // field is normally false because flagged entries were just removed. Entry order
            // follows Hashtable iteration, which loading does not depend on.
            serzImpressions += trackingInfo.getKey() + ";" + trackingInfo.getValue().isTracked() + ";" + trackingInfo.getValue().getListingIdsString();
        }
        SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PERSISTENCE_KEY, serzImpressions);
        // commit writes to storage before returning.
        edit.commit();
        
    }
    
    /**
     * Sends one request to the listing's business track URL with the listing id as the callback
     * object; outcomes are only logged.
     */
    public void reportBusinessDetailImpression(String businessDetailTrackURL, SearchListing paidListing) {
        URLFetcherListener urlFetcherListener = new URLFetcherListener() {

            public void processResponse(String returnedURL, Object object, ByteArrayOutputStream responseData) {
                Log.d(TAG, "Successfully reported business detail tracking for listing:" + object);
                
            }

            public void processFailure(String returnedURL, Object object, int statusCode) {
                System.out.println(">>>" + returnedURL);
                Log.d(TAG, "BusinessDetail Failed URL=" + returnedURL + "\n>>>ResponseCode=" + statusCode);
                
            }

            public void processException(String returnedURL, Object object, Exception exception) {
                Log.d(TAG, "BusinessDetail Exception URL=" + returnedURL + "\n>>> Exception=" + exception.getMessage());
                
            }

        };
        // Test copy, sent before the real request and sharing its listener.
        if(ENABLE_TEST_MODE) {
            URLFetcher urlFetcherTest = new URLFetcher(urlFetcherListener, TRACKER_TEST_URL + paidListing.getBusinessTrackURL(), paidListing.getId());
            new Thread(urlFetcherTest).start();
        }
        
        URLFetcher urlFetcher = new URLFetcher(urlFetcherListener, paidListing.getBusinessTrackURL(), paidListing.getId());
        new Thread(urlFetcher).start();
        Log.d(TAG, "Reporting business detail tracking for listing:" + paidListing.getId());
        
    }
    
    /**
     * Reports a banner click for habListing, then its business detail request, then queues an
     * impression for every listing in searchResults under the results' tracking request URL. The
     * impression loop sits outside the try, so it runs even when a click request fails to start;
     * it only queues ids, which go out on the next reportImpressions call.
     */
    public void mipPageRequested(SearchResults searchResults, SearchListing habListing) {
        try {
            URLFetcherListener urlFetcherListener = new URLFetcherListener() {

                public void processResponse(String returnedURL, Object object, ByteArrayOutputStream responseData) {
                    Log.d(TAG, "Successfully reported click tracking for listing:" + object);
                    
                }

                public void processFailure(String returnedURL, Object object, int statusCode) {
                    Log.d(TAG, "ClickTracking Failed URL=" + returnedURL + "\n>>>ResponseCode=" + statusCode);
                    
                }

                public void processException(String returnedURL, Object object, Exception exception) {
                    Log.d(TAG, "ClickTracking Exception URL=" + returnedURL + "\n>>> Exception=" + exception.getMessage());
                    
                }

            };
            Log.d(TAG, "Reporting click tracking for listing:" + habListing.getId());
            if(ENABLE_TEST_MODE) {
                URLFetcher urlFetcherTest = new URLFetcher(urlFetcherListener, TRACKER_TEST_URL + habListing.getClickTrackURL() + "&tl=" + BANNER_CLICK_TYPE, habListing.getId());
                new Thread(urlFetcherTest).start();
            }
            // Example: the click track URL gets "&tl=" plus BANNER_CLICK_TYPE appended, ending in
            // "&tl=1461".
            URLFetcher urlFetcher = new URLFetcher(urlFetcherListener, habListing.getClickTrackURL() + "&tl=" + BANNER_CLICK_TYPE, habListing.getId());
            new Thread(urlFetcher).start();
            
            //Report business detail track url also
            reportBusinessDetailImpression(searchResults.getTrackingRequestURL(), habListing);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        //Add impressions for the listings being displayed
        for (SearchListing paidListing: searchResults.getSearchListings()) {
            addImpression(searchResults.getTrackingRequestURL(), paidListing);
        }
        
    }
    
    /**
     * Reports with PHONE_CALL_CLICK_TYPE and adds the listing's phone number, stripped of
     * formatting, as the tn parameter.
     */
    public void phoneDialConfrimationShown(SearchListing habListing) {
        try {
            URLFetcherListener urlFetcherListener = new URLFetcherListener() {

                public void processResponse(String returnedURL, Object object, ByteArrayOutputStream responseData) {
                    Log.d(TAG, "Successfully reported phone dial confirmation for listing:" + object);
                    
                }

                public void processFailure(String returnedURL, Object object, int statusCode) {
                    Log.d(TAG, "PhoneDialConfirm Failed URL=" + returnedURL + "\n>>>ResponseCode=" + statusCode);
                    
                }

                public void processException(String returnedURL, Object object, Exception exception) {
                    Log.d(TAG, "PhoneDialConfirm Exception URL=" + returnedURL + "\n>>> Exception=" + exception.getMessage());
                    
                }

            };
            // Strips only dashes, parentheses and spaces: "(800) 555-0100" becomes "8005550100",
            // while dots or a leading plus stay. A null phone throws NullPointerException, which
            // the catch below logs, so nothing is sent.
            String listingphone = habListing.getPhone().replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
            Log.d(TAG, "Reporting phone dial confirmation for listing:" + habListing.getId() + ">>>" + listingphone);
            if(ENABLE_TEST_MODE) {
                URLFetcher urlFetcherTest = new URLFetcher(urlFetcherListener, TRACKER_TEST_URL + habListing.getClickTrackURL() + "&tl=" + PHONE_CALL_CLICK_TYPE + "&tn=" + listingphone, habListing.getId() + ">>>" + listingphone);
                new Thread(urlFetcherTest).start();
            }
            // The callback object joins the id and the number with ">>>", which is what the
            // success log prints.
            URLFetcher urlFetcher = new URLFetcher(urlFetcherListener, habListing.getClickTrackURL() + "&tl=" + PHONE_CALL_CLICK_TYPE + "&tn=" + listingphone, habListing.getId() + ">>>" + listingphone);
            new Thread(urlFetcher).start();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same pattern as the phone confirmation report, but with PHONE_CONFIRM_CLICK_TYPE and no
     * phone number.
     */
    public void phoneDialed(SearchListing habListing) {
        try {
            URLFetcherListener urlFetcherListener = new URLFetcherListener() {

                public void processResponse(String returnedURL, Object object, ByteArrayOutputStream responseData) {
                    Log.d(TAG, "Successfully reported phone dialed for listing:" + object);
                    
                }

                public void processFailure(String returnedURL, Object object, int statusCode) {
                    Log.d(TAG, "PhoneDial Failed URL=" + returnedURL + "\n>>>ResponseCode=" + statusCode);
                    
                }

                public void processException(String returnedURL, Object object, Exception exception) {
                    Log.d(TAG, "PhoneDial Exception URL=" + returnedURL + "\n>>> Exception=" + exception.getMessage());
                    
                }

            };
            Log.d(TAG, "Reporting phone dialed for listing:" + habListing.getId());
            if(ENABLE_TEST_MODE) {
                URLFetcher urlFetcherTest = new URLFetcher(urlFetcherListener, TRACKER_TEST_URL + habListing.getClickTrackURL() + "&tl=" + PHONE_CONFIRM_CLICK_TYPE, habListing.getId());
                new Thread(urlFetcherTest).start();
            }
            URLFetcher urlFetcher = new URLFetcher(urlFetcherListener, habListing.getClickTrackURL() + "&tl=" + PHONE_CONFIRM_CLICK_TYPE, habListing.getId());
            new Thread(urlFetcher).start();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same single-request pattern, with MORE_BUSINESS_INFO_CLICK_TYPE as tl.
     */
    public void moreBusinessInfoRequested(SearchListing habListing) {
        try {
            URLFetcherListener urlFetcherListener = new URLFetcherListener() {

                public void processResponse(String returnedURL, Object object, ByteArrayOutputStream responseData) {
                    Log.d(TAG, "Successfully reported more business info requested for listing:" + object);
                    
                }

                public void processFailure(String returnedURL, Object object, int statusCode) {
                    Log.d(TAG, "MoreInfo Failed URL=" + returnedURL + "\n>>>ResponseCode=" + statusCode);
                    
                }

                public void processException(String returnedURL, Object object, Exception exception) {
                    Log.d(TAG, "MoreInfo Exception URL=" + returnedURL + "\n>>> Exception=" + exception.getMessage());
                    
                }

            };
            Log.d(TAG, "Reporting more business info requested for listing:" + habListing.getId());
            if(ENABLE_TEST_MODE) {
                URLFetcher urlFetcherTest = new URLFetcher(urlFetcherListener, TRACKER_TEST_URL + habListing.getClickTrackURL() + "&tl=" + MORE_BUSINESS_INFO_CLICK_TYPE, habListing.getId());
                new Thread(urlFetcherTest).start();
            }
            URLFetcher urlFetcher = new URLFetcher(urlFetcherListener, habListing.getClickTrackURL() + "&tl=" + MORE_BUSINESS_INFO_CLICK_TYPE, habListing.getId());
            new Thread(urlFetcher).start();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same single-request pattern, with LISTING_IN_SRP_CLICK_TYPE as tl.
     */
    public void listingClickedInMIP(SearchListing paidListing) {
        try {
            URLFetcherListener urlFetcherListener = new URLFetcherListener() {

                public void processResponse(String returnedURL, Object object, ByteArrayOutputStream responseData) {
                    Log.d(TAG, "Successfully reported listing clicked in MIP for listing:" + object);
                    
                }

                public void processFailure(String returnedURL, Object object, int statusCode) {
                    Log.d(TAG, "ListingClicked Failed URL=" + returnedURL + "\n>>>ResponseCode=" + statusCode);
                    
                }

                public void processException(String returnedURL, Object object, Exception exception) {
                    Log.d(TAG, "ListingClicked Exception URL=" + returnedURL + "\n>>> Exception=" + exception.getMessage());
                    
                }

            };
            Log.d(TAG, "Reporting listing clicked in MIP for listing:" + paidListing.getId());
            if(ENABLE_TEST_MODE) {
                URLFetcher urlFetcherTest = new URLFetcher(urlFetcherListener, TRACKER_TEST_URL + paidListing.getClickTrackURL() + "&tl=" + LISTING_IN_SRP_CLICK_TYPE, paidListing.getId());
                new Thread(urlFetcherTest).start();
            }
            URLFetcher urlFetcher = new URLFetcher(urlFetcherListener, paidListing.getClickTrackURL() + "&tl=" + LISTING_IN_SRP_CLICK_TYPE, paidListing.getId());
            new Thread(urlFetcher).start();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
       }

    /**
     * Pending ids for one tracking URL. The set rejects duplicates, while mListingIdsString keeps
     * the same ids in insertion order joined by underscores, the form that is sent and persisted.
     * The methods that touch these fields are synchronized so that setReported and addListingId
     * cannot interleave and leave the set and the string out of step.
     */
    private class TrackingInfo {
        private  final String mTrackingURL;
        private  boolean mTracked;
        private  Set<String> mListingIds;
        /**
         * Null until the first id is added, and null again once every id has been confirmed; it
         * must always list exactly the ids in the set.
         */
        private  String mListingIdsString;
        
        public TrackingInfo(String trackingURL, boolean trackingFlag) {
            mTrackingURL=trackingURL;
            mTracked=trackingFlag;
            mListingIds= new HashSet<String>();
            mListingIdsString=null;
        }

        public String getTrackingURL() {
            return mTrackingURL;
        }
        
        public synchronized String getListingIdsString() {
            return mListingIdsString;
        }
        
        /**
         * Example: adding "11" then "12" gives "11_12" and returns true each time; adding "11"
         * again changes nothing and returns false. A newly added id clears the tracked flag.
         */
        public synchronized boolean addListingId(String listingId) {
            boolean result=false;
            if(mListingIds.add(listingId)) {
                if(mListingIdsString == null) {
                    mListingIdsString=listingId;
                } else {
                    mListingIdsString+="_"+listingId;
                }
                mTracked=false;
                result=true;
            }
            
            return result;
        }
        
        public synchronized boolean isTracked() {
            return mTracked;
        }
        
        /**
         * Set to true by setReported once every id was reported. Flagged entries are dropped on
         * the next report or persist pass.
         */
        public synchronized void setTracked(boolean value) {
            Log.d(TAG, "Setting the tracking flag for listings:" + mListingIdsString);
            mTracked=value;
        }

        /**
         * Called by the success callback in reportImpressions with the ids its request sent. Those
         * ids are dropped; ids added while the request was in flight stay to be sent, and the
         * entry is flagged only when none remain.
         */
        public synchronized void setReported(String reportedIds) {
            String unsent=null;
            if (!mListingIds.removeAll(Arrays.asList(reportedIds.split("_")))) {
                // a second request for the same ids: the first one's callback dropped them
                return;
            }
            // Rebuilds from the old string so id order is kept. Example: "11_12" was sent while
            // "13" arrived; the set keeps only 13, unsent becomes "13" and the flag stays false.
            // With no new ids, unsent stays null and the entry is flagged for removal.
            for (String listingId : mListingIdsString.split("_")) {
                if (mListingIds.contains(listingId)) {
                    unsent=(unsent == null) ? listingId : unsent + "_" + listingId;
                }
            }
            mListingIdsString=unsent;
            setTracked(unsent == null);
        }

    }
}
