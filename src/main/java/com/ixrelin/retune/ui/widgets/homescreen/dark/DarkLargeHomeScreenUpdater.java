/*
 * Supplies the dark large home-screen widget's look to LargeHomeScreenUpdater. Each override
 * returns one fixed layout or drawable resource id, and the artwork hook hands back the session's
 * large album art. The class keeps no state beyond what its constructor passes to the base class.
 * Unlike the small updaters, it also overrides the star, volume and speaker hooks.
 */
package com.ixrelin.retune.ui.widgets.homescreen.dark;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixrelin.retune.R;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.ui.widgets.homescreen.LargeHomeScreenUpdater;

public class DarkLargeHomeScreenUpdater extends LargeHomeScreenUpdater {
    public DarkLargeHomeScreenUpdater(Context context) {
        super(context);
    }

    @Override protected int getLayoutId() {
        return R.layout.dark_large_widget_layout;
    }
    @Override protected int getNotPlayingDrawableId() {
        return R.drawable.bg_empty_albums_md_dark;
    }
    /**
     * The back, video-back, play, next and pause ids match the dark drawables that
     * DarkSmallHomeScreenUpdater returns, so the two dark sizes share these controls.
     */
    @Override protected int getBackDrawableId() {
        return R.drawable.back_button_dark;
    }
    @Override protected int getVideoBackDrawableId() {
        return R.drawable.video_back_dark;
    }
    @Override protected int getPlayDrawableId() {
        return R.drawable.play_button_dark;
    }
    @Override protected int getNextDrawableId() {
        return R.drawable.next_button_dark;
    }
    @Override protected int getPauseDrawableId() {
        return R.drawable.pause_dark;
    }
    /**
     * The session's bitmap is returned with no fallback here; the not-playing image comes from its
     * own hook instead.
     */
    @Override protected Bitmap getCurrentItemArtwork(PlayerSession s) {
        return s.getLargeAlbumArtwork();
    }
    @Override protected int getStarEmptyDrawableId() {
        return R.drawable.star_empty_button_dark;
    }
    @Override protected int getStarFilledDrawableId() {
        return R.drawable.star_filled_button_dark;
    }

    @Override protected int getVolumeUpDrawableId() {
        return R.drawable.volume_up_button_widget_dark;
    }

    @Override protected int getVolumeDownDrawableId() {
        return R.drawable.volume_down_button_widget_dark;
    }

    @Override protected int getSpeakerDrawableId() {
        return R.drawable.bg_controls_volume_button_widget_dark;
    }
}
