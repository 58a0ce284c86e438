/*
 * Adds shuffle, repeat, genius and seek controls to the smaller now-playing fragment, using its
 * own layout. retrieveComponents finds the views, and addHandlers wires clicks that send requests
 * to the service without changing icons themselves; icons and visibility change only when
 * updatePlayerStatus receives a PlayerSession. The buttons and the genius spacer are optional and
 * null-checked, but the seek bar is used unchecked, so the layout must contain R.id.progress.
 * While a radio station is playing, shuffle, repeat and seeking are disabled.
 */
package com.ixrelin.retune.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.enums.RepeatState;
import com.ixrelin.retune.data.enums.ShuffleState;
import com.ixrelin.retune.notifications.NotificationType;

public class MiniNowPlayingViewFragment extends NanoNowPlayingViewFragment implements INotificationListener<NotificationType> {
	private final static String TAG = MiniNowPlayingViewFragment.class.getSimpleName();
	protected ImageButton btnShuffle = null;
	protected ImageButton btnGenius = null;
	protected View geniusSpacer = null;
	protected ImageButton btnRepeat = null;
	protected SeekBar songTime = null;
	protected boolean isActive = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater,container,savedInstanceState);
		return v;
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected int getContentViewId(){
		return R.layout.mini_now_playing_fragment;
	}
	
	
	@Override
	protected void retrieveComponents(View fragment){
		super.retrieveComponents(fragment);
		btnShuffle = (ImageButton)fragment.findViewById(R.id.btnShuffle);
		btnGenius = (ImageButton)fragment.findViewById(R.id.btnGenius);
		geniusSpacer = fragment.findViewById(R.id.btnGeniusSpacer);
		btnRepeat = (ImageButton)fragment.findViewById(R.id.btnRepeat);
		songTime = (SeekBar) fragment.findViewById(R.id.progress);
	}

	@Override
	protected void addHandlers(){
		super.addHandlers();

		//set up repeat shuffle and genius button click handlers
		if(btnRepeat != null){
			// Each tap asks for the next state in the cycle NONE, then ALL, then SINGLE, then back
			// to NONE; any other value also leads to NONE.
			btnRepeat.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(status.getRepeatStatus() == RepeatState.NONE){
						service.setRepeat(RepeatState.ALL);
					}else if(status.getRepeatStatus() == RepeatState.ALL){
						service.setRepeat(RepeatState.SINGLE);
					}else{
						service.setRepeat(RepeatState.NONE);
					}
				}
			});
		}
		
		if(btnShuffle != null){
			btnShuffle.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Toggles between ON and OFF based on the current session, not on the button's
					// icon.
					if(status.getShuffleStatus() == ShuffleState.OFF){
						service.setShuffle(ShuffleState.ON);
					}else{
						service.setShuffle(ShuffleState.OFF);
					}
				}
			});
		}
		
		if(btnGenius != null){
			btnGenius.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					handleGeniusButtonClick();
				}
			});
		}

		// Seeks only when the user lets go of the bar, so dragging sends one request instead of
		// one for every progress step.
		songTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				service.seek(seekBar.getProgress());						
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}

	@Override
	public void updatePlayerStatus(PlayerSession status){
		super.updatePlayerStatus(status);
		// The base class updates first, then the repeat, shuffle and genius controls are redrawn
		// from the same session.
		updateRepeatStatus(status.getRepeatStatus());
		updateShuffleStatus(status.getShuffleStatus());
		updateGeniusButton(status);
	}

	@Override
	protected int getPauseButtonResource(){
		return R.attr.pause;
	}
	
	@Override
	protected int getPlayButtonResource(){
		return R.attr.play_button;
	}
	
	protected void updateGeniusButton(PlayerSession status){
		if(btnGenius != null){
			// The button shows if either genius mode is supported, and the spacer follows it so
			// the layout keeps its spacing.
			if(status.isGeniusSupported() || status.isGeniusShuffleSupported()){
				btnGenius.setVisibility(View.VISIBLE);
				if(geniusSpacer != null){
					geniusSpacer.setVisibility(View.VISIBLE);
				}
			}else{
				btnGenius.setVisibility(View.GONE);
				if(geniusSpacer != null){
					geniusSpacer.setVisibility(View.GONE);
				}				
			}
		}
	}

	@Override
	protected void updateBackButtonType(PlayerSession status){
		if(status.isSong()){
			// Songs get the normal back icon; anything else gets the video back icon.
			btnBack.setImageDrawable(RetuneApplication.getThemedDrawable(R.attr.back_button));
		}else{
			btnBack.setImageDrawable(RetuneApplication.getThemedDrawable(R.attr.video_back));
		}
	}

	public void updateRepeatStatus(int repeatMode){
		if(btnRepeat != null){
			// ALL and SINGLE each have their own icon; any other mode shows the plain repeat icon.
			if(repeatMode == RepeatState.ALL ){
				btnRepeat.setImageDrawable(RetuneApplication.getThemedDrawable(R.attr.repeat_on_button));
			}else if (repeatMode == RepeatState.SINGLE){
				btnRepeat.setImageDrawable(RetuneApplication.getThemedDrawable(R.attr.repeat_one_button));
			}else{
				btnRepeat.setImageDrawable(RetuneApplication.getThemedDrawable(R.attr.repeat_button));
			}
		}
	}

	public void updateShuffleStatus(int shuffleMode){
		if(btnShuffle != null){
			if(shuffleMode == ShuffleState.ON){
				btnShuffle.setImageDrawable(RetuneApplication.getThemedDrawable(R.attr.shuffle_on));
			}else{
				btnShuffle.setImageDrawable(RetuneApplication.getThemedDrawable(R.attr.shuffle_button));
			}
		}
	}

	@Override
	public void setMusicControlsEnabled(boolean enabled){
		super.setMusicControlsEnabled(enabled);
		
		//services controls
		if(btnShuffle != null) btnShuffle.setEnabled(enabled);
		if(btnRepeat != null) btnRepeat.setEnabled(enabled);

		//override for various fields based on different song source types
		if(enabled){
			if(status.isPlayingTunesRadioStation()){
				if(btnShuffle != null) btnShuffle.setEnabled(false);
				if(btnRepeat != null) btnRepeat.setEnabled(false);
			}	
		}

	}
	
	@Override
	public void handleSongActive(boolean active){
		super.handleSongActive(active);
		
		if(active){
			// The bar is enabled first and then switched off again for radio stations.
			songTime.setEnabled(true);
			if(status.isPlayingTunesRadioStation()){
				songTime.setEnabled(false);
			}
			// Total and elapsed are cast to int for the SeekBar, which sets its range from the
			// total and its position from the elapsed time.
			songTime.setMax((int)status.getTotal());
			songTime.setProgress((int)status.getElapsed());					
		}else{
			// With no active song, the bar is disabled and reset to zero.
			songTime.setEnabled(false);
			songTime.setProgress(0);
		}		
	}
	

	protected void handleGeniusButtonClick(){
		// Genius shuffle takes priority; otherwise the current session is passed to the plain
		// genius request.
		if(status.isGeniusShuffleSupported()){
			service.cueGeniusShuffle();
		}else{
			service.cueGenius(status);
		}
		
	}

}
