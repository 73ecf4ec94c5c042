/*
 * Lets the user type, or receive prefilled, text and send it to one connected device as a
 * clipboard-share action. onCreate sets up the field, buttons and device selector, then closes at
 * once when no Wi-Fi is available. While the screen is in front it is registered as a network
 * listener, and connection changes refresh the device list. Sending builds an Action from this
 * device to the chosen one and hands it to NetService.
 */
package com.lordalin.application;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class ShareClipboard extends AppCompatActivity implements NetListener {

    private AppCompatEditText textToSend;
    private AppCompatButton cancel, send;
    private DeviceSelector deviceSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_clipboard);
        getSupportActionBar().setElevation(0);

        textToSend = (AppCompatEditText) findViewById(R.id.textToSend);
        send = (AppCompatButton) findViewById(R.id.sendButton2);
        cancel = (AppCompatButton) findViewById(R.id.cancelButton2);
        deviceSelector = (DeviceSelector) findViewById(R.id.deviceSelector2);

        //Resize EditText
        Display display = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        // Caps the text field at 60% of the screen height; for example, 1920 px gives 1152 px.
        textToSend.setMaxHeight((int) (p.y * 0.6F));

        Intent i = getIntent();
        if (i != null) {
            // Text can be prefilled through the extra "com.lordalin.text_to_send"; a null or empty
            // extra leaves the field as it is.
            String s = i.getStringExtra(Constants.text_to_send);
            if (s != null && !s.isEmpty())
                textToSend.setText(s);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Device receiver = deviceSelector.getSelectedItem();

                // An empty field or no selected device makes the click do nothing and keeps the
                // screen open.
                if (textToSend.getText().length() > 0 && receiver != null) {
                    // getThisDevice describes this phone; if no id is stored yet, it makes a
                    // random one and puts it in the settings.
                    Action action = new Action(SettingsManager.getThisDevice(), receiver);
                    action.setActionType(ActionType.SHARE_CLIPBOARD);
                    action.setData(textToSend.getText().toString().getBytes(Charset.forName("UTF-8")));
                    NetService.sendAction(action);
                    finish();
                }
            }
        });

        // Checked after the listeners are set; finishing inside onCreate skips onResume, so on
        // this path the network listener is never registered.
        if (!Utils.isWifiAvailable(this)) {
            Toast.makeText(this, R.string.no_wifi_message, Toast.LENGTH_LONG).show();
            finish();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is refilled each time the screen returns, because no listener is registered
        // while it is paused and connections may change in that time.
        deviceSelector.setDevices(NetService.getConnectedDevices());
        NetService.addNetListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NetService.removeNetListener(this);
    }

    @Override
    public void newDeviceDetected(Device device) {

    }

    @Override
    public void deviceDiscoveryEnd(Device device) {

    }

    @Override
    public void newDeviceConnected(ArrayList<Device> allConnectedDevices) {
        // The passed list is not used; the selector is refilled from NetService on the UI thread,
        // whichever thread delivered the event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceSelector.setDevices(NetService.getConnectedDevices());
            }
        });
    }

    @Override
    public void deviceDisconnected(ArrayList<Device> allConnectedDevices, Device disconnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceSelector.setDevices(NetService.getConnectedDevices());
            }
        });

    }

    /**
     * The screen does nothing for the remaining network events.
     */
    @Override
    public void actionReceived(Action action) {

    }

    @Override
    public void pairingAsked(Device pairingDevice) {

    }

    @Override
    public void pairingAccepted(Device pairingDevice) {

    }

    @Override
    public void pairingRefused(Device pairingDevice) {

    }
}
