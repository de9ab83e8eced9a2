/*
 * Hosts the home screen: a welcome overlay that hides after a one-second delay, feature tiles and
 * a banner that each store a TXFaceEnum type through ShowTXActivity and open their screen, and a
 * settings popup that slides up from the bottom. One OnMultiClickListener sends every click to its
 * action by view id, including clicks from views inside the popup. A static WelcomeHandler, also
 * reachable through sendEmptyMsgMainHandler, brings delayed and outside messages back to the
 * activity. WeChat login starts from the popup as a SendAuth request, and its result comes back as
 * a local "WXEntry" broadcast that WXLoginBroadcast passes to LoginModule.
 */
package com.bridavia.arcamera.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseActivity;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.entity.TXFaceEnum;
import com.bridavia.arcamera.module.LoginModule;
import com.bridavia.arcamera.module.ParameterModule;
import com.bridavia.arcamera.utils.ACache;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.ref.WeakReference;

/**
 * Click handling, welcome timing, the popup and the login broadcast all share this activity's
 * fields, so each of the steps below runs on the activity that created it.
 */
public class NewMainActivity extends BaseActivity {

    private static final String TAG = NewMainActivity.class.getSimpleName();

    /**
     * Static so that sendEmptyMsgMainHandler can reach it without an activity reference; each
     * onCreate replaces it with a handler bound to the newest instance.
     */
    private static WelcomeHandler mWelcomeHandler;

    /**
     * WELCOME_WHAT must equal the case 1 that WelcomeHandler.handleMessage checks, and
     * WELCOME_TIME is in milliseconds, so the overlay stays up for 1000 ms after onCreate.
     */
    private final int WELCOME_WHAT = 1;
    private final long WELCOME_TIME = 1000;
    private ImageView mProImg;
    private ImageView mSetImg;

    private ScrollView mMainItemScroll;
    private ConstraintLayout mWelcomeLayout;

    private ConstraintLayout mMainConstraintLayout;
    private ConstraintLayout mConstraintLayout1;
    private ConstraintLayout mConstraintLayout2;
    private ConstraintLayout mConstraintLayout3;
    private ConstraintLayout mConstraintLayout4;
    private ConstraintLayout mConstraintLayout5;

