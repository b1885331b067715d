/*
 * Shows the list of past formulas for either the calculator or the game mode, which isInGame
 * selects. The list is drawn either by a local HTML page in a WebView or, when mUseWebView is
 * false, by native TextViews and ImageViews built straight from database rows. On the WebView
 * path, initControls calls initWebview, which loads the page and registers this fragment as its
 * script bridge. The page then pulls pages of JSON through getFormulas and calls resetFinish,
 * which dismisses the loading dialog and shows the view. On the native path, reload and reloadNew
 * walk the records through the lastId and newestId cursors.
 */
package com.youdao.calculator.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.constant.InjectConsts;
import com.youdao.calculator.history.HistoryDbHelper;
import com.youdao.calculator.history.HistoryItem;
import com.youdao.calculator.utils.DeviceUtils;
import com.youdao.calculator.utils.Stats;
import com.youdao.calculator.utils.ThreadWithFinish;
import com.youdao.calculator.view.ConfirmDialog;
import com.youdao.calculator.view.CustomWebView;
import com.youdao.calculator.view.ImgTxtChooserDialog;

import java.io.File;
import java.util.ArrayList;

public class HistoryFragment extends BaseFragment {

	/**
	 * Bundle key under which onSaveInstanceState stores the game flag and initControls reads it
	 * back.
	 */
	private static String STATE_HISTORY  = "History_status";
	/**
	 * Checked by initControls, onHiddenChanged and the clear confirmation before each shows the
	 * delayed loading dialog.
	 */
	boolean mShouldShowLoading = true;
	public void shouldnotShowLoading() {
		mShouldShowLoading = false;		
	}
	public void shouldShowLoading() {
		mShouldShowLoading = true;		
	}

	protected ConfirmDialog mGameConfigDialog = null;

	/**
	 * Picks the path: true uses the WebView page, false uses the native reload, reloadNew and
	 * pull-to-load code.
	 */
	boolean mUseWebView = true;
	/**
	 * Set false just before the page is loaded and true in onPageFinished.
	 */
	boolean mWebViewReady = false;
	/**
	 * Makes initWebview do its setup once; the brute-force clear sets it back to false to force a
	 * new setup.
	 */
	Boolean mWebViewInit = false;
	boolean mIsInGame = false;
	public void setInGame(boolean isInGame) {
		mIsInGame = isInGame;
		Log.d("historyFrag","mIsInGame = "+mIsInGame);
	}
	public boolean isInGame() {
		return  mIsInGame;
	}


	private CustomWebView getWebView() {
	    return mWebView;
	}

	@ViewId(R.id.history_container)
	ViewGroup mContainer;
	@ViewId(R.id.history_webview)
	private CustomWebView mWebView;

	ScrollView sc;
	@ViewId(R.id.histoty_tiptxt)
	TextView tipsTxt;

