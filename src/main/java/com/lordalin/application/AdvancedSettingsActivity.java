/*
 * Advanced settings screen holding a port picker; the up arrow simply closes it.
 */
package com.lordalin.application;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.NumberPicker;

public class AdvancedSettingsActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advanced_settings);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		NumberPicker picker = (NumberPicker) findViewById(R.id.port_picker);
		// The range 1 to 65535 covers every usable TCP port and leaves out 0.
		picker.setMinValue(1);
		picker.setMaxValue(65535);
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		return true;
	}

}
