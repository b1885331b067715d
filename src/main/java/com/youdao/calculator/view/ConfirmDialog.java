/*
 * A themed yes/no dialog built from the dialog_yesno layout. The constructor calls init, which
 * sets the content view and finds the buttons, text views and check box. Both buttons route to
 * onClick, which calls the empty onYes/onNo hooks and then always dismisses the dialog. Subclasses
 * override those hooks to act on the choice.
 */
package com.youdao.calculator.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.youdao.calculator.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    protected Button mBtnNo;

    protected Button mBtnYes;

    protected TextView mTitleTV;

    protected TextView mDescTV;

    protected CheckBox mCheckBox;

    protected View mCheckBoxContainer;

    public ConfirmDialog(Context context) {
        super(context, R.style.DialogTheme);
        init(context);
    }

    public void onYes() {

    }

    public void onNo() {

    }

    @Override
    public void onClick(View v) {
        // A click on a view with any other id calls neither hook but still dismisses.
        switch (v.getId()) {
            case R.id.btn_cancel:
                onNo();
                break;

            case R.id.btn_confirm:
                onYes();
                break;
        }
        dismiss();
    }

    public void setTitle(int resId) {
        mTitleTV.setText(resId);
    }

    public void setTitle(CharSequence title) {
        mTitleTV.setText(title);
    }

    public void setDescription(int resId) {
        mDescTV.setText(resId);
    }

    public void setDescription(CharSequence title) {
        mDescTV.setText(title);
    }

    public void setCheckBoxVisibility(int visibility) {
        // The container is looked up lazily on first use because init does not fetch it.
        if (mCheckBoxContainer == null) {
            mCheckBoxContainer = findViewById(R.id.checkbox_container);
        }
        mCheckBoxContainer.setVisibility(visibility);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Called from the constructor, so subclass overrides run before their own field initialisers.
     * The title and description are fetched only if still null.
     */
    protected void init(Context context) {
        setContentView(R.layout.dialog_yesno);
        mBtnNo = (Button) findViewById(R.id.btn_cancel);
        mBtnNo.setOnClickListener(this);
        mBtnYes = (Button) findViewById(R.id.btn_confirm);
        mBtnYes.setOnClickListener(this);

        if (mTitleTV == null) {
            mTitleTV = (TextView) findViewById(R.id.tv_confirm_dialog_title);
        }

        if (mDescTV == null) {
            mDescTV = (TextView) findViewById(R.id.tv_confirm_dialog_desc);
        }

        mCheckBox = (CheckBox) findViewById(R.id.checkbox_confirm_dialog);
    }

    /**
     * Needs init to have run, since the buttons are found there.
     */
    public void setYesNoText(CharSequence yesStr, CharSequence noStr) {
        mBtnYes.setText(yesStr);
        mBtnNo.setText(noStr);
    }

}
