/*
 * Runs the update off the main thread, since IntentService handles each intent on its worker
 * thread. It reads the extras, downloads the apk into the app's external downloads folder, and
 * compares the file's md5 with the expected one. Only if they match does it start the installer.
 * Progress and failures reach the user as toasts posted to the main thread, so each step can
 * report without touching views from the worker thread.
 */
package com.dalmetix.wallet.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.event.Constants;
import com.dalmetix.wallet.util.Md5Util;
import com.dalmetix.wallet.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the new version's apk (extras "Key_Down_Url", "Key_Apk_size" in bytes, "updateApkMd5"),
 * checks its md5 and offers the install. A failed download or an md5 mismatch is reported and
 * nothing is offered.
 */
public class UpdateService extends IntentService {

    /**
     * The FileProvider authority the install intent uses, after the package name.
     */
    private static final String PROVIDER_SUFFIX = ".fileprovider";

    /**
     * Bound to the main looper because onHandleIntent runs on a worker thread, and a toast needs a
     * thread with a looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("Key_Down_Url");
        String md5 = intent.getStringExtra("updateApkMd5");
        // Defaults to 0 when the extra is missing. The toast then shows 0 MB, but the download
        // still goes ahead.
        long apkSize = intent.getLongExtra("Key_Apk_size", 0);
        // Converts bytes to megabytes as a float. For example, 5242880 / 1048576f gives 5.0.
        report(getString(R.string.update_downloading, apkSize / (1024 * 1024f)));

        // Uses a fixed file name, so each update overwrites the previous download in the
        // app-specific folder.
        File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        try {
            download(url, apk);
        } catch (IOException e) {
            // The early return means no md5 check and no install after a network or write failure.
            e.printStackTrace();
            report(getString(R.string.update_download_failed));
            return;
        }
        // A missing expected md5 counts as a mismatch. The file is deleted so that an unchecked
        // apk is never offered.
        if (md5 == null || !md5.equalsIgnoreCase(Md5Util.md5File(apk))) {
            apk.delete();
            report(getString(R.string.update_md5_mismatch));
            return;
        }
        offerInstall(apk);
    }

    private void download(String url, File apk) throws IOException {
        // execute() blocks, which is acceptable here only because this runs on the IntentService
        // worker thread.
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        try {
            // Turns a non-2xx status into an IOException, so it takes the same failure path as a
            // dropped connection.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            InputStream in = response.body().byteStream();
            // FileOutputStream truncates any earlier update.apk before writing.
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buffer = new byte[Constants.BUFFER_SIZE_LARGE];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                // Closes the file first, then the response, so both are released even when a read
                // or write throws.
                out.close();
            }
        } finally {
            response.close();
        }
    }

    private void offerInstall(File apk) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + PROVIDER_SUFFIX, apk);
        } else {
            uri = Uri.fromFile(apk);
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is required to start an activity from a Service context. The read grant lets
        // the installer open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(install);
    }

    private void report(final String message) {
        // Posts to the main thread so the toast can be shown from the worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(UpdateService.this, message);
            }
        });
    }
}
