/*
 * Shows a compact now-playing bar: the song title, artist and album labels, the artwork, and back,
 * play/pause and next buttons that send commands through the inherited service. onCreateView binds
 * the views, attaches the click handlers and paints the shared player session. After that, every
 * UPDATE_PLAYER_STATUS notification repaints through updatePlayerStatus, which replaces the status
 * field. While a timed item is playing, a Handler runnable calls updateTimers once a second.
 * Genius notifications open other screens, but only while the fragment is resumed.
 */
package com.ixrelin.retune.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.ui.components.activities.DialogHandlerActivity;
import com.ixrelin.retune.NowPlayingViewActivity;
import com.ixrelin.retune.PlaylistSongsViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.UpNextViewActivity;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.Playlist;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.data.enums.PlaylistSpecialType;
import com.ixrelin.retune.helpers.TextHelper;
import com.ixrelin.retune.notifications.NotificationType;

public class NanoNowPlayingViewFragment extends LibraryCommServiceCommunicatorFragment implements INotificationListener<NotificationType>   {
	@SuppressWarnings("unused")
    private static final String TAG = NanoNowPlayingViewFragment.class.getSimpleName();
	
	/**
	 * Only these types reach handleNotification; the same array is passed to removeListener in
	 * onDestroyView, so unregistering covers exactly what was registered.
	 */
	private static final NotificationType[] s_interestedTypes = new NotificationType[] {
		NotificationType.UPDATE_PLAYER_STATUS,
		NotificationType.UPDATE_NOW_PLAYING_ARTWORK,
		NotificationType.CUE_GENIUS_FINISHED,
		NotificationType.CUE_GENIUS_SHUFFLE_FINISHED,
		NotificationType.CUE_GENIUS_SHUFFLE_FAILED
	};
	
	// Various controls on the view we need to update.
    protected ImageButton btnBack;
    protected ImageButton btnPlayPause;
   
    protected ImageButton btnNext;
    protected View rootView;
    protected ViewGroup nowPlayingHolder;
    protected TextView lblSongName;
    protected TextView lblSongInfo;
    protected TextView lblSongText;
    protected TextView lblArtist;
   
    protected TextView lblArtistText;
    protected TextView lblAlbum;
	protected TextView lblAlbumText;
	
	protected ImageView nowPlayingArtwork;
	/**
	 * The snapshot that every repaint reads; notification bodies replace it whole, and
	 * updateTimers advances its song time in place.
	 */
	protected PlayerSession status;
	
