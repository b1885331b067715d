/*
 * Shows a dialog listing the activities that accept an ACTION_SEND intent of the configured MIME
 * type, and forwards the user's pick as a share intent. The constructor inflates the layout, sizes
 * the scroll area, fills the grid from a package manager query and then toggles the empty view, in
 * that order. Callers then supply the log names, the content Uri or text, and a worker thread
 * through setInfo and setText. Tapping an app runs onChoose, which waits for that thread and
 * launches the share only if the thread reports finished; otherwise it logs a failure and shows a
 * toast, and both paths close the dialog.
 */
package com.youdao.calculator.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.calculator.R;
import com.youdao.calculator.utils.DeviceUtils;
import com.youdao.calculator.utils.Stats;
import com.youdao.calculator.utils.ThreadWithFinish;

import java.util.List;

public class ImgTxtChooserDialog extends Dialog implements View.OnClickListener {

	/**
	 * Grid that receives one inflated item per matching app; checkEmptyView reads its child count.
	 */
	private MultipleLineLayout mShareLayout;
	private View mEmptyView;
	private CustomScrollView mScrollView;
	private int mScrollY = 0;
	/**
	 * MIME type used both for the app query at construction and for the outgoing intent; the
	 * two-argument constructor sets it before init so the listed apps match it.
	 */
	protected String mType = "image/*";
	/**
	 * Replaced by the share_fail string resource in init; setFailText can override it afterwards.
	 */
	protected String mFailTxt = "内存不足，分享失败，建议关闭一些程序后重试";
	protected String mLogName = "";
	protected String mLogValue = "";
	protected Uri mImageUri = null;
	/**
	 * setText clears mImageUri when given non-null text, and onChoose sends the Uri in preference
	 * to the text.
	 */
	protected String mText = null;
	/**
	 * Worker that prepares the shared content; onChoose blocks on it and sends only when
	 * isFinished reports true.
	 */
	protected ThreadWithFinish mThread = null;
	private Activity mActivity;

	public ImgTxtChooserDialog(Activity context) {
		super(context, R.style.DialogTheme);
		mActivity = context;

		init(context);
	}

	public ImgTxtChooserDialog(Activity context, String type) {
		super(context, R.style.DialogTheme);
		mActivity = context;
		mType = type;

		init(context);
	}

	protected Activity getActivity() {
		return mActivity;
	}

	private Dialog getDialog() {
		return this;
	}

	/**
	 * Must run after initScrollView and initShareLayout because it reads both fields; with no
	 * matching apps it hides the scroll area and the tip text and shows the empty message.
	 */
	private void checkEmptyView() {
		mEmptyView = getDialog().findViewById(R.id.empty_text);
		int cnt = mShareLayout.getChildCount();
		if (cnt > 0) {
			mScrollView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		} else {
			mScrollView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			getDialog().findViewById(R.id.share_tip_text).setVisibility(
					View.GONE);
		}
	}

