/*
 * Builds the settings screen from a SharedPreferences file and the system's battery-optimization
 * state. onCreate reads saved values into two checkboxes and wires listeners that write each
 * change back at once through one shared editor. It also links two text rows to other screens. The
 * battery checkbox sends the user to the system exemption request, and onActivityResult reads the
 * system's answer back into that checkbox, whose listener then stores it.
 */
package com.lordalin.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    /**
     * One editor from preferences serves every listener; each change is written with apply, so the
     * caller does not wait for the disk write.
     */
    private SharedPreferences.Editor edit;
    private CheckBox bypassBatterieLimits = null; //Separate declaration, so we can access the field in onActivityResult

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //Change title
        getSupportActionBar().setTitle(R.string.settings);

        getSupportActionBar().setElevation(0); //Disable the elevation

        preferences = getSharedPreferences(Constants.preferenceFileKey, MODE_PRIVATE);
        edit = preferences.edit();


        //Button for run in background
        final CheckBox runInBackground = (CheckBox)findViewById(R.id.runInBackground);
        // The saved value is set before the listener is attached, so restoring it neither writes
        // it again nor shows the warning.
        runInBackground.setChecked(preferences.getBoolean(Constants.run_in_background, false));

        runInBackground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                //Save new value
                edit.putBoolean(Constants.run_in_background, isChecked);
                edit.apply();

                //Show Warning
                 if (isChecked && !preferences.getBoolean(Constants.bypass_batterie_pref, false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(getString(R.string.power_limitations));
                    builder.setMessage(R.string.power_limitations_message);
                    // The listener does nothing; like any AlertDialog button, a click already
                    // dismisses the dialog.
                    builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                }

            }
        });

        final TextView see_device_list = (TextView)findViewById(R.id.see_device_list_button);
        see_device_list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The touch listener consumes every event by returning true, which stops the
                // view's own handling, so the event is passed on by hand; without this the click
                // listener below would never fire.
                see_device_list.onTouchEvent(motionEvent);

                // Press turns on the hover color and release clears it; other actions such as a
                // move leave the color as it is.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    see_device_list.setBackgroundColor(getResources().getColor(R.color.hoverBackground));
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    see_device_list.setBackgroundColor(Color.TRANSPARENT);
                }
                return true;
            }
        });

        see_device_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                see_device_list.setBackgroundColor(Color.TRANSPARENT);
                Intent i = new Intent(SettingsActivity.this, DeviceListActivity.class);
                SettingsActivity.this.startActivity(i);
            }
        });

        bypassBatterieLimits = (CheckBox)findViewById(R.id.bypass_batterie_limit);
        bypassBatterieLimits.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            //Android 6 only
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                //Save value
                edit.putBoolean(Constants.bypass_batterie_pref, b);
                // The box's state is stored before any system request; if the user then declines,
                // onActivityResult unchecks the box and this listener runs again to store false.
                edit.apply();

                if (b && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent();
                    String packageName = getPackageName();
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // An app that is already exempt starts no request, so checking the box then
                    // only saves true. Unchecking never reaches this branch and leaves the system
                    // exemption as it is.
                    if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                        intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        // The request code lets onActivityResult tell this result apart from
                        // others.
                        startActivityForResult(intent, Constants.IGNORE_OPTIMIZATIONS);
                    }
                }
            }

        });

        //Advanced Settings are hidden

        final TextView advanced_settings = (TextView) findViewById(R.id.advanced_settings_text);
        // GONE hides the row and takes away its space; the listeners below stay attached but
        // cannot be reached unless something makes the row visible again.
        advanced_settings.setVisibility(View.GONE);

        //See advanced settings
        advanced_settings.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Forwarded for the same reason as on the device list row, since this listener
                // also returns true.
                advanced_settings.onTouchEvent(motionEvent);

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    advanced_settings.setBackgroundColor(getResources().getColor(R.color.hoverBackground));
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    advanced_settings.setBackgroundColor(Color.TRANSPARENT);
                }
                return true;
            }
        });

        advanced_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, AdvancedSettingsActivity.class);
                SettingsActivity.this.startActivity(i);
            }
        });

        //Check if checkbox should be checked

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Below Android 6 the box keeps its layout state. On 6 and up it mirrors the system, and
        // because its listener is already attached, a change here (for example unchecked to
        // checked) also stores the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bypassBatterieLimits.setChecked(pm.isIgnoringBatteryOptimizations(getPackageName()));
        }
    }

    //Called after the battery optimization request
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the battery request is handled, and the result code is ignored, since the answer is
        // read from PowerManager itself.
        if (requestCode == Constants.IGNORE_OPTIMIZATIONS) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If the request was declined, false unchecks the box and its listener stores
                // false. If it was granted, the box is already checked, so nothing changes.
                bypassBatterieLimits.setChecked(pm.isIgnoringBatteryOptimizations(getPackageName()));
            }
        }
    }
}