	// Timer to update the song times once per second.
	protected Handler timerUpdaterHandler;
	protected Runnable timerUpdaterTask;
	/**
	 * True between onResume and onPause; the genius cases of handleNotification check it so
	 * activities and dialogs are started only while this fragment is in the foreground.
	 */
	protected boolean isActive = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getContentViewId(), container, false);
		rootView = view;
		// Views must be bound before addHandlers and updatePlayerStatus run, since both
		// dereference the buttons and labels.
		retrieveComponents(view);
		
		// Create the timer runnable.
		timerUpdaterHandler = new Handler();
		// Each tick reposts itself, so once started the chain runs every second until
		// removeCallbacks in onPause or startTimers cuts it.
		timerUpdaterTask = new Runnable() {
		    public void run() {
		    	 updateTimers();
		         timerUpdaterHandler.postDelayed(this, 1000);
		    }
		};
		
		// Add onClick handlers to the various widgets.
		addHandlers();
	
		// Set up everything for our initial update.
		status = LibraryInformation.getInstance().getPlayerSession().clone();
		// The first paint runs before the listener is registered, so a notification cannot arrive
		// before the views and status exist.
		updatePlayerStatus(status);
	
		// Setup notification listeners
		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
		
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isActive = false;
		
		// Remove the timer updater.
		timerUpdaterHandler.removeCallbacks(timerUpdaterTask);
    }
    
	@Override
    public void onResume() {
    	super.onResume();
		isActive = true;
    	
    	// Restart the timer updater.
		updateTimers();
    	// startTimers only posts a tick when a timed item is playing, so resuming while paused
    	// refreshes the times once and leaves the timer off.
    	startTimers();
    }
	
	@Override 
    public void onDestroyView() {
		super.onDestroyView();
		// Pairs with addListener in onCreateView; without it the emitter would keep calling into
		// views that no longer exist.
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Subclasses override this to use another layout; the ids looked up in retrieveComponents may
	 * then be missing, and nowPlayingHolder and lblSongInfo are the ones treated as optional.
	 */
	protected int getContentViewId() {
		return R.layout.nano_now_playing_fragment;
	}

	protected void retrieveComponents(View view) {
		// Can be null; addHandlers only attaches the open-now-playing click when it is present.
		nowPlayingHolder =  (ViewGroup) view.findViewById(R.id.info_holder);
        btnBack = (ImageButton) view.findViewById(R.id.btnBack);

        btnNext = (ImageButton) view.findViewById(R.id.btnNext);
        btnPlayPause = (ImageButton) view.findViewById(R.id.btnPlay);
        lblSongName = (TextView) view.findViewById(R.id.lblSongName);
        // Optional: when present, updateSongInfo writes one combined artist/album line instead of
        // separate labels and captions.
        lblSongInfo = (TextView) view.findViewById(R.id.lblSongInfo);
            
        nowPlayingArtwork = (ImageView) view.findViewById(R.id.nowPlayingArtwork);
        
        lblAlbum = (TextView) view.findViewById(R.id.lblAlbum);
        lblArtist = (TextView) view.findViewById(R.id.lblArtist);
        lblSongText = (TextView) view.findViewById(R.id.lblSongText);
        lblAlbumText = (TextView) view.findViewById(R.id.lblAlbumText);
        lblArtistText = (TextView) view.findViewById(R.id.lblArtistText);
	}
	
	protected void addHandlers() {
		btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // For non-song items, back jumps 30 seconds instead of going to the previous
                 // track; updateBackButtonType shows the matching icon.
                 if(status.isSong()){
                	 service.moveBack();
                 }else{
                	 service.moveBack30Seconds();
                 }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	service.moveForward();
            }
        });

        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                service.togglePlayPause();
            }
        });
        
        
        if(nowPlayingHolder!=null){
        	nowPlayingHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	Intent intent = new Intent(getActivity(), NowPlayingViewActivity.class);
                	startActivity(intent);
                }
            });
        }
	}
	
	/**
	 * Repaints everything from a new status in a fixed order: labels, artwork, timers, then
	 * controls. The controls step comes last because setMusicControlsEnabled reads the radio
	 * fields of this.status, which is assigned first. A null song empties the title, disables the
	 * controls and shows the play icon.
	 */
	public void updatePlayerStatus(PlayerSession status) {
		this.status = status;
		
		// Update the info labels.
    	if(status.getSong() == null) {
    		lblSongName.setText("");
    		updateSongInfo(status);
    	} else {
    		lblSongName.setText(status.getSong());
    		updateSongInfo(status);
    	}
        
		// Update the artwork image.
		updateArtwork();
        
		// Update and start the various timers.
		updateTimers();
    	// Restarting on every status change stops ticking when playback pauses and resumes it when
    	// playback starts; startTimers clears any pending tick first, so ticks never double up.
    	startTimers();
    
    	// Make sure the play/pause button shows the correct status.
    	if(status.getSong() == null) {
    		setMusicControlsEnabled(false);
    		btnPlayPause.setImageDrawable(RetuneApplication.getThemedDrawable(getPlayButtonResource()));
    	} else {
    		setMusicControlsEnabled(true);
    		if(status.getPlayerStatus() == PlayerState.PLAYING) {					
				btnPlayPause.setImageDrawable(RetuneApplication.getThemedDrawable(getPauseButtonResource()));
			} else {
				btnPlayPause.setImageDrawable(RetuneApplication.getThemedDrawable(getPlayButtonResource()));
			}		
    	}
    	
    	updateBackButtonType(status);
	}
	
	/**
	 * These return theme attribute ids, not drawables, which RetuneApplication.getThemedDrawable
	 * resolves; subclasses override them to pick other icons.
	 */
	protected int getPauseButtonResource() {
		return R.attr.pause;
	}
	
	protected int getPlayButtonResource() {
		return R.attr.play_button;
	}
	
	protected int getBackButtonResource() {
		return R.attr.back_button;
	}
	
	protected int getVideoBackButtonResource() {
		return R.attr.video_back;
	}
	
	protected void updateBackButtonType(PlayerSession status){
		if(status.isSong()){
		   btnBack.setImageDrawable(RetuneApplication.getThemedDrawable(getBackButtonResource()));
		}else{
		   btnBack.setImageDrawable(RetuneApplication.getThemedDrawable(getVideoBackButtonResource()));
		}
	}
	
	protected void updateSongInfo(PlayerSession status) {
		// Layouts without lblSongInfo show separate album and artist labels, each with a caption
		// that depends on the media kind.
		if(lblSongInfo == null) {
			if(status.getSong() != null) {
				if(status.getAlbum() == null) {
					lblAlbum.setText("");
				} else {
					lblAlbum.setText(status.getAlbum());
				}
				
				if(status.getArtist() == null) {
					lblArtist.setText("");
				} else {
					lblArtist.setText(status.getArtist());
				}
			} else {
				lblAlbum.setText("");
				lblArtist.setText("");
			}
			
			// Set the label captions according to the media kind.
			if (status.getMediaKind() == 1) {
				lblSongText.setText(getResources().getString(R.string.song));
				lblArtistText.setText(getResources().getString(R.string.artist));
				lblAlbumText.setText(getResources().getString(R.string.album));
			} else if (status.getMediaKind() == 64) {
				lblSongText.setText(R.string.episode);
				lblArtistText.setText(R.string.series);
				lblAlbumText.setText(R.string.category);
			} else if (status.getMediaKind() == 4 || status.getMediaKind() == 36 || status.getMediaKind() == 6 || status.getMediaKind() == 7) {
				lblSongText.setText(R.string.episode);
				lblArtistText.setText(R.string.podcast_creator);
				lblAlbumText.setText(R.string.series);
			} else if (status.getMediaKind() == 8) {
				lblSongText.setText(R.string.book);
				lblArtistText.setText(R.string.author);
				lblAlbumText.setText(R.string.series);
			} else if (status.getMediaKind() == 2097152 || status.getMediaKind() == 2097154 || status.getMediaKind() == 2097156 || status.getMediaKind() == 2097158) {
				lblSongText.setText(R.string.class_name);
				lblArtistText.setText(R.string.teacher);
				lblAlbumText.setText(R.string.course);
			}else {
				lblSongText.setText(getResources().getString(R.string.song));
				lblArtistText.setText(getResources().getString(R.string.artist));
				lblAlbumText.setText(getResources().getString(R.string.album));
			}
		} else if(lblSongInfo != null) {
			if(status.getSong() != null) {
				// The one-line layout joins artist and album through TextHelper; nothing is shown
				// when no song is present.
				lblSongInfo.setText(TextHelper.getSongInfoText(status.getArtist(), status.getAlbum()));
			} else {
				lblSongInfo.setText("");
			}
		}
	}
	
	/**
	 * Enables all three buttons together, then applies radio rules on top. The order matters: the
	 * later setEnabled(false) calls must override the blanket enable.
	 */
	public void setMusicControlsEnabled(boolean enabled) {
		btnPlayPause.setEnabled(enabled);
		btnBack.setEnabled(enabled);
		btnNext.setEnabled(enabled);
		
		if(enabled) {
    		if(status.isPlayingTunesRadioStation()) {
    			btnBack.setEnabled(false);
    		}
    		
    		// For example, with 1 skip left next is disabled, and with 2 it stays enabled.
    		if(status.isPlayingTunesRadioStation() && status.getRadioSkipsLefts() <= 1) {
    			btnNext.setEnabled(false);
    		}
    	}
	}
	
	/**
	 * A total of 0 means there is no timed item, so the song time is not advanced and
	 * handleSongActive(false) lets subclasses hide their time display.
	 */
	public void updateTimers() {
		if (status.getTotal() != 0) {
			status.updateSongTime();
			handleSongActive(true);
		} else {
			handleSongActive(false);
		}
	}

	/**
	 * Empty hook that subclasses override to show or hide time widgets.
	 */
	public void handleSongActive(boolean active) {
	
	}

	
	/**
	 * Removing first keeps at most one pending tick, whichever state this is called from. A tick
	 * is posted only when total is non-zero and the state is PLAYING.
	 */
	public void startTimers() {
		timerUpdaterHandler.removeCallbacks(timerUpdaterTask);
		if(status.getTotal() != 0 && status.getPlayerStatus() == PlayerState.PLAYING) {
			timerUpdaterHandler.postDelayed(timerUpdaterTask, 1000);
		} 
	}
	
	/**
	 * A recycled bitmap is skipped because Android cannot draw one; the previous image stays on
	 * screen.
	 */
	public void updateArtwork() {
		Bitmap bitmap = status.getAlbumArtwork();
		if (!bitmap.isRecycled()) {
			nowPlayingArtwork.setImageBitmap(bitmap);
		}
	}

	@Override
	public void handleNotification(Notification<NotificationType> note) {
		switch(note.getType()) {
			case UPDATE_PLAYER_STATUS: {
					updatePlayerStatus((PlayerSession) note.getBody());
				break;
			}
			
			case UPDATE_NOW_PLAYING_ARTWORK: {
					// The artwork note replaces the whole status, but only the artwork is redrawn;
					// labels wait for the next status update.
					status = (PlayerSession) note.getBody();
					updateArtwork();
				break;
			}
			case CUE_GENIUS_FINISHED: {
				if (isActive) {
					Playlist geniusPlaylist = (Playlist) note.getBody();
					// A null body falls back to the database's special GENIUS playlist; if that is
					// also absent, nothing happens.
					if (geniusPlaylist == null) {
						geniusPlaylist = LibraryInformation.getInstance().getCurrentDatabase()
								.getSpecialPlaylist(PlaylistSpecialType.GENIUS);
					}
					if (geniusPlaylist != null) {
						// Clears the playlist's songs before asking the service to load them, then
						// opens the song list with only the playlist id under the
						// "selectedPlaylist" extra.
						geniusPlaylist.setSongs(null);
						service.getSongsForPlaylist(geniusPlaylist, true);
						Intent intent = new Intent(getActivity(), PlaylistSongsViewActivity.class);
						intent.putExtra("selectedPlaylist", geniusPlaylist.getId());
						startActivity(intent);
					}
				}
				break;
			}
			case CUE_GENIUS_SHUFFLE_FINISHED: {
				if (isActive) {
					Intent intent = new Intent(getActivity(), UpNextViewActivity.class);
					startActivity(intent);
				}
				break;
			}
			case CUE_GENIUS_SHUFFLE_FAILED: {
				if (isActive) {
					// Only DialogHandlerActivity hosts can show the error; under any other host
					// the failure is silently dropped.
					if (getActivity() instanceof DialogHandlerActivity) {
						DialogHandlerActivity activity = (DialogHandlerActivity) getActivity();
						activity.handleNetworkError(R.string.communication_error, R.string.failed_to_cue_genius_shuffle, note.getBody());
					}
				}
				break;
			}
			default: {
				break;
			}
		}	
	}
}
