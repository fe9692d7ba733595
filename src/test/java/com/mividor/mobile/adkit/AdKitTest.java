package com.mividor.mobile.adkit;

import static com.mividor.mobile.adkit.AdKitHost.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.mividor.mobile.adkit.ui.AdBannerView;
import com.mividor.mobile.adkit.ui.AdBasicView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdKitTest
{
	/** The banner AdKit's view shows, and the listing row that banner shows. */
	static View shownBanner(AdKitHost host)
	{
		return ((ViewFlipper) ((ViewGroup) host.mAdKit.getAdView()).getChildAt(0)).getCurrentView();
	}

	static String shownName(AdKitHost host)
	{
		return ((AdBasicView) ((AdBannerView) shownBanner(host)).getFlipper().getCurrentView()).getName().getText().toString();
	}

	@Test
	public void getAdShowsAListingTheStandInServed() throws Exception
	{
		AdKitHost host = launch();
		fix(39.799, -89.644);
		host.mAdKit.getAd();
		waitFor(() -> shownBanner(host) instanceof AdBannerView);
		assertEquals("Mario's Corner Kitchen", shownName(host));
	}
}
