/*
 * Tests RecordStore's file-backed stores, each written to rms/<name>.rms, with the list of store
 * names held in the static s_manifest. Tests set s_manifest to null to force a reload from files,
 * as in a new process. Record ids start at 1 and are not reused after a delete, and the next id
 * survives a reopen. Missing stores and missing records raise RecordStoreException, and
 * enumerations walk the current records.
 */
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
		// setRecord takes a slice: offset 1 and length 13 drop the leading x and keep "Eagles
		// (home)".
		rs.setRecord(1, "xEagles (home)".getBytes(), 1, 13);
		rs.closeRecordStore();
		assertTrue(file("rms/teams.rms").exists());

		// Clearing the manifest makes the next open read the store list and records back from disk
		// instead of memory.
		RecordStore.s_manifest = null;
		rs = RecordStore.openRecordStore("teams", false);
		assertArrayEquals(new String[] { "teams" }, RecordStore.listRecordStores());
		assertEquals(2, rs.getNumRecords());
		assertEquals("Eagles (home)", new String(rs.getRecord(1)));
		assertEquals("Lions", new String(rs.getRecord(3)));
		// Ids 1 to 3 were used, so the next id is 4 although 2 was deleted; the next id is stored
		// with the records.
		assertEquals(4, rs.addRecord("Bears".getBytes(), 0, 5));
	}

	@Test
	public void missingStoresAndRecordsAreRefused() throws Exception {
		assertThrows(RecordStoreException.class, () -> RecordStore.openRecordStore("none", false));
		// An empty store name is refused even when creation is asked for.
		assertThrows(RecordStoreException.class, () -> RecordStore.openRecordStore("", true));
		RecordStore rs = RecordStore.openRecordStore("empty", true);
		assertThrows(RecordStoreException.class, () -> rs.getRecord(1));
		assertThrows(RecordStoreException.class, () -> rs.setRecord(1, new byte[1], 0, 1));
		assertThrows(RecordStoreException.class, () -> rs.deleteRecord(1));
		RecordEnumeration e = rs.enumerateRecords(null, null, false);
		assertFalse(e.hasNextElement());
		// nextRecord on an exhausted enumeration throws NoSuchElementException, not
		// RecordStoreException.
		assertThrows(NoSuchElementException.class, e::nextRecord);
		RecordStore.deleteRecordStore("empty");
		assertFalse(file("rms/empty.rms").exists());
		assertThrows(RecordStoreException.class, () -> RecordStore.deleteRecordStore("empty"));
	}

	@Test
	public void aRecordHoldsTheGivenSliceAndTheSizeCountsTheRecordBytes() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("slices", true);
		assertEquals(1, rs.addRecord("xEaglesx".getBytes(), 1, 6));
		assertEquals("Eagles", new String(rs.getRecord(1)));
		rs.addRecord("Bears".getBytes(), 0, 5);
		rs.setRecord(2, "Bears (away)".getBytes(), 0, 12);
		// The size counts record bytes only: 6 for "Eagles" plus 12 for "Bears (away)" gives 18,
		// and deleting record 1 leaves 12.
		assertEquals(18, rs.getSize());
		rs.deleteRecord(1);
		assertEquals(12, rs.getSize());
		// The space available is a total of 25000 less the 12 bytes in use.
		assertEquals(25000 - 12, rs.getSizeAvailable());
		rs.closeRecordStore();
		RecordStore.s_manifest = null;
		assertEquals(12, RecordStore.openRecordStore("slices", false).getSize());
	}

	@Test
	public void anUnreadableStoreDoesNotHideTheOthers() throws Exception {
		for (String name : new String[] { "north", "south", "east", "west" })
			RecordStore.openRecordStore(name, true).addRecord(name.getBytes(), 0, name.length());
		RecordStore.closeAllRecordStores();
		String[] names = RecordStore.listRecordStores();
		// The first listed store is overwritten with text that is not a store file, to see whether
		// the others still list and open.
		java.nio.file.Files.write(file("rms/" + names[0] + ".rms").toPath(), "not a store".getBytes());

		RecordStore.s_manifest = null;
		// The damaged store is still listed, so all four names come back, and each other store
		// still reads its own name as record 1.
		assertEquals(4, RecordStore.listRecordStores().length);
		for (int i = 1; i < names.length; i++)
			assertEquals(names[i], new String(RecordStore.openRecordStore(names[i], false).getRecord(1)));
		RecordStore.openRecordStore("more", true);
		RecordStore.s_manifest = null;
		// A new store can still be created after the unreadable one, giving five after a reload.
		assertEquals(5, RecordStore.listRecordStores().length);
	}

	@Test
	public void anUpdatedEnumerationGoesOnAcrossAddsAndDeletes() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("live", true);
		rs.addRecord("Eagles".getBytes(), 0, 6);
		rs.addRecord("Bears".getBytes(), 0, 5);
		// The third argument true makes the enumeration follow adds and deletes made after it was
		// created.
		RecordEnumeration e = rs.enumerateRecords(null, null, true);
		assertEquals(1, e.nextRecordId());
		rs.addRecord("Lions".getBytes(), 0, 5);
		rs.deleteRecord(2);
		assertTrue(e.hasNextElement());
		// After id 1 was read, record 2 was deleted and 3 added, so the next record is Lions, and
		// then the enumeration ends.
		assertEquals("Lions", new String(e.nextRecord()));
		assertFalse(e.hasNextElement());
	}
}
