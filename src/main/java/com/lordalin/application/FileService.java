package com.lordalin.application;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Runs one file bundle transfer in the foreground, with a progress notification (id 2) whose
 * action cancels it. Sending serves SendFileActivity's zip; receiving fetches it from the sender's
 * IP address.
 */
public class FileService extends Service
{
	private FileExchanger exchanger;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && Constants.START_FILE_TRANSFER.equals(intent.getAction()))
		{
			FileTransfertInfo info = (FileTransfertInfo) intent.getSerializableExtra(Constants.file_transfert_info);
			boolean isSending = intent.getBooleanExtra(Constants.is_sending, false);
			Utils.createNotificationChannel(this);
			Intent stop = new Intent(this, FileService.class);
			stop.setAction(Constants.STOP_FILE_TRANSFER);
			NotificationCompat.Builder progress = new NotificationCompat.Builder(this, getString(R.string.app_name))
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(getText(R.string.app_name))
					.setOngoing(true)
					.setProgress(100, 0, false)
					.addAction(R.drawable.quit, getText(R.string.cancel), PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_UPDATE_CURRENT));
			startForeground(2, progress.build());
			try
			{
				// Sending takes the first caller, so no address is given.
				InetAddress address = isSending ? null : InetAddress.getByName(info.getAddress());
				exchanger = new FileExchanger(info.getFileSize(), address, isSending, this, progress);
				exchanger.start();
			}
			catch (UnknownHostException e)
			{
				Log.e("FileService", "Bad sender address", e);
				stopForeground(true);
			}
		}
		else if (intent != null && Constants.STOP_FILE_TRANSFER.equals(intent.getAction()) && exchanger != null)
		{
			exchanger.end();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
