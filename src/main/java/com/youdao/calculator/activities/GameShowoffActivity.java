/*
 * Shows a finished game's time and four numbers on one screen, renders that screen into a bitmap
 * on a background thread, and offers the saved image for sharing. readIntent enables the drawing
 * cache and fills in the views, onPostCreate starts the worker, and the share menu item hands the
 * chooser dialog the Uri of the same temp file along with the worker. The worker and a UI-thread
 * runnable both write mCacheBmp, and onDestroy signals the worker through finishCommand.
 */
package com.youdao.calculator.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.BundleConsts;
import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.utils.ThreadWithFinish;
import com.youdao.calculator.view.ImgTxtChooserDialog;

import java.io.File;
import java.util.ArrayList;

public class GameShowoffActivity extends BaseActivity {

    @ViewId(R.id.gameshowoff_whole_view)
    ViewGroup mWholeView;
    /**
     * Holds the captured drawing cache and is reused across retries, so a failed save does not
     * recapture unless the UI-thread runnable replaces it.
     */
    Bitmap mCacheBmp = null;
    ThreadWithFinish mThread = new ThreadWithFinish(null, null) {
        @Override
        public void run() {
            File f = new File(Consts.TMP_FILE_NAME);
            final View view = mWholeView;
            // Retries until a save succeeds or finished is set; each failure re-enables the
            // drawing cache on the UI thread, refreshes mCacheBmp there, and waits 500 ms before
            // the next try.
            while (!finished) {
                try {
                    if (mCacheBmp == null) {
                        mCacheBmp = view.getDrawingCache();
                    }
                    saveBitmap(mCacheBmp, f);
                    super.run();
                    // saved successfully, stop retrying
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    // The view is touched through runOnUiThread rather than directly from this
                    // worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWholeView.setDrawingCacheEnabled(true);
                            mCacheBmp = mWholeView.getDrawingCache();
                        }
                    });
                    try {
                        Thread.sleep(500);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share_game_result;
    }

    @Override
    protected void readIntent() {
        // Enabled here, before the worker starts in onPostCreate, so getDrawingCache has a cache
        // to return.
        mWholeView.setDrawingCacheEnabled(true);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String timeStr = bundle.getString(BundleConsts.BUNDLE_GAME_TIME);
            if (timeStr != null) {
                TextView timeTv = (TextView)findViewById(R.id.gameshowoff_time);
                timeTv.setText(timeStr);
            }

            ArrayList<Integer> nums = bundle.getIntegerArrayList(BundleConsts.BUNDLE_GAME_NUMS);
            if (nums != null) {
                int[] ids = new int[] {R.id.gameshowoff_num1, R.id.gameshowoff_num2,
                    R.id.gameshowoff_num3, R.id.gameshowoff_num4};
                int cnt = nums.size();
                // Numbers are shown only when exactly four arrive, one per TextView id; a list of
                // three leaves all four views untouched.
                if (cnt == ids.length) {
                    for (int i = 0; i < cnt; i++) {
                        TextView tv = (TextView)findViewById(ids[i]);
                        tv.setText(nums.get(i).toString());
                    }
                }
            }
        }

    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        TextView tipTv = (TextView)findViewById(R.id.game_good_record_tips);
        Log.d("GameShowoff", "tip = " + tipTv);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mThread.start();
    }

    @Override
    protected void setListeners() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Clearing first leaves the share bar items as the only entries.
        menu.clear();
        getMenuInflater().inflate(R.menu.bar_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
            default:
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.action_share:
                // This is the same file path the worker writes to, so the dialog shares whatever
                // image that thread saved.
                File f = new File(Consts.TMP_FILE_NAME);
                Uri imageUri = Uri.fromFile(f);
                ImgTxtChooserDialog shareChooserDlg = getImgTxtChooserDialog();
                shareChooserDlg.setInfo(this, "_gameshowoff", "", imageUri, mThread);
                shareChooserDlg.show();
                result = true;
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        if (mThread != null) {
            mThread.finishCommand();
        }
        super.onDestroy();
    }
}
