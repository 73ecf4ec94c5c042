/*
 * Shows one Device received under Constants.device_to_show: its identifier, address, name, OS and
 * a type icon. The delete button removes the device from SettingsManager's settings and returns
 * DEVICE_DELETED with the same device, which the list screen uses to drop it from its own list.
 * Leaving by the up arrow sets no result.
 */
package com.lordalin.application;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.jgroups.Address;

public class DeviceDetailsActivity extends AppCompatActivity
{
	private Device device;
	private TextView id, address, name, os;
	private ImageView deviceType;
	private Button deleteDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_details);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		deleteDevice = (Button) findViewById(R.id.deleteDevice);
		id = (TextView) findViewById(R.id.id);
		address = (TextView) findViewById(R.id.address);
		name = (TextView) findViewById(R.id.name);
		deviceType = (ImageView) findViewById(R.id.deviceType);
		os = (TextView) findViewById(R.id.os);
		Intent intent = getIntent(); //get the activity intent
		if (intent != null) //if it exists
		{
			device = (Device) intent.getSerializableExtra(Constants.device_to_show); //get the device passed in parameters
			if (device != null)
			{
				getSupportActionBar().setTitle(device.getName());
			}
			else
			{
				finish();
			}
		}
		else
		{
			finish();
		}
		id.setText(device.getDeviceIdentifier());
		Address addr = device.getAddress();
		// The address is a JGroups Address; when it is missing, the unknown_address string is
		// shown instead.
		if (addr == null)
		{
			this.address.setText(getString(R.string.unknown_address));
		}
		else
		{
			this.address.setText(addr.toString()); //display the address contained in the device
		}
		name.setText(device.getName());
		if (device.getDeviceType() == DeviceType.PC)
		{
			deviceType.setImageResource(R.drawable.pc_base);
		}
		else if (device.getDeviceType() == DeviceType.MOBILE)
		{
			deviceType.setImageResource(R.drawable.phone_base);
		}
		else
		{
			// Any other type, such as UNKNOWN, gets the quit drawable.
			deviceType.setImageResource(R.drawable.quit);
		}
		os.setText(device.getOs());
		deleteDevice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Settings are changed here; the returned extra only lets the caller update its
				// own list.
				SettingsManager.getSettings().removeDevice(device); //delete the device
				Intent result = new Intent(); //create the result for the activity
				result.putExtra(Constants.device_to_show, device); //set the device for the result
				// This is a custom result code, 31, not RESULT_OK, so callers must check for
				// DEVICE_DELETED.
				setResult(Constants.DEVICE_DELETED, result); //set the result
				finish(); //end the activity
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// Finishing without setResult returns RESULT_CANCELED, so the caller leaves its list
		// unchanged.
		finish();
		return true;
	}
}
