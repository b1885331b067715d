/*
 * Shows a titled single-choice list and reports a new choice only when confirm is pressed on a row
 * other than the stored one. Taps only move the check, cancel just dismisses, and show() re-checks
 * the stored index each time, so unconfirmed taps are dropped.
 */
package com.youdao.calculator.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.calculator.R;

import java.util.Arrays;

public class PreferenceDialog extends Dialog implements AdapterView.OnItemClickListener, android.view.View.OnClickListener {
	
	private TextView mTitleTV;
	private ListView mContentLV;
	/**
	 * The confirmed choice, -1 until setEntries supplies one; show() re-checks it and confirm
	 * compares against it.
	 */
	private int mOldCheckedIndex = -1;
	private ArrayAdapter<String> mArrayAdapter;
	private OnChangeListener mOnChangeListener;
	
	public PreferenceDialog(Context context) {
		super(context, R.style.DialogTheme);
		init(context);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mContentLV.setItemChecked(position, true);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_confirm:
				int newCheckedIndex = mContentLV.getCheckedItemPosition();
				// Re-confirming the row already stored reports nothing.
				if (mOldCheckedIndex != newCheckedIndex) {
					mOldCheckedIndex = newCheckedIndex;
					if (mOnChangeListener != null) mOnChangeListener.onChange(newCheckedIndex);
				}
				break;
			default:
				break;
		}
		// Cancel falls to the default branch and only dismisses, leaving the stored index for the
		// next show().
		this.dismiss();
	}
	
	public void setTitle(int resId) {
		mTitleTV.setText(resId);
	}
	
	public void setTitle(CharSequence title) {
		mTitleTV.setText(title);
	}
	
	@Override
	public void show() {
		mContentLV.setItemChecked(mOldCheckedIndex, true);
		super.show();
	}
	
	private void init(Context context) {
		setContentView(R.layout.dialog_setting);
		mTitleTV = (TextView) findViewById(R.id.tv_dialog_title);
		mContentLV = (ListView) findViewById(R.id.lv_content);
		
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		
		mArrayAdapter = new ArrayAdapter<String>(context, R.layout.dialog_select_item);
		mContentLV.setAdapter(mArrayAdapter);
		mContentLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mContentLV.setOnItemClickListener(this);
	}
	
	public void setEntries(String[] entries, int oldCheckedIndex) {
		// addAll appends, so repeated calls add rows after the earlier ones instead of replacing
		// them.
		mArrayAdapter.addAll(Arrays.asList(entries));
		mOldCheckedIndex = oldCheckedIndex;
	}
	
	public void setOnChangeListener(OnChangeListener onChangeListener) {
		mOnChangeListener = onChangeListener;
	}
	
	public interface OnChangeListener {
		public void onChange(int newCheckedIndex);
	}
	
}
