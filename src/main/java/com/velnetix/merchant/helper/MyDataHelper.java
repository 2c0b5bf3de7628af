/*
 * Keeps small local flags in one private SharedPreferences file and copies the bundled arkui-x
 * asset tree into internal storage. Permission names, the version code and per-account IM flags
 * all live as keys in that same file, and each method opens it by PREFS_NAME. Writes use apply, so
 * a later read in the same process sees the value at once while the disk write finishes in the
 * background. copyAssetsToFileDir walks the asset tree through copyAssetFiles and writes each file
 * with copyFile.
 */
package com.velnetix.merchant.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 用于管理权限申请历史记录、版本号、IM标记等本地数据
 */
public class MyDataHelper {
    Context mContext;
    /**
     * Every method reads and writes this one file, so the keys of all features share a single
     * namespace.
     */
    private static final String PREFS_NAME = "MyPrefs";

    public MyDataHelper(Context context) {
        mContext = context;
    }

    /**
     * 记录之前申请过的权限
     */
    public void savePermissionsHis(List<String> permissionsList) {
        // A null or empty list writes nothing. Each permission name becomes its own key with the
        // value "1", and a repeated name just rewrites the same key.
        if (permissionsList == null || permissionsList.isEmpty()) {
            return;
        }

        // 获取SharedPreferences编辑器
        SharedPreferences prefs = mContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // 遍历并存储每个权限
        for (String permission : permissionsList) {
            // 使用权限名称作为键，值为"1"表示已请求
            editor.putString(permission, "1");
        }

        // 提交更改
        editor.apply();  // 异步提交，比commit()效率高
    }

    /**
     * 历史记录里有任何一个在集合中，即为true
     */
    public boolean checkPermissionsHis(List<String> permissionsList) {
        if (permissionsList == null || permissionsList.isEmpty()) {
            return false;
        }

        SharedPreferences prefs = mContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        // Only the key's presence counts, not its value; e.g. with only permission A saved, the
        // list A, B returns true at its first entry.
        for (String permission : permissionsList) {
            if (prefs.contains(permission)) {
                return true;
            }
        }

        return false;
    }

    public void saveAppVersionCode(String versionCode) {
        // 获取SharedPreferences编辑器
        SharedPreferences prefs = mContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("versionCode", versionCode);
        // 提交更改
        editor.apply();  // 异步提交，比commit()效率高
    }

    /**
     * Returns "0" when no version code has been saved yet; the value is a string, so comparing
     * versions is left to the caller.
     */
    public String getAppVersionCode() {
        // 获取SharedPreferences
        SharedPreferences prefs = mContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // 读取版本号
        return prefs.getString("versionCode", "0");
    }

    //是否登录过IM
    public void saveIMAccountFlag(String imAccount, boolean hasAccount) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The key is a prefix plus the account, e.g. "hasIMAccount_u1" for account u1; a null
        // account gives the suffix "null" through string concatenation.
        editor.putBoolean("hasIMAccount_" + imAccount, hasAccount);
        editor.apply();
    }

    public boolean hasIMAccount(String imAccount) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("hasIMAccount_" + imAccount, false);
    }

    /**
     * 标记用户已设置IM相关用户信息
     */
    public void setIMUserInfo(String imAccount) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only ever sets true; no method in this class sets it back to false.
        editor.putBoolean("imUser_" + imAccount, true);
        editor.apply();
    }

    /**
     * 判断用户是否设置过IM相关信息
     */
    public boolean hasIMUserInfo(String imAccount) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("imUser_" + imAccount, false);
    }

    /**
     * 将ARKUI拷贝到Android沙箱
     */
    public void copyAssetsToFileDir() {
        // Runs in full on each call: existing files under arkui-x are overwritten from the assets.
        // An IOException stops the copy but keeps whatever was already written.
        File internalDir = new File(mContext.getFilesDir(), "arkui-x");
        if (!internalDir.exists()) {
            // 创建目标目录
            internalDir.mkdirs();
        }
        try {
            copyAssetFiles(mContext.getAssets(), "arkui-x", internalDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copyAssetFiles(AssetManager assetManager, String assetPath, File targetDir) throws IOException {
        String[] files = assetManager.list(assetPath);

        if (files != null && files.length > 0) {
            for (String file : files) {
                File targetFile = new File(targetDir, file);
                String assetFilePath = assetPath + "/" + file;

                // An entry counts as a directory only when listing it gives children; otherwise it
                // is opened and copied as a file.
                if (assetManager.list(assetFilePath).length > 0) {
                    // 是目录，递归处理
                    if (!targetFile.exists()) {
                        targetFile.mkdirs();
                    }
                    copyAssetFiles(assetManager, assetFilePath, targetFile);
                } else {
                    // 是文件，复制
                    copyFile(assetManager, assetFilePath, targetFile);
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks; try-with-resources closes both streams even when a read or write
     * fails.
     */
    private void copyFile(AssetManager assetManager, String assetFilePath, File targetFile) throws IOException {
        try (InputStream in = assetManager.open(assetFilePath);
             OutputStream out = new FileOutputStream(targetFile)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }
}
