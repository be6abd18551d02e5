/*
 * Checks a remote server for a newer app build and, when one exists, downloads the APK into the
 * cache directory and hands it to the system package installer. onCreate reads the "type" extra
 * and starts one of two chains. The checkQT chain looks up server info, then sends a sync request
 * carrying the installed package's versions. The checkQA chain fetches a config and compares its
 * version with the one in gameData. Every network call goes through request, which runs a
 * NetworkAsyncTask that reports to a listener. Once the user accepts an update, DownloadApk
 * streams the file on a worker thread and posts progress, completion or failure to mHandler; the
 * static qQoocoActivity is what the listeners and the install step use to dismiss the dialog and
 * finish.
 */
package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;


public class QoocoActivity extends Activity {
    /**
     * Request code that onActivityResult checks together with RESULT_OK.
     */
    private static int RUN_LIM_LESSON = 1;
    private static String LATEST_APK_DOWNLOAD_URL = "http://appdev.example/cloudapp/AppUpdates/Talk/Android/2016.03.11.667.1003.Cocos2d.apk";

    private static String SPID = ChekVersion.SPID;
    /**
     * Package name whose installed versions are sent in the sync request, built by appending the
     * SPID to a fixed prefix.
     */
    private static String LIM_PACKAGE_NAME = "com.qooco.qoocotalk" + SPID;
    /**
     * Default hosts; mSpidResultListener overwrites both statics with the serverInfo values, and
     * the update URL is MEDIA_HOST joined with a relative path from the sync reply.
     */
    private static String API_HOST = "http://appdev.example";
    private static String MEDIA_HOST = "http://appdev.example";

    	public Dialog dialog;
	public String strUrl;
	public String strVersion;
	private ProgressDialog pdialog;
	/**
	 * Both timeouts are in milliseconds (30 s) and are applied to every download connection.
	 */
	private int connectTimeout = 30000;
	private int readTimeout = 30000;
    private final String TAG = "QoocoActivity";
    /**
     * Message codes posted to mHandler: download finished, progress percent, download failed.
     */
    private final int RQF_INSTALL_CHECK = 2;
    private final int RQF_INSTALL_PROGRESS = 3;
    private final int RQF_INSTALL_FAILED = 4;

