/*
 * Feeds a settings ListView from an ordered, append-only list of PrefItem rows, some of which are
 * marked as section headers. addHeader records the index where it stores each header, and
 * getItemViewType uses those indices to return 1 for a header and 0 for an ordinary row. getView
 * inflates a different layout for each type. For ordinary rows it fills the title and the optional
 * summary and checkbox from the PrefItem, greys out disabled rows, and hides the row's divider
 * when the next position is a header.
 */
package com.pritezo.bgflashlight.settings;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pritezo.bgflashlight.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class PrefAdapter extends BaseAdapter {

	private ArrayList<PrefItem> items = new ArrayList<PrefItem>();
	/**
	 * Indices into items that are headers. They stay valid only because items are appended and
	 * never removed or reordered.
	 */
	private TreeSet<Integer> headerPositions = new TreeSet<Integer>();
	private final Context context;
	private LayoutInflater inflater;


	public PrefAdapter(Context context) {
		super();
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public PrefItem getPrefAt(int position) {
		return items.get(position);
	}

	public void addItem(final PrefItem item) {
		items.add(item);
		notifyDataSetChanged();
	}

	public void addHeader(final PrefItem item) {
		items.add(item);
		// After the add, the new item sits at size minus one. The first header lands at 0, and a
		// header added after four items lands at 4.
		headerPositions.add(items.size() - 1);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return getPrefAt(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so an id stays stable only while the list grows at the
		// end.
		return i;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns (0 for a row, 1 for a header) so
		// ListView can keep separate view pools.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (headerPositions.contains(position) ? 1 : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);
		PrefItem item = getPrefAt(position);

		switch (type) {
			case 0:
				// A fresh view is inflated on every call, so the GONE, colour and enabled changes
				// below always start from the layout defaults.
				convertView = inflater.inflate(R.layout.adapter_pref_item, null);
				TextView title = (TextView) convertView.findViewById(R.id.title);
				TextView summary = (TextView) convertView.findViewById(R.id.summary);
				CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);

				String titleTxt = item.getTitle();
				String summaryTxt = item.getSummary();

				title.setText(titleTxt);

				// Items made with the one-argument constructor have a null summary, so they show
				// only their title.
				if (summaryTxt != null) {
					summary.setText(summaryTxt);
				} else {
					summary.setVisibility(View.GONE);
				}

				if (item.hasCheckbox()) {
					checkbox.setChecked(item.isChecked());
				} else {
					checkbox.setVisibility(View.GONE);
				}

				// A disabled row gets greyed text and an inert checkbox, and its selector
				// background is replaced by the plain app background colour.
				if (item.isDisabled()) {
					// Делаю данное меню недоступным
					Resources native_resourses = context.getResources();
					title.setTextColor(native_resourses.getColor(R.color.setting_disable_text_title));
					summary.setTextColor(native_resourses.getColor(R.color.setting_disable_text_summary));
					checkbox.setEnabled(false);
					View lay = convertView.findViewById(R.id.layItemSelector);

					lay.setBackgroundColor(context.getResources().getColor(R.color.app_background));
				}

				// Если следующий элемент - заголовок, то убираем черту
				if (getItemViewType(position + 1) == 1) {
					convertView.findViewById(R.id.dividerItem).setVisibility(View.GONE);
				}

				break;
			case 1:
				// Headers show only the title; the item's summary and checkbox data are ignored.
				convertView = inflater.inflate(R.layout.adapter_pref_header, null);
				TextView header_title = (TextView) convertView.findViewById(R.id.title);

				String titleTxtHeader = item.getTitle();

				header_title.setText(titleTxtHeader);

				break;
		}

		return convertView;
	}
}
