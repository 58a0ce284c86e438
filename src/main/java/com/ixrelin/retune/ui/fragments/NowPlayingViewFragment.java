/*
 * Extends the mini now-playing fragment into the full now-playing screen, adding elapsed and
 * remaining times, a rating bar, a visualizer toggle and larger artwork. The rating bar sits in an
 * overlay that fades out 5 seconds after it appears; tapping the artwork toggles it. A
 * java.util.Timer runs the countdown, the two animations' listeners drive the overlay state, and a
 * preference can turn the overlay off. On a landscape 7-inch tablet whose main layout lacks the
 * seven_inch_layout marker, a separate tab7 layout is used instead.
 */
package com.ixrelin.retune.ui.fragments;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.helpers.TimeFormatter;

import java.util.Timer;
import java.util.TimerTask;

public class NowPlayingViewFragment extends MiniNowPlayingViewFragment {
	@SuppressWarnings("unused")
    private static final String TAG = NowPlayingViewFragment.class.getSimpleName();
    
	protected Timer startFadeOutAnimationTimer;
	protected Animation fadeOutAnimation;
	protected Animation fadeInAnimation;
	protected ImageButton btnVisualizer;
	protected ViewGroup timeInfo;
	private ViewGroup fadeView;
    private RatingBar ratingsBar;
    protected boolean canRateItem = false;
    /**
     * Cycles SHOWING, then HIDING while the fade-out runs, then GONE when it ends, and back to
     * SHOWING when a fade-in starts. The artwork tap reads it to choose between showing and
     * hiding.
     */
    protected FadeViewState fadeOutState = FadeViewState.SHOWING;
    protected boolean showFadeView = true;
    /**
     * Must be decided before super.onCreateView runs, because getContentViewId reads it to choose
     * the layout.
     */
    protected boolean fallBackTo7InTab = false;

	public static enum FadeViewState {
		SHOWING,
		HIDING,
		GONE
	}
	protected ViewGroup rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Check to see if we need to fallback on the 7-inch layout.
		if(DisplayInformation.is7InTablet(getActivity()) && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Inflated only as a probe for the seven_inch_layout marker and then discarded; its
			// absence means this configuration falls back to the tab7 layout.
			ViewGroup probeLayout = (ViewGroup) inflater.inflate(R.layout.now_playing_fragment, null, false);
			View sevenInchLayout = probeLayout.findViewById(R.id.seven_inch_layout);
			if(sevenInchLayout == null) {
				fallBackTo7InTab = true;
			}
		}
		
		rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		
		fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Nop.
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				// Nop.
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden with INVISIBLE and marked GONE, so the next artwork tap fades it back in.
				fadeView.setVisibility(View.INVISIBLE);
				fadeOutState = FadeViewState.GONE;
			}
		});
		
		fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Made visible at the start so the fade-in can be seen.
				fadeView.setVisibility(View.VISIBLE);
				fadeOutState = FadeViewState.SHOWING;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				// Nop.
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Once fully shown, the 5-second countdown to fade out begins again.
				startFadeOutAnimationProcess();
			}
		});
		
		nowPlayingArtwork.setClickable(true);
		nowPlayingArtwork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(showFadeView) {
					// Show the fade view if it's not showing, otherwise hide it.
					if(fadeOutState != FadeViewState.SHOWING) {
						showFadeOutView();
					} else {
						startFadeOutView();
					}
				}
			}
		});
		
		ratingsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Only user-driven changes are handled. Programmatic setRating calls in
				// updateSongInfo also fire this listener and must not be sent back to the server.
				if(fromUser) { // To avoid infinite recursion if updating rating from non-user-initiated change.
					// Restart the fade out timer.
					if(fadeView != null) {
						cancelFadeOutAnimationProcess();
						startFadeOutAnimationProcess();
					}
					
					// Set the rating on the server.
					int newRating = (int)(rating * 20);
					PlayerSession realStatus = LibraryInformation.getInstance().getPlayerSession();
					realStatus.setRating(newRating);
					// The shared session and this fragment's status may be distinct objects, so
					// both are updated to keep later repaints consistent with the new rating.
					status.setRating(newRating);
					service.setRating(status.getItemId(), newRating);
				}
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Check to see if we should show the fade view or not.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// When the preference is off, any pending countdown is cancelled and the overlay is
		// hidden; when it is on, the overlay is shown and a fresh countdown starts on every
		// resume.
		showFadeView = prefs.getBoolean("showRatingOnNowPlayingScreen", true);
		if(!showFadeView) {
			cancelFadeOutAnimationProcess();
			if(fadeView != null) {
				fadeView.setVisibility(View.INVISIBLE);
			}
		} else {
			// Make sure we restart the fadeView if we're enabled.
			if(fadeView != null) {
				fadeView.setVisibility(View.VISIBLE);
				startFadeOutAnimationProcess();
			}
		}
		
		// Check to see if we should show half-stars or not.
		boolean enableHalfStars = prefs.getBoolean("halfStars", false);
		// Half-star steps allow ratings such as 2.5 stars, which the listener sends as 50.
		ratingsBar.setStepSize(enableHalfStars ? (float)0.5 : (float)1.0);
	}
	
	@Override
	public void onDestroy() {
		// Cancelling stops a pending countdown from firing after the fragment is gone.
		super.onDestroy();
		if(fadeView != null) {
			cancelFadeOutAnimationProcess();
		}
	}
	
	
	
	@Override
	public void updateTimers() {
		super.updateTimers();
			if (status.getTotal() != 0) {
				timeElapsed.setText(TimeFormatter.millisecondsToString(status.getElapsed()));
				timeRemaining.setText("-"+TimeFormatter.millisecondsToString(status.getRemaining()));
			} 
	}
	
	@Override
	public void handleSongActive(boolean active) {
		super.handleSongActive(active);
		if (active) {
			timeInfo.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the time row's space, so the layout does not shift
			// between items.
			timeInfo.setVisibility(View.INVISIBLE);
		}
	}

	private TextView timeElapsed;
	private TextView timeRemaining;
	
	@Override
	public void retrieveComponents(View view) {
		super.retrieveComponents(view);
	
		timeElapsed = (TextView) view.findViewById(R.id.timeElapsed);
        timeRemaining = (TextView) view.findViewById(R.id.timeRemaining);
		
        timeInfo = (ViewGroup) view.findViewById(R.id.timeInfo);
        fadeView = (ViewGroup) view.findViewById(R.id.fadeOut);
        ratingsBar = (RatingBar) view.findViewById(R.id.ratingBar);
        btnVisualizer = (ImageButton) view.findViewById(R.id.btnVisualizer);
	}
	
	@Override
	protected int getPauseButtonResource() {
		if(DisplayInformation.isTablet(getActivity()) && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return R.attr.pause_hd;
		}
		
		return R.attr.pause;
	}
	
	@Override
	protected int getPlayButtonResource() {
		if(DisplayInformation.isTablet(getActivity()) && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return R.attr.play_button_hd;
		}
		
		return R.attr.play_button;
	}
	
	@Override
	protected int getContentViewId() {
		return fallBackTo7InTab ? R.layout.now_playing_tab7_fragment : R.layout.now_playing_fragment;
	}
	
	@Override
	public void updateArtwork() {
		// Uses the large artwork, with the same recycled-bitmap guard as the compact view.
		Bitmap bitmap = status.getLargeAlbumArtwork();
		if (!bitmap.isRecycled()) {
			nowPlayingArtwork.setImageBitmap(bitmap);
		}
	}
	
	@Override
	protected void updateSongInfo(PlayerSession status) {
		super.updateSongInfo(status);
		
		// The bar is only ever disabled here; setMusicControlsEnabled re-enables it from
		// canRateItem when the controls are on.
		canRateItem = status.canRateItem();
		if(!canRateItem) {
			ratingsBar.setEnabled(false);
		}
		
		// Update the rating.
		ratingsBar.setRating(status.getRating() / 20.0F);
	}
	
	@Override
	public void setMusicControlsEnabled(boolean enabled) {
		super.setMusicControlsEnabled(enabled);
	
		if(btnVisualizer != null) {
			btnVisualizer.setEnabled(enabled);
		}
		
		if(enabled) {
    		// With controls on, the bar still stays disabled for items that cannot be rated.
    		ratingsBar.setEnabled(canRateItem);
    	} else {
    		ratingsBar.setEnabled(enabled);
    	}
	}
	
	protected void updateVisualizerStatus(boolean visualizerOn) {
		if(btnVisualizer != null) {
			if(visualizerOn) {
				btnVisualizer.setImageDrawable(RetuneApplication.getThemedDrawable(R.attr.visualizer_on));
			} else {
				btnVisualizer.setImageDrawable(RetuneApplication.getThemedDrawable(R.attr.visualizer_button));
			}
		}
	}
	
	@Override
	protected void addHandlers() {
		super.addHandlers();
		
		if(btnVisualizer != null) {
			btnVisualizer.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
				   service.setVisualizer(!status.isVisualizerOn());
			    }
	        });
		}
	}
	
	@Override
	public void updatePlayerStatus(PlayerSession status) {
		super.updatePlayerStatus(status);
		updateVisualizerStatus(status.isVisualizerOn());
	}
	

	/**
	 * Cancels first so that only one countdown is ever pending. TimerTask runs on the Timer's own
	 * thread, so the fade-out is posted to the UI thread through runOnUiThread.
	 */
	private void startFadeOutAnimationProcess() {
		// Cancel any existing fade out process.
		cancelFadeOutAnimationProcess();
		
		if(fadeView != null) {
			// Start a timer to fade away in 5 seconds.
			startFadeOutAnimationTimer = new Timer();
			startFadeOutAnimationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startFadeOutView();
						}
					});
				}
			}, 5000L);
		}
	}
	
	/**
	 * Cancels the countdown so a tap-triggered fade-out and the timer do not both start the
	 * animation.
	 */
	private void startFadeOutView() {
		cancelFadeOutAnimationProcess();
		
		if(fadeView != null) {
			fadeView.startAnimation(fadeOutAnimation);
			fadeOutState = FadeViewState.HIDING;
		}
	}
	
	private void cancelFadeOutAnimationProcess() {
		if(startFadeOutAnimationTimer != null) {
			startFadeOutAnimationTimer.cancel();
			startFadeOutAnimationTimer = null;
		}
	}
	
	private void showFadeOutView() {
		cancelFadeOutAnimationProcess();
		
		if(fadeView != null && showFadeView) {			
			// If a fade-out is in progress, it is cancelled and reset so that the fade-in starts
			// from a clean animation.
			if(fadeOutState == FadeViewState.HIDING){
				fadeOutAnimation.cancel();
				fadeOutAnimation.reset();
			}
			
			if(fadeOutState != FadeViewState.SHOWING) {
				// Set the view visible and rev the fade-in animation.
				fadeView.startAnimation(fadeInAnimation);
			}
		}
	}
}
