/*
 * Extends the base widget updater with five rating stars, volume up and down, and a speaker
 * selector for large layouts. Each state override calls super first and then paints the extra
 * views, so the large-only parts go on top of the base state. In the song-info state, the rating
 * and volume buttons send actions to LibraryCommunicatorService. The speaker button opens a device
 * or speaker activity depending on whether the session is a video. setEnabled is widened to cover
 * the extra buttons, and the text line combines artist and album.
 */
package com.ixrelin.retune.ui.widgets.homescreen;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ixrelin.retune.R;
import com.ixrelin.retune.SpeakersViewActivity;
import com.ixrelin.retune.VideoDeviceViewActivity;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.helpers.TextHelper;
import com.ixrelin.retune.services.LibraryCommunicatorService;

public abstract class LargeHomeScreenUpdater extends BaseHomescreenWidgetUpdater {
	public LargeHomeScreenUpdater(Context context) {
		super(context);
	}

	@Override
	protected void fillInAsDisconnected(RemoteViews remoteViews) {
		super.fillInAsDisconnected(remoteViews);
		
		// The disconnected, connecting and no-song states all show five empty stars.
		remoteViews.setImageViewResource(R.id.btn_rating_1, getStarEmptyDrawableId());
		remoteViews.setImageViewResource(R.id.btn_rating_2, getStarEmptyDrawableId());
		remoteViews.setImageViewResource(R.id.btn_rating_3, getStarEmptyDrawableId());
		remoteViews.setImageViewResource(R.id.btn_rating_4, getStarEmptyDrawableId());
		remoteViews.setImageViewResource(R.id.btn_rating_5, getStarEmptyDrawableId());
	}

	@Override
	protected void fillInNoSongsPlaying(RemoteViews remoteViews) {
		super.fillInNoSongsPlaying(remoteViews);
		
		remoteViews.setImageViewResource(R.id.btn_rating_1, getStarEmptyDrawableId());
		remoteViews.setImageViewResource(R.id.btn_rating_2, getStarEmptyDrawableId());
		remoteViews.setImageViewResource(R.id.btn_rating_3, getStarEmptyDrawableId());
		remoteViews.setImageViewResource(R.id.btn_rating_4, getStarEmptyDrawableId());
		remoteViews.setImageViewResource(R.id.btn_rating_5, getStarEmptyDrawableId());
	}

	@Override
	protected void fillInConnectiong(RemoteViews remoteViews, Library library) {
		super.fillInConnectiong(remoteViews, library);
		
		remoteViews.setImageViewResource(R.id.btn_rating_1, getStarEmptyDrawableId());
		remoteViews.setImageViewResource(R.id.btn_rating_2, getStarEmptyDrawableId());
		remoteViews.setImageViewResource(R.id.btn_rating_3, getStarEmptyDrawableId());
		remoteViews.setImageViewResource(R.id.btn_rating_4, getStarEmptyDrawableId());
		remoteViews.setImageViewResource(R.id.btn_rating_5, getStarEmptyDrawableId());
	}

