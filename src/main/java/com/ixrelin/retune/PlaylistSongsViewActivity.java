/*
 * A SongsViewActivity variant that only supplies the playlist songs layout through getLayoutId.
 * All other behaviour comes from the parent class.
 */
package com.ixrelin.retune;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.retune.notifications.NotificationType;

public class PlaylistSongsViewActivity extends SongsViewActivity implements INotificationListener<NotificationType>  {

	@SuppressWarnings("unused")
	private static final String TAG = PlaylistSongsViewActivity.class.getSimpleName();

    @Override
    protected int getLayoutId() {
    	return R.layout.playlist_songs_view;
    }
}
