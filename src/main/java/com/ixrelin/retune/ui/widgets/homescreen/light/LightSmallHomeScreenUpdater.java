/*
 * Supplies the light small home-screen widget's look to SmallHomeScreenUpdater. Each override
 * returns one fixed layout or drawable resource id, and the artwork hook hands back the session's
 * medium album art. It overrides no star, volume or speaker hooks.
 */
package com.ixrelin.retune.ui.widgets.homescreen.light;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixrelin.retune.R;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.ui.widgets.homescreen.SmallHomeScreenUpdater;

public class LightSmallHomeScreenUpdater extends SmallHomeScreenUpdater {
    public LightSmallHomeScreenUpdater(Context context) {
        super(context);
    }

    @Override protected int getLayoutId() {
        return R.layout.light_small_widget_layout;
    }
    @Override protected int getNotPlayingDrawableId() {
        // Uses the plain light empty-albums background, while the large light updater uses the md
        // variant.
        return R.drawable.bg_empty_albums_light;
    }
    @Override protected int getBackDrawableId() {
        return R.drawable.back_button_light;
    }
    @Override protected int getVideoBackDrawableId() {
        return R.drawable.video_back_light;
    }
    @Override protected int getPlayDrawableId() {
        return R.drawable.play_button_light;
    }
    @Override protected int getNextDrawableId() {
        return R.drawable.next_button_light;
    }
    @Override protected int getPauseDrawableId() {
        return R.drawable.pause_light;
    }
    /**
     * The medium size matches DarkSmallHomeScreenUpdater, so both small widgets request the same
     * artwork.
     */
    @Override protected Bitmap getCurrentItemArtwork(PlayerSession s) {
        return s.getMediumAlbumArtwork();
    }
}
