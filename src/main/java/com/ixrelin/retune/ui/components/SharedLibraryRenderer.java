/*
 * Renders one shared library as a row with a device icon, the library's name, a divider and a
 * selection checkmark. initialize inflates the row and looks up its child views, so every setter
 * relies on it having run in the constructor. Callers set the database, whether the row is last
 * and whether it is selected, and each setter updates the matching view at once.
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
import com.ixrelin.retune.data.LibraryDatabase;

public class SharedLibraryRenderer extends FrameLayout {
	
	private TextView label = null;
	private ImageView image = null;
	private Context context = null;
	private boolean last = false;
	private LibraryDatabase database = null;
	private View divider = null;
	private boolean selected = false;
	private View baseView = null;
	private ImageView checkmark = null;
	
	/**
	 * @param context
	 */
	public SharedLibraryRenderer(Context context) {
		super(context);
		this.context = context;
		initialize(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public SharedLibraryRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize(context);
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SharedLibraryRenderer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize(context);
	}

	/**
	 * @return the database
	 */
	public LibraryDatabase getDatabase() {
		return database;
	}

	/**
	 * @param database the database to set
	 */
	public void setDatabase(LibraryDatabase database) {
		this.database = database;
		// update all fields
		label.setText(database.getName());
		int imageResource = R.drawable.iphone_dark;
		if (database.isHomeSharing()) {
			imageResource = R.drawable.iphone_house_dark;
		}
		// Checked after home sharing, so a password-protected library shows the lock icon even
		// when it is also home sharing.
		if (database.isRequiresPassword()) {
			imageResource = R.drawable.iphone_lock_dark;
		}
		image.setImageResource(imageResource);
	}

	
	/**
	 * @return the last
	 */
	public boolean isLast() {
		return last;
	}

	/**
	 * @param last the last to set
	 */
	public void setLast(boolean last) {
		this.last = last;
		// The last row hides its divider with GONE, which also removes the divider's space.
		if (last) {
			divider.setVisibility(View.GONE);
		} else {
			divider.setVisibility(View.VISIBLE);
		}
	}
	
		
	/**
	 * @return the selected
	 */
	@Override
	public boolean isSelected() {
		return selected;
	}

	/**
	 * @param selected the selected to set
	 */
	@Override
	public void setSelected(boolean selected) {
		// Stores the flag in this class's own field and shows the checkmark when it is true;
		// INVISIBLE keeps the checkmark's space, so the rest of the row does not shift.
		this.selected = selected;
		if (selected) {
			checkmark.setVisibility(View.VISIBLE);
		} else {
			checkmark.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Prepares for use
	 * @param context
	 */
	private void initialize(Context context) {
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // With this view as the root, inflate attaches the row's views and returns this view
	    // itself, so baseView and this are the same object.
	    baseView = inflater.inflate(R.layout.simple_shared_library_row, this);
	    setBackgroundResource(R.drawable.holo_button_light);
	    image = (ImageView)baseView.findViewById(R.id.icon);
	    label = (TextView)baseView.findViewById(R.id.lblViewName);
	    divider = baseView.findViewById(R.id.divider);
	    checkmark = (ImageView)baseView.findViewById(R.id.checkIcon);
	}
	
}
