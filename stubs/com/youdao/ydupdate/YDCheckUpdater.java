// Stand-in for com.youdao.ydupdate.YDCheckUpdater (update service): offers the new version and downloads its package; installs nothing.
package com.youdao.ydupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.youdao.ydupdate.model.YDAppInfo;
import com.youdao.ydupdate.model.YDUpdateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * update shows the version name and description in a dialog when the context is a live Activity;
 * confirming downloads the url into the download dir on a worker and toasts the outcome.
 * Never throws.
 */
public class YDCheckUpdater {
    private static final String TAG = "YDCheckUpdater";
    private static final YDCheckUpdater INSTANCE = new YDCheckUpdater();

    private YDAppInfo mLastAppInfo;

    public static YDCheckUpdater getInstance() {
        return INSTANCE;
    }

    public void update(final YDAppInfo appInfo) {
        try {
            mLastAppInfo = appInfo;
            final YDUpdateInfo info = appInfo.getUpdateInfo();
            Context context = appInfo.getContext();
            if (!(context instanceof Activity) || ((Activity) context).isFinishing() || info == null) {
                Log.i(TAG, "update available but no page to offer it on");
                return;
            }
            final Activity activity = (Activity) context;
            String name = info.getVersionName() == null ? info.getVersionCode() : info.getVersionName();
            new AlertDialog.Builder(activity)
                    .setTitle("发现新版本 " + name)
                    .setMessage(info.getDescription() == null ? "" : info.getDescription())
                    .setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            download(activity, appInfo);
                        }
                    })
                    .setNegativeButton("以后再说", null)
                    .show();
        } catch (Throwable e) {
            Log.e(TAG, "update failed", e);
        }
    }

    public YDAppInfo getLastAppInfo() {
        return mLastAppInfo;
    }

    private void download(final Activity activity, final YDAppInfo appInfo) {
        final Context app = activity.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg;
                try {
                    File file = fetch(appInfo);
                    msg = "新版本已下载到 " + file.getAbsolutePath();
                } catch (Throwable e) {
                    Log.e(TAG, "download failed", e);
                    msg = "新版本下载失败";
                }
                final String text = msg;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        }, "update-download").start();
    }

    private File fetch(YDAppInfo appInfo) throws Exception {
        YDUpdateInfo info = appInfo.getUpdateInfo();
        URL url = new URL(info.getUrl());
        File dir = new File(appInfo.getDownloadDir());
        dir.mkdirs();
        String path = url.getPath();
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (fileName.length() == 0) fileName = appInfo.getAppName() + "_" + info.getVersionCode() + ".apk";
        File file = new File(dir, fileName);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
        return file;
    }
}
