// Stand-in for com.youdao.ydupdate.model.YDUpdateInfo (update service): the update server's answer, filled by Gson.
package com.youdao.ydupdate.model;

/**
 * JSON keys: versionCode (decimal digits), versionName, description (text shown to the user) and
 * url (absolute address of the package to download).
 */
public class YDUpdateInfo {
    private String versionCode;
    private String versionName;
    private String description;
    private String url;

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
