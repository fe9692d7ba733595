package com.elmelia.client.android;

import android.content.Context;
import android.database.Cursor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a plist XML stream into a validity period, a base tracker and a list of ads, storing the
 * ads under one playlist in AdDataStore.
 */
final class PlistParser
{
	/**
	 * This is a non-static inner class, so it can only be created from a PlistParser instance.
	 */
	final class PlistException extends RuntimeException 
	{
		public static final long serialVersionUID = 2394121512363628590L;

		public PlistException(String detailMessage) {
			super(detailMessage);
		}
	}
	private static String PLIST_TAG           = "plist";

	private static String DICT_TAG	          = "dict";
	
	private static String ADS_KEY             = "ads";

	private static String VALID_KEY           = "valid";

	private static String BASETRACKER_KEY	  = "basetracker";

	private static String KEY_TAG	          = "key";
	
	static String CI_KEY 				  = "ci";

	static String AI_KEY				  = "ai";

	static String CU_KEY				  = "cu";

 	static String AT_KEY				  = "at";

	static String FU_KEY				  = "fu";

	static String FU_LOW_KEY				  = "fu_low";

	static String VF_KEY				  = "vf";

	static String VT_KEY                = "vt";
	
	static String MD_KEY                = "md";

	static String SZ_KEY                = "sz";

	private static String CHSETTINGS_KEY	  = "chsettings";

	private static String VERSION_ATTR        = "version";

	private static String VERSION_VALUE       = "1.0";

	private enum PlistValueType
	{
		dict, array, string, integer
	};

	// Private data.
	private List<AdInfo> ads;
	private long validSeconds;
	final long getValidSeconds() {
		return validSeconds;
	}

	private String baseTracker;

	// Private methods.

	// Returns a human-readable version of the supplied document node - use before printing
	// any string for a node.
	private static String describeNode(Node n) {
		if (n == null)
			return "null";

		return (new StringBuilder("{ t:").append(n.getNodeType())
				.append(",p:").append(n.getPrefix()).append(", n:")
				.append(n.getNodeName()).append(", v:").append(n.getNodeValue())
				.append(", a:").append(n.hasAttributes()).append(", c:")
				.append(n.hasChildNodes()).append("-")
				.append(n.hasChildNodes() ? n.getFirstChild().getNodeValue() : "-")
				.append("}")).toString();
	}

	// Returns the supplied node (if thisNode is set) or its next sibling node, skipping non-element nodes, or null
	// if there are no more nodes.
	private Node nextElement(Node n, boolean thisNode) {
		Node nextNode = null;
		try {
			// With thisNode set, a null n gives null, so a parent with no children ends iteration
			// at once.
			nextNode = (thisNode ? n : n.getNextSibling());
			while (nextNode != null && nextNode.getNodeType() != Node.ELEMENT_NODE) {
				nextNode = nextNode.getNextSibling();
			}
		} catch (IndexOutOfBoundsException e) {
			// Returning null will indicate end of iteration
			nextNode = null;
		}
		return nextNode;
	}

	// The following methods do plist traversal.
	// Should only be passed the correct type of node.
	private List<Object> parseArray(Node n) {
		List<Object> array = new LinkedList<Object>();

		// Values that fail to parse are skipped.
		Node child = nextElement(n.getFirstChild(), true);
		while (child != null) {
			Object val;
			try {
				val = parseValue(child);
			} catch (RuntimeException e) {
				Logger.info(this, "Skipping this value - unexpected error encountered- " + e 
						+ " - " + describeNode(child));
				// Advance past a failed element so one bad value doesn't stop the rest of the
				// array.
				child = nextElement(child, false);
				continue;
			}
			// Add this value to the array. Even if it's null (but shouldn't be).
			array.add(val);
			child = nextElement(child, false);
		}

		return array;
	}
	
	// Returns a (key,value) mapping
	private Map<String, Object> parseDict(Node n) {
		Map<String, Object> dict = new HashMap<String, Object>();

		// Valid <key, value> entries are <key> <child>
		// Iterate over child nodes.
		Node key = nextElement(n.getFirstChild(), true);
		while (key != null) {
			if (!KEY_TAG.equalsIgnoreCase(key.getNodeName())) {
				Logger.info(this, "Skipping unexpected non-key node - "
						+ describeNode(key));
				key = nextElement(key, false);
				continue;
			}

			// An empty <key/> has no first child. The exception ends this whole dict parse rather
			// than skipping one key.
			String keyText = key.getFirstChild().getNodeValue();
			if (keyText == null) {
				Logger.info(this, "Skipping blank key.");
				key = nextElement(key, false);
				continue;
			}

			// Now parse the value.
			Node value = nextElement(key, false);
			if (value == null) {
				Logger.info(this, "No more nodes left - skipping key - " + keyText
						+ ".");
				// A trailing key with no value element is dropped.
				break;
			}

			Object val;
			try {
				val = parseValue(value);
			} catch (RuntimeException e) {
				Logger
				.info(this, "Skipping this key: " + keyText
						+ " - unexpected value encountered - "
						+ describeNode(value));
				// Resume after the failed value node so it is not read as the next key.
				key = nextElement(value, false);
				continue;
			}

			// Add this (key,value) to the map.
			dict.put(keyText, val);
			key = nextElement(value, false);
		}

		return dict;
	}

