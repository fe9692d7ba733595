/*
 * Reads a widget description from an XML config stream, keeps the fields and settings it names,
 * and saves or restores them as one record store named by the plus id. Both constructors and
 * save() rely on one fixed record order: version, plus id, version name, major, minor, id, name,
 * description, author name, URL and email, icon, content, update URL, serialized settings,
 * subscriber type and serialized ad providers. The IWidget stub exposes these fields, resolves the
 * content file and URL, builds the page HTML, and maps named stores to record stores prefixed with
 * the widget id. uninstall() removes the saved record store and the unpacked content files that
 * belong to this widget.
 */
package com.sysatro.service;

import android.content.Context;
import android.net.Uri;
import android.os.DeadObjectException;

import com.sysatro.IWidget;
import com.sysatro.IWidgetStore;
import com.sysatro.provider.WidgetResourceProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Widget {
	/**
	 * Written as record 1 by save(); the restoring constructor reads the subscriber and ad
	 * provider records only when the stored version is at least this value.
	 */
	public static final int STORE_VERSION = 95;// version of store version
	

	
	private String m_plusId;
	private String m_verName;
	private String m_verMajor;
	private String m_verMinor;
	private String m_id;
	private String m_name;
	private String m_desc;
	private String m_authorName;
	private String m_authorUrl;
	private String m_authorEmail;
	private String m_icon;
	private String m_content;
	private String m_updateUrl;
	/**
	 * Store version read back from record 1, or 94 when that record cannot be read.
	 */
	private int m_rsVer;
	private String m_subscriberType;
	private List<String> features;
	
	//store these values form ad providers
	private Hashtable<String, Map<String, String>> m_hashAdProviders;
	
	private Hashtable<String, String> m_hashSettings;
	/**
	 * Names passed to openStore in this object's lifetime; save() does not write them, so a
	 * restored widget starts with an empty set.
	 */
	private HashSet<String> m_hashStoreNames;

	/**
	 * Parses with a namespace-aware pull parser, so extension elements are matched by namespace
	 * URI as well as by local name.
	 */
	public Widget(Context context, InputStream is) throws IOException {
		try {
			this.context = context;
			features = new ArrayList<String>();
			m_hashAdProviders = new Hashtable<String, Map<String, String>>();
			// what config.xml leaves out is saved as "", as the record store constructor reads it
			m_id = m_verName = m_verMajor = m_verMinor = m_name = m_desc = m_authorName = "";
			m_authorUrl = m_authorEmail = m_icon = m_content = m_updateUrl = "";
			m_subscriberType = "free";
			m_hashStoreNames = new HashSet<String>();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new InputStreamReader(is));

			int eventType = xpp.getEventType();
			int depth = 0;
			int atrCount = 0;
			String tag;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.END_TAG) {
					tag = xpp.getName();

				} else if (eventType == XmlPullParser.START_TAG) {
					tag = xpp.getName();
					if (tag.equalsIgnoreCase("widget")) {
						atrCount = xpp.getAttributeCount();
						for (int i = 0; i < atrCount; i++) {
							String name = xpp.getAttributeName(i);
							String value = xpp.getAttributeValue(i);

							if (name.equalsIgnoreCase("version")) {
								m_verName = value;
							} else if (name.equalsIgnoreCase("id")) {
								// The id attribute also sets the plus id, which names the record
								// store; an ns element in the widget namespace can override the
								// plus id later without changing m_id.
								m_id = m_plusId = value;
							}
						}

						// The inner loop consumes the children up to the widget's end tag; the
						// outer loop then runs on to the document end, so a second widget element
						// would be parsed again and overwrite these fields.
						eventType = xpp.next();

						// The loop's end test uses the tag name set by the last START_TAG or
						// END_TAG event, so it stops at the first widget end tag it meets.
						while (eventType != XmlPullParser.END_DOCUMENT
								&& !(eventType == XmlPullParser.END_TAG && tag
										.equalsIgnoreCase("widget"))) {
							depth = xpp.getDepth();
							if (eventType == XmlPullParser.END_TAG) {
								tag = xpp.getName();

							} else if (eventType == XmlPullParser.START_TAG) {
								tag = xpp.getName();
								if (tag.equalsIgnoreCase("name")) {
									// Only the event right after the start tag is read; if it is
									// not text, for example an empty element, the field keeps "".
									eventType = xpp.next();
									if (eventType == XmlPullParser.TEXT) {
										m_name = xpp.getText();
									}
								} else if (tag.equalsIgnoreCase("description")) {
									eventType = xpp.next();
									if (eventType == XmlPullParser.TEXT) {
										m_desc = xpp.getText();
									}
								} else if (tag.equalsIgnoreCase("author")) {
									atrCount = xpp.getAttributeCount();
									for (int i = 0; i < atrCount; i++) {
										String name = xpp.getAttributeName(i);
										String value = xpp.getAttributeValue(i);

										if (name.equalsIgnoreCase("url")) {
											m_authorUrl = value;
										} else if (name
												.equalsIgnoreCase("email")) {
											m_authorEmail = value;
										}
									}
									eventType = xpp.next();
									if (eventType == XmlPullParser.TEXT) {
										m_authorName = xpp.getText();
									}
								} else if (tag.equalsIgnoreCase("icon")
										&& xpp.getAttributeCount() > 0) {
									if (xpp.getAttributeName(0)
											.equalsIgnoreCase("src")) {
										m_icon = xpp.getAttributeValue(0);

									}
								} else if (tag.equalsIgnoreCase("content")) {
									String src = null;
									boolean minimized = false;
									boolean periodic = false;
									atrCount = xpp.getAttributeCount();
									for (int i = 0; i < atrCount; i++) {
										String name = xpp.getAttributeName(i);
										String value = xpp
												.getAttributeValue(i);
										if (name.equalsIgnoreCase("src")) {
											src = value;
										} else if (name.equals("type")) {
											if (value
													.indexOf("content-name=minimized") >= 0) {
												minimized = true;
											} else if (value
													.indexOf("content-name=periodic") >= 0) {
												periodic = true;
											}
										}
									}
									// An entry typed "content-name=periodic" or
									// "content-name=minimized" is skipped even if it has a src;
									// among the remaining content elements, the last one with a
									// src wins.
									if (null != src && !minimized
											&& !periodic) {
										m_content = src;
									}
								} else if (tag.equalsIgnoreCase("feature")) {
									atrCount = xpp.getAttributeCount();
									String name = null;
									boolean required = false;
									for (int i = 0; i < atrCount; i++) {
										String attrname = xpp.getAttributeName(i);
										String value = xpp
												.getAttributeValue(i);
										if (attrname.equalsIgnoreCase("name")) {
											name = value;
										} else if (attrname.equalsIgnoreCase("required")) {
											required = Boolean.parseBoolean(value);
										}
									}
									// Only features declared required="true" are kept;
									// parseBoolean ignores case, so "TRUE" counts, while "yes" or
									// an absent attribute does not.
									if (null != name && required) {
										features.add(name);
									}
								} else if (xpp.getNamespace()
										.equalsIgnoreCase(
												"http://widget.sysatro.com/")) {
									// ns, update and subscriber each look only at the element's
									// first attribute.
									if (tag.equalsIgnoreCase("ns")) {
										if (xpp.getAttributeName(0)
												.equalsIgnoreCase("id")) {
											m_plusId = xpp.getAttributeValue(0);

										}
									} else if (tag.equalsIgnoreCase("version")) {
										atrCount = xpp.getAttributeCount();
										for (int i = 0; i < atrCount; i++) {
											String name = xpp
													.getAttributeName(i);
											String value = xpp
													.getAttributeValue(i);
											if (name.equalsIgnoreCase("major")) {
												m_verMajor = value;
											} else if (name
													.equalsIgnoreCase("minor")) {
												m_verMinor = value;
											}
										}

									} else if (tag.equalsIgnoreCase("update")) {
										if (xpp.getAttributeName(0)
												.equalsIgnoreCase("url")) {
											m_updateUrl = xpp
													.getAttributeValue(0);
										}
									} else if (tag.equalsIgnoreCase("subscriber")) {
										if (xpp.getAttributeName(0)
												.equalsIgnoreCase("type")) {
											m_subscriberType = xpp
													.getAttributeValue(0);
										}
									} else if (tag.equalsIgnoreCase("adprovider")) {
										// Every attribute is copied into the provider's map, which
										// is stored under its name value; a provider with no name
										// is dropped, and a repeated name replaces the earlier
										// map.
										String pname = "" ;
										Map<String, String> publisherInfo = new Hashtable<String, String>();
										atrCount = xpp.getAttributeCount();
										for (int i = 0; i < atrCount; i++) {
											String name = xpp
													.getAttributeName(i);
											String value = xpp
													.getAttributeValue(i);
											publisherInfo.put(name, value);
											if (name.equalsIgnoreCase("name")) {
												pname = value;
											} else if (name
													.equalsIgnoreCase("pubid")) {
											} else if (name
													.equalsIgnoreCase("siteid")) {
											}
										}
										if (pname.length() > 0) {
											m_hashAdProviders.put(pname, publisherInfo);
										}

										// nextTag skips whitespace between child tags, but any
										// other text inside adprovider makes it throw, which
										// surfaces as an IOException from this constructor.
										eventType = xpp.nextTag();
										depth = xpp.getDepth();
										tag = xpp.getName();

										while (eventType != XmlPullParser.END_DOCUMENT
												&& !(eventType == XmlPullParser.END_TAG && tag
														.equalsIgnoreCase("adprovider"))) {
											if (eventType == XmlPullParser.START_TAG) {
												if (tag.equalsIgnoreCase("admobassetid")) {
													atrCount = xpp.getAttributeCount();
													pname = "" ;
													 // Each admobassetid gets its own map, stored in the
													 // same table as the providers and keyed by its own
													 // name, so it can replace a provider that has the
													 // same name.
													 publisherInfo = new Hashtable<String, String>();
													for (int i = 0; i < atrCount; i++) {
														String name = xpp
																.getAttributeName(i);
														String value = xpp
																.getAttributeValue(i);
														publisherInfo
																.put(name, value);
														
														if (name.equalsIgnoreCase("name")) {
															pname = value;
														} else if (name
																.equalsIgnoreCase("pubid")) {
														}
													}
													if (pname.length() > 0) {
														m_hashAdProviders.put(pname, publisherInfo);
													}
												}
											}
											eventType = xpp.nextTag();
											depth = xpp.getDepth();
											tag = xpp.getName();
										}
									}
								}

							}
							eventType = xpp.next();
						}

					}
				}

				eventType = xpp.next();

			}
		} catch (XmlPullParserException err) {
			// Parser errors are rethrown as IOException with the parse error kept as the cause, so
			// callers handle only one exception type.
			IOException ioe = new IOException();
			ioe.initCause(err);
			throw ioe;
		}
		// the settings save() kept for this widget id come back with it
		try {
			// Any failure, such as no saved store for this plus id, leaves the widget with an
			// empty settings table.
			m_hashSettings = new Widget(context, m_plusId).m_hashSettings;
		} catch (Exception e) {
			m_hashSettings = new Hashtable<String, String>();
		}
	}

	/**
	 * Joins pubid and siteid with a tab when both are non-empty, e.g. "p1" and "s1" give "p1\ts1";
	 * an empty name leaves the value "".
	 */
	private void tryAddProvider(String name, String pubid, String siteid) {
		String val = "";
		if (name.length() > 0) {
			if (pubid.length() > 0) {
				val += pubid;
			}
			if (siteid.length() > 0) {
				if (pubid.length() > 0) {
					val += '\t';
				}
				val += siteid;
			}
		}
	}

	/**
	 * read widget's data from recordstore
	 * */
	public Widget(Context context, String plusId)
			throws RecordStoreException {
		this.context = context;
		features = new ArrayList<String>();
		m_hashStoreNames = new HashSet<String>();
		// The store is opened without being created, so when no store exists for the plus id the
		// RecordStoreException leaves this constructor.
		RecordStore rs = RecordStore.openRecordStore(plusId, false);
		int index = 1;
		try {
			// The argument index++ runs before getRecord, so index advances even when a read
			// fails.
			String strData = new String(rs.getRecord(index++));
			m_rsVer = Integer.parseInt(strData);
			m_plusId = new String(rs.getRecord(index++));
		} catch (RecordStoreException err) {
			// When the version record cannot be read, the widget is treated as an older store and
			// gets a blank plus id.
			m_rsVer = 94;
			m_plusId = "";
		}
		try {
			m_verName = new String(rs.getRecord(index++));
		} catch (RecordStoreException err) {
			m_verName = "";
		}

		try {
			m_verMajor = new String(rs.getRecord(index++));
		} catch (RecordStoreException err) {
			m_verMajor = "";
		}
		try {
			m_verMinor = new String(rs.getRecord(index++));
		} catch (RecordStoreException err) {
			m_verMinor = "";
		}
		try {
			m_id = new String(rs.getRecord(index++));
		} catch (RecordStoreException err) {
			m_id = "";
		}
		try {
			m_name = new String(rs.getRecord(index++));
		} catch (RecordStoreException err) {
			m_name = "";
		}
		try {
			m_desc = new String(rs.getRecord(index++));
		} catch (RecordStoreException err) {
			m_desc = "";
		}
		try {
			m_authorName = new String(rs.getRecord(index++));
		} catch (RecordStoreException err) {
			m_authorName = "";
		}
		try {
			m_authorUrl = new String(rs.getRecord(index++));
		} catch (RecordStoreException err) {
			m_authorUrl = "";
		}
		try {
			m_authorEmail = new String(rs.getRecord(index++));
		} catch (RecordStoreException err) {
			m_authorEmail = "";
		}
		try {
			m_icon = new String(rs.getRecord(index++));
		} catch (RecordStoreException err) {
			m_icon = "";
		}
		try {
			m_content = new String(rs.getRecord(index++));
		} catch (RecordStoreException err) {
			m_content = "";
		}
		try {
			m_updateUrl = new String(rs.getRecord(index++));
		} catch (RecordStoreException err) {
			m_updateUrl = "";
		}
		// Record 15 holds the settings table in Java serialization; any read or decode failure
		// leaves settings null, which is replaced just below by an empty table.
		try {
			ByteArrayInputStream baiss = new ByteArrayInputStream(
					rs.getRecord(index++));
			ObjectInputStream ois = new ObjectInputStream(baiss);
			m_hashSettings = (Hashtable<String, String>) ois.readObject();
			ois.close();
			baiss.close();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} catch (RecordStoreException e) {
		}
		if (null == m_hashSettings) {
			m_hashSettings = new Hashtable<String, String>();
		}

		// A store written at version 95 holds 17 records; one written at 94 ends after the
		// settings, so it gets subscriber type "free" and no ad providers.
		if (m_rsVer >= STORE_VERSION) {
			// This read is outside any try, so a store that claims version 95 but lacks record 16
			// makes the constructor throw.
			m_subscriberType = new String(rs.getRecord(index++));
			try {
				ByteArrayInputStream baiss2 = new ByteArrayInputStream(
						rs.getRecord(index++));
				ObjectInputStream ois2 = new ObjectInputStream(baiss2);
				m_hashAdProviders = (Hashtable<String, Map<String, String>>) ois2
						.readObject();
				ois2.close();
				baiss2.close();
			} catch (Exception e) {
				m_hashAdProviders = new Hashtable<String, Map<String, String>>();
			}
		} else {
			m_subscriberType = "free";
			m_hashAdProviders = new Hashtable<String, Map<String, String>>();
		}
		rs.closeRecordStore();
	}

	/**
	 * Records are added in the order the restoring constructor reads them; a field added here must
	 * be added at the same position there.
	 */
	protected void save() {
		try {
			// Deleting first makes the new store hold only the records written below, so its
			// record ids again start at 1 in the order the constructor reads them; deletion
			// failures, such as no existing store, are ignored.
			RecordStore.deleteRecordStore(m_plusId);

		} catch (Exception err) {
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(m_plusId, true);

			// The version is stored as decimal text, which the restoring constructor turns back
			// into a number with Integer.parseInt.
			String stVer = new Integer(STORE_VERSION).toString();
			rs.addRecord(stVer.getBytes(), 0, stVer.getBytes().length);
			rs.addRecord(m_plusId.getBytes(), 0, m_plusId.getBytes().length);
			rs.addRecord(m_verName.getBytes(), 0, m_verName.getBytes().length);
			rs.addRecord(m_verMajor.getBytes(), 0, m_verMajor.getBytes().length);
			rs.addRecord(m_verMinor.getBytes(), 0, m_verMinor.getBytes().length);
			rs.addRecord(m_id.getBytes(), 0, m_id.getBytes().length);
			rs.addRecord(m_name.getBytes(), 0, m_name.getBytes().length);
			rs.addRecord(m_desc.getBytes(), 0, m_desc.getBytes().length);
			rs.addRecord(m_authorName.getBytes(), 0,
					m_authorName.getBytes().length);
			rs.addRecord(m_authorUrl.getBytes(), 0,
					m_authorUrl.getBytes().length);
			rs.addRecord(m_authorEmail.getBytes(), 0,
					m_authorEmail.getBytes().length);
			rs.addRecord(m_icon.getBytes(), 0, m_icon.getBytes().length);
			rs.addRecord(m_content.getBytes(), 0, m_content.getBytes().length);
			rs.addRecord(m_updateUrl.getBytes(), 0,
					m_updateUrl.getBytes().length);

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(
					byteArrayOutputStream);
			// The whole Hashtable is written with Java serialization and read back with an
			// ObjectInputStream and a cast.
			oos.writeObject(m_hashSettings);
			byte[] bytedb = byteArrayOutputStream.toByteArray();
			rs.addRecord(bytedb, 0, bytedb.length);
			oos.close();
			byteArrayOutputStream.close();

			rs.addRecord(m_subscriberType.getBytes(), 0,
					m_subscriberType.getBytes().length);

			byteArrayOutputStream = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(byteArrayOutputStream);
			oos.writeObject(m_hashAdProviders);
			bytedb = byteArrayOutputStream.toByteArray();
			rs.addRecord(bytedb, 0, bytedb.length);
			oos.close();
			byteArrayOutputStream.close();

			// Any failure while writing is swallowed, so a partly written store can be left
			// behind.
			rs.closeRecordStore();
		} catch (Exception err) {
		}
	}
	
	
	
	/**
	 * Closing only saves, so settings changed through the stub reach the record store only through
	 * save() or close().
	 */
	protected void close() {
		this.save();
	}

	public byte[] readWidgetFile(String seg) {
		return new byte[0];
	}
	
	public String getPlusId() {
		return m_plusId;
	}

	public Hashtable<String, String> getSettings() {
		return m_hashSettings;
	}

	/**
	 * Clears settings in memory and deletes the saved record store before touching files, and
	 * always returns true.
	 */
	public boolean uninstall() {
		m_hashSettings.clear();
		try {
			RecordStore.deleteRecordStore(m_plusId);
		} catch (Exception err) {

		}
		// install() unpacks every widget into files/content; its files are deleted only while
		// they are this widget's.
		String appname = "content";
		// delete asset file
		File baseDirectory = new File(WidgetService.getInstance()
				.getFileStreamPath("").getPath(), appname.replace(".",
				File.separator));

		// When config.xml in the content directory is absent, unreadable or names another widget
		// id, no file is deleted.
		String[] baseFiles = m_id.equals(unpackedId(baseDirectory)) ? baseDirectory.list() : null;
		Vector<String> filesToDelete = new Vector<String>();
		if (null != baseFiles) {
			filesToDelete.addAll(Arrays.asList(baseFiles));
		}
		// Paths in the queue are relative to the content directory; an entry with children is
		// replaced by its children, while a file or empty directory is deleted.
		while (!filesToDelete.isEmpty()) {
			String filePath = filesToDelete.remove(0);
			File f = new File(WidgetService.getInstance().getFileStreamPath("")
					.getPath(),
					(appname.replace(".", File.separator)) + File.separator
							+ filePath);
			String[] filesArray = f.list();
			if (null != filesArray && filesArray.length > 0) {
				for (int i = 0; i < filesArray.length; i++) {
					filesToDelete.add(filePath + File.separator + filesArray[i]);
				}
			} else {
				f.delete();
			}
		}

		return true;
	}
	
	public IWidget getWidgetStub() {
		return m_widgetStub;
	}

	/**
	 * Returns a copy, so callers cannot change the feature list that the page HTML is built from.
	 */
	public List<String> getFeatures() {
		return new ArrayList<String>(features);
	}
	
	private Context context;
	/**
	 * The stub reads the enclosing Widget's fields directly, so setting and store changes made
	 * through it are seen by getSettings() and by the next save().
	 */
	private IWidget m_widgetStub = new IWidget.Stub() {
		@Override
		public String getPlusId() {
			return m_plusId;
		}

		@Override
		public String getVerName() {
			return m_verName;
		}

		@Override
		public String getVerMajor() {
			return m_verMajor;
		}

		@Override
		public List<String> getFeatures() {
			return new ArrayList<String>(features);
		}

		@Override
		public String getVerMinor() {
			return m_verMinor;
		}

		@Override
		public String getId() {
			return m_id;
		}

		@Override
		public String getName() {
			return m_name;
		}

		@Override
		public String getDesc() {
			return m_desc;
		}

		@Override
		public String getAuthorName() {
			return m_authorName;
		}

		@Override
		public String getAuthorUrl() {
			return m_authorUrl;
		}

		@Override
		public String getAuthorEmail() {
			return m_authorEmail;
		}

		@Override
		public String getIcon() {
			// Resolves the icon under files/content and returns null when its canonical path
			// leaves that directory, for example an icon of "../x.png".
			File widgetDir = new File(WidgetService.getInstance()
					.getFileStreamPath("").getPath(), "content");
			File img = new File(widgetDir, m_icon);
			if (!isWithin(widgetDir, img)) {
				return null;
			}
			return img.getPath();
		}

		@Override
		public String getContent() {
			return m_content;
		}

		@Override
		public String getContentPath() {
			File root = new File(WidgetService.getInstance()
					.getFileStreamPath("").getPath());
			// The canonical path must stay inside the app's files directory, otherwise null is
			// returned.
			File f = new File(WidgetService.getInstance().getFileStreamPath("")
					.getPath(), "content" + File.separator + m_content);
			// install() unpacks the widget's files into the content directory.
			if (!isWithin(root, f)) {
				return null;
			}
			return f.getPath();
		}

		@Override
		public String getBaseUrl() {
			String url = getContentUrl();
			if (null == url) {
				return null;
			}
			// Cuts "/" plus the content name from the content URL, e.g.
			// ".../bootstrapWidget/index.html" with content "index.html" drops 11 characters and
			// ends at "bootstrapWidget".
			return url.substring(0, url.length() - m_content.length() - 1);
		}

		@Override
		public String getContentUrl() {
			// The first URL found is cached in m_contentUrl, and later calls return it without
			// checking again.
			String uri = null;
			if (m_contentUrl != null) {
				uri = m_contentUrl;
			} else {
				InputStream in = null;
				try {
					// Opening the stream is used only to test that the provider can serve the
					// content name; a FileNotFoundException moves on to the bundled assets.
					Uri content = Uri.withAppendedPath(
							WidgetResourceProvider.getContentUri(), m_content);
					in = context.getContentResolver().openInputStream(content);
					
					m_contentUrl = content.toString();
					if(in  != null){
						return m_contentUrl;
					}
				} catch (FileNotFoundException e) {
				}

				// Falls back to the app asset "bootstrapWidget/<content>" and returns the asset
				// URI when that asset opens; when neither source opens, the result is null.
				try {
					Uri content = Uri.withAppendedPath(
							WidgetResourceProvider.getAssetUri(), m_content);
					in = context.getAssets().open(
							"bootstrapWidget/" + m_content);
					m_contentUrl = content.toString();
					if(in  != null){
						return m_contentUrl;
					}
				} catch (IOException e) {
				}
				return null;
			}
			return uri;
		}
		
		public InputStream getContentInputStream(){
			InputStream is = null;
			String baseUrl = getBaseUrl();
			if (null == baseUrl) {
				return null;
			}
			try {
				// The asset prefix is 22 characters long, so substring(22) gives the
				// asset-relative directory, e.g. "bootstrapWidget", before the content name is
				// appended.
				if (baseUrl.startsWith("file:///android_asset/")) {
					is = context.getAssets().open(
							baseUrl.substring(22) + "/" + m_content);
				} else {
					is = context.getContentResolver().openInputStream(Uri.parse(baseUrl + "/" + m_content));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return is;
		}

		@Override
		public String getIndexHTML() {
			// Script tags for json.js, widget_base.js and one file per required feature come
			// before the content lines, which are copied one by one with '\n' line endings.
			StringBuilder html = new StringBuilder();
			html.append("<script type='text/javascript' src='");
			html.append("file:///android_asset/json.js");
			html.append("'></script>");
			html.append("\n");
			html.append("<script type='text/javascript' src='");
			html.append("file:///android_asset/widget_base.js");
			html.append("'></script>");
			html.append("\n");
			for (String feature : features) {
				// Dots in a feature name become underscores, e.g. "a.b.c" loads "a_b_c.js" from
				// the app assets.
				feature = feature.replace('.', '_') + ".js";
				html.append("<script type='text/javascript' src='");
				html.append("file:///android_asset/");
				html.append(feature);
				html.append("'></script>");
				html.append("\n");
			}

			InputStream is = getContentInputStream();
			if(null != is) {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line;
				try {
					line = br.readLine();
					while (line != null) {
						html.append(line).append('\n');
						line = br.readLine();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					br.close();
					isr.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return html.toString();
		}

		@Override
		public String getUpdateUrl() {
			return m_updateUrl;
		}

		@Override
		public IWidgetStore openStore(String name) throws DeadObjectException {
			// characters not allowed in store names are replaced by '.'
			StringBuffer sb = new StringBuffer(m_id + "." + name);
			// Every character other than letters, digits, '.', '-' and '_' becomes '.', e.g. id
			// "w1" and name "my db!" give store "w1.my.db."; different names such as "a b" and
			// "a/b" then share one store.
			for (int i = sb.length() - 1; i >= 0; i--) {
				char c = sb.charAt(i);
				if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
						&& (c < '0' || c > '9') && (c != '.') && (c != '-')
						&& (c != '_')) {
					sb.setCharAt(i, '.');
				}
			}
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(sb.toString(), true);

			} catch (Exception e) {

				// Any open failure reaches the caller as a DeadObjectException.
				throw new DeadObjectException();
			}
			// The raw name, not the sanitized store name, is recorded, so storeExists and
			// listStores answer in terms of the caller's names.
			if (!m_hashStoreNames.contains(name))
				m_hashStoreNames.add(name);
			return new WidgetStore(rs);
		}

		@Override
		public void deleteStore(String name) throws DeadObjectException {
			StringBuffer sb = new StringBuffer(m_id + "." + name);
			for (int i = sb.length() - 1; i >= 0; i--) {
				char c = sb.charAt(i);
				if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
						&& (c < '0' || c > '9') && (c != '.') && (c != '-')
						&& (c != '_')) {
					sb.setCharAt(i, '.');
				}
			}
			try {
				// Uses the same name mapping as openStore, so it deletes the store that openStore
				// opened for this name; a failed delete is ignored.
				RecordStore.deleteRecordStore(sb.toString());

			} catch (Exception e) {
			}
			// The name is removed even when the record store could not be deleted.
			m_hashStoreNames.remove(name);
		}

		@Override
		public boolean storeExists(String name) throws DeadObjectException {
			// Reflects only names opened in this object's lifetime, not record stores left by
			// earlier runs.
			return m_hashStoreNames.contains(name);
		}

		@Override
		public String listStores() throws DeadObjectException {
			Iterator<String> iter = m_hashStoreNames.iterator();
			JSONArray ja = new JSONArray();
			while (iter.hasNext()) {
				ja.put(iter.next());
			}
			return ja.toString();
		}

		@Override
		public void setSetting(String name, String value)
				throws DeadObjectException {
			// Hashtable rejects null keys and values, so a null name or value throws
			// NullPointerException.
			m_hashSettings.put(name, value);
		}

		@Override
		public String getSetting(String name) throws DeadObjectException {
			// An absent name gives null instead of an exception.
			return m_hashSettings.containsKey(name) ? m_hashSettings.get(name) : null;
		}

		@Override
		public void removeSetting(String name) throws DeadObjectException {
			m_hashSettings.remove(name);
		}

		@Override
		public String getSubscriberType() {
			return m_subscriberType;
		}

	};
	/**
	 * Cached content URL for the stub; it stays set for the life of this object once a lookup has
	 * assigned it.
	 */
	private String m_contentUrl;
	private static final String TAG = Widget.class.getName();

	/** The id of the widget whose config.xml install() unpacked into the directory, or null. */
	private String unpackedId(File directory) {
		// Reuses the parsing constructor to read the id; an absent or unparseable config.xml
		// yields null, and uninstall then deletes no files.
		try (InputStream in = new FileInputStream(new File(directory, "config.xml"))) {
			return new Widget(context, in).m_id;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first; the
	 * trailing separator stops "/files/content2" from counting as inside "/files/content", and a
	 * failure to resolve a path counts as outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return path.equals(basePath) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
