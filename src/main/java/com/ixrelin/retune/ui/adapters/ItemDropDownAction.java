/*
 * Integer codes for actions picked from a list item's drop-down, passed to performDropDownSelected
 * and switched on there. The values run from 0 to 15 with none repeated, so each action has its
 * own code.
 */
package com.ixrelin.retune.ui.adapters;

public class ItemDropDownAction {
	
	//BASE
	public static final int PLAY_ALL = 0;
	public static final int SHUFFLE = 1;
	public static final int PLAY_NEXT = 2;
	public static final int ADD_TO_UP_NEXT = 3;
	public static final int REMOVE = 4;
	
	//ALBUM DROP DOWN
	public static final int PLAY_ALL_ALBUM = 5;
	public static final int SHUFFLE_ALBUM = 6;
	public static final int PLAY_ALBUM_NEXT = 7;
	public static final int ADD_ALBUM_TO_UP_NEXT = 8;
	
	//SONG DROP DOWN
	public static final int RATE = 9;

	public static final int CLEAR_UP_NEXT = 10;
	
	//Play Queue
	public static final int CLEAR_PLAY_QUEUE = 11;
	public static final int ADD_TO_PLAY_QUEUE = 12;
	public static final int ADD_ALBUM_TO_PLAY_QUEUE = 13;
	
	//PLAY STATION
	public static final int CREATE_STATION_FROM_SONG = 14;
	
	public static final int CREATE_GENIUS_PLAYLIST_FROM_SONG = 15;
}
