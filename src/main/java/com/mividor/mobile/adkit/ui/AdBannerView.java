/*
 * Banner that shows one listing at a time from a SearchResults, under a logo and a category
 * caption. Two AdBasicView children sit in a ViewFlipper. showNextAd fills whichever one is hidden
 * and flips to it with a push-up animation, so the content alternates between them, and each
 * listing shown is reported to the shared ImpressionTracker. setResults must be called before
 * showNextAd and restarts the rotation at the first listing. A tap stops the flip timer and opens
 * AdKitActivity.
 */
package com.mividor.mobile.adkit.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mividor.mobile.adkit.AdKitHelper;
import com.mividor.mobile.adkit.ImpressionTracker;
import com.mividor.mobile.adkit.SearchListing;
import com.mividor.mobile.adkit.SearchResults;

import java.util.List;

public class AdBannerView extends RelativeLayout implements View.OnClickListener
	{
	
	public static int HEIGHT = 50;

	/**
	 * -1 means not yet measured; the values are filled on the first tap and shared by all banners.
	 */
	public static int TITLE_BAR_HEIGHT = -1;
	public static int STATUS_BAR_HEIGHT = -1;
	
	private ImageView mLogo;
	private TextView mCategoryCaption;
	private ViewFlipper mFlipper;
	private AdBasicView mFrontContent;
	private AdBasicView mBackContent;
	private AdBasicView mCurrentContent;
	private SearchResults mSearchResults;
	private int mCurrentAdIndex;
	private View mBannerTBorder;
	private static ImpressionTracker sTracker = ImpressionTracker.getInstance();
	
	public AdBannerView(Context context)
	    {
	    super(context);
	    
	    mLogo = new ImageView(context);
	    // Random base id; the caption and flipper take base + 1 and base + 2.
	    mLogo.setId((int)(Math.random() * Integer.MAX_VALUE) + 100);
	    mLogo.setImageDrawable(ImageResources.getImage("logo"));
	    addView(mLogo);
	    
	    mCategoryCaption = new TextView(context);
	    mCategoryCaption.setId(mLogo.getId() + 1);
	    addView(mCategoryCaption);
	    
	    mFrontContent = new AdBasicView(context, "banner");
	    mBackContent = new AdBasicView(context, "banner");
	    mCurrentContent = mFrontContent;
	    
	    mFlipper = new ViewFlipper(context);
	    
	    mFlipper.setId(mLogo.getId() + 2);
	    
	    Animation in = AnimationFactory.pushUpIn();
	    Animation out = AnimationFactory.pushUpOut();
	    
	    in.setDuration(800);
	    out.setDuration(800);
	    
	    mFlipper.setInAnimation(in);
	    mFlipper.setOutAnimation(out);
	    
	    mFlipper.addView(mFrontContent);
	    mFlipper.addView(mBackContent);
	    
	    addView(mFlipper);
	    
	    this.setOnClickListener(this);
	    
	    Styler.styleBanner(this);
	    }
	
	public ImageView getLogo()
		{
		return mLogo;
		}
	
	public TextView getCategoryCaption()
		{
		return mCategoryCaption;
		}
	
	public ViewFlipper getFlipper ()
	{
		return mFlipper;
	}
	
	public View getBannerBorder ()
	{
		return mBannerTBorder;
	}
	
	@Override
	public void onDraw(Canvas canvas)
		{
		super.onDraw(canvas);
		}
	
	public void setResults(SearchResults results)
		{
		mSearchResults = results;
		// Set to -1 so the first showNextAd increments it to 0 and shows the first listing.
		mCurrentAdIndex  = -1;
		}

	public SearchResults getResults()
	    {
	    return mSearchResults;
	    }
	
	public void showNextAd(boolean animate)
		{
		++mCurrentAdIndex;
		String categoryCaption; 
		AdKitHelper helper = AdKitHelper.getInstance();
		// With a known city the caption is the category name, "Near" and the city; otherwise it is
		// the category slogan.
		if(helper.getCurrentCity() != null)
			categoryCaption = mSearchResults.getCategory().getName() + " Near " + helper.getCurrentCity(); 
		else
			categoryCaption = mSearchResults.getCategory().getSlogan(); 
		
		
		mCategoryCaption.setText(categoryCaption);
		
		List <SearchListing> listings = mSearchResults.getSearchListings();
		// Wraps past the end: with 3 listings, index 2 becomes 3, 3 + 1 > 3 holds, and it returns
		// to 0. An empty list makes the get below throw.
		if (mCurrentAdIndex + 1 > listings.size())
			{
			mCurrentAdIndex = 0;
			}
		
		SearchListing nextListing = listings.get(mCurrentAdIndex);
		// When animated, fill the hidden child and flip; with exactly two children, showNext
		// toggles between them. When not animated, refill the visible child in place.
		if (animate)
			{
			AdBasicView nextContent;
			if (mCurrentContent == mFrontContent)
	    		nextContent = mBackContent;
			else
				{
		    	nextContent = mFrontContent;
				}
		    
		    nextContent.setAdContent(nextListing);
		    mFlipper.showNext();
		    mCurrentContent = nextContent;
			}
		else
			mCurrentContent.setAdContent(nextListing);
		
    	// Every display, animated or not, records an impression against the results' tracking URL.
    	sTracker.addImpression(mSearchResults.getTrackingRequestURL(), nextListing);
		}
	
	public int getCurrentAdIndex()
		{
		return mCurrentAdIndex;
		}
	
	public void onClick(View v)
	    {
		// Measured only on the first tap; later taps reuse the stored values.
		if (STATUS_BAR_HEIGHT < 0)
			getStatusBarHeight();
		
	    AdKitHelper helper = AdKitHelper.getInstance();    	
	    // Rotation stays paused while the full-screen page is open; AdKitActivity.onDestroy
	    // restarts it.
	    helper.stopFlipTimer();
		
	    Context context = getContext();
	    Intent moreInfoIntent = new Intent(context, AdKitActivity.class); 
	    context.startActivity(moreInfoIntent);
		}
	
	private static void getStatusBarHeight()
		{
		Rect rectangle= new Rect();
		AdKitHelper helper = AdKitHelper.getInstance();
		Window window = helper.getParentActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		// The visible frame starts below the status bar, so its top is the bar height, and the
		// title bar is the gap down to the content view. Example: top 25 and content top 75 give a
		// title bar of 50.
		STATUS_BAR_HEIGHT = rectangle.top;
		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		TITLE_BAR_HEIGHT = contentViewTop - STATUS_BAR_HEIGHT;
		}
	
	}
