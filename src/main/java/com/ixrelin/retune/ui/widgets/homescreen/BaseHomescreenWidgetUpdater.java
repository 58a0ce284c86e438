/*
 * Builds RemoteViews for home-screen player widgets and pushes them to AppWidgetManager, while
 * subclasses choose the layout and drawables through the abstract getters. updateWidgetWithId
 * reads the LibraryInformation singleton and picks one of four fill-in methods: disconnected,
 * connecting, no song, or full song info. updateWithDisconnect always uses the first. Each fill-in
 * method sets the four shared image views, the title and text, the enabled state and the click
 * PendingIntents. Subclasses extend a state by overriding its method and calling super first. Each
 * widget id gets a fresh RemoteViews, so every update redraws that widget from scratch.
 */
package com.ixrelin.retune.ui.widgets.homescreen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.ixrelin.retune.NowPlayingViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneAndroidActivity;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.services.LibraryCommunicatorService;

public abstract class BaseHomescreenWidgetUpdater {
	protected Context context = null;
	/**
	 * Both fields are set once in the constructor, and every update call reuses the same manager.
	 */
	protected AppWidgetManager widgetManager = null;
	
	public BaseHomescreenWidgetUpdater(Context context) {
		this.context = context;
		widgetManager = AppWidgetManager.getInstance(context);
	}

	/**
	 * Disconnected state: placeholder image, play icon, disabled controls and the not-connected
	 * text. Only the artwork image gets a click action, and it opens RetuneAndroidActivity.
	 */
	protected void fillInAsDisconnected(RemoteViews remoteViews) {
		remoteViews.setImageViewResource(R.id.image, getNotPlayingDrawableId());
		remoteViews.setImageViewResource(R.id.btn_back, getBackDrawableId());
		remoteViews.setImageViewResource(R.id.btn_playpause, getPlayDrawableId());
		remoteViews.setImageViewResource(R.id.btn_next, getNextDrawableId());
		
		// disable the buttons
		setEnabled(remoteViews, false);
		
		// setup the "not connected" text
		fillInNoLibrariesConfiguredText(remoteViews);
		
		// launch the app onClick
        Intent i = new Intent(context, RetuneAndroidActivity.class);
        i.putExtra("finish_activities", true);
        // The flags here are 0 rather than FLAG_UPDATE_CURRENT, so if a matching PendingIntent
        // already exists, its earlier extras are kept.
        PendingIntent pendingLaunchApp = PendingIntent.getActivity(context, 0, i, 0);
        remoteViews.setOnClickPendingIntent(R.id.image, pendingLaunchApp);
	}
	
