package com.lordalin.application;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class FileTransferTest extends AppTestCase
{
	/** Serves the files of a test folder, as the system's document picker would. */
	public static class PickedFiles extends ContentProvider
	{
		static File folder;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			File file = new File(folder, uri.getLastPathSegment());
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			cursor.addRow(new Object[]{file.getName(), file.length()});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
		{
			return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	private final Map<String, byte[]> files = new HashMap<>();

	@Before
	public void makeFiles() throws Exception
	{
		PickedFiles.folder = folder.newFolder();
		Robolectric.setupContentProvider(PickedFiles.class, "files.test");
		files.put("a.txt", "first file".getBytes("UTF-8"));
		byte[] big = new byte[300000];
		new java.util.Random(7).nextBytes(big);
		files.put("b.bin", big);
		for (Map.Entry<String, byte[]> file : files.entrySet())
		{
			Files.write(new File(PickedFiles.folder, file.getKey()).toPath(), file.getValue());
		}
	}

	/** Taps Browse and answers the picker with both files. */
	private void pickFiles(SendFileActivity screen)
	{
		screen.findViewById(R.id.browseFile).performClick();
		Intent picker = shadowOf(screen).getNextStartedActivity();
		ClipData clip = ClipData.newRawUri("", Uri.parse("content://files.test/a.txt"));
		clip.addItem(new ClipData.Item(Uri.parse("content://files.test/b.bin")));
		Intent picked = new Intent();
		picked.setClipData(clip);
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, picked);
	}

	private Map<String, byte[]> unzip(InputStream in) throws Exception
	{
		Map<String, byte[]> entries = new HashMap<>();
		ZipInputStream zip = new ZipInputStream(in);
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = zip.read(buffer)) > 0; )
			{
				bytes.write(buffer, 0, n);
			}
			entries.put(entry.getName(), bytes.toByteArray());
		}
		zip.close();
		return entries;
	}

	private Notification transferNotification()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
	}

	private void awaitTransferText(final int text) throws Exception
	{
		await("the notification says " + app.getString(text), new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return transferNotification() != null && app.getString(text).equals(shadowOf(transferNotification()).getContentText());
			}
		});
	}

	private void assertSameFiles(Map<String, byte[]> received)
	{
		assertEquals(files.keySet(), received.keySet());
		for (String name : files.keySet())
		{
			assertArrayEquals(name, files.get(name), received.get(name));
		}
	}

	@Test
	public void pickedFilesAreZippedAndStreamedToTheDesktop() throws Exception
	{
		startPeer(true);
		SendFileActivity screen = openFromLauncher(R.id.sendFileButtonMain, SendFileActivity.class);
		awaitSelector(screen.findViewById(R.id.deviceSelectorSendFile), true);
		// No file picked yet: nothing happens.
		screen.findViewById(R.id.sendFileButton).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.zippingProgress).getVisibility());

		pickFiles(screen);
		assertEquals("a.txt;b.bin;", ((TextView) screen.findViewById(R.id.fileField)).getText().toString());
		screen.findViewById(R.id.sendFileButton).performClick();
		await("the peer gets the bundle", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return peer.bundles.size() == 1;
			}
		});
		assertSameFiles(unzip(new FileInputStream(peer.bundles.get(0))));
		awaitTransferText(R.string.finish);
	}

	@Test
	public void withoutDeviceNothingIsSentAndThePickIsRestored() throws Exception
	{
		SendFileActivity screen = open(SendFileActivity.class);
		pickFiles(screen);
		screen.findViewById(R.id.sendFileButton).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.zippingProgress).getVisibility());
		assertFalse(isRunning(FileService.class));

		final TextView field = (TextView) open(SendFileActivity.class).findViewById(R.id.fileField);
		await("the last pick comes back", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return "a.txt;b.bin;".equals(field.getText().toString());
			}
		});
	}

	/** The stand-in sends a bundle of both files and one entry aimed outside the download folder. */
	private void peerSendsBundle() throws Exception
	{
		awaitPhoneAndPeer();
		File bundle = folder.newFile("bundle.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle));
		files.put("../outside.txt", "out".getBytes("UTF-8"));
		for (Map.Entry<String, byte[]> file : files.entrySet())
		{
			zip.putNextEntry(new ZipEntry(file.getKey()));
			zip.write(file.getValue());
		}
		zip.close();
		files.remove("../outside.txt");
		peer.sendBundle(peer.phone, bundle);
	}

	@Test
	public void bundleFromDesktopIsUnpackedInDownloads() throws Exception
	{
		peerSendsBundle();
		awaitTransferText(R.string.download_available);
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		Map<String, byte[]> received = new HashMap<>();
		for (File file : new File(downloads, "Continue").listFiles())
		{
			received.put(file.getName(), Files.readAllBytes(file.toPath()));
		}
		assertSameFiles(received);
		assertFalse(new File(downloads, "outside.txt").exists());
	}

	@Test
	public void cancelActionStopsTheTransfer() throws Exception
	{
		peerSendsBundle();
		await("the progress notification", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return transferNotification() != null;
			}
		});
		Notification.Action cancel = transferNotification().actions[0];
		assertEquals("Cancel", cancel.title.toString());
		cancel.actionIntent.send();
		assertEquals(Constants.STOP_FILE_TRANSFER, shadowOf(app).peekNextStartedService().getAction());
		await("the notification goes", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return transferNotification() == null;
			}
		});
	}
}
