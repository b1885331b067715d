/*
 * Performs process-wide setup when the application starts and exposes the running instance through
 * a static accessor. onCreate initializes preferences, settings, environment, statistics and the
 * symbolic math manager in sequence; preferences must come first because the statistics setup
 * reads its debug flag from them.
 */
package com.youdao.calculator;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.youdao.calculator.agent.Env;
import com.youdao.calculator.constant.PreferenceConsts;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.utils.Stats;
import com.youdao.tools.PreferenceUtil;

public class CalcApplication extends MultiDexApplication {

    private static  CalcApplication application = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // From here on getInstance returns this object; before onCreate runs it returns null.
        application = this;

        // init preference
        PreferenceUtil.init(this);

        // init settings
        SettingParams.init(this);

        // init env
        Env.init(this);

        // init stats
        boolean isDebug = PreferenceUtil.getBoolean(PreferenceConsts.PREF_KEY_DEBUG, false);
        Stats.init(this, isDebug);

        // The completion callback is empty, so nothing here waits for the manager to finish.
        SymjaManager.init(new SymjaManager.InitListener() {
            @Override
            public void onComplete() {
            }
        });
    }



    public static CalcApplication getInstance() {
        return application;
    }

    @Override
    public void onTerminate() {
        Log.d("app", "Terminate");
        super.onTerminate();
    }
}