    /**
     * Set to the live instance in onCreate; the listeners and showInstallConfirmDialog go through
     * it to finish the activity and dismiss its dialog.
     */
    public static QoocoActivity qQoocoActivity = null;
    /**
     * Returns the second dot-separated part of versionName as an int, so "2.7.1" gives 7. It falls
     * back to 4 if the package is missing, the name has fewer than two parts, or that part is not
     * numeric.
     */
    public static int getMajorVersion(Context context, String appPackageName) {
        int currentVersion = 4;
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(appPackageName, 0);
            String[] versions = packInfo.versionName.split("\\.");
            if(versions.length >= 2) {
                currentVersion = Integer.parseInt(versions[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

    /**
     * Returns the package's versionCode, or 0 when the lookup throws.
     */
    public static int getBuildVersion(Context context, String appPackageName) {
        int currentVersion = 0;
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(appPackageName, 0);
            currentVersion = packInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

    /**
     * Scans the installed applications for an exact package-name match and stops at the first hit.
     */
    public static boolean checkIfAppInstalled(Context context, String appPackageName) {
        boolean bFound = false;
        List<ApplicationInfo> pkgAppsList = context.getPackageManager().getInstalledApplications(0);
        for (int i=0;i<pkgAppsList.size();i++) {
            ApplicationInfo packageInfo = pkgAppsList.get(i);
            if (appPackageName.equals(packageInfo.packageName)) {
                bFound = true;
                break;
            }
        }
        return bFound;
    }

    /**
     * Runs the download on a new thread because network I/O may not run on the main thread. The
     * outcome is posted as RQF_INSTALL_CHECK or RQF_INSTALL_FAILED, with the cache path as the
     * message object. Every download writes to the same temp.apk, replacing any earlier file.
     */
    private void DownloadApk(final String url) {
        final String cachePath = getCacheDir().getAbsolutePath() + "/temp.apk";
        final Context context = this;
        Log.d("LIMLauncher", "download apk from " + url + " to " + cachePath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 在这里进行 http request.网络请求相关操作
                boolean bDownloaded = urlDownloadToFile(context, url, cachePath);
                Message msg = new Message();
                msg.what = bDownloaded ? RQF_INSTALL_CHECK : RQF_INSTALL_FAILED;
                msg.obj = cachePath;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Built during activity construction on the UI thread, so messages from the download thread
     * are handled where dialogs and toasts may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case RQF_INSTALL_CHECK:
                        Toast.makeText(QoocoActivity.this, gameData.getInstance().msys_os_str_finished,Toast.LENGTH_SHORT).show();
                        String cachePath = (String)msg.obj;
                        showInstallConfirmDialog(QoocoActivity.this, cachePath);
                        break;
                    case RQF_INSTALL_PROGRESS:
                        // Progress arrives as a decimal string from the download loop and is
                        // parsed back to an int from 0 to 100.
                        pdialog.setProgress(Integer.parseInt((String)msg.obj));
                        break;
                    case RQF_INSTALL_FAILED:
                        // On failure the dialog closes and the activity finishes without showing
                        // an error.
                        pdialog.dismiss();
                        finish();
                        break;
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public boolean urlDownloadToFile(Context context, String strurl, String path) {
		boolean bRet = false;
		try {
			URL url = new URL(strurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			// getContentLength returns -1 when the server sends no length, which turns off the
			// progress messages below.
			int file_leng = conn.getContentLength();

			File file = new File(path);
			// createNewFile does nothing if the file already exists; the FileOutputStream then
			// truncates it.
			file.createNewFile();

			FileOutputStream fos = new FileOutputStream(file);
			byte[] temp = new byte[1024];
			int len = 0;
			int i = 0;
			// Copies 1 KB at a time until read returns -1 at end of stream, keeping the running
			// byte total in len.
			while ((i = is.read(temp)) > 0) {
				len += i;
				fos.write(temp, 0, i);
                // progress is only known when the server sends a content length
                if (file_leng > 0) {
                    Message msg = new Message();
                    msg.what = RQF_INSTALL_PROGRESS;
                    // 100L forces long arithmetic so len*100 cannot overflow int on files above
                    // about 21 MB; for example, 512000 of 2048000 bytes gives "25".
                    msg.obj = String.valueOf(100L*len/file_leng);
                    mHandler.sendMessage(msg);
                }
            }
            fos.close();
            is.close();
            // Reached only after the whole stream is copied; an IOException anywhere above leaves
            // bRet false.
            bRet = true;
            Log.d("LIMLauncher", "file downloaded");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Starts chmod as a separate process without waiting for it or reading its exit status; only a
     * failure to start it is caught.
     */
    public static void chmod(String permission, String path) {
        try {
            String command = "chmod " + permission + " " + path;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void showInstallConfirmDialog(Context context, String cachePath) {
        // 644 makes the cached APK world-readable, because the installer runs as another app and
        // cannot otherwise read this app's cache directory.
        chmod("644", cachePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The file URI together with the APK MIME type routes the intent to the system package
        // installer.
        intent.setDataAndType(Uri.parse("file://" + cachePath), "application/vnd.android.package-archive");
        context.startActivity(intent);
        qQoocoActivity.pdialog.dismiss();
        qQoocoActivity.finish();
    }


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		qQoocoActivity = this;
        pdialog = new ProgressDialog(this);

        // The starting intent must carry a "type" extra; any value other than checkQT or checkQA
        // leaves the activity open with no request sent.
        String type = getIntent().getExtras().getString("type");
        if(type.equals("checkQT")){
            checkQT();
        }
        else if(type.equals("checkQA")){
            checkQA();
        }
    }

    public void checkQA(){
        Log.d(TAG, "***************spid=" + gameData.getInstance().mSpid);
        // The spid is appended as a URL path segment, and the reply goes to mQAResultListener.
        request("http://game.example/index.php/Home/ConfigInfo/getInfo/spid/" + gameData.getInstance().mSpid, mQAResultListener);
    }

    public void checkQT(){
        // First step of the QT chain; its reply supplies the hosts used by the sync request.
        request("http://api.example/service/getSpidInfo.jsp?av=6&spid=" + gameData.getInstance().mSpid, mSpidResultListener);
    }

    /**
     * Expects JSON with a numeric "version" string and an "AndroidDownloadHost", and stores the
     * host in gameData. If the version is greater than gameData's mVersion (12 against 11, say),
     * it asks the user to update; otherwise it finishes. A missing key lands in the JSONException
     * catch, which also finishes.
     */
    public NetworkAsyncTask.NetworkResultListener mQAResultListener = new NetworkAsyncTask.NetworkResultListener() {
        @Override
        public void onProgressChanged(int progress) {
        }

        @Override
        public void onDataLoaded(Context context, String data) {
            Log.d("mQAResultListener****************",data);
            try
            {
                JSONObject jObject = new JSONObject(data);
                if (jObject != null) {
                    String sVersion = jObject.getString("version");
                    String sAndroidDownloadHost = jObject.getString("AndroidDownloadHost");
                    gameData.getInstance().mAndroidDownloadHost = sAndroidDownloadHost;
                    int tVersion = Integer.parseInt(sVersion);

                    //新旧版本号比较
                    if(tVersion > gameData.getInstance().mVersion){
                        new AlertDialog.Builder(QoocoActivity.this)
                                .setTitle("提示")
                                .setMessage("示例竞技版本过低，继续使用有未知风险，请更新下载更新最新版本")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pdialog.setTitle(gameData.getInstance().msys_os_str_hint);
                                        pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        pdialog.show();
                                        pdialog.setCancelable(false);
                                        // Clears the internal cache first, since the download
                                        // writes temp.apk into that cache.
                                        DataCleanManager.cleanInternalCache(QoocoActivity.this);
                                        // AndroidDownloadHost is used as the full APK URL.
                                        DownloadApk(gameData.getInstance().mAndroidDownloadHost);
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                qQoocoActivity.finish();
                            }
                        })
                                .show();
                    }
                    else{
                        qQoocoActivity.finish();
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                qQoocoActivity.finish();
            }
        }

        @Override
        public void onError(int errorCode, long timeout) {
        }
    };


    /**
     * Copies serverInfo's apiHost and mediaHost into the statics, then sends the sync request with
     * the SPID and the LIM package's build and major versions, for example appVersion=1003&v=7. On
     * a JSON error it finishes and opens the main app through AppActivity.
     */
    public NetworkAsyncTask.NetworkResultListener mSpidResultListener = new NetworkAsyncTask.NetworkResultListener() {
        @Override
        public void onProgressChanged(int progress) {
        }

        @Override
        public void onDataLoaded(Context context, String data) {
            try {
                JSONObject jObject = new JSONObject(data);
                if (jObject != null) {
                    JSONObject serverInfo = jObject.getJSONObject("serverInfo");
                    if (serverInfo != null) {
                        API_HOST = serverInfo.getString("apiHost");
                        MEDIA_HOST = serverInfo.getString("mediaHost");
                        Log.d(TAG, "received api host: " + API_HOST);
                    }

                    // Both versions are read through ChekVersion's helpers for the LIM package
                    // name.
                    int majorVersion = ChekVersion.getMajorVersion(QoocoActivity.this,LIM_PACKAGE_NAME);
                    int buildVersion = ChekVersion.getBuildVersion(QoocoActivity.this,LIM_PACKAGE_NAME);
                    Log.d(TAG, "majorVersion: " + majorVersion + ", buildVersion: " + buildVersion);
                    request(API_HOST + "/service/sync.jsp?SPID=" + SPID + "&UserId=209035&appVersion=" + buildVersion + "&v=" + majorVersion, mResultListener);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                qQoocoActivity.finish();
                AppActivity.staticAppActivity.openQoocoTalk();
            }
        }

        @Override
        public void onError(int errorCode, long timeout) {
        }
    };

    /**
     * Handles the sync reply. An "appUpdate" object yields a version and a URL made by joining the
     * relative path to MEDIA_HOST; both are kept on the static instance for the confirm button.
     * When "appUpdate" is absent, getJSONObject throws, and the catch finishes and opens the main
     * app, so that is the no-update path.
     */
    public NetworkAsyncTask.NetworkResultListener mResultListener = new NetworkAsyncTask.NetworkResultListener() {
        @Override
        public void onProgressChanged(int progress) {
        }

        @Override
        public void onDataLoaded(Context context, String data) {
            try {
                JSONObject jObject = new JSONObject(data);
                if (jObject != null) {
                    final JSONObject updateInfo = jObject.getJSONObject("appUpdate");
                    if (updateInfo != null) {
                        String version = updateInfo.getString("version");
                        String url = MEDIA_HOST + updateInfo.getString("url");
                        Log.d(TAG, "update url: " + url);
                        qQoocoActivity.strVersion = version;
                        qQoocoActivity.strUrl = url;
                        new AlertDialog.Builder(QoocoActivity.this)
                                .setTitle(gameData.getInstance().msys_os_str_hint)
                                .setMessage(gameData.getInstance().msys_os_str_content)
                                .setPositiveButton(gameData.getInstance().msys_os_str_sure, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pdialog.setTitle(gameData.getInstance().msys_os_str_hint);
                                        pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        pdialog.show();
                                        pdialog.setCancelable(false);
                                        Toast.makeText(QoocoActivity.this, "Updating to latest version " + qQoocoActivity.strVersion,Toast.LENGTH_SHORT).show();
                                        // Downloads from the URL saved on the static instance when
                                        // the reply was parsed.
                                        DownloadApk(qQoocoActivity.strUrl);
                                    }
                                }).setNegativeButton(gameData.getInstance().msys_os_str_return, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                qQoocoActivity.finish();
                            }
                        })
                                .show();
                    }
                    else{
                        Log.d(TAG, "@@@@@@@@@@@@@@@@@@@JSONException 版本无需更新!!!!!!!!!!!!!!!!!!!!!!!! ");
                        qQoocoActivity.finish();
                        AppActivity.staticAppActivity.openQoocoTalk();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "@@@@@@@@@@@@@@@@@@@ JSONException qQoocoActivity.finish ");
                qQoocoActivity.finish();
                AppActivity.staticAppActivity.openQoocoTalk();
            }
        }

        @Override
        public void onError(int errorCode, long timeout) {
        }
    };

    /**
     * Returns true without inflating a menu, so no items are added.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Acts only on RUN_LIM_LESSON with RESULT_OK. The "userResult" extra is parsed as JSON only to
	 * log it, and a parse failure is just printed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // call back of lim
        if (requestCode == RUN_LIM_LESSON && resultCode == RESULT_OK) {
            String userResult = "";
            if (data != null) {
                Bundle extras = data.getExtras();
                if(extras != null) {
                    userResult = extras.getString("userResult");
                    try {
                        JSONObject obj = new JSONObject(userResult);
                        Log.d("LIMLauncher", "json: " + obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d("LIMLauncher", "onActivityResult: " + requestCode + " " + resultCode + " data: " + userResult);
            }
        }
	}


	@SuppressLint("NewApi")
	private static void executeTask(NetworkAsyncTask task) {
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Builds a new task on each call, since an AsyncTask can run only once.
	 */
	public void request(String strUrl, NetworkAsyncTask.NetworkResultListener resultListener) {
		Log.d(TAG, "request url: " + strUrl);
		NetworkAsyncTask task = new NetworkAsyncTask(strUrl, resultListener);
		executeTask(task);
	}
}
