/*
 * Builds a full-screen page that lists every search result inside a vertical scroll, each as a
 * compact AdBasicView row followed by a detailed AdView. The constructor reports the page request,
 * then adds a header background, logo and title bar, and AddListings fills the scroll area below
 * the title. IDs are given out in consecutive pairs, so a row's ID plus one is the ID of its
 * detailed view. Tapping a row uses that arithmetic to collapse the detail that is open, show its
 * row again, and flip in the tapped listing's detail. The listing at the peer banner's current ad
 * index starts out expanded.
 */
package com.mividor.mobile.adkit.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mividor.mobile.adkit.AdKitHelper;
import com.mividor.mobile.adkit.ImpressionTracker;
import com.mividor.mobile.adkit.SearchListing;
import com.mividor.mobile.adkit.SearchResults;

import java.util.List;

/**
 * This is the Initial windows of MoreInfoPage.
 */
public class MoreInfoPageView extends RelativeLayout {

	private static ImpressionTracker sTracker =
        ImpressionTracker.getInstance();

	/**
	 * ID of the detailed AdView currently shown; the row that belongs to it has this ID minus one.
	 */
	private int currentExpandedViewIndex;
	/**
	 * Created in AddListings; only the two flip-in animations are started by the click handler.
	 */
	Animation scaleInDown,scaleOutDown,scaleInUp,scaleOutUp;	
	private int currentIdIndex = 0;
	private SearchResults mSearchResults;
	private LinearLayout listingsLayout;
	private ScrollView scroller;
	private AdBannerView mPeerBanner;


	/**
	 * Creates a new MoreInfoPageView instance.
	 * @param context the context to create the MoreInfoPageView in.
	 * @param results the search results to display
	 * @param peerBanner the MoreInfoPageView's peer AdBannerView instance
	 */
	public MoreInfoPageView(Context context, SearchResults results, AdBannerView peerBanner) {

		// Call the constuctor for the group view
		super(context);
        // Supplies the current city used to word the title.
        AdKitHelper helper = AdKitHelper.getInstance();

        // Reference to the search results.

        mSearchResults = results;
        
        // Reference to the 'peer' banner view.
        mPeerBanner = peerBanner;

		setBackgroundColor(Color.WHITE);

		// *******************************
		// **** Begin Ad Content Here ****
		// *******************************
		sTracker.mipPageRequested(results, mSearchResults.getSearchListings().get(peerBanner.getCurrentAdIndex()));
		
		// Header View
		View mHeader = new View(getContext());
		// ImageResources.loadImageResources must have run first, because getImage reads the static
		// table that it fills.
		mHeader.setBackgroundDrawable(ImageResources.getImage("bannerBg"));
		LayoutParams headerLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, 50);
		addView(mHeader, headerLayoutParams);
		
