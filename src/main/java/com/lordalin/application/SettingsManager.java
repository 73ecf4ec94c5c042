package com.lordalin.application;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;

/**
 * Static holder for one Settings object, stored with Java serialization in "continue_device_files"
 * under the app's files directory.
 */
public class SettingsManager {
    /**
     * Until loadSettings runs this is only a relative path; load and save both rebuild it under
     * getFilesDir().
     */
    private static File settingsFile = new File(Constants.deviceFile);
    private static Context context;
    private static Settings settings = new Settings();

    /**
     * Must run before saveSettings, which uses the context saved here. Any read failure, including
     * a missing file on first launch, falls back to empty Settings, and the method always returns
     * true.
     */
    public static boolean loadSettings(Context context) {
        SettingsManager.context = context; // context used to save data
        settingsFile = new File(SettingsManager.context.getFilesDir(), Constants.deviceFile);
        FileInputStream fis = null;
        ObjectInputStream is;

        try {
            fis = new FileInputStream(settingsFile);
            is = new ObjectInputStream(fis);
            settings = (Settings) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {
            settings = new Settings(); // If error, we have to re init the list
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException ignored) {
            }
        }
        return true;
    }

    public static void saveSettings() {

        // Writing happens on a new thread so the caller is not blocked; the object is written as
        // it is when the thread runs. One thread writes at a time, and Settings adds or removes no
        // device while it does.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (settings) {
                    FileOutputStream fos = null;
                    try {
                        settingsFile = new File(SettingsManager.context.getFilesDir(), Constants.deviceFile);
                        settingsFile.createNewFile(); // if file already exists will do nothing
                        fos = new FileOutputStream(settingsFile);
                        ObjectOutputStream os = new ObjectOutputStream(fos);
                        os.writeObject(settings);

                        os.flush();
                        os.close();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            if (fos != null)
                                fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }).start();

    }

    public static Settings getSettings() {
        return settings;
    }

    public static Device getThisDevice() {
        Device thisDevice = new Device();
        thisDevice.setName(Build.MODEL);
        thisDevice.setOs("Android " + android.os.Build.VERSION.RELEASE);
        thisDevice.setDeviceType(DeviceType.MOBILE);

        String id = getSettings().getId(); //If there is no id -> generate one and save it
        if (id != null && !id.isEmpty()) {
            thisDevice.setDeviceIdentifier(id);
        } else {
            // The id is a random int as text and may be negative. It is kept in memory and written
            // to disk only when saveSettings is called.
            id = String.valueOf(new Random().nextInt());
            getSettings().setId(id);
            thisDevice.setDeviceIdentifier(id);
        }

        return thisDevice;
    }

    /**
     * Returns if this device is paired with the passed device
     */
    public static boolean isKnownDevice(Device device) {
        // A null device counts as unknown. Matching relies on Device.equals through contains().
        return device != null && settings.getDevices().contains(device);
    }

}
