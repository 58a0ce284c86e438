/*
 * Supplies the light large home-screen widget's look to LargeHomeScreenUpdater. Each override
 * returns one fixed layout or drawable resource id, and the artwork hook hands back the session's
 * large album art. The class keeps no state beyond what its constructor passes to the base class.
 * Beyond the shared hooks, it also overrides the star, volume and speaker hooks that the small
 * updaters leave alone.
 */
package com.ixrelin.retune.ui.widgets.homescreen.light;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixrelin.retune.R;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.ui.widgets.homescreen.LargeHomeScreenUpdater;

public class LightLargeHomeScreenUpdater extends LargeHomeScreenUpdater {
    public LightLargeHomeScreenUpdater(Context context) {
        super(context);
    }

    @Override protected int getLayoutId() {
        return R.layout.light_large_widget_layout;
    }
    @Override protected int getNotPlayingDrawableId() {
        return R.drawable.bg_empty_albums_md_light;
    }
    /**
     * These control ids are the widget_light drawables, not the plain light ones that
     * LightSmallHomeScreenUpdater returns, so editing one set leaves the other as it is.
     */
    @Override protected int getBackDrawableId() {
        return R.drawable.back_button_widget_light;
    }
    @Override protected int getVideoBackDrawableId() {
        return R.drawable.video_back_widget_light;
    }
    @Override protected int getPlayDrawableId() {
        return R.drawable.play_button_widget_light;
    }
    @Override protected int getNextDrawableId() {
        return R.drawable.next_button_widget_light;
    }
    @Override protected int getPauseDrawableId() {
        return R.drawable.pause_button_widget_light;
    }
    @Override protected Bitmap getCurrentItemArtwork(PlayerSession s) {
        return s.getLargeAlbumArtwork();
    }
    @Override protected int getStarEmptyDrawableId() {
        return R.drawable.star_empty_button_widget_light;
    }
    @Override protected int getStarFilledDrawableId() {
        return R.drawable.star_filled_button_widget_light;
    }

    /**
     * The volume up, volume down and speaker ids follow the dark large updater's, with light in
     * place of dark.
     */
    @Override protected int getVolumeUpDrawableId() {
        return R.drawable.volume_up_button_widget_light;
    }

    @Override protected int getVolumeDownDrawableId() {
        return R.drawable.volume_down_button_widget_light;
    }

    @Override protected int getSpeakerDrawableId() {
        return R.drawable.bg_controls_volume_button_widget_light;
    }
}
