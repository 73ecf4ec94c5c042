/*
 * Compound view, built in code, that lets the user pick a connected device from a spinner. While
 * the list is empty it hides the spinner and shows a no-device text, an indeterminate progress bar
 * and a hint that detection can be slow. setDevices switches between these two states. Screens
 * feed it from NetService and read the choice with getSelectedItem.
 */
package com.lordalin.application;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceSelector extends LinearLayout
{
	private Spinner spinner;
	private TextView textView;
	private TextView detecting;
	private DeviceAdapter adapter;
	private ArrayList<Device> devices;
	private ProgressBar searching;

	public DeviceSelector(Context context)
	{
		super(context);
		// All three constructors run init, so the view works both when inflated from XML and when
		// created in code.
		init();
	}

	public DeviceSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public DeviceSelector(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		spinner = new Spinner(getContext());
		textView = new TextView(getContext());
		searching = new ProgressBar(getContext());
		detecting = new TextView(getContext());
		textView.setText(getContext().getString(R.string.no_device_available));
		textView.setTextColor(getResources().getColor(R.color.white));
		textView.setGravity(Gravity.CENTER);
		detecting.setText(getContext().getString(R.string.detecting_can_be_slow));
		detecting.setTextColor(getResources().getColor(R.color.white));
		detecting.setGravity(Gravity.CENTER);
		devices = new ArrayList<>();
		// The adapter keeps this initial list as its own storage; later lists are copied into it.
		adapter = new DeviceAdapter(getContext(), devices);
		adapter.setDropDownViewResource(R.layout.device_adapter);
		spinner.setAdapter(adapter);
		searching.setIndeterminate(true);
		// The initial state matches an empty list.
		searching.setVisibility(VISIBLE);
		textView.setVisibility(VISIBLE);
		spinner.setVisibility(GONE);
		detecting.setVisibility(VISIBLE);
		spinner.setGravity(Gravity.CENTER);
		// The order of the children sets the vertical order: spinner, message, progress bar, hint.
		addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(searching, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
		addView(detecting, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
	}

	public void setDevices(ArrayList<Device> devices)
	{
		this.devices = devices;
		// clear and addAll act on the adapter's own list, so the caller's list is never emptied;
		// passing an empty list brings back the searching state.
		adapter.clear();
		adapter.addAll(devices);
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0)
		{
			spinner.setVisibility(GONE);
			textView.setVisibility(VISIBLE);
			searching.setVisibility(VISIBLE);
			detecting.setVisibility(VISIBLE);
		}
		else
		{
			spinner.setVisibility(VISIBLE);
			textView.setVisibility(GONE);
			searching.setVisibility(GONE);
			detecting.setVisibility(GONE);
		}
		Log.v("Continue", "Changed " + adapter.getCount());
	}

	public Device getSelectedItem()
	{
		// Null when the spinner holds no devices.
		return (Device) spinner.getSelectedItem();
	}
}
