/*
 * Holds one audiobook item read from a server response: series name, author, duration and
 * container id, plus a link back to the AudioBookAlbum that loaded it. Its default image is the
 * book attribute.
 */
package com.ixrelin.retune.data;

import android.widget.AdapterView;

import com.ixrelin.retune.R;
import com.ixrelin.retune.net.LibraryResponse;

public class AudioBook extends LibraryNamedWithArtworkObject {

	private String seriesName = null;
	private String author = null;
	private int bookTime = 0;
	private int containerId = 0;
	private AudioBookAlbum audioBookAlbum = null;
	
	public AudioBook(LibraryResponse.LibraryResponseObject lro) {
		super(lro);
		
		seriesName = lro.getString("asal");
		author = lro.getString("asar");
		bookTime = lro.getInt("astm");
		containerId = lro.getInt("mcti");
		// When the asar value is null or empty, the asaa value is used as the author instead.
		if (author == null || author.isEmpty()) {
			author = lro.getString("asaa");
		}
	}
	
	@Override
	protected String getGroupType() {
		return "item";
	}
	
	@Override
	public int getDefaultImageResourceId(AdapterView<?> parent) {
		return R.attr.book;
	}

	public String getAuthor() {
		return author;
	}
	
	public int getBookTime() {
		return bookTime;
	}
	
	public int getContainerId() {
		return containerId;
	}
	
	public String getSeriesName() {
		return seriesName;
	}
	
	public AudioBookAlbum getAudioBookAlbum() {
		return audioBookAlbum;
	}

	public void setAudioBookAlbum(AudioBookAlbum audioBookAlbum) {
		this.audioBookAlbum = audioBookAlbum;
	}
}
