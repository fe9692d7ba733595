/*
 * Checks how a SearchListing reads one listing object from the search server's JSON, and how
 * SearchResults builds from request metadata plus an array of listings. Each test builds its
 * listings with json(), which starts from every expected key set blank and lays the given pairs
 * over it, so a test names only the keys it is about. host() runs before each test and sets the
 * point that listing distances are measured from.
 */
package com.mividor.mobile.adkit;

import static com.mividor.mobile.adkit.AdKitHost.*;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a search result's JSON is read by. */
@RunWith(RobolectricTestRunner.class)
public class SearchListingTest
{
	/** A listing with every key the search server sends, blank; the pairs given replace values. */
	static JSONObject json(String... pairs) throws JSONException
	{
		JSONObject listing = new JSONObject();
		for (String key : ("businessName phone omitPhone moreInfoURL street city zip state ratingCount averageRating latitude "
				+ "longitude openHours description1 slogan distribAdImage").split(" "))
			listing.put(key, "");
		// listingId and baseClickURL get real values because the tracking URLs are derived from
		// the click URL: getBusinessTrackURL gives the same URL with /c/ turned into /d/.
		listing.put("listingId", "7").put("baseClickURL", "http://track.listings.example/c/7?rid=r");
		// Pairs are read as key, value, key, value; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < pairs.length; i += 2)
			listing.put(pairs[i], pairs[i + 1]);
		return listing;
	}

	private static SearchListing listing(String... pairs) throws JSONException
	{
		return new SearchListing(json(pairs));
	}

	@Before
	public void host() throws Exception
	{
		launch();
		// The rating test's listing at 40.799, -89.644 lies exactly one degree of latitude north
		// of this fix, hence its expected distance of about 69.1, the miles in one degree.
		fix(39.799, -89.644);
	}

	@Test
	public void textIsTrimmedBlankIsAbsentAndUrlsAreDerived() throws Exception
	{
		// omitPhone "TRUE" hides the phone. The already encoded moreInfoURL gains the partner
		// parameter inside its encoded value, as %26 and %3D rather than a raw & and =.
		SearchListing full = listing("businessName", "  Joe's  ", "omitPhone", "TRUE", "moreInfoURL", "http://m.example/r?d=a%3Db",
				"slogan", "x");
		assertEquals("Joe's", full.getName());
		assertFalse(full.showPhone());
		assertEquals("http://m.example/r?d=a%3Db%26partnerid%3DMOBWEB-26", full.getURL());
		assertEquals("http://track.listings.example/d/7?rid=r", full.getBusinessTrackURL());
		// A value of only spaces reads as null, not as an empty string, and "no" in omitPhone
		// leaves the phone shown.
		SearchListing blank = listing("businessName", " ", "omitPhone", "no", "moreInfoURL", " ", "slogan", "x");
		assertNull(blank.getName());
		assertTrue(blank.showPhone());
		assertNull(blank.getURL());
		assertNull(blank.getBannerURL());
	}

	@Test
	public void ratingsAndDistanceAreReadOnlyWhenGiven() throws Exception
	{
		SearchListing rated = listing("ratingCount", "3", "averageRating", "4.5", "latitude", "40.799", "longitude", "-89.644",
				"slogan", "x");
		assertEquals(3, rated.getNumReviews());
		assertEquals(4.5, rated.getRating(), 0);
		assertTrue(rated.hasLocation());
		assertEquals(69.1, rated.getDistance(), 0.2);
		// A latitude with a blank longitude counts as no location, and blank counts and ratings
		// read as 0.
		SearchListing unrated = listing("latitude", "40.799", "slogan", "x");
		assertEquals(0, unrated.getNumReviews());
		assertEquals(0, unrated.getRating(), 0);
		assertFalse(unrated.hasLocation());
	}

	@Test
	public void theAlternateRatingTextIsTheFirstOfSloganDescriptionAndAdditionalText() throws Exception
	{
		// The slogan wins over description1 and loses its markup tags; an additionalText of only
		// spaces gives an empty string, not null.
		assertEquals("Fresh bread", listing("slogan", "<b>Fresh</b> bread", "description1", "d").getRatingAltString("banner"));
		assertEquals("Open late", listing("description1", "Open late").getRatingAltString("mip"));
		assertEquals("More", listing("additionalText", "More").getRatingAltString("mip"));
		assertEquals("", listing("additionalText", " ").getRatingAltString("mip"));
	}

	@Test
	public void aBlankClickUrlLeavesTheTrackingUrlsAbsentAndTheResultBuilds() throws Exception
	{
		SearchListing untracked = listing("baseClickURL", " ", "slogan", "x");
		assertNull(untracked.getClickTrackURL());
		assertNull(untracked.getBusinessTrackURL());
		JSONObject meta = new JSONObject().put("requestId", "r").put("trackingRequestURL", "http://track.listings.example/i?rid=r");
		// The metadata carries requestId and trackingRequestURL. A listing with an empty click URL
		// still builds, so both listings are kept.
		assertEquals(2, new SearchResults(null, meta, new JSONArray().put(json("slogan", "x")).put(json("baseClickURL", "", "slogan", "y")))
				.getSearchListings().size());
	}

	@Test
	public void aMissingKeyFailsTheListingAndTheWholeResult() throws Exception
	{
		JSONObject noPhone = json("slogan", "x");
		noPhone.remove("phone");
		JSONObject meta = new JSONObject().put("requestId", "r").put("trackingRequestURL", "http://track.listings.example/i?rid=r");
		JSONArray listings = new JSONArray().put(json("slogan", "x")).put(noPhone);
		// Every passing test gives a slogan, description1 or additionalText; listing() with no
		// pairs gives none and must throw. The last case runs after the third, so meta still had
		// requestId there. In org.json, put with null removes the key, and the result then fails
		// even with no listings.
		for (ThrowingRunnable bad : new ThrowingRunnable[] { () -> listing(), () -> new SearchListing(noPhone),
				() -> new SearchResults(null, meta, listings), () -> new SearchResults(null, meta.put("requestId", null), new JSONArray()) })
			assertThrows(JSONException.class, bad);
	}
}
