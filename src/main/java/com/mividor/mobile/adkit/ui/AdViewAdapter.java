package com.mividor.mobile.adkit.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mividor.mobile.adkit.SearchListing;
import com.mividor.mobile.adkit.SearchResults;

/**
 * A ListAdapter which provides functionality to present a list of AdViews to a list view.
 */
public class AdViewAdapter extends BaseAdapter
{
	// Internal members
	private Context mContext;
	private SearchResults mSearchResults;
	
	
	/**
	 * Create a new AdViewAdapter
	 */
	public AdViewAdapter(Context context)
	{
		super();
		
		// Members init
		mContext = context;
	}

	
	/**
	 * Set the search results from which this AdViewAdapter will construct our listings.
	 */
	public void setSearchResults(SearchResults results)
	{
		mSearchResults = results;
	}
	
	
	/**
	 * Get the search results
	 */
	public SearchResults getSearchResults()
	{
		return mSearchResults;
	}
	
	
    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
	public int getCount()
	{
		// No results yet means an empty list, not an error.
		return (mSearchResults != null ? mSearchResults.getSearchListings().size() : 0);
	}

	
    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
	public Object getItem(int position)
	{
		return (mSearchResults != null ? mSearchResults.getSearchListings().get(position) : null);
	}

	
    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
	public long getItemId(int position)
	{
		SearchListing listing = (SearchListing) getItem(position);
		// The item id is the hash of the listing's id, or -1 when there are no results.
		return (listing != null ? listing.getId().hashCode() : -1);
	}

	
    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Generate an AdView for the corresponding listing.
		AdView currentView;
		// A recycled view is reused only when it shows the very same listing object, compared by
		// reference. AdView cannot be rebound to new content, so any other case builds a new view.
		// Any convertView must be an AdView from this adapter.
		if (convertView == null || ((AdView) convertView).getListing() != getItem(position))
		{
			// Create a new view. Set up the listing info.
			currentView = new AdView(mContext, (SearchListing) getItem(position));
		}
		else
		{
			// Re-use an existing view showing the same listing
			currentView = (AdView) convertView;
		}
		
		return currentView;
	}
}
