/*
 * Applies fixed visual styling to the ad views. Each static method takes a container, pulls its
 * child views through getters, and sets sizes, margins, RelativeLayout placement rules, text
 * appearance and backgrounds on them. The methods keep no state of their own. They read the
 * children's current ids and, for the call button, its enabled flag, so they must run after the
 * children exist and have ids, because the placement rules anchor on those ids. Layout widths,
 * heights, margins and padding are raw pixel counts, while setTextSize(float) takes scaled pixels.
 * Background images are fetched by key from ImageResources.getImage.
 */
package com.mividor.mobile.adkit.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mividor.mobile.adkit.AdKitHelper;

public class Styler {
	
	/**
	 * Makes the initial banner a full-width, 50 pixel row. A 44x44 logo sits at its left edge and
	 * a bold white one-line caption fills the rest of the row, with its top aligned to the logo's
	 * top.
	 */
	public static void styleInitialBanner(AdKitHelper.InitialBanner initBanner) {
        // FILL_PARENT has the same value as MATCH_PARENT, so the banner spans its parent's width.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
    			ViewGroup.LayoutParams.FILL_PARENT,
                50);
        initBanner.setLayoutParams(layoutParams);
        initBanner.setBackgroundDrawable(ImageResources.getImage("bannerBg"));
        
        ImageView init_bannerLogo = initBanner.getLogo();
    	   
        RelativeLayout.LayoutParams layoutParam_init_BannerLogo = new RelativeLayout.LayoutParams(
			44,
			44);
        
        // A 2 pixel top margin in the 50 pixel row leaves 50 - 44 - 2 = 4 pixels below the logo.
        layoutParam_init_BannerLogo.setMargins(0, 2, 0, 0);
        layoutParam_init_BannerLogo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        init_bannerLogo.setLayoutParams(layoutParam_init_BannerLogo); 


        TextView initBannerCaption = initBanner.getCaption();
      	   // The caption is as tall as the logo, so aligning their tops and centering the text
      	   // vertically puts the caption on the logo's midline.
      	   RelativeLayout.LayoutParams layoutParamsCaption = new RelativeLayout.LayoutParams(
  			  	     RelativeLayout.LayoutParams.FILL_PARENT,
  			  	     44);
  		 // Both rules refer to the logo by id, so the logo needs an id and must be a sibling in
  		 // the same RelativeLayout for the caption to land beside it.
  		 layoutParamsCaption.addRule(RelativeLayout.ALIGN_TOP, init_bannerLogo.getId());
  		 layoutParamsCaption.addRule(RelativeLayout.RIGHT_OF, init_bannerLogo.getId());
        
        
        initBannerCaption.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        initBannerCaption.setSingleLine();
        initBannerCaption.setTextColor(Color.WHITE);
        initBannerCaption.setTextSize((float) 15);
        // The negative top padding lifts the text 2 pixels within its box.
        initBannerCaption.setPadding(2,-2, 0, 0);
        initBannerCaption.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        // The radius is just above zero because a zero radius removes the shadow layer. The result
        // is a nearly hard dark shadow offset one pixel down and right.
        initBannerCaption.setShadowLayer((float) 0.01, 1, 1, 0xff333333);
        initBannerCaption.setLayoutParams(layoutParamsCaption);

	}


	/**
	 * Lays out the scrolling banner with three parts. A 44x44 logo sits at the left, 3 pixels
	 * down. A 17 pixel category caption sits to the right of the logo, aligned with its top. The
	 * flipper sits under the caption and shares its left edge, so it also stays clear of the logo.
	 * The banner's own height comes from AdBannerView.HEIGHT.
	 */
	public static void styleBanner(AdBannerView bannerView) {
		
// Styling bannerLogo --------------------------------------
	    ImageView bannerLogo = bannerView.getLogo();
	    RelativeLayout.LayoutParams layoutParam_BannerLogo = new RelativeLayout.LayoutParams(
			44,
			44);
        layoutParam_BannerLogo.setMargins(0, 3, 0, 0);
        layoutParam_BannerLogo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bannerLogo.setLayoutParams(layoutParam_BannerLogo);        	    
        
// Styling categoryCaption --------------------------------------       
		    
	    TextView categoryCaption = bannerView.getCategoryCaption();
   	    categoryCaption.setGravity(Gravity.LEFT);
	    categoryCaption.setSingleLine();
	    categoryCaption.setTextColor(Color.WHITE);
	    categoryCaption.setTextSize((float) 13);
	    categoryCaption.setPadding(2,-2,0,0);
	    categoryCaption.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        categoryCaption.setShadowLayer((float) 0.01, 1, 1, 0x66000000);  
        // Together with setSingleLine, a long category is cut at the end with an ellipsis instead
        // of wrapping into the flipper below.
        categoryCaption.setEllipsize(TruncateAt.END);    
        
   	    RelativeLayout.LayoutParams layoutParamsCaption = new RelativeLayout.LayoutParams(
   			  	     RelativeLayout.LayoutParams.FILL_PARENT,
   			  	     17);
   		 layoutParamsCaption.addRule(RelativeLayout.ALIGN_TOP, bannerLogo.getId());
   		 layoutParamsCaption.addRule(RelativeLayout.RIGHT_OF, bannerLogo.getId());
	    categoryCaption.setLayoutParams(layoutParamsCaption);

// Styling bannerView --------------------------------------            
	    
	    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
    			ViewGroup.LayoutParams.FILL_PARENT,
                AdBannerView.HEIGHT);
	    // Zero padding means child margins are measured from the banner's own edges.
	    bannerView.setPadding(0, 0, 0, 0);
	    bannerView.setBackgroundDrawable(ImageResources.getImage("bannerBg"));
	    bannerView.setLayoutParams(layoutParams);
