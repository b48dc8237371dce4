/*
 * Checks a remote JSON manifest for a newer Android build and, if the user agrees, downloads and
 * installs it. start fetches checkUrl through HttpUtils, parseData compares ver_code with the
 * installed versionCode, and showDialog asks on the UI thread. On confirmation, downloadApk hands
 * the file to DownloadManager and registers a receiver for that download. Once the download
 * succeeds, the receiver calls installApk, which opens the installer only for an APK whose package
 * name and signatures match this app. The receiver stays registered until release is called.
 */
package com.zalbeto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONObject;

public class UpdateManager {
    private static final String TAG = UpdateManager.class.getSimpleName();
    public static final String MIME_APK = "application/vnd.android.package-archive";

    Activity context = null;
    String checkUrl = null;

    /**
     * If AppUtils.getMeta yields null or an empty string for CHECK_URL, start does nothing.
     */
    public UpdateManager(Activity context){
        this.context = context;
        checkUrl = AppUtils.getMeta(context, "CHECK_URL", null);
    }
    public UpdateManager(Activity context, String checkUrl){
        this.context = context;
        this.checkUrl = checkUrl;
    }

    public void start(){
        checkUpdate();
    }

    /**
     * The receiver for the pending download and the id it waits for. The id stays -1 until enqueue
     * returns.
     */
    BroadcastReceiver downloadReceiver = null;
    long downloadId = -1;

    /**
     * After the first call, repeated calls do nothing, because the field is cleared once the
     * receiver is unregistered.
     */
    public void release(){
        if(downloadReceiver!=null){
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    private void checkUpdate(){
        if(!StringUtils.isEmpty(checkUrl)) {
            // The timestamp makes each request URL distinct, so a cache cannot serve an old
            // manifest. A null localPath keeps the body in memory only.
            HttpUtils.download(checkUrl + "?" + System.currentTimeMillis(), null, new HttpUtils.HttpCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(long current, long total) {

                }

                @Override
                public void onSuccess(byte[] data) {
                    try {
                        // The body is decoded as GBK. Failed requests reach the empty onError, so
                        // no dialog appears.
                        String s = new String(data, "gbk");
                        parseData(s);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int code, String msg) {

                }
            });
        }
    }


    /**
     * Expects {"android":{"download","ver_name","ver_code"}}. If download or ver_code is missing,
     * nothing happens, and ver_name defaults to "". This runs on the HttpUtils worker thread.
     */
    protected void parseData(String data){
        if(!StringUtils.isEmpty(data)){
            try {
                JSONObject jsonObject = new JSONObject(data);
                if(jsonObject.has("android")) {
                    jsonObject = jsonObject.getJSONObject("android");
                    if(jsonObject.has("download") ) {
                        String download = jsonObject.getString("download");

                        String verName = "";
                        if(jsonObject.has("ver_name"))
                            verName = jsonObject.getString("ver_name");

                        if(jsonObject.has("ver_code")) {
                            long verCode = jsonObject.getLong("ver_code");
                            PackageManager pm = context.getPackageManager();
                            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                            long verCodeCur = pi.versionCode;
                            // Only a strictly newer build counts: installed 12 with ver_code 13
                            // shows the dialog, while ver_code 12 does not.
                            if(verCodeCur<verCode){
                                showDialog(verName, download);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // JSON and package lookup failures are logged and dropped, so the check ends
                // silently.
                e.printStackTrace();
                Log.e(TAG, "parseData: ", e);
            }
        }
    }

    private void showDialog(final String versionName, final String downloadUrl){
        // parseData runs off the main thread, but the dialog has to be built and shown on the UI
        // thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(context).setTitle("版本更新").setMessage("发现新版本，是否更新？").setPositiveButton("马上更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk(versionName, downloadUrl);
                    }
                }).setNegativeButton("取消", null).create();
                dialog.show();
            }
        });
    }

    private void downloadApk(final String newVersion, final String downloadUrl){
        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setTitle("版本更新");
        request.setDescription("版本更新 "+ newVersion);

        // Every download reuses tmp.apk in the external cache dir, and any copy left from an
        // earlier run is removed first.
        final File dstFile = new File(context.getExternalCacheDir()+"/tmp.apk");
        if (dstFile.exists()) {
            dstFile.delete();
        }

        request.setDestinationUri(Uri.fromFile(dstFile));

        // Kept in the field so release() can unregister it; an earlier one is released first.
        release();
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only this request's broadcast counts, and only once it has succeeded.
                if(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)!=downloadId){
                    return;
                }
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                // An empty cursor, meaning the download is no longer known, counts as not done.
                boolean done = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                cursor.close();
                if(!done){
                    return;
                }
                //下载完成
                downloadManager.addCompletedDownload("新的版本", "版本："+newVersion, false, MIME_APK, dstFile.getAbsolutePath(), 0, true);
                //安装
                installApk(dstFile.getAbsolutePath());
            }
        };
        // The receiver is registered before enqueue. Both run on the main thread, so onReceive
        // cannot read downloadId before enqueue has set it.
        context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadId = downloadManager.enqueue(request);
    }
    /**
     * An alternative path that fetches the APK with HttpUtils into the same tmp.apk and installs
     * it on success. Progress is only logged, and errors are ignored.
     */
    private void downloadApk2(final String newVersion, final String downloadUrl){
        final File dstFile = new File(context.getExternalCacheDir()+"/tmp.apk");
        HttpUtils.download(downloadUrl, dstFile.getAbsolutePath(), new HttpUtils.HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long current, long total) {
                Log.d(TAG, "onProgress: "+current +"/"+total);
            }

            @Override
            public void onSuccess(byte[] data) {
                //安装
                installApk(dstFile.getAbsolutePath());
            }

            @Override
            public void onError(int code, String msg) {

            }
        });
    }

    /**
     * Returns true only when the archive parses, names this app's package, and has a non-empty
     * signature array equal, element by element and in order, to the installed one. Any exception
     * gives false.
     */
    private boolean matchesInstalledPackage(String path){
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo current = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, current.signatures);
        } catch (Exception e) {
            Log.e(TAG, "matchesInstalledPackage: ", e);
            return false;
        }
    }

    private void installApk(String path){
        // A mismatch is logged and the installer is not opened.
        if (!matchesInstalledPackage(path)) {
            Log.e(TAG, "installApk: package or signature does not match the installed app");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            File file = new File(path);
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, MIME_APK);
        }
        else{
            intent.setDataAndType(Uri.fromFile(new File(path)), MIME_APK);
        }
        context.startActivity(intent);
    }
}
