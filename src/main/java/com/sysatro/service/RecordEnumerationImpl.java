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

		return m_recIter.hasNext();
	}

	public byte[] nextRecord() {

		int id = m_recIter.next();
		return m_records.get(id);
	}

	public int nextRecordId() {

		return m_recIter.next();
	}
}
