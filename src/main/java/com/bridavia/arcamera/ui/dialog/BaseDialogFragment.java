/*
 * Base of the app's two-button dialogs: it inflates the layout the subclass names into a window
 * with a transparent frame, hands the view to initView, and forwards the confirm and cancel
 * buttons (and the back key while the dialog is cancelable) to the host's OnClickListener. The
 * host dismisses the dialog itself in its callbacks.
 */
package com.bridavia.arcamera.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {

    public interface OnClickListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Not kept across a re-creation of the fragment, so a restored dialog forwards nothing.
     */
    protected OnClickListener mListener;

    protected abstract int getLayoutId();

    protected abstract void initView(View view);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 80% of the screen width, as tall as the content.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        cancel();
    }

    protected void confirm() {
        if (mListener != null) {
            mListener.onConfirm();
        }
    }

    protected void cancel() {
        if (mListener != null) {
            mListener.onCancel();
        }
    }
}
