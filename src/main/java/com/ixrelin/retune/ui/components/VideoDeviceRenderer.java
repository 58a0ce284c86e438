package com.ixrelin.retune.ui.components;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.data.Speaker;

/**
 * View used to control audio/video options for a device.
 */
public class VideoDeviceRenderer extends FrameLayout {

	private Speaker speaker = null;
	private RadioButton radioButton = null;
	private TextView label = null;
	private SeekBar speakerVol = null;
	private ImageView image = null;
	private IOnVideoDeviceRendererPropertyChangedListener listener = null;
	private Context context = null;
	private ImageView speakerImg = null;
	private boolean isSpeakerEnabled = false;
	private ViewGroup volumeLayout = null;

	public VideoDeviceRenderer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize(context);
	}

	public VideoDeviceRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize(context);
	}

	public VideoDeviceRenderer(Context context) {
		super(context);
		this.context = context;
		initialize(context);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Disabling a ViewGroup does not disable its children, so the radio button and seek bar
		// are switched explicitly.
		super.setEnabled(enabled);
		radioButton.setEnabled(enabled);
		speakerVol.setEnabled(enabled);
	}

	/**
	 * Gets the {@link Speaker} associated with this view.
	 * 
	 * @return The {@link Speaker} associated with this view.
	 */
	public Speaker getSpeaker() {
		return speaker;
	}

	/**
	 * Populates and renders the data for the given {@link Speaker}.
	 * 
	 * @param speaker
	 *            The {@link Speaker} to render.
	 */
	public void setSpeaker(Speaker speaker) {
		// Requires a non-null speaker; every getter on it is called unguarded.
		this.speaker = speaker;

		isSpeakerEnabled = speaker.isCurrentVideoDevice();
		// setChecked fires onCheckedChanged only on a change of state, so binding a speaker can
		// report enabledChanged to a listener that is already set.
		radioButton.setChecked(speaker.isCurrentVideoDevice());

		// The volume bar and its icon show only when the speaker is both the current video device
		// and a computer; failing either check hides them.
		if (!speaker.isCurrentVideoDevice() || !speaker.isComputer()) {
			speakerVol.setVisibility(View.GONE);
			speakerImg.setVisibility(View.GONE);
		} else {
			speakerVol.setVisibility(View.VISIBLE);
			speakerImg.setVisibility(View.VISIBLE);
		}

		// The themed drawable must be a BitmapDrawable, or the cast throws.
		if (speaker.isVideoDevice())
			image.setImageBitmap(((BitmapDrawable) RetuneApplication
					.getThemedDrawable(R.attr.display)).getBitmap());
		else
			image.setImageBitmap(((BitmapDrawable) RetuneApplication
					.getThemedDrawable(R.attr.speaker_box)).getBitmap());
		label.setText(speaker.getName());
		speakerVol.setProgress((speaker.getAbsoluteVolume()));
		setTag(speaker);
	}

	/**
	 * Gets whether or not the {@link Speaker} associated with this view is
	 * currently enabled and selected.
	 * 
	 * @return True if the {@link Speaker} is selected/enabled. False otherwise.
	 */
	public boolean getIsSpeakerEnabled() {
		return this.isSpeakerEnabled;
	}

	/**
	 * Sets the listener that will monitor changes to the view's properties.
	 * 
	 * @param listener
	 *            The listener to use.
	 */
	public void setOnVideoDeviceRendererPropertyChangedListener(
			IOnVideoDeviceRendererPropertyChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Gets the current listener of changes for this view's properties. Can be
	 * null.
	 * 
	 * @return The current listener of changes for this view's properties. Can
	 *         be null.
	 */
	public IOnVideoDeviceRendererPropertyChangedListener getOnVideoDeviceRendererPropertyChangedListener() {
		return listener;
	}

	/**
	 * Runs from every constructor before any setter, since setEnabled and setSpeaker dereference
	 * the child views found here.
	 */
	private void initialize(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View speakerView = inflater.inflate(R.layout.video_device_renderer,
				this);

		radioButton = (RadioButton) speakerView.findViewById(R.id.enableSpeaker);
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
				// Only user drags reach the listener; the setProgress call in setSpeaker passes
				// fromUser false.
				if (fromUser && listener != null)
					listener.volumeChanged(progress, VideoDeviceRenderer.this);
			}
		});
		// A user tap on a RadioButton can check it but not uncheck it, so an unchecked state
		// reaches this listener only through setChecked, as in setSpeaker.
		radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (listener != null) {
					isSpeakerEnabled = isChecked;
					listener.enabledChanged(isChecked, VideoDeviceRenderer.this);
				}
			}
		});
	}

	/**
	 * Interface for listeners for this view's properties.
	 */
	public static interface IOnVideoDeviceRendererPropertyChangedListener {
		/**
		 * Fired when the volume level has changed.
		 * 
		 * @param newValue
		 *            The new volume.
		 * @param view
		 *            The currently rendered {@link VideoDeviceRenderer}.
		 */
		public void volumeChanged(int newValue, VideoDeviceRenderer view);

		/**
		 * Fired when the enabled state has changed.
		 * 
		 * @param newValue
		 *            The new state.
		 * @param view
		 *            The currently rendered {@link VideoDeviceRenderer}.
		 */
		public void enabledChanged(boolean newValue, VideoDeviceRenderer view);
	}
}
