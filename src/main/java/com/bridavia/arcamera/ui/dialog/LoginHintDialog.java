/*
 * Asks the user to log in so that a VIP membership is kept with the account: the log-in button
 * is the confirm, the other the cancel (as is the back key).
 */
package com.bridavia.arcamera.ui.dialog;

import android.view.View;

import com.bridavia.arcamera.R;

public class LoginHintDialog extends BaseDialogFragment {

    public static LoginHintDialog newInstance(OnClickListener listener) {
        LoginHintDialog dialog = new LoginHintDialog();
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_login_hint;
    }

    @Override
    protected void initView(View view) {
        view.findViewById(R.id.dialog_login_confirm).setOnClickListener(v -> confirm());
        view.findViewById(R.id.dialog_login_cancel).setOnClickListener(v -> cancel());
    }
}
