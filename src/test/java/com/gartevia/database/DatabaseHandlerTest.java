/*
 * Robolectric tests of DatabaseHandler on a fresh handler per test: cloud playlist rows, local
 * playlist rows and stored song positions. They pin the return codes: -1 for a refused duplicate
 * insert, the deleted row count, and null rather than an empty list when nothing matches.
 */
package com.gartevia.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	private DatabaseHandler db;

	@Before
	public void setUp() {
		db = new DatabaseHandler(RuntimeEnvironment.getApplication());
	}

	@Test
	public void cloudPlaylistKeepsEachPairOnceAndCountsAreOff() {
		assertNotEquals(-1, db.addSongCloundToPlaylist("p1", "/a.mp3"));
		// The same playlist and path pair is refused, while the same path in another playlist is
		// accepted.
		assertEquals(-1, db.addSongCloundToPlaylist("p1", "/a.mp3"));
		assertNotEquals(-1, db.addSongCloundToPlaylist("p1", "/b.mp3"));
		assertNotEquals(-1, db.addSongCloundToPlaylist("p2", "/a.mp3"));
		assertEquals(List.of("/a.mp3", "/b.mp3"), db.getAllSongFromPlaylist("p1"));
		// Deletes return the row count, so a second delete of the same pair gives 0.
		assertEquals(1, db.deleteSongClound("p1", "/a.mp3"));
		assertEquals(0, db.deleteSongClound("p1", "/a.mp3"));
		assertEquals(List.of("/b.mp3"), db.getAllSongFromPlaylist("p1"));
		assertEquals(List.of("/a.mp3"), db.getAllSongFromPlaylist("p2"));
		assertNull(db.getAllSongFromPlaylist("none"));

		db.addPlayListSong("Rock", "/a.mp3", "1");
		db.updateSongTiming("s", "10");
		// Each count method returns -1 here even with rows stored in all three tables, and the
		// assertions hold that value.
		assertEquals(-1, db.getSongPlayListCount());
		assertEquals(-1, db.getSongTimingCount());
		assertEquals(-1, db.getSongsPlayListCount());
	}

	@Test
	public void localPlaylistReplacesAnotherIdAndListsNamesOnceSorted() {
		assertNotEquals(-1, db.addPlayListSong("Rock", "/a.mp3", "1"));
		// An identical name, path and id is refused, but a new id for the same name and path
		// replaces the stored row and leaves one entry.
		assertEquals(-1, db.addPlayListSong("Rock", "/a.mp3", "1"));
		assertNotEquals(-1, db.addPlayListSong("Rock", "/a.mp3", "2"));
		// Entries come back as path;id.
		assertEquals(List.of("/a.mp3;2"), db.getAllSongsPlayListLocal("Rock"));
		db.addPlayListSong("Rock", "/c.mp3", "3");
		db.addPlayListSong("Jazz", "/b.mp3", "4");
		// Each name is listed once and sorted, though Rock holds two songs.
		assertEquals(List.of("Jazz", "Rock"), db.getAllPlayListLocal());
		assertEquals(1, db.deleteSongPlayList("Rock", "/c.mp3", "3"));
		assertEquals(List.of("/a.mp3;2"), db.getAllSongsPlayListLocal("Rock"));
		assertEquals(1, db.deletePlayListLocal("Rock"));
		// Deleting the playlist removes its songs, and an empty result is null.
		assertNull(db.getAllSongsPlayListLocal("Rock"));
		assertEquals(List.of("Jazz"), db.getAllPlayListLocal());
		db.deletePlayListLocal("Jazz");
		assertNull(db.getAllPlayListLocal());
	}

	@Test
	public void songTimingIsStoredUpdatedAndDeleted() {
		assertNull(db.getSongTiming("s"));
		// The update inserts when no row exists, and it returns 1 both times.
		assertEquals(1, db.updateSongTiming("s", "10"));
		assertEquals(1, db.updateSongTiming("s", "20"));
		assertEquals("20", db.getSongTiming("s"));
		assertEquals(1, db.deleteSongTiming("s"));
		assertNull(db.getSongTiming("s"));
	}
}