	/**
	 * Uses the same drawables and disabled controls as the disconnected state, but clears the text
	 * and makes a tap on the image open NowPlayingViewActivity.
	 */
	protected void fillInNoSongsPlaying(RemoteViews remoteViews) {
		remoteViews.setImageViewResource(R.id.image, getNotPlayingDrawableId());
		remoteViews.setImageViewResource(R.id.btn_back, getBackDrawableId());
		remoteViews.setImageViewResource(R.id.btn_playpause, getPlayDrawableId());
		remoteViews.setImageViewResource(R.id.btn_next, getNextDrawableId());
		
		// disable the buttons
		setEnabled(remoteViews, false);
		
		// setup the "no song playing" text
		fillInNoSongPlayingText(remoteViews);
		
		// launch the app onClick
        Intent i = new Intent(context, NowPlayingViewActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing NowPlayingViewActivity in the task
        // instead of stacking a new copy on top.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingLaunchApp = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.image, pendingLaunchApp);
	}
	
	/**
	 * Connecting state: a library is known but there is no current database yet. The controls stay
	 * disabled while the text names the library.
	 */
	protected void fillInConnectiong(RemoteViews remoteViews, Library library) {
		remoteViews.setImageViewResource(R.id.image, getNotPlayingDrawableId());
		remoteViews.setImageViewResource(R.id.btn_back, getBackDrawableId());
		remoteViews.setImageViewResource(R.id.btn_playpause, getPlayDrawableId());
		remoteViews.setImageViewResource(R.id.btn_next, getNextDrawableId());
		
		// disable the buttons
		setEnabled(remoteViews, false);
		
		// setup the "connecting" text
		fillInConnectingText(remoteViews, library);
		
		// launch the app onClick
        Intent i = new Intent(context, NowPlayingViewActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingLaunchApp = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.image, pendingLaunchApp);
	}
	
	/**
	 * Reached only when a song title is set. It wires the transport buttons to
	 * LibraryCommunicatorService actions and enables the controls as its final step.
	 */
	protected void fillInSongInfo(RemoteViews remoteViews, PlayerSession session) {
		// check if the artwork has been loaded by the app yet
		if ( session.isArtworkLoaded() ) {
			// The subclass supplies the artwork. Until the session reports it as loaded, the
			// not-playing placeholder is shown instead.
			remoteViews.setImageViewBitmap(R.id.image, getCurrentItemArtwork(session));
		}
		else {
			remoteViews.setImageViewResource(R.id.image, getNotPlayingDrawableId());
		}
		
		// set the back button (accounting for videos)
		if ( session.isSong() ) {
			remoteViews.setImageViewResource(R.id.btn_back, getBackDrawableId());
		}
		else {
			// Any item that isSong() rejects, for example a video, gets the alternate back
			// drawable.
			remoteViews.setImageViewResource(R.id.btn_back, getVideoBackDrawableId());
		}
		remoteViews.setImageViewResource(R.id.btn_next, getNextDrawableId());
		
        // set the drawable for the play button (accounting for pause)
		if ( session.getPlayerStatus() == PlayerState.PLAYING ) {
			// Only PLAYING shows the pause icon. Every other PlayerState shows play, so the button
			// shows the opposite of the current state.
			remoteViews.setImageViewResource(R.id.btn_playpause, getPauseDrawableId());
		}
		else {
			remoteViews.setImageViewResource(R.id.btn_playpause, getPlayDrawableId());
		}
		
		// launch the app onClick
        Intent i = new Intent(context, NowPlayingViewActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingLaunchApp = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.image, pendingLaunchApp);
		
        // setup the Previous button to issue the moveBack intent
		Intent back = new Intent(context, LibraryCommunicatorService.class);
		back.putExtra("fromWidget", true);
		back.setAction("moveBack");
		// All three service PendingIntents share request code 0. They stay distinct because their
		// actions differ, and FLAG_UPDATE_CURRENT refreshes the extras on an existing match.
		PendingIntent backPendingIntent = PendingIntent.getService(context, 0, back, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_back, backPendingIntent);
		
        // setup the Play/Pause button to issue the togglePlayPause intent
		Intent playPause = new Intent(context, LibraryCommunicatorService.class);
		playPause.putExtra("fromWidget", true);
		playPause.setAction("togglePlayPause");
		PendingIntent playPausePendingIntent = PendingIntent.getService(context, 0, playPause, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_playpause, playPausePendingIntent);
		
        // setup the Forward button to issue the moveNext intent
		Intent forward = new Intent(context, LibraryCommunicatorService.class);
		forward.putExtra("fromWidget", true);
		forward.setAction("moveNext");
		PendingIntent nextPendingIntent = PendingIntent.getService(context, 0, forward, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_next, nextPendingIntent);
		
		// Text hook that subclasses can override; LargeHomeScreenUpdater adds the album here.
		fillInSongText(remoteViews, session);
		
		// enable the buttons
		setEnabled(remoteViews, true);
	}
	
	/**
	 * Both text slots come from string resources; only the disconnected state uses this text.
	 */
	protected void fillInNoLibrariesConfiguredText(RemoteViews remoteViews) {
		remoteViews.setTextViewText(R.id.title, context.getString(R.string.not_connected));
		remoteViews.setTextViewText(R.id.text, context.getString(R.string.to_library));
	}

	protected void fillInConnectingText(RemoteViews remoteViews, Library library) {
		remoteViews.setTextViewText(R.id.title, context.getString(R.string.connecting_to));
		// library must be non-null; updateWidgetWithId reaches this path only after checking it.
		remoteViews.setTextViewText(R.id.text, library.getLibraryName());
	}

	protected void fillInNoSongPlayingText(RemoteViews remoteViews) {
		remoteViews.setTextViewText(R.id.title, "");
		remoteViews.setTextViewText(R.id.text, "");
	}

	/**
	 * The base version shows only the song and the artist.
	 */
	protected void fillInSongText(RemoteViews remoteViews, PlayerSession session) {
		remoteViews.setTextViewText(R.id.title, session.getSong());
		remoteViews.setTextViewText(R.id.text, session.getArtist());
	}

	/**
	 * RemoteViews records each setBoolean call and replays them in order on the widget, so a later
	 * call on the same view overrides an earlier one.
	 */
	protected void setEnabled(RemoteViews remoteViews, boolean enabled ) {
		// set the enabled state of all of the main buttons
		remoteViews.setBoolean(R.id.btn_back, "setEnabled", enabled);
		remoteViews.setBoolean(R.id.btn_playpause, "setEnabled", enabled);
		remoteViews.setBoolean(R.id.btn_next, "setEnabled", enabled);
		
		// account for radio buttons
		if ( enabled ) {
			// Reads the global session rather than the one the caller holds, cloned so both checks
			// use one snapshot.
			PlayerSession playerSession = LibraryInformation.getInstance().getPlayerSession().clone();
			
			// On a radio station the back button is turned off even when the controls are being
			// enabled.
			if ( playerSession.isPlayingTunesRadioStation() ) {
				remoteViews.setBoolean(R.id.btn_back, "setEnabled", false);
			}
			
			// Next stays enabled only while more than one radio skip is left: with 2 left it stays
			// on, with 1 or 0 it is turned off.
			if ( playerSession.isPlayingTunesRadioStation() && playerSession.getRadioSkipsLefts() <= 1 ) {
				remoteViews.setBoolean(R.id.btn_next, "setEnabled", false);
			}
		}
	}
	
	/**
	 * Applies the disconnected state to each id without looking at library state. An empty array
	 * does nothing.
	 */
	public void updateWithDisconnect(int[] appWidgetIds) {
        for ( int i = 0; i < appWidgetIds.length; i++ ) {
        	updateWithDisconnect(appWidgetIds[i]);
        }
	}

	public void updateWithDisconnect(int appWidgetId) {
		// setup a remote view
        RemoteViews remoteViews = new RemoteViews( context.getPackageName(), getLayoutId() );
		
        fillInAsDisconnected(remoteViews);
        
        // push the widget update to the app widget manager
        widgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	/**
	 * Each id gets its own RemoteViews, built from the LibraryInformation state at the time of
	 * that call.
	 */
	public void updateWidgetsWithIds(int[] appWidgetIds) {
        for ( int i = 0; i < appWidgetIds.length; i++ ) {
        	updateWidgetWithId(appWidgetIds[i]);
        }
	}
	
	/**
	 * Chooses one state from the shared LibraryInformation: no library gives disconnected, a
	 * library without a current database gives connecting, a database with no song gives no-songs,
	 * and anything else gives full song info.
	 */
	public void updateWidgetWithId(int appWidgetId) {
		// setup a remote view
        RemoteViews remoteViews = new RemoteViews( context.getPackageName(), getLayoutId() );
		
        // attempt to retrieve the library information
    	LibraryInformation libraryInfo = LibraryInformation.getInstance();
    	Library library = libraryInfo.getLibrary();
		
    	// check if the libraries are still there
        if ( library == null ) {
        	fillInAsDisconnected(remoteViews);
        }
        else {
		    // attempt to retrieve the information
        	PlayerSession session = libraryInfo.getPlayerSession().clone();
        	
        	// check if a library is connected
        	if ( libraryInfo.getCurrentDatabase() == null ) {
        		fillInConnectiong(remoteViews, library);
        	}
        	else {
	        	
	        	// no song playing
	        	if ( session.getSong() == null ) {
	        		// A null song title counts as nothing playing, even while a database is
	        		// connected.
	        		fillInNoSongsPlaying(remoteViews);
	        	}
	        	else {
	        		fillInSongInfo(remoteViews, session);
	        	}
        	}
        }
        
        // push the widget update to the app widget manager
        widgetManager.updateAppWidget(appWidgetId, remoteViews);
	}
	
	/**
	 * Subclass hooks: the layout id, the drawable resource ids, and the artwork as a Bitmap.
	 */
	protected abstract int getLayoutId();
	protected abstract int getNotPlayingDrawableId();
	protected abstract int getBackDrawableId();
	protected abstract int getVideoBackDrawableId();
	protected abstract int getNextDrawableId();
	protected abstract int getPlayDrawableId();
	protected abstract int getPauseDrawableId();
	
	/**
	 * Called only after the session reports its artwork as loaded.
	 */
	protected abstract Bitmap getCurrentItemArtwork(PlayerSession session);
}
