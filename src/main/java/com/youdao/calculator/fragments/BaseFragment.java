/*
 * Base class for the app's fragments: it builds the content view once, then reuses it. On first
 * creation it inflates getLayoutId(), injects annotated views, and then calls readIntent,
 * initControls and setListeners in that order. It also implements the loading-dialog callbacks,
 * including a delayed show kept in runner so that a later dismiss can cancel it. Helpers put a
 * LaTeX expression into the calculator or game fragment of MainActivity, switch navigation to it,
 * or launch the game share screen.
 */
package com.youdao.calculator.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.GameShowoffActivity;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.annotation.Injector;
import com.youdao.calculator.constant.BundleConsts;
import com.youdao.calculator.listener.OnLoadingViewListener;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.utils.ViewUtils;

public abstract class BaseFragment extends Fragment implements OnLoadingViewListener{
	
	protected abstract int getLayoutId();

    protected abstract void readIntent();

    protected abstract void initControls(Bundle savedInstanceState);

    protected abstract void setListeners();

    protected Dialog loadingDialog = null;
    protected View rootView = null;
    
    /**
     * Static, so a single Handler is shared by every BaseFragment instance for the delayed dialog
     * shows.
     */
    private static Handler handler = new Handler();
    /**
     * Holds the pending delayed show posted by onShowLoadingDialog(long); it is reset to null by
     * onDismissLoadingDialog.
     */
    private Runnable runner;
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only once per instance; later onCreateView calls return the same cached view
        // with its existing state.
        if (this.rootView == null) {
            rootView = inflater.inflate(this.getLayoutId(), null);

            // Injection must come before the three hooks, because they use fields that Injector
            // fills from the inflated view.
            Injector.inject(this, rootView);

            // Each formula log is wrapped in catch Throwable, so a failure inside SymjaManager
            // cannot abort view creation.
            try {
				Log.d("debug", "33 formula = " + SymjaManager.getInstance().getFormula());
			} catch (Throwable e) {
				e.printStackTrace();
			}
            
            
            this.readIntent();
            
            try {
				Log.d("debug", "40 formula = " + SymjaManager.getInstance().getFormula());
			} catch (Throwable e) {
				e.printStackTrace();
			}
            
            this.initControls(savedInstanceState);

            try {
				Log.d("debug", "47 formula = " + SymjaManager.getInstance().getFormula());
			} catch (Throwable e) {
				e.printStackTrace();
			}
            
            this.setListeners();
        }

        // The cached rootView may still be attached to a previous container, and adding a view
        // that already has a parent throws, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public void onShowLoadingDialog() {
		loadingDialog = ViewUtils.createLoadingDialog(getActivity());
		loadingDialog.show();		
	}
	
	/**
	 * The dialog is created now but shown only after afterDelay milliseconds; if
	 * onDismissLoadingDialog runs first, the posted show is removed and the dialog never appears.
	 */
	public void onShowLoadingDialog(long afterDelay) {
		loadingDialog = ViewUtils.createLoadingDialog(getActivity());
		loadingDialog.setCancelable(true);
		
		runner = new Runnable() {
			
			@Override
			public void run() {
				try {
					// Any exception from show at that later moment, for example when the host
					// window is gone, is ignored.
					loadingDialog.show();
				}catch(Exception e) {
					// do nothing..
				}
			}
		};
		
		handler.postDelayed(runner, afterDelay);
	}
	
	@Override
	public void onShowLoadingDialog(String loadingText) {
		loadingDialog = ViewUtils.createLoadingDialog(getActivity(), loadingText);
		loadingDialog.show();
	}

	@Override
	public void onDismissLoadingDialog() {
		// The null check makes repeated dismiss calls no-ops.
		if(loadingDialog != null) {
			// Only the delayed variant sets runner, so this branch removes a show that has not run
			// yet before the dismiss.
			if (runner != null) {
				handler.removeCallbacks(runner);
				loadingDialog.cancel();
				runner = null;
			}
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

    @Override
	public void onPrepareOptionsMenu(Menu menu) {
    	// The host activity is cast to MainActivity and receives the call with a null menu.
    	MainActivity act = (MainActivity) this.getActivity();
    	if (act != null) {
    		act.onPrepareOptionsMenu(null);
    	}
	}
    
    
    /**
     * 将表达式填入解算页面的编辑器，并切换到解算页面
     * @param latex    表达式的latex文本
     */
    protected void clickFormulaProcesser(String latex) {
    	clickFormulaProcesser(latex, false);
    }
    
    /**
     * 将表达式填入目标页面（游戏页面或解算页面），并做页面的切换
     * @param latex    表达式的latex文本
     * @param isInGame 是否在游戏页面内
     */
    protected void clickFormulaProcesser(String latex, boolean isInGame) {
		try {
			MainActivity act = (MainActivity) getActivity();
			
			// The target fragment is looked up by tag, which is the navigation item id as a
			// string.
			int toShowFragId;
			CalculatorFragment autoCompute = null;
			if (isInGame) {
				toShowFragId = R.id.nav_game;
				
				String sep = getResources().getString(R.string.game_number_sep);

				// Only text containing the game separator is accepted. split treats sep as a
				// regular expression, so if sep were "," the text "1,2,3,4" would give four parts.
				if (latex.contains(sep)) {
			        try {
			        	autoCompute = (CalculatorFragment)act.getSupportFragmentManager()
								  .findFragmentByTag(String.valueOf(toShowFragId));	
			        	((GameFragment)autoCompute).setGameContent(latex.split(sep));
			        }catch(Throwable e) {
			        	e.printStackTrace();
			        }
			        autoCompute.editorCallJSsetFormula("");
			        
				}else {
					// Text without the separator shows a toast and returns without switching
					// pages.
					Toast.makeText(getContext(), getContext().getResources().getString(R.string.game_press_nouse), Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				toShowFragId= R.id.nav_calculator;
				
				CalculatorFragment fragAuto = (CalculatorFragment) act.getSupportFragmentManager()
											    .findFragmentByTag(String.valueOf(toShowFragId));
    			fragAuto.editorCallJSsetFormula(latex);
			}
			
			// Navigation switches only after the target fragment has received its content.
			act.onNavItemSelected(toShowFragId);
			
		} catch (Throwable e) {
			e.printStackTrace();
			Toast.makeText(getContext(), "抱歉，暂时无法打开此算式", Toast.LENGTH_SHORT).show();
		}
		
	}
    
    
    /**
     * 启动游戏分享页面
     * @param solutionStr 游戏的解smartExpression
     * @param time        游戏时间
     */
    protected void startGameShareActivity(String solutionStr, String time) {
        Intent intent = new Intent(getActivity(), GameShowoffActivity.class);
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(BundleConsts.BUNDLE_GAME_NUMS, SymjaManager.getNumInLastExpr(4, solutionStr));
        int l = time.length();
        // A single trailing "s" is removed, so "12s" becomes "12". Because of l > 1, a lone "s" is
        // kept, and an empty string stays unchanged.
        if (l > 1 && time.substring(l - 1, l).equals("s")) {
        	time = time.substring(0, l - 1);
        }
        bundle.putString(BundleConsts.BUNDLE_GAME_TIME, time);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