	/**
	 * Pixel height that one reload call tries to fill; it stays -1 until initControls sets it, and
	 * with -1 the reload loop never runs.
	 */
	int mBound = -1;
	/**
	 * Cursor for older records: reload asks only for ids below it, and null means start from the
	 * newest record.
	 */
	Long lastId = null;
	Long newestId = null;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_history;
	}

	@Override
	protected void readIntent() {
	}

	/**
	 * Adds records whose id is above newestId at the top of the container, inserting from index 0
	 * in read order. Rows without a bitmap move newestId and add a time label, while rows with a
	 * bitmap become clickable formula images. With no cursors yet, newestId is null, so nothing is
	 * added here and the final reload does the first fill.
	 */
	protected void reloadNew() {
		int viewPos=0;
		if (newestId!=null) {
			ArrayList<HistoryItem> records = HistoryDbHelper.getInstance(getContext()).readRecord(isInGame(),0, 10000, "id>"+newestId);
			Log.d("history","sup cnt = "+( records==null?-1:records.size()));
			for (HistoryItem item:records) {
				Bitmap bmp = item.bmp;
				if (bmp == null) {
					if (newestId == null || (item.id != null && newestId < item.id)) {
						newestId = item.id;
					}
					if (item.time != null) {
						TextView view = new TextView(getContext());
						view.setText( item.time );
						mContainer.addView( view, viewPos++);
					}
					continue;
				}
				final String latex = item.latex;
				ImageView imgView = new ImageView(getContext());
				imgView.setImageBitmap(bmp);
				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click finds the CalculatorFragment tagged with the nav id as a string,
						// gives it the formula, then switches to that page; a missing fragment or
						// a failed cast is caught and shown as a toast.
						int dealFragId = R.id.nav_calculator;
						try {
							if (isInGame()) {
								dealFragId = R.id.nav_game;
							}
							MainActivity act = (MainActivity) getActivity();
							CalculatorFragment frag = (CalculatorFragment) act.getSupportFragmentManager().findFragmentByTag(String.valueOf(dealFragId));
							frag.editorCallJSsetFormula(latex);

							act.onNavItemSelected(dealFragId);
						}catch(Throwable e) {
							e.printStackTrace();
							Toast.makeText(getContext(), "抱歉，暂时无法打开此算式", Toast.LENGTH_SHORT).show();
						}
					}
				});
				mContainer.addView( imgView, viewPos++);
			}
		}

		// lastId stays null until some earlier page has held an id-bearing row without a bitmap.
		if (lastId == null ) {
			Log.d("history","in reloadNew, lastId == null, so reload once");
			reload();
		}
	}

	/**
	 * Appends older records below the existing views, moving lastId down past each id-bearing row
	 * that has no bitmap. Only bitmap heights count toward mBound, so pages of time rows alone use
	 * up the four tries without adding height.
	 */
	protected void reload() {
	    // Inserts before the last child, so whatever view sits last in the container stays at the
	    // bottom.
	    int viewPos = mContainer.getChildCount()-1;
	    int totalHeight = 0;
	    int retry = 0;
	    // Reads pages until the added bitmaps reach mBound or four pages are read. An empty page
	    // counts as the end. With a 1920 px window, mBound is 3840.
	    while(totalHeight < mBound && retry < 4) {
            ArrayList<HistoryItem> records = HistoryDbHelper.getInstance(getContext()).readRecord(isInGame(), 0, this.getContext().getResources().getInteger(R.integer.historyPageItemCnt), lastId==null?null:"id<"+lastId);
            if (records==null) {
                Log.d("history","retry = "+retry+", cnt = null");
                break;
            }
            else if (records.isEmpty()) {
                Log.d("history","retry = "+retry+", cnt = "+records.size());
                break;
            }
            retry++;
            Log.d("history","retry = "+retry+", cnt = "+records.size());
            for (HistoryItem item:records) {
                Bitmap bmp = item.bmp;
                if (bmp == null) {
					if (item.id != null) {
						lastId = item.id;
						if (newestId == null || newestId<lastId) {
							newestId = lastId;
						}
					}
					if (item.time != null) {
						TextView view = new TextView(getContext());
						view.setText( item.time );
                        mContainer.addView( view, viewPos++ );
					}
					continue;
                }
				final String latex = item.latex;
                ImageView imgView = new ImageView(getContext());
				imgView.setImageBitmap(bmp);
				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							MainActivity act = (MainActivity) getActivity();
							// Like reloadNew, the formula opens in the page matching isInGame.
							int dealFragId = isInGame() ? R.id.nav_game : R.id.nav_calculator;
							CalculatorFragment frag = (CalculatorFragment) act.getSupportFragmentManager().findFragmentByTag(String.valueOf(dealFragId));
							frag.editorCallJSsetFormula(latex);
							act.onNavItemSelected(dealFragId);
						}catch(Throwable e) {
							e.printStackTrace();
							Toast.makeText(getContext(), "抱歉，暂时无法打开此算式", Toast.LENGTH_SHORT).show();
						}
					}
				});
                mContainer.addView(imgView, viewPos++);
                totalHeight += bmp.getHeight();
            }
        }
	}

	/**
	 * Sets up the WebView once per mWebViewInit cycle. A URL that already starts with "file:" only
	 * hides the view. Any other URL, or a failure while reading it, falls into the catch block,
	 * which enables JavaScript, binds this fragment under InjectConsts.HISTORY_INJECTOR, loads the
	 * asset page and installs a client that resets the page once it has loaded.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public synchronized void initWebview() {
    	Log.d("historyFrag", "initWebview: mIsInGame = " + mIsInGame);
    	if (!mUseWebView) return;
		// The flag is checked and set inside one block, so a second caller returns before the
		// setup runs twice.
		synchronized(mWebViewInit) {
			Log.d("history","webview initing...");
			if (mWebViewInit) return;
			mWebViewInit = true;
		}
		if (getWebView()==null) return;
    	try {
    	    mWebView.setVisibility(View.INVISIBLE);
			if (!mWebView.getUrl().startsWith("file:") )
				throw new Exception(mWebView.getUrl()+" not ready, init again");
    	} catch(Exception e) {
			e.printStackTrace();
			try {
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.addJavascriptInterface(this, InjectConsts.HISTORY_INJECTOR);
				mWebViewReady = false;
				mWebView.loadUrl("file:///android_asset/edit/Mathbot History.html");
				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						Log.d("historyFrag", "onPageFinished: mIsInGame = " + mIsInGame);
						mWebViewReady = true;
						super.onPageFinished(view, url);
						// The reset is sent only when the view has a laid-out height; otherwise it
						// is left to onHiddenChanged.
						if (mWebView.getHeight()>0) {
							Log.d("history", "webview done, reset ing..");
							mWebView.callJavaScript("window.__History.reset");
						}
					}
				});
			}catch(Exception ee) {
				ee.printStackTrace();
			}
		}
    }

	/**
	 * The saved game flag is restored before initWebview and any database read, because both the
	 * page data and the click target depend on it. mBound is set after initWebview, so the native
	 * reload below sees the real bound of twice the window height.
	 */
	@Override
	protected void initControls(Bundle savedInstanceState) {
    	Log.d("historyFrag","initControls: mIsInGame = "+mIsInGame);
		if (savedInstanceState != null) {
			mIsInGame = savedInstanceState.getBoolean(STATE_HISTORY);
			Log.d("historyFrag","initControls: mIsInGame set to "+mIsInGame);
		}
		setHasOptionsMenu(true);
        if (mWebView != null )
		    mWebView.setVisibility(View.INVISIBLE);
		if (mShouldShowLoading) {
			onShowLoadingDialog(getResources().getInteger(R.integer.LoadingDialogDelay));
		}
		initWebview();
		Stats.doPageEvent("HistoryPage");
		mBound = DeviceUtils.getWindowHeight(getContext())*2;
		if (!mUseWebView)
		    reload();
	}

	/**
	 * Adds pull-up-to-load-more on the scroll view, only on the native path. A move counts only
	 * while the view is scrolled to within tAdjust (1925 px) of the container's bottom, or while
	 * lastHeaderPadding is above 10. An upward drag is halved and added to 10. A 30 px drag gives
	 * 10 + (-15) = -5, which is below 0, so the state becomes RELEASE_To_REFRESH. A 20 px drag
	 * gives 10 + (-10) = 0, which keeps it at PULL_To_REFRESH. Releasing in the first state runs
	 * onRefresh.
	 */
	protected void setListeners() {
		if (!mUseWebView)
			sc.setOnTouchListener(new View.OnTouchListener() {
				// 用于记录拖动距离,判断拖动方向
				private int beginY;
				// 定义Header高度
				private int headerHeight = -10;
				// 上次Header的padding值
				private int lastHeaderPadding = 0;
				// 设置标记位,记录Header状态
				private static final int RELEASE_To_REFRESH = 0;
				private static final int PULL_To_REFRESH = 1;
				private static final int REFRESHING = 2;
				private static final int DONE = 3;
				private boolean isBack;
				private int headerState = DONE;
				int tAdjust = 1925;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// 按下获取Y坐标
							beginY = (int)((int)event.getY() + sc.getScrollY()*1.5);
							break;
						case MotionEvent.ACTION_UP:
							if (headerState != REFRESHING) {
								switch (headerState) {
									case DONE:
										break;
									case PULL_To_REFRESH:
										//拉到回弹阈值见，恢复顶部
										headerState = DONE;
										lastHeaderPadding = (-1) * headerHeight;
										changeHeaderViewByState();
										break;
									case RELEASE_To_REFRESH:
										// 拖动超过阈值，开始加载
										headerState = REFRESHING;
										isBack = false;
										changeHeaderViewByState();
										onRefresh();
										break;
								}
							}
							break;
						case MotionEvent.ACTION_MOVE:
							if (sc.getScrollY() >= mContainer.getMeasuredHeight() - tAdjust ||
									lastHeaderPadding > headerHeight * -1 ) {
							} else {
								break;
							}

							if (headerState == REFRESHING) {
								// 正在加载中，不处理下拉
								break;
							}
							// 注意(event.getY() -beginY)应该为负数值
							int offset = (int)(event.getY() - beginY);
							if (offset < 0 ) {
								offset = offset/2;
								lastHeaderPadding = headerHeight * -1 + offset;
							}else  break;
							if (lastHeaderPadding < 0){
								headerState = RELEASE_To_REFRESH;
								if (!isBack) {
									isBack = true;
									changeHeaderViewByState();
								}
							} else {
								headerState = PULL_To_REFRESH;
								changeHeaderViewByState();
							}
							break;
					}
					// The event is consumed only while lastHeaderPadding is above its resting
					// value of 10 and no refresh is running; otherwise the scroll view still
					// scrolls.
					return lastHeaderPadding > headerHeight * -1 && headerState != REFRESHING ;
				}
				private void changeHeaderViewByState() {
					switch (headerState) {
						case RELEASE_To_REFRESH:
							tipsTxt.setVisibility(View.VISIBLE);
							tipsTxt.setText("松开加载更多");
							break;
						case PULL_To_REFRESH:
							if (isBack) {
								isBack = false;
								tipsTxt.setText("下拉加载更多");
							}
							tipsTxt.setText("下拉加载更多");
							break;
						case REFRESHING:
							lastHeaderPadding = 0;
							tipsTxt.setText("正在刷新...");
							break;
						case DONE:
							lastHeaderPadding = headerHeight*-1;
							tipsTxt.setText("下拉加载更多");
							break;
					}
				}
				// Runs reload on the touch thread, so the REFRESHING state lasts only for that
				// call before going back to DONE.
				private void onRefresh() {
					tipsTxt.setText("刷新中");
					Log.d("history", "should load more");
					reload();
					// 设置下拉刷新隐藏状态
					headerState = DONE;
					changeHeaderViewByState();
				}
			});
	}

	/**
	 * Each time the page is shown again, the WebView is hidden and asked to reset. It becomes
	 * visible again only in resetFinish. If the reset call throws, the loading dialog is dismissed
	 * so that it does not stay on screen.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
	    if (mWebView!=null)
    	    mWebView.setVisibility(View.INVISIBLE);
		super.onHiddenChanged(hidden);
		if (!hidden) {
			Stats.doPageEvent("HistoryPage");
			if (!mUseWebView) {
				reloadNew();
			}
			else {
				if (mShouldShowLoading) onShowLoadingDialog(getResources().getInteger(R.integer.LoadingDialogDelay));
				try {
					getWebView().callJavaScript("window.__History.reset");
				}catch(Exception e) {
					e.printStackTrace();
					onDismissLoadingDialog();
				}
			}
		}

	}

	/**
	 * The menu is cleared first, so only the clear and share items remain while this page is in
	 * front.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		menu.add(0,R.id.action_history_clear,0,"清空");
		menu.add(0,R.id.action_history_share,1,"分享");
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Called by the page script with the formula and its date, and passed on to the share screen.
	 */
	@JavascriptInterface
	public void clickShare(String latex, String time) {
		Log.d("history", "show off " + latex + ", time="+time);
		startGameShareActivity(latex, time);
	}

	/**
	 * Bridge methods run on a WebView background thread, so the formula handling is posted to the
	 * UI thread.
	 */
	@JavascriptInterface
	public void clickFormula(final String latex) {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				clickFormulaProcesser(latex, isInGame());
			}
		});
	}

	/**
	 * Called by the page once it has reset. The view change goes through runOnUiThread for the
	 * same thread reason as clickFormula. All errors are caught so that none reach the bridge, for
	 * example when getActivity is null after the fragment detaches.
	 */
	@JavascriptInterface
	public void resetFinish() {
		try {
			Log.d("history","resetFinish called");

			onDismissLoadingDialog();
			if (mWebView!=null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mWebView.setVisibility(View.VISIBLE);
					}
				});
			}

			((BaseActivity)getContext()).prepareImgTxtChooserDialog();
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one page of historyPageItemCnt records as a JSON array for the current mode. A null
	 * endId gives the newest page, and "42" gives records with id below 42. A value that is not a
	 * number gives "[]".
	 */
	@JavascriptInterface
	public String getFormulas(String endId) {
		Log.d("FECall", "getFormulas calling: "+endId);
		String where;
		try {
			where = idBeforeClause(endId);
		} catch (NumberFormatException e) {
			return "[]";
		}
		String resJson = HistoryDbHelper.getInstance(getContext()).readJsonArray(isInGame(),0, this.getContext().getResources().getInteger(R.integer.historyPageItemCnt), where);
		Log.d("FECall", "getFormulas returned: "+resJson.toString());
		return resJson.toString();
	}

	/**
	 * Builds the same kind of page by hand from HistoryItem rows, without using readJsonArray.
	 */
	public String getFormulasTest(String endId) {
		Log.d("FECall", "getFormulas calling: "+endId);
		StringBuilder resJson = new StringBuilder();
		resJson.append("[\n");
		int retry = 0;
		String where;
		try {
			where = idBeforeClause(endId);
		} catch (NumberFormatException e) {
			return "[]";
		}
		ArrayList<HistoryItem> records = HistoryDbHelper.getInstance(getContext()).readRecord(isInGame(),0, this.getContext().getResources().getInteger(R.integer.historyPageItemCnt), where);
		if (records==null) {
			Log.d("history","retry = "+retry+", cnt = null");
			return "[]";
		}
		else {
			String lastForm = null;
			String lastRes = null;
			for (HistoryItem item:records) {
				// Skips rows with no formula, and rows whose formula and result both equal those
				// of the row emitted just before; only consecutive repeats are dropped.
				if ( item.latex == null || !( !item.latex.equals(lastForm) || !TextUtils.equals(item.result, lastRes) ) ) continue;
				lastForm = item.latex;
				lastRes = item.result;
				resJson.append("{\n  \"id\":");
				resJson.append(item.id);
				resJson.append(",\n  \"date\": \"");
				resJson.append(item.time);
				resJson.append("\",\n  \"formula\": \"");
				// Backslashes are doubled before the brackets are escaped, so the backslashes
				// added for the brackets are not doubled again: \frac[x] becomes \\frac\[x\].
				resJson.append(item.latex.replace("\\","\\\\").replace("[", "\\[").replace("]", "\\]"));
				resJson.append("\",\n  \"result\": \"");
				resJson.append((item.result == null ? "" : item.result).replace("\\","\\\\").replace("[", "\\[").replace("]", "\\]"));
				resJson.append("\"\n},");
			}
			// Replaces the trailing comma with the closing bracket. With no emitted rows, the last
			// character is the newline after "[", so the output is "[]".
			resJson.setCharAt(resJson.length()-1,']');
			Log.d("FECall", "getFormulas returned: "+resJson.toString());
		}
		return resJson.toString();
	}

	/**
	 * Long.parseLong rejects blank or non-numeric text with NumberFormatException, which both
	 * callers turn into an empty array.
	 */
	private static String idBeforeClause(String endId) {
		return endId == null ? null : "id<" + Long.parseLong(endId.trim());
	}

	/**
	 * The method returns true for every item, including ids not handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_history_clear:
            {
				Dialog alertDialog = new AlertDialog.Builder(getContext()).
						setTitle("清空历史记录").
						setMessage("真的要删除所有历史记录吗？").
						setPositiveButton("确认删除", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The records of only the current mode are deleted, then
										// the page is refreshed in one of two ways. In the
										// brute-force way, loading about:blank makes initWebview's
										// URL check fail, so it reloads the asset page from
										// scratch. Otherwise the existing page is only asked to
										// reset.
										if (mShouldShowLoading) onShowLoadingDialog(getResources().getInteger(R.integer.LoadingDialogDelay));
										Stats.doActionEvent("clear_history", isInGame()?"game":"calculate");
										HistoryDbHelper helper = HistoryDbHelper.getInstance(HistoryFragment.this.getContext());
										helper.clearRecords(isInGame());
										if (clearBruteForce) {
											mWebViewInit = false;
											mWebView.loadUrl("about:blank");
											initWebview();
										}
										else {
											mWebView.callJavaScript("window.__History.reset");
										}
									}
								}).
						setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Stats.doActionEvent("clear_history_stop", isInGame()?"game":"calculate");
							}
						}).create();
				alertDialog.show();
			}
			break;

			case R.id.action_history_share:
				final File f = new File(Consts.TMP_FILE_NAME);
				final Uri imageUri = Uri.fromFile(f);
				// The bitmap is taken from the drawing cache on the UI thread before the worker
				// starts.
				mWebView.setDrawingCacheEnabled(true);
				final Bitmap bmp = mWebView.getDrawingCache();
				ThreadWithFinish thread = new ThreadWithFinish(null, null) {
					@Override
					public void run() {
						// The worker writes the bitmap with app info into the temp file. It runs
						// ThreadWithFinish's own run only when saving succeeded.
						boolean res =((BaseActivity)getActivity()).addAppInfoAndSave(bmp, mWebView.getWidth(), mWebView.getHeight(), f);
						Log.d("share", "extra ready "+res);
						if (res) {
							super.run();
						}
					}
				};
				ImgTxtChooserDialog shareChooserDlg = ((BaseActivity)getContext()).getImgTxtChooserDialog();
				// The chooser gets the file URI and the worker before the worker starts, and the
				// mode picks the "_game_history" or "_history" tag.
				shareChooserDlg.setInfo((Activity) getContext(), isInGame()?"_game_history":"_history", "", imageUri, thread);
            	shareChooserDlg.show();
            	thread.start();
			break;

			default:
				break;
		}

		return true;
	}

	/**
	 * Stores the mode under STATE_HISTORY so that initControls can restore it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			outState.putBoolean(STATE_HISTORY, isInGame());
		}catch(Throwable e ) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}
    //是否需要频繁重置webview?否则只是添加重置函数
	boolean clearBruteForce = false;
    /**
     * Same name as the window.__History object that callJavaScript addresses in the page.
     */
    final String javaInterfaceName = "__History";
}