	// Throws a runtime exception for an unknown or malformed node.
	private Object parseValue(Node n) throws RuntimeException 
	{
		Object val = null;
		PlistValueType type;
		// This may throw a runtime exception.
		type = PlistValueType.valueOf(n.getNodeName());

		switch (type) {
		case dict:
			val = parseDict(n);
			break;
		case array:
			val = parseArray(n);
			break;
			// A null value is perfectly OK.
		case string:
			// An empty <string/> has no first child, so this throws and the caller skips the
			// entry.
			val = n.getFirstChild().getNodeValue();
			break;
		case integer:
			// Surrounding whitespace or a value past 9,223,372,036,854,775,807 throws
			// NumberFormatException, and the entry is skipped.
			val = new Long(Long.parseLong(n.getFirstChild().getNodeValue()));
			break;
		default:
			throw new PlistException("Found an unexpected node - "
					+ " (" + n.getNodeName() + "," + n.getNodeValue() + ").");
		}

		return val;
	}

	// Returns a valid value, or the default if a replacement is needed. Will throw an exception if no valid replacement
	// exists.
	// The value is required to be an integral value (because a long is the largest integral type supported here), the
	// range check is inclusive.
	final long parseLongInRange(String value, long min, long max, boolean required, long defaultVal) throws PlistException {
		long retVal = defaultVal;
		boolean errorCase = false;

		// A null input becomes "", which fails to parse and takes the error path. With required
		// set this throws; otherwise defaultVal is returned without a range check.
		value = (value == null) ? "" : value;
		long intVal = 0;
		try {
			intVal = Long.parseLong(value);
		} catch (NumberFormatException e) {
			errorCase = true;
		}

		// Both bounds are inclusive: with [0,600], "600" is kept and "601" is replaced.
		if (errorCase || intVal < min || intVal > max) {
			if (required) {
				throw new PlistException("Required value didn't match spec - " + value
						+ " - [" + min + "," + max + "].");
			} else {
				Logger.info(this,
						"Replacing value that didn't match spec - " + value + " - [" + min + "," + max
						+ "] with " + defaultVal + ".");
			}
		} else {
			retVal = intVal;
		}

		return retVal;
	}

	// An entry isn't valid (ie, it's not a String) if it isn't present in the map, or that entry's value is not
	// a String. Invalid entries throw if required, else the default is returned.
	String getString(Map<String, Object> map, String key, boolean required, String defaultVal)
	{
		Object o = map.get(key);
		if (o == null || !(o instanceof String))
		{
			if (required)
			{
				throw new PlistException("Could not find key - " + key + " - in map.");
			}
			o = defaultVal;
		}
		return (String)o;
	}

	// An entry isn't valid (ie, it's not a Long) if it isn't present in the map, or that entry's value is not
	// a Long.
	// Will return null if value missing or not a long.
	private Long getLong(Map<String, Object> map, String key, boolean required, Long defaultVal)
	{
		Object o = map.get(key);
		if (o == null || !(o instanceof Long))
		{
			o = null;
		}
		return (Long)o;
	}

	// Returns the object cast as a list. If it can't be so cast, a PListException is thrown.
	List asList(Object o, String invalidMessage) throws PlistException
	{
		if (o == null || !(o instanceof List<?>))
		{
			throw new PlistException("Error trying to parse document - " + invalidMessage);
		}
		return (List<Object>)o;
	}

	// Returns the object cast as a map. If it can't be so cast, a PListException is thrown.
	private Map<String, Object> asMap(Object o, String invalidMessage) throws PlistException
	{
		if (o == null || !(o instanceof Map<?, ?>))
		{
			throw new PlistException("Error trying to parse document - " + invalidMessage);
		}
		return ((Map<String, Object>)o);
	}

