/*
 * Tests the full-screen more-info page. open taps the shown banner, checks that an AdKitActivity
 * intent was started, builds that activity from the intent and finds the row container. The rows
 * come in pairs per listing: a basic row, then a detailed view, so a listing is expanded when its
 * detailed view is visible. The tests tap rows and buttons, then check visibility, the started
 * intents, the tracking requests recorded by StubServer and the host's delegate events.
 */
package com.mividor.mobile.adkit;

import static com.mividor.mobile.adkit.AdKitHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mividor.mobile.adkit.ui.AdKitActivity;
import com.mividor.mobile.adkit.ui.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The more-info page's jobs: a tap on the banner opens it over the host. */
@RunWith(RobolectricTestRunner.class)
public class MoreInfoPageTest
{
	private AdKitHost mHost;
	private ActivityController<AdKitActivity> mPage;
	/** The page's rows: for listing i, its basic row at 2i and its detailed view at 2i+1. */
	private ViewGroup mRows;

	private void open(AdKitHost host)
	{
		// Kept for the helpers and assertions that need the host after the page opens.
		mHost = host;
		shown(host).performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(AdKitActivity.class.getName(), intent.getComponent().getClassName());
		mPage = Robolectric.buildActivity(AdKitActivity.class, intent).setup();
		ViewGroup page = (ViewGroup) ((ViewGroup) mPage.get().findViewById(android.R.id.content)).getChildAt(0);
		// The rows container is the first child of the page's fourth child.
		mRows = (ViewGroup) ((ViewGroup) page.getChildAt(3)).getChildAt(0);
	}

	private boolean shows(int row)
	{
		return mRows.getChildAt(row).getVisibility() == View.VISIBLE;
	}

	@Test
	public void bannerTapOpensThePageAndStopsCycling() throws Exception
	{
		open(showAd());
		// The page is open, so the flip leaves the banner on the first listing.
		flip();
		assertEquals("Mario's Corner Kitchen", shownName(mHost));
	}

	@Test
	public void pageShowsAllListingsWithTheBannersOneExpandedAndTracksTheClick() throws Exception
	{
		AdKitHost host = showAd();
		flip();
		open(host);
		// Four listings give eight rows.
		assertEquals(8, mRows.getChildCount());
		// After one flip the banner shows the second listing, so only its detailed view (row 3) is
		// open. Its basic row (2) is hidden, and every other listing shows only its basic row.
		assertTrue(shows(0) && !shows(1) && !shows(2) && shows(3) && shows(4) && !shows(5) && shows(6) && !shows(7));
		assertEquals("Lakeside Grill & Deli", ((AdView) mRows.getChildAt(3)).getBasicView().getName().getText().toString());
		waitFor(() -> requested("track.listings.example/c/1002?rid=req-7f3a&tl=1461") && requested("track.listings.example/d/1002?rid=req-7f3a"));
		// Opening the page reports the full-screen activation to the delegate once.
		assertEquals("[activated]", sEvents.toString());
		assertTrue(mHost.mAdKit.isInFullScreenMode());
		mHost.mAdKit.pause();
		// The first listing's impression plus the three shown on the page, joined as the tracker
		// saves them.
		assertTrue(saved(mHost, "adkit.tracking.info").endsWith(";false;1001_1002_1003_1004"));
	}

	@Test
	public void rowTapExpandsItAndCollapsesTheOpenOne() throws Exception
	{
		open(showAd());
		mRows.getChildAt(4).performClick();
		// Tapping listing 2's basic row expands it and collapses listing 0, which was open.
		assertTrue(shows(0) && !shows(1) && !shows(4) && shows(5));
		waitFor(() -> requested("c/1003?rid=req-7f3a&tl=1600") && requested("d/1003?rid=req-7f3a"));
	}

	@Test
	public void callConfirmsTracksDialsAndBringsThePageBackWhenTheCallEnds() throws Exception
	{
		open(showAd());
		((AdView) mRows.getChildAt(1)).getCallButton().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Place call?", shadowOf(dialog).getMessage());
		// A tracking request fires when the dialog appears, before the call is confirmed.
		waitFor(() -> requested("c/1001?rid=req-7f3a&tl=82&tn=5551234567"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> requested("c/1001?rid=req-7f3a&tl=1462"));
		Intent call = shadowOf(mPage.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dial intent uses ACTION_CALL with the listing's formatted number.
		assertEquals("tel:(555) 123-4567", call.getDataString());
		TelephonyManager phone = (TelephonyManager) mPage.get().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// An off-hook state does not bring the page back.
		assertNull(shadowOf(mPage.get()).getNextStartedActivity());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Intent back = shadowOf(mPage.get()).getNextStartedActivity();
		assertEquals(AdKitActivity.class.getName(), back.getComponent().getClassName());
		// Only when the call returns to idle is the page brought to the front, with the reorder
		// flag as the only flag set.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
	}

	@Test
	public void mapsAndMoreTracksAndOpensTheListingsPage() throws Exception
	{
		open(showAd());
		((AdView) mRows.getChildAt(1)).getMoreInfoButton().performClick();
		Intent web = shadowOf(mPage.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The more-info button opens the listings site through its redirect URL in the browser.
		assertEquals("http://www.listings.example/redirect?dest=http%3A%2F%2Fwww.listings.example%2Fbiz%3Flid%3D1001%26partnerid%3DMOBWEB-26",
				web.getDataString());
		waitFor(() -> requested("c/1001?rid=req-7f3a&tl=7"));
	}

	@Test
	public void backLeavesFullScreenAndRestartsCycling() throws Exception
	{
		open(showAd());
		mPage.get().onBackPressed();
		// Leaving the page ends full-screen mode and reports closed after activated.
		mPage.pause().stop().destroy();
		assertFalse(mHost.mAdKit.isInFullScreenMode());
		assertEquals("[activated, closed]", sEvents.toString());
		flip();
		// Cycling starts again, so one flip moves the banner on to the second listing.
		assertEquals("Lakeside Grill & Deli", shownName(mHost));
	}

	@Test
	public void listingImagesAreFetchedForTheDetailedView() throws Exception
	{
		AdKitHost host = showAd();
		SearchResults results = AdKitHelper.getInstance().getCurrentSearchResults();
		// While the banner shows the listings, the second listing's image is fetched.
		waitFor(() -> results.getSearchListings().get(1).getBannerImage() != null);
		open(host);
		waitFor(() -> results.getSearchListings().get(0).getBannerImage() != null);
		// Opening the page fetches the first listing's image as well, making two image requests in
		// all.
		assertEquals(2, requests().stream().filter(r -> r.startsWith("GET images.listings.example/ads/100")).count());
		// The detailed view shows the fetched image, which is 120 pixels wide.
		assertEquals(120, ((ImageView) ((AdView) mRows.getChildAt(1)).getBannerImage()).getDrawable().getIntrinsicWidth());
	}
}
