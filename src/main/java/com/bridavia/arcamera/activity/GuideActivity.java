/*
 * Shows a non-swipeable pager of guide pages and a payment popup for buying VIP. With the
 * "isGuide" extra a new user steps through pages 0 to 3, and the next step from page 3 opens the
 * popup; without it the pager starts on page 4 with the close button shown. The popup picks a pay
 * channel and calls startPay, which either ends early for existing VIPs or creates an order
 * through VipModule. Payment and login results come back as local broadcasts to LocalBroadcast,
 * which records analytics and calls queryOrder to report the order as paid. mChannel and OrderId
 * carry the chosen channel and server order id from the popup and order callbacks into the
 * receiver and queryOrder.
 */
package com.bridavia.arcamera.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.alipay.sdk.app.PayTask;
import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseActivity;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.bean.ClientOrderEntity;
import com.bridavia.arcamera.bean.PayResult;
import com.bridavia.arcamera.entity.TXFaceEnum;
import com.bridavia.arcamera.module.CallBackListener;
import com.bridavia.arcamera.module.LoginModule;
import com.bridavia.arcamera.module.ParameterModule;
import com.bridavia.arcamera.module.VipModule;
import com.bridavia.arcamera.ui.adapter.GuidePagerAdapter;
import com.bridavia.arcamera.ui.adapter.ProVideoPagerHelper;
import com.bridavia.arcamera.ui.dialog.BaseDialogFragment;
import com.bridavia.arcamera.ui.dialog.PrivacyDialog;
import com.bridavia.arcamera.utils.ACache;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class GuideActivity extends BaseActivity {

    private static final String TAG = "GuideActivity";

    private ViewPager2 mGuidePager;
    private GuidePagerAdapter mGuideAdapter;
    private ConstraintLayout mMainConstraintLayout;
    private PrivacyDialog privacyDialog;
    private LocalBroadcast localBroadcast;
    private PopupWindow mPopupWindow;
    /**
     * Set once in onCreate from the "isGuide" intent extra, then read by onBackPressed and by the
     * page-change callback's page 3 analytics.
     */
    private boolean isGuide=false;//true新用户进来的引导页，false直接进入付款页
    /**
     * In guide mode the system back key does nothing, so a new user leaves only through the close
     * button, which calls super.onBackPressed directly and skips this check.
     */
    @Override
    public void onBackPressed() {
        if (!isGuide)
            super.onBackPressed();
    }

    /**
     * Shared by the close button and the popup's cancel icon, and routed by view id.
     */
    private OnMultiClickListener onClickListener = new OnMultiClickListener() {
        @Override
        protected void onMultiClick(View v) {
            switch (v.getId()) {
                case R.id.guide_close:
                    GuideActivity.super.onBackPressed();
                    break;
                case R.id.pay_title_cancel:
                    dismissSetPopupWindow();
                    break;
            }
        }
    };

    /**
     * Receives the adapter's "next" taps and moves the flow forward one step.
     */
    private GuidePagerAdapter.GuideAdapterInterface guideAdapterInterface = new GuidePagerAdapter.GuideAdapterInterface() {
        @Override
        public void onNext(int position) {
            // The position argument only chooses which guide label is tracked for pages 0 to 2;
            // whether to advance is decided from the pager's own current item below.
            if (position==0){
                SensorsDataUtil.track("page_type","人像动漫化引导","GuidePageClickContinue");
            }else if (position==1){
                SensorsDataUtil.track("page_type","时光穿梭照引导","GuidePageClickContinue");
            }else if (position==2){
                SensorsDataUtil.track("page_type","有趣自拍照引导","GuidePageClickContinue");
            }
            // Pages 3 and above end the guide: from current item 3, or 4 in non-guide mode, the
            // pay popup opens; from item 2 the pager scrolls to 3.
            if (mGuidePager.getCurrentItem() >= 3) {
                showPayPopupWindow();
            } else {
                ProVideoPagerHelper.setCurrentItem(mGuidePager, mGuidePager.getCurrentItem()
                        + 1, 800);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        this.mGuidePager = findViewById(R.id.guide_viewpager);
        findViewById(R.id.guide_close).setOnClickListener(onClickListener);
        this.mGuideAdapter = new GuidePagerAdapter();
        this.mGuideAdapter.setGuideAdapterInterface(guideAdapterInterface);
        mGuidePager.setAdapter(mGuideAdapter);
        // Swiping is off, so pages change only through onNext or setCurrentItem calls.
        mGuidePager.setUserInputEnabled(false);
        isGuide=getIntent().getBooleanExtra("isGuide",false);
        if (isGuide) {
            mGuidePager.setCurrentItem(0, false);
        } else {
            // The page-change callback is registered further down, so it does not run for this
            // jump. That is why the close button is made visible and the cashier analytics are
            // sent here by hand.
            mGuidePager.setCurrentItem(4, false);
            findViewById(R.id.guide_close).setVisibility(View.VISIBLE);
            mGuidePager.setUserInputEnabled(false);
            // The entry label follows ShowTXActivity's current face type, and any type other than
            // the three tested falls to the last label. The generate_type and page_type values are
            // added before the ArVipCashierGuide event is tracked.
            if (ShowTXActivity.getTXInterface_type()== TXFaceEnum.TXFACE_SWAP_GENDER){
                SensorsDataUtil.addtrackData("generate_type","性别转化弹窗入口");
            }else if (ShowTXActivity.getTXInterface_type()== TXFaceEnum.TXFACE_AGE_OLD){
                SensorsDataUtil.addtrackData("generate_type","年龄变老弹窗入口");
            }else if (ShowTXActivity.getTXInterface_type()== TXFaceEnum.TXFACE_AGE_YOUNG){
                SensorsDataUtil.addtrackData("generate_type","年龄变小弹窗入口");
            }else{
                SensorsDataUtil.addtrackData("generate_type","人像漫画化弹窗入口");
            }
            SensorsDataUtil.addtrackData("page_type","一个月订阅页");
            SensorsDataUtil.track("ArVipCashierGuide");
        }
        mGuidePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Page 3 is the first page with a close button. Only in guide mode does reaching
                // it send the subscription-page event, and every other selected page hides the
                // button again.
                if (position == 3) {
                    findViewById(R.id.guide_close).setVisibility(View.VISIBLE);
                    if (isGuide) {
                        SensorsDataUtil.addtrackData("generate_type","首次安装订阅入口");
                        SensorsDataUtil.addtrackData("page_type","一个月订阅页");
                        SensorsDataUtil.track("ArVipCashierGuide");
                    }
                } else {
                    findViewById(R.id.guide_close).setVisibility(View.GONE);
                }
                // The adapter's player is paused before playback starts for the newly selected
                // position.
                mGuideAdapter.pausePlayer();
                mGuideAdapter.startPlayer(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
        mMainConstraintLayout = findViewById(R.id.guide_main);
        // Waits for the first layout pass before showing the privacy dialog and starting playback.
        // The listener removes itself first, so this runs once.
        mMainConstraintLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mMainConstraintLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The privacy dialog appears only when isCh is true and the cached "isPrivacy"
                // value is not true; the cast unboxes that cached value.
                if (BaseApplication.isCh() && !(boolean) ACache.staticGet("isPrivacy")) {
                    showPrivacyDialog();
                }
                // Starts playback on the initial page, 0 in guide mode or 4 otherwise, because
                // onPageSelected has not fired for it.
                mGuideAdapter.startPlayer(mGuidePager.getCurrentItem());
            }
        });
        // One receiver handles the payment and login results for all three actions. It stays
        // registered until onDestroy.
        localBroadcast = new LocalBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("AliPay");
        filter.addAction("WXEntry");
        filter.addAction("WXPay");
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcast, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGuideAdapter.resumePlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing the popup here also nulls it, so the next showPayPopupWindow inflates a fresh
        // view and the channel goes back to the default.
        dismissSetPopupWindow();
        mGuideAdapter.pausePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the adapter's players before the receiver is removed.
        mGuideAdapter.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcast);
    }

    /**
     * On confirm, the accepted flag is stored so the dialog is not shown on later launches,
     * message 2 is sent to the application, and the dialog reference is cleared. On cancel, the
     * app exits and false is stored.
     */
    private void showPrivacyDialog() {
        this.privacyDialog = PrivacyDialog.newInstance(new BaseDialogFragment.OnClickListener() {
            @Override
            public void onConfirm() {
                ACache.staticPut("isPrivacy", true);
                BaseApplication.getInstance().sendEmptyMessage(2);
                privacyDialog.dismiss();
                privacyDialog = null;
            }

            @Override
            public void onCancel() {
                BaseApplication.getInstance().exitApp();
                ACache.staticPut("isPrivacy", false);
            }
        });
        privacyDialog.show(getSupportFragmentManager(), "PrivacyDialog");
    }

    /**
     * Builds the popup only while mPopupWindow is null and wires the channel toggle, pay button
     * and texts at that time. A reused popup only gets its total text refreshed. Both paths then
     * track ArVipSKU, show the popup at the bottom and dim the background to 0.5; onDismiss
     * restores it to 1.0.
     */
    private void showPayPopupWindow() {
        if (this.mPopupWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.layout_popup_pay, null);
            final ImageView cancelView = contentView.findViewById(R.id.pay_title_cancel);
            cancelView.setAlpha(0.5f);
            cancelView.setOnClickListener(onClickListener);
            ConstraintLayout wxCL = (ConstraintLayout) contentView.findViewById(R.id.wxpay_btn);
            ConstraintLayout aliCL = (ConstraintLayout) contentView.findViewById(R.id.alipay_btn);
            wxCL.setBackgroundResource(R.drawable.paypopup_btn_wxali_select_bg);
            aliCL.setBackgroundResource(R.drawable.paypopup_btn_wxali_noselect_bg);
            // The wx button's tag holds the chosen channel as a Boolean, true for wx and false for
            // ali. It starts as wx and is read by the pay button.
            wxCL.setTag(true);
            wxCL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wxCL.setBackgroundResource(R.drawable.paypopup_btn_wxali_select_bg);
                    aliCL.setBackgroundResource(R.drawable.paypopup_btn_wxali_noselect_bg);
                    wxCL.setTag(true);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            aliCL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aliCL.setBackgroundResource(R.drawable.paypopup_btn_wxali_select_bg);
                    wxCL.setBackgroundResource(R.drawable.paypopup_btn_wxali_noselect_bg);
                    wxCL.setTag(false);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            // Builds the ArVipOrder analytics, sets mChannel from the toggle, then calls startPay,
            // which reads that channel through addOrder.
            contentView.findViewById(R.id.pay_btn).setOnClickListener(new OnMultiClickListener() {
                @Override
                protected void onMultiClick(View v) {
                    LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
                    properties.put("from_source","引导页");
                    properties.put("currency","CNY");
                    // Stored prices are divided by 100f for analytics; for example 1800 is tracked
                    // as 18.0. A SKU other than 1 or 6 leaves the amount and sku_id keys out.
                    if (mGuideAdapter.getGuideSelectSku() == 1) {
                        properties.put("original_amount",ParameterModule.getMONTH()/100f);
                        properties.put("pay_amount",ParameterModule.getMONTH()/100f);
                        properties.put("sku_id","1个月");
                    }else if (mGuideAdapter.getGuideSelectSku() == 6) {
                        properties.put("original_amount",ParameterModule.getSEMESTER()/100f);
                        properties.put("pay_amount",ParameterModule.getSEMESTER()/100f);
                        properties.put("sku_id","6个月");
                    }
                    // Reads the tag as a Boolean: false takes the ali path and anything else the
                    // wx path.
                    if (!((boolean) wxCL.getTag())) { //支付宝
                        properties.put("pay_type","支付宝");
                        mChannel = "ali";
                    } else {
                        properties.put("pay_type","微信");
                        mChannel = "wx";
                    }
                    SensorsDataUtil.track("ArVipOrder",properties);
                    startPay();
                }
            });
            TextView statusTextView = contentView.findViewById(R.id.pay_total_tv);
            // This text uses integer division, so a stored 1850 is shown as 18, while the
            // analytics use 18.5. No text is set for a SKU other than 1 or 6.
            if (mGuideAdapter.getGuideSelectSku()== 1)
                statusTextView.setText(getString(R.string.total1_price,ParameterModule.getMONTH()/100));
            else if (mGuideAdapter.getGuideSelectSku()== 6)
                statusTextView.setText(getString(R.string.total6_price,ParameterModule.getSEMESTER()/100));
            // Chooses the Chinese or English login hint by isCh.
            if (BaseApplication.isCh()) {
                TextView txt = contentView.findViewById(R.id.paying_need_login_hint);
                txt.setText(Html.fromHtml("<font color='#FF0000'>VIP会员</font>会在您登录后自动<font color='#FF0000'>绑定</font>到账户上"));
            }else {
                TextView txt = contentView.findViewById(R.id.paying_need_login_hint);
                txt.setText(Html.fromHtml(
                        "<font color='#FF0000'>VIP</font> will be automatically <font color='#FF0000'>bound</font> to account after you login"
                ));
            }
            // The popup is focusable. Its transparent background together with outside touch lets
            // a tap outside dismiss it, and that runs the onDismiss listener to restore the
            // background alpha.
            this.mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            this.mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
            this.mPopupWindow.setOutsideTouchable(true);
            this.mPopupWindow.setTouchable(true);
            this.mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    backgroundAlpha(1.0f);
                }
            });
            this.mPopupWindow.setAnimationStyle(R.style.set_popup_anim_style);
        } else {
            TextView statusTextView = mPopupWindow.getContentView().findViewById(R.id.pay_total_tv);
            if (mGuideAdapter.getGuideSelectSku()== 1)
                statusTextView.setText(getString(R.string.total1_price,ParameterModule.getMONTH()/100));
            else if (mGuideAdapter.getGuideSelectSku()== 6)
                statusTextView.setText(getString(R.string.total6_price,ParameterModule.getSEMESTER()/100));
        }
        // These properties go with the ArVipSKU event each time the popup is shown, both when it
        // is built and when it is reused.
        if (mGuideAdapter.getGuideSelectSku() == 1) {
            SensorsDataUtil.addtrackData("pay_amount",ParameterModule.getMONTH()/100f);
            SensorsDataUtil.addtrackData("sku_id","1个月");
        }else if (mGuideAdapter.getGuideSelectSku() == 6) {
            SensorsDataUtil.addtrackData("pay_amount",ParameterModule.getSEMESTER()/100f);
            SensorsDataUtil.addtrackData("sku_id","6个月");
        }
        SensorsDataUtil.addtrackData("currency","CNY");
        SensorsDataUtil.track("ArVipSKU");
        this.mPopupWindow.showAtLocation(mMainConstraintLayout, Gravity.BOTTOM, 0, 0);
        backgroundAlpha(0.5f);
    }
    /**
     * dismiss() runs onDismiss, which restores the alpha; nulling the field then forces a rebuild
     * on the next show.
     */
    private void dismissSetPopupWindow() {
        if (this.mPopupWindow != null) {
            this.mPopupWindow.dismiss();
            this.mPopupWindow = null;
        }
    }
    /**
     * An existing VIP gets no new order: if logged in they see a toast and the activity is backed
     * out, otherwise they get the login dialog. Everyone else goes on to addOrder.
     */
    private void startPay() {
        if (BaseApplication.isVip()) { //已经是vip
            if (BaseApplication.isLogin()) {
                Toast.makeText(this, getText(R.string.wepay_already_vip_hint), Toast.LENGTH_SHORT).show();
                onBackPressed();
            } else {
                showLoginDialog();
            }
        } else {
            addOrder();
        }
    }

    /**
     * Holds the order id from the first element of a successful order callback. Both receiver
     * branches put it in their analytics and queryOrder sends it.
     */
    private String OrderId = "";
    /**
     * Shows a loading state, which a failure callback, the receiver's fail branches or queryOrder
     * later dismiss. It then builds the order from the client id, mChannel and the price of the
     * selected SKU, with no fee set for any other SKU. Only "wx" takes the wx order call; every
     * other channel value goes to the ali order call.
     */
    private void addOrder() {
        showLoading(getString(R.string.wepaying));
        ClientOrderEntity orderEntity = new ClientOrderEntity();
        orderEntity.setClientId(BaseApplication.getClientId());
        orderEntity.setChannel(mChannel);
        if (mGuideAdapter.getGuideSelectSku() == 1)
            orderEntity.setTotalFee(ParameterModule.getMONTH());
        else if (mGuideAdapter.getGuideSelectSku() == 6)
            orderEntity.setTotalFee(ParameterModule.getSEMESTER());
        if ("wx".equals(mChannel)) {
            VipModule.addWXOrder(orderEntity, new CallBackListener() {

                @Override
                public void onProcess(String msg) {

                }

                @Override
                public void onFail(String msg) {
                    // UI work is posted through runOnUiThread, so the dismissLoading and toast
                    // calls run on the main thread whatever thread calls onFail.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            Toast.makeText(GuideActivity.this,
                                    getString(R.string.wepay_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onSuccess(String... msg) {
                    // On this path success only records the order id; the receiver's WXPay branch
                    // later handles the payment result.
                    OrderId=msg[0];
                }
            });
        } else {
            VipModule.addAliOrder(orderEntity, new CallBackListener() {
                @Override
                public void onProcess(String msg) {

                }

                @Override
                public void onFail(String msg) {
                    runOnUiThread(() -> {
                        dismissLoading();
                        Toast.makeText(GuideActivity.this, getString(R.string.wepay_error),
                                Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onSuccess(String... msg) {
                    // msg[0] is the order id and msg[1] is the order string passed to the Alipay
                    // SDK's payV2. The result status is rebroadcast under "errCode", so this
                    // channel ends in the same receiver as wx.
                    OrderId=msg[0];
                    PayTask alipay = new PayTask(GuideActivity.this);
                    Map<String, String> result = alipay.payV2(msg[1], false);
                    PayResult payResult =new PayResult(result);
                    Intent intent = new Intent("AliPay");
                    Log.i(TAG, "addAliOrder :"+payResult.toString());
                    intent.putExtra("errCode", payResult.getResultStatus());
                    intent.putExtra("result", payResult.getResult());
                    LocalBroadcastManager.getInstance(GuideActivity.this).sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * Reports the current OrderId as status 1 with the client id and channel. On success it caches
     * isVip and then either leaves, with a toast, for a logged-in user or shows the login dialog.
     * On failure it only logs the order id and shows a toast.
     */
    private void queryOrder() {
        ClientOrderEntity orderEntity = new ClientOrderEntity();
        orderEntity.setOrderId(OrderId);
        orderEntity.setClientId(BaseApplication.getClientId());
        orderEntity.setStatus(1);
        orderEntity.setChannel(mChannel);
        orderEntity.setTotalFee(ParameterModule.getMONTH());
        VipModule.updateOrder(orderEntity, new CallBackListener() {
            @Override
            public void onProcess(String msg) {
            }

            @Override
            public void onFail(String msg) {
                runOnUiThread(() -> {
                    dismissLoading();
                    Log.e(TAG, "支付成功却未更新订单成功，订单id："+OrderId);
                    Toast.makeText(GuideActivity.this, getText(R.string.wepay_verify_fail), Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onSuccess(String... msg) {
                runOnUiThread(() -> {
                    dismissLoading();
                    ACache.staticPut("isVip", true);
                    if (BaseApplication.isLogin()) {
                        Toast.makeText(GuideActivity.this, getText(R.string.wepay_already_vip_hint), Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    } else {
                        showLoginDialog();
                    }
                });
            }
        });
    }

    /**
     * Dispatches on the action; the filter in onCreate limits it to the three actions tested here.
     */
    private class LocalBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("WXPay")) {
                LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
                properties.put("from_source","引导页");
                properties.put("pay_type","微信");
                properties.put("order_id",OrderId);
                properties.put("currency","CNY");
                if (mGuideAdapter.getGuideSelectSku() == 1) {
                    properties.put("original_amount",ParameterModule.getMONTH()/100f);
                    properties.put("pay_amount",ParameterModule.getMONTH()/100f);
                    properties.put("sku_id","1个月");
                }else if (mGuideAdapter.getGuideSelectSku() == 6) {
                    properties.put("original_amount",ParameterModule.getSEMESTER()/100f);
                    properties.put("pay_amount",ParameterModule.getSEMESTER()/100f);
                    properties.put("sku_id","6个月");
                }
                properties.put("usd_revenue",0f);
                // A missing errCode defaults to 1 here and so counts as failure. On failure
                // loading is dismissed, a Fail payment event is tracked, and no order update is
                // made.
                if (intent.getIntExtra("errCode", 1)!= 0) {
                    runOnUiThread(() -> dismissLoading());
                    properties.put("result","Fail");
                    SensorsDataUtil.track("ArVipPayment",properties);
                    return;
                }
                properties.put("result","Success");
                SensorsDataUtil.track("ArVipPayment",properties);
                // The same map is reused, so from_source and result are removed only after
                // ArVipPayment has been tracked, leaving the rest for ArVipPaymentSucceed.
                properties.remove("from_source");
                properties.remove("result");
                SensorsDataUtil.track("ArVipPaymentSucceed",properties);
                queryOrder();
            } else if (intent.getAction().equals("AliPay")) {
                intent.getStringExtra("result");
                String resultStatus = intent.getStringExtra("errCode");
                LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
                properties.put("from_source","引导页");
                properties.put("pay_type","支付宝");
                properties.put("order_id",OrderId);
                properties.put("currency","CNY");
                if (mGuideAdapter.getGuideSelectSku() == 1) {
                    properties.put("original_amount",ParameterModule.getMONTH()/100f);
                    properties.put("pay_amount",ParameterModule.getMONTH()/100f);
                    properties.put("sku_id","1个月");
                }else if (mGuideAdapter.getGuideSelectSku() == 6) {
                    properties.put("original_amount",ParameterModule.getSEMESTER()/100f);
                    properties.put("pay_amount",ParameterModule.getSEMESTER()/100f);
                    properties.put("sku_id","6个月");
                }
                properties.put("usd_revenue",0f);
                // For "9000" all three tests are false and the success path runs; any other
                // status, such as "6001" or null, takes the fail branch with a toast.
                if (!TextUtils.equals(resultStatus, "9000") || TextUtils.equals(resultStatus, "8000") || TextUtils.equals(resultStatus, "6004")) {
                    runOnUiThread(() -> {
                        dismissLoading();
                        Toast.makeText(GuideActivity.this, getString(R.string.wepay_error),
                                Toast.LENGTH_SHORT).show();
                    });
                    properties.put("result","Fail");
                    SensorsDataUtil.track("ArVipPayment",properties);
                    return;
                }
                properties.put("result","Success");
                SensorsDataUtil.track("ArVipPayment",properties);
                properties.remove("from_source");
                properties.remove("result");
                SensorsDataUtil.track("ArVipPaymentSucceed",properties);
                queryOrder();
            }else if(intent.getAction().equals("WXEntry")) {
                // Unlike the WXPay branch, a missing errCode defaults to 0 here and so counts as
                // success; a non-zero code only dismisses loading.
                if(intent.getIntExtra("errCode", 0) != 0) {
                    runOnUiThread(() -> dismissLoading());
                    return;
                }
                //用微信登录返回的code获取openid
                String code = intent.getStringExtra("code");
                LoginModule.getWXLoginOpenid(code,loginBindCallBackListener);
            }
        }
    }

    /**
     * Starts empty and is set to "ali" or "wx" by the pay button before startPay. addOrder and
     * queryOrder both send it with the order.
     */
    private String mChannel = "";
}
