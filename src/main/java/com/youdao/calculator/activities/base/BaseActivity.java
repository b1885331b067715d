/*
 * Serves as the base activity: it sets the theme, layout and toolbar, then calls the subclass
 * hooks readIntent, initControls and setListeners in that order. It keeps one loading dialog in a
 * static field that all activities share. LOCKER and the static Handler guard that dialog, and the
 * Handler can show it after a delay. The save methods take a view's drawing cache or a given
 * bitmap and cut rows off its top. They then frame the image with a border, add a scaled app-info
 * strip cached in a static field, and write the result as a PNG file. The share chooser dialog is
 * built lazily on the UI thread.
 */
package com.youdao.calculator.activities.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.youdao.calculator.R;
import com.youdao.calculator.annotation.Injector;
import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.listener.OnLoadingViewListener;
import com.youdao.calculator.utils.ViewUtils;
import com.youdao.calculator.view.ImgTxtChooserDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * 基类Activity
 */
public abstract class BaseActivity extends AppCompatActivity implements OnLoadingViewListener {
    /**
     * Static, so all activities share one loading dialog; the null check under LOCKER makes a
     * second show request return without building another dialog.
     */
    private static Dialog loadingDialog = null;

    // 显示等待框
    private static Integer LOCKER = new Integer(0);
    /**
     * Shared by all activities; a delayed show is posted here and removed again in
     * onDismissLoadingDialog through mRunner.
     */
    private static Handler mHandler = new Handler();
    /**
     * Set only by the delayed show methods; while it is non-null a show may still be queued on
     * mHandler.
     */
    private static Runnable mRunner = null;
    protected Toolbar mActionBarToolbar;

    /**
     * Pixel margin on the left, right and top of saved images; left plus right adds 2 * 75 = 150
     * pixels of width.
     */
    protected static int borderWidth = 75;
    protected static Object appScaledInfoBmpLOCKER = new Object();
    protected static Bitmap appScaledInfoBmp = null;

