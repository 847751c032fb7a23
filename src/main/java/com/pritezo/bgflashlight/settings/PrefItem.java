/*
 * Holds the data for one settings row: title, optional summary, whether it shows a checkbox and
 * its checked state, a preference key and a disabled flag. The one-argument constructor makes a
 * title-only entry, and the three-argument one makes a checkbox row.
 */
package com.pritezo.bgflashlight.settings;

public class PrefItem {
	/**
	 * Null unless setKey is called; the settings screen uses it as the SharedPreferences key to
	 * write on a toggle.
	 */
	private String key;
	private String title;
	private String summary;
	private boolean hasCheckbox;
	private boolean checked;
	private boolean disabled;


	public PrefItem(String title) {
		this.title = title;
		summary = null;
		hasCheckbox = false;
	}

	public PrefItem(String title, String summary, boolean checked) {
		this.title = title;
		this.summary = summary;
		this.hasCheckbox = true;
		this.checked = checked;

	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public boolean hasCheckbox() {
		return hasCheckbox;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isDisabled() {
		return disabled;
	}
}
