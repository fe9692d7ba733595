/*
 * Turns one JSON listing object into display fields, treating any key whose text is blank after
 * trimming as absent (null). The constructor also measures the distance in miles from the device
 * location held by AdKitHelper, picks a fallback text for listings without reviews, and, when an
 * ad image URL is present, starts a URLFetcher on its own thread with this object as its listener.
 * The image therefore arrives later on that thread through processResponse, and getBannerImage
 * returns null until then, or for good if the fetch fails.
 */
package com.mividor.mobile.adkit;

import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.Html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchListing implements URLFetcherListener
	{	
	/**
	 * Keys tried in this order for the fallback text; the first non-blank one wins and later keys
	 * are not read.
	 */
	private static String [] sRatingAlternatives = {"slogan","description1","additionalText"};
		
	/**
	 * Meters in one statute mile, used to convert the meters that Location.distanceBetween
	 * returns.
	 */
	private double METERS_PER_MILE = 1609.344;
	
	private String mId;
	private String mName;
	private String mPhone;
	private boolean mOmitPhone;
	private String mStreet;
	private String mCity;
	private String mZip;
	private String mState;
	private String mURL;
	private String mClickTrackingURL;
	private String mBusinessTrackingURL;
	private int mNumReviews;
	
	private double mRating;
	private double mDistance;
	private double mLatitude;
	private double mLongitude;
	private boolean mHasLocation = false;
	private String m_openHours;
	private String mDescription;
	private String mRatingAltString;
	/**
	 * Written by the fetch thread in processResponse and read from elsewhere, hence volatile; null
	 * until the download finishes.
	 */
	private volatile BitmapDrawable mBannerImage;
	private String mBannerURL;
	
	public SearchListing(JSONObject jsonListing) throws JSONException
		{
		// Unlike the other fields, the id is kept untrimmed and may be empty. Every key read here
		// must exist in the object, or getString throws JSONException and the listing is not
		// built.
		mId = jsonListing.getString("listingId");
		mName = getListingElement("businessName", jsonListing);
		mPhone = getListingElement("phone", jsonListing);
		// Boolean.valueOf yields true only for "true" in any letter case, so any other text leaves
		// the phone shown.
		mOmitPhone = Boolean.valueOf(jsonListing.getString("omitPhone"));

		mURL = getListingElement("moreInfoURL", jsonListing);
		// The partner suffix is added only to a non-blank URL, so a missing URL stays null.
		if (mURL != null)
		    mURL += "%26partnerid%3DMOBWEB-26";

		mStreet = getListingElement("street", jsonListing);
		mCity = getListingElement("city", jsonListing);
		mZip = getListingElement("zip", jsonListing);
		mState = getListingElement("state", jsonListing);
		mClickTrackingURL = getListingElement("baseClickURL", jsonListing);
		// A blank baseClickURL leaves both tracking URLs null. String.replace swaps every "/c/" for "/d/".
		if (mClickTrackingURL != null)
		    mBusinessTrackingURL=mClickTrackingURL.replace("/c/","/d/");
		
		String numRatings = getListingElement("ratingCount", jsonListing);
		// Absent counts stay 0; non-numeric text throws NumberFormatException, which is not a
		// JSONException.
		if (numRatings != null) 
			mNumReviews = Integer.parseInt(numRatings);
		String rating = getListingElement("averageRating", jsonListing);
		if (rating != null) 
			mRating = Double.parseDouble(rating);
			
		String jsLat = getListingElement("latitude", jsonListing);
		String jsLon = getListingElement("longitude", jsonListing);
		// Both coordinates must be present; otherwise latitude and longitude stay 0.0 and
		// hasLocation stays false.
		if(jsLat != null && jsLon != null)
			{
			mLatitude = Double.parseDouble(jsLat);
			mLongitude = Double.parseDouble(jsLon);
			mHasLocation = true;
			}
		
		float [] results = new float[3];
		Location curLoc = AdKitHelper.getInstance().getCurrentLocation();
		
		// Needs a non-null current location. Without coordinates the distance is still computed,
		// then against 0,0, and AdBasicView hides it in that case. results[0] is in meters:
		// 3218.688 m / 1609.344 = 2.0 miles.
		Location.distanceBetween(curLoc.getLatitude() , curLoc.getLongitude(), mLatitude, mLongitude, results);
		mDistance = results[0] / METERS_PER_MILE;
		
		m_openHours = getListingElement("openHours", jsonListing);		
		mDescription = getListingElement("description1", jsonListing);

		// Stays empty when none of the alternative keys has text, so callers never get null here.
		mRatingAltString = "" ;
		for (int i = 0; i < sRatingAlternatives.length ; ++i)
		    {
		    String altRatingString = getListingElement(sRatingAlternatives[i], jsonListing);
		    
		    if (altRatingString != null && altRatingString.length() > 0)
			{
			// Html.fromHtml drops markup and decodes entities, so the fallback is plain text.
			mRatingAltString = Html.fromHtml(altRatingString).toString();
			break;
			}
		    }
		
		mBannerURL = getListingElement("distribAdImage", jsonListing);

		if (mBannerURL != null)
			{
			try 
			    {
			    URLFetcher adFetcher = new URLFetcher(this, mBannerURL, null);
			    new Thread(adFetcher).start();
			    } 
			catch (Exception e)
			    {
			    e.printStackTrace();
			    }
			}		
		}
	
	public String getId()
		{
		return mId;
		}
	
	public String getName()
		{
		return mName;
		}

	public String getPhone()
		{
		return mPhone;
		}
	
	public boolean showPhone()
	    {
	    return !mOmitPhone;
	    }
	
	public String getStreet()
		{
		return mStreet;
		}
	
	public String getCity()
	    {
	    return mCity;
	    }
	
	public String getState()
	    {
	    return mState;
	    }
	
	public String getZip()
	    {
	    return mZip;
	    }
	
	public String getURL()
		{
		return mURL;
		}
	
	public double getRating()
		{
		return mRating;
		}
	
	public int getNumReviews()
	    {
	    return mNumReviews;
	    }
	
	public double getDistance()
		{
		return mDistance;
		}
	public double getLatitude()
		{
		return mLatitude;
		}

	public double getLongitude()
		{
		return mLongitude;
		}
	
	public boolean hasLocation()
		{
		return mHasLocation;
		}
	
	public String getOpenHours() 
		{
		return m_openHours;
		}

	public String getDescription()
		{
		return mDescription;
		}

	/**
	 * The container argument is ignored; every container gets the same text.
	 */
	public String getRatingAltString(String container)
	{
	    return mRatingAltString;
	}

	public String getBannerURL()
	{
		return mBannerURL;
	}
	
	public BitmapDrawable getBannerImage()
	{
		return mBannerImage;
	}

	// ------------------------------------- Interface Methods ---------------------------------------------
	
	public void processResponse(String url, Object callbackObject, ByteArrayOutputStream baos)
	    {
	    // Runs on the fetch thread; the callbackObject is the null given to the fetcher.
	    mBannerImage = new BitmapDrawable (new ByteArrayInputStream (baos.toByteArray()));
	    }
	
	public void processFailure(String url, Object callbackObject, int responseCode)
	    {
	    System.out.println(">>> GetBanner Failed URL=" + url + "\n>>> ResponseCode=" + responseCode);
	    }
	
	public void processException(String url, Object callbackObject, Exception e)
	    {
	    System.out.println(">>> GetBanner Exception URL=" + url + "\n>>> Exception=" + e.getMessage());
	    }
	
	
    @Override
    public String toString()
	{
	String result = "Name="
		+ mName
		+ "\nPhone="
		+ mPhone
		+ "\nStreet="
		+ mStreet
		+ "\nRating="
		+ mRating
		+ "mDistance=" + mDistance;
	return result;
	}

    /**
     * Reads a key as trimmed text, returning null when it is empty or only whitespace; a missing
     * key throws JSONException. Example: "  Main St " gives "Main St", "   " gives null.
     */
    private static String getListingElement(String element,
	    JSONObject jsonListing) throws JSONException
	{
	String resultElement = jsonListing.getString(element);
	if (resultElement != null)
	    {
	    resultElement = resultElement.trim();
	    if (resultElement.length() > 0)
		return resultElement;
	    }
	return null;
	}
	public String getClickTrackURL () {
		return mClickTrackingURL;
	}
	
	public String getBusinessTrackURL () {
		return mBusinessTrackingURL;
	}
	
	}
