/*
 * Holds one audiobook album with author, book count and total time from a server response, plus
 * the audiobooks loaded for it later. setAudioBooks builds each AudioBook from its response object
 * and links it back to this album.
 */
package com.ixrelin.retune.data;

import android.widget.AdapterView;

import com.ixrelin.retune.R;
import com.ixrelin.retune.helpers.LetterNotificationHelper;
import com.ixrelin.retune.net.LibraryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioBookAlbum extends LibraryNamedWithArtworkObject {

	private int totalBooks = 0;
	private int totalTime = 0;
	private String author = null;
	
	private String header = "";
	
	/**
	 * Both stay null until setAudioBooks runs. The map is keyed by each book's integer id.
	 */
	private List<AudioBook> audioBooks = null;
	private Map<Integer, AudioBook> audioBookMap = null;
	
	public AudioBookAlbum(LibraryResponse.LibraryResponseObject lro) {
		super(lro);
		
		author = lro.getString("asaa");
		// This count comes from the response and is not updated by setAudioBooks, so it can differ
		// from the size of the loaded list.
		totalBooks = lro.getInt("mimc");
		totalTime = lro.getInt("astm");
	}

	@Override
	protected String getGroupType() {
		return "albums";
	}
	
	@Override
	public int getDefaultImageResourceId(AdapterView<?> parent) {
		return R.attr.book;
	}
	
	public void setAudioBooks(List<LibraryResponse.LibraryResponseObject> audioBookList) {
		audioBooks = new ArrayList<>();
		audioBookMap = new HashMap<>();
		
		for(LibraryResponse.LibraryResponseObject lro : audioBookList) {
			AudioBook audioBook = new AudioBook(lro);
			audioBook.setAudioBookAlbum(this);
			
			audioBooks.add(audioBook);
			audioBookMap.put(audioBook.getId(), audioBook);
		}
	}

	public int getTotalBooks() {
		return totalBooks;
	}

	public int getTotalTime() {
		return totalTime;
	}

	public String getAuthor() {
		return author;
	}

	public List<AudioBook> getAudioBooks() {
		return audioBooks;
	}
	
	public void setHeader(String header) {
		this.header = header;
	}

	@Override
	public String getHeader(boolean ignoreTheAndA) {
		// Because header starts as an empty string, the first-letter fallback is used only after
		// setHeader(null).
		return header == null ? LetterNotificationHelper.getFirstCharacter(name, ignoreTheAndA) : header;
	}
}