	/**
	 * Waits until the scroll view has a nonzero height, then caps it at two thirds of the window
	 * height (an 1800 px window limits it to 1200 px), and removes the listener so the cap is
	 * applied once.
	 */
	private void initScrollView() {
		mScrollY = getContext().getResources().getDimensionPixelOffset(
				R.dimen.share_scroll_y);
		mScrollView = (CustomScrollView) getDialog().findViewById(
				R.id.share_content);
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (mScrollView.getHeight() != 0) {
							int windowHeight = DeviceUtils
									.getWindowHeight(getActivity());
							if (mScrollView.getHeight() > windowHeight * 2 / 3) {
								ViewGroup.LayoutParams lp = mScrollView
										.getLayoutParams();
								lp.height = windowHeight * 2 / 3;
								mScrollView.setLayoutParams(lp);
							}
							// The removal method has a different name below Jelly Bean, so the
							// older name is used on those versions.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								mScrollView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							} else {
								mScrollView.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							}
						}
					}

				});
	}

	/**
	 * Replaces the activity captured by the constructor, which later drives startActivity,
	 * runOnUiThread and the package queries.
	 */
	public void setInfo(Activity context, String logName, String logValue,
			Uri imageUri, ThreadWithFinish thread) {
		this.mActivity = context;
		this.mLogName = logName;
		this.mLogValue = logValue;
		this.mThread = thread;
		this.mImageUri = imageUri;
	}

	/**
	 * Logs the pick with "share" plus logName and package_logValue, then builds an explicit
	 * ACTION_SEND intent for the chosen component. join blocks the calling thread until the worker
	 * ends, and any throwable there is only printed. If no thread was set or it did not finish,
	 * the share is abandoned with a logged failure and a toast.
	 */
	public void onChoose(String pkgName, String className) {
		ComponentName name = new ComponentName(pkgName, className);
		String recorderType = "share" + mLogName;
		String reporterValue = pkgName + "_" + mLogValue;
		Stats.doActionEvent(recorderType, reporterValue);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setComponent(new ComponentName(pkgName, className));
		intent.setType(mType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			if (mThread != null && mThread.isAlive()) {
				mThread.join();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (mThread != null && mThread.isFinished()) {
			// A Uri goes out as EXTRA_STREAM, otherwise any text goes as EXTRA_TEXT; with neither,
			// the intent carries only the type.
			if (mImageUri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
			} else {
				if (mText != null) {
					intent.putExtra(Intent.EXTRA_TEXT, mText);
				}
			}

			getActivity().startActivity(intent);
			dismissMe();
		} else {
			// show error...
			Stats.doActionEvent("share_fail", reporterValue + "_" + mLogName);
			Toast.makeText(getContext(), mFailTxt, Toast.LENGTH_SHORT).show();
			dismissMe();
		}
	}

	public void setText(String s) {
		mText = s;
		if (s != null) {
			mImageUri = null;
		}
	}

	@Override
	public void onClick(View v) {
		Log.d("ImgTxtChooserDialog", "click " + v);
		dismissMe();
	}

	@Override
	public void show() {
		super.show();
	}

	public void setFailText(String s) {
		mFailTxt = s;
	}

	/**
	 * The content view must be set before any findViewById call, and checkEmptyView needs both
	 * views resolved by the two calls before it.
	 */
	private void init(Context context) {
		setContentView(R.layout.action_send_image_share_dialog_view);

		mFailTxt = context.getResources().getString(R.string.share_fail);

		initScrollView();
		initShareLayout();
		checkEmptyView();
	}

	/**
	 * Posts the dismissal to the activity's UI thread so that callers on any thread can close the
	 * dialog.
	 */
	protected void dismissMe() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImgTxtChooserDialog.this.dismiss();
			}
		});
	}

	/**
	 * Lists activities that resolve ACTION_SEND with the default category and mType; each result
	 * becomes one grid item.
	 */
	private List<ResolveInfo> getActionSendAppInfo() {
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType(mType);
		List<ResolveInfo> appInfos = getActivity().getPackageManager()
				.queryIntentActivities(intent, 0);
		return appInfos;
	}

	/**
	 * Wires the cancel view to dismiss, then inflates an item per resolved activity with its icon
	 * and label. Each item captures its own package and class name, so a tap calls onChoose with
	 * that component.
	 */
	private void initShareLayout() {
		Dialog dialog = getDialog();
		mShareLayout = (MultipleLineLayout) dialog
				.findViewById(R.id.share_layout);
		View cancelView = dialog.findViewById(R.id.share_none);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissMe();
			}
		});

		PackageManager packageManager = getActivity().getPackageManager();
		List<ResolveInfo> appInfos = getActionSendAppInfo();
		for (final ResolveInfo info : appInfos) {
			final String pkgName = info.activityInfo.packageName;
			final String className = info.activityInfo.name;
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.image_share_dialog_item, null);

			ImageView imageView = (ImageView) view.findViewById(R.id.app_icon);
			imageView.setImageDrawable(info.loadIcon(packageManager));
			TextView textView = (TextView) view.findViewById(R.id.app_name);
			textView.setText(info.loadLabel(packageManager));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					onChoose(pkgName, className);
				}
			});
			mShareLayout.addView(view,
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
}
