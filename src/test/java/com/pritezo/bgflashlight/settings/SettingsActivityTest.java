/*
 * Opens SettingsActivity as the user does, by tapping ivSettings on MainActivity and building the
 * activity from the intent that this starts. The tests then check the list's six rows: which rows
 * are headers, checkbox states read from the stored preferences, clicks that store them, dividers,
 * the privacy row and the up arrow. row() asks the adapter for a new view on every call, so
 * checked() shows the adapter's current state rather than a view built earlier.
 */
package com.pritezo.bgflashlight.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pritezo.bgflashlight.AndroidSystem;
import com.pritezo.bgflashlight.MainActivity;
import com.pritezo.bgflashlight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
    private SettingsActivity activity;
    private ListView list;

    @Before
    public void openFromTheMainScreen() {
        // Kept only for its constructor, which stops MainActivity's bind from connecting; run() is
        // never called, so no service starts here.
        new AndroidSystem();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.listView);
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a new row each time.
        return list.getAdapter().getView(position, null, list);
    }

    private void click(int position) {
        // The position doubles as the row id passed to the list's click listener.
        list.performItemClick(row(position), position, position);
    }

    private boolean checked(int position) {
        return ((CheckBox) row(position).findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void rowsShowAndStoreTheSettings() {
        ListAdapter adapter = list.getAdapter();
        assertEquals(6, adapter.getCount());
        // Rows 0 and 4 share view type 1, and they are the header rows.
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(4));
        // With nothing stored, the auto-on and back-press-off rows are unchecked and the sound row
        // is checked.
        assertFalse(checked(1));
        assertTrue(checked(2));
        assertFalse(checked(3));
        assertEquals(View.GONE, row(5).findViewById(R.id.checkbox).getVisibility());

        click(1);
        click(2);
        click(3);
        assertTrue(preferences.getBoolean(MainActivity.PREF_AUTO_ON, false));
        assertFalse(preferences.getBoolean(MainActivity.PREF_PLAY_SOUND, true));
        assertTrue(preferences.getBoolean(MainActivity.PREF_BACK_PRESS_OFF, false));
        // Rows rebuilt after the clicks show the newly stored values.
        assertTrue(checked(1));
        assertFalse(checked(2));
    }

    @Test
    public void onlyTheRowBeforeAHeaderLosesItsDivider() {
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.dividerItem).getVisibility());
        // Row 3 sits just before the header at row 4 and hides its divider, while row 5 keeps one
        // even though it is last.
        assertEquals(View.GONE, row(3).findViewById(R.id.dividerItem).getVisibility());
        assertEquals(View.VISIBLE, row(5).findViewById(R.id.dividerItem).getVisibility());
    }

    @Test
    public void privacyRowOpensThePolicyOrSaysNoAppCan() {
        click(5);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://flashlight-dev.example/privacy_bg_flashlight.html"), view.getData());

        // With this check on, startActivity throws ActivityNotFoundException when no activity
        // handles the intent, and the app shows its toast instead.
        shadowOf(app).checkActivities(true);
        click(5);
        assertEquals(app.getString(R.string.activity_not_found_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upArrowClosesTheScreen() {
        // clickMenuItem returns true when the activity handled the home item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
