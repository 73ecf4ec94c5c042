/*
 * Static helpers for the screens and services: Wi-Fi state and the IPv4 address as text, a check
 * whether a service class is running, the notification channel that builders with the app-name id
 * need, and Java serialization of objects to and from byte arrays, as used for Actions and their
 * payloads.
 */
package com.lordalin.application;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Helpers shared by the screens and the services.
 */
public class Utils
{
	public static boolean isWifiAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Gives false when no Wi-Fi network is reported at all, or when the reported one is not
		// connected.
		return wifi != null && wifi.isConnected();
	}

	@SuppressWarnings("deprecation")
	public static boolean isMyServiceRunning(Context context, Class<?> serviceClass)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so no cap on the list can hide the one
		// sought; matching is by full class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The channel id is the app name, as the notification builders use it.
	 */
	public static void createNotificationChannel(Context context)
	{
		// Channels exist from Android 8 on, and older versions ignore the channel id, so nothing
		// is created there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String name = context.getString(R.string.app_name);
			NotificationChannel channel = new NotificationChannel(name, name, NotificationManager.IMPORTANCE_DEFAULT);
			context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}

	/**
	 * This device's Wi-Fi address as text, such as "192.168.1.12".
	 */
	@SuppressWarnings("deprecation")
	public static String getLocalIpAddress(Context context)
	{
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// getIpAddress gives the IPv4 address as an int with the first octet in the lowest byte,
		// and formatIpAddress turns that into dotted text.
		return Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
	}

	public static byte[] serialize(Object object)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closing before toByteArray flushes the stream's buffered block data into the bytes.
			out.close();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Gives null on failure, such as an object in the graph that is not serializable.
			return null;
		}
	}

	/**
	 * Gives null for bytes that hold no object of a known class.
	 */
	public static Object deserialize(byte[] data)
	{
		try
		{
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			Object object = in.readObject();
			in.close();
			return object;
		}
		catch (IOException | ClassNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
