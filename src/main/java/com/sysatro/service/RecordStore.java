/*
 * Keeps named stores of byte-array records in app-private files, each record addressed by an
 * integer id. A manifest file lists only the store names: loadManifest reads it once, builds one
 * instance per name and loads each store's own file from an "rms" directory, and every later call
 * shares those instances. Records live in a sorted in-memory map. Add, set and delete change that
 * map, keep a running byte total and mark the store dirty. A store's file is written only when the
 * store is created or when a close method finds it dirty.
 */
package com.sysatro.service;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class RecordStore {

	private static final String TAG = RecordStore.class.getName();

	/**
	 * Maps each store name to its one shared instance; it stays null until loadManifest first
	 * runs, and every static entry point calls loadManifest before using it.
	 */
	static Hashtable<String, RecordStore> s_manifest;

	static int AUTHMODE_ANY = 1;
	static int AUTHMODE_PRIVATE = 2;

	/**
	 * Sum of the lengths of all record arrays, kept in step by add, set and delete and saved in
	 * the store file.
	 */
	int m_size;
	String m_name;
	/**
	 * Next id to hand out; it only grows and is saved with the store, so ids of deleted records
	 * are not reused after a reload.
	 */
	int m_id;
	TreeMap<Integer, byte[]> m_records;
	boolean m_isDirty;

	protected RecordStore(String name) {

		m_name = name;
		m_id = 1;
		m_records = new TreeMap<Integer, byte[]>();
		m_isDirty = false;
	}

	/**
	 * Does its work only on the first call; later calls return at once, even if that first read
	 * stopped part way.
	 */
	protected static synchronized void loadManifest() {

		if (s_manifest == null) {

			s_manifest = new Hashtable<String, RecordStore>();

			try {
				FileInputStream fs = WidgetService.getInstance()
						.openFileInput("com.sysatro.RecordStore.manifest");

				ObjectInputStream is = new ObjectInputStream(fs);
				is.readInt(); // Version.
				is.readInt(); // Flags.
				int count = is.readInt();
				for (int i = 0; i < count; i++) {

					String storeName = is.readUTF();
					RecordStore rs = new RecordStore(storeName);
					// Each listed store reads its own record file right away. One that cannot be
					// read stays listed with what was read and does not stop the others.
					try {
						rs.loadRecordStore();
					} catch (RecordStoreException e) {
					}
					s_manifest.put(storeName, rs);
				}
				is.close();

			} catch (Exception e) {
				// File not found means this is the first use of the
				// application, so don't throw any exceptions.
			}
		}
	}

	/**
	 * Any error is swallowed, so callers get no sign of a failed write.
	 */
	protected static synchronized void writeManifest() {

		try {
			FileOutputStream fs = WidgetService.getInstance()
					.openFileOutput("com.sysatro.RecordStore.manifest",
							Context.MODE_PRIVATE);

			ObjectOutputStream os = new ObjectOutputStream(fs);

			os.writeInt(0); // Version.
			os.writeInt(1); // Flags.
			os.writeInt(s_manifest.size());
			Enumeration<String> rsEnum = s_manifest.keys();
			while (rsEnum.hasMoreElements()) {

				String storeName = rsEnum.nextElement();
				os.writeUTF(storeName);
			}

			os.flush();
			os.close();
			fs.flush();
			fs.close();

		} catch (Exception e) {
		}
	}

	/**
	 * Copies numBytes from data starting at offset, so later changes to the caller's array leave
	 * the store alone; a new store starts at id 1, so its first two adds return 1 then 2.
	 */
	public int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreException {

		byte[] record = new byte[numBytes];
		System.arraycopy(data, offset, record, 0, numBytes);
		m_records.put(m_id, record);
		m_size += numBytes;
		m_isDirty = true;
		return m_id++;
	}

	public void closeRecordStore() throws RecordStoreException {

		if (m_isDirty) {
			writeRecordStore();
		}
	}

	public synchronized void deleteRecord(int recordId)
			throws RecordStoreException {

		if (!m_records.containsKey(recordId)) {
			throw new RecordStoreException();
		}
		// The total drops by the removed record's length before the entry goes, since get would
		// return null after remove.
		m_size -= m_records.get(recordId).length;
		m_records.remove(recordId);
		m_isDirty = true;
	}

	synchronized public static void deleteRecordStore(String recordStoreName)
			throws RecordStoreException {

		loadManifest();
		if (!s_manifest.containsKey(recordStoreName)) {
			throw new RecordStoreException();
		}
		// The manifest is rewritten before the record file is removed; a missing file is not an
		// error.
		s_manifest.remove(recordStoreName);
		writeManifest();
		File f = new File(WidgetService.getInstance().getFileStreamPath("")
				.getPath(), "rms" + File.separator + recordStoreName + ".rms");
		if (f.exists()) {
			f.delete();
		}
	}

	public RecordEnumeration enumerateRecords(RecordFilter filter,
			RecordComparator comparator, boolean keepUpdated)
			throws RecordStoreException {

		// With keepUpdated true the enumeration walks this live map, so later adds and deletes
		// show up; otherwise it walks a copy taken now.
		return new RecordEnumerationImpl(m_records, filter, comparator,
				keepUpdated);
	}

	public int getNumRecords() {

		return m_records.size();
	}

	public byte[] getRecord(int recordId) throws RecordStoreException {

		if (!m_records.containsKey(recordId)) {
			throw new RecordStoreException();
		}

		return m_records.get(recordId);
	}

	public int getSize() {

		return m_size;
	}

	public int getSizeAvailable() {

		// Space left under a fixed total of 25000 bytes; a size of 4000 leaves 21000.
		return 25000 - m_size;
	}

	public static String[] listRecordStores() {

		loadManifest();

		String[] strArray = new String[s_manifest.size()];

		Enumeration<String> htEnum = s_manifest.keys();
		int i = 0;
		while (htEnum.hasMoreElements()) {
			strArray[i++] = htEnum.nextElement();
		}
		return strArray;
	}

	public static synchronized RecordStore openRecordStore(
			String recordStoreName, boolean createIfNecessary)
			throws RecordStoreException {
		loadManifest();

		if (recordStoreName.length() == 0) {
			throw new RecordStoreException();
		}

		RecordStore rs = null;

		// A new store gets its empty file and a rewritten manifest at once, so it is listed after
		// a restart even with no records; without createIfNecessary an unknown name throws.
		if (!s_manifest.containsKey(recordStoreName)) {

			rs = new RecordStore(recordStoreName);
			if (createIfNecessary) {
				s_manifest.put(recordStoreName, rs);
				rs.writeRecordStore();
				writeManifest();
			} else {
				throw new RecordStoreException();
			}

		} else {
			// Repeated opens of one name return the same instance, so all callers share its
			// records.
			rs = s_manifest.get(recordStoreName);
			if (rs == null) {
				throw new RecordStoreException();
			}
		}

		return rs;
	}

	public synchronized void setRecord(int recordId, byte[] newData,
			int offset, int numBytes) throws RecordStoreException {

		if (!m_records.containsKey(recordId)) {
			throw new RecordStoreException();
		}

		// Copies numBytes unless offset plus numBytes runs past newData: length 10, offset 4,
		// numBytes 8 gives 12 > 10, so 10 - 4 = 6 bytes are copied.
		byte[] data = new byte[(offset + numBytes) > newData.length ? newData.length
				- offset
				: numBytes];
		System.arraycopy(newData, offset, data, 0, data.length);
		// The total changes by the difference; replacing a 3-byte record with 6 bytes adds 3.
		m_size += data.length - m_records.get(recordId).length;
		m_records.put(recordId, data);

		m_isDirty = true;
	}

	/**
	 * Reads the header in the order writeRecordStore writes it; a missing file leaves the store
	 * empty, and any read error becomes RecordStoreException.
	 */
	protected synchronized void loadRecordStore() throws RecordStoreException {

		try {
			File f = new File(WidgetService.getInstance()
					.getFileStreamPath("").getPath(), "rms" + File.separator
					+ m_name + ".rms");
			if (f.exists()) {
				FileInputStream fs = new FileInputStream(f);
				ObjectInputStream ois = new ObjectInputStream(fs);

				ois.readInt(); // Version.
				ois.readInt(); // Flags.
				m_name = ois.readUTF();
				m_id = ois.readInt();
				int count = ois.readInt();
				m_size = ois.readInt();

				for (int i = 0; i < count && ois.available() > 0; i++) {

					int id = ois.readInt();
					int length = ois.readInt();
					byte[] data = new byte[length];
					int bytesRead = 0;
					// read may return fewer bytes than asked, so it repeats until the record is
					// filled or no bytes are available.
					while (ois.available() > 0 && bytesRead < length) {
						bytesRead += ois.read(data, bytesRead, length
								- bytesRead);
					}
					m_records.put(id, data);
				}
				ois.close();
				fs.close();
				m_isDirty = false;
			}
		} catch (Exception e) {

			throw new RecordStoreException();
		}
	}

	/**
	 * Creates the rms directory if needed and rewrites the whole file, with every record in
	 * ascending id order, then clears the dirty flag.
	 */
	protected synchronized void writeRecordStore()
			throws RecordStoreException {

		try {
			File f = new File(WidgetService.getInstance()
					.getFileStreamPath("").getPath(), "rms");
			if (!f.exists()) {
				f.mkdirs();
			}
			File f1 = new File(WidgetService.getInstance()
					.getFileStreamPath("").getPath(), "rms" + File.separator
					+ m_name + ".rms");
			f1.createNewFile();

			FileOutputStream fs = new FileOutputStream(f1);

			ObjectOutputStream os = new ObjectOutputStream(fs);
			os.writeInt(0); // Version.
			os.writeInt(93); // Flags.
			os.writeUTF(m_name);
			os.writeInt(m_id);
			os.writeInt(m_records.size());
			os.writeInt(m_size);

			Iterator<Integer> recIter = m_records.keySet().iterator();

			while (recIter.hasNext()) {

				int id = recIter.next();
				byte[] data = m_records.get(id);

				os.writeInt(id);
				os.writeInt(data.length);
				os.write(data, 0, data.length);
			}

			os.flush();
			os.close();
			fs.close();
			m_isDirty = false;

		} catch (Exception e) {

			throw new RecordStoreException();
		}
	}

	/**
	 * A failure on one store is skipped, so the rest still get written.
	 */
	public static synchronized void closeAllRecordStores() {
		loadManifest();
		Enumeration<String> htEnum = s_manifest.keys();

		while (htEnum.hasMoreElements()) {
			RecordStore rs = s_manifest.get(htEnum.nextElement());
			try {
				if (rs.m_isDirty) {
					rs.writeRecordStore();
				}
			} catch (Exception e) {
				// ignore IO errors;
			}
		}
	}

}
