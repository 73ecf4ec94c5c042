package com.lordalin.application;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * A devices list adapter
 * @see ArrayAdapter
 */
public class DeviceAdapter extends ArrayAdapter<Device>
{
	public DeviceAdapter(Context context, List<Device> devices)
	{
		// device_name is the text view the base ArrayAdapter fills with toString() for views it
		// builds itself, such as drop-down rows.
		super(context, R.layout.device_adapter, R.id.device_name, devices);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reuses the recycled row when given; attachToRoot is false because the list attaches the
		// row itself.
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.device_adapter, parent, false);
		}
		// The holder is kept in the view tag, so the lookups run once per inflated row, not on
		// every bind.
		DeviceViewHolder viewHolder = (DeviceViewHolder) convertView.getTag();
		if (viewHolder == null)
		{
			viewHolder = new DeviceViewHolder();
			viewHolder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
			viewHolder.deviceIp = (TextView) convertView.findViewById(R.id.device_ip);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(viewHolder);
		}
		Device device = getItem(position);

		//get the device to access its data
		viewHolder.deviceName.setText(device.getName());
		// The device_ip view shows the device identifier.
		viewHolder.deviceIp.setText(device.getDeviceIdentifier());
		if (device.getDeviceType() == DeviceType.MOBILE) //if it's a mobile device
		{
			viewHolder.icon.setImageResource(R.drawable.phone_base); //set the icon to phone!
		}
		else if (device.getDeviceType() == DeviceType.PC) //else if it's a pc
		{
			viewHolder.icon.setImageResource(R.drawable.pc_base); //set the icon to pc.
		}
		return convertView;
	}

	/**
	 * A class to hold the references of device views.
	 */
	private class DeviceViewHolder
	{
		public TextView deviceName;
		public TextView deviceIp;
		public ImageView icon;
	}
}
