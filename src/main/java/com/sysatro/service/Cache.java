/*
 * Keeps downloaded bodies in a record store as an LRU cache with expiry, indexed in memory by the
 * hash of each URL. Each record holds the access time (long), the URL (UTF), last-modified and
 * expires (longs), then the body bytes. compact() rebuilds the index from the store and is called
 * after deletions and on RecordStoreFullException, so record ids held in the index stay valid only
 * until the next compact(). setCache and getCache also purge the least recently accessed record
 * until the store has room. All public methods except getInstance synchronize on the single
 * instance.
 */
package com.sysatro.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class Cache {
	public static final String CACHE_NAME = "cache";
	private static final String TAG = "com.sysatro.miniview.SysatroActivity";

	/**
	 * Index entry for one record; the time fields mirror the record header so purgeLRU needs no
	 * store reads.
	 */
	class CacheData {
		/** Record id */
		public int recordId;
		
		/** Date accessed in milliseconds from epoch */
		public long lastAccessed;
		
		/**
		 * From <code>Last-Modified</code> header, specifies date the object was
		 * last modified, measured in milliseconds from epoch
		 */
		public long lastModified;

		/**
		 * From <code>Expires</code> header, specifies date the object should be treated
		 * as stale, measured in milliseconds from epoch
		 */
		public long expires;
	}

	private static Cache m_instance = null;
	private RecordStore m_rs;
	/**
	 * Keyed by url.hashCode(), so two URLs may share a key; readers compare the URL stored in the
	 * record before trusting it.
	 */
	private Hashtable<Integer, CacheData> m_cache;

	/**
	 * The constructor relies on compact() to open the store and build the index.
	 */
	private Cache() {
		compact();
	}

	public static Cache getInstance() {
		if (m_instance == null) {
			m_instance = new Cache();
		}

		return m_instance;
	}

	/**
	 * Reads from cache.1 into cache.2 or, if cache.1 is missing, from cache.2 into cache.1, so the
	 * two names alternate on each call. If neither exists, an empty cache.1 is created and the
	 * index stays empty.
	 */
	public synchronized void compact() {
		long dCurrent = (new Date()).getTime();

		m_cache = new Hashtable<>();

		RecordStore rs = null;
		RecordStore rsNew = null;

		try {
			if (m_rs != null)
				m_rs.closeRecordStore();

			RecordEnumeration en;

			// Unexpired records are copied into the other of the two stores,
			// then the old store is deleted
			String cache1 = CACHE_NAME + ".1";
			String cache2 = CACHE_NAME + ".2";
			// Same name as cache1, so the fallback copy goes from ".2" back into ".1".
			String cache3 = CACHE_NAME + ".1";

			try {
				rs = RecordStore.openRecordStore(cache1, false);
				rsNew = RecordStore.openRecordStore(cache2, true);
			} catch (Exception ex) {
				try {
					rs = RecordStore.openRecordStore(cache2, false);
					rsNew = RecordStore.openRecordStore(cache3, true);

					cache1 = cache2;
				} catch (Exception ex0) {
					m_rs = RecordStore.openRecordStore(cache1, true);
					return;
				}
			}

			en = rs.enumerateRecords(null, null, false);

			while (en.hasNextElement()) {
				String url;
				byte buffer[] = en.nextRecord();

				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(buffer));

				CacheData data = new CacheData();

				// Fields are read in the order setCache writes them; the body after them is copied
				// as part of buffer, not parsed.
				data.lastAccessed = dis.readLong();
				url = dis.readUTF();
				data.lastModified = dis.readLong();
				data.expires = dis.readLong();

				// A record is kept only while now < expires; an expires of 0 or any past time
				// drops it.
				if (dCurrent < data.expires) {
					int id = rsNew.addRecord(buffer, 0, buffer.length);
					data.recordId = id;
					m_cache.put(new Integer(url.hashCode()), data);
				}
			}

			en.destroy();
			rs.closeRecordStore();
			m_rs = rsNew;

			RecordStore.deleteRecordStore(cache1);
		} catch (Exception ex) {
			ex.printStackTrace();

			// A copy that stopped midway left the index with ids of the new store, so that store
			// becomes the live one and the store copied from is dropped, as after a full copy.
			if (rsNew != null) {
				m_rs = rsNew;
				try {
					RecordStore.deleteRecordStore(rs.m_name);
				} catch (Exception ex1) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Clearing m_instance makes the next getInstance() build a new Cache, which reopens the store
	 * through compact().
	 */
	public synchronized void closeCache() {
		if (m_rs != null) {
			try {
				m_rs.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			m_rs = null;
		}

		m_instance = null;
		m_cache = null;
	}

	/**
	 * Deletes both store names, then compact() finds neither and starts with an empty cache.1.
	 */
	public synchronized void clearCache() {
		if (m_rs != null) {
			try {
				m_rs.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			m_rs = null;
		}
		
		try {
			RecordStore.deleteRecordStore(CACHE_NAME + ".1");
		} catch (Exception ex) {
			// Ignore
		}	
		
		try {
			RecordStore.deleteRecordStore(CACHE_NAME + ".2");
		} catch (Exception ex) {
			// Ignore
		}	
		
		compact();
	}
	
	public synchronized void removeCache(String url) {
		if (m_rs != null) {
			Integer key = new Integer(url.hashCode());
			CacheData data = m_cache.get(key);
			if (data != null) {
				int id = data.recordId;
				try {
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(m_rs.getRecord(id)));

					dis.readLong();

					String rUrl = dis.readUTF();

					// A hash match alone could belong to another URL, so only a record holding
					// this exact URL is deleted; compact() then rebuilds the index without it.
					if (rUrl.equals(url)) {
						m_rs.deleteRecord(id);
						compact();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Replaces the record for url, or adds one, with a fresh access time; nothing is stored when
	 * the store is closed or every purge attempt fails.
	 */
	public synchronized void setCache(String url, long lastModified,
			long expires, byte buffer[]) {
		if (m_rs != null) {
			long lastAccessed = (new Date()).getTime();

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);

			try {
				dos.writeLong(lastAccessed);
				dos.writeUTF(url);
				dos.writeLong(lastModified);
				dos.writeLong(expires);

				dos.write(buffer, 0, buffer.length);

				byte nbuffer[] = os.toByteArray();

				// Ensure the free space is always 10% of the total cache
				// size
				while (m_rs.getNumRecords() > 0
						&& (m_rs.getSize() + nbuffer.length * 2) > (m_rs
								.getSizeAvailable() * 9 / 10)) {
						// Each pass compacts, then drops the oldest record; e.g. with size 500, a
						// 100-byte record and 700 available, 500 + 200 > 630 so a purge runs. The
						// loop stops once the test passes or no records remain.
						compact();
						purgeLRU();
				}

				Integer key = new Integer(url.hashCode());
				CacheData data = m_cache.get(key);
				if (data == null) {
					int id;

					while (true) {
						try {
							id = m_rs.addRecord(nbuffer, 0, nbuffer.length);
							data = new CacheData();
							data.recordId = id;
							data.lastAccessed = lastAccessed;
							data.lastModified = lastModified;
							data.expires = expires;

							break;
						} catch (RecordStoreFullException e) {
							// Gives up when nothing is left to purge, and data stays null so no
							// index entry is added.
							if (m_rs.getNumRecords() == 0)
								break;

							if (!purgeLRU())
								break;
							else
								compact();
						}
					}

					if (data != null)
						m_cache.put(key, data);
				} else {
					int id = data.recordId;

					while (true) {
						try {
							m_rs.setRecord(id, nbuffer, 0, nbuffer.length);
							data.lastAccessed = lastAccessed;
							data.lastModified = lastModified;
							data.expires = expires;
							break;
						} catch (RecordStoreFullException e) {
							if (m_rs.getNumRecords() == 0) {
								break;
							}

							if (!purgeLRU()) {
								break;
							} else {
								compact();
								// Compaction renumbers the records, so the id is looked up again.
								data = m_cache.get(key);
								if (data == null) {
									break;
								}
								id = data.recordId;
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/** Deletes the least recently accessed record; returns true if one was deleted. */
	private synchronized boolean purgeLRU() {
		if (m_rs == null) {
			return false;
		}

		// Long.MAX_VALUE as the start lets any entry win the first comparison.
		int purgeId = -1;
		long oldest = Long.MAX_VALUE;
		Integer removeKey = null;

		Enumeration<Integer> en = m_cache.keys();
		while (en.hasMoreElements()) {
			Integer key = en.nextElement();
			CacheData data = m_cache.get(key);
			
			int id = data.recordId;
			long lastAccessed = data.lastAccessed;

			// Strict less-than keeps the first entry found when access times tie.
			if (lastAccessed < oldest) {
				removeKey = key;
				purgeId = id;
				oldest = lastAccessed;
			}
		}

		if (removeKey != null) {
			try {
				m_rs.deleteRecord(purgeId);
				m_cache.remove(removeKey);
			} catch (Exception ex) {
				ex.printStackTrace();
				// On a failed delete the entry stays in the index and the caller stops retrying.
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns null when the URL has no entry, the stored URL differs or reading fails; on a hit it
	 * also records the access time for LRU.
	 */
	public synchronized CacheResult getCache(String url) {
		long lastAccessed = (new Date()).getTime();

		CacheResult r = null;

		if (m_rs != null) {
			Integer key = new Integer(url.hashCode());
			
			CacheData data = m_cache.get(key);
			
			if (data != null) {
				int id = data.recordId;

				try {
					DataInputStream dis;

					byte[] buffer = m_rs.getRecord(id);

					dis = new DataInputStream(new ByteArrayInputStream(buffer));

					dis.readLong();

					String rUrl = dis.readUTF();

					long lastModified = dis.readLong();
					long expires = dis.readLong();

					if (rUrl.equals(url)) {
						r = new CacheResult();
						// The stream is positioned after the header, so the result holds only the
						// body bytes.
						r.is = new BufferedInputStream(dis);
						
						r.lastModified = lastModified;
						r.expires = expires;

						// Overwrite the leading 8-byte access time of the record
						for (int i = 0; i < 8; i++) {
							// Big-endian, matching writeLong: i = 0 takes bits 56 to 63 and i = 7
							// takes bits 0 to 7.
							buffer[i] = (byte) (lastAccessed >> (56 - i * 8) & 0xFF);
						}

						while (true) {
							try {
								m_rs.setRecord(id, buffer, 0, buffer.length);
								data.lastAccessed = lastAccessed;
								break;
							} catch (RecordStoreFullException e) {
								if (m_rs.getNumRecords() == 0) {
									break;
								}

								if (!purgeLRU()) {
									break;
								} else {
									compact();
									// Compaction renumbers the records, so the id is looked up again.
									data = m_cache.get(key);
									if (data == null) {
										break;
									}
									id = data.recordId;
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return r;
	}
}
