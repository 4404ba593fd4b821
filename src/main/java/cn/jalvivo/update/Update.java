/*
 * On a background thread, downloads a JSON version file, builds a Version from it and compares its
 * version with the installed versionName as read by Version.versionFrom. Only when compareVersion
 * returns a positive value does it post to the UI thread a dialog titled with the file's "version"
 * string and showing the description. That dialog's confirm button opens the apk link with
 * ACTION_VIEW. Any failure, whether network, JSON or package lookup, is only printed, so the check
 * ends quietly.
 */
package cn.jalvivo.update;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import cn.jalvivo.l2ea.utils.Tools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches the version file off the main thread and, when it names a newer version than the
 * installed one, offers to open the apk link.
 */
public class Update {
    private final Activity activity;
    private final String url;

    public Update(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(10000);
                    InputStream in = connection.getInputStream();
                    JSONObject json = new JSONObject(Tools.readString(in));
                    in.close();
                    final Version version = new Version(json);
                    // The file must have a "version" string. Without one, getString throws and no
                    // dialog is shown.
                    final String versionName = json.getString("version");
                    String installed = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionName;
                    if (Version.compareVersion(version.version, Version.versionFrom(installed)) > 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(versionName, version);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void showDialog(String versionName, final Version version) {
        // The download may finish after the activity has started finishing, and no dialog is shown
        // in that case.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + versionName)
                .setMessage(version.des)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW on the apk URL lets the system choose the app that opens the
                        // link.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.apk)));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
