/*
 * Parses one search response: the metadata object supplies the request id and tracking URL, and
 * each element of the listings array becomes a SearchListing, kept in array order. An error in any
 * one listing aborts construction of the whole result.
 */
package com.mividor.mobile.adkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults
	{
	private AdCategory mCategory;
	private String mRequestId;
	private String mTrackingRequestURL;
	private ArrayList <SearchListing> mListings;
	
	public SearchResults (AdCategory category, JSONObject jsonMetaProperties, JSONArray jsonListings) throws JSONException
		{
		mCategory = category;
		mRequestId = jsonMetaProperties.getString("requestId");
		mTrackingRequestURL= jsonMetaProperties.getString("trackingRequestURL");
		mListings = new ArrayList<SearchListing> ();
		
		int numListings = jsonListings.length();
		for (int i = 0; i < numListings; ++i)
			{
			JSONObject jsonListing = jsonListings.getJSONObject(i);
			SearchListing searchListing = new SearchListing (jsonListing);
			mListings.add(searchListing);
			}
		}
	
	public AdCategory getCategory ()
		{
		return mCategory;
		}
	
	public String getRequestId()
		{
		return mRequestId;
		}
	
	public String getTrackingRequestURL()
		{
		return mTrackingRequestURL;
		}
	
	public List<SearchListing>getSearchListings()
		{
		// Read-only view of the live list: callers cannot add or remove listings.
		return Collections.unmodifiableList(mListings);
		}
	
	}
