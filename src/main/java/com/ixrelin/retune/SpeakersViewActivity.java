/*
 * Shows the library's speakers, with a master volume bar and one SpeakerRenderer per speaker, and
 * sends volume and speaker-selection changes through the bound service. Data loads as a chain of
 * service calls driven by notifications. serviceBound requests the volume, GET_VOLUME_FINISHED
 * requests the speakers, and GET_SPEAKERS_FINISHED builds the view from LibraryInformation;
 * SET_SPEAKERS_FINISHED restarts the chain. While bound, the service's automatic volume updates
 * are switched off, and unbinding or destruction turns them back on. The master volume is kept
 * equal to the loudest speaker, and the other speakers' relative volumes are recomputed against
 * it.
 */
package com.ixrelin.retune;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.Speaker;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.components.SpeakerRenderer;

import java.util.ArrayList;
import java.util.List;

public class SpeakersViewActivity extends LibraryCommServiceCommunicatorActivity implements
        INotificationListener<NotificationType> {

    private static final String TAG = SpeakersViewActivity.class.getSimpleName();

    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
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
     * True when the volume and speaker chain must be started on bind; false after a restart, where
     * cached LibraryInformation is shown instead.
     */
    private boolean retrieveVolumesAndSpeakers = false;

    /**
     * Child 0 is shown until the speaker list is built; updateSpeakerView switches to child 1.
     */
    private ViewSwitcher viewSwitcher = null;

    private LinearLayout speakerList = null;
    private SeekBar masterVol = null;

    /**
     * Last master volume applied; volumeChanged compares a new speaker volume against it to decide
     * whether the maximum must be recalculated.
     */
    private int masterVolume = 0;
    /**
     * New Speaker objects built from LibraryInformation's speakers, one per renderer and in the
     * same order; edits act on these, not on the shared instances.
     */
    private List<Speaker> speakers = null;
    private List<SpeakerRenderer> renderers = null;

    /**
     * Set when a renderer change arrives with no bound service; the next serviceBound then
     * rebuilds the view from LibraryInformation, dropping that change.
     */
    private boolean updateOnBind = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the view
        setContentView(R.layout.speaker_view);

        viewSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher);
        viewSwitcher.setDisplayedChild(0);

        speakerList = (LinearLayout) findViewById(R.id.speakerList);
        speakerList.removeAllViews();

        masterVol = (SeekBar) findViewById(R.id.volumeSeekBar);
        masterVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags adjust the volume; the setProgress calls made in code report
                // fromUser as false and so do not loop back into adjustVolume.
                if (fromUser)
                    adjustVolume(progress);
            }
        });
        setTitle(getResources().getString(R.string.speakers));

        // After a configuration change, the saved "restarting" flag skips the network fetch and
        // rebuilds the list at once from LibraryInformation.
        if (savedInstanceState != null &&
                savedInstanceState.getBoolean("restarting")) {
            retrieveVolumesAndSpeakers = false;
            updateSpeakerView();
        } else {
            retrieveVolumesAndSpeakers = true;
        }

        NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (service != null)
            service.setAutoVolumeUpdate(true);
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }

    @Override
    protected void serviceBound() {
        super.serviceBound();
        // Automatic volume updates stay off while this screen is bound; serviceUnbound and
        // onDestroy switch them back on.
        service.setAutoVolumeUpdate(false);
        // Starts the load chain; the resulting GET_VOLUME_FINISHED notification leads to
        // getSpeakers.
        if (retrieveVolumesAndSpeakers)
            service.getVolume(true);

        if (updateOnBind) {
            updateSpeakerView();
            updateOnBind = false;
        }
    }

    @Override
    protected void serviceUnbound() {
        super.serviceUnbound();
        service.setAutoVolumeUpdate(true);
    }

    /////////////////////////////////////////////////////
    // Controls

    @Override
    protected int getMasterVolume() {
        return masterVol.getProgress();
    }

    @Override
    protected void adjustVolume(int amount) {
        // Called from the seek bar with the dragged progress; updateView then rescales every
        // speaker and sends the new master to the service.
        masterVolume = amount;
        masterVol.setProgress(masterVolume);
        updateView();
    }

    ////////////////////////////////////////////////////////
    // UI events
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // Read back in onCreate to tell a restart from a fresh launch.
        outBundle.putBoolean("restarting", true);
    }

    ////////////////////////////////////////////////////////
    // Helpers

    private void updateSpeakerView() {

        // The list child is shown even when the service turns out not to be running.
        viewSwitcher.setDisplayedChild(1);

        if (!checkIfServiceIsRunning())
            handleWhenServiceIsNotOn();
        else {
            masterVolume = LibraryInformation.getInstance().getVolume();
            masterVol.setProgress(masterVolume);

            masterVol.setEnabled(true);

            // The lists and views are rebuilt from scratch on each call, replacing all renderers,
            // including any that setAllowChanges disabled; the master bar is re-enabled above.
            speakers = new ArrayList<Speaker>();
            renderers = new ArrayList<SpeakerRenderer>();
            speakerList.removeAllViews();
            for (Speaker speaker : LibraryInformation.getInstance().getSpeakers()) {
                Speaker speakerCopy = new Speaker(speaker);
                speakers.add(speakerCopy);

                SpeakerRenderer renderer = new SpeakerRenderer(this);
                speakerList.addView(renderer);
                renderers.add(renderer);
                renderer.setSpeaker(speakerCopy);

                addSpeakerRendererListeners(renderer);
            }
        }
    }

    private void addSpeakerRendererListeners(SpeakerRenderer renderer) {
        renderer.setOnSpeakerRendererPropertyChangedListener(new SpeakerRenderer.IOnSpeakerRendererPropertyChangedListener() {

            @Override
            public void volumeChanged(int newVolume, SpeakerRenderer renderer) {

                if (service != null) {
                    Speaker changingSpeaker = renderer.getSpeaker();
                    // The master volume is the highest speaker volume, and starting from newVolume
                    // the loop can only raise it. Take master 80 with speakers A=80 and B=50.
                    // Moving A to 60 gives master 60 with A as master speaker. Moving A to 40
                    // gives 50 with B as master speaker. Moving B to 90 skips the loop and makes B
                    // the master at 90.
                    int currentMasterVolume = newVolume;
                    Speaker masterSpeaker = changingSpeaker;

                    // Only a drop below the current master can lower the maximum, so only then are
                    // all speakers rescanned; the changing speaker is counted at newVolume.
                    if (newVolume < masterVolume) {
                        // Volume going down, need to re-calculate master volume
                        for (Speaker speaker : speakers) {
                            int currentVolume = speaker.getAbsoluteVolume();

                            if (speaker == changingSpeaker)
                                currentVolume = newVolume;

                            if (currentMasterVolume < currentVolume) {
                                currentMasterVolume = currentVolume;
                                masterSpeaker = speaker;
                            }
                        }
                    }

                    masterVolume = currentMasterVolume;

                    LibraryInformation.getInstance().setVolume(masterVolume);
                    masterVol.setProgress(masterVolume);

                    // The changed speaker keeps its new absolute volume, while all others have
                    // their relative volume recomputed against the new master.
                    for (Speaker speaker : speakers) {
                        if (speaker != changingSpeaker) {
                            speaker.updateRelativeVolume(masterVolume);
                        }
                    }

                    // The service receives the changed speaker, the speaker that now sets the
                    // master, and the new volume.
                    service.setSpeakerVolume(changingSpeaker, masterSpeaker, newVolume);
                } else {
                    updateOnBind = true;
                }
            }

            @Override
            public void enabledChanged(boolean enabled, SpeakerRenderer renderer) {

                if (service != null) {
                    // Controls are disabled while the speaker change is handled.
                    setAllowChanges(false);

                    boolean speakerEnabled = false;

                    Log.i(TAG, "Speaker enabled changed");

                    // Checks whether at least one renderer is still switched on after this toggle.
                    for (SpeakerRenderer speakerItem : renderers) {
                        if (speakerItem.getIsSpeakerEnabled()) {
                            speakerEnabled = true;
                            break;
                        }
                    }

                    Speaker speaker = renderer.getSpeaker();

                    // The change is applied and sent only if some speaker stays on. Turning off
                    // the last one is refused, and the renderer is reset from its speaker's
                    // unchanged state.
                    if (speakerEnabled) {
                        speaker.setIsActive(enabled);
                        Log.i(TAG, "Updating Speakers!");
                        changeEnabledSpeakers();
                    } else {
                        // Reset the renderer to the speaker's current state
                        renderer.setSpeaker(speaker);
                    }
                } else {
                    updateOnBind = true;
                }
            }
        });
    }

    private void setAllowChanges(boolean allowChanges) {
        masterVol.setEnabled(allowChanges);
        for (SpeakerRenderer renderer : renderers)
            renderer.setEnabled(allowChanges);
    }

    private void changeEnabledSpeakers() {
        // Collects the active speakers and sends them as the new selection. Controls stay disabled
        // until SET_SPEAKERS_FINISHED leads through getVolume and getSpeakers to
        // updateSpeakerView, or until SET_SPEAKERS_FAILED calls it directly; either way new
        // renderers are built.
        List<Speaker> enabledSpeakers = new ArrayList<Speaker>();
        for (Speaker speaker : speakers) {
            if (speaker.isActive()) {
                enabledSpeakers.add(speaker);
            }
        }

        setAllowChanges(false);

        service.setSpeakers(enabledSpeakers);
    }

    private void updateView() {
        // Each speaker's absolute volume is recomputed from the new master and its renderer
        // refreshed, and only then is the master sent to the service.
        for (SpeakerRenderer renderer : renderers) {
            Speaker speaker = renderer.getSpeaker();
            speaker.updateAbsoluteVolume(masterVolume);

            renderer.setSpeaker(speaker);
        }

        service.setVolume(masterVolume, true);
    }

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        // Database switches, background disconnects, library disconnects and connection rebuilds
        // all close the screen; the first two fall through to the library-disconnect finish.
        switch (notification.getType()) {
            case THEME_UPDATED:
                recreate();
                break;

            case SWITCH_DATABASES:

            case DISCONNECT_IN_BACKGROUND:

            case DISCONNECT_FROM_LIBRARY:
                finish();
                break;
            case REBUILD_CONNECTION:
                finish();
                break;

            // Each finished step requests the next one: volume, then speakers, then the view
            // rebuild.
            case GET_VOLUME_FINISHED:
                service.getSpeakers();
                break;

            case GET_SPEAKERS_FINISHED:
                updateSpeakerView();
                break;

            case SET_SPEAKERS_FINISHED:
                service.getVolume(true);
                break;

            case GET_VOLUME_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_master_volume, notification.getBody());
                break;

            case SET_VOLUME_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_set_master_volume, notification.getBody());
                break;

            case GET_SPEAKERS_FAILED:
                handleNetworkError(R.string.communication_error, R.string.failed_to_get_speakers, notification.getBody());
                break;

            case SET_SPEAKERS_FAILED:

                // An error code of 902 selects the password-specific message, and any other code
                // gets the generic one. In both cases the view is then rebuilt from
                // LibraryInformation, replacing the disabled renderers and discarding edits made
                // to the local speaker objects.
                if (((ErrorCodeBody) notification.getBody()).getErrorCode() == 902)
                    handleNetworkError(R.string.unable_to_set_speakers, R.string.unable_to_set_speakers_needs_password, notification.getBody());
                else
                    handleNetworkError(R.string.communication_error, R.string.unable_to_set_speakers, notification.getBody());

                updateSpeakerView();
                break;
        }
    }
}
