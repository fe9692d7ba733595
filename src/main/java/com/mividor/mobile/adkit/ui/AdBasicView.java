/*
 * Row that renders one SearchListing: name, distance, and either a rating image with a review
 * count or a fallback text line. The container string picks the Styler layout, and setAdContent
 * can be called repeatedly to refill the same views for another listing.
 */
package com.mividor.mobile.adkit.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mividor.mobile.adkit.SearchListing;

import java.text.DecimalFormat;

public class AdBasicView extends RelativeLayout
	{
	/**
	 * One decimal place and no leading zero below 1: 12.34 gives "12.3" and 0.46 gives ".5".
	 */
	public static DecimalFormat sDistanceFormatter = new DecimalFormat("#.0");
	
	private String mContainer;
	private TextView mName;
	private TextView mDistance;
	private ImageView mRating;
	private TextView mNumReviews;
	private TextView mAltRatingString;
	private View mContentBottomBorder;
	private View mMIPBasicBottomBorder;
		
	public AdBasicView(Context context, String container)
	    {
	    this(context, container, (int)(Math.random() * Integer.MAX_VALUE) + 100);
	    }
	
	/**
	 * Initialized before the constructor body runs. Child ids go from relativeID + 1 for the name
	 * to relativeID + 5 for the fallback text, which leaves this counter at 5; that becomes the
	 * row's own id in every instance.
	 */
	private int viewIDCurrIndex = 1;
	public AdBasicView(Context context, String container, int relativeID)
		{
		super(context);
		mContainer = container;
		
		mName = new TextView(context);
		mName.setId(viewIDCurrIndex + relativeID);
		addView(mName);
		
		// View the distance that the result found is from device current location
		mDistance = new TextView(context);
		mDistance.setId(mName.getId() + viewIDCurrIndex++);
		addView(mDistance);

		mRating = new ImageView(context);
		mRating.setId(mName.getId() + viewIDCurrIndex++);
		addView(mRating);
		
		mNumReviews = new TextView(context);
		mNumReviews.setId(mName.getId() + viewIDCurrIndex++);
		addView(mNumReviews);
	
		mAltRatingString = new TextView(context);
		mAltRatingString.setId(mName.getId() + viewIDCurrIndex++);
		addView(mAltRatingString);
		
		mContentBottomBorder = new View(context);
		addView(mContentBottomBorder);
		
		mMIPBasicBottomBorder = new View(context);
		addView(mMIPBasicBottomBorder);
		
		setId(viewIDCurrIndex);
				
		// == compares references, so only the literals "banner" and "mip" match; any other
		// container string gets no styling.
		if (mContainer == "banner")
		    Styler.styleBasicViewForBanner(this);
		else if (mContainer == "mip")
		    Styler.styleBasicViewForMIP(this);
		}
	
	public TextView getName()
		{
		return mName;
		}
	
	public TextView getDistance()
		{
		return mDistance;
		}
	
	public ImageView getRating()
		{
		return mRating;
		}
	
	public TextView getNumReviews()
	    {
	    return mNumReviews;
	    }
	
	public TextView getAltRatingString()
	{
	    return mAltRatingString;
	}
	
	public View getMIPBasicBottomBorder ()
	{
		return mMIPBasicBottomBorder;
	}
	
	public View getBannerBottomBorder ()
	{
		return mContentBottomBorder;
	}
	
	public void setAdContent(SearchListing listing)
	    {
		mName.setText(listing.getName());
		// Distance shows only for listings with coordinates, e.g. 2.0 miles as "2.0mi".
		mDistance.setText((listing.hasLocation())?sDistanceFormatter.format(listing.getDistance()) + "mi":"");

		int numReviews = listing.getNumReviews();
		if (listing.getNumReviews() > 0)
		    {
			// The rating is rounded up to pick the image: 3.2 selects "rating4".
			mRating.setImageDrawable(ImageResources.getImage("rating" + (int)Math.ceil(listing.getRating())));
			// Singular only for exactly one review: "  1 Review", "  7 Reviews".
			mNumReviews.setText("  " + listing.getNumReviews() + ((numReviews == 1)?" Review":" Reviews"));
		    mRating.setVisibility(View.VISIBLE);
			mNumReviews.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE, so the hidden views still take up their space in the
			// row.
			mAltRatingString.setVisibility(View.INVISIBLE);
		    }
		else
		    {
		    String altRatingString = listing.getRatingAltString(mContainer);
		    mRating.setVisibility(View.INVISIBLE);
			mNumReviews.setVisibility(View.INVISIBLE);
			// The fallback text is never null, because SearchListing defaults it to an empty
			// string.
			if (altRatingString.length() > 0)
			    {
			    mAltRatingString.setText(altRatingString);
			    mAltRatingString.setVisibility(View.VISIBLE);
			    }
			else
			    mAltRatingString.setVisibility(View.INVISIBLE);
		    }
		}
	
	}