    protected Paint mPaint = null;
    /**
     * When true, the cropped and composed bitmaps are recycled after saving.
     */
    protected boolean mRecycleBmp = true;
    protected volatile ImgTxtChooserDialog mShareChooserDlg = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, so the layout is inflated with it.
        setTheme(R.style.BaseAppTheme);
        int layoutId = getLayoutId();
        // A layout id of -1 skips the layout, toolbar, up button and injection, but readIntent,
        // initControls and setListeners still run.
        if (layoutId != -1) {
            setContentView(layoutId);
            //初始化toolbar
            getActionBarToolbar();
            //设置supportActionBar自动添加返回按钮
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // Runs after setContentView, so the layout is already in place when injection happens.
            Injector.inject(this, this);
        }
        // Intent data is read before the controls are built, and listeners are attached last.
        readIntent();
        initControls(savedInstanceState);
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // This releases the shared static dialog before the activity that created it is destroyed,
        // and leaves one that another activity shows.
        if (loadingDialog == null || loadingDialog.getOwnerActivity() == this) {
            onDismissLoadingDialog();
        }
        super.onDestroy();
    }

    @Override
    public synchronized void onShowLoadingDialog() {
        synchronized (LOCKER) {
            if (loadingDialog != null) { // 只弹出一个对话框
                return;
            }

            loadingDialog = ViewUtils.createLoadingDialog(this);
        }

        loadingDialog = ViewUtils.createLoadingDialog(this);
        loadingDialog.show();
    }

    @Override
    public synchronized void onShowLoadingDialog(String loadingText) {
        synchronized (LOCKER) {
            if (loadingDialog != null) { // 只弹出一个对话框
                return;
            }

            loadingDialog = ViewUtils.createLoadingDialog(this);
        }

        loadingDialog = ViewUtils.createLoadingDialog(this, loadingText);
        Log.d("act", "onShowLoadingDialog: loadingDialog=" + loadingDialog);
        loadingDialog.show();
    }

    public synchronized void onShowLoadingDialog(
            long afterDelay, final DialogInterface.OnCancelListener listener) {
        synchronized (LOCKER) {
            if (loadingDialog != null) { // 只弹出一个对话框
                return;
            }

            loadingDialog = ViewUtils.createLoadingDialog(this);
        }

        Log.d("act", "onShowLoadingDialog: loadingDialog=" + loadingDialog);
        // Cancelable, so the user can cancel it and the given listener is told.
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(listener);

        // With a delay of, say, 500, the dialog appears after 500 ms unless onDismissLoadingDialog
        // removes mRunner first; zero or a negative delay shows it at once.
        if (afterDelay > 0) {
            mRunner = new Runnable() {
                public void run() {
                    // Any exception from the late show is caught and dropped.
                    try {
                        loadingDialog.show();
                    } catch (Exception eAll) {
                    }
                }
            };
            mHandler.postDelayed(mRunner, afterDelay);
        } else {
            loadingDialog.show();
        }
    }

    public synchronized void onShowLoadingDialog(long afterDelay) {
        synchronized (LOCKER) {
            if (loadingDialog != null) { // 只弹出一个对话框
                return;
            }

            loadingDialog = ViewUtils.createLoadingDialog(this);
        }

        Log.d("act", "onShowLoadingDialog: loadingDialog=" + loadingDialog);
        // Same delayed show as above, but no cancel listener is attached.
        loadingDialog.setCancelable(true);

        if (afterDelay > 0) {
            mRunner = new Runnable() {
                public void run() {
                    try {
                        loadingDialog.show();
                    } catch (Exception eAll) {
                    }
                }
            };
            mHandler.postDelayed(mRunner, afterDelay);
        } else {
            loadingDialog.show();
        }
    }

    @Override
    public synchronized void onDismissLoadingDialog() {
        synchronized (LOCKER) {
            Log.d("act", "onDismissLoadingDialog: loadingDialog=" + loadingDialog);
            if (loadingDialog != null) {
                try {
                    // Only a delayed show leaves mRunner set; removing the callback first stops a
                    // queued show from firing on a dialog that is about to be dismissed.
                    if (mRunner != null) {
                        mHandler.removeCallbacks(mRunner);
                        if(loadingDialog.isShowing()){
                            loadingDialog.cancel();
                        }
                        Log.d("act", "loadingDialog.canceled");
                        mRunner = null;
                    }
                } catch (Throwable eTmp) {
                    eTmp.printStackTrace();
                }
                // The dialog is dismissed and the field nulled in every case, so the next show
                // call can create a new one.
                loadingDialog.dismiss();
                Log.d("act", "loadingDialog.dismissed");
                loadingDialog = null;
            }
        }
        Log.d("act", "onDismissLoadingDialog finished: loadingDialog=" + loadingDialog);
    }

    /**
     * 拿到布局id
     *
     * @return 布局id
     */
    protected abstract int getLayoutId();

    /**
     * 读取intent参数
     */
    protected abstract void readIntent();

    /**
     * 初始化view控件
     *
     * @param savedInstanceState
     */
    protected abstract void initControls(Bundle savedInstanceState);

    /**
     * 设置监听
     */
    protected abstract void setListeners();

    /**
     * 初始化toolbar
     */
    protected Toolbar getActionBarToolbar() {
        // The toolbar is looked up once and cached; if the layout has no R.id.toolbar_actionbar,
        // the field stays null and later calls look again.
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
                mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The toolbar's navigation button closes the activity.
                        finish();
                    }
                });
            }
        }
        return mActionBarToolbar;
    }

    public synchronized Handler getMainHandler() {
        synchronized (LOCKER) {
            // Recreates the shared handler if it was cleared, under the same lock as the dialog.
            if (mHandler == null) {
                mHandler = new Handler();
            }
        }

        return mHandler;
    }

    public boolean saveCurrentImageWithAppInfo(File file) {
        return saveCurrentImageWithAppInfo(file, null, -1);
    }

    public boolean saveCurrentImageWithAppInfo(File file, View view) {
        return saveCurrentImageWithAppInfo(file, view, -1);
    }

    public boolean saveCurrentImageWithAppInfo(File file, int height_want) {
        return saveCurrentImageWithAppInfo(file, null, height_want);
    }

    /**
     * With a null view, the root view is used and height_cut starts at the space_title_cut
     * dimension. If height_want >= 0, the cut becomes height - height_want: height 1920 and want
     * 1500 give a cut of 420. Otherwise the kept height is height - cut: a cut of 100 keeps 1820.
     */
    public boolean saveCurrentImageWithAppInfo(File file, View view, int height_want) {
        boolean result = false;
        int height_cut = 0;
        int width;
        Bitmap temBitmap;
        try {
            if (view == null) {
                view = getWindow().getDecorView().getRootView();
                height_cut = getResources().getDimensionPixelSize(R.dimen.space_title_cut);
            }

            width = view.getWidth();
            int height = view.getHeight();
            if (height_want >= 0) {
                height_cut = height - height_want;
            } else {
                height_want = height - height_cut;
            }

            view.setWillNotCacheDrawing(false);
            view.setDrawingCacheEnabled(false);
            // A null or recycled cache makes the method return false without writing.
            temBitmap = view.getDrawingCache();
            if (temBitmap == null || temBitmap.isRecycled()) {
                Log.w("share", "view " + view + ".getDrawingCache recycled");
                return false;
            }

            // Keeps height_want rows starting at row height_cut, so the top rows are dropped; with
            // a cut of 0 or less the cache bitmap is used as is.
            if (height_cut > 0) {
                temBitmap = Bitmap.createBitmap(temBitmap, 0, height_cut, width, height_want);
            }
        } catch (Throwable eTmp) {
            eTmp.printStackTrace();
            return false;
        }

        result = addAppInfoAndSave(temBitmap, width, height_want, file);
        // Only the cropped copy (height_cut > 0) is recycled here, never the view's own drawing
        // cache.
        if (mRecycleBmp && height_cut > 0 && temBitmap != null) {
            temBitmap.recycle();
        }

        return result;
    }

    /**
     * Uses the same crop rule on a given bitmap; the dimension-based cut only matters when
     * height_want is negative.
     */
    public boolean saveCurrentImageWithAppInfo(Bitmap temBitmap, File file, int height_want) {
        boolean result = false;
        int height_cut;
        int width;
        try {
            height_cut = getResources()
                    .getDimensionPixelSize(R.dimen.space_title_cut);

            width = temBitmap.getWidth();
            int height = temBitmap.getHeight();
            if (height_want >= 0) {
                height_cut = height - height_want;
            } else {
                height_want = height - height_cut;
            }

            if (temBitmap == null || temBitmap.isRecycled()) {
                Log.w("share", "temBitmap.getDrawingCache recycled");
                return false;
            }

            if (height_cut > 0) {
                temBitmap = Bitmap.createBitmap(temBitmap, 0, height_cut, width, height_want);
            }
        } catch (Throwable eTmp) {
            eTmp.printStackTrace();
            return false;
        }

        result = addAppInfoAndSave(temBitmap, width, height_want, file);
        if (mRecycleBmp && height_cut > 0 && temBitmap != null) {
            temBitmap.recycle();
        }

        return result;
    }

    /**
     * Holds both the instance lock and the static strip lock; it decodes the resource and scales
     * it to the requested width.
     */
    protected synchronized void prepareScaledAppBmpCore(int resWidth) {
        synchronized (appScaledInfoBmpLOCKER) {
            // The strip is cached statically and shared by all activities. It is made again when
            // it is null, recycled or of another width.
            if (appScaledInfoBmp == null || appScaledInfoBmp.isRecycled()
                    || appScaledInfoBmp.getWidth() != resWidth) {
                try {
                    Bitmap appOriInfoBmp = BitmapFactory.decodeResource(getResources(), R.drawable.downurl);
                    // For example, resWidth 1230 and a resource 615 pixels wide give a scale of
                    // 2.0; the height is scaled by the same factor, so the aspect ratio is kept.
                    float scale = 1.0f * resWidth / appOriInfoBmp.getWidth();
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    appScaledInfoBmp = Bitmap.createBitmap(
                            appOriInfoBmp, 0, 0, appOriInfoBmp.getWidth(),
                            appOriInfoBmp.getHeight(), matrix, false);
                } catch (Throwable eTmp) {
                    eTmp.printStackTrace();
                    // With a null strip, addAppInfoAndSave fails at getHeight, catches the
                    // exception and returns false.
                    appScaledInfoBmp = null;
                }
            }
        }
    }

    protected synchronized void prepareScaledAppBmp(final int resWidth) {
        // Builds the strip on a new thread so it can be ready before a later save; the method lock
        // only covers starting that thread.
        Thread thead = new Thread(new Runnable() {

            @Override
            public void run() {
                prepareScaledAppBmpCore(resWidth);
            }
        });
        thead.start();
    }

    public boolean addAppInfoAndSave(Bitmap temBitmap, int width, int height_want, File file) {
        boolean result = true;
        Bitmap resBmp = null;
        try {
            // For a width of 1080 the output is 1080 + 150 = 1230 wide and 75 + height_want +
            // strip height tall; the strip is scaled to this full width.
            int resWidth = (borderWidth << 1) + width;
            prepareScaledAppBmpCore(resWidth);
            resBmp = Bitmap.createBitmap(resWidth,
                    borderWidth + height_want + appScaledInfoBmp.getHeight(), Bitmap.Config.ARGB_8888);
            // The share_bg color fills the border area around the drawn image.
            resBmp.eraseColor(getResources().getColor(R.color.share_bg));

            Canvas canvas = new Canvas(resBmp);
            canvas.drawBitmap(temBitmap, borderWidth, borderWidth, null);
            // The strip is drawn at x 0, directly under the image, so there is no border below the
            // image, only the strip.
            canvas.drawBitmap(appScaledInfoBmp, 0, (borderWidth + height_want), null);

            saveBitmap(resBmp, file);
        } catch (Throwable eTmp) {
            eTmp.printStackTrace();
            Log.i("Show", eTmp.toString());
            // A NullPointerException flips mRecycleBmp, from true to false or back, which changes
            // recycling in this and later saves.
            if (eTmp instanceof NullPointerException) {
                mRecycleBmp = mRecycleBmp ? false : true;
            }
            return false;
        }
        if (mRecycleBmp && resBmp != null) {
            resBmp.recycle();
        }

        return result;
    }

    public void saveBitmap(Bitmap resBmp, File file) throws Exception {
        if (!file.exists()) {
            // The created directory is Consts.TMP_FILE_DIR, made one level deep with mkdir, and
            // not necessarily the file's parent.
            File dir = new File(Consts.TMP_FILE_DIR);
            if (!dir.exists()) {
                dir.mkdir();
            }
            file.createNewFile();
        }

        FileOutputStream foStream = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value 50 has no effect on the output.
            resBmp.compress(Bitmap.CompressFormat.PNG, 50, foStream);
            foStream.flush();
        } finally {
            // The stream is closed even if compress throws, and the exception still reaches the
            // caller.
            foStream.close();
        }
    }

    public Thread prepareImgTxtChooserDialog() {
        // The Thread object is never started; it is only used as a Runnable posted to the UI
        // thread, where the dialog is built.
        Thread doer = new Thread(new Runnable() {

            @Override
            public void run() {
                mShareChooserDlg = new ImgTxtChooserDialog(BaseActivity.this);
            }
        });

        // From the UI thread this runs at once; from another thread it is queued, so the field may
        // still be null when this returns.
        runOnUiThread(doer);
        return doer;
    }

    public ImgTxtChooserDialog getImgTxtChooserDialog() {
        if (mShareChooserDlg == null) {
            FutureTask<Thread> doer = new FutureTask<Thread>(new Callable<Thread>() {
                @Override
                public Thread call() {
                    return prepareImgTxtChooserDialog();
                }
            });
            // On the UI thread this runs at once; from another thread it waits until the UI thread
            // has made the dialog.
            runOnUiThread(doer);
            try {
                doer.get();
            } catch (Throwable eTmp) {
                // A failure while waiting is printed and the current field value, possibly null,
                // is returned.
                eTmp.printStackTrace();
            }
        }
        return mShareChooserDlg;
    }
}
