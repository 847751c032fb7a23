/*
 * Builds the settings screen as a ListView backed by PrefAdapter. onCreate reads three boolean
 * flags from the app's private SharedPreferences, then builds a header, three checkbox rows keyed
 * by those preference names, a second header and a privacy-policy row. A click on an enabled
 * checkbox row flips the stored flag and the in-memory item together, then redraws. A click on the
 * privacy-policy row opens a web page, and the action-bar Up button acts as Back.
 */
package com.pritezo.bgflashlight.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pritezo.bgflashlight.MainActivity;
import com.pritezo.bgflashlight.R;

public class SettingsActivity extends AppCompatActivity {
	private PrefAdapter adapter;

	private SharedPreferences prefs;

	private String headFlashlightTitle;
	private String aboutHeaderTitle;
	private String soundTitle;
	private String soundSummary;
	private String backPressTitle;
	private String backPressSummary;
	private String autoOnTitle;
	private String autoOnSummary;
	private String privacyPolicyTitle;


	/**
	 * Headers and the privacy row have no checkbox, so they fall through to the title test. The
	 * privacy row is recognised by its localized title, so loadStrings must run before any click
	 * arrives.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {

			PrefItem prefItem = (PrefItem) parent.getAdapter().getItem(itemPosition);
			if (prefItem.hasCheckbox() && !prefItem.isDisabled()) {
				boolean old = prefItem.isChecked();

				// Ставлю новое значение
				SharedPreferences.Editor prefsEditor = prefs.edit();
				// The new value is stored first and then mirrored into the PrefItem, so the
				// checkbox redrawn after notifyDataSetChanged matches the file. For example,
				// auto_on_off false becomes true, and its box shows checked.
				prefsEditor.putBoolean(prefItem.getKey(), !old);
				prefsEditor.apply();
				prefItem.setChecked(!old);
				adapter.notifyDataSetChanged();

			} else if (prefItem.getTitle().equals(privacyPolicyTitle)) {
				openPrivacyPolicy();
			}

		}
	};

	private void openPrivacyPolicy() {
		try {
			// Opens a fixed page with ACTION_VIEW. If no app can handle it, the
			// ActivityNotFoundException is caught and a short toast appears instead.
			Uri webBrowserIntent = Uri.parse("http://flashlight-dev.example/privacy_bg_flashlight.html");
			startActivity(new Intent(Intent.ACTION_VIEW, webBrowserIntent));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(SettingsActivity.this, R.string.activity_not_found_toast, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Caches the localized titles and summaries. It must run before onCreate builds the items and
	 * before the listener compares titles.
	 */
	private void loadStrings() {
		headFlashlightTitle = getString(R.string.head_flashlight_control);

		autoOnTitle = getString(R.string.pref_auto_on);
		autoOnSummary = getString(R.string.pref_auto_on_summ);

		soundTitle = getString(R.string.pref_sound);
		soundSummary = getString(R.string.pref_sound_summ);

		backPressTitle = getString(R.string.pref_back_press);
		backPressSummary = getString(R.string.pref_back_press_summ);

		aboutHeaderTitle = getString(R.string.head_about);
		privacyPolicyTitle = getString(R.string.pref_privacy_policy);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The file name comes from MainActivity.APP_PREFERENCES, so these flags live in the same
		// store as any code using that name.
		prefs = getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
		adapter = new PrefAdapter(SettingsActivity.this);

		loadStrings();
		adapter.addHeader(new PrefItem(headFlashlightTitle));

		// When a flag is missing, auto_on_off and back_press_off default to false and play_sound
		// to true. Each string passed to getBoolean must equal the key given to setKey, because
		// the click handler writes back under getKey.
		boolean autoOnOff = prefs.getBoolean("auto_on_off", false);
		PrefItem autoOn = new PrefItem(autoOnTitle, autoOnSummary, autoOnOff);
		autoOn.setKey("auto_on_off");
		adapter.addItem(autoOn);

		boolean notifySound = prefs.getBoolean("play_sound", true);
		PrefItem playSound = new PrefItem(soundTitle, soundSummary, notifySound);
		playSound.setKey("play_sound");
		adapter.addItem(playSound);

		boolean backPressOff = prefs.getBoolean("back_press_off", false);
		PrefItem backPressOffPref = new PrefItem(backPressTitle, backPressSummary, backPressOff);
		backPressOffPref.setKey("back_press_off");
		adapter.addItem(backPressOffPref);

		// Call order is display order: headers at 0 and 4, checkbox rows at 1 to 3, privacy row at
		// 5. Row 3 therefore hides its divider.
		adapter.addHeader(new PrefItem(aboutHeaderTitle));
		PrefItem privacyPolicyPref = new PrefItem(privacyPolicyTitle);
		adapter.addItem(privacyPolicyPref);

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		// The list's own divider is removed because the row layout draws dividerItem itself.
		listView.setDivider(null);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
			// The Up arrow enabled earlier in onCreate is routed here and handled exactly like
			// Back.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
