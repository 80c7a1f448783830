/*
 * Feeds a ListView with concert rows from a list held by reference. getView reuses row views
 * through a ViewHolder, so inflation and findViewById happen once per row view. Dates use the
 * device locale's medium style, with the formatter created once in the constructor.
 */
package com.pelratro.mmc.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.Concert;

import java.text.DateFormat;
import java.util.List;

/**
 * Adapter for an artist's concerts. Each row shows the date, the venue and where it is.
 */
public class ConcertAdapter extends BaseAdapter {

	/**
	 * The caller's list itself, not a copy; changes to it appear after notifyDataSetChanged.
	 */
	private List<Concert> elements;
	private LayoutInflater inflater;
	private DateFormat dateFormat;

	/**
	 * Adapter constructor
	 *
	 * @param context
	 *            context
	 * @param elements
	 *            list elements
	 */
	public ConcertAdapter(final Context context, final List<Concert> elements) {
		this.elements = elements;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	}

	@Override
	public int getCount() {
		return this.elements.size();
	}

	@Override
	public Concert getItem(int position) {
		return this.elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			// Inflated with a null parent, so the layout params of the row's root in the XML are
			// not applied.
			convertView = this.inflater.inflate(R.layout.concert_list_row, null);

			holder = new ViewHolder();
			holder.setTime((TextView) convertView.findViewById(R.id.date));
			holder.setTitle((TextView) convertView.findViewById(R.id.title));
			holder.setSubtitle((TextView) convertView.findViewById(R.id.subtitle));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Concert concert = this.elements.get(position);

		holder.setPosition(position);
		// Example: "Mar 5, 2016", "Madison Square Garden", "New York, US".
		holder.getTime().setText(dateFormat.format(concert.getEventTime()));
		holder.getTitle().setText(concert.getLocal());
		// concat is called on getCity(), so the city must not be null, and a null country throws
		// as well.
		holder.getSubtitle().setText(concert.getCity().concat(", ").concat(concert.getCountry()));

		return convertView;
	}
}