	@Override
	protected void fillInSongInfo(RemoteViews remoteViews, PlayerSession session) {
		// super runs first and ends by calling setEnabled(true), which through the override also
		// enables the volume buttons. The volume limits below then disable them, which works only
		// because they run afterwards.
		super.fillInSongInfo(remoteViews, session);
		
		// setup rating button 1 to rateCurrent 20
		Intent rating1 = new Intent(context, LibraryCommunicatorService.class);
		rating1.putExtra("fromWidget", true);
		rating1.putExtra("rateSongValue", 20);
		rating1.setAction("rateSong20");
		// The five rating values run from 20 to 100 in steps of 20, each with its own action. That
		// keeps the PendingIntents separate even though they share request code 0.
		PendingIntent ratingPendingIntent = PendingIntent.getService(context, 0, rating1, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_rating_1, ratingPendingIntent);
		
		// setup rating button 2 to rateCurrent 40
		Intent rating2 = new Intent(context, LibraryCommunicatorService.class);
		rating2.putExtra("fromWidget", true);
		rating2.putExtra("rateSongValue", 40);
		rating2.setAction("rateSong40");
		ratingPendingIntent = PendingIntent.getService(context, 0, rating2, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_rating_2, ratingPendingIntent);
		
		// setup rating button 3 to rateCurrent 60
		Intent rating3 = new Intent(context, LibraryCommunicatorService.class);
		rating3.putExtra("fromWidget", true);
		rating3.putExtra("rateSongValue", 60);
		rating3.setAction("rateSong60");
		ratingPendingIntent = PendingIntent.getService(context, 0, rating3, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_rating_3, ratingPendingIntent);
		
		// setup rating button 4 to rateCurrent 80
		Intent rating4 = new Intent(context, LibraryCommunicatorService.class);
		rating4.putExtra("fromWidget", true);
		rating4.putExtra("rateSongValue", 80);
		rating4.setAction("rateSong80");
		ratingPendingIntent = PendingIntent.getService(context, 0, rating4, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_rating_4, ratingPendingIntent);
		
		// setup rating button 5 to rateCurrent 100
		Intent rating5 = new Intent(context, LibraryCommunicatorService.class);
		rating5.putExtra("fromWidget", true);
		rating5.putExtra("rateSongValue", 100);
		rating5.setAction("rateSong100");
		ratingPendingIntent = PendingIntent.getService(context, 0, rating5, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_rating_5, ratingPendingIntent);

		// set the rating buttons
		if ( session.getRating() < 20 ) {
			remoteViews.setImageViewResource(R.id.btn_rating_1, getStarEmptyDrawableId());
		}
		else {
			remoteViews.setImageViewResource(R.id.btn_rating_1, getStarFilledDrawableId());
		}
		if ( session.getRating() < 40 ) {
			remoteViews.setImageViewResource(R.id.btn_rating_2, getStarEmptyDrawableId());
		}
		else {
			remoteViews.setImageViewResource(R.id.btn_rating_2, getStarFilledDrawableId());
		}
		if ( session.getRating() < 60 ) {
			remoteViews.setImageViewResource(R.id.btn_rating_3, getStarEmptyDrawableId());
		}
		else {
			remoteViews.setImageViewResource(R.id.btn_rating_3, getStarFilledDrawableId());
		}
		if ( session.getRating() < 80 ) {
			remoteViews.setImageViewResource(R.id.btn_rating_4, getStarEmptyDrawableId());
		}
		else {
			remoteViews.setImageViewResource(R.id.btn_rating_4, getStarFilledDrawableId());
		}
		if ( session.getRating() < 100 ) {
			remoteViews.setImageViewResource(R.id.btn_rating_5, getStarEmptyDrawableId());
		}
		else {
			remoteViews.setImageViewResource(R.id.btn_rating_5, getStarFilledDrawableId());
		}
		
		
		
		// setup the volume up event
		remoteViews.setImageViewResource(R.id.btn_volume_up, getVolumeUpDrawableId());
		Intent volumeUp = new Intent(context, LibraryCommunicatorService.class);
		volumeUp.putExtra("fromWidget", true);
		volumeUp.setAction("volumeUp");
		PendingIntent volumeUpPendingIntent = PendingIntent.getService(context, 0, volumeUp, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_volume_up, volumeUpPendingIntent);
		// At a volume of 100 or more the up button is disabled, though its click intent stays
		// attached.
		if ( LibraryInformation.getInstance().getVolume() >= 100 ) {
			remoteViews.setBoolean(R.id.btn_volume_up, "setEnabled", false);
		}
		
		// setup the volume down event
		remoteViews.setImageViewResource(R.id.btn_volume_down, getVolumeDownDrawableId());
		// At a volume of 0 or less the down button is disabled, overriding the enable done inside
		// super.
		if ( LibraryInformation.getInstance().getVolume() <= 0 ) {
			remoteViews.setBoolean(R.id.btn_volume_down, "setEnabled", false);
		}
		Intent volumeDown = new Intent(context, LibraryCommunicatorService.class);
		volumeDown.putExtra("fromWidget", true);
		volumeDown.setAction("volumeDown");
		PendingIntent volumeDownPendingIntent = PendingIntent.getService(context, 0, volumeDown, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_volume_down, volumeDownPendingIntent);

		// setup the speakers event
		remoteViews.setImageViewResource(R.id.btn_speaker, getSpeakerDrawableId());
		
		// check if the player is in video mode (then open video device selector)
		Intent speakers;
		// Video sessions open the video device picker; every other session opens the speaker
		// picker.
		if (session.isVideo()) {
			speakers = new Intent(context, VideoDeviceViewActivity.class);
		}
		else {
			// open speaker selector
			speakers = new Intent(context, SpeakersViewActivity.class);
		}
		// Reuses an existing picker instance instead of stacking a duplicate.
		speakers.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent pendingSpeakers = PendingIntent.getActivity(context, 0, speakers, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_speaker, pendingSpeakers);
	}

	@Override
	protected void setEnabled(RemoteViews remoteViews, boolean enabled) {
		// super handles the shared buttons and the radio rules. The rating, volume and speaker
		// buttons then follow the flag unchanged, with no radio or volume-limit checks here.
		super.setEnabled(remoteViews, enabled);
		
		// enable the rating buttons
		remoteViews.setBoolean(R.id.btn_rating_1, "setEnabled", enabled);
		remoteViews.setBoolean(R.id.btn_rating_2, "setEnabled", enabled);
		remoteViews.setBoolean(R.id.btn_rating_3, "setEnabled", enabled);
		remoteViews.setBoolean(R.id.btn_rating_4, "setEnabled", enabled);
		remoteViews.setBoolean(R.id.btn_rating_5, "setEnabled", enabled);
		
		// enable the volume up down controls
		remoteViews.setBoolean(R.id.btn_volume_up, "setEnabled", enabled);
		remoteViews.setBoolean(R.id.btn_volume_down, "setEnabled", enabled);

		// enable the speakers
		remoteViews.setBoolean(R.id.btn_speaker, "setEnabled", enabled);
	}
	
	@Override
	protected void fillInSongText(RemoteViews remoteViews, PlayerSession session) {
		remoteViews.setTextViewText(R.id.title, session.getSong());
		// TextHelper combines the artist and album into the single second text line.
		String meta = TextHelper.getSongInfoText(session.getArtist(), session.getAlbum());
		remoteViews.setTextViewText(R.id.text, meta);
	}
	
	/**
	 * Drawable ids for the buttons that only the large layout has.
	 */
	protected abstract int getStarEmptyDrawableId();
	protected abstract int getStarFilledDrawableId();
	protected abstract int getVolumeUpDrawableId();
	protected abstract int getVolumeDownDrawableId();
	protected abstract int getSpeakerDrawableId();
}