	// Returns an ad of the supplied type whose file is ready to play, or null if none can be found.
	static AdInfo findRandomAd(Context context, AdType adType, boolean excludeDownloadManagerDownloadedAds)
	{
		AdInfo adInfo = null;
		// Callers of this method share the application context as a lock, so they run one at a
		// time even when passed different Contexts.
		synchronized(context.getApplicationContext())
		{
			AdDataStore dataStore = null;
			Cursor cursor = null;
			Cursor cursorTrackEvents = null;
			try
			{
				dataStore = new AdDataStore(context).open();

				cursor = dataStore.getCurrentAd(adType, true);

				if ((cursor != null) && cursor.moveToFirst())
				{
					// Get requisite column indexes
					String[] whatToGet = { 
							"localFile", "_id", 
							"campaignUrl", 
							"fileUrlLq",
							"md5"  };
					Map<String, Integer> colIndexes = AdDataStore.getColumnIndexMap(cursor, whatToGet);

					// Make sure the ad's localPath is specified and the file exists
					// Outermost loop - search until we find an ad with the above parameters
					do
					{
						cursor.getString(colIndexes.get("md5"));
						String localFileName = cursor.getString(colIndexes.get("localFile"));
						// Rows whose file isn't ready are passed over; the first ready row in
						// cursor order is returned.
						if (AdUtil.fileExists(context, localFileName))
						{
							// Construct click URL, and tracker list
							String clickUrl = cursor.getString(colIndexes.get("campaignUrl"));

							cursorTrackEvents =
									dataStore.getTrackingEventsForAd(cursor.getLong(colIndexes.get("_id")));

							// Construct the required trackers.
							String[] trackerColumns = { "type", "url" };
							Map<String, Integer> trackerColIndexes = AdDataStore.getColumnIndexMap(cursorTrackEvents, trackerColumns);

							HashMap<AdUtil.TrackEvent, List<String>> trackers = new HashMap<AdUtil.TrackEvent, List<String>>();
							for (int i = 0; i < cursorTrackEvents.getCount(); i++)
							{
								// Find the tracking event's position in the cursor
								if (!cursorTrackEvents.moveToPosition(i))
								{
									Logger.warn("findRandomAdToPlay", "Unexpected break from cursor");
								}
								else
								{
									// Construct the map of TrackEvents to URLs for that TrackingEvent
									String eventTypeString = cursorTrackEvents.getString(trackerColIndexes.get("type"));
									String url = cursorTrackEvents.getString(trackerColIndexes.get("url"));
									// An unknown type string throws here. The outer catch then
									// returns null for the whole call, since adInfo is not yet
									// assigned.
									AdUtil.TrackEvent te = Enum.valueOf(AdUtil.TrackEvent.class, eventTypeString);

									if (!trackers.containsKey(te))
									{
										trackers.put(te,  new LinkedList<String>());
									}
									trackers.get(te).add(url);
								}
							}

							// The no-arg parser leaves ads and baseTracker null and validSeconds
							// 0.
							adInfo = new AdInfo(new PlistParser(), localFileName, null, trackers, clickUrl);
							// Break out of do loop; end of method
							break;
						}
					} while (cursor.moveToNext()); // end of do 
				}
				else
				{
					Logger.info("findRandomAdToPlay", "Didn't find any current and ready ad, type=" + adType.toString());
				}
			}
			catch (Exception e)
			{
				Logger.info("findRandomAdToPlay", "Exception - " + AdUtil.describe(e) + e);
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
				if (cursorTrackEvents != null) 
				{
					cursorTrackEvents.close();
				}
				if (dataStore != null)
				{
					dataStore.close();
				}
			}
		}
		return adInfo;
	}

	// Constructor.
	PlistParser(InputStream xmlSource, Context context) throws ParserConfigurationException, SAXException,
	IOException, PlistException
	{
		// Logread this plist into 'ads', but be able to return null if there's any problem.
		DocumentBuilderFactory factory;
		factory = DocumentBuilderFactory.newInstance();
		// Refuse external entities and DTDs; parsers that don't know these features are left as they are.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser.
		}
		DocumentBuilder builder;
		Document doc;

		// This will throw an exception if there's a problem with the plist. Let this throw.
		builder = factory.newDocumentBuilder();
		doc = builder.parse(xmlSource);

		Element docElem = doc.getDocumentElement();
		// Merges adjacent text nodes so that getFirstChild().getNodeValue() later sees an
		// element's whole text, not just its first fragment.
		docElem.normalize();

		// Consider errors in the source doc to be cause to suppress the whole plist.
		// This will throw an exception if the plist is not valid. Let this throw.
		if (!PLIST_TAG.equalsIgnoreCase(docElem.getTagName())) {
			throw new PlistException("No plist at root");
		}
		// A mismatched version is only logged; parsing continues.
		if (!VERSION_VALUE.equalsIgnoreCase(docElem.getAttribute(VERSION_ATTR))) {
			Logger.warn(this,"Invalid XML version "
					+ docElem.getAttribute(VERSION_ATTR) + ", expected "
					+ VERSION_VALUE);
		}

