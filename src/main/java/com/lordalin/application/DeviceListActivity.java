package com.lordalin.application;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * An Activity which displays the user devices in a list
 * @see DeviceAdapter
 * @see Device
 * @see AppCompatActivity
 */
public class DeviceListActivity extends AppCompatActivity
{
	private DeviceAdapter adapter = null;
	private List<Device> deviceList = null;
	private TextView noDevices;  //a placeholder if no devices are registered

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list); //set content xml layout
		getSupportActionBar().setTitle(R.string.device_list); //set the title
		getSupportActionBar().setElevation(0);
		ListView deviceList = (ListView) findViewById(R.id.device_list); //get the list view from xml
		noDevices = (TextView) findViewById(R.id.no_devices); //get the placeholder
		// The adapter wraps this same list, so removing from it and notifying the adapter updates
		// the view.
		this.deviceList = SettingsManager.getSettings().getDevices(); //get the devices list
		adapter = new DeviceAdapter(this, this.deviceList); //create the adapter
		deviceList.setAdapter(adapter); //assign the adapter to the list
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent deviceDetails = new Intent(DeviceListActivity.this, DeviceDetailsActivity.class); //intent to launch the device details
				// The details screen receives a serialized copy.
				deviceDetails.putExtra(Constants.device_to_show, DeviceListActivity.this.deviceList.get(position)); //add the device data
				startActivityForResult(deviceDetails, Constants.DEVICE_DETAILS_RESULT); //start the details activity
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// onActivityResult runs before onResume, so a deletion made on the details screen is
		// already counted here.
		if (deviceList.size() == 0) //if no device is registered
		{
			noDevices.setVisibility(View.VISIBLE); //show the placeholder
		}
		else //else
		{
			noDevices.setVisibility(View.GONE); //hide it
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.DEVICE_DETAILS_RESULT) //if we're here from the details intent
		{
			if (resultCode == Constants.DEVICE_DELETED) //if a device was deleted
			{
				// The device comes back as a deserialized copy, so remove relies on Device.equals,
				// not identity.
				Device device = (Device) data.getSerializableExtra(Constants.device_to_show); //get the deleted device
				if (device != null) //if it exists
				{
					deviceList.remove(device); //delete it
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
