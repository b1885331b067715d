/*
 * Runs the about screen, which shows the app version name inside a formatted string resource and
 * hides a tap counter on the content text. Six taps on that text inside about one second flip the
 * persisted debug flag. The debug label's visibility always follows that flag, both when the
 * screen opens and right after each flip.
 */
package com.youdao.calculator.activities.setting;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.youdao.calculator.BuildConfig;
import com.youdao.calculator.R;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.PreferenceConsts;
import com.youdao.calculator.utils.Stats;
import com.youdao.tools.PreferenceUtil;
import com.youdao.tools.Toaster;

public class AboutActivity extends BaseActivity implements OnClickListener {

  @ViewId(R.id.tv_about_version)
  private TextView mVersionTV;

  @ViewId(R.id.tv_about_content)
  private TextView mContentTV;
  
  @ViewId(R.id.tv_debug)
  private TextView mDebugTV;

  /**
   * Taps on the content text since the last reset. Both the toggle and the delayed reset posted by
   * each tap set it back to zero.
   */
  private int count = 0;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_about;
  }

  @Override
  protected void readIntent() {

  }

  @Override
  protected void initControls(final Bundle savedInstance) {
    mVersionTV
        .setText(String.format(
            getResources().getString(R.string.about_version),
            BuildConfig.VERSION_NAME));
    
    // The label is hidden first and shown only when the stored flag is true, so a missing key
    // (default false) keeps it hidden.
    mDebugTV.setVisibility(View.GONE);
	if (PreferenceUtil.getBoolean(PreferenceConsts.PREF_KEY_DEBUG, false)){
		mDebugTV.setVisibility(View.VISIBLE);
	}

    Stats.doPageEvent("AboutusPage");
  }

  @Override
  protected void setListeners() {
    mContentTV.setOnClickListener(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      break;
    }
    // After finishing on the home button, the item is still passed to the superclass, and its
    // result is returned.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.tv_about_content:
      // more than five quick taps toggle the test server
      count++;
      // The sixth tap is the first one that passes this test. Taps 1 to 5 bring count to 5, and
      // the sixth makes it 6, which is greater than 5.
      if (count > 5) {
        count = 0;

        if (PreferenceUtil.getBoolean(
            PreferenceConsts.PREF_KEY_DEBUG, false)) {
          PreferenceUtil.putBoolean(PreferenceConsts.PREF_KEY_DEBUG,
              false);
          Toaster.showMsg(this, "测试服已关闭，请重新启动应用");
          mDebugTV.setVisibility(View.GONE);
        } else {
          PreferenceUtil.putBoolean(PreferenceConsts.PREF_KEY_DEBUG,
              true);
          Toaster.showMsg(this, "测试服已开启，请重新启动应用");
          mDebugTV.setVisibility(View.VISIBLE);
        }

      }
      // Each tap posts its own reset one second later. The reset from the first tap therefore
      // clears the count one second after that tap, so all six taps must land within about a
      // second of the first.
      getMainHandler().postDelayed(new Runnable() {

        @Override
        public void run() {
          count = 0;
        }
      }, 1000);
      break;
    }
  }
}
