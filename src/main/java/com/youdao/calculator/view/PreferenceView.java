/*
 * Renders one settings row whose title, preference key, default value and parallel label and value
 * arrays come from XML attributes. After inflation it reads the stored value through
 * PreferenceUtil, falling back to the default, maps it to an index by the value array and shows
 * the matching label. A click opens a PreferenceDialog built once and reused; a confirmed change
 * updates the label, stores the chosen value and passes it to SettingParams.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.calculator.R;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.utils.Logcat;
import com.youdao.tools.PreferenceUtil;

public class PreferenceView extends RelativeLayout implements View.OnClickListener {
	
	private TextView mTitleTV;
	private TextView mContentTV;
	private Context mContext;
	
	private String mTitle;
	private String mDefaultValues;
	private String mPrefKey;
	private String[] mEntries;
	private String[] mEntryValues;
	/**
	 * Index into the parallel mEntries and mEntryValues arrays for the current choice, -1 when the
	 * stored value matched none.
	 */
	private int mOldCheckedIndex = -1;
	private PreferenceDialog mPreferenceDialog;
	
	public PreferenceView(Context context) {
		this(context, null);
	}
	
	public PreferenceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PreferenceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		
		LayoutInflater.from(context).inflate(R.layout.view_setting, this);
		
		if (null != attrs) {
			// The TypedArray is recycled in finally even if a read throws.
			TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.SettingPreference);
			try {
				mPrefKey = typed.getString(R.styleable.SettingPreference_prefKey);
				mTitle = typed.getString(R.styleable.SettingPreference_prefTitle);
				mDefaultValues = typed.getString(R.styleable.SettingPreference_prefDefault);
				mEntries = convertToStringArray(typed.getTextArray(R.styleable.SettingPreference_prefEntries));
				mEntryValues = convertToStringArray(typed.getTextArray(R.styleable.SettingPreference_prefEntryValues));
			} finally {
				typed.recycle();
			}
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTitleTV = (TextView) findViewById(R.id.tv_pref_title);
		mContentTV = (TextView) findViewById(R.id.tv_pref_content);
		
		// Only outside the layout editor's preview is the stored value read and the row made
		// clickable.
		if (isInEditMode() == false) {
			try {
				// If the stored value matches no entry, the index is -1 and mEntries[-1] throws
				// after the title is already set; the catch logs the fields and leaves the content
				// text as inflated.
				mOldCheckedIndex = findIndexOfValue(PreferenceUtil.getString(mPrefKey, mDefaultValues));
				mTitleTV.setText(mTitle);
				mContentTV.setText(mEntries[mOldCheckedIndex]);
			} catch (Throwable e) {
				Logcat.d("PreferenceView", "mTitle = " + mTitle + ", and mOldCheckedIndex=" + mOldCheckedIndex
						+ ", mPrefKey=" + mPrefKey);
				e.printStackTrace();
			}
			setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The dialog gets the entries and index known at this moment; afterwards both sides stay
		// in step because the dialog updates its own index on confirm and onChange updates this
		// one.
		if (mPreferenceDialog == null) {
			mPreferenceDialog = new PreferenceDialog(mContext);
			mPreferenceDialog.setTitle(mTitle);
			mPreferenceDialog.setEntries(mEntries, mOldCheckedIndex);
			mPreferenceDialog.setOnChangeListener(new PreferenceDialog.OnChangeListener() {
				@Override
				public void onChange(int newCheckedIndex) {
					mOldCheckedIndex = newCheckedIndex;
					mContentTV.setText(mEntries[newCheckedIndex]);
					// The label shown is the mEntries item, while the value stored and passed on
					// is the mEntryValues item at the same index.
					PreferenceUtil.putString(mPrefKey, mEntryValues[newCheckedIndex]);
					SettingParams.setParams(mPrefKey, mEntryValues[newCheckedIndex]);
				}
			});
		}
		mPreferenceDialog.show();
	}
	
	
	private int findIndexOfValue(String value) {
		if (value != null && mEntryValues != null) {
			// Searches from the end, so with duplicate values the last matching index wins; a null
			// value or array gives -1.
			for (int i = mEntryValues.length - 1; i >= 0; i--) {
				if (mEntryValues[i].equals(value)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	private String[] convertToStringArray(CharSequence[] charSequences) {
		String[] strings = null;
		// A String[] from getTextArray is used as is; otherwise each item is copied through
		// toString.
		if (charSequences instanceof String[]) {
			strings = (String[]) charSequences;
		} else {
			strings = new String[charSequences.length];
			for (int i = 0; i < charSequences.length; i++) {
				strings[i] = charSequences[i].toString();
			}
		}
		return strings;
	}
	
	public void setContentValue(String content) {
		// Changes only the label; the stored preference and mOldCheckedIndex stay as they were.
		mContentTV.setText(content);
	}
	
}
