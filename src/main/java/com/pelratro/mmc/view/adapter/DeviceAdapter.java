package com.pelratro.mmc.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelratro.mmc.R;
import com.pelratro.mmc.persistence.model.Device;
import com.pelratro.mmc.persistence.model.Model;

import java.util.List;

/**
 * Adapter for the device list. Each row carries a deauthorize button tagged with its Device.
 */
public class DeviceAdapter extends BaseAdapter {

	/**
	 * Stored by reference. Neither remove nor insert calls notifyDataSetChanged.
	 */
	private List<Device> elements;
	private LayoutInflater inflater;

	/**
	 * Adapter constructor
	 *
	 * @param context
	 *            context
	 * @param elements
	 *            list elements
	 */
	public DeviceAdapter(final Context context, final List<Device> elements) {
		this.elements = elements;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 *
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return this.elements.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Model getItem(int position) {
		return this.elements.get(position);
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Removes the given element from the list
	 */
	public void remove(Object o) {
		this.elements.remove(o);
	}

	/**
	 * Inserts the given element at the given position
	 */
	public void insert(Object o, int pos) {
		// Throws ClassCastException for a non-Device object and IndexOutOfBoundsException unless 0
		// <= pos <= size.
		this.elements.add(pos, (Device) o);
	}

	public void setElements(List<Device> elements) {
		this.elements = elements;
	}

	/**
	 * Method used to create and reuse listview rows
	 *
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {

		ViewHolder holder;

		// Find row layout
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.device_list_row, null);

			holder = new ViewHolder();

			// new holder with view content
			holder.setCover((ImageView) convertView.findViewById(R.id.icon));
			holder.setTitle((TextView) convertView.findViewById(R.id.title));
			holder.setSubtitle((TextView) convertView.findViewById(R.id.subtitle));
			holder.setImageButton((ImageButton) convertView.findViewById(R.id.deauthorize));
			convertView.setTag(holder);
		} else {
			// holder already exists, so update this one
			holder = (ViewHolder) convertView.getTag();
		}

		// getting the device
		final Device device = this.elements.get(position);

		// set position
		holder.setPosition(position);
		holder.getTitle().setText(device.getTitle());
		holder.getSubtitle().setText(device.getSubtitle());

		// The holder also keeps the device, for code that has only the row view.
		holder.setModel(device);

		// Types other than MOBILE, DESKTOP and TV set no background.
		if (device.getType() == Device.DeviceType.MOBILE) {
			holder.getCover().setBackgroundResource(R.drawable.mobile_icon);
		} else if (device.getType() == Device.DeviceType.DESKTOP) {
			holder.getCover().setBackgroundResource(R.drawable.desktop_icon);
		} else if (device.getType() == Device.DeviceType.TV) {
			holder.getCover().setBackgroundResource(R.drawable.tv_icon);
		}

		// Tagging the button lets a click handler read the device straight from the clicked view.
		holder.getImageButton().setTag(device);

		return convertView;
	}
}
