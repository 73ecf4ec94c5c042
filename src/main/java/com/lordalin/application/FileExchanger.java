/*
 * Moves one zip bundle over a TCP socket on port 8579 on its own thread and updates a progress
 * notification as it goes. As sender it listens and streams SendFileActivity.inputStream to the
 * first connection from the expected address. As receiver it connects to that address, saves the
 * bundle in the public Downloads folder, then unpacks it into Downloads/Continue. The volatile run
 * flag is shared with end(), which another thread calls to cancel.
 */
package com.lordalin.application;

import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileExchanger extends Thread
{

	private NotificationCompat.Builder progress;
	private FileService service;
	private ServerSocket send;
	private long fileSize;
	private Socket receive;
	private int port;
	/**
	 * Fraction of fileSize moved so far, from 0 to 1; for a 4096-byte file each 2048-byte chunk
	 * adds 0.5, shown as 50 percent.
	 */
	private double previousProgress = 0;
	private InetAddress address;
	private boolean isSending;
	private volatile boolean run = true;
	private File continueDownloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "Continue" + File.separator);
	private File fileToSend;
	/**
	 * fileSize must be the byte count of the bundle, because the progress divides by it.
	 */
	public FileExchanger(long fileSize, InetAddress address, boolean isSending, FileService service, NotificationCompat.Builder progress)
	{
		this.address = address;
		this.isSending = isSending;
		try
		{
			fileToSend = File.createTempFile("bundle","zip", service.getCacheDir());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		this.fileSize = fileSize;
		this.service = service;
		this.progress = progress;
		// Both sides use this fixed port, so sender and receiver meet only if they agree on it.
		port = 8579;
	}

	@Override
	public void run()
	{
		FileOutputStream fileOutputStream = null;
		InputStream inputStream = null;
		DataInputStream dataInputStream = null;
		DataOutputStream dataOutputStream = null;
		byte[] buffer = new byte[2048];
		int nread = 0;
		if (isSending)
		{
			Socket socket = null;
			try
			{
				send = new ServerSocket(port);
				socket = send.accept();
				// Connections from any other host are closed and waiting resumes; with a null
				// address the first connection is taken.
				while (address != null && !address.equals(socket.getInetAddress()))
				{
					socket.close();
					socket = send.accept();
				}
				dataOutputStream = new DataOutputStream(socket.getOutputStream());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// With no peer to send to, the transfer ends as a cancelled one.
				run = false;
			}
			if (run)
			{
				try
				{
					long lastNotif = 0;
					// The source is a static stream shared through SendFileActivity; it is closed
					// here once sent.
					inputStream = SendFileActivity.inputStream;
					// read is called before run is checked, so after end() at most one more chunk
					// is read, and it is not written.
					while ((nread = inputStream.read(buffer)) > 0 && run)
					{
						dataOutputStream.write(buffer, 0, nread);
						previousProgress += nread / (double) fileSize;
						progress.setProgress(100, (int) (previousProgress * 100), false);
						// Notification updates are limited to about one per second (10^9
						// nanoseconds), while the progress value itself changes with each chunk.
						if (System.nanoTime() - lastNotif > Math.pow(10, 9))
						{
							NotificationManagerCompat.from(service).notify(2, progress.build());
							lastNotif = System.nanoTime();
						}
					}
					dataOutputStream.flush();
					inputStream.close();
					dataOutputStream.close();
					new File(service.getFilesDir(), "bundle.zip").delete();
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// A peer that hangs up fails the transfer: it is not shown as finished.
					run = false;
				}
			}
			// The port is freed whatever happened, so that the next transfer can open it.
			try
			{
				if (socket != null)
					socket.close();
				if (send != null)
					send.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				receive = new Socket(address, port);
				dataInputStream = new DataInputStream(receive.getInputStream());
				// The bundle is written under a fixed name, so a new transfer overwrites one not
				// yet unpacked.
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bundle.zip");
				Log.v("Continue", file.getAbsolutePath());
				fileOutputStream = new FileOutputStream(file);
				long lastNotif = 0;
				while ((nread = dataInputStream.read(buffer)) > 0 && run)
				{
					fileOutputStream.write(buffer, 0, nread);
					previousProgress += nread / (double) fileSize;
					progress.setProgress(100, (int) (previousProgress * 100), false);
					if (System.nanoTime() - lastNotif > Math.pow(10, 9))
					{
						NotificationManagerCompat.from(service).notify(2, progress.build());
						lastNotif = System.nanoTime();
					}
				}
				fileOutputStream.flush();
				fileOutputStream.close();
				dataInputStream.close();
				receive.close();
				ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file));
				ZipEntry zipEntry = zipInputStream.getNextEntry();
				continueDownloadDir.mkdirs();
				// Cancelling stops unpacking between entries and leaves files already written in
				// place.
				while (zipEntry != null && run)
				{
					// Example: an entry named ../x resolves to Downloads/x, which fails the prefix
					// check and is skipped; the added separator also rejects a sibling folder such
					// as Continue2.
					File filePath = new File(continueDownloadDir, zipEntry.getName());
					// skip entries whose name would place them outside the download directory
					if (filePath.getCanonicalPath().startsWith(continueDownloadDir.getCanonicalPath() + File.separator))
					{
						// Entries may sit in folders; a folder entry only makes its folder.
						filePath.getParentFile().mkdirs();
						if (zipEntry.isDirectory())
						{
							filePath.mkdirs();
						}
						else
						{
							FileOutputStream fos = new FileOutputStream(filePath);
							// Reads until the current entry ends, since ZipInputStream returns -1
							// at each entry boundary.
							while ((nread = zipInputStream.read(buffer)) > 0)
							{
								fos.write(buffer, 0, nread);
							}
							fos.close();
						}
					}
					zipEntry = zipInputStream.getNextEntry();
				}
				zipInputStream.closeEntry();
				zipInputStream.close();
				file.delete();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// A dropped connection or a broken archive is not shown as received.
				run = false;
			}
			finally
			{
				try
				{
					if (fileOutputStream != null)
						fileOutputStream.close();
					if (receive != null)
						receive.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		try
		{
			// The final notification change comes at least two seconds after the transfer stops.
			Thread.sleep(2000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// run still true means the transfer went through and end() was not called: the
		// notification stays but becomes dismissable, loses its actions and shows a finished text.
		// Otherwise it is removed along with the foreground state.
		if (run)
		{
			service.stopForeground(false);
			progress.setProgress(0, 0, false);
			progress.setOngoing(false);
			// mActions is the builder's action list; clearing it removes the buttons before the
			// last notify.
			progress.mActions.clear();
			if (isSending)
			{
				progress.setContentText(service.getString(R.string.finish));
			}
			else
			{
				progress.setContentText(service.getString(R.string.download_available));
			}
			NotificationManagerCompat.from(service).notify(2, progress.build());
		}
		else
		{
			service.stopForeground(true);
			NotificationManagerCompat.from(service).cancel(2);
			Log.v("Continue", "Service closed");
		}
	}

	public void end()
	{
		// It only sets the flag; the loops see it at their next check.
		run = false;
	}
}
