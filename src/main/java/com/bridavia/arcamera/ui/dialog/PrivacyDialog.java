/*
 * The privacy consent shown before first use: a message whose privacy policy and terms of use
 * names open those pages in HtmlActivity, an agree and a disagree button. Neither the back key
 * nor a touch outside closes it, so the user must answer.
 */
package com.bridavia.arcamera.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.activity.HtmlActivity;
import com.bridavia.arcamera.base.BaseApplication;

public class PrivacyDialog extends BaseDialogFragment {

    public static PrivacyDialog newInstance(OnClickListener listener) {
        PrivacyDialog dialog = new PrivacyDialog();
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_privacy;
    }

    @Override
    protected void initView(View view) {
        String privacy = getString(R.string.dialog_privacy_policy);
        String terms = getString(R.string.dialog_privacy_terms);
        SpannableString message = new SpannableString(getString(R.string.dialog_privacy_message, privacy, terms));
        // Same pages as the settings popup: Chinese or English by the device language.
        addLink(message, privacy, BaseApplication.isZh() ? "隐私协议.html" : "PrivacyPolicy.html");
        addLink(message, terms, BaseApplication.isZh() ? "用户协议.html" : "Termsofuse.html");
        TextView messageTv = view.findViewById(R.id.dialog_privacy_message);
        messageTv.setText(message);
        messageTv.setMovementMethod(LinkMovementMethod.getInstance());
        view.findViewById(R.id.dialog_privacy_confirm).setOnClickListener(v -> confirm());
        view.findViewById(R.id.dialog_privacy_cancel).setOnClickListener(v -> cancel());
    }

    private void addLink(SpannableString text, String name, String page) {
        int start = text.toString().indexOf(name);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(widget.getContext(), HtmlActivity.class);
                intent.putExtra("url", "file:///android_asset/html/" + page);
                widget.getContext().startActivity(intent);
            }
        }, start, start + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
