/*
 * Tests how ImpressionTracker keeps listing impressions per impression URL. persistTrackingData
 * saves each URL as "url;false;ids", with entries separated by "|". loadPersistedTrackingData
 * restores that text into memory. reportImpressions sends a request per URL and drops what it
 * reported. The tests run the tracker's methods directly and read the saved text back with saved.
 */
package com.mividor.mobile.adkit;

import static com.mividor.mobile.adkit.AdKitHost.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How impressions are kept between runs and dropped once reported. */
@RunWith(RobolectricTestRunner.class)
public class ImpressionTrackerTest
{
	private static SearchListing listing(String id) throws Exception
	{
		return new SearchListing(SearchListingTest.json("listingId", id, "slogan", "s"));
	}

	@Test
	public void impressionsPersistPerUrlOnceEachAndAreDroppedOnceReported() throws Exception
	{
		AdKitHost host = launch();
		ImpressionTracker tracker = ImpressionTracker.getInstance();
		String r1 = "http://track.listings.example/impressions?rid=r1", r2 = "http://track.listings.example/impressions?rid=r2";
		tracker.addImpression(r1, listing("12"));
		tracker.addImpression(r1, listing("34"));
		// A repeated listing ID is kept only once per URL.
		tracker.addImpression(r1, listing("12"));
		tracker.addImpression(r2, listing("56"));
		tracker.persistTrackingData(host);
		String saved = saved(host, "adkit.tracking.info");
		// The order of the entries is not fixed, so they are compared after sorting.
		assertEquals(Arrays.asList(r1 + ";false;12_34", r2 + ";false;56"), Arrays.asList(saved.split("\\|")).stream().sorted().toList());

		forgetImpressions();
		tracker.loadPersistedTrackingData(host);
		tracker.persistTrackingData(host);
		// Loading the saved text and saving it again gives exactly the same text.
		assertEquals(saved, saved(host, "adkit.tracking.info"));

		tracker.reportImpressions();
		waitFor(() -> requested("impressions?rid=r1&ypid=12_34") && requested("impressions?rid=r2&ypid=56"));
		// Persisting is repeated until the reports are done and nothing is left to save, so the
		// saved key is removed.
		waitFor(() -> {
			tracker.persistTrackingData(host);
			return saved(host, "adkit.tracking.info") == null;
		});
	}

	@Test
	public void impressionsAddedWhileTheirReportIsInFlightAreKeptToBeSent() throws Exception
	{
		AdKitHost host = launch();
		ImpressionTracker tracker = ImpressionTracker.getInstance();
		String r1 = "http://track.listings.example/impressions?rid=r1";
		tracker.addImpression(r1, listing("12"));
		tracker.reportImpressions();
		// Added while the report for 12 is running: 12 is dropped once reported, but 34 is kept
		// for the next report.
		tracker.addImpression(r1, listing("34"));
		waitFor(() -> {
			tracker.persistTrackingData(host);
			String saved = saved(host, "adkit.tracking.info");
			return saved == null || !saved.contains("12");
		});
		assertEquals(r1 + ";false;34", saved(host, "adkit.tracking.info"));
		tracker.reportImpressions();
		waitFor(() -> requested("impressions?rid=r1&ypid=34"));
	}
}
