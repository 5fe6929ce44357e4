/*
 * Hosts the settings screen: the activity puts a preference fragment into its layout, and the
 * fragment turns the algorithm entry into a two-choice dialog that saves an int (0 or 1) under
 * "minerAlgorithm" in the miner singleton's preferences. The activity builds a shared-preference
 * change listener in onCreate and registers it only between onResume and onPause, so only changes
 * made while this screen is in front trigger it. The three public methods taking a View show help
 * dialogs or open a web page; that parameter fits the signature Android requires for click
 * handlers named in a layout.
 */
package com.obroza.xm;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Default shared preferences for this activity, assigned in onCreate, which the lifecycle
     * always runs before onResume registers the listener on it.
     */
    public SharedPreferences preferences;
    /**
     * Kept in a field because SharedPreferences holds change listeners weakly; a listener held
     * only by a local would be garbage collected.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_preferences, rootKey);

            // findPreference returns null if the XML has no "minerAlgorithm" key; the calls below
            // assume the entry exists.
            final Preference algorithmPreference = findPreference("minerAlgorithm");
            // Reads the singleton's preferences rather than this fragment's own, so that field
            // must already hold an instance when the screen opens.
            final SharedPreferences prefs = XMiner.getInstance().preferences;
            // Stored 0 shows "Ethash"; any other value shows "Kawpow".
            algorithmPreference.setSummary(prefs.getInt("minerAlgorithm", 0) == 0 ? "Ethash":"Kawpow");
            algorithmPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SettingsFragment.this.getContext());
                    alert.setTitle("Algorithm");
                    // Captured when the dialog opens, so OK can tell whether the choice actually
                    // changed.
                    final int oldValue = prefs.getInt("minerAlgorithm", 0);
                    // A one-element array because the anonymous listener may only capture
                    // effectively final locals but still has to update the choice.
                    final int[] selectedAlgorithm = {oldValue};
                    // The stored index starts checked; tapping a row only records it, and nothing
                    // is written until OK.
                    alert.setSingleChoiceItems(new String[]{"Ethash", "Kawpow"}, selectedAlgorithm[0], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            // remember the selected algorithm
                            switch (which)
                            {
                                // which is the tapped row index, so with two rows only 0 and 1
                                // arrive.
                                case 0:
                                    selectedAlgorithm[0] = 0;
                                    break;
                                case 1:
                                    selectedAlgorithm[0] = 1;
                                    break;
                            }
                        }
                    });
                    // Example: stored 0, user taps the second row and OK, so 1 is saved and the
                    // summary becomes "Kawpow"; re-picking the stored row writes nothing.
                    alert.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int which) {
                                    // save the selected algorithm if it changed
                                    if (selectedAlgorithm[0] != oldValue) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("minerAlgorithm", selectedAlgorithm[0]);
                                        // commit writes synchronously on the UI thread; its
                                        // boolean result is not checked.
                                        editor.commit();
                                        algorithmPreference.setSummary(selectedAlgorithm[0] == 0 ? "Ethash":"Kawpow");
                                    }
                                }
                            });
                    // A null listener just dismisses the dialog, dropping the recorded choice.
                    alert.setNegativeButton("Cancel", null);
                    alert.show();

                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Only on first creation; after a recreation the fragment manager restores the existing
        // fragment, and replacing it would throw away its restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow this enables is handled in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("minerWallet")) {
                    preferences.getString("minerWallet", null);
                }
                else if (key.equals("autostartMiner")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
                    alert.setTitle("Coming Soon");
                    alert.setMessage("Check for updates.");
                    alert.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int which) {
                                }
                            });
                    alert.show();

                }
            }
        };
    }
    
    public void actionServerInfo(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
        alert.setTitle("Enter your server details");
        // Its OK listener is empty; tapping it only dismisses the dialog.
        alert.setMessage("For example to mine with the Ethash algorithm at unmineable.com:\n\nstratum://ethash.unmineable.com:3333\n\nSee App Tutorial for more examples.");
        alert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                    }
                });
        alert.show();
    }
    
    public void actionWalletInfo(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this);
        alert.setTitle("Enter your wallet details");
        alert.setMessage("For example to mine Solana using unmineable.com:\n\nSOL:WALLET.WORKER_NAME\n\nSee App Tutorial for more examples.");
        alert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                    }
                });
        alert.show();
    }
    
    public void actionAppTutorial(View v) {
        // ACTION_VIEW with an https URI hands the page to whatever app handles web links;
        // startActivity throws ActivityNotFoundException if none exists.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://app.example/droidminer/get-started/"));
        startActivity(i);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; finishing returns to the previous
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the dialog-showing listener never runs while
        // the screen is in the background.
        preferences.unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);
    }
}
