/*
 * Holds one track's name, path, id, album, artist and duration, plus the names of the playlists it
 * is in. Equality and hashCode use the path, but ordering uses the name. So a sorted list orders
 * tracks by title, while duplicate checks such as AlbumOrArtistInfor.setAudioToList match on the
 * file.
 */
package toh.app.studio.mp3player;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AudioInfor implements Serializable, Comparable<AudioInfor> {
	private String mAudioName;
	private String mAudioPath;
	private String mAudioId;
	private String mAudioAlbum;
	private String mAudioArtist;
	private int mAudioDuration;
	/**
	 * Playlist names without repeats, kept in the order they were added.
	 */
	private List<String> listPLayList;
	
	public AudioInfor(String name, String audioPath, String audioId, String album, String artist, int duration) {
		mAudioName = name;
		mAudioPath = audioPath;
		mAudioId = audioId;
		mAudioAlbum = album;
		mAudioArtist = artist;
		mAudioDuration = duration;
		listPLayList = new ArrayList<String>();
	}
	
	/**
	 * indexOf uses String.equals, so adding a playlist name a second time leaves the list
	 * unchanged.
	 */
	public void setPlayList(String playList) {
		int index = listPLayList.indexOf(playList);
		if (index < 0) {
			listPLayList.add(playList);
		}
	}
	
	/**
	 * Returns the live list, so callers' edits change this track's playlists.
	 */
	public List<String> getListAudioPlayList() {
		return listPLayList;
	}

	public String getAudioName() {
		return mAudioName;
	}

	public void setAudioName(String audioName) {
		this.mAudioName = audioName;
	}

	public String getAudioPath() {
		return mAudioPath;
	}

	public void setAudioPath(String audioPath) {
		this.mAudioPath = audioPath;
	}

	public String getAudioId() {
		return mAudioId;
	}

	public void setAudioId(String audioId) {
		this.mAudioId = audioId;
	}

	public String getAudioAlbum() {
		return mAudioAlbum;
	}

	public void setAudioAlbum(String audioAlbum) {
		this.mAudioAlbum = audioAlbum;
	}

	public String getAudioArtist() {
		return mAudioArtist;
	}

	public void setAudioArtist(String audioArtist) {
		this.mAudioArtist = audioArtist;
	}

	public int getAudioDuration() {
		return mAudioDuration;
	}

	public void setAudioDuration(int audioDuration) {
		this.mAudioDuration = audioDuration;
	}
	
	@Override
    public boolean equals(final Object obj) {
		// Another type or null gives false, and a null path here throws.
		AudioInfor another = (obj instanceof AudioInfor) ? (AudioInfor) obj : null;
		return (another != null) ? mAudioPath.equals(another.getAudioPath()) : super.equals(obj);
    }

	@Override
	public int hashCode() {
		// Equal tracks share a path, so they hash alike.
		return (mAudioPath != null) ? mAudioPath.hashCode() : 0;
	}
	
	@Override
	public int compareTo(AudioInfor another) {
		// Sorting is by name only, so two different files with the same title sort as equal while
		// equals still tells them apart.
		return mAudioName.compareTo(another.getAudioName());
	}
	
}
