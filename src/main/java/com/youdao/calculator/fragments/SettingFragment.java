/*
 * Settings page with two switches and two clickable rows. The switches are loaded from
 * SettingParams in initControls and written back on every change through onClick. The update row
 * checks the network and then asks MainActivity for an update check, and the about row opens the
 * about screen.
 */
package com.youdao.calculator.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.utils.IntentManager;
import com.youdao.calculator.utils.Stats;
import com.youdao.tools.NetWorkUtils;
import com.youdao.tools.Toaster;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
	@ViewId(R.id.cb_example_visibility)
	private Switch mExampleShowSwitch;

	@ViewId(R.id.cb_process_visibility)
	private Switch mProcessShowSwitch;

	@ViewId(R.id.tv_about)
	private View mAboutView;

	@ViewId(R.id.tv_check_update)
	private View mUpdateView;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_setting;
	}

	@Override
	protected void readIntent() {
	}

	@Override
	protected void initControls(Bundle savedInstanceState) {
		Stats.doPageEvent("SettingPage");
		initSwitches();
	}

	/**
	 * Reads the stored visibility settings into the switches.
	 */
	protected void initSwitches() {
		mExampleShowSwitch.setChecked(SettingParams.getExampleVisibility());
		mProcessShowSwitch.setChecked(SettingParams.getProcessVisibility());
	}

	@Override
	protected void setListeners() {
		mUpdateView.setOnClickListener(this);
		mAboutView.setOnClickListener(this);
		// A drag changes a switch without a click, so the switches store on every change.
		CompoundButton.OnCheckedChangeListener onChange = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onClick(buttonView);
			}
		};
		mExampleShowSwitch.setOnCheckedChangeListener(onChange);
		mProcessShowSwitch.setOnCheckedChangeListener(onChange);
	}

	/**
	 * The switches come here on each change of state, so isChecked already holds the new state.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cb_example_visibility:
				SettingParams.setExampleVisibility(mExampleShowSwitch.isChecked());
				break;
			case R.id.cb_process_visibility:
				SettingParams.setProcessVisibility(mProcessShowSwitch.isChecked());
				break;
			case R.id.tv_check_update:
				checkUpdate(true);
				Stats.doPageEvent("check_for_update_click");
				break;
			case R.id.tv_about:
				IntentManager.startAboutActivity(getActivity());
				break;
			default:
				break;
		}
	}

	/**
	 * Logs the page event each time the page is shown again, matching the event that initControls
	 * logs.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			Stats.doPageEvent("SettingPage");
		}
	}

	/**
	 * Without a network, this only shows a toast. Otherwise MainActivity always gets true, and
	 * isAlert only decides whether the loading dialog is shown. Errors such as a failed cast to
	 * MainActivity are caught and only printed.
	 */
	private void checkUpdate(boolean isAlert) {
		if (!NetWorkUtils.isNetworkAvailable(getActivity())) {
			Toaster.show(getActivity(), R.string.network_connect_unavailable);
		} else {
			MainActivity act = (MainActivity)getActivity();
			try {
				act.checkUpdate(true);
				if (isAlert) act.onShowLoadingDialog();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
