// Stand-in for com.youdao.ydupdate.model.YDAppInfo (update service): what the updater needs to know about the app.
package com.youdao.ydupdate.model;

import android.content.Context;

public class YDAppInfo {
    private final Context mContext;
    private final String mAppName;
    private final Class<?> mCls;
    private final int mIconRes;
    private YDUpdateInfo mUpdateInfo;
    private String mDownloadDir;

    public YDAppInfo(Context context, String appName, Class<?> cls, int iconRes) {
        mContext = context;
        mAppName = appName;
        mCls = cls;
        mIconRes = iconRes;
    }

    public void setUpdateInfo(YDUpdateInfo updateInfo) {
        mUpdateInfo = updateInfo;
    }

    public void setDownloadDir(String downloadDir) {
        mDownloadDir = downloadDir;
    }

    public Context getContext() {
        return mContext;
    }

    public String getAppName() {
        return mAppName;
    }

    public YDUpdateInfo getUpdateInfo() {
        return mUpdateInfo;
    }

    public String getDownloadDir() {
        return mDownloadDir;
    }
}