// Styling flipper --------------------------------------            
	    
	    ViewFlipper flipper = bannerView.getFlipper();
	    // The eight radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left
	    // corners. Only the first four are 2, so only the top corners are rounded and the bottom
	    // edge stays square.
	    float round = 2;
        float[] outerR = new float[] { round, round, round, round, 0, 0, 0,
				0 };
        // Because an inset rectangle is given, RoundRectShape draws only the band between the
        // outer and inner outlines, which here is a 1 pixel white frame with a hollow middle.
        RectF inset = new RectF(1, 1, 1, 1);
        float[] innerR = new float[] { round, round, round, round, 0, 0, 0,0 };
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR, inset, innerR));
        // The frame layer's padding carries into the layered background, keeping the flipper's
        // content 2 pixels in from the sides and 1 pixel from the top and bottom.
        shapeDrawable.setPadding(2,1,2,1);
        shapeDrawable.getPaint().setColor(Color.WHITE);
        // This is a vertical fill from near-white to light grey that sits under the frame.
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xfffafafa, 0xffeeeeee});
        gradientDrawable.setCornerRadius(2);
        gradientDrawable.setGradientCenter((float)0,(float)0.23);
        gradientDrawable.setBounds(shapeDrawable.getBounds());
        // Layers draw in array order, so the gradient is painted first and the white frame is
        // drawn on top of it.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {
        		gradientDrawable, shapeDrawable });
        flipper.setBackgroundDrawable(layerDrawable);
        RelativeLayout.LayoutParams flipperLayoutParams = new RelativeLayout.LayoutParams(
			  ViewGroup.LayoutParams.FILL_PARENT, 
			  ViewGroup.LayoutParams.WRAP_CONTENT);
		flipperLayoutParams.setMargins(0, 0, 1, 0);
		// The flipper is anchored to the caption rather than the logo, so it starts at the
		// caption's left edge, just right of the logo.
		flipperLayoutParams.addRule(RelativeLayout.BELOW, categoryCaption.getId());
		flipperLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, categoryCaption.getId());
		flipper.setLayoutParams(flipperLayoutParams); 
        
	}

	/**
	 * Styles the compact two-row content shown inside a banner. Row one holds the name at the left
	 * and the distance at the right: 218 + 44 = 262 pixels of width. Row two, under the name,
	 * holds the rating image with the review count to its right, plus the alternate rating text. A
	 * 1 pixel border runs along the bottom. The background is made transparent so whatever is
	 * behind the view shows through.
	 */
	public static void styleBasicViewForBanner(AdBasicView basicView) {
		
		basicView.setBackgroundColor(Color.TRANSPARENT);
		
		TextView name = basicView.getName();
    	RelativeLayout.LayoutParams nameLayoutParams = new RelativeLayout.LayoutParams(
    			218, 
                15);
    	nameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        name.setLayoutParams(nameLayoutParams);
        name.setSingleLine();
        name.setEllipsize(TruncateAt.END);
        name.setTextColor(0xff333333);
        name.setTextSize((float) 13);
        name.setPadding(0, -2,0,0);
        name.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        // A white shadow one pixel down and right sits behind the dark grey text.
        name.setShadowLayer((float) 0.1, 1, 1, 0xffffffff);
        

     	TextView distance = basicView.getDistance();
     	// Right gravity combined with the parent-right rule keeps the distance text against the
     	// view's right edge.
     	distance.setGravity(Gravity.RIGHT);
     	RelativeLayout.LayoutParams distanceLayoutParams = new RelativeLayout.LayoutParams(
     			44, 
                17);
		 distance.setSingleLine();
		 distance.setTextColor(0xff333333);
		 distance.setTextSize((float) 11);
		 distance.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		 distanceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		 distance.setPadding(0, 0, 1, 0);
		 distance.setShadowLayer((float) 0.1, 1, 1, 0xffffffff);
		 distance.setLayoutParams(distanceLayoutParams);		  
        
		ImageView ratingImage = basicView.getRating(); 
        RelativeLayout.LayoutParams ratingImageLayoutParams = new RelativeLayout.LayoutParams(55, 11);
        // With no horizontal rule, the rating image starts at the left edge of the second row.
        ratingImageLayoutParams.addRule(RelativeLayout.BELOW, name.getId());
        ratingImage.setLayoutParams(ratingImageLayoutParams);
	    
	    TextView numReview = basicView.getNumReviews();
	    numReview.setGravity(Gravity.LEFT);
   	    RelativeLayout.LayoutParams numReviewParams = new RelativeLayout.LayoutParams(150, 12);
   	    numReview.setSingleLine();
   	    numReview.setTextColor(0xff787878);
   	    numReview.setTextSize((float) 11);
        numReview.setPadding(0, -2,0,0);
		numReview.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		numReview.setShadowLayer((float) 0.1, 1, 1, 0xffffffff);
   	    // Both rules are needed: RIGHT_OF only sets the horizontal position, and BELOW puts the
   	    // count on the same row as the rating image.
   	    numReviewParams.addRule(RelativeLayout.RIGHT_OF, ratingImage.getId());
   	    numReviewParams.addRule(RelativeLayout.BELOW, name.getId());
	    numReview.setLayoutParams(numReviewParams);
		
		TextView altRatingString = basicView.getAltRatingString();
	    altRatingString.setGravity(Gravity.LEFT);
   	    // This text is also placed directly below the name from the left edge, so it occupies the
   	    // same row as the rating image and review count.
   	    RelativeLayout.LayoutParams altRatingStringParams = new RelativeLayout.LayoutParams(275, 14);
   	    altRatingString.setMaxLines(1);
   	    altRatingString.setTextColor(0xff787878);
   	    altRatingString.setTextSize((float) 11);
        altRatingString.setPadding(0, -2,0,0);
		altRatingString.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		altRatingString.setShadowLayer((float) 0.1, 1, 1, 0xffffffff);
		altRatingStringParams.addRule(RelativeLayout.BELOW, name.getId());
		altRatingString.setLayoutParams(altRatingStringParams);
		
		View contentBottomBorder = basicView.getBannerBottomBorder();
   	    contentBottomBorder.setBackgroundColor(0xffeeeeee);
		// The border is 273 pixels wide and 1 pixel tall, pinned to the bottom of the view.
		RelativeLayout.LayoutParams layoutParamsBotBr = new RelativeLayout.LayoutParams(273, 1);
		layoutParamsBotBr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		contentBottomBorder.setLayoutParams(layoutParamsBotBr);	
		
	}
	
	
	/**
	 * Styles the larger variant of the same basic view with a bigger name (260x22, 3 pixels down),
	 * a 50x25 distance box padded in from its top-right corner, and a 86x15 rating row. Unlike the
	 * banner variant, it leaves the background alone and does not style the bottom border.
	 */
	public static void styleBasicViewForMIP(AdBasicView basicView) {

		TextView name = basicView.getName();
	        name.setSingleLine();
	        name.setTextColor(Color.BLACK);
	        name.setTextSize((float) 15);
	        name.setPadding(5, 0, 0, 2);
	        name.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
	        name.setShadowLayer((float) 0.1, 1, 1, 0xffffffff);
	        name.setEllipsize(TruncateAt.END); 
	        RelativeLayout.LayoutParams nameLayoutParams = new RelativeLayout.LayoutParams(
	    			  260, 
	    			  22);
	    	 nameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    	 nameLayoutParams.setMargins(0,3, 0, 0);
	        name.setLayoutParams(nameLayoutParams);

	    	TextView distance = basicView.getDistance();
	    	 distance.setGravity(Gravity.RIGHT);
	    	 distance.setPadding(0, 5, 7, 0);
			 distance.setSingleLine();
			 distance.setTextColor(0xff333333);
			 distance.setTextSize((float) 11);
			 distance.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			 distance.setShadowLayer((float) 0.1, 1, 1, 0xffffffff);
			 RelativeLayout.LayoutParams distanceLayoutParams = new RelativeLayout.LayoutParams(
					 50, 
					 25);
			 distanceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			 distance.setLayoutParams(distanceLayoutParams);		  
	        
			ImageView ratingImage = basicView.getRating();
		    RelativeLayout.LayoutParams ratingImageLayoutParams = new RelativeLayout.LayoutParams(86, 15);
		    ratingImageLayoutParams.addRule(RelativeLayout.BELOW, name.getId());
		    // For a RIGHT_OF child, RelativeLayout adds the anchor's right margin to the child's
		    // left margin. The -1 here plus the -5 on the review count makes the count start 6
		    // pixels left of the rating image's right edge.
		    ratingImageLayoutParams.setMargins(0, 0, -1, 0);
		    ratingImage.setLayoutParams(ratingImageLayoutParams);
		    
		    TextView numReviews = basicView.getNumReviews();
		    numReviews.setGravity(Gravity.LEFT);
	   	    RelativeLayout.LayoutParams numReviewParams = new RelativeLayout.LayoutParams(100, 22);
	   	    numReviewParams.setMargins(-5, 0, 0, 0);
	   	    numReviewParams.addRule(RelativeLayout.RIGHT_OF, ratingImage.getId());
	   	    numReviewParams.addRule(RelativeLayout.BELOW, name.getId());
	   	    numReviews.setSingleLine();
	   	    numReviews.setTextColor(0xff505050);
	   	    numReviews.setTextSize((float) 12);
	        // Of the 22 pixel height, 10 go to bottom padding, leaving 12 pixels at the top for
	        // the text.
	        numReviews.setPadding(0, 0,0, 10);
			numReviews.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			numReviews.setShadowLayer((float) 0.1, 1, 1, 0xffffffff);
	   	    numReviews.setLayoutParams(numReviewParams);
			TextView altRatingString = basicView.getAltRatingString();
		    altRatingString.setGravity(Gravity.LEFT);
	   	    RelativeLayout.LayoutParams altRatingStringParams = new RelativeLayout.LayoutParams(275, 14);
	   	    altRatingString.setMaxLines(1);
	   	    altRatingString.setTextColor(0xff787878);
	   	    altRatingString.setTextSize((float) 11);
	        altRatingString.setPadding(0, -2,0,0);
			altRatingString.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			altRatingString.setShadowLayer((float) 0.1, 1, 1, 0xffffffff);
			// The 5 pixel left margin lines this text up with the name, which has 5 pixels of left
			// padding.
			altRatingStringParams.setMargins(5, 0, 0, 0);
			altRatingStringParams.addRule(RelativeLayout.BELOW, name.getId());
			altRatingString.setLayoutParams(altRatingStringParams);
	}
	
	
	
	
	
	     /**
	      * Styles the expanded detail view. The basic view sits at the top, with two 150x37
	      * buttons side by side beneath it. Below them come the address, the open hours, then an
	      * optional description and an optional banner image, stacked in that order. Finally, a 5
	      * pixel gradient border is placed under the lowest item present, and the whole view gets
	      * a white background.
	      */
	     public static void styleDetailedView(AdView detailedView, Context context) {
        RelativeLayout.LayoutParams layoutParamsMIP;
        layoutParamsMIP = new RelativeLayout.LayoutParams(
			 RelativeLayout.LayoutParams.FILL_PARENT,
			 5);
		
		// Styling basic view - MIP -----------------------------------------------------
		AdBasicView basicView = detailedView.getBasicView();
	    RelativeLayout.LayoutParams basicViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
	    
	    basicView.setLayoutParams(basicViewParams);
		
	    Button callButton = detailedView.getCallButton();
	    callButton.setTextSize((float) 16);
	    callButton.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        callButton.setShadowLayer((float) 0.01, 1, 1, 0xffffffff);
        callButton.setPadding(0, 0, 0, 0);
        // With margins of 4 and 5 around the call button and a 10 pixel right margin on the web
        // button, the call button spans pixels 4 to 154 and the web button 159 to 309, for 319
        // pixels in all.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(150, 37);
        
        
		
        layoutParams.addRule(RelativeLayout.BELOW, basicView.getId());
        layoutParams.setMargins(4, 0, 5, 0);
	    
        callButton.setLayoutParams(layoutParams);
	    callButton.setBackgroundDrawable(ImageResources.getImage("mbuttonNormal"));
	    // Swaps the button background while it is held down.
	    View.OnTouchListener buttonPressListener = new View.OnTouchListener() {
		    	// ACTION_DOWN shows the pressed image, while UP or CANCEL restores the normal one;
		    	// other actions such as moves leave the image as it is. Returning false leaves the
		    	// event unconsumed, so the button still handles it as a click.
		    	public boolean onTouch(View view, MotionEvent event) {
			    	if (event.getAction() == MotionEvent.ACTION_DOWN)
			    		view.setBackgroundDrawable(ImageResources.getImage("mbuttonPressed"));
			    	else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			    		view.setBackgroundDrawable(ImageResources.getImage("mbuttonNormal"));
			    	return false;
		    	}
	    };
	    	
	    	// The enabled state is read only once, here. A disabled button gets the disabled image
	    	// and no listener, and a later change to its enabled state does not change either.
	    	if(callButton.isEnabled())
	    		callButton.setOnTouchListener(buttonPressListener);
	    	else
	    		callButton.setBackgroundDrawable(ImageResources.getImage("mbuttonDisable"));
    	

        Button webButton = detailedView.getMoreInfoButton();
	    // The label is set here, replacing any text the button had before.
	    webButton.setText("Maps & More");
	    webButton.setTextColor(0xff0077bb);
	    webButton.setTextSize((float) 16);
	    webButton.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        webButton.setShadowLayer((float) 0.01, 1, 1, 0xffffffff);
        webButton.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams webButtonLayoutParams = new RelativeLayout.LayoutParams(150, 37);
        // Top alignment plus RIGHT_OF puts the web button in the same row as the call button,
        // immediately to its right.
        webButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, callButton.getId());
        webButtonLayoutParams.setMargins(0, 0, 10, 0);
        webButtonLayoutParams.addRule(RelativeLayout.RIGHT_OF, callButton.getId());
        // The web button gets the normal image and the shared press listener, with no enabled
        // check.
        webButton.setLayoutParams(webButtonLayoutParams);	    webButton.setBackgroundDrawable(ImageResources.getImage("mbuttonNormal"));
	    webButton.setOnTouchListener(buttonPressListener);
	    
    	TextView address = detailedView.getAddress();
    	address.setGravity(Gravity.LEFT);
    	address.setTextColor(Color.BLACK);
    	address.setTextSize((float) 13);
        address.setPadding(7,2, 0, 0);
        address.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        address.setShadowLayer((float) 0.1, 1, 1, 0xffffffff);
   	    RelativeLayout.LayoutParams addressLayoutParams = new RelativeLayout.LayoutParams(
			  300,
			  RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The two buttons share a top edge and a height of 37 pixels, so placing the address below
		// either one gives the same position.
		addressLayoutParams.addRule(RelativeLayout.BELOW, webButton.getId());
		address.setLayoutParams(addressLayoutParams);
		
    	TextView openHours = detailedView.getOpenHours();
        openHours.setPadding(7, 0, 0, 0);
   	    RelativeLayout.LayoutParams hoursLayoutParams = new RelativeLayout.LayoutParams(
			  300,
			  RelativeLayout.LayoutParams.WRAP_CONTENT);
		hoursLayoutParams.addRule(RelativeLayout.BELOW, address.getId());
		openHours.setLayoutParams(hoursLayoutParams);	    
    	TextView description = detailedView.getDescription();
    	// The description may be absent; when it is, its styling is skipped and the later steps
    	// fall back to the open hours.
    	if(description != null) {
	    	description.setGravity(Gravity.LEFT);
	   	    RelativeLayout.LayoutParams descriptionLayoutParams = new RelativeLayout.LayoutParams(
				  300,
				  RelativeLayout.LayoutParams.WRAP_CONTENT);
	   	    descriptionLayoutParams.addRule(RelativeLayout.BELOW, openHours.getId());
	    	description.setLayoutParams(descriptionLayoutParams);
    	}

        	
        	ImageView bannerImage = detailedView.getBannerImage();
        	// These trace lines go to standard output, which on Android is routed to the log.
        	System.out.println(">>> HERE!");
        	if(bannerImage != null)
        	{
        		bannerImage.setPadding(7, 5, 0, 10);
        		RelativeLayout.LayoutParams bannerImageLayoutParams = new RelativeLayout.LayoutParams(
		    				RelativeLayout.LayoutParams.WRAP_CONTENT,
		    				RelativeLayout.LayoutParams.WRAP_CONTENT);
		    			bannerImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    			// Place the image below the lowest of description, open hours and address that exists
		    			View prevView = (description != null) ? description : null;
		                // The open hours were already dereferenced above, so they are non-null
		                // here, and the chain settles on the description if there is one,
		                // otherwise on the open hours.
		                prevView = (prevView != null) ? prevView : openHours;
		                prevView = (prevView != null) ? prevView : address;
		                bannerImageLayoutParams.addRule(RelativeLayout.BELOW, prevView.getId());
		                System.out.println(">>> PrevView: " + prevView);
		                System.out.println(">>> ID= " + prevView.getId());
		                bannerImage.setLayoutParams(bannerImageLayoutParams);
        	}
	        // White fills the view behind the buttons and text.
	        detailedView.setBackgroundColor(Color.WHITE);
	        
	// Bottom Border Style ------------------------------------------------------------------
	   	    View MIPBottomBorder = detailedView.getDetailedBottomBorder();
	   	    layoutParamsMIP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 5);
	        
	 	    // The border runs from mid grey at the top to light grey at the bottom, wrapped in a
	 	    // single-layer LayerDrawable.
	 	    GradientDrawable detailedItemBottomBorderGradient = new GradientDrawable(
	 	    		GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xff7f7f7f, 0xffcecece});
	 	    LayerDrawable bottomBorderDrawable = new LayerDrawable(new Drawable[]{detailedItemBottomBorderGradient});
	 	    MIPBottomBorder.setBackgroundDrawable(bottomBorderDrawable);
		        
	   	    layoutParamsMIP.addRule(RelativeLayout.ALIGN_BOTTOM);
	   	    // The border goes under the first present item among the banner image, description and
	   	    // open hours. With the example above, a view with no banner image and no description
	   	    // puts the border right under the open hours.
	   	    if(bannerImage != null)
	   	    	layoutParamsMIP.addRule(RelativeLayout.BELOW, bannerImage.getId());
       	    else if (description != null)
        		layoutParamsMIP.addRule(RelativeLayout.BELOW, description.getId());
        	else if (openHours != null)
        		layoutParamsMIP.addRule(RelativeLayout.BELOW, openHours.getId());
        	else
        		layoutParamsMIP.addRule(RelativeLayout.BELOW, address.getId());
        	MIPBottomBorder.setLayoutParams(layoutParamsMIP);
	}
	
	
}
