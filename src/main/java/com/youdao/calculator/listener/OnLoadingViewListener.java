/*
 * Callbacks to show a loading dialog, with or without a message, and to hide it.
 */
package com.youdao.calculator.listener;

public interface OnLoadingViewListener {
    /**
     * 显示加载浮窗
     */

    void onShowLoadingDialog();
    void onShowLoadingDialog(String message);
    /**
     * 隐藏加载浮窗
     */
    void onDismissLoadingDialog();
}