    /**
     * One shared listener for the activity views and the popup views; adding a clickable view
     * means setting this listener on it and adding a case for its id here.
     */
    private OnMultiClickListener onClickListener = new OnMultiClickListener() {
        @Override
        protected void onMultiClick(View v) {
            switch (v.getId()) {
                case R.id.constraintLayout_main_1:
                    // Each tile stores its TXFaceEnum type through the static setter before
                    // startActivity, rather than in an Intent extra; tile 1 opens
                    // EnhanceShootActivity and tiles 2 to 6 all open TXFaceActivity with different
                    // types.
                    ShowTXActivity.setTXInterface_type(TXFaceEnum.TXFACE_IMAGE_ENHANCE);
                    Intent intent = new Intent(NewMainActivity.this, EnhanceShootActivity.class);
                    startActivity(intent);
                    break;
                case R.id.constraintLayout_main_2:
                    ShowTXActivity.setTXInterface_type(TXFaceEnum.TXFACE_CARTOON);
                    intent = new Intent(NewMainActivity.this, TXFaceActivity.class);
                    startActivity(intent);
                    break;
                case R.id.constraintLayout_main_3:
                    ShowTXActivity.setTXInterface_type(TXFaceEnum.TXFACE_AGE_YOUNG);
                    intent = new Intent(NewMainActivity.this, TXFaceActivity.class);
                    startActivity(intent);
                    break;
                case R.id.constraintLayout_main_4:
                    ShowTXActivity.setTXInterface_type(TXFaceEnum.TXFACE_AGE_OLD);
                    intent = new Intent(NewMainActivity.this, TXFaceActivity.class);
                    startActivity(intent);
                    break;
                case R.id.constraintLayout_main_5:
                    ShowTXActivity.setTXInterface_type(TXFaceEnum.TXFACE_SWAP_GENDER);
                    intent = new Intent(NewMainActivity.this, TXFaceActivity.class);
                    startActivity(intent);
                    break;
                case R.id.constraintLayout_main_6:

                    ShowTXActivity.setTXInterface_type(TXFaceEnum.TXFACE_SEGMENT_PORTRAIT);
                    intent = new Intent(NewMainActivity.this, TXFaceActivity.class);
                    startActivity(intent);
                    break;
                // Checks run in order: a non-VIP user goes to the subscription screen with a
                // from_source tag, a VIP user who is not logged in gets the login dialog, and only
                // a logged-in VIP sees the already-VIP toast.
                case R.id.main_title_pro:
                    if (!BaseApplication.isVip()) {
                        Intent subscribeIntent = new Intent(NewMainActivity.this, SubscriptionActivity.class);
                        subscribeIntent.putExtra("from_source", "首页会员常驻入口");
                        startActivity(subscribeIntent);
                    } else if (!BaseApplication.isLogin()) {
                        showLoginDialog();
                    } else
                        Toast.makeText(NewMainActivity.this, getText(R.string.wepay_already_vip_hint), Toast.LENGTH_SHORT).show();
                    break;
                // START_TYPE 0 is passed to CameraActivity as an extra; the banner case below
                // instead launches PosterActivity with the face-swipe type.
                case R.id.main_to_takepic_iv:
                case R.id.main_to_takepic_tv:
                    intent = new Intent(NewMainActivity.this, CameraActivity.class);
                    intent.putExtra("START_TYPE", 0);
                    startActivity(intent);
                    break;
                case R.id.main_banner:
                    ShowTXActivity.setTXInterface_type(TXFaceEnum.TXFACE_FACE_SWIPE);
                    intent = new Intent(NewMainActivity.this, PosterActivity.class);
                    startActivity(intent);
                    break;
                case R.id.main_foot_set_tv:
                    showSetPopupWindow();
                    break;
                case R.id.discounts_lightning:
                    if (!BaseApplication.isVip()) {
                        Intent subscribeIntent = new Intent(NewMainActivity.this, SubscriptionActivity.class);
                        subscribeIntent.putExtra("from_source", "首页会员折扣入口");
                        startActivity(subscribeIntent);
                    }
                    break;
                case R.id.set_cancel:
                    dismissSetPopupWindow();
                    break;
                // The same row logs out or logs in, depending on the login state at the moment of
                // the click.
                case R.id.set_login_logout:
                    if (BaseApplication.isLogin()) {
                        BaseApplication.logout();
                        // Clears the cached VIP flag together with the logout, then sends what
                        // value 3 to the static handler, where any value other than 1 reaches the
                        // default branch and does nothing.
                        ACache.staticPut("isVip", false);
                        sendEmptyMsgMainHandler(3);
                        Toast.makeText(NewMainActivity.this, getText(R.string.welogout), Toast.LENGTH_SHORT).show();
                    } else {
                        // Clearing isBind makes the next WXEntry broadcast use
                        // loginCallBackListener instead of loginBindCallBackListener; the receiver
                        // sets it back to true afterwards.
                        isBind = false;
                        showLoading(getString(R.string.weloging));
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "wechat_sdk_demo_test";
                        // The login result does not come back here; it arrives later as the
                        // WXEntry local broadcast handled by WXLoginBroadcast, which also
                        // dismisses the loading shown above if the request fails.
                        BaseApplication.getWxApi().sendReq(req);
                    }
                    // Dismissing also drops the popup instance, so the next open inflates it again
                    // and its login/logout label reflects the new state.
                    dismissSetPopupWindow();
                    break;
                case R.id.five_star:
                    dismissSetPopupWindow();
                    gotoRate();
                    break;
                case R.id.set_contact:
                    dismissSetPopupWindow();
                    break;
                case R.id.set_privacy:
                    dismissSetPopupWindow();
                    // Picks the Chinese or English asset page with BaseApplication.isZh and passes
                    // it to HtmlActivity as the "url" extra; the terms case below does the same.
                    Intent privacyIntent = new Intent(NewMainActivity.this, HtmlActivity.class);
                    if (BaseApplication.isZh())
                        privacyIntent.putExtra("url", "file:///android_asset/html/隐私协议.html");
                    else
                        privacyIntent.putExtra("url", "file:///android_asset/html/PrivacyPolicy.html");
                    startActivity(privacyIntent);
                    break;
                case R.id.set_terms_serivce:
                    dismissSetPopupWindow();
                    Intent termsIntent = new Intent(NewMainActivity.this, HtmlActivity.class);
                    if (BaseApplication.isZh())
                        termsIntent.putExtra("url", "file:///android_asset/html/用户协议.html");
                    else
                        termsIntent.putExtra("url", "file:///android_asset/html/Termsofuse.html");
                    startActivity(termsIntent);
                    break;
                case R.id.set_restore_purchase:
                    dismissSetPopupWindow();
                    break;
                case R.id.set_contact_us:
                    dismissSetPopupWindow();
                    contactUs();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarColor(R.color.transparent);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        // The guide opens on top, but setup below still runs, so the main screen is ready once the
        // guide finishes.
        if (!((Boolean) ACache.staticGet("isPrivacy"))) {
            Intent intent = new Intent(this, GuideActivity.class);
            intent.putExtra("isGuide", true);
            startActivity(intent);
        }

        mWelcomeLayout = findViewById(R.id.rl_welcome);
        mWelcomeLayout.setVisibility(View.VISIBLE);
        mWelcomeLayout.setOnClickListener(onClickListener);

        mSetImg = findViewById(R.id.main_title_set);
        mSetImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetPopupWindow();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        mProImg = findViewById(R.id.main_title_pro);
        mProImg.setOnClickListener(onClickListener);

        mMainConstraintLayout = findViewById(R.id.main_constraintLayout);
        mConstraintLayout1 = findViewById(R.id.constraintLayout_main_1);
        mConstraintLayout2 = findViewById(R.id.constraintLayout_main_2);
        mConstraintLayout3 = findViewById(R.id.constraintLayout_main_3);
        mConstraintLayout4 = findViewById(R.id.constraintLayout_main_4);
        mConstraintLayout5 = findViewById(R.id.constraintLayout_main_5);

        mConstraintLayout1.setOnClickListener(onClickListener);
        mConstraintLayout2.setOnClickListener(onClickListener);
        mConstraintLayout3.setOnClickListener(onClickListener);
        mConstraintLayout4.setOnClickListener(onClickListener);
        mConstraintLayout5.setOnClickListener(onClickListener);

        findViewById(R.id.constraintLayout_main_6).setOnClickListener(onClickListener);
        findViewById(R.id.main_foot_cl).setOnClickListener(onClickListener);
        findViewById(R.id.main_foot_set_tv).setOnClickListener(onClickListener);
        ImageView topImageView = findViewById(R.id.main_banner);
        topImageView.setOnClickListener(onClickListener);
        // In audit mode the banner is removed from the layout with GONE, so it takes no space and
        // cannot be clicked.
        if (ParameterModule.isAudit()) {
            topImageView.setVisibility(View.GONE);
        }

        findViewById(R.id.main_to_takepic_iv).setOnClickListener(onClickListener);
        findViewById(R.id.main_to_takepic_tv).setOnClickListener(onClickListener);
        findViewById(R.id.discounts_lightning).setOnClickListener(onClickListener);

        mMainItemScroll = findViewById(R.id.main_function_scroll);

        // The delayed message hides the welcome overlay 1000 ms later; onDestroy removes it if the
        // activity goes away first.
        mWelcomeHandler = new WelcomeHandler(this);
        mWelcomeHandler.sendEmptyMessageDelayed(WELCOME_WHAT, WELCOME_TIME);

        wxLoginBroadcast = new WXLoginBroadcast();
        // Display metrics are read once the first layout pass has happened, and only once, because
        // the listener removes itself at the start of its first call.
        mWelcomeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mWelcomeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
                ScreenWidth = displayMetrics.widthPixels;
                ScreenHeight = displayMetrics.heightPixels;
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so WeChat login results reach this screen
        // only while it is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(wxLoginBroadcast, new IntentFilter("WXEntry"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wxLoginBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On every resume after the privacy flag is set, what value 1 is sent to the application
        // instance.
        if ((Boolean) ACache.staticGet("isPrivacy")) {
            BaseApplication.getInstance().sendEmptyMessage(1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Lets other classes post to this screen by message code; before the first onCreate the
     * handler is null and the call does nothing.
     */
    public static void sendEmptyMsgMainHandler(int what) {
        if (mWelcomeHandler != null) {
            mWelcomeHandler.sendEmptyMessage(what);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending welcome message and any other queued ones, so none run against a
        // destroyed activity.
        if (mWelcomeHandler != null)
            mWelcomeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A static nested class holding only a WeakReference, so the static handler field does not
     * keep a finished activity alive.
     */
    private static class WelcomeHandler extends Handler {

        WeakReference<NewMainActivity> mActivityReference;

        public WelcomeHandler(NewMainActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what value 1 uses the activity; every other code falls through to default.
            NewMainActivity activity = mActivityReference.get();
            switch (msg.what) {
                // hide the welcome screen once the delay has passed
                case 1:
                    activity.mWelcomeLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    private PopupWindow mPopupWindow;

    /**
     * The popup is built lazily and cached until dismissSetPopupWindow sets it to null, so each
     * open after a dismiss builds a new view with the current login label.
     */
    private void showSetPopupWindow() {
        if (null == mPopupWindow) {
            View mMainContentView = LayoutInflater.from(this).inflate(R.layout.layout_popup_set, null);


            ImageView cancelImg = mMainContentView.findViewById(R.id.set_cancel);
            cancelImg.setOnClickListener(onClickListener);

            mMainContentView.findViewById(R.id.set_login_logout).setOnClickListener(onClickListener);
            mMainContentView.findViewById(R.id.five_star).setOnClickListener(onClickListener);
            mMainContentView.findViewById(R.id.set_contact).setOnClickListener(onClickListener);
            mMainContentView.findViewById(R.id.set_privacy).setOnClickListener(onClickListener);
            mMainContentView.findViewById(R.id.set_terms_serivce).setOnClickListener(onClickListener);
            mMainContentView.findViewById(R.id.set_restore_purchase).setOnClickListener(onClickListener);
            mMainContentView.findViewById(R.id.set_contact_us).setOnClickListener(onClickListener);

            TextView loginText = mMainContentView.findViewById(R.id.set_login_text);
            // The label is fixed when the view is inflated, which is why dismissing drops the
            // instance instead of reusing it.
            if (BaseApplication.isLogin())
                loginText.setText(R.string.set_logout_title);
            else
                loginText.setText(R.string.set_login_title);


            // The true argument makes the popup focusable, so back presses and touches outside it
            // close it together with setOutsideTouchable.
            mPopupWindow = new PopupWindow(mMainContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000)); // 必须设置背景

            mPopupWindow.setOutsideTouchable(true); //点击外部popupwindow消失
            mPopupWindow.setTouchable(true); //设置popupwidow可点击

            // Any dismissal, whether from a button or an outside touch, restores full background
            // opacity, undoing the 0.5 dimming applied when shown.
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    backgroundAlpha(1f);
                }
            });
            mPopupWindow.setAnimationStyle(R.style.set_popup_anim_style);
        }
        // Anchored to the root layout at the bottom edge with zero offsets, then the background is
        // dimmed to 0.5 while it is open.
        mPopupWindow.showAtLocation(mMainConstraintLayout, Gravity.BOTTOM, 0, 0);
        backgroundAlpha(0.5f);
    }

    /**
     * Safe to call when no popup exists; the field is nulled so the next show rebuilds the view.
     */
    private void dismissSetPopupWindow() {
        if (null != mPopupWindow) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits handlers to mail apps, and the chooser is titled with
     * the select_mail string.
     */
    private void contactUs() {
        Uri uri = Uri.parse("mailto:support@contact.example");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(Intent.createChooser(intent, getString(R.string.select_mail)));
    }

    /**
     * Builds a market URI from this app's package name; if no app store can handle it,
     * ActivityNotFoundException is caught and a toast is shown.
     */
    private void gotoRate() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(NewMainActivity.this, getString(R.string.toast_appstore_hint), Toast.LENGTH_SHORT).show();
        }
    }

    private WXLoginBroadcast wxLoginBroadcast;
    /**
     * Starts true so that login results not started from the settings popup go to
     * loginBindCallBackListener.
     */
    private boolean isBind = true;

    private class WXLoginBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("WXEntry")) {
                // A missing errCode extra defaults to 0, which equals BaseResp.ErrCode.ERR_OK, so
                // it follows the success path.
                int errorCode = intent.getIntExtra("errCode", 0);
                if (errorCode != BaseResp.ErrCode.ERR_OK) {
                    // On failure the loading indicator is hidden, and isBind is reset as after a
                    // login, so a later result goes to the bind listener again.
                    runOnUiThread(() -> {
                        dismissLoading();
                    });
                    isBind = true;
                    return;
                }
                String code = intent.getStringExtra("code");
                // The authorization code goes to LoginModule with the listener chosen by isBind;
                // for a popup login isBind is false, so loginCallBackListener is used.
                LoginModule.getWXLoginOpenid(code, isBind ? loginBindCallBackListener : loginCallBackListener);
                // Reset so only the one login started from the popup uses the non-bind listener.
                isBind = true;
            }
        }
    }
}
