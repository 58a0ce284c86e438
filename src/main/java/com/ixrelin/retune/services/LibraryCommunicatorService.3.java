package com.ixrelin.retune.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.util.Log;
import com.ixrelin.library.net.WifiConnectionHelper;
import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.data.UpNextSong;
import com.ixrelin.retune.data.enums.ConnectionStatus;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.helpers.UrlHelper;
import com.ixrelin.retune.net.LibraryCommunicator;
import com.ixrelin.retune.net.LibraryCommunicator.Handler;
import com.ixrelin.retune.net.LibraryRequest;
import com.ixrelin.retune.net.LibraryResponse;
import com.ixrelin.retune.net.LibraryResponse.LibraryResponseObject;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.notifications.bodies.DisconnectFromLibraryBody;
import com.ixrelin.retune.prefs.RetunePreferencesData;
import com.ixrelin.retune.ui.widgets.WidgetUpdater;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every String.format in this class passes Locale.ENGLISH, so the numbers built into request URLs
 * stay ASCII digits whatever the device locale.
 */
@SuppressLint("DefaultLocale")
public class LibraryCommunicatorService extends Service implements INotificationListener<NotificationType>, WifiConnectionHelper.WifiConnectionListener {
	
    public static final String TAG = LibraryCommunicatorService.class.getSimpleName();
	
    private ConnectionStatus connectionStatus = ConnectionStatus.NOT_CONNECTED;
    private LibraryCommunicator libraryComm = null;
    
    private Timer retryUpldatePlayerStatusTimer;
    
	private boolean isInBackground = false;
	private boolean updateVolume = true;
	private boolean resumePlayingOnHangUp = false;
	/**
	 * One-shot action ("pauseFromCall" or "playFromHangUp"). It is applied to the next player
	 * status response and then cleared.
	 */
	private String actionOnConnect = null;
	private boolean screenOn = true;
	
	/**
	 * The artist lookup currently in flight, or null. At most one is kept; a new lookup cancels
	 * the old one.
	 */
	private LibraryRequest getPlayingArtistName = null;
	
	public void getSongsForPlaylist(final Playlist playlist, final boolean retry) {
		LibraryDatabase currentDatabase = LibraryInformation.getInstance().getCurrentDatabase();
    	String path = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", currentDatabase.getId(), playlist.getId());
    	String query = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,daap.songtime,dmap.containeritemid,com.apple.tunes.has-video,com.apple.itunes.can-be-genius-seed";
    	String sort = RetunePreferencesData.getPlaylistSortyBy(this).getSort();
    	// The sort is only sent to libraries that support up next. The playlist records which sort
    	// was used.
    	if (LibraryInformation.getInstance().hasUpNext()) {
    		query += "&sort=" + sort;
    		playlist.setSorting(sort);
    	}
    	String url = generateUrlWithSessionId(path, query);
		Log.i(TAG, "Retrieving songs for playlist: " + playlist.getName());
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				Log.i(TAG, "Retrieved songs for playlist: " + playlist.getName());
				List<LibraryResponseObject> songsList = response.getList("mlit");
				
				// With retry set, this first response is thrown away. The same request is sent
				// again after one second with retry off, and only if still connected. Songs are
				// stored only from that second response.
				if (retry) {
					Timer timer = new Timer();
					
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
			        		synchronized (LibraryCommunicatorService.this) {
			    				if (connectionStatus == ConnectionStatus.CONNECTED) {
			    					getSongsForPlaylist(playlist, false);
			    				}			        			
			        		}
						}
					};
					
