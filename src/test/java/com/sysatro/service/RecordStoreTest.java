package com.sysatro.service;

import static com.sysatro.service.ServiceHost.file;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.NoSuchElementException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
	@Before
	public void start() throws Exception {
		ServiceHost.start();
	}

	@Test
	public void aStoreIsReadBackFromItsFileWithItsRecordsAndNextId() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("teams", true);
		rs.addRecord("Eagles".getBytes(), 0, 6);
		rs.addRecord("Bears".getBytes(), 0, 5);
		rs.addRecord("Lions".getBytes(), 0, 5);
		rs.deleteRecord(2);
		rs.setRecord(1, "xEagles (home)".getBytes(), 1, 13);
		rs.closeRecordStore();
		assertTrue(file("rms/teams.rms").exists());

		RecordStore.s_manifest = null;
		rs = RecordStore.openRecordStore("teams", false);
		assertArrayEquals(new String[] { "teams" }, RecordStore.listRecordStores());
		assertEquals(2, rs.getNumRecords());
		assertEquals("Eagles (home)", new String(rs.getRecord(1)));
		assertEquals("Lions", new String(rs.getRecord(3)));
		assertEquals(4, rs.addRecord("Bears".getBytes(), 0, 5));
	}

	@Test
	public void missingStoresAndRecordsAreRefused() throws Exception {
		assertThrows(RecordStoreException.class, () -> RecordStore.openRecordStore("none", false));
		assertThrows(RecordStoreException.class, () -> RecordStore.openRecordStore("", true));
		RecordStore rs = RecordStore.openRecordStore("empty", true);
		assertThrows(RecordStoreException.class, () -> rs.getRecord(1));
		assertThrows(RecordStoreException.class, () -> rs.setRecord(1, new byte[1], 0, 1));
		assertThrows(RecordStoreException.class, () -> rs.deleteRecord(1));
		RecordEnumeration e = rs.enumerateRecords(null, null, false);
		assertFalse(e.hasNextElement());
		assertThrows(NoSuchElementException.class, e::nextRecord);
		RecordStore.deleteRecordStore("empty");
		assertFalse(file("rms/empty.rms").exists());
		assertThrows(RecordStoreException.class, () -> RecordStore.deleteRecordStore("empty"));
	}
}