		ImageView logo= new ImageView(getContext());
		// Gives a base ID from 1000 to 1999; the title and every listing ID are derived from it.
		// For example, logo 1500 gives title 1501, first row 1502, its detail 1503 and the next
		// row 1504.
		logo.setId((int)((Math.random()+1)*1000)+currentIdIndex++);
		logo.setImageDrawable(ImageResources.getImage("logoHead"));
		LayoutParams logoLayoutParams = new LayoutParams(105, 40);
		logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE );
		logoLayoutParams.setMargins(2, 2, 0, -1);
		addView(logo, logoLayoutParams);

		// Title TextView
		TextView title = new TextView(getContext());
		title.setId(logo.getId()+currentIdIndex++);
		title.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);// text vertically centered, left aligned
		String titleText;
		// With a known city the title reads as the category name followed by "Near" and the city;
		// otherwise it falls back to the category slogan.
		if(helper.getCurrentCity() != null){
			titleText = results.getCategory().getName() + " " + "Near" + " " + helper.getCurrentCity();
		}else{
			titleText = results.getCategory().getSlogan();
		}
		title.setText(titleText);
		title.setTextColor(Color.WHITE);
		title.setTextSize(13);
		title.setPadding(5, -2, 0, 0);
		title.setBackgroundColor(0xFF002629);
		title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		title.setShadowLayer((float)0.01,1,1, 0x66000000);
		// The fixed 16-pixel height keeps the title line thin.
		LayoutParams titleLayoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, 16);//for keep width of title line
		titleLayoutParams.addRule(RelativeLayout.BELOW, logo.getId());
		addView(title, titleLayoutParams);

		// Layout for MIP
		LayoutParams pageLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.setLayoutParams(pageLayoutParams);

		// Must come after the title is added, because the scroller is positioned below the title's
		// ID.
		AddListings(context, title.getId());
	}

	/**
	 * Adds AdBasicView locating in MIP
	 * @param context pass from constructor
	 * @param titleBarID the ID of the MIP's title bar
	 */
	private void AddListings(Context context, int titleBarID){

		scroller = new ScrollView(context);
		LayoutParams scrollerLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		scrollerLayoutParams.addRule(RelativeLayout.BELOW, titleBarID);

		listingsLayout = new LinearLayout(context);
		listingsLayout.setBackgroundColor(Color.WHITE);
		listingsLayout.setOrientation(LinearLayout.VERTICAL);

		scroller.addView(listingsLayout);
		addView(scroller,scrollerLayoutParams);
		// ID the next row will receive; the first row takes title ID plus one.
		int previousViewIndex = titleBarID + 1;

		scaleOutDown = AnimationFactory.verticalFlipOut(0,0);
		scaleInDown = AnimationFactory.verticalFlipIn(0,0);
		scaleOutUp = AnimationFactory.verticalFlipOut(0,1);
		scaleInUp = AnimationFactory.verticalFlipIn(0,1);

		final Animation.AnimationListener animListener = new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				MoreInfoPageView.this.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {			
			}		
		};

		List<SearchListing> searchResults = mSearchResults.getSearchListings();
		for (int i = 0; i < searchResults.size(); i++)
		{
			// Create the content view for this particular ad.
			final SearchListing thisListing = searchResults.get(i);
			AdBasicView basicView = new AdBasicView(context, "mip");
			// The detailed view for this listing takes the ID right after its row's ID.
			int nextIdIndex = previousViewIndex +1;
			basicView.setId(previousViewIndex);
			basicView.setAdContent(thisListing);

			TextView topBorder = new TextView(getContext());
			topBorder.setBackgroundColor(Color.WHITE);
			LayoutParams layoutParamsBorder = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
			layoutParamsBorder.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// A one-pixel white line is placed at the top edge inside each row.
			basicView.addView(topBorder, layoutParamsBorder);			

			GradientDrawable listItemBgGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFFF0F0F0, 0xFFD7D7D7});
			listItemBgGradient.setGradientCenter(0, (float) 0.25);
			LayerDrawable layerDrawable = new LayerDrawable( new Drawable[] {listItemBgGradient});			
			basicView.setBackgroundDrawable(layerDrawable);

			View MIPBasicBottomBorder = new View(context);
			MIPBasicBottomBorder.setBackgroundColor(0xFF62A2A5);
			LayoutParams layoutParamsBottomB = new LayoutParams(LayoutParams.FILL_PARENT, 1);
			layoutParamsBottomB.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParamsBottomB.addRule(RelativeLayout.BELOW, basicView.getId());//bottom border under basic view
			MIPBasicBottomBorder.setLayoutParams(layoutParamsBottomB);
			// This is the same params object that addView receives below, so the 49-pixel top
			// margin still takes effect.
			layoutParamsBottomB.setMargins(0, 49, 0, 0);
			basicView.addView(MIPBasicBottomBorder, layoutParamsBottomB);
			
			//adding flipping animation implementation
			basicView.setOnClickListener(new OnClickListener(){
				public void onClick(View v){

					// A row's detailed view always has the row's ID plus one.
					int viewToExpand = v.getId()+1;

					final AdView currentExpandedView = (AdView)listingsLayout.findViewById(currentExpandedViewIndex);
					// The row of the detail that is open is found one ID below it, so it can be
					// shown again.
					final AdBasicView currBaseView = (AdBasicView)listingsLayout.findViewById(currentExpandedViewIndex - 1);
					final AdView nextView = (AdView)listingsLayout.findViewById(viewToExpand); 
					
					// Picks the flip direction. If current is 1505 and row 1502 is tapped, 1503 <
					// 1505 selects the downward flip; any tap below the open item selects the
					// upward one. Apart from that, both branches swap visibility in the same way.
					if(viewToExpand<currentExpandedViewIndex){
						currentExpandedView.setVisibility(View.GONE);
						currBaseView.setVisibility(View.VISIBLE);

						v.setVisibility(View.GONE);
						nextView.setVisibility(View.VISIBLE);

						scaleInDown.setDuration(600);
						nextView.startAnimation(scaleInDown);
					}else{
						currentExpandedView.setVisibility(View.GONE);
						currBaseView.setVisibility(View.VISIBLE);
						v.setVisibility(View.GONE);
						nextView.setVisibility(View.VISIBLE);

						scaleInUp.setDuration(600);
						nextView.startAnimation(scaleInUp);

					}
					
					// Records the click and a detail impression against the results' tracking
					// request URL.
					sTracker.listingClickedInMIP(nextView.getListing());
					sTracker.reportBusinessDetailImpression(mSearchResults.getTrackingRequestURL(), nextView.getListing());

					// The tapped listing becomes the open one, so the next tap compares against
					// its ID.
					currentExpandedViewIndex = viewToExpand;
				}
			});

			// Add basic view to the layout
			if(i == mPeerBanner.getCurrentAdIndex()){
				basicView.setVisibility(View.GONE);
			}			
			listingsLayout.addView(basicView);

			// Create the views detailed view.
			AdView detailedView = new AdView(context, thisListing);
			// Moves the counter past both IDs used by this pair.
			previousViewIndex = nextIdIndex + 1;
			detailedView.setId(nextIdIndex);
			listingsLayout.addView(detailedView);

			// Detailed views start hidden; only the peer banner's current listing is made visible
			// below.
			detailedView.setVisibility(View.GONE);

			if(i == mPeerBanner.getCurrentAdIndex()){
				// previousViewIndex minus one equals nextIdIndex, the ID of this detailed view.
				currentExpandedViewIndex = previousViewIndex - 1;
				detailedView.setVisibility(View.VISIBLE);

			}
		}
	}
	
	/**
	 * @return SearchResults object of this MoreInfoPageView instance
	 */
	public SearchResults getSearchResults()
	{
		return mSearchResults;
	}

	/**
	 * 
	 * @return the 'peer' AdBannerView object of this MoreInfoPageView instance
	 */
	public AdBannerView getPeerBanner(){
		return mPeerBanner;
	}
}