					timer.schedule(task, 1 * 1000);
				}
				else {
					playlist.setSongs(songsList);
					NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_PLAYLIST_FINISHED, playlist);
				}
			}
			
			@Override
			public void handleError(int errorCode) {
				Log.w(TAG, "Failed to retrieve songs for playlist: " + playlist.getName());
				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_SONGS_FOR_PLAYLIST_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve songs for playlist"));
			}
		});	
	}
    
    /**
     * Long-poll loop. Each successful response starts the next request, and the loop stops once
     * connectionStatus is no longer CONNECTED. The revision number comes from the session, so each
     * request asks for changes after the last state seen.
     */
    public void updatePlayerStatus() {
    	if (connectionStatus == ConnectionStatus.CONNECTED) {
    		LibraryInformation libraryInfo = LibraryInformation.getInstance();
        	final PlayerSession session = libraryInfo.getPlayerSession();
        	
        	String path = "/ctrl-int/1/playstatusupdate";
        	String query = String.format(Locale.ENGLISH, "revision-number=%d", session.getRevisionNumber());
        	String url = generateUrlWithSessionId(path, query);
    		Log.i(TAG, "Updating player status.");
    		libraryComm.send(url, true, new Handler() {
    			
    			@Override
    			public void handleResponse(LibraryResponse response) {
    				LibraryResponseObject responseObject = (LibraryResponseObject) response.getItem("cmst");
    				// A PLAYING state with no "canp" data is treated as a failed update. Code -3
    				// is not 403, so it takes the five-second retry path.
    				if (responseObject.getInt("caps") == PlayerState.PLAYING && responseObject.getByteArray("canp") == null) {
    					handleError(-3);
    				}
    				else {
        				synchronized (LibraryCommunicatorService.this) {
    	    				boolean realtimeStatusChanged = session.updateSession(responseObject);
    	        			
    	    				// Listeners and the widget get a snapshot taken after updateSession,
    	    				// not the live session object.
    	    				final PlayerSession clone = session.clone();
    	    				if (realtimeStatusChanged && (session.getMediaKind() == 1 && (clone.getArtist() != null && !clone.getArtist().equals("")))) {
    	    					getNowPlayingArtistName(clone);    					
    	    				}
        	        		
        	        		if (actionOnConnect != null) {
        	        			if (actionOnConnect.equals("pauseFromCall")) {
            	        			// Pause for a call only if actually playing. If it was already
            	        			// stopped there is nothing to resume on hang-up. In the
            	        			// background with the screen off, handleScreenOff runs here
            	        			// instead.
            	        			if (clone.getPlayerStatus() == PlayerState.PLAYING) {
        	        					togglePlayPause();
        	        				}
            	        			else {
            	        				resumePlayingOnHangUp = false; 
        	        					if (isInBackground && !screenOn) {
                	        				handleScreenOff();
                	        			}
            	        			}
        	        			}
        	        			else if (actionOnConnect.equals("playFromHangUp")) {
            	        			// Resume on hang-up only from PAUSED, so a stopped or
            	        			// already-playing player is left alone.
            	        			if (clone.getPlayerStatus() == PlayerState.PAUSED) {
        	        					togglePlayPause();
        	        				}
        	        			}
        	        			actionOnConnect = null;
        	        		}
        	        		
        	        		NotificationEmitter.getInstance().emitNotification(NotificationType.UPDATE_PLAYER_STATUS, clone);
        	        		WidgetUpdater.getInstance().handleUpdate(clone);
        	        		
        	        		if (updateVolume) {
        	        			getVolume(false);
        	        		}
        	        		// The rating is refetched only when the item changed and can be rated,
        	        		// not on every poll.
        	        		if (clone.canRateItem() && realtimeStatusChanged) {
        	        			getRating(clone.getItemId(), true);
        	        		}
        	        		updateNotification();
        	        		
        	        		// Artwork and the up next list are refreshed only when the real-time
        	        		// status changed.
        	        		if (realtimeStatusChanged) {
        	        			updateNowPlayingArtwork();
        	        			getUpNextSongs();
        	        		}
        				}
    	    			// The next poll is issued after the lock is released.
    	    			updatePlayerStatus();
    				}    				
    			}
				
				@Override
				public void handleError(int errorCode) {
					// 403 means the login session is gone, so retrying the same URL cannot
					// succeed. Listeners are told first, then the connection is rebuilt.
					if (errorCode == 403) {
						Log.e(TAG, "Error while updating player status.... We have lost our login session.  Will need to reconnect.");
						if (isInBackground) {
		                	Log.e(TAG, "Disconnecting in background from bad update.");
							NotificationEmitter.getInstance().emitNotification(NotificationType.DISCONNECT_IN_BACKGROUND, new DisconnectFromLibraryBody(false, false), true);
		                }
		                else {
		                	Log.e(TAG, "rebuilding connection from bad update.");
		                	NotificationEmitter.getInstance().emitNotification(NotificationType.REBUILD_CONNECTION, true);
		                }
						rebuildConnection();
					}
					else {
						Log.w(TAG, "Error while updating player status.... Will retry if 5 seconds if possible.  Error code: " + errorCode);

						// Each retry replaces the timer field. updatePlayerStatus rechecks
						// CONNECTED when the timer fires.
						retryUpldatePlayerStatusTimer = new Timer();
						retryUpldatePlayerStatusTimer.schedule(new TimerTask() {
							
							@Override
							public void run() {
								updatePlayerStatus();
							}
						}, 5 * 1000);
					}
				}
			});	
    	}
    }
    
    public void getNowPlayingArtistName(final PlayerSession clone) {
    	synchronized(this) {
    		// Cancelling the earlier lookup keeps a slow response for a previous track from
    		// overwriting the current artist.
    		if (getPlayingArtistName != null) {
    			getPlayingArtistName.cancel();
    			getPlayingArtistName = null;
    		}
    		if (clone.getMediaKind() == 1 && (clone.getArtist() != null && !"".equals(clone.getArtist()))) {
        		LibraryDatabase currentDatabase = LibraryInformation.getInstance().getCurrentDatabase();
            	String path = String.format(Locale.ENGLISH, "/databases/%d/containers/%d/items", currentDatabase.getId(), currentDatabase.getMusicLibraryPlaylist().getId());
            	String query = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbumartist,daap.songalbum,dmap.containeritemid,com.apple.itunes.has-video,daap.songdisabled,com.apple.itunes.mediakind,daap.songtime,daap.songalbumid&type=music&sort=album&include-sort-headers=1&";
            	// The artist is matched against both song artist and album artist, limited to
            	// media kinds 1 and 32.
            	query += "query=(('daap.songartist:" + UrlHelper.encodeUrl(clone.getArtist()) + "','daap.songalbumartist:" + UrlHelper.encodeUrl(clone.getArtist()) + "')+('com.apple.itunes.mediakind:1','com.apple.itunes.mediakind:32'))";
            	String url = generateUrlWithSessionId(path, query);
    			Log.i(TAG, "Retrieving songs for artist: " + clone.getArtist() + " to determine the playing artist");
    			getPlayingArtistName = libraryComm.send(url, new Handler() {
    				@Override
    				public void handleResponse(LibraryResponse response) {
    					synchronized (LibraryCommunicatorService.this) {
    						getPlayingArtistName = null;
        					Log.i(TAG, "Retrieved songs for artist: " + clone.getArtist());
        					List<LibraryResponseObject> playListContainers = response.getList(new String[] { "apso", "mlcl", "mlit"});
        					
        					// Only the first item whose song artist equals the playing artist is
        					// used. If none match, no notification is sent. A non-empty album
        					// artist is written to the library's own session, and a clone of that
        					// session is emitted.
        					for (LibraryResponseObject container : playListContainers) {
        						String artist = container.getString("asar");
        						String albumArtist = container.getString("asaa");
        						
        						if (clone.getArtist().equals(artist)) {
        							PlayerSession libraryCopy = LibraryInformation.getInstance().getPlayerSession();
        							if (albumArtist != null && !albumArtist.equals("")) {
        								libraryCopy.setRealArtistName(albumArtist);
        							}
        							NotificationEmitter.getInstance().emitNotification(NotificationType.NOW_PLAYING_ARTIST_UPDATED, libraryCopy.clone());
        							break;
        						}
        					}
    					}
    				}
    				
    				@Override
    				public void handleError(int errorCode) {
    					// Clearing the pending lookup on error lets the next lookup start without
    					// cancelling a finished request.
    					synchronized (LibraryCommunicatorService.this) {
    						getPlayingArtistName = null;
    					}
    				}
    			});
        	}
    	}
    	
    }
    
    public void clearUpMusic(String mode) {
    	String path = "/ctrl-int/1/playqueue-edit";
    	// mode is added to the query unencoded.
    	String query = "command=clear&mode=" + mode;
    	String url = generateUrlWithSessionId(path, query);
    	
    	Log.i(TAG, "Clearing up next music with mode: " + mode);
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CLEAR_UP_NEXT_FINISHED);
				getUpNextSongs();
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CLEAR_UP_NEXT_FAILED, new ErrorCodeBody(errorCode, "Failed to clear up next music"));
			}
		});
    }
    
    public void clearPlayQueue() {
    	String path = "/ctrl-int/1/cue";
    	String query = "command=clear";
    	String url = generateUrlWithSessionId(path, query);
    	
    	Log.i(TAG, "Clearing up play queue");
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CLEAR_PLAY_QUEUE_FINISHED);
				getUpNextSongs();
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CLEAR_PLAY_QUEUE_FAILED, new ErrorCodeBody(errorCode, "Failed to clear play queue."));
			}
		});
    }
    
    public void getUpNextSongs() {
    	if (LibraryInformation.getInstance().hasUpNext()) {
        	synchronized (LibraryCommunicatorService.this) {
    	    	if (connectionStatus == ConnectionStatus.CONNECTED) {
    	    		// History (the 50 songs before the current one, span=-50) is requested
    	    		// alongside the next 50 (span=50). Each reports through its own notification.
    	    		getUpNextHistorySongs();
    	    		String path = "/ctrl-int/1/playqueue-contents";
    	    		String query = "span=50";
    	    		String url = generateUrlWithSessionId(path, query);
    	    		
    	    		Log.i(TAG, "Retrieving up coming songs");
    	    		libraryComm.send(url, new Handler() {
    	    			
    	    			@Override
    	    			public void handleResponse(LibraryResponse response) {
    	    				
    	    				// Get the now playing song list
    	    				List<LibraryResponseObject> nowPlayingList = response.getList(new String[] { "ceQR", "mlcl", "mlit"});
    	    				List<LibraryResponseObject> dataList = response.getList(new String[] { "ceQR", "mlcl", "ceQS", "mlit"});
    	    				
    	    				try {
    		    				// Set the now playing list
    		    				LibraryInformation.getInstance().setUpNextSongs(nowPlayingList, dataList);
    		    			} catch (NullPointerException e) {
    		    				// If parsing throws a NullPointerException, the fetch is retried
    		    				// after one second while still connected. FINISHED is still
    		    				// emitted with whatever the library holds now.
    		    				Timer timer = new Timer();
    		    				TimerTask task = new TimerTask() {
    		    					@Override
    		    					public void run() {
    		    						synchronized (LibraryCommunicatorService.this) {
    				    	    			if (connectionStatus == ConnectionStatus.CONNECTED) {
    				    	    				Log.e(TAG, "Retrying to get up next songs");
    				    	    				getUpNextSongs();
    				    	    			}
    		    						}
    		    					}
    		    				};
    		    				timer.schedule(task, 1 * 1000);
    		    			}
    	    				List<UpNextSong> upcoming = LibraryInformation.getInstance().getUpNextSongs();
    	    				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_UP_NEXT_SONGS_FINISHED, upcoming);
    	    			}
    	    			
    	    			@Override
    					public void handleError(int errorCode) {
    	    				LibraryInformation.getInstance().setUpNextSongs(null, null);
    	    				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_UP_NEXT_SONGS_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve artsts"));
    	    			}
    	    		});
    	        }
    		}
    	}
    	else if (LibraryInformation.getInstance().hasPlayQueue()) {
    		String path = "/ctrl-int/1/items";
    		// The queue is sorted by album, the same sort playQueuedSong sends, so a queued song's
    		// index points at the same item on the server.
    		String query = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,daap.songalbum,daap.songtime,daap.songuserrating,daap.songtracknumber&type=music&sort=album";
    		String url = generateUrlWithSessionId(path, query);
    		
    		Log.i(TAG, "Retrieving play queue songs");
    		libraryComm.send(url, new Handler() {
    			
    			@Override
    			public void handleResponse(LibraryResponse response) {
    				List<LibraryResponseObject> nowPlayingList = response.getList(new String[] { "apso", "mlcl", "mlit"});
    				LibraryInformation.getInstance().setQueuedSongs(nowPlayingList);
    				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_QUEUED_SONGS_FINISHED, LibraryInformation.getInstance().getQueuedSongs());
    			}
    			
    			@Override
				public void handleError(int errorCode) {
    				LibraryInformation.getInstance().setUpNextSongs(null, null);
    				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_QUEUED_SONGS_FAILED, new ErrorCodeBody(errorCode, "Failed to get queued songs"));
    			}
    		});
    	}
    }
    
    public void getUpNextHistorySongs() {
    	if (LibraryInformation.getInstance().hasUpNext()) {
        	String path = "/ctrl-int/1/playqueue-contents";
    		String query = "span=-50";
    		String url = generateUrlWithSessionId(path, query);
    		
    		Log.i(TAG, "Retrieving up coming history songs");
    		libraryComm.send(url, new Handler() {
    			
    			@Override
    			public void handleResponse(LibraryResponse response) {
    				// Get the already played song list
    				List<LibraryResponseObject> nowPlayingList = response.getList(new String[] { "ceQR", "mlcl", "mlit"});
    				
    				LibraryInformation.getInstance().setUpNextPast(nowPlayingList);
        			List<UpNextSong> history = LibraryInformation.getInstance().getPastSongs();
    				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_UP_NEXT_HISTORY_FINISHED, history);
    			}
    			
    			@Override
				public void handleError(int errorCode) {
    				LibraryInformation.getInstance().setUpNextPast(null);
    				NotificationEmitter.getInstance().emitNotification(NotificationType.GET_UP_NEXT_HISTORY_FAILED, new ErrorCodeBody(errorCode, "Failed to retrieve artsts"));
    			}
    		});
        }
    }
    
    public void removeUpNextSong(final UpNextSong song) {
    	// The server position is one more than song.getIndex(). Index 0 is sent as items=1.
    	int songIndex = song.getIndex() + 1;
    	String path = "/ctrl-int/1/playqueue-edit";
    	String query = "command=remove&items=" + songIndex;
    	String url = generateUrlWithSessionId(path, query);
    	
    	Log.i(TAG, "removing up coming song: " + song.getName());
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				synchronized(LibraryCommunicatorService.this) {
					if (connectionStatus == ConnectionStatus.CONNECTED) {
	            		getUpNextSongs();
					}
        		}
				NotificationEmitter.getInstance().emitNotification(NotificationType.REMOVE_UP_NEXT_SONG_FINISHED);
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.REMOVE_UP_NEXT_SONG_FAILED, new ErrorCodeBody(errorCode, "Failed to remove up next song"));
			}
		});
    }
    
    public void moveUpNextSong(final UpNextSong song, int newIndex) {
    	int songIndex = song.getIndex() + 1;
    	// The source is shifted by one, and the target is shifted too when it is at or after the
    	// source. Moving 2 to 5 sends 3,6. Moving 5 to 2 sends 6,2.
    	if (song.getIndex() <= newIndex) {
    		newIndex += 1;
    	}
    	String path = "/ctrl-int/1/playqueue-edit";
    	String query = String.format(Locale.ENGLISH, "command=move&edit-params='edit-param.move-pair:%d,%d'", songIndex, newIndex);
    	String url = generateUrlWithSessionId(path, query);
    	
    	Log.i(TAG, "move up coming song: " + song.getName() + " to location: " + Integer.toString(newIndex));
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.MOVE_UP_NEXT_SONG_FINISHED);
				getUpNextSongs();
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.MOVE_UP_NEXT_SONG_FAILED, new ErrorCodeBody(errorCode, "Failed to remove up next song"));
			}
		});
    }
    
    public void playQueuedSong(final Song song) {
    	// Unlike up next songs, the queued index is sent without adding one.
    	int songIndex = song.getIndex();
    	String path = "/ctrl-int/1/cue";
    	String query = "command=play&index=" + songIndex + "&sort=album";
    	String url = generateUrlWithSessionId(path, query);
    	
    	Log.i(TAG, "playing queued song: " + song.getName());
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_QUEUED_SONG_FINISHED);
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_QUEUED_SONG_FAILED, new ErrorCodeBody(errorCode, "Failed to cue queued song"));
			}
		});
    }
    
    public void playUpNextSong(final UpNextSong song, boolean fromHistory) {
    	int songIndex = song.getIndex() + 1;
    	String path = "/ctrl-int/1/playqueue-edit";
    	String query = "command=playnow&index=" + songIndex;
    	if (fromHistory) {
    		// History songs are addressed with mode=-1 and the same one-based index.
    		query += "&mode=-1";
    	}
    	String url = generateUrlWithSessionId(path, query);
    	
    	Log.i(TAG, "playing up coming song: " + song.getName());
		libraryComm.send(url, new Handler() {
			
			@Override
			public void handleResponse(LibraryResponse response) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_UP_NEXT_SONG_FINISHED);
			}
			
			@Override
			public void handleError(int errorCode) {
				NotificationEmitter.getInstance().emitNotification(NotificationType.CUE_UP_NEXT_SONG_FAILED, new ErrorCodeBody(errorCode, "Failed to remove up next song"));
			}
		});
    }
}
