/*
 * Lists the library's video output devices, one VideoDeviceRenderer each, and lets the user pick
 * the current device and set the master volume. On a fresh start, binding the service starts a
 * chain: getVolume, then getSpeakers on GET_VOLUME_FINISHED, then a rebuild of the list from
 * LibraryInformation on GET_SPEAKERS_FINISHED; a recreated activity builds the list at once from
 * the data already held. Picking a device sends the chosen set with setSpeakers, and success
 * restarts the chain to refresh. The service's automatic volume updates are off while bound and
 * turned back on when unbound or destroyed.
 */
package com.ixrelin.retune;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Speaker;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.components.VideoDeviceRenderer;

import java.util.ArrayList;
import java.util.List;

public class VideoDeviceViewActivity extends LibraryCommServiceCommunicatorActivity implements INotificationListener<NotificationType> {
	private static final String TAG = VideoDeviceViewActivity.class.getSimpleName();
	
	/**
	 * Subscribe to the following notifications.
	 */
	private static final NotificationType[] s_interestedTypes = {
		NotificationType.THEME_UPDATED,
		NotificationType.DISCONNECT_FROM_LIBRARY, 
		NotificationType.REBUILD_CONNECTION,
		NotificationType.GET_VOLUME_FINISHED,
		NotificationType.GET_VOLUME_FAILED,
		NotificationType.SET_VOLUME_FINISHED,
		NotificationType.SET_VOLUME_FAILED,
		NotificationType.GET_SPEAKERS_FAILED,
		NotificationType.GET_SPEAKERS_FINISHED,
		NotificationType.SET_SPEAKERS_FINISHED,
		NotificationType.SET_SPEAKERS_FAILED,
		NotificationType.DISCONNECT_IN_BACKGROUND,
		NotificationType.SWITCH_DATABASES
	};
	
	/**
	 * True on a fresh start so serviceBound begins the fetch chain; false after recreation, when
	 * the list is drawn from data already in LibraryInformation.
	 */
	private boolean retrieveVolumesAndSpeakers = false;
	
	/**
	 * View switcher, so that we can hide the Loading... and show the view when
	 * we're complete.
	 */
	private ViewSwitcher viewSwitcher = null;
	
	/**
	 * Linear layout for the list of available speakers so that we can add and
	 * remove elements.
	 */
	private LinearLayout speakerList = null;
	
	/**
	 * The current master volume.
	 */
	private int masterVolume = 0;
	
	
	/**
	 * Speaker objects shown by the renderers, in the same order; changeEnabledSpeakers sends those
	 * flagged as the current video device.
	 */
	private List<Speaker> speakers = null;
	
	/**
	 * All of the video display renderers.
	 */
	private List<VideoDeviceRenderer> renderers = null;
	
	/**
	 * Boolean to refresh on successful bind in the future.
	 */
	private boolean updateViewOnBind = false;
	
