package com.sysatro.service;

import java.util.TreeMap;

/**
 * Iterates record ids in ascending order, since the keys come from a TreeMap.
 */
public class RecordEnumerationImpl implements RecordEnumeration {

	RecordFilter m_filter;
	RecordComparator m_comparator;
	TreeMap<Integer, byte[]> m_records;
	int m_lastId;

	public RecordEnumerationImpl(TreeMap<Integer, byte[]> records,
			RecordFilter filter, RecordComparator comparator,
			boolean keepUpdated) throws RecordStoreException {

		m_filter = filter;
		m_comparator = comparator;

		// With keepUpdated the enumeration walks the store's live map; otherwise it walks a
		// shallow copy taken now.
		if (keepUpdated) {
			m_records = records;
		} else {
			m_records = (TreeMap<Integer, byte[]>) records.clone();
		}
	}

	public void destroy() {
		m_records = null;
	}

	public boolean hasNextElement() {

		// Goes on after the last id returned, so records added or deleted meanwhile in the live
		// map do not break the walk.
		return !m_records.tailMap(m_lastId, false).isEmpty();
	}

	public byte[] nextRecord() {

		int id = nextRecordId();
		return m_records.get(id);
	}

	public int nextRecordId() {

		m_lastId = m_records.tailMap(m_lastId, false).firstKey();
		return m_lastId;
	}
}
