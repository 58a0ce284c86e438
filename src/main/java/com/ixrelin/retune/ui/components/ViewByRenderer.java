/*
 * Renders one row of a browse-by list with a label taken from a string resource, an icon matched
 * to that resource, and a divider that is hidden on the last row. setName drives both the label
 * and the icon, while setLast controls the divider. indexToSelect is only stored for callers.
 */
package com.ixrelin.retune.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrelin.retune.R;

public class ViewByRenderer extends FrameLayout {

	private TextView label = null;
	private ImageView image = null;
	private Context context = null;
	private boolean last = false;
	/**
	 * Holds a string resource id, not text, and stays zero until setName is called.
	 */
	private int name = 0;
	/**
	 * Stays -1 until a caller sets it; nothing in this class reads it.
	 */
	private int indexToSelect = -1;
	private View divider = null;

	public ViewByRenderer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize(context);
	}

	public ViewByRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize(context);
	}

	public ViewByRenderer(Context context) {
		super(context);
		this.context = context;
		initialize(context);
	}

	public int getName() {
		return name;
	}

	/**
	 * The string resource id both sets the label text and picks the icon. For example,
	 * R.string.albums shows albums_dark. An id not listed in the switch leaves resId at -1, so the
	 * row gets no matching icon.
	 */
	public void setName(int viewBy) {
		this.name = viewBy;
		label.setText(viewBy);

		int resId = -1;
		switch (viewBy) {
		case R.string.playlists:
			resId = R.drawable.note_dark;
			break;
		case R.string.artists:
			resId = R.drawable.user_dark;
			break;
		case R.string.albums:
			resId = R.drawable.albums_dark;
			break;
		case R.string.songs:
			resId = R.drawable.note2_dark;
			break;
		case R.string.genres:
			resId = R.drawable.guitar_dark;
			break;
		case R.string.composers:
			resId = R.drawable.group_dark;
			break;
		case R.string.genius_mixes:
			resId = R.drawable.target_dark;
			break;
		case R.string.radio:
			resId = R.drawable.microphone_dark;
			break;
		case R.string.movies:
			resId = R.drawable.movie_dark;
			break;
		case R.string.rentals:
			resId = R.drawable.clock_dark;
			break;
		case R.string.tv_shows:
			resId = R.drawable.tv_dark;
			break;
		case R.string.podcasts:
			resId = R.drawable.persondot_dark;
			break;
		case R.string.itunes_u:
			resId = R.drawable.gradhat_dark;
			break;
		case R.string.audiobooks:
			resId = R.drawable.book_dark;
			break;
		case R.string.itunes_radio:
			resId = R.drawable.radio_dark;
			break;
		}
		image.setImageResource(resId);
	}

	public boolean isLast() {
		return last;
	}

	/**
	 * The last row hides its divider and any other row shows it, so passing false makes a hidden
	 * divider visible again.
	 */
	public void setLast(boolean last) {
		this.last = last;
		if (last)
			divider.setVisibility(View.GONE);
		else
			divider.setVisibility(View.VISIBLE);
	}

	public int getIndexToSelect() {
		return indexToSelect;
	}

	public void setIndexToSelect(int indexToSelect) {
		this.indexToSelect = indexToSelect;
	}

	/**
	 * Inflates the row layout into this view and sets the pressable background. setName and
	 * setLast rely on the image, label and divider found here.
	 */
	private void initialize(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.simple_view_row, this);
		this.setBackgroundResource(R.drawable.holo_button_light);
		image = (ImageView) view.findViewById(R.id.icon);
		label = (TextView) view.findViewById(R.id.lblViewName);
		divider = view.findViewById(R.id.divider);
	}
}
