package com.sysatro.service;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Iterates record ids in ascending order, since the keys come from a TreeMap.
 */
public class RecordEnumerationImpl implements RecordEnumeration {

	RecordFilter m_filter;
	RecordComparator m_comparator;
	TreeMap<Integer, byte[]> m_records;
	Iterator<Integer> m_recIter;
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
		m_recIter = m_records.keySet().iterator();
	}

	public void destroy() {
		m_records = null;
		m_recIter = null;
	}

	public boolean hasNextElement() {

		// Goes on after the last id returned, so records added or deleted meanwhile in the live
		// map do not break the walk.
		m_recIter = m_records.tailMap(m_lastId, false).keySet().iterator();
		return m_recIter.hasNext();
	}

	public byte[] nextRecord() {

		int id = nextRecordId();
		return m_records.get(id);
	}

	public int nextRecordId() {

		m_recIter = m_records.tailMap(m_lastId, false).keySet().iterator();
		m_lastId = m_recIter.next();
		return m_lastId;
	}
}
