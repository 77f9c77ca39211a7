/*
 * Groups tracks under one album or artist name, together with an album-art path. setAudioToList
 * adds a track only if the list does not already hold an equal one, which by AudioInfor's rule
 * means the same path. Groups compare by name, so sorting orders them alphabetically by name.
 */
package toh.app.studio.mp3player;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumOrArtistInfor implements Serializable, Comparable<AlbumOrArtistInfor>{
	private String mName;
	private String mAlbumArt;
	private List<AudioInfor> listChild;
	public AlbumOrArtistInfor(String name, String albumArtPath) {
		mName = name;
		mAlbumArt = albumArtPath;
		listChild = new ArrayList<AudioInfor>();
	}
	
	public void setAudioToList(AudioInfor audio) {
		int index = listChild.indexOf(audio);
		if (index < 0) {
			listChild.add(audio);
		}
	}
	
	public List<AudioInfor> getListAudioChild() {
		return listChild;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getAlbumArt() {
		return mAlbumArt;
	}

	public void setAlbumArt(String albumArt) {
		this.mAlbumArt = albumArt;
	}
	
	@Override
    public boolean equals(final Object obj) {
		AlbumOrArtistInfor another = (AlbumOrArtistInfor) obj;
		// Two groups with the same name are equal, whatever their art or tracks.
		return (another != null) ? mName.equals(another.getName()) : super.equals(obj);
    }

	@Override
	public int compareTo(AlbumOrArtistInfor another) {
		return mName.compareTo(another.getName());
	}
}
