package com.mividor.mobile.adkit.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mividor.mobile.adkit.ImpressionTracker;
import com.mividor.mobile.adkit.SearchListing;

/**
 * Provides a detailed view of an advertisement. Content provided through a listing object.
 */
public class AdView extends RelativeLayout
{
    /**
     * One shared tracker records every ad event from all AdView instances.
     */
    private static ImpressionTracker sTracker = ImpressionTracker.getInstance();

    /**
     * Offset counter for child ids. The top border uses 0, then the call button through the bottom
     * border get 1 to 7, added to the basic view's id.
     */
    private int viewIDCurrIndex = 0;

    // Basic View Components
    private View mBannerTBorder;
    private AdBasicView mBasicView;

    // Detailed View components.
    private Button mCallButton;
    private Button mWebButton;
    private TextView mAddress;
    private TextView mOpenHours;
    private TextView mDescription;
    private ImageView mBannerImage;
    private View mDetailedBottomBorder;

	private PhoneStateListener mPhoneListener;
	private TelephonyManager mTelManager;
    private SearchListing mListing;

    /**
     * Create a new AdView object.
     * 
     * @param context the context to create the AdView in.
     * @param listing the ad content to display.
     */
    public AdView(final Context context, final SearchListing listing)
    {
        // Call the constuctor for the group view
        super(context);

        // Creat simple top border
        mBannerTBorder = new View(context);
        // A random id keeps several AdViews in one parent from sharing the border's id. The basic
        // view is given this id to position itself against.
        mBannerTBorder.setId(100 + (int) (Math.random() * Integer.MAX_VALUE) + viewIDCurrIndex++);
        addView(mBannerTBorder);

        // The context must be an AdKitActivity, or these casts throw ClassCastException before any
        // child but the border exists.
        mPhoneListener = ((AdKitActivity) context).getCallEndListener();
        mTelManager = ((AdKitActivity) context).getTelephonyManager();
        
        /**
         * Basic View components. Gets a consistent view from AdBasicView.
         */
        mListing = listing;
        // All later child ids are offsets from the id the basic view holds after this call, so it
        // must come first.
        mBasicView = new AdBasicView(context, "mip", mBannerTBorder.getId());
        mBasicView.setAdContent(listing);
        addView(mBasicView);

        // ***********************************************
        // ******** Begin Detailed View Elements *********
        // ***********************************************
        // Create the call button
        mCallButton = new Button(context);
        // Call button id is the base plus 1. With a base of 5000, the web button gets 5001 and the
        // bottom border 5007.
        mCallButton.setId(mBasicView.getId() + viewIDCurrIndex++);
        mCallButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Showing the confirmation is tracked separately from the dial, which is tracked
                // only when the user confirms.
                sTracker.phoneDialConfrimationShown(listing);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Confirm Call");
                builder.setMessage("Place call?");
                builder.setPositiveButton("Call", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Perform the call
                        sTracker.phoneDialed(listing);
                        // The call-end listener is registered just before dialing, so it sees this
                        // call's state changes.
                        mTelManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                        // ACTION_CALL dials at once, with no dialer screen. This is reachable only
                        // when getPhone() is non-null, because the button is disabled otherwise.
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + listing.getPhone()));
                        getContext().startActivity(callIntent);
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
        });

        // Whenever a phone number exists the button is enabled. showPhone() only decides whether
        // the number itself or "Call Now" is shown.
        if (listing.getPhone() != null)
        {
            // Configure button to be enabled with the provided phone number
            if (listing.showPhone())
            {
                mCallButton.setText(listing.getPhone());
                mCallButton.setTextColor(0xFF0077bb); // Dark blue color
            }
            else
            {
                mCallButton.setText("Call Now");
                mCallButton.setTextColor(0xFF0077bb); // Dark blue color
            }
        }
        else
        {
            // No phone available. Disable the button.
            mCallButton.setText("No Phone");
            mCallButton.setTextColor(0xFFdddddd); // Grey color
            mCallButton.setShadowLayer((float) 0.01, 1, 1, 0xFFFFFFFF);
            mCallButton.setEnabled(false);
        }
        addView(mCallButton);

        // Create the more info button
        mWebButton = new Button(context);
        mWebButton.setId(mBasicView.getId() + viewIDCurrIndex++);
        // Unlike the call button, this button is always enabled.
        mWebButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Start the web request
                sTracker.moreBusinessInfoRequested(listing);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(listing.getURL()));
                getContext().startActivity(webIntent);
            }
        });
        addView(mWebButton);

        // Create the address label.
        mAddress = new TextView(context);
        mAddress.setId(mBasicView.getId() + viewIDCurrIndex++);
        String addrString = "";
        // The text is the street line, then "city, state, zip". If only the street exists, it ends
        // with a newline.
        if (listing.getStreet() != null)
        {
            addrString += listing.getStreet() + "\n";
        }
        if (listing.getCity() != null)
        {
            addrString += listing.getCity() + ", " + listing.getState() + ", " + listing.getZip();
        }
        // With neither street nor city, "Address Unknown" is shown instead of an empty label.
        if (addrString.length() > 0)
        {
            mAddress.setText(addrString);
        }
        else
        {
            mAddress.setText("Address Unknown");
        }
        addView(mAddress);

        // Create the open hours.
        mOpenHours = new TextView(context);
        mOpenHours.setId(mBasicView.getId() + viewIDCurrIndex++);
        mOpenHours.setTextColor(0xFF333333);
        mOpenHours.setTextSize(12);
        mOpenHours.setPadding(10, 0, 0, 5);
        mOpenHours.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        mOpenHours.setShadowLayer((float) 0.1, 1, 1, 0xFFFFFFFF);
        String openHours = listing.getOpenHours();
        if (openHours != null)
        {
            mOpenHours.setText(openHours);
        }
        else
        {
            // GONE rather than INVISIBLE, so a listing without hours takes no space.
            mOpenHours.setVisibility(View.GONE);
        }
        addView(mOpenHours);

        // Create the description
        mDescription = new TextView(context);
        mDescription.setId(mBasicView.getId() + viewIDCurrIndex++);
        String description = listing.getDescription();
        if (description != null)
        {
            mDescription.setText(listing.getDescription());
        }
        else
        {
            // With no description, the view takes no space.
            mDescription.setVisibility(View.GONE);
        }
        addView(mDescription);

        // Create the banner image (if available).
        BitmapDrawable bannerImage = listing.getBannerImage();
        // The image view is added even without a bitmap, so its id offset and the getter always
        // have a view.
        mBannerImage = new ImageView(context);
        mBannerImage.setId(mBasicView.getId() + viewIDCurrIndex++);
        if (bannerImage != null)
        {
            mBannerImage.setImageDrawable(bannerImage);
        }
        addView(mBannerImage);

        // Add a bottom border
        mDetailedBottomBorder = new View(context);
        mDetailedBottomBorder.setId(mBasicView.getId() + viewIDCurrIndex++);
        addView(mDetailedBottomBorder);

        // Style the view elements
        Styler.styleDetailedView(this, context);
    }

    /**
     * Internal helper method to get the banner border view.
     */
    public View getBannerBorder()
    {
        return mBannerTBorder;
    }

    /**
     * Internal helper method to get the basic view.
     */
    public AdBasicView getBasicView()
    {
        return mBasicView;
    }

    /**
     * Internal helper for getting the call button.
     */
    public Button getCallButton()
    {
        return mCallButton;
    }

    /**
     * Internal method for getting the more info button.
     */
    public Button getMoreInfoButton()
    {
        return mWebButton;
    }

    /**
     * Internal method for getting the address object.
     */
    public TextView getAddress()
    {
        return mAddress;
    }

    /**
     * Internal method for getting the open hours.
     */
    public TextView getOpenHours()
    {
        return mOpenHours;
    }

    /**
     * Internal method for getting the description text.
     */
    public TextView getDescription()
    {
        return mDescription;
    }

    /**
     * Internal method for getting the banner image.
     */
    public ImageView getBannerImage()
    {
        return mBannerImage;
    }

    /**
     * Internal method for getting the detailed border.
     */
    public View getDetailedBottomBorder()
    {
        return mDetailedBottomBorder;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        // Call the 'base' method first.
        super.onDraw(canvas);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Call the 'base' method first.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	/**
	 * AdViewAdapter compares this reference to decide whether a recycled view can be reused.
	 */
	public SearchListing getListing() {
		return mListing;
	}
}
