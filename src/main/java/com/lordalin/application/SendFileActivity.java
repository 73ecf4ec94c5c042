/*
 * Lets the user pick one or more files, zips them into one archive in internal storage and offers
 * it to a chosen connected device. SavingUris writes the picked URIs to a private file, and
 * ReadingUris reads them back each time the activity is created, so a selection outlives the
 * activity. getFileDisplayText fills the text field and also sets fileSize, the total that
 * ZippingFiles divides by for its progress percentage. It must therefore run on the current URIs
 * before zipping starts. Once the zip is complete, the activity sends a SHARE_FILE action with the
 * archive length and local IP, hands the same info to FileService and finishes.
 */
package com.lordalin.application;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendFileActivity extends AppCompatActivity implements NetListener {

    /**
     * Set on the background thread to a stream over bundle.zip once zipping succeeds; it is public
     * and static, so it is reachable without this activity.
     */
    public static InputStream inputStream;
    private AppCompatButton browseFile;
    private Toolbar toolbar;
    private AppCompatEditText fileField;
    /**
     * Null until files are picked or a saved selection is restored. It is reset to null if the
     * restored URIs cannot be queried.
     */
    private ArrayList<Uri> uris;
    private AppCompatButton cancel;
    private AppCompatButton sendButton;
    private DeviceSelector selector;
    private ArrayAdapter<Device> availableDevices;
    private ArrayList<Device> devices;
    private ProgressBar progressBar;
    private TextView zippingText;
    /**
     * Sum of the SIZE columns from the last getFileDisplayText call; ZippingFiles uses it as the
     * 100% mark.
     */
    private long fileSize = 0;
    private ZippingFiles zippingTask;
    /**
     * Captured when Send is pressed, so onPostExecute addresses the device chosen at that moment.
     */
    private Device target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_file);

        Log.v("Continue", getFilesDir().getAbsolutePath());

        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        browseFile = (AppCompatButton) findViewById(R.id.browseFile);
        fileField = (AppCompatEditText) findViewById(R.id.fileField);
        sendButton = (AppCompatButton) findViewById(R.id.sendFileButton);
        cancel = (AppCompatButton) findViewById(R.id.cancelSendFileButton);
        progressBar = (ProgressBar) findViewById(R.id.zippingProgress);
        zippingText = (TextView) findViewById(R.id.zippingText);
        selector = (DeviceSelector) findViewById(R.id.deviceSelectorSendFile);

        // The progress views stay hidden until Send starts zipping.
        zippingText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);

        setSupportActionBar(toolbar);

        browseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getContentIntent;
                // Before KitKat the generic GET_CONTENT picker is used; from KitKat on,
                // OPEN_DOCUMENT is used. Both allow several files of any MIME type.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    getContentIntent = new Intent();
                    getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
                    getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    getContentIntent.setType("*/*");
                } else {
                    getContentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    getContentIntent.setType("*/*");
                }

                MyApplication.held = true;
                startActivityForResult(getContentIntent, Constants.FILE_RESULT);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendFileActivity.this.finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target = selector.getSelectedItem();

                // Nothing happens, and no message appears, unless at least one file and a device
                // are chosen.
                if (uris != null && uris.size() > 0 && target != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    zippingText.setVisibility(View.VISIBLE);
                    // The buttons are hidden so a second zip cannot be started while one is
                    // running.
                    sendButton.setVisibility(View.GONE);
                    cancel.setVisibility(View.GONE);
                    zippingTask = new ZippingFiles();
                    zippingTask.execute();
                }
            }
        });

        if (!Utils.isWifiAvailable(this)){
            Toast.makeText(this, R.string.no_wifi_message, Toast.LENGTH_LONG).show();
            finish();
        }

        // Restores the last saved selection in the background; its onPostExecute fills the field.
        new ReadingUris().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result of this file pick is handled; a cancelled pick keeps the
        // previous selection.
        if (requestCode == Constants.FILE_RESULT && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                uris = new ArrayList<>();
                // A multiple selection arrives in ClipData; a single file arrives only through
                // getData.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else
                    uris.add(data.getData());
                // This runs before saving, so fileField and fileSize already match the new list.
                fileField.setText(getFileDisplayText());
                new SavingUris().execute();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal, or an empty result when the request is interrupted, closes the activity.
        if(requestCode == 3){
            if(grantResults.length == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The selector starts from the service's current list and is then kept in step by the
        // callbacks below.
        selector.setDevices(NetService.getConnectedDevices());
        NetService.addNetListener(this);

        // Runtime permissions exist only from API 23; below that, the permission is granted at
        // install.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NetService.removeNetListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) flags the task; the copy loop in doInBackground checks isCancelled after
        // each read.
        if (this.zippingTask != null)
            this.zippingTask.cancel(true);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Example: picks a.txt of 100 bytes and b.pdf of 300 bytes give "a.txt;b.pdf;" and a fileSize
     * of 400. A URI whose query returns no cursor adds nothing to either value.
     */
    private String getFileDisplayText() {
        String files = "";
        fileSize = 0;
        for (int i = 0; i < uris.size(); i++) {
            Cursor returnCursor =
                    getContentResolver().query(uris.get(i), null, null, null, null);

            Log.v("Continue", String.valueOf(uris.get(i)));

            if (null != returnCursor) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                returnCursor.moveToFirst();
                files += (returnCursor.getString(nameIndex) + ";");
                fileSize += returnCursor.getLong(sizeIndex);
                Log.v("Continue", "Name : " + returnCursor.getString(nameIndex));
                Log.v("Continue", "Size : " + returnCursor.getLong(sizeIndex));
                Log.v("Continue", uris.get(i).toString());
                returnCursor.close();
            } else {
                Log.v("Continue", "Cursor == null");
            }
        }

        return files;
    }

    /**
     * The selector is replaced with the full list passed in, not patched one device at a time.
     */
    @Override
    public void newDeviceConnected(final ArrayList<Device> devices) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selector.setDevices(devices);
            }
        });
    }

    @Override
    public void deviceDisconnected(final ArrayList<Device> devices, Device device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selector.setDevices(devices);
            }
        });
    }

    @Override
    public void actionReceived(Action action) {

    }

    @Override
    public void newDeviceDetected(Device device) {

    }

    @Override
    public void deviceDiscoveryEnd(Device device) {

    }

    @Override
    public void pairingAsked(Device device) {

    }

    @Override
    public void pairingAccepted(Device device) {

    }

    @Override
    public void pairingRefused(Device device) {

    }

    private class SavingUris extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            // Each URI is encoded into one plain string; ReadingUris reverses this with
            // Uri.decode.
            ArrayList<String> encodedUris = new ArrayList<>();

            for (int i = 0; i < uris.size(); i++) {
                encodedUris.add(Uri.encode(uris.get(i).toString()));
            }

            // The file is overwritten on each pick, so only the latest selection is kept.
            File file = new File(getFilesDir(), "uris");

            try {
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
                oos.writeObject(encodedUris);
                oos.flush();
                oos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private class ReadingUris extends AsyncTask<Void, Void, Void> {

        /**
         * Stays empty if any read fails, including on the first run when no "uris" file exists
         * yet; that FileNotFoundException is caught as an IOException.
         */
        private ArrayList<Uri> res = new ArrayList<>();

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... arg0) {
            File file = new File(getFilesDir(), "uris");
            try {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));

                ArrayList<String> encodedUris = (ArrayList<String>) ois.readObject();

                ois.close();

                if (encodedUris != null) {
                    for (int i = 0; i < encodedUris.size(); i++) {
                        res.add(Uri.parse(Uri.decode(encodedUris.get(i))));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            super.onPostExecute(arg0);
            // An empty result leaves the current state as it is; res itself is never null.
            if (res != null && res.size() > 0) {
                uris = res;
                // Any exception while querying the restored URIs clears both the field and the
                // selection.
                try {
                    fileField.setText(getFileDisplayText());
                } catch (Exception e) {
                    fileField.setText("");
                    uris = null;
                }
            }
        }

    }

    private class ZippingFiles extends AsyncTask<Void, Integer, Long> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setIndeterminate(false);
            // Progress is measured in whole percent from 0 to 100.
            progressBar.setMax(100);
        }

        @Override
        protected Long doInBackground(Void... arg0) {
            // The same bundle.zip is overwritten on every send.
            File f = new File(getFilesDir(), "bundle.zip");

            byte data[] = new byte[2048];

            InputStream in;

            ZipOutputStream out;
            try {
                out = new ZipOutputStream(new FileOutputStream(f));

                long total = 0;
                int previousProgress = 0;
                // Entry names already written to this zip.
                HashSet<String> names = new HashSet<>();

                for (int i = 0; i < uris.size(); i++) {

                    Cursor returnCursor =
                            getContentResolver().query(uris.get(i), null, null, null, null);
                    // A URI with no cursor is left out, as in getFileDisplayText.
                    if (returnCursor == null)
                        continue;

                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    returnCursor.moveToFirst();
                    String name = returnCursor.getString(nameIndex);
                    returnCursor.close();

                    // Entries are named by display name; a file without one is left out of the
                    // zip. A zip holds each name once, so a name already used gets a number in
                    // front, such as "(1) a.txt".
                    if (name != null) {
                        String entry = name;
                        // A third a.txt first tries "(1) a.txt", finds it taken, and becomes "(2)
                        // a.txt".
                        for (int n = 1; !names.add(entry); n++)
                            entry = "(" + n + ") " + name;
                        out.putNextEntry(new ZipEntry(entry));

                        in = getContentResolver().openInputStream(uris.get(i));

                        int count;
                        // Copying stops at the end of the stream or as soon as the task is
                        // cancelled.
                        while ((count = in.read(data)) > 0 && !isCancelled()) {

                            out.write(data, 0, count);

                            total += count;
                            // total counts across all files, so the percentage spans the whole
                            // selection. Example: with a fileSize of 4096, the first 2048-byte
                            // read gives 50. A value is published only when the whole percent
                            // changes.
                            if (previousProgress != (int) ((total * 100.0) / fileSize)) {
                                previousProgress = (int) ((total * 100.0) / fileSize);
                                publishProgress(previousProgress);
                            }
                        }
                        out.closeEntry();
                        in.close();
                    }
                }
                // The zip is closed only on this path; an exception returns null, which
                // onPostExecute treats as a failure.
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // A cancelled task is not posted, so it opens no stream that nothing would close.
            if (isCancelled())
                return null;
            try {
                SendFileActivity.inputStream = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The length of the zip, not fileSize, is what gets sent to the target.
            return f.length();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.v("Continue progress", "" + values[0]);
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Long arg0) {
            super.onPostExecute(arg0);
            // A zip that failed is not sent: the screen comes back as it was before Send.
            if (arg0 == null) {
                progressBar.setVisibility(View.GONE);
                zippingText.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.VISIBLE);
                return;
            }
            // The action goes from this device to the target and carries the serialized
            // FileTransfertInfo, which holds the zip length and the local IP.
            Action a =
                    new Action(SettingsManager.getThisDevice(), target);
            a.setActionType(ActionType.SHARE_FILE);
            FileTransfertInfo info =
                    new FileTransfertInfo(arg0, Utils.getLocalIpAddress(SendFileActivity.this));
            a.setData(Utils.serialize(info));
            NetService.sendAction(a);

            Intent intent =
                    new Intent(SendFileActivity.this.getApplicationContext(), FileService.class);
            // The action string and bundle keys are the ones FileService reads.
            intent.setAction(Constants.START_FILE_TRANSFER);

            Bundle bundle = new Bundle();
            bundle.putSerializable(Constants.file_transfert_info, info);
            // is_sending set to true marks this side of the transfer as the sender.
            bundle.putBoolean(Constants.is_sending, true);

            intent.putExtras(bundle);
            startService(intent);
            SendFileActivity.this.finish();
        }


    }

}
