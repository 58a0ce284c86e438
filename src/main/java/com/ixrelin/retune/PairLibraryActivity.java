/*
 * Shows the four-digit pairing code and reacts to pairing events. While the screen is in the
 * foreground it keeps PairingService running, starting it in onResume and stopping it in onPause,
 * and it counts itself as a foreground activity with the NotificationEmitter. It subscribes to
 * four notification types in onCreate and drops them in onDestroy. PAIRING_CODE_GENERATED fills
 * the digit views, PAIR_COMPLETE hands off to ConnectingActivity, TRY_FOR_MANUAL_PAIR offers a
 * dialog that leads to PairManuallyViewActivity, and FINISH_NOT_CONNECTED_ACTIVITIES closes the
 * screen.
 */
package com.ixrelin.retune;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.PairingService;

import java.util.List;

public class PairLibraryActivity extends Activity implements INotificationListener<NotificationType> {
	private static final String LOG_TAG = PairLibraryActivity.class.getSimpleName();

	/**
	 * The same array is passed to addListener and to removeListener, so any type added here is
	 * both subscribed and unsubscribed.
	 */
	private static final NotificationType[] s_interestedTypes = {NotificationType.PAIRING_CODE_GENERATED,
		NotificationType.PAIR_COMPLETE,
		NotificationType.TRY_FOR_MANUAL_PAIR,
		NotificationType.FINISH_NOT_CONNECTED_ACTIVITIES};

	/**
	 * One view per code digit, pair_number_0 to pair_number_3. Code position x is written to
	 * pairingNumbers[x].
	 */
	TextView[] pairingNumbers = new TextView[4];
	private TextView noLibrariesText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme has to be applied before super.onCreate and setContentView, so the inflated
		// views pick it up. When no preference is saved, "Light" is used.
		final int themeResource = RetuneApplication.getThemeResource( sharedPrefs.getString("useTheme", "Light") );
		setTheme(themeResource);

		super.onCreate(savedInstanceState);	

		setContentView(R.layout.pair_library);

		TextView lblAddLibraryHelp = (TextView)findViewById(R.id.add_library_help_text);
		lblAddLibraryHelp.setMovementMethod(LinkMovementMethod.getInstance());
		lblAddLibraryHelp.setText(Html.fromHtml(getString(R.string.add_library_help)));

		noLibrariesText = (TextView)findViewById(R.id.no_libraries_text);

		// The "no libraries" hint is shown only while no defaultLibrary preference is stored.
		String defaultLibrary = sharedPrefs.getString("defaultLibrary", null);
		if(defaultLibrary == null)
			noLibrariesText.setVisibility(View.VISIBLE);
		else
			noLibrariesText.setVisibility(View.GONE);

		pairingNumbers[0] = (TextView)findViewById(R.id.pair_number_0);
		pairingNumbers[1] = (TextView)findViewById(R.id.pair_number_1);
		pairingNumbers[2] = (TextView)findViewById(R.id.pair_number_2);
		pairingNumbers[3] = (TextView)findViewById(R.id.pair_number_3);

		// Registration lives from onCreate to onDestroy, so notifications still arrive while the
		// activity is paused.
		NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
		}

	@Override
	public void onResume() {
		super.onResume();

		// For notifications
		NotificationEmitter.getInstance().addForegroundActivity();

		// Start up the pairing service
		Intent intent = new Intent(this, PairingService.class);
		// The pairing service runs only while this screen is visible, because onPause stops it
		// again.
		startService(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		Log.e(LOG_TAG, "In Pause"); 

		// For notifications
		NotificationEmitter.getInstance().removeForegroundActivity();
		
		// Stop the pairing service
		Intent intent = new Intent(this, PairingService.class);
		stopService(intent);
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.e(LOG_TAG, "Destroying pairing activity");

		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);

	}

	/**
	 * The body is expected to be a List<Byte>, and each entry's decimal text fills one view. For
	 * example, [3, 0, 7, 1] shows "3", "0", "7" and "1". The list must not hold more than four
	 * entries.
	 */
	private void handleNewPairingCode(Object object) {
		@SuppressWarnings("unchecked")
		List<Byte> pairingCode = (List<Byte>) object;

		for(int x = 0; x < pairingCode.size(); x++)
			pairingNumbers[x].setText(pairingCode.get(x).toString());
	}

	private void startConnectingToLibrary(String name) {
		// Now connect to the library
		Intent intent = new Intent(this, ConnectingActivity.class);
		intent.putExtra("name", name);

		startActivity(intent);
		// Finishing here replaces the pairing screen with the connecting screen, so Back does not
		// return to it.
		finish();
	}

	private void askForManualPair(final Library library) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.ask_for_manual_pair_title));
		builder.setMessage(getResources().getString(R.string.ask_for_manual_pair_desc));
		// With a null listener the OK button only dismisses the dialog.
		builder.setPositiveButton(getResources().getString(R.string.OK), (DialogInterface.OnClickListener) null);
		builder.setNegativeButton(getResources().getString(R.string.enter_manually), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(PairLibraryActivity.this, PairManuallyViewActivity.class);
				// PairManuallyViewActivity reads this extra with getSerializable, so the Library
				// is passed as a Serializable.
				intent.putExtra("library", library);

				startActivity(intent);
			}
		});
		builder.show();
	}

	@Override
	public void handleNotification(Notification<NotificationType> notification) {
		switch(notification.getType())
		{
		case FINISH_NOT_CONNECTED_ACTIVITIES:
			finish();
			break;
		case PAIRING_CODE_GENERATED:
			handleNewPairingCode(notification.getBody());
			break;
		case PAIR_COMPLETE:
			Toast.makeText(this, R.string.pairing_complete, Toast.LENGTH_LONG).show();
			// The body's toString() becomes the library name extra. PairManuallyViewActivity emits
			// library.getName() as this body.
			startConnectingToLibrary(notification.getBody().toString());
			break;
		case TRY_FOR_MANUAL_PAIR:
			{
				Library library = (Library)notification.getBody();
				askForManualPair(library);
			}
			break;
		}
	}
}
