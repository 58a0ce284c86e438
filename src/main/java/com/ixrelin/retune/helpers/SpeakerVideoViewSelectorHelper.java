package com.ixrelin.retune.helpers;

import android.content.Context;
import android.content.Intent;

import com.ixrelin.retune.SpeakersViewActivity;
import com.ixrelin.retune.VideoDeviceViewActivity;
import com.ixrelin.retune.data.LibraryInformation;

/**
 * SpeakerVideoViewSelectorHelper is a simple helper to display either a speaker or video view
 * based on whether the current player session is a video session.
 *
 */
public class SpeakerVideoViewSelectorHelper {

    /**
     * showSpeakerOrVideoActivity shows either the speaker or video view based upon
     * whether the current player session is a video session
     *
     * @param context Context to reference when going to a new view
     */
    public static void showSpeakerOrVideoActivity(Context context) {
        Intent speakerIntent;
        // Reads the player session of the LibraryInformation singleton. Video sessions open
        // VideoDeviceViewActivity and all others open SpeakersViewActivity.
        if (LibraryInformation.getInstance().getPlayerSession().isVideo()) {
            speakerIntent = new Intent(context, VideoDeviceViewActivity.class);
        } else {
            speakerIntent = new Intent(context, SpeakersViewActivity.class);
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting from a non-Activity context, and
        // it is not set here.
        context.startActivity(speakerIntent);
    }
}
