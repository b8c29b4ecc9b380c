/*
 * Runs the startup update check for the host activity and reports the result through
 * UpdateCompleteListener. attachTo adds the fragment, picks a tip and calls init. init checks the
 * network, sets up Config paths and reads the test or production setting on a worker thread. It
 * then returns to the UI thread for startGame, which resets local data when the install markers
 * change and starts a worker in HandleUpdate. That worker fetches the server version file and
 * either offers an APK download or compares resource versions. Changed resource files are
 * downloaded to temp paths, checked by MD5, then renamed into place by reFiles. The steps share
 * state through static Config fields, Bridge.version, tempMap and two preference files.
 */
package com.garrania.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hireal.tfsg.ggp.R;
import com.hireal.utils.FileUtils;
import com.hireal.utils.HttpUtil;
import com.hireal.utils.Util;
import com.garrania.alarm.MyAlarm;
import com.garrania.fortest.ForTest;
import com.garrania.plugin.Bridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Instances get their activity, callback and tip from attachTo rather than from arguments. Network
 * work runs on plain threads and reaches the views and dialogs through activity.runOnUiThread.
 */
public class LoadingFragment extends Fragment {

    public static final String TAG = "Main";
    /**
     * Total bytes, as reported by the server's size map, of the resource files that differ from
     * the stored hashes. checkChangedRes rebuilds it and showLoadingAlert shows it in megabytes.
     */
    private long totalSize = 0;
    /**
     * 更新下载的Handler对象
     */
    private static Handler updatedownloadhandler = new Handler() {

        private int maxLength = 0;

        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    System.out.println("msg.what=0 msg.arg1=" + msg.arg1);
                    int max = msg.arg1;
                    // Large values are scaled down. For example, arg1 = 250000 is above 100000, so
                    // maxLength becomes 25, while arg1 = 5000 is kept as 5000.
                    if (max > 100000) {
                        maxLength = max / 10000;
                    } else {
                        maxLength = max;
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private Activity activity;
    private UpdateCompleteListener callback;
    private SharedPreferences mAppPreferences;
    private SharedPreferences mResVersionPreferences;
    /**
     * Static editor for the per-file resource hashes in the "resverions" preferences.
     * dealWithFirstResVersions and reFiles write to it, and reFiles commits it.
     */
    private static SharedPreferences.Editor mResVersionEditor;
    /**
     * Holds the server resource list between checkResVersionAndDown and the OK button of
     * showLoadingAlert, which starts the download with it.
     */
    private ResVersions m_srvResVersions;
    private String tip;
    private View thisView;
    /**
     * Base URL for resource files. checkAPKVersion copies it from the matching server entry. When
     * no entry matches, downloadResVertions returns null before using it.
     */
    private String urlResourcerRoot = "";
    /**
     * Installed version code, set by checkFirstLoad on the UI thread before HandleUpdate's worker
     * compares it in checkAPKVersion.
     */
    private int apkVersion = 0;
    /**
     * Written by the HandleUpdate worker and read later by the APK dialog's OK button, so the APK
     * download uses the same version data that triggered the prompt.
     */
    private ServerVersions sv;
    /**
     * Maps resource keys to hashes for files that were downloaded to temp paths and passed the MD5
     * check. checkChangedRes and loadResVersions clear it, and reFiles reads it to move the files
     * into place.
     */
    private static Map<String, String> tempMap = new HashMap<String, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachTo commits its transaction asynchronously and sets tip before init, so the tip
        // text is normally assigned by the time the view is inflated.
        thisView = inflater.inflate(R.layout.activity_main, container, false);
        ((TextView) thisView.findViewById(R.id.tipTex)).setText(tip);

        return thisView;
    }

    private void init() {
        // When offline, checkNetworkState shows a dialog and returns false at once. Setup is
        // retried only when the user presses OK, which calls init again.
        if (this.checkNetworkState()) {
            mAppPreferences = activity.getSharedPreferences("app", Context.MODE_PRIVATE);
            mResVersionPreferences = activity.getSharedPreferences("resverions", Context.MODE_PRIVATE);
            // Kept static so that reFiles and dealWithFirstResVersions write through the same
            // editor instance.
            mResVersionEditor = mResVersionPreferences.edit();

            // 获取更新路径
            Config.URL_ROOT = App.getMetaStr("SERVER_ROOT_URL");
            Log.d("Tiny", "Config.URL_ROOT=" + Config.URL_ROOT);
            // 设置本地数据根目录
            Config.APP_DATA_PATH = activity.getFilesDir().getAbsolutePath() + File.separator + ".update" + File.separator;
            // 创建 .nomedia 文件，避免图片出现在图库中
            File f = new File(Config.APP_DATA_PATH + ".nomedia");
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 开发环境标记
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Created lazily here if no ForTest instance exists yet. setDefault runs
                    // before setConfig, so failing to read the config still leaves defaults in
                    // place.
                    if (ForTest.forTest == null) {
                        ForTest.forTest = new ForTest();
                    }

                    ForTest.forTest.setDefault();
                    // 配置文件的路径
                    Config.TEST_CONFIG_PATH = Config.URL_ROOT + File.separator + "sanguoUpgrade/tw/xml/" + Config.TEST_CONFIG_FILE;
                    Log.d("Tiny", "Config.TEST_CONFIG_PATH=" + Config.TEST_CONFIG_PATH);
                    // 读取配置文件
                    String configString = HttpUtil.get(Config.TEST_CONFIG_PATH, "");
                    String testImei = Bridge.getIMEI();
                    // The downloaded config text and the device IMEI decide isTestValid, which
                    // selects both the log line below and the update tag.
                    ForTest.forTest.setConfig(configString, testImei);

                    if (ForTest.forTest.isTestValid()) {
                        Log.d("Tiny", "这个账号访问测试环境");
                    } else {
                        Log.d("Tiny", "这个账号访问正式环境");
                    }

                    // 读取服务器版本信息配置
                    Config.SERVER_VERSION_FILE_PATH = "sanguoUpgrade/tw/xml/";
                    // A test device uses the tag from the test config, and any other device uses
                    // the manifest's UPDATE_TAG. For a tag "t1" the path becomes the fixed prefix
                    // + "t1" + separator + SERVER_VERSION_FILE_NAME.
                    String updateTag = ForTest.forTest.isTestValid() ? ForTest.forTest.getTag() : App.getMetaStr("UPDATE_TAG");
                    Config.SERVER_VERSION_FILE_PATH += updateTag + File.separator + Config.SERVER_VERSION_FILE_NAME;
                    Log.d("Tiny", "Config.SERVER_VERSION_FILE_PATH=" + Config.SERVER_VERSION_FILE_PATH);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startGame();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Returns true when Util reports a connection. Otherwise it returns false while a modal dialog
     * stays open: OK cancels it and re-runs init, and Cancel ends the process.
     */
    private boolean checkNetworkState() {
        boolean flag = false;
        if (Util.getNetworkState(activity)) {
            flag = true;
        } else {
            final AlertDialog dlg = new AlertDialog.Builder(activity).create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
            final Window window = dlg.getWindow();
            window.setContentView(R.layout.mydialognetwork);
            // Every key event, including Back, closes the dialog and ends the process, so the
            // dialog cannot simply be dismissed.
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    dlg.cancel();
                    System.exit(0);
                    return true;
                }
            });

            // 确定和取消的按钮
            final Button ok = window.findViewById(R.id.btn_ok);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.cancel();
                    init();
                }
            });
            final Button cancel = window.findViewById(R.id.btn_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.cancel();
                    System.exit(0);
                }
            });
        }
        return flag;
    }

    /**
     * The order matters. checkFirstLoad sets apkVersion and prepares APP_DATA_PATH before
     * HandleUpdate's worker reads apkVersion and downloads into that directory.
     */
    private void startGame() {
        Log.i(TAG, " startGame ++++");
        checkFirstLoad();
        HandleUpdate();
    }

    /**
     * Compares the stored target, resolution, version code and tag with the current build. For
     * example, a stored version 10 with an installed version 11 sets isFirstLoad. The markers are
     * then rewritten and the whole data directory is deleted and recreated, so files cached by
     * another build are dropped.
     */
    private void checkFirstLoad() {
        // 获取app版本信息
        apkVersion = Util.getVersionCode(activity, activity.getPackageName());
        String lastTarget = mAppPreferences.getString("target", Config.TARGET_DEFAULT);
        String lastResolution = mAppPreferences.getString("resolution", Config.RESOLUTION_DEFAULT);
        int lastVersion = mAppPreferences.getInt("version", Config.APK_VERSION_DEFAULT);
        String lastTag = mAppPreferences.getString("tag", Config.VER_TAG_DEFAULT);
        boolean isFirstLoad = !lastTarget.equals(Config.TARGET) || !lastResolution.equals(Config.RESOLUTION)
                || lastVersion != apkVersion || !lastTag.equals(Config.VER_TAG);
        File appDir = new File(Config.APP_DATA_PATH);
        if (isFirstLoad) {
            SharedPreferences.Editor edit = mAppPreferences.edit();
            edit.putString("target", Config.TARGET);
            edit.putString("resolution", Config.RESOLUTION);
            edit.putInt("version", apkVersion);
            edit.putString("tag", Config.VER_TAG);
            edit.putBoolean("unMoveRes", true);
            edit.commit();
            if (appDir.exists()) {
                FileUtils.deleteFile(appDir);
                // The directory is recreated right after deletion so that later downloads have a
                // place to write. The check below covers a directory that never existed.
                appDir.mkdirs();
            }
        }
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
    }

    /**
     * 更新处理
     */
    private void HandleUpdate() {
        Log.i(TAG, "HandleUpdate  ++++ ");
        new Thread() {
            public void run() {
                try {
                    sv = loadServerVersions();
                    if (!checkAPKVersion(sv)) {
                        ServerVersions.VersionItem vi = sv.findItem(Config.TARGET, Config.RESOLUTION, Config.VER_TAG);
                        if (vi != null) {
                            String apkPath = vi.apkUrl;
                            long apkSize = Util.getOnlineFileSize(apkPath);
                            DecimalFormat df = new DecimalFormat("0.00");
                            // Bytes to megabytes. For example, apkSize 52428800 gives 50.0, shown
                            // as "50.00" by the "0.00" pattern.
                            float size = ((float) apkSize) / 1024 / 1024;
                            // The ForTest format string takes the formatted size as its one
                            // argument.
                            final String desc = String.format(ForTest.forTest.getDownloadAPK(), df.format(size));
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoadingApkAlert(desc);
                                }
                            });
                        }
                    } else {
                        dealWithFirstResVersions();
                        ResVersions rv = downloadResVertions(sv);
                        checkResVersionAndDown(rv);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onUpdateComplete(LoadingFragment.this, false);
                }
            }
        }.start();
    }

    /**
     * 加载服务器上的版本文件信息
     */
    private ServerVersions loadServerVersions() {
        String errMsg;
        Log.i(TAG, "loadServerVersions  ++++ ");
        errMsg = String.format("Download %s ...", Config.SERVER_VERSION_FILE_PATH);

        Log.d("Tiny", "Config.SERVER_VERSION_FILE_PATH=" + Config.SERVER_VERSION_FILE_PATH);
        ServerVersions sv = new ServerVersions();
        // 下载的URL根路径
        String urlSrvVersion = Config.URL_ROOT + File.separator + Config.SERVER_VERSION_FILE_PATH;
        String savePath = Config.APP_DATA_PATH + Config.SERVER_VERSION_FILE_PATH;
        Log.i(TAG, "loadServerVersions  ++++ urlSrvVersion value :  " + urlSrvVersion);
        if (!httpDownload(urlSrvVersion, savePath, "loading new server version", String.valueOf(System.currentTimeMillis()))) {
            errMsg = String.format("Download %s fail!", Config.SERVER_VERSION_FILE_PATH);
            Log.d("[UPDATE]", errMsg);
        }

        boolean isSuccess = sv.loadFromFile(savePath);
        if (!isSuccess) {
            errMsg = String.format("Load %s fail!", Config.SERVER_VERSION_FILE_PATH);
            Log.d("[UPDATE]", errMsg);
        }
        return sv;
    }

    /**
     * 使用 Http 下载文件
     *
     * @param urlPath 服务器下载路径
     * @return true if 下载文件成功
     */
    private boolean httpDownload(String urlPath, String savePath, String desc, String sessionValue) {
        boolean flag = false;
        boolean isAPK;
        // Only the APK download (desc "loadapk") drives the on-screen progress bar. Other
        // downloads only post text messages to the handler.
        isAPK = "loadapk".equals(desc);
        HttpURLConnection connection = null;
        RandomAccessFile accessFile = null;
        try {
            Log.i(TAG, "httpDownload   ++++ ");
            FileUtils.deleteFile(savePath);
            makeDir(savePath);
            // For example, urlPath ".../a.png" with sessionValue "abc" becomes
            // ".../a.png?session=abc". The APK call passes "" and sends "?session=".
            String s = urlPath + "?session=" + sessionValue;
            URL url = new URL(s);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);// 10秒连接超时时间
            connection.setRequestMethod("GET");

            long maxSize, curSize;
            maxSize = connection.getContentLength();
            // getContentLength gives -1 when the server sends no length, so such responses count
            // as failures. Returning here still runs the finally block.
            if (maxSize <= 0) {
                // 读取资源出错
                return false;
            }
            // In "rwd" mode every write of file content goes synchronously to storage.
            accessFile = new RandomAccessFile(savePath, "rwd");
            InputStream is = connection.getInputStream();
            curSize = 0;

            String fileName = FileUtils.getFileName(savePath);
            desc = "".equals(desc) ? fileName : desc;
            // Multiplying before dividing keeps integer division from truncating to 0, and long
            // arithmetic holds 100 * curSize. For example, 31457280 of 125829120 bytes gives 25.
            long percent = (100 * curSize / maxSize);
            String msg = String.format(Locale.CHINESE, "%s - %d%%", desc, percent);
            UpdateNotify(msg);
            byte[] buffer = new byte[100 * 1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                accessFile.write(buffer, 0, length);// 将读取到的数据写入到本地文件中
                curSize += length;
                percent = (100 * curSize / maxSize);
                msg = String.format(Locale.CHINESE, "%s - %d%%", desc, percent);
                if (isAPK) {
                    // The percentage is copied into a final local so the UI runnable captures this
                    // chunk's value and not a later one.
                    final long temp = percent;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tv = thisView.findViewById(R.id.updating_label);
                            TextView tipText = thisView.findViewById(R.id.tipTex);
                            ProgressBar pb = thisView.findViewById(R.id.progressBar);
                            thisView.findViewById(R.id.processlayout).setVisibility(View.VISIBLE);
                            tv.setText("游戏更新中请勿关闭……" + (int)temp + "%");
                            pb.setProgress((int)temp);

                            tipText.setText(tip);
                        }
                    });
                }
                UpdateNotify(msg);
            }
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return flag;
    }

    /**
     * Posts the progress text with what = 4 to the static handler.
     */
    private void UpdateNotify(String strMsg) {
        Message msg = Message.obtain();
        msg.what = 4;
        msg.obj = strMsg;
        updatedownloadhandler.sendMessage(msg);
    }

    /**
     * 创建目录
     *
     * @param file 文件名
     */
    private static void makeDir(String file) {
        try {
            int index = file.lastIndexOf(File.separator);
            if (index != -1) {
                String dir = file.substring(0, index);
                File dirFile = new File(dir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when a matching entry exists and its version is above the installed one.
     * For example, server 12 against installed 11 gives false and leads to the APK prompt. A
     * missing entry counts as up to date. When an entry matches, it also sets urlResourcerRoot and
     * saves and initialises the alarm settings before HandleUpdate branches.
     */
    private boolean checkAPKVersion(ServerVersions sv) {
        Log.i(TAG, "checkAPKVersion   ++++ ");
        ServerVersions.VersionItem vi = sv.findItem(Config.TARGET, Config.RESOLUTION, Config.VER_TAG);
        if (vi != null) {
            urlResourcerRoot = vi.resUrl;
            SharedPreferences.Editor edit = mAppPreferences.edit();
            edit.putString(MyAlarm.ALARM_LIST_URL_NAME, Config.ALARM_LIST_URL);
            edit.putLong(MyAlarm.DELAYTIMENAME, MyAlarm.DelayTimeSeed);
            edit.commit();
            MyAlarm.initAlarm(activity);
            if (vi.versin <= apkVersion) {
                Log.d("[UPDATE]", "APK version is newest");
            } else {
                Log.d("[UPDATE]", "APK version is old, need to update");
                return false;
            }
        }
        return true;
    }

    /**
     * The key listener consumes every key, so Back cannot close the prompt. Only OK, which
     * downloads the APK on a new thread, or Cancel, which ends the process, leaves it.
     */
    private void showLoadingApkAlert(String desc) {
        final AlertDialog dlg = new AlertDialog.Builder(activity).create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        Window window = dlg.getWindow();
        // 设置布局
        window.setContentView(R.layout.mydialogapk);
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return true;
            }
        });

        // 确定和取消的按钮
        Button ok = window.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.cancel();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateApkWithHttp(sv);
                    }
                }).start();
            }
        });
        Button cancel = window.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.cancel();
                System.exit(0);
            }
        });

        TextView text = window.findViewById(R.id.exitGameBackground);
        text.setText(desc);
    }

    /**
     * 更新APK文件
     *
     *          走Http下载APK文件
     */
    private void updateApkWithHttp(ServerVersions sv) {
        Log.i(TAG, "httpDownAPK ++++");
        ServerVersions.VersionItem vi = sv.findItem(Config.TARGET, Config.RESOLUTION, Config.VER_TAG);
        if (vi != null) {
            String apkPath = vi.apkUrl;
            Intent intent;
            File f = new File(activity.getFilesDir().getAbsolutePath() + "/SanguoQunFang.apk");
            if (f.exists()) {
                f.delete();
            }
            // 存在应用私有目录，其他应用无法替换；设为可读，安装器才能读取
            String savePath = activity.getFilesDir().getAbsolutePath() + "/SanguoQunFang.apk";
            if (!httpDownload(apkPath, savePath, "loadapk", "")) {
                Log.i(TAG, "download failed !!");
                callback.onUpdateComplete(this, false);
            } else {
                Log.i(TAG, "download success !!");
                new File(savePath).setReadable(true, false);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(savePath)), "application/vnd.android.package-archive");
                Log.i(TAG, "download over  http !!");
                startActivity(intent);
                callback.onUpdateComplete(this, false);
            }
        }
    }

    /**
     * Compares the stored resource version with the local list from RESOURCE_VERSION_SAVE_PATH. If
     * the local list is newer, its per-file hashes are seeded into the preferences so those files
     * are not downloaded again. For example, stored 0 and local 5 set Bridge.version to 5, while
     * stored 6 keeps 6.
     */
    private void dealWithFirstResVersions() {
        int lastVersion = mAppPreferences.getInt("resversion", 0);
        ResVersions rv = loadResVersions();
        if (lastVersion < rv.getVersion()) {
            Bridge.version = rv.getVersion();
            rv.assignToSharedpreferences(mResVersionEditor);
            SharedPreferences.Editor editor = mAppPreferences.edit();
            editor.putInt("resversion", rv.getVersion());
            editor.commit();
        } else {
            Bridge.version = lastVersion;
        }
    }

    /**
     * Returns null when no entry matches or the server is not ahead. Otherwise it fetches
     * resVersion.zip from the resource root, using the resource version as the session value, and
     * parses it. Failures are only logged, and the list is returned either way.
     */
    private ResVersions downloadResVertions(ServerVersions sv) throws IOException {
        ServerVersions.VersionItem vi = sv.findItem(Config.TARGET, Config.RESOLUTION, Config.VER_TAG);
        if (vi == null) {
            // 版本文件里没有本包的条目：不更新资源
            return null;
        }
        String errMsg;
        errMsg = String.format("Download %s ...", Config.RESOURCE_VERSION_LOAD_PATH);
        Log.d("[UPDATE]", errMsg);
        Log.d("Tiny", "[a,b]=" + vi.resVersion + ", " + Bridge.version);
        ResVersions rv = null;
        // For example, a server resVersion of 7 against a Bridge.version of 5 downloads the list,
        // while 5 against 5 returns null.
        if (vi.resVersion > Bridge.version) {
            String urlSrvVersion = urlResourcerRoot + "resVersion.zip";
            Log.d("Tiny", "urlSrvVersion=" + urlSrvVersion);
            String savePath = Config.APP_DATA_PATH + Config.RESOURCE_VERSION_LOAD_PATH;
            Log.d("Tiny", "savePath=" + savePath);
            Log.i(TAG, "downloadResVertions FUNC urlSrvVersion :  " + urlSrvVersion + " savePath :  " + savePath);

            File oldResFile = new File(savePath);
            if (oldResFile.exists()) {
                oldResFile.delete();
            }
            if (!httpDownload(urlSrvVersion, savePath, "", String.valueOf(vi.resVersion))) {
                errMsg = String.format("Download %s fail!", Config.RESOURCE_VERSION_LOAD_PATH);
                Log.d("[UPDATE]", errMsg);
            }
            rv = new ResVersions();
            if (!rv.loadFromZip(savePath)) {
                errMsg = String.format("Load %s fail!", Config.RESOURCE_VERSION_LOAD_PATH);
                Log.d("[UPDATE]", errMsg);
            }
        }
        return rv;
    }

    public void checkResVersionAndDown(ResVersions srvResVersions) throws IOException {
        Log.i(TAG, " checkResVersionAndDown +++   ");
        // Reloaded from the preferences, which dealWithFirstResVersions has just brought up to
        // date. A null list or one that is not newer completes the update with true.
        Bridge.version = mAppPreferences.getInt("resversion", 0);
        if (srvResVersions == null || srvResVersions.getVersion() <= Bridge.version) {
            callback.onUpdateComplete(this, true);
        } else {
            m_srvResVersions = srvResVersions;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoadingAlert();
                }
            });
        }
    }

    /**
     * Prompt for the resource download. checkChangedRes must run before totalSize is formatted
     * below, because it recomputes the byte total for this list.
     */
    private void showLoadingAlert() {
        final AlertDialog dlg = new AlertDialog.Builder(activity).create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        Window window = dlg.getWindow();
        // 设置布局
        window.setContentView(R.layout.mydialog);
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return true;
            }
        });

        Button ok = window.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.cancel();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadResVersions(m_srvResVersions);
                    }
                }).start();
            }
        });
        Button cancel = window.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.cancel();
                System.exit(0);
            }
        });
        checkChangedRes(m_srvResVersions);
        TextView text = window.findViewById(R.id.exitGameBackground);
        DecimalFormat df = new DecimalFormat("0.00");
        float size = ((float) totalSize) / 1024 / 1024;
        text.setText(String.format(ForTest.forTest.getDownloadRES(), df.format(size)));
    }

    /**
     * Adds the server size of each entry whose stored hash is missing or different, skipping the
     * version-list entry. For example, one changed file of 2097152 bytes gives totalSize 2097152,
     * shown as "2.00".
     */
    private void checkChangedRes(ResVersions srvResVersions) {
        totalSize = 0;
        tempMap.clear();
        HashMap<String, Long> sizeMap = srvResVersions.getSizeMap();
        for (Map.Entry<String, String> entry : srvResVersions.getMap().entrySet()) {
            String key = entry.getKey();
            String oldKey = mResVersionPreferences.getString(key, null);
            boolean flag = key.contains(Config.RESOURCE_VERSION_FILE_NAME);
            String newValue = entry.getValue();
            if ((null == oldKey || !oldKey.equals(newValue)) && !flag) {
                totalSize += sizeMap.get(key);
            }
        }
    }

    /**
     * Reads the local resource list with the second flag set to true. A failed load is only
     * logged, and the possibly empty list is still returned.
     */
    private ResVersions loadResVersions() {
        ResVersions rv = new ResVersions();
        boolean isSuccess = rv.loadFromFile(Config.RESOURCE_VERSION_SAVE_PATH, true);
        if (!isSuccess) {
            String errMsg = String.format("Load %s fail", Config.RESOURCE_VERSION_SAVE_PATH);
            Log.d("[UPDATE]", errMsg);
        }
        return rv;
    }

    /**
     * Downloads each changed resource to filePath + "temp" and accepts it only when the file's MD5
     * equals the listed hash. A file gets up to 60 attempts 5 seconds apart, about five minutes. A
     * file that still fails stops the loop, and nothing is renamed. After full success reFiles
     * moves the files, and the new version is stored before the callback.
     */
    private void loadResVersions(ResVersions srvResVersions) {
        // "#.00" with English symbols makes parseDouble always see a '.' decimal point. For
        // example, index 1 of total 4 formats as ".25", which parses to 0.25 and shows as 25%.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        final int MAX_TRY_NUM = 60;
        int index = 0;
        int total = srvResVersions.getMap().size();
        boolean loadSuccess = true;
        tempMap.clear();

        try {
            for (Map.Entry<String, String> entry : srvResVersions.getMap().entrySet()) {
                String key = entry.getKey();
                String oldKey = mResVersionPreferences.getString(key, null);
                // Every entry counts toward index, including skipped and unchanged ones, so the
                // bar shows the position in the whole list.
                index++;
                String filePath = Config.APP_DATA_PATH + key;
                if (!isInsideDataPath(filePath)) {
                    Log.d("[UPDATE]", String.format("Skip %s", key));
                    continue;
                }
                String tempPath = filePath + "temp";
                boolean flag = key.contains(Config.RESOURCE_VERSION_FILE_NAME);

                // The version-list file is written straight to its final path, skips the MD5 check
                // and never enters tempMap, so reFiles neither renames it nor stores a hash for
                // it.
                if (flag) {
                    tempPath = filePath;
                }
                String newValue = entry.getValue();
                // A key is downloaded only when it has no stored hash or a different one, so
                // unchanged files cost nothing.
                if (null == oldKey || !oldKey.equals(newValue)) {
                    Util.logI(getClass().getName(), tempPath);

                    int tryNum = 0;
                    boolean httpState;
                    do {
                        httpState = httpDownload(urlResourcerRoot + key, tempPath, "", newValue);
                        if (httpState && !flag) {
                            String checkMD5 = Util.getMD5FilePath(tempPath);
                            if (null == checkMD5 || !checkMD5.equals(newValue)) {
                                httpState = false;
                                FileUtils.deleteFile(tempPath);
                            } else {
                                tempMap.put(key, newValue);
                                final double percent = Double.parseDouble(df.format(((float) index / (float) total)));

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView tv = thisView.findViewById(R.id.updating_label);
                                        TextView tipText = thisView.findViewById(R.id.tipTex);
                                        ProgressBar pb = thisView.findViewById(R.id.progressBar);
                                        thisView.findViewById(R.id.processlayout).setVisibility(View.VISIBLE);
                                        tv.setText("游戏更新中请勿关闭……" + (int)(percent*100) + "%");
                                        pb.setProgress((int)(percent*100));

                                        tipText.setText(tip);
                                    }
                                });
                            }
                        }
                        // tryNum counts failed attempts only. The 60th failure ends the loop
                        // without another toast or sleep.
                        if (!httpState) {
                            tryNum++;
                        }
                        if (!httpState && tryNum < MAX_TRY_NUM) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "请检查网络状态", Toast.LENGTH_SHORT).show();
                                }
                            });
                            Thread.sleep(5000);
                        }
                    }
                    while (!httpState && tryNum < MAX_TRY_NUM);
                    if (!httpState) {
                        loadSuccess = false;
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            loadSuccess = false;
        }
        if (loadSuccess) {
            Bridge.version = srvResVersions.getVersion();
            // Files are moved into place before the version is saved, so the stored version never
            // runs ahead of the files on disk.
            reFiles();
            SharedPreferences.Editor editor = mAppPreferences.edit();
            editor.putInt("resversion", srvResVersions.getVersion());
            editor.commit();
        }
        if (loadSuccess) {
            callback.onUpdateComplete(this, true);
        } else {
            callback.onUpdateComplete(this, false);
        }
    }

    /**
     * The canonical form resolves ".." and links, and the trailing separator keeps a sibling such
     * as ".update2" from matching the prefix. For example, a key "../x" lands outside and gives
     * false. An IOException also gives false.
     */
    private static boolean isInsideDataPath(String path) {
        try {
            String base = new File(Config.APP_DATA_PATH).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * For each verified key, deletes the current file, renames the temp file over it and queues
     * its hash. One commit at the end saves the whole batch.
     */
    private void reFiles() {
        for (Map.Entry<String, String> entry : tempMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            String filePath = Config.APP_DATA_PATH + key;
            if (!isInsideDataPath(filePath)) {
                continue;
            }
            String tempPath = filePath + "temp";
            FileUtils.deleteFile(filePath);
            FileUtils.renameFile(tempPath, filePath);
            mResVersionEditor.putString(key, value);
            Util.logI(getClass().getName(), "success  " + filePath);
        }
        mResVersionEditor.commit();
    }

    /**
     * Entry point. It sets activity and callback on the new fragment, adds it over
     * android.R.id.content with the tag "loadingFrag", then picks a random tip and calls init.
     * init runs before the fragment's view exists, and thisView is used only later from worker
     * callbacks.
     */
    public static void attachTo(Activity activity, LoadingFragment.UpdateCompleteListener updateCompleteListener) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        LoadingFragment loadingFragment = new LoadingFragment();
        loadingFragment.activity = activity;
        loadingFragment.callback = updateCompleteListener;
        ft.add(android.R.id.content, loadingFragment, "loadingFrag");
        ft.commitAllowingStateLoss();

        String[] tips = activity.getResources().getStringArray(R.array.tips);
        // Math.random() is in [0, 1), so the index falls in 0..length-1. For example, 4 tips and
        // 0.9 give index 3.
        loadingFragment.tip = tips[(int)(Math.random()*tips.length)];

        loadingFragment.init();
    }

    /**
     * Finds the fragment by the tag that attachTo used and removes it. Nothing happens when it is
     * not attached.
     */
    public static void detachFrom(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        Fragment frag = fm.findFragmentByTag("loadingFrag");
        if (frag != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(frag);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * isUpdateSuccess is true when resources are current or were all downloaded. It is false after
     * an exception, a failed download, or the APK install path.
     */
    public interface UpdateCompleteListener {
        void onUpdateComplete(LoadingFragment frag, boolean isUpdateSuccess);
    }
}
