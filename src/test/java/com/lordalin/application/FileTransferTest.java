/*
 * Tests sending and receiving zipped file bundles between the app and a DesktopPeer in the
 * cluster. makeFiles writes the test files into a folder that PickedFiles serves, and pickFiles
 * answers the send screen's picker with content URIs into that folder. SendFileActivity zips the
 * picks, FileService serves the zip, and the peer keeps what it receives in bundles. To test
 * receiving, peerSendsBundle builds a zip that the peer sends to the phone. Progress is read from
 * FileService's notification with id 2, while await keeps calling runSystem so that started
 * services are created and main-thread work runs.
 */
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
import java.net.ServerSocket;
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
		/**
		 * Static because the system creates the provider itself; makeFiles sets it before each
		 * test picks anything.
		 */
		static File folder;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			File file = new File(folder, uri.getPath());
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			// Only the name and size columns are returned, whatever projection is asked for.
			cursor.addRow(new Object[]{file.getName(), file.length()});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
		{
			// A missing file throws FileNotFoundException here, which is how a test makes one pick
			// unreadable.
			return ParcelFileDescriptor.open(new File(folder, uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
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
		// files.test is the authority that the picked URIs in pickFiles use.
		Robolectric.setupContentProvider(PickedFiles.class, "files.test");
		files.put("a.txt", "first file".getBytes("UTF-8"));
		// 300000 random bytes from seed 7 give a large file that barely compresses and holds the
		// same bytes on every run.
		byte[] big = new byte[300000];
		new java.util.Random(7).nextBytes(big);
		files.put("b.bin", big);
		for (Map.Entry<String, byte[]> file : files.entrySet())
		{
			Files.write(new File(PickedFiles.folder, file.getKey()).toPath(), file.getValue());
		}
	}

	/** Taps Browse and answers the picker with the files named. */
	private void pickFiles(SendFileActivity screen, String... names)
	{
		screen.findViewById(R.id.browseFile).performClick();
		Intent picker = shadowOf(screen).getNextStartedActivity();
		// newRawUri holds the first name; the rest are added as further items, as a pick of
		// several files returns them.
		ClipData clip = ClipData.newRawUri("", Uri.parse("content://files.test/" + names[0]));
		for (int i = 1; i < names.length; i++)
		{
			clip.addItem(new ClipData.Item(Uri.parse("content://files.test/" + names[i])));
		}
		Intent picked = new Intent();
		picked.setClipData(clip);
		// Delivers the result to the screen as if the picker had closed with these files chosen.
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
			// read gives -1 at the end of each entry, which ends this loop; a directory entry
			// gives an empty array.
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
		// Gives null while no notification with id 2 is showing.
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
		// The names must match exactly, so an extra or missing entry fails before any contents are
		// compared.
		assertEquals(files.keySet(), received.keySet());
		for (String name : files.keySet())
		{
			assertArrayEquals(name, files.get(name), received.get(name));
		}
	}

	private void awaitBundles(final int count) throws Exception
	{
		await("the peer gets the bundle", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return peer.bundles.size() == count;
			}
		});
	}

	@Test
	public void pickedFilesAreZippedAndStreamedToTheDesktop() throws Exception
	{
		startPeer(true);
		SendFileActivity screen = openFromLauncher(R.id.sendFileButtonMain, SendFileActivity.class);
		awaitSelector(screen.findViewById(R.id.deviceSelectorSendFile), true);
		// No file picked yet: nothing happens.
		screen.findViewById(R.id.sendFileButton).performClick();
		// zippingProgress staying GONE shows that no zip was started.
		assertEquals(View.GONE, screen.findViewById(R.id.zippingProgress).getVisibility());

		pickFiles(screen, "a.txt", "b.bin");
		// The field lists each picked file's display name followed by a semicolon.
		assertEquals("a.txt;b.bin;", ((TextView) screen.findViewById(R.id.fileField)).getText().toString());
		screen.findViewById(R.id.sendFileButton).performClick();
		awaitBundles(1);
		assertSameFiles(unzip(new FileInputStream(peer.bundles.get(0))));
		// Success must also reach the transfer notification, not only the peer.
		awaitTransferText(R.string.finish);
	}

	/** Opens the file screen from the launcher and sends the files named to the stand-in. */
	private SendFileActivity send(String... names) throws Exception
	{
		SendFileActivity screen = openFromLauncher(R.id.sendFileButtonMain, SendFileActivity.class);
		awaitSelector(screen.findViewById(R.id.deviceSelectorSendFile), true);
		pickFiles(screen, names);
		screen.findViewById(R.id.sendFileButton).performClick();
		return screen;
	}

	@Test
	public void sameNamesAreKeptAndAFailedZipIsNotSent() throws Exception
	{
		startPeer(true);
		// A picked file that can't be read: nothing is sent, and Send comes back.
		final SendFileActivity screen = send("a.txt", "missing.txt");
		await("Send comes back", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return screen.findViewById(R.id.sendFileButton).getVisibility() == View.VISIBLE;
			}
		});
		// A failed zip must not start a transfer service.
		assertFalse(isRunning(FileService.class));

		// Files of the same name from two folders are both sent.
		new File(PickedFiles.folder, "docs").mkdir();
		Files.write(new File(PickedFiles.folder, "docs/a.txt").toPath(), "second file".getBytes("UTF-8"));
		send("a.txt", "docs/a.txt");
		awaitBundles(1);
		Map<String, byte[]> entries = unzip(new FileInputStream(peer.bundles.get(0)));
		// Once the first a.txt is removed, exactly one entry must remain, the second file, under
		// whatever name the zip gave it.
		assertArrayEquals(files.get("a.txt"), entries.remove("a.txt"));
		assertEquals("second file", new String(entries.values().iterator().next(), "UTF-8"));
	}

	private void awaitNotificationGone() throws Exception
	{
		await("the notification goes", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return transferNotification() == null;
			}
		});
	}

	/** The transfer starts, then its notification goes without a word of success. */
	private void awaitFailedTransfer() throws Exception
	{
		await("the transfer starts", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// The ongoing flag is set on the progress notification that FileService posts when
				// a transfer begins.
				return transferNotification() != null && (transferNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0;
			}
		});
		awaitNotificationGone();
	}

	@Test
	public void failedSendsFreeThePortAndAreNotCalledFinished() throws Exception
	{
		startPeer(true);
		// More than the connection holds, so the phone is still writing when the stand-in hangs up.
		byte[] big = new byte[8000000];
		// Seed 3 keeps the 8000000 bytes the same on every run.
		new java.util.Random(3).nextBytes(big);
		Files.write(new File(PickedFiles.folder, "c.bin").toPath(), big);
		peer.hangUp = true;
		send("c.bin");
		awaitFailedTransfer();
		// The send after a failed one must still finish, which it can only do if the failed
		// transfer let go of port 8579.
		peer.hangUp = false;
		send("a.txt", "b.bin");
		awaitBundles(1);
		awaitTransferText(R.string.finish);
		// Another program holds the port.
		ServerSocket taken = new ServerSocket(8579);
		try
		{
			// With 8579 bound elsewhere, the transfer still posts its notification, then removes
			// it without finishing.
			send("a.txt", "b.bin");
			awaitFailedTransfer();
		}
		finally
		{
			// Closed in finally, so a failed assertion does not leave the port bound for later
			// tests.
			taken.close();
		}
	}

	@Test
	public void withoutDeviceNothingIsSentAndThePickIsRestored() throws Exception
	{
		// No peer is started, so no device can be selected and Send must do nothing.
		SendFileActivity screen = open(SendFileActivity.class);
		pickFiles(screen, "a.txt", "b.bin");
		screen.findViewById(R.id.sendFileButton).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.zippingProgress).getVisibility());
		assertFalse(isRunning(FileService.class));

		// A second screen, opened afresh, must show the earlier pick again.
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
		// This entry is in files only while the zip is written and is removed afterwards, so the
		// checks on the receiving side expect it to be absent.
		files.put("../outside.txt", "out".getBytes("UTF-8"));
		// A directory entry followed by a file inside it checks that folders in the bundle are
		// recreated.
		zip.putNextEntry(new ZipEntry("docs/"));
		zip.putNextEntry(new ZipEntry("docs/c.txt"));
		zip.write("in a folder".getBytes("UTF-8"));
		for (Map.Entry<String, byte[]> file : files.entrySet())
		{
			zip.putNextEntry(new ZipEntry(file.getKey()));
			zip.write(file.getValue());
		}
		zip.close();
		files.remove("../outside.txt");
		// Sent straight to the phone, which awaitPhoneAndPeer made sure the peer had heard.
		peer.sendBundle(peer.phone, bundle);
	}

	@Test
	public void bundleFromDesktopIsUnpackedInDownloads() throws Exception
	{
		peerSendsBundle();
		awaitTransferText(R.string.download_available);
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		Map<String, byte[]> received = new HashMap<>();
		// Only plain files are compared, so the docs folder is skipped here and checked on its own
		// below.
		for (File file : new File(downloads, "Continue").listFiles())
		{
			if (file.isFile())
			{
				received.put(file.getName(), Files.readAllBytes(file.toPath()));
			}
		}
		assertSameFiles(received);
		assertEquals("in a folder", new String(Files.readAllBytes(new File(downloads, "Continue/docs/c.txt").toPath()), "UTF-8"));
		// The ../outside.txt entry must not land one level up, beside the Continue folder.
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
		// The notification's first action must be Cancel, as added by FileService's builder.
		assertEquals("Cancel", cancel.title.toString());
		// Sending the PendingIntent asks for FileService with STOP_FILE_TRANSFER; the runSystem
		// inside await then delivers it.
		cancel.actionIntent.send();
		// peek leaves the intent queued, so runSystem still starts the service with it.
		assertEquals(Constants.STOP_FILE_TRANSFER, shadowOf(app).peekNextStartedService().getAction());
		awaitNotificationGone();
	}
}
