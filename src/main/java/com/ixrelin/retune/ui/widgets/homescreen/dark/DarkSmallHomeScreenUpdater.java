/*
 * Supplies the dark small home-screen widget's look to SmallHomeScreenUpdater. Each override
 * returns one fixed layout or drawable resource id, and the artwork hook hands back the session's
 * medium album art. It overrides no star, volume or speaker hooks.
 */
package com.ixrelin.retune.ui.widgets.homescreen.dark;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixrelin.retune.R;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.ui.widgets.homescreen.SmallHomeScreenUpdater;

public class DarkSmallHomeScreenUpdater extends SmallHomeScreenUpdater {
    public DarkSmallHomeScreenUpdater(Context context) {
        super(context);
    }

    @Override protected int getLayoutId() {
        return R.layout.dark_small_widget_layout;
    }
    /**
     * Uses the plain dark empty-albums background, while the large dark updater uses the md
     * variant.
     */
    @Override protected int getNotPlayingDrawableId() {
        return R.drawable.bg_empty_albums_dark;
    }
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
     * The small updaters ask for the medium size, and the large ones ask for the large size.
     */
    @Override protected Bitmap getCurrentItemArtwork(PlayerSession s) {
        return s.getMediumAlbumArtwork();
    }
}
