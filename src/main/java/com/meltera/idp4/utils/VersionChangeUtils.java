package com.meltera.idp4.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.meltera.idp4.R;

import java.io.File;

import unnamed.CertStatusStore;

/**
 * Notices that the app was updated since the last start (the installed version code differs from
 * the one recorded then) and tidies up after the update: the skipped or forced update versions
 * stored by the update check are cleared, and the downloaded update package is deleted.
 */
public class VersionChangeUtils {

    private static final String SP = "version_change_sp";
    private static final String VERSION_CODE_KEY = "last_version_code";

    private final Context context;
    // true from checkVersionChange until the downloaded package is gone
    private boolean versionChanged;

    public VersionChangeUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    // The first start records the version; a demo session is still the same installation.
    public void checkVersionChange(int installedVersionCode, boolean demoLogin) {
        SharedPreferences sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        int last = sp.getInt(VERSION_CODE_KEY, 0);
        versionChanged = last != 0 && last != installedVersionCode;
        if (last != installedVersionCode) {
            sp.edit().putInt(VERSION_CODE_KEY, installedVersionCode).apply();
        }
    }

    public void init() {
        if (versionChanged) {
            CertStatusStore.putString(context, "ignoreApkVersion", "");
            CertStatusStore.putString(context, "forceApkVersion", "");
        }
    }

    // The package is where DownFileService saved it: IDaaS/<app_name>.apk on external storage.
    public void refresh() {
        if (!versionChanged) {
            return;
        }
        try {
            File apk = new File(new File(Environment.getExternalStorageDirectory(), "IDaaS"),
                    context.getString(R.string.app_name) + ".apk");
            if (!apk.exists() || apk.delete()) {
                versionChanged = false;
            }
        } catch (SecurityException e) {
            versionChanged = false;
        }
    }
}
