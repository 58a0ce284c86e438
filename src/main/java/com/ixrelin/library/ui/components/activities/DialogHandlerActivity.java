/*
 * Shows BasicDialogFragment dialogs with an OK button, and holds back any dialog requested after
 * state has been saved. Each createAndShowDialog builds a fragment and passes it to
 * showDialogFragment, which either shows it under the tag "dialog" or stores it in dialogFragment.
 * onRestoreInstanceState and onPostResume clear the flag and show the stored fragment. Only one
 * held dialog is kept, so a later request replaces an earlier one.
 */
package com.ixrelin.library.ui.components.activities;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrelin.library.R;
import com.ixrelin.library.dialogs.BasicDialogFragment;
import com.ixrelin.library.notifications.bodies.ErrorCodeBody;
import com.ixrelin.library.ui.components.NavigationDrawerActivity;

public class DialogHandlerActivity extends NavigationDrawerActivity {

	private DialogFragment dialogFragment = null;
	/**
	 * True between onSaveInstanceState and the next onRestoreInstanceState or onPostResume. While
	 * it is set, dialogs are held instead of shown.
	 */
	private boolean savedInstance = false;

	// COMMANDS
	
	public void dialogPositiveButtonClick() {
		// Does nothing by default but can be overridden.
	}
	
	/**
	 * object must be an ErrorCodeBody or the cast throws ClassCastException; its error code is
	 * passed to the dialog.
	 */
	public void handleNetworkError(int title, int message, Object object) {
		ErrorCodeBody networkError = (ErrorCodeBody)object;
		this.createAndShowDialog(title, message, networkError.getErrorCode());
	}
	
	/**
	 * No click listener is passed here, so only the OK label is set on the button.
	 */
	public void createAndShowDialog(int titleId, int messageId, int errorCode) {
		DialogFragment fragment = BasicDialogFragment.newInstance(titleId, messageId, errorCode, R.string.OK, null);
		this.showDialogFragment(fragment);
	}
	
	public void createAndShowDialog(int titleId, int messageId, int errorCode, DialogInterface.OnClickListener dialogClickListener) {
		DialogFragment fragment = BasicDialogFragment.newInstance(titleId, messageId, errorCode, R.string.OK, dialogClickListener);
		this.showDialogFragment(fragment);
	}
	
	public void createAndShowDialog(int titleId, String message, int errorCode, DialogInterface.OnClickListener dialogClickListener) {
		DialogFragment fragment = BasicDialogFragment.newInstance(titleId, message, errorCode, R.string.OK, dialogClickListener);
		this.showDialogFragment(fragment);
	}
	
	private void showDialogFragment(DialogFragment fragment) {
		if (this.savedInstance) {
			this.dialogFragment = fragment;
		} else {
			// The field is cleared after showing so a held dialog is not shown again on the next
			// resume.
			fragment.show(this.getFragmentManager(), "dialog");
			this.dialogFragment = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.savedInstance = true;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.savedInstance = false;
		
		if (this.dialogFragment != null) {
			this.showDialogFragment(this.dialogFragment);
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Either callback may run first; whichever does shows the held dialog, and the other then
		// finds the field null.
		this.savedInstance = false;
		
		if (this.dialogFragment != null) {
			this.showDialogFragment(this.dialogFragment);
		}
	}
	
}
