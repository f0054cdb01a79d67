package com.pritatix.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pritatix.sdk.dialog.IDialog;
import com.pritatix.sdk.util.ResUtil;

/**
 * The SDK's dialog: a layout found by name, handed to IOnCreateViewListener once inflated. With
 * scale set, its width follows the screen (SCALE of the shorter side) instead of the layout.
 */
public class CustomScaleDialog extends DialogFragment implements IDialog {
    private static final float SCALE = 0.85f;

    public interface IOnCreateViewListener {
        void setViewAction(View view, int dialogType);
    }

    private Activity mActivity;
    private int mDialogType;
    private String mLayoutName;
    private boolean mScale;
    private IOnCreateViewListener mListener;
    /**
     * Set by hide() and cleared by display(): a fragment's start shows its dialog again, so a
     * hidden one is hidden again after it.
     */
    private boolean mHidden;

    public static CustomScaleDialog newInstance(Activity activity, int dialogType) {
        CustomScaleDialog dialog = new CustomScaleDialog();
        dialog.mActivity = activity;
        dialog.mDialogType = dialogType;
        return dialog;
    }

    public void setContentView(String layoutName, boolean scale) {
        mLayoutName = layoutName;
        mScale = scale;
    }

    public void setOnCreateViewListener(IOnCreateViewListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResUtil.getResId(mActivity, "layout", mLayoutName), container, false);
        if (mListener != null) {
            mListener.setViewAction(view, mDialogType);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        if (mScale) {
            DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            Window window = dialog.getWindow();
            window.setLayout((int) (Math.min(dm.widthPixels, dm.heightPixels) * SCALE), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (mHidden) {
            dialog.hide();
        }
    }

    /**
     * Adds the dialog to the activity the first time; after that the same as display().
     */
    @Override
    public void show() {
        if (isAdded()) {
            display();
            return;
        }
        mHidden = false;
        mActivity.getFragmentManager().beginTransaction().add(this, "CustomScaleDialog").commitAllowingStateLoss();
    }

    @Override
    public void hide() {
        mHidden = true;
        if (getDialog() != null) {
            getDialog().hide();
        }
    }

    @Override
    public void display() {
        mHidden = false;
        if (getDialog() != null) {
            getDialog().show();
        }
    }

    /**
     * Allows state loss, since the stack may close dialogs after the activity saved its state.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
