/*
 * Screen that sends the typed or shared text to a chosen connected device as a BROWSE action, then
 * closes. It is registered with NetService only while in front, from onResume to onPause. Each
 * connect or disconnect callback reloads the selector from NetService.getConnectedDevices() on the
 * UI thread. Without Wi-Fi it shows a message and finishes right after setup.
 */
package com.lordalin.application;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class BrowseTo extends AppCompatActivity implements NetListener
{
	private DeviceSelector deviceSelector;
	private EditText urlField;
	private Button cancel, send;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_to);
		getSupportActionBar().setElevation(0);
		urlField = (EditText) findViewById(R.id.urlField);
		cancel = (Button) findViewById(R.id.cancelButton);
		send = (Button) findViewById(R.id.sendButton);
		deviceSelector = (DeviceSelector) findViewById(R.id.deviceSelector);
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// The text box may grow to 60% of the screen height, for example 1152 px on a 1920 px
		// display.
		urlField.setMaxHeight((int) (size.y * .6f));
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Null when no device is listed, since the spinner then has no selection.
				Device recipient = deviceSelector.getSelectedItem();
				Action action = new Action(SettingsManager.getThisDevice(), recipient);
				action.setActionType(ActionType.BROWSE);
				// The text is sent as UTF-8 bytes; é, for example, becomes two bytes.
				action.setData(urlField.getText().toString().getBytes(Charset.forName("UTF-8")));
				NetService.sendAction(action);
				finish();
			}
		});
		Intent receivedIntent = getIntent();
		if (receivedIntent != null)
		{
			// Only plain-text shares prefill the field, taking the text from EXTRA_TEXT.
			if (receivedIntent.getType().equals("text/plain"))
			{
				String text = receivedIntent.getStringExtra(Intent.EXTRA_TEXT);
				urlField.setText(text);
			}
		}
		if (!Utils.isWifiAvailable(this))
		{
			Toast.makeText(this, R.string.no_wifi_message, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		deviceSelector.setDevices(NetService.getConnectedDevices());
		NetService.addNetListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		NetService.removeNetListener(this);
	}

	/**
	 * Discovery, pairing and incoming actions need no response on this screen.
	 */
	@Override
	public void newDeviceDetected(Device device)
	{

	}

	@Override
	public void deviceDiscoveryEnd(Device device)
	{

	}

	@Override
	public void pairingAsked(Device device)
	{

	}

	@Override
	public void pairingAccepted(Device device)
	{

	}

	@Override
	public void pairingRefused(Device device)
	{

	}

	@Override
	public void actionReceived(Action action)
	{

	}

	@Override
	public void newDeviceConnected(ArrayList<Device> devices)
	{
		// The devices argument is ignored; the list is read again from NetService and applied on
		// the UI thread, where view changes must run.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				deviceSelector.setDevices(NetService.getConnectedDevices());
			}
		});
	}

	@Override
	public void deviceDisconnected(ArrayList<Device> devices, Device device)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				deviceSelector.setDevices(NetService.getConnectedDevices());
			}
		});
	}
}
