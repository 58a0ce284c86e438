/*
 * Lets the user enter a library's name, address and port and record it as paired without the
 * automatic flow. The Library comes from the launching intent or, after recreation, from saved
 * state, and each field's text watcher writes its value back into that object. validateFields
 * enables the pair button only when all three fields are non-empty. Pressing the button stores the
 * library through PairedLibraryDataSource and emits PAIR_COMPLETE with the library name, then
 * closes this screen.
 */
package com.ixrelin.retune;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.database.PairedLibraryDataSource;
import com.ixrelin.retune.notifications.NotificationType;

public class PairManuallyViewActivity extends Activity {
	/**
	 * Only LIBRARY is read by this class, as both the intent extra key and the saved-state key.
	 */
	public static final String NAME = "name";
	public static final String ADDRESS = "address";
	public static final String PORT = "port";
	public static final String PAIRING_GUID = "pairingGuid";
	public static final String LIBRARY = "library";

	@SuppressWarnings("unused")
	private static final String LOG_TAG = PairManuallyViewActivity.class.getSimpleName();
	
	private Library library = null;
	
	private EditText tbName = null;
	private EditText tbAddress = null;
	private EditText tbPort = null;
	private Button btnPair = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		final int themeResource = RetuneApplication.getThemeResource( PreferenceManager.getDefaultSharedPreferences(this).getString("useTheme", "Light") );
		setTheme(themeResource);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.pair_manually_view);

		setTitle(getResources().getString(R.string.manually_pair));

		// Saved state wins over the intent, so edits made before a rotation survive. On first
		// launch the intent must carry a LIBRARY extra.
		if(savedInstanceState != null)
			library = (Library)savedInstanceState.getSerializable(LIBRARY);
		else
			library = (Library)getIntent().getExtras().getSerializable(LIBRARY);

		tbName = (EditText)findViewById(R.id.tbLibraryName);
		tbAddress = (EditText)findViewById(R.id.tbAddress);
		tbPort = (EditText)findViewById(R.id.tbPort);
		btnPair = (Button)findViewById(R.id.btnPair);

		tbName.setText(library.getLibraryName());
		tbAddress.setText(library.getAddress());
		// The fields are filled before the watchers are attached, so this initial text neither
		// re-writes the library nor triggers validation.
		tbPort.setText(Integer.toString(library.getPort()));

		// Field listeners
		tbName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				validateFields();
				library.setLibraryName(tbName.getText().toString());
			}
			
		});
		
		tbAddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				validateFields();
				library.setAddress(tbAddress.getText().toString());
			}
			
		});
		

		tbPort.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				validateFields();
				try {
					// Non-numeric, empty or out-of-range text, such as "80a", makes parseInt
					// throw. The exception is swallowed and the library keeps its previous port.
					library.setPort( Integer.parseInt( tbPort.getText().toString()));
				} catch(Exception ex) {}
			}
			
		});

		btnPair.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Save the data
				PairedLibraryDataSource libraryDb = new PairedLibraryDataSource(PairManuallyViewActivity.this);
				// The data source is opened only for this single insert and closed straight after.
				libraryDb.open();
					libraryDb.addPairedLibrary(library);
				libraryDb.close();
				
				// Pretend we paired via notifications
				NotificationEmitter.getInstance().emitNotification(NotificationType.PAIR_COMPLETE, library.getName());
				// PairLibraryActivity handles PAIR_COMPLETE by starting ConnectingActivity with
				// this name.
				finish();
			}
			
		});

		// Validate our fields at least once
		validateFields();
    }

	@Override
	public void onResume() {
		super.onResume();

		// For notifications
		NotificationEmitter.getInstance().addForegroundActivity();
	}

	@Override
	public void onPause() {
		super.onPause();

		// For notifications
		NotificationEmitter.getInstance().removeForegroundActivity();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The edited Library is saved under LIBRARY so that onCreate can restore it.
		outState.putSerializable(LIBRARY, library);
	}
	
	/**
	 * Each check can keep validGo true only if the previous one passed. For example, name "Den",
	 * address "" and port "3689" fail at the address and stay false. Only emptiness is tested, so
	 * a port such as "abc" still enables the button.
	 */
	public boolean validateFields() {
		boolean validGo = true;
		
		if(tbName.getText().length() > 0)
			validGo = true;
		else
			validGo = false;
		
		if(validGo && tbAddress.getText().length() > 0)
			validGo = true;
		else
			validGo = false;
		
		if(validGo && tbPort.getText().length() > 0)
			validGo = true;
		else
			validGo = false;
		
		btnPair.setEnabled(validGo);
		
		return validGo;
	}
}