	/**
	 * Computer speaker, used for volume data for the volume of displays.
	 */
	private Speaker compuerSpeaker = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.video_device_view);
        
		if(!checkIfServiceIsRunning())
			handleWhenServiceIsNotOn();
		else {
	    	viewSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher);
	    	// Child 0 stays shown until updateSpeakerView switches to child 1.
	    	viewSwitcher.setDisplayedChild(0);
	    	
	    	speakerList = (LinearLayout)findViewById(R.id.speakerList);
	    	speakerList.removeAllViews();
	    	
	    	setTitle(getResources().getString(R.string.video_devices));
	    	
	        // Only onSaveInstanceState writes this flag, so it is present only after recreation;
	        // the list is then drawn immediately and no volume request is made on bind.
	        if(savedInstanceState != null && savedInstanceState.getBoolean("restarting")) {
	        	retrieveVolumesAndSpeakers = false;
	        	updateSpeakerView();
	        }
	        else {
	    		retrieveVolumesAndSpeakers = true;
	        }
			
	    	NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
		}
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    	// Restores the service's automatic volume updates that serviceBound turned off.
    	service.setAutoVolumeUpdate(true);

    	NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }
    
    /**
     * Turns off automatic volume updates while this screen controls the volume, starts the fetch
     * chain on a fresh start, and redraws if a renderer change arrived while no service was bound.
     */
    protected void serviceBound() {
    	super.serviceBound();
    	
    	service.setAutoVolumeUpdate(false);
    	
    	if(retrieveVolumesAndSpeakers)
    		service.getVolume(true);
    	
    	if(updateViewOnBind) {
    		updateSpeakerView();
    		updateViewOnBind = false;
    	}
    }
    
    protected void serviceUnbound() {
    	super.serviceUnbound();
    	
    	service.setAutoVolumeUpdate(true);
    }
    
    public void onSaveInstanceState(Bundle outBundle) {
    	super.onSaveInstanceState(outBundle);
    	
    	outBundle.putBoolean("restarting", true);
    }
    
    protected int getMasterVolume() {
    	return masterVolume;
    }
    
    /**
     * Acts only when the computer speaker is the current video device: the amount becomes the
     * master volume and updateView pushes it to each renderer and to the service.
     */
    protected void adjustVolume(int amount) {
    	if(compuerSpeaker != null && compuerSpeaker.isCurrentVideoDevice()) {
    		masterVolume = amount;
       		compuerSpeaker.setAbsoluteVolume(masterVolume);
        	updateView();
    	}
    }
    
	/**
	 * Rebuilds the whole list: resets the master volume from LibraryInformation, drops the old
	 * renderers and views, and makes one renderer per video-device speaker. Each renderer holds a
	 * new Speaker built from the stored one, so flag changes made in this screen do not alter
	 * LibraryInformation's list.
	 */
	private void updateSpeakerView() {
		viewSwitcher.setDisplayedChild(1);
		
		masterVolume = LibraryInformation.getInstance().getVolume();
		speakers = new ArrayList<Speaker>();
		renderers = new ArrayList<VideoDeviceRenderer>();
		speakerList.removeAllViews();
		
		for(Speaker speaker : LibraryInformation.getInstance().getSpeakers()) {
			Speaker speakerCopy = new Speaker(speaker);
			
			// Checked on every speaker, video device or not, so the last computer speaker in the
			// list is kept.
			if(speakerCopy.isComputer())
				compuerSpeaker = speakerCopy;
			
			
			if(speaker.isVideoDevice()) {
				// Each shown device starts at the master volume, e.g. a master of 40 gives every
				// renderer 40.
				speakerCopy.setRelativeVolume(100);
				speakerCopy.setAbsoluteVolume(masterVolume);
				
				speakers.add(speakerCopy);
				VideoDeviceRenderer renderer = new VideoDeviceRenderer(VideoDeviceViewActivity.this);
				speakerList.addView(renderer);
				renderers.add(renderer);
				renderer.setSpeaker(speakerCopy);

				addVideoDeviceRendererListeners(renderer);
			}
		}
	}
	
	private void addVideoDeviceRendererListeners(VideoDeviceRenderer renderer) {
		
		renderer.setOnVideoDeviceRendererPropertyChangedListener(new VideoDeviceRenderer.IOnVideoDeviceRendererPropertyChangedListener() {
			
			@Override
			public void volumeChanged(int newVolume, VideoDeviceRenderer renderer) {
				// With no bound service the change is not sent; on the next bind the list is
				// redrawn from LibraryInformation instead.
				if(VideoDeviceViewActivity.this.service != null) {
					Speaker changingSpeaker = renderer.getSpeaker();
					
					updateSpeakerVolume(newVolume, changingSpeaker);
				}
				else {
					updateViewOnBind = true;
				}
			}
				
			@Override
			public void enabledChanged(boolean enabled, VideoDeviceRenderer renderer) {
				if(VideoDeviceViewActivity.this.service != null) {
					// Renderers are disabled until updateSpeakerView replaces them after the set
					// succeeds or fails, blocking further input while the request is pending.
					setAllowChanges(false);
					
					Log.i(TAG, "Speaker enabled changed");
					// All flags are cleared before the chosen one is set, so exactly one speaker
					// is flagged as the current video device.
					for (VideoDeviceRenderer speakerItem : renderers) {
						Speaker speaker = speakerItem.getSpeaker();

						speaker.setIsCurrentVideoDevice(false);
					}

					Speaker speaker = renderer.getSpeaker();
					speaker.setIsCurrentVideoDevice(true);
					
					changeEnabledSpeakers();
				}
				else {
					updateViewOnBind = true;
				}
			}
		});
	}
	
	private void setAllowChanges(boolean allowChanges) {
		for (VideoDeviceRenderer renderer : renderers) {
			renderer.setEnabled(allowChanges);
		}
	}
	
	/**
	 * Gathers the flagged speakers, one after enabledChanged, and sends them; the result arrives
	 * as SET_SPEAKERS_FINISHED or SET_SPEAKERS_FAILED.
	 */
	private void changeEnabledSpeakers() {
		List<Speaker> enabledSpeakers = new ArrayList<Speaker>();
		
		for (Speaker speaker : speakers) {
			if (speaker.isCurrentVideoDevice()) {
				enabledSpeakers.add(speaker);
			}
		}

		setAllowChanges(false);
		service.setSpeakers(enabledSpeakers);
	}

	/**
	 * Recomputes each renderer's speaker from the master volume and redraws it, then sends the
	 * master volume with true as the second argument, while updateSpeakerVolume passes false.
	 */
	private void updateView() {
		for(VideoDeviceRenderer renderer : renderers) {
			Speaker speaker = renderer.getSpeaker();
			speaker.updateAbsoluteVolume(masterVolume);
			renderer.setSpeaker(speaker);
		}
    	
    	service.setVolume(masterVolume, true);
	}
	
	public void handleNotification(Notification<NotificationType> notification) {
		switch(notification.getType()) {
			case THEME_UPDATED:
				recreate();
				break;

			case SWITCH_DATABASES:
			case DISCONNECT_IN_BACKGROUND:
			case DISCONNECT_FROM_LIBRARY: {
				finish();
				} break;
			
			case REBUILD_CONNECTION: {
				finish();
				} break;
			
			case GET_VOLUME_FINISHED: {
				// Second step of the chain: with the volume known, the speaker list is requested
				// next.
				service.getSpeakers();
				} break;
				
			case GET_SPEAKERS_FINISHED: {
				updateSpeakerView();
				} break;
			
			case SET_SPEAKERS_FINISHED: {
				// A successful set restarts the chain from getVolume so the list reflects the
				// library's new state.
				service.getVolume(true);
				} break;
				
			case GET_VOLUME_FAILED: {
				handleNetworkError(R.string.communication_error, R.string.failed_to_get_master_volume, notification.getBody());
				} break;
			
			case SET_VOLUME_FAILED: {
				handleNetworkError(R.string.communication_error, R.string.failed_to_set_master_volume, notification.getBody());
				} break;
				
			case GET_SPEAKERS_FAILED: {
				handleNetworkError(R.string.communication_error, R.string.failed_to_get_speakers, notification.getBody());
				} break;
				
			case SET_SPEAKERS_FAILED: {
					// Time to handle not having a password for the database when setting speakers
					// This occurs when trying to enable speakers
					ErrorCodeBody body = (ErrorCodeBody) notification.getBody();
					
					// Code 902 selects the password message, any other code the generic one;
					// either way the list is then rebuilt from LibraryInformation, undoing the
					// local choice and replacing the disabled renderers.
					if(body.getErrorCode() == 902) {
						handleNetworkError(R.string.unable_to_set_speakers, R.string.unable_to_set_speakers_needs_password, notification.getBody());
					}
					else {
						handleNetworkError(R.string.communication_error, R.string.unable_to_set_speakers, notification.getBody());
					}
										
					updateSpeakerView();
				} break;
		}
	}
	
	/**
	 * Stores the new master volume here and in LibraryInformation, so a later rebuild shows it,
	 * then sends it to the service without redrawing the renderers.
	 */
	protected void updateSpeakerVolume(int newVolume, Speaker changingSpeaker) {
		
		masterVolume = newVolume;
		LibraryInformation.getInstance().setVolume(masterVolume);
		service.setVolume(masterVolume, false);
	}

}
