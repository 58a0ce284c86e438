/*
 * Shows one speaker as a row with a checkbox for its active state, an icon chosen by device type,
 * its name and a volume bar. setSpeaker copies a Speaker's state into the inflated widgets. User
 * changes to the checkbox or the bar are reported to the registered listener together with this
 * view. The Speaker is also stored as the view's tag so callers can find it from the view.
 */
package com.ixrelin.retune.ui.components;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.data.Speaker;

public class SpeakerRenderer extends FrameLayout {

	private Speaker speaker = null;
	private CheckBox checkbox = null;
	private TextView label = null;
	private SeekBar speakerVol = null;
	private ImageView image = null;
	private IOnSpeakerRendererPropertyChangedListener listener = null;
	private Context context = null;
	private ImageView speakerImg = null;
	/**
	 * Mirrors the checkbox: it is set from the speaker in setSpeaker, and updated by user toggles
	 * only while a listener is registered.
	 */
	private boolean isSpeakerEnabled = false;

	public SpeakerRenderer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize(context);
	}

	public SpeakerRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize(context);
	}

	public SpeakerRenderer(Context context) {
		super(context);
		this.context = context;
		initialize(context);
	}

	/**
	 * FrameLayout does not pass its enabled state on to its children, so the checkbox and volume
	 * bar are switched explicitly.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		checkbox.setEnabled(enabled);
		speakerVol.setEnabled(enabled);
	}

	public Speaker getSpeaker() {
		return speaker;
	}

	/**
	 * Expects a non-null speaker. An inactive speaker hides its volume bar and volume icon. The
	 * themed drawable must be a BitmapDrawable, or the cast throws.
	 */
	public void setSpeaker(Speaker speaker) {
		this.speaker = speaker;

		isSpeakerEnabled = speaker.isActive();
		// CompoundButton.setChecked notifies its change listener when the state flips, so a
		// listener registered beforehand receives enabledChanged from this call.
		checkbox.setChecked(speaker.isActive());

		if (!speaker.isActive()) {
			speakerVol.setVisibility(View.GONE);
			speakerImg.setVisibility(View.GONE);
		}
		else {
			speakerVol.setVisibility(View.VISIBLE);
			speakerImg.setVisibility(View.VISIBLE);
		}

		if (speaker.isVideoDevice())
			image.setImageBitmap(((BitmapDrawable) RetuneApplication.getThemedDrawable(R.attr.display)).getBitmap());
		else
			image.setImageBitmap(((BitmapDrawable) RetuneApplication.getThemedDrawable(R.attr.speaker_box)).getBitmap());

		label.setText(speaker.getName());
		// This is not echoed to the listener, because onProgressChanged forwards only changes
		// marked fromUser.
		speakerVol.setProgress((speaker.getAbsoluteVolume()));
		setTag(speaker);
	}

	public boolean getIsSpeakerEnabled() {
		return this.isSpeakerEnabled;
	}

	public void setOnSpeakerRendererPropertyChangedListener(
			IOnSpeakerRendererPropertyChangedListener listener) {
		this.listener = listener;
	}

	public IOnSpeakerRendererPropertyChangedListener getOnSpeakerRendererPropertyChangedListener() {
		return listener;
	}

	/**
	 * Inflating with this as root attaches the layout as children, so the widgets are found by id
	 * here and exist before any setter runs.
	 */
	private void initialize(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View speakerView = inflater.inflate(R.layout.speaker_renderer, this);

		checkbox = (CheckBox) speakerView.findViewById(R.id.enableSpeaker);
		image = (ImageView) speakerView.findViewById(R.id.image);
		label = (TextView) speakerView.findViewById(R.id.lblSpeakerVol);
		speakerVol = (SeekBar) speakerView.findViewById(R.id.speakerVol);
		speakerImg = (ImageView) speakerView.findViewById(R.id.speakerImg);
		addListeners();
	}

	private void addListeners() {

		speakerVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && listener != null)
					listener.volumeChanged(progress, SpeakerRenderer.this);
			}
		});
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// With no listener, the toggle is ignored and isSpeakerEnabled keeps its old
				// value.
				if (listener != null) {
					isSpeakerEnabled = isChecked;
					listener.enabledChanged(isChecked, SpeakerRenderer.this);
				}
			}
		});
	}

	public static interface IOnSpeakerRendererPropertyChangedListener {
		public void volumeChanged(int newValue, SpeakerRenderer view);

		public void enabledChanged(boolean newValue, SpeakerRenderer view);
	}
}
