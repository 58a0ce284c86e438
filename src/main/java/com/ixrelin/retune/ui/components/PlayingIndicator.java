/*
 * Shows a two-part animated peak meter that runs while an item plays. Each constructor inflates
 * the layout and attaches one AnimationDrawable as the background of each of the two images.
 * setPlaying starts both animations through a short delayed post, or stops them at once.
 */
package com.ixrelin.retune.ui.components;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixrelin.retune.R;

public class PlayingIndicator extends FrameLayout {

	/**
	 * Last state passed to setPlaying; the delayed start checks it, so a stop that arrives first
	 * cancels the start.
	 */
	private boolean playing = false;
	private Context context = null;
	private ImageView image1 = null;
	private ImageView image2 = null;
	private AnimationDrawable animation1 = null;
	private AnimationDrawable animation2 = null;

	
	
	/**
	 * @param context
	 */
	public PlayingIndicator(Context context) {
		super(context);
		this.context = context;
		initialize(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public PlayingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize(context);		
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public PlayingIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize(context);		
	}

	/**
	 * Indicate whether it is playing or not.
	 * Animation will start or stop depending on the state.
	 * @param playing
	 */
	public void setPlaying(boolean playing) {
		this.playing = playing;
		if (playing) {
			// The start is posted after a delay, and the playing flag is checked again when it
			// runs, so a setPlaying(false) call in the meantime keeps the animations from
			// starting.
			runOnUIThread(new Runnable() {

				@Override
				public void run() {
					if (!isPlaying()) {
						return;
					}
					animation1.start();		
					animation2.start();					
				}
			});
		} else {
			animation1.stop();
			// Clearing and reassigning each background re-attaches the stopped drawable to its
			// image.
			image1.setBackgroundDrawable(null);
			image1.setBackgroundDrawable(animation1);
			animation2.stop();
			image2.setBackgroundDrawable(null);
			image2.setBackgroundDrawable(animation2);
		}
	}
	
	/**
	 * Runs the code on the UI thread
	 * @param runnable
	 */
	private void runOnUIThread(final Runnable runnable) {
		// The Handler binds to the calling thread's Looper, so the runnable runs on the thread
		// that called setPlaying; that thread must have a Looper.
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker thread sleeps 10 ms before posting; an interrupt only shortens the
				// wait.
				try { Thread.sleep(10); } catch (Exception ex) { };
				handler.post(runnable);				
			}
		});
		thread.start();		
	}
	
	/**
	 * Determine whether the indicator is playing or not.
	 * @return
	 */
	public boolean isPlaying() {
		return playing;
	}
	
	/**
	 * Prepares for use
	 * @param context
	 */
	@SuppressWarnings("deprecation")
	private void initialize(Context context) {
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View parent = inflater.inflate(R.layout.playing_indicator, this);
	    image1 = (ImageView)parent.findViewById(R.id.image1);
	    image2 = (ImageView)parent.findViewById(R.id.image2);
	    
		animation1 = (AnimationDrawable)context.getResources().getDrawable(R.anim.peak_meter_1);
		animation2 = (AnimationDrawable)context.getResources().getDrawable(R.anim.peak_meter_2);	    
	    
	    image1.setBackgroundDrawable(animation1);
	    image2.setBackgroundDrawable(animation2);
	}

}
