/*
 * Builds the settings screen from R.xml.preferences. Before loading it, a stored default view
 * index above 14 is reset to 0. It then fills in the version summary and removes rows the device
 * or screen size does not use. Change listeners on the two default-view lists and the theme list
 * rewrite each summary as values change, and the same update methods set the initial summaries
 * from saved values at the end of onCreate. Some clicks are intercepted in onPreferenceTreeClick
 * to show dialogs, update the lockscreen widget or emit notifications, and every click is then
 * passed on to the superclass.
 */
package com.ixrelin.retune.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.widgets.RemoteControlClientCompat;
import com.ixrelin.retune.ui.widgets.WidgetUpdater;

/**
 * Fragment which displays and handles the application preferences.
 */
public class RetunePreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The editor only writes when the stored default view has to be reset.
        SharedPreferences.Editor editor = settings.edit();

        // Reset the default view if it is out of range.
        int defaultView = Integer.parseInt(settings.getString("defaultView", "0"));
        if (defaultView > 14) {
            defaultView = 0;
            editor.putString("defaultView", Integer.toString(defaultView));
            editor.apply();
        }

        // Must run before any findPreference call, which returns null until the preference
        // hierarchy is loaded.
        addPreferencesFromResource(R.xml.preferences);

        // Populate the version information.
        Preference version = findPreference("version_pref");
        // The template's placeholder is filled with the package version name.
        String summary = getActivity().getString(R.string.version_string);
        String versionName = "";
        // If the package lookup or the formatting throws, the exception is swallowed and the
        // version summary is left unchanged.
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = info.versionName;
            version.setSummary(String.format(summary, versionName));
        }
        catch (Exception e) {
        }

        PreferenceCategory backgroundPreferences = (PreferenceCategory)findPreference(this.getResources().getString(R.string.background_preferences_key));
        Preference lockscreenControls = findPreference("useLockscreenControls");

        PreferenceCategory viewOptionsPreferences = (PreferenceCategory)findPreference(this.getResources().getString(R.string.view_options_preferences_key));
        Preference showOnNowPlaying = findPreference("showRatingOnNowPlayingScreen");

        // Only display the lockscreen controls if this device supports it.
        if (!RemoteControlClientCompat.supportsRemoteControlClient() && lockscreenControls != null) {
            backgroundPreferences.removePreference(lockscreenControls);
        }

        // Hide the show rating preference on 10 inch tablets.
        if (DisplayInformation.is10InTablet(getActivity())) {
            // showOnNowPlaying is removed from its category on 10 inch tablets.
            viewOptionsPreferences.removePreference(showOnNowPlaying);
        }

        Preference defaultViewPreference = findPreference("defaultView");
        // This listener runs before the new value is saved, so the summary is built from the
        // incoming value rather than from settings. Returning true lets the value be stored.
        defaultViewPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String newDefaultView = value.toString();
                updateDefaultViewSummary(newDefaultView);
                return true;
            }
        });
        Preference defaultViewUponConnectionPreference = findPreference("defaultViewUponConnection");
        defaultViewUponConnectionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String newDefaultView = value.toString();
                updateDefaultViewUponConnecntionSummary(newDefaultView);
                return true;
            }
        });
        Preference useThemePreference = findPreference("useTheme");
        useThemePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String newTheme = value.toString();
                updateSelectTheme(newTheme);
                // The theme is applied to the application context and the activity is recreated so
                // it is rebuilt with the new theme. THEME_UPDATED is then emitted for the other
                // listeners. The summary is updated first, on the current fragment.
                RetuneApplication.getAppContext().setTheme(RetuneApplication.getThemeResource(newTheme));
                getActivity().recreate();
                NotificationEmitter.getInstance().emitNotification(NotificationType.THEME_UPDATED);
                return true;
            }
        });
        // Initial summaries use the same fallbacks as elsewhere: "0" for both default-view keys
        // and "Light" for the theme.
        updateDefaultViewSummary(settings.getString("defaultView", "0"));
        updateDefaultViewUponConnecntionSummary(settings.getString("defaultViewUponConnection", "0"));
        updateSelectTheme(settings.getString("useTheme", "Light"));
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The first three special rows are recognised by their displayed title, the last two by
        // their key.
        if (preference.getTitle().equals(getActivity().getResources().getString(R.string.donate))) {
            // Display a donation dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.donate);
            builder.setItems(R.array.donate_options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the row index in donate_options. Rows 0 and 1 each open a web page,
                    // with row 1 reaching the default branch, and any higher row only dismisses
                    // the dialog.
                    if (which < 2) {
                        String url;
                        switch (which) {
                            default:
                                url = "https://coinbase.com/checkouts/YOUR_CHECKOUT_ID";
                                break;
                            case 0:
                                url = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID";
                                break;
                        }
                        // The action string is the same as Intent.ACTION_VIEW.
                        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        startActivity(viewIntent);
                    }
                    else {
                        dialog.dismiss();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else if (preference.getTitle().equals(getActivity().getResources().getString(R.string.licenses))) {
            this.displayLicenses();
        }
        else if (preference.getTitle().equals(getActivity().getResources().getString(R.string.special_thanks))) {
            this.displaySpecialThanks();
        }
        else if (preference.getKey().equals("useLockscreenControls")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The checkbox has already toggled when this runs, so the value read is the one after
            // the click.
            boolean useLockscreenControls = settings.getBoolean("useLockscreenControls", true);
            if (useLockscreenControls) {
                // If there is currently a player session, update the lockscreen controls.
                if (LibraryInformation.getInstance().getPlayerSession() != null) {
                    // The lockscreen widget is only redrawn while a player session exists.
                    WidgetUpdater.getInstance().updateLockscreenWidget();
                }
            }
            else {
                WidgetUpdater.getInstance().closeLockscreenControls();
            }
        }
        else if (preference.getKey().equals("screenLock")) {
            // Only emits KEEP_SCREEN_ON_CHANGED here; whatever listens to it acts on the new
            // setting.
            NotificationEmitter.getInstance().emitNotification(NotificationType.KEEP_SCREEN_ON_CHANGED);
        }

        // Always delegates afterwards, so the default click handling still runs for every row,
        // including the intercepted ones.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /*
     * Show the open source license information.
     */
    private void displayLicenses() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.license_dialog, null);

        WebView webView = (WebView)view.findViewById(R.id.webView);
        // Loads the license page bundled in the app's assets.
        webView.loadUrl("file:///android_asset/license.html");
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.licenses);
        alertDialog.setView(view);
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    private void displaySpecialThanks() {
        LayoutInflater layoutInflater =
                (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.special_thanks_dialog, null);

        TextView thanks = (TextView)view.findViewById(R.id.thanks);
        // Without LinkMovementMethod, links in the HTML text could not be tapped.
        thanks.setMovementMethod(LinkMovementMethod.getInstance());
        thanks.setText(Html.fromHtml(getString(R.string.special_thanks_content)));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.special_thanks);
        alertDialog.setView(view);
        alertDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Uses the parsed index to pick an entry of default_view_titles and formats it into
     * default_view_desc. For example, "2" selects the third title. An index beyond the array
     * throws ArrayIndexOutOfBoundsException, and onCreate resets only stored values above 14.
     */
    public void updateDefaultViewSummary(String defaultView) {
        int defaultPosition = Integer.parseInt(defaultView);
        String defaultOption = (getActivity().getResources().getStringArray(R.array.default_view_titles)[defaultPosition]);
        String templateString = getActivity().getString(R.string.default_view_desc);
        String summary = String.format(templateString, defaultOption);
        Preference defaultViewPreference = findPreference("defaultView");
        defaultViewPreference.setSummary(summary);

    }

    /**
     * Works like updateDefaultViewSummary but uses the upon-connection array and template.
     * onCreate does not reset this key's stored value.
     */
    public void updateDefaultViewUponConnecntionSummary(String defaultView) {
        int defaultPosition = Integer.parseInt(defaultView);
        String defaultOption = (getActivity().getResources().getStringArray(R.array.default_view_titles_upon_connection)[defaultPosition]);
        String templateString = getActivity().getString(R.string.default_view__upon_connection_desc);
        String summary = String.format(templateString, defaultOption);
        Preference defaultViewPreference = findPreference("defaultViewUponConnection");
        defaultViewPreference.setSummary(summary);

    }
    /**
     * Any value other than exactly "Light" shows the dark label.
     */
    public void updateSelectTheme(String value) {
        String templateString = getActivity().getString(R.string.select_theme_desc);
        String displayValue;
        if (value.equals("Light")) {
            displayValue = getString(R.string.light);
        }
        else {
            displayValue = getString(R.string.dark);
        }
        String summary = String.format(templateString, displayValue);
        Preference selectThemePreference = findPreference("useTheme");
        selectThemePreference.setSummary(summary);
    }


}
