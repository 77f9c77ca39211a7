/*
 * Plain JUnit checks of AudioInfor and AlbumOrArtistInfor, with no Android runtime. A track keeps
 * each playlist name once, in the order first added. An album skips a track whose path it already
 * holds. Two AudioInfor objects with the same path count as one in a HashSet, even when their
 * titles and ids differ.
 */
package toh.app.studio.mp3player;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class InforTest {

	@Test
	public void playlistNamesAndAudioPathsAreKeptOnce() {
		AudioInfor a = new AudioInfor("a", "/m/a.mp3", "1", "Al", "Ar", 10);
		a.setPlayList("Rock");
		a.setPlayList("Jazz");
		a.setPlayList("Rock");
		assertEquals(List.of("Rock", "Jazz"), a.getListAudioPlayList());

		AlbumOrArtistInfor album = new AlbumOrArtistInfor("Al", null);
		album.setAudioToList(a);
		album.setAudioToList(new AudioInfor("a copy", "/m/a.mp3", "2", "Al", "Ar", 10));
		AudioInfor b = new AudioInfor("a", "/m/b.mp3", "3", "Al", "Ar", 10);
		album.setAudioToList(b);
		assertEquals(List.of(a, b), album.getListAudioChild());
	}

	@Test
	public void tracksWithOnePathAreOneInASet() {
		AudioInfor a = new AudioInfor("a", "/m/a.mp3", "1", "Al", "Ar", 10);
		AudioInfor copy = new AudioInfor("a copy", "/m/a.mp3", "2", "Al", "Ar", 10);
		assertEquals(1, new HashSet<AudioInfor>(List.of(a, copy)).size());
	}
}
