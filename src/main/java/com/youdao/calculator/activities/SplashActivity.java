/*
 * Shows the splash layout, then after Consts.SPLASH_DELAY decides whether to open the guide or the
 * main screen, and closes itself. The choice rests on two stored preferences: the first-open flag
 * and the last seen version string.
 */
package com.youdao.calculator.activities;

import android.os.Bundle;
import android.util.Log;

import com.netease.nis.bugrpt.CrashHandler;
import com.youdao.calculator.R;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.constant.PreferenceConsts;
import com.youdao.calculator.utils.IntentManager;
import com.youdao.tools.PreferenceUtil;

public class SplashActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {

        // Crash reporting is set up with the application context before the delayed navigation is
        // scheduled.
        CrashHandler.init(this.getApplicationContext());

        getMainHandler().postDelayed( new Runnable() {
            
            @Override
            public void run() {
                String version = PreferenceUtil.getString(PreferenceConsts.PREF_KEY_VERSION, null);
                Log.d("guide", "load version = " + version);
                
                // noVersion is the fallback when no version was ever stored; a stored non-numeric
                // string would make parseInt throw NumberFormatException.
                int versionCode = getResources().getInteger(R.integer.noVersion);
                int nowVersion = getResources().getInteger(R.integer.versionCode);
                
                if (version != null)
                    versionCode = Integer.parseInt(version);
                
                // Example: with the flag present and false, stored version 5 and current version 6
                // give the guide with 5, while stored 6 and current 6 give the main screen. If the
                // flag key is missing, the guide opens with -1.
                if (PreferenceUtil.contains(PreferenceConsts.PREF_KEY_FIRST_OPEN_APP)){
                    if (versionCode < nowVersion || PreferenceUtil.getBoolean(PreferenceConsts.PREF_KEY_FIRST_OPEN_APP, true)){
                        Log.d("guide", "has pref_key_first_open_app, ver=" + versionCode);
                        IntentManager.startGuideActivity(SplashActivity.this, versionCode);
                    }else{
                        IntentManager.startMainActivity(SplashActivity.this);
                    }
                }else{
                    Log.d("guide", "no pref_key_first_open_app, so ver=-1");
                    IntentManager.startGuideActivity(SplashActivity.this, -1);
                }
                
                finish();
            }
        }, Consts.SPLASH_DELAY);
    }
    
    @Override
    protected void setListeners() {
    }
}
