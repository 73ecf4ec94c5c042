/*
 * Lists devices found on the network while discovery is on, and pairs with one, either by asking a
 * listed device or by answering a request from another. The activity registers as a NetListener in
 * onResume and unregisters in onPause. List and dialog changes made from the callbacks are posted
 * with runOnUiThread. The detected list and its adapter share one ArrayList, which is emptied on
 * pause so each resume starts from a fresh discovery. When a pairing is accepted by either side,
 * or refused on this side, terminate shows a toast and a notification, drops the listener and
 * closes the screen; a refusal from the other device only dismisses the wait dialog.
 */
package com.lordalin.application;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class PairingActivity extends AppCompatActivity implements NetListener {

    private ListView detected_devices;
    /**
     * Backing list of the adapter. It is changed only on the UI thread, each time followed by
     * notifyDataSetChanged, so the ListView stays in step with it.
     */
    private ArrayList<Device> detected;
    private DeviceAdapter deviceAdapter;
    /**
     * Wait dialog shown after this side asks to pair; it is dismissed by pairingAccepted or
     * pairingRefused.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing);
        getSupportActionBar().setTitle(R.string.adding_device);
        getSupportActionBar().setElevation(0);
        detected_devices = (ListView) findViewById(R.id.detect_devices_list);
        detected = new ArrayList<>();
        // The adapter is built on the detected list, so the list and the rows share positions.
        deviceAdapter = new DeviceAdapter(this, detected);
        detected_devices.setAdapter(deviceAdapter);
        detected_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position indexes detected directly because the adapter shows that same
                // list.
                final Device d = detected.get(i);
                // Only the request goes out here; the answer comes back later through
                // pairingAccepted or pairingRefused.
                NetService.askPairing(d);
                dialog = ProgressDialog.show(PairingActivity.this, "",
                        getString(R.string.waiting_answer) + " " + d.getName(), true);
                // The back key can close the wait dialog; dismissing it sends nothing to the other
                // device.
                dialog.setCancelable(true);
            }
        });
        // finish() called inside onCreate goes straight to onDestroy, so onResume never turns
        // discovery on without WiFi.
        if (!Utils.isWifiAvailable(this)){
            Toast.makeText(this, R.string.no_wifi_message, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void displayNewDevice(final Device device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // contains relies on Device.equals, so a device reported twice gets only one row.
                if (!detected.contains(device)) {
                    detected.add(device);
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void hideDisconnectedDevice(final Device device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check means a device that was never shown is ignored.
                if (detected.contains(device)) {
                    detected.remove(device);
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is started before the static NetService calls below if it is not already
        // running.
        if (!Utils.isMyServiceRunning(getApplicationContext(), NetService.class)) {
            startService(new Intent(getApplicationContext(), NetService.class));
        }
        // Discovery is on only while this screen is in the foreground; onPause turns it off again.
        NetService.setDiscovering(true);
        NetService.addNetListener(this);

        // Request code 3 is the same code that SendFileActivity checks in its permission result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the permission request is sent only after the user taps
                // Close on this dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.why_permission_title));
                builder.setMessage(getString(R.string.why_permission_message));
                builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(PairingActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    }
                });
                builder.show();
                Log.v("Continue", "Request");
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        3);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NetService.setDiscovering(false);
        NetService.removeNetListener(this);
        // Clearing the list drops rows that may be stale; the next resume's discovery fills it
        // again.
        detected.clear();
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * status true with a device reports the device as added; any other case reports it as not
     * added. Both paths post the same fixed notification id 4, so a new result replaces the
     * previous one.
     */
    public void terminate(final Device device, final boolean status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Android O and later need the notification channel to exist before a notification
                // is posted to it.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Utils.createNotificationChannel(PairingActivity.this);
                }
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(PairingActivity.this);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(PairingActivity.this, getString(R.string.app_name))
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(getText(R.string.app_name))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                if (status && device != null) {
                    builder.setContentText(device.getName() + " " + getText(R.string.device_added));
                    Toast.makeText(getApplicationContext(), device.getName() + " " + getText(R.string.device_added),
                            Toast.LENGTH_LONG).show();
                } else {

                    Toast.makeText(
                            getApplicationContext(),
                            device.getName() + " "
                                    + getString(R.string.device_not_added),
                            Toast.LENGTH_LONG).show();
                    builder.setContentText(device.getName() + " "
                            + getString(R.string.device_not_added));
                }
                notificationManager.notify(4, builder.build());

                // The listener is removed at once so no more callbacks reach the activity while it
                // finishes.
                NetService.removeNetListener(PairingActivity.this);
                finish();
            }
        });
    }

    /**
     * A new Device was detected on the network
     *
     * @param device {Device} : The new detected device
     */
    @Override
    public void newDeviceDetected(Device device) {
        displayNewDevice(device);
    }

    /**
     * A new Device was disconnected on the network
     *
     * @param device {Device} : The disconnected device
     */
    @Override
    public void deviceDiscoveryEnd(Device device) {
        // The end of discovery for a device is taken as its leaving, so its row is removed.
        hideDisconnectedDevice(device);
    }

    /**
     * Pairing was asked by an other Device
     *
     * @param device {Device} : The device asking to be paired
     */
    @Override
    public void pairingAsked(final Device device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Either button replies through NetService first and then closes the screen
                // through terminate.
                new AlertDialog.Builder(PairingActivity.this)
                        .setTitle(R.string.pair)
                        .setMessage(device.getName() + getString(R.string.ask_pair_message))
                        .setIcon(R.drawable.icon)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                NetService.acceptPairing(device);
                                terminate(device, true);
                            }
                        })
                        .setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                NetService.refusePairing(device);
                                terminate(device, false);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();

            }
        });
    }

    /**
     * Pairing was accepted by an other Device
     *
     * @param device {Device} : The device accepting the pairing
     */
    @Override
    public void pairingAccepted(Device device) {
        // The device is recorded in the saved settings before the screen closes; addDevice ignores
        // a device already stored and saves the settings.
        SettingsManager.getSettings().addDevice(device);
        dialog.dismiss();
        terminate(device, true);
    }

    /**
     * Pairing was refused by an other Device
     *
     * @param device {Device} : The device refusing the pairing
     */
    @Override
    public void pairingRefused(final Device device) {
        // After a refusal the screen stays open, so another device can be picked from the list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        PairingActivity.this.getApplicationContext(),
                        device.getName() + " " + getString(R.string.pairing_refused),
                        Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
    }

    @Override
    public void actionReceived(Action action) {

    }

    @Override
    public void newDeviceConnected(ArrayList<Device> devices) {

    }

    @Override
    public void deviceDisconnected(ArrayList<Device> devices, Device device) {

    }
}