		// If the plist doesn't have a dict, then it's just plain broken.
		Node plistDict = nextElement(docElem.getFirstChild(), true);
		if (plistDict == null || !DICT_TAG.equalsIgnoreCase(plistDict.getNodeName())) {
			throw new PlistException("No dict found in plist -" + describeNode(plistDict));
		}
		Map<String, Object> dict = parseDict(plistDict);

		// Validate this Map<>'s contents according to the spec. It's OK if it's not readable.
		// If 'valid' is missing, it defaults to 10 minutes.
		validSeconds = parseLongInRange(this.getString(dict, VALID_KEY, false, null), 0, 31*24*60*60L, false, 600L);
		baseTracker = this.getString(dict, BASETRACKER_KEY, false, null);

		// A missing or non-array 'ads' throws here, before the data store is opened.
		List<Object> adList = asList(dict.get(ADS_KEY), "adList");
		ads = new ArrayList<AdInfo>(adList.size());

		// assign a single playlistId to all ads in current plist.
		AdDataStore dataStore = new AdDataStore(context);
		dataStore.open();
		dataStore.beginTransaction();
		int numValidAds = 0;
		try
		{
			// The expiry is stored in epoch seconds, e.g. now 1,700,000 plus 600 gives 1,700,600. It
			// uses the parsed validSeconds before any reset to 0 below.
			long playlistId = dataStore.insertPlaylist((System.currentTimeMillis()/1000L) + validSeconds);
			for (Object o : adList)
			{
				try
				{
					// Only PlistException is caught per ad; any other exception leaves the
					// constructor.
					AdInfo ad = new AdInfo(this, asMap(o, "ad dictionary"), playlistId, baseTracker, dataStore);
					// Even if validation fails, it doesn't cause block others: just exclude from list.
					if (ad.stored)
					{
						numValidAds++;
						ads.add(ad);
					}
				}
				catch (PlistException pe)
				{
					Logger.info(this, "Ignoring invalid ad - moving on to other ads." + pe.toString());
				}
			}
		}
		catch (RuntimeException e)
		{
			// A failing insert or ad rolls the playlist back and leaves the store closed.
			dataStore.endTransaction();
			dataStore.close();
			throw e;
		}
		// The transaction is marked successful only if at least one ad reported stored; otherwise
		// it ends without that mark.
		if (numValidAds > 0)
		{
			dataStore.setTransactionSuccessful();
		}
		else
		{
			// No valid ads were stored, so this playlist gets no validity period.
			validSeconds = 0;
		}
		dataStore.endTransaction();

		// Parse out the channel settings.
		try 
		{
			Object obj = dict.get(CHSETTINGS_KEY);
			if (obj != null) 
			{
				dict = asMap(obj, "ChannelSettings");
				Long skipSecs = getLong(dict, AdUtil.SKIP_SECS_KEY, false, null);
				if (skipSecs != null) 
				{
					// intValue keeps only the low 32 bits, e.g. 4,294,967,297 becomes 1.
					AdUtil.skipDelaySeconds.set(skipSecs.intValue());
					dataStore.setChannelSetting(AdUtil.SKIP_SECS_KEY, skipSecs.toString());
					Logger.verbose(this,"skipSecs set to - " + skipSecs);
				} 
				Long chId = getLong(dict, AdUtil.CH_ID_KEY, false, null);
				if (chId != null) 
				{
					AdUtil.chId.set(chId.intValue());
					dataStore.setChannelSetting(AdUtil.CH_ID_KEY, chId.toString());
				}
				Long bannerSec = getLong(dict, "bannersec", false, null);
				if (bannerSec != null)
				{
					AdUtil.bannerSec.set(bannerSec.intValue());
				}
				obj = dict.get(AdUtil.MAX_CACHED_KEY);
				if (obj != null) 
				{
					// From here dict refers to the MaxCached map, keyed by each AdType's
					// toString().
					dict = asMap(obj, "MaxCached");

					for (AdType adType : AdType.values()) 
					{
						Long max = getLong(dict, adType.toString(), false, null);
						if (max != null) 
						{
							adType.weight.set(max.intValue());
							dataStore.setChannelSetting(AdUtil.getMaxCachedKey(adType), max.toString());
						}
					}
				}
			}
		}
		catch (Throwable t) 
		{
			// Ignore this. Service functionality should continue.
			Logger.info(this, "Exception while parsing channel settings (ignored). " + t);
		}
		dataStore.close();
	}

	/**
	 * Leaves all fields at their defaults: ads null, validSeconds 0.
	 */
	PlistParser() {
	}
}
