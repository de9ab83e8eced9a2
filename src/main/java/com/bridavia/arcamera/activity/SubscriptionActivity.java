/*
 * Runs a VIP subscription page: a video pager with a two-button switch above it, two plan cards
 * (one month or six months), and a bottom popup where the user picks WeChat or Alipay and pays.
 * Tapping pay records the plan and channel, then creates a server order through VipModule. WeChat
 * results come back later as a local "WXPay" broadcast, while the Alipay path runs the Alipay SDK
 * itself and posts an "AliPay" broadcast. The inner receiver turns either result into analytics
 * events and, on success, calls queryOrder to mark the order paid and cache the VIP flag. OrderId,
 * mChannel and subscriptionItem carry state across these asynchronous steps, so they are read
 * again when the result arrives.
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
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
import com.bridavia.arcamera.module.CallBackListener;
import com.bridavia.arcamera.module.LoginModule;
import com.bridavia.arcamera.module.ParameterModule;
import com.bridavia.arcamera.module.VipModule;
import com.bridavia.arcamera.ui.PageTransformer;
import com.bridavia.arcamera.ui.adapter.ProVideoDanmuAdapter;
import com.bridavia.arcamera.ui.adapter.ProVideoPagerHelper;
import com.bridavia.arcamera.utils.ACache;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SubscriptionActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SubscriptionActivity.class.getSimpleName();

    private ConstraintLayout mMainConstraintLayout;
    private ProVideoDanmuAdapter mProVideoDanmuAdapter;
    private TextView mItem1IntPrice, mItem2IntPrice;
    private TextView mItem1TotalPrice, mItem2TotalPrice;
    /**
     * Every plan check in this class compares against 1 only, so any other value means the
     * six-month price from getSEMESTER(); the two plan cards in onClick set it.
     */
    private int subscriptionItem = 3; // 一个月：1  六个月：3  默认半年
    private PopupWindow mPopupWindow;
    private ViewPager2 proVideoPager;
    private RadioGroup mProVideoGroup;
    private ConstraintLayout mItem1Layout, mItem2Layout;
    /**
     * Set from msg[0] in the order-creation success callbacks; the result receiver reads it for
     * tracking and queryOrder sends it back to update that order.
     */
    private String OrderId = ""; // 记录未验证的订单
    /**
     * Intent extra read in onCreate: 1 starts the pager on odd position 1073741823 and later
     * checks the ai button, any other value starts on even position 1073741824 and checks the
     * koutu button.
     */
    private int channel = 0;  // 用于点亮不同的subscription

    private LocalBroadcast localBroadcast;

    /**
     * Set to "wx" or "ali" by the pay button before startPay; addOrder creates a WeChat order only
     * for "wx" and an Alipay order otherwise, and queryOrder passes it back to the server.
     */
    private String mChannel = ""; // 用于记录当前支付渠道

    private String from_source;

    /**
     * The adapter asks for the next video here; the pager always advances one page with a 500
     * duration argument, and the index argument is not used.
     */
    private ProVideoDanmuAdapter.VideoViewAdapterInterface videoViewAdapterInterface = new ProVideoDanmuAdapter.VideoViewAdapterInterface() {
        @Override
        public void onNext(int index) {
            ProVideoPagerHelper.setCurrentItem(proVideoPager,proVideoPager.getCurrentItem()+1,500);
        }
    };

    private RadioGroup.OnCheckedChangeListener proVideoCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // onPageSelected treats even pages as ai and odd pages as koutu, and curPos is the
            // opposite parity: for current 1073741823, (1073741823 + 1) % 2 = 0. Choosing ai on an
            // odd page steps back one page and choosing koutu on an even page steps forward one,
            // so the pager moves only when the shown page does not match the button.
            int curPos = (proVideoPager.getCurrentItem() + 1) % 2;
            if (checkedId == R.id.function_type_ai){
                if (curPos == 0) {
                    ProVideoPagerHelper.setCurrentItem(proVideoPager,proVideoPager.getCurrentItem() - 1,500);
                }
            } else if (checkedId == R.id.function_type_koutu) {
                if (curPos == 1) {
                    ProVideoPagerHelper.setCurrentItem(proVideoPager,proVideoPager.getCurrentItem() + 1,500);
                }
            }

            SensorsDataAutoTrackHelper.trackRadioGroup(group, checkedId);
        }
    };

    private ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            mProVideoDanmuAdapter.startPlayer(position);
            // The listener is detached while the button is synced to the page, because check()
            // would otherwise fire proVideoCheckedListener and move the pager again; it is
            // reattached right after.
            mProVideoGroup.setOnCheckedChangeListener(null);
            if (position%2 == 1) {
                mProVideoGroup.check(R.id.function_type_koutu);
            } else {
                mProVideoGroup.check(R.id.function_type_ai);
            }
            mProVideoGroup.setOnCheckedChangeListener(proVideoCheckedListener);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
            // Playback pauses as soon as a drag starts; onPageSelected starts the player again for
            // whichever page the drag lands on.
            if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                mProVideoDanmuAdapter.pausePlayer();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(R.color.transparent);
        // Content is laid out under the status bar, which is made transparent above, and the
        // screen is kept on while the videos play.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_newsubscription);

        // from_source may be null when the caller sends no extra; it is passed unchanged into
        // every tracking map.
        from_source = getIntent().getStringExtra("from_source");
        channel = getIntent().getIntExtra("channel", 0);
        SensorsDataUtil.addtrackData("from_source", from_source);
        SensorsDataUtil.addtrackData("page_type", "正常订阅页");
        SensorsDataUtil.track("ArVipCashierSubscription");    // 神策自定义埋点

        // initView must run first: the receiver path and the layout listener below use the views
        // and adapter it creates.
        initView();

        // The receiver handles the three payment and login actions; it is registered here and
        // unregistered in onDestroy, so results that arrive while the activity is stopped are
        // still handled.
        localBroadcast = new LocalBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("AliPay");
        filter.addAction("WXPay");
        filter.addAction("WXEntry");
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcast, filter);
        // One-shot listener: it removes itself on the first layout pass and then starts playback
        // at the pager's starting page.
        mMainConstraintLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                mMainConstraintLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mProVideoDanmuAdapter.startPlayer(proVideoPager.getCurrentItem());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The page callback is only attached between onStart and onStop, so page changes while
        // stopped do not start or pause the player.
        proVideoPager.registerOnPageChangeCallback(onPageChangeCallback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        proVideoPager.unregisterOnPageChangeCallback(onPageChangeCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mProVideoDanmuAdapter.resumePlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing also clears mPopupWindow, so the next showPayPopupWindow builds a fresh popup
        // with WeChat selected again.
        dismissSetPopupWindow();
        mProVideoDanmuAdapter.pausePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and unregisters the receiver registered in onCreate.
        mProVideoDanmuAdapter.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcast);
    }

    private void initView() {
        mMainConstraintLayout = findViewById(R.id.newsubscription_main);

        findViewById(R.id.subscription_cancel).setOnClickListener(this);
        proVideoPager = findViewById(R.id.subscription_viewpager);
        mProVideoDanmuAdapter = new ProVideoDanmuAdapter();
        mProVideoDanmuAdapter.setVideoViewAdapterInterface(videoViewAdapterInterface);
        proVideoPager.setAdapter(mProVideoDanmuAdapter);
        // Starting position depends on channel; the parity of the position decides which radio
        // button onPageSelected checks (odd is koutu, even is ai).
        if (channel == 1)
            proVideoPager.setCurrentItem(1073741823, false);
        else
            proVideoPager.setCurrentItem(1073741824, false);
        proVideoPager.setPageTransformer(new PageTransformer(ScreenWidth));
        // Keeps up to three pages attached on each side of the current one.
        proVideoPager.setOffscreenPageLimit(3);
        findViewById(R.id.subscription_btn).setOnClickListener(this);
        mItem1Layout = findViewById(R.id.subscription_item_1_cl);
        mItem1Layout.setOnClickListener(this);
        mItem2Layout = findViewById(R.id.subscription_item_2_cl);
        mItem2Layout.setOnClickListener(this);
        mItem1TotalPrice = findViewById(R.id.subscription_item_1_total_price);
        mItem2TotalPrice = findViewById(R.id.subscription_item_2_total_price);
        // ParameterModule prices are divided by 100 for display, while orders send the raw value;
        // for example a raw six-month value of 16800 shows as a total of 168.
        mItem1TotalPrice.setText(getString(R.string.total_price, ParameterModule.getMONTH() / 100));
        mItem2TotalPrice.setText(getString(R.string.total_price, ParameterModule.getSEMESTER() / 100));
        DecimalFormat format = new DecimalFormat("0");

        mItem1IntPrice = findViewById(R.id.subscription_item_1_integer_price);
        mItem1IntPrice.setText(format.format(ParameterModule.getMONTH() / 100));
        mItem2IntPrice = findViewById(R.id.subscription_item_2_integer_price);
        // Per-month figure for the six-month plan: a raw value of 16800 gives 16800 / 6 / 100 =
        // 28.
        mItem2IntPrice.setText(format.format(ParameterModule.getSEMESTER() / 6 / 100));

        mProVideoGroup = findViewById(R.id.provideo_type);
        mProVideoGroup.setOnCheckedChangeListener(proVideoCheckedListener);
        // Second one-shot layout listener that checks the button for the channel; the check fires
        // proVideoCheckedListener, so with channel 1 the pager starts on odd 1073741823, checking
        // ai gives curPos 0 and the pager steps back to 1073741822.
        mMainConstraintLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mMainConstraintLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (channel == 1) {
                    mProVideoGroup.check(R.id.function_type_ai);
                } else {
                    mProVideoGroup.check(R.id.function_type_koutu);
                }
            }
        });

    }

    private void showPayPopupWindow() {
        // The popup is built on first use and reused afterwards; the reuse branch only refreshes
        // the total line, because the plan may have changed since it was built.
        if (mPopupWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.layout_popup_pay, null);

            ImageView payTitleCancel = contentView.findViewById(R.id.pay_title_cancel);
            payTitleCancel.setAlpha(0.5f);
            payTitleCancel.setOnClickListener(this);
            contentView.findViewById(R.id.pay_cancel).setOnClickListener(this);

            final ConstraintLayout wxCL = contentView.findViewById(R.id.wxpay_btn);
            final ConstraintLayout aliCL = contentView.findViewById(R.id.alipay_btn);
            wxCL.setBackgroundResource(R.drawable.paypopup_btn_wxali_select_bg);
            aliCL.setBackgroundResource(R.drawable.paypopup_btn_wxali_noselect_bg);
            // The WeChat button's tag is the only record of the chosen method: true for WeChat,
            // false for Alipay; it starts true and the pay button reads it.
            wxCL.setTag(true);
            wxCL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wxCL.setBackgroundResource(R.drawable.paypopup_btn_wxali_select_bg);
                    aliCL.setBackgroundResource(R.drawable.paypopup_btn_wxali_noselect_bg);
                    wxCL.setTag(true);

                    SensorsDataAutoTrackHelper.trackViewOnClick(view);     // 注入自定义埋点
                }
            });
            aliCL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    aliCL.setBackgroundResource(R.drawable.paypopup_btn_wxali_select_bg);
                    wxCL.setBackgroundResource(R.drawable.paypopup_btn_wxali_noselect_bg);
                    wxCL.setTag(false);

                    SensorsDataAutoTrackHelper.trackViewOnClick(view);     // 注入自定义埋点
                }
            });

            // The pay handler fills the ArVipOrder event with the current plan and method, then
            // sets mChannel before startPay, because addOrder reads mChannel to choose the order
            // type.
            contentView.findViewById(R.id.pay_btn).setOnClickListener(new OnMultiClickListener() {
                @Override
                protected void onMultiClick(View v) {
                    HashMap<String,Object> paramsMap = new LinkedHashMap<>();
                    paramsMap.put("from_source",from_source);
                    paramsMap.put("currency","CNY");
                    if(subscriptionItem == 1) {
                        paramsMap.put("original_amount",(float)ParameterModule.getMONTH()/100);
                        paramsMap.put("pay_amount",(float)ParameterModule.getMONTH()/100);
                        paramsMap.put("sku_id","1个月");
                    } else {
                        paramsMap.put("original_amount",(float)ParameterModule.getSEMESTER()/100);
                        paramsMap.put("pay_amount",(float)ParameterModule.getSEMESTER()/100);
                        paramsMap.put("sku_id","6个月");
                    }
                    if ((boolean) wxCL.getTag()) {
                        paramsMap.put("pay_type","微信");
                        mChannel = "wx";
                    }else{
                        paramsMap.put("pay_type","支付宝");
                        mChannel = "ali";
                    }
                    SensorsDataUtil.track("ArVipOrder",paramsMap);
                    startPay();
                }
            });
            final TextView totalTv = contentView.findViewById(R.id.pay_total_tv);
            if (BaseApplication.isCh()) {
                TextView textView = contentView.findViewById(R.id.paying_need_login_hint);
                textView.setText(Html.fromHtml("<font color='#FF0000'>VIP会员</font>会在您登录后自动<font color='#FF0000'>绑定</font>到账户上"));
            } else {
                TextView textView = contentView.findViewById(R.id.paying_need_login_hint);
                textView.setText(Html.fromHtml("<font color='#FF0000'>VIP</font> will be automatically <font color='#FF0000'>bound</font> to account after you login"));
            }
            // The total line reflects the plan at build time; the else branch below keeps it
            // current for a reused popup.
            if (subscriptionItem == 1) {
                totalTv.setText(getString(R.string.total1_price, ParameterModule.getMONTH() / 100));
            }else{
                totalTv.setText(getString(R.string.total6_price, ParameterModule.getSEMESTER() / 100));
            }
            // The popup takes focus; the transparent background and outside-touchable setting let
            // a touch outside close it, and the dismiss listener restores full background alpha.
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    backgroundAlpha(1.f);
                }
            });
            mPopupWindow.setAnimationStyle(R.style.set_popup_anim_style);
        } else {
            TextView totalTv = mPopupWindow.getContentView().findViewById(R.id.pay_total_tv);
            if (subscriptionItem == 1)
                totalTv.setText(getString(R.string.total1_price, ParameterModule.getMONTH() / 100));
            else
                totalTv.setText(getString(R.string.total6_price, ParameterModule.getSEMESTER() / 100));
        }
        // The SKU view event is tracked each time the popup is shown, whether it was just built or
        // reused.
        SensorsDataUtil.addtrackData("currency","CNY");
        if(subscriptionItem == 1) {
            SensorsDataUtil.addtrackData("pay_amount",(float)ParameterModule.getMONTH()/100);
            SensorsDataUtil.addtrackData("sku_id","1个月");
        } else {
            SensorsDataUtil.addtrackData("pay_amount",(float)ParameterModule.getSEMESTER()/100);
            SensorsDataUtil.addtrackData("sku_id","6个月");
        }
        SensorsDataUtil.track("ArVipSKU");
        // The popup is anchored to the bottom of the root layout and the page behind it is dimmed
        // to half alpha until it is dismissed.
        mPopupWindow.showAtLocation(mMainConstraintLayout, Gravity.BOTTOM, 0, 0);
        backgroundAlpha(.5f);
    }

    /**
     * Both dismisses and drops the popup, so a later show rebuilds it instead of reusing it.
     */
    private void dismissSetPopupWindow() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Also handles the popup's two close buttons, which register this activity as their
        // listener. The plan cards only set subscriptionItem and swap highlight backgrounds; an
        // open popup's total is refreshed on its next show.
        switch (v.getId()) {
            case R.id.subscription_cancel:
                onBackPressed();
                break;
            case R.id.subscription_btn:
                showPayPopupWindow();
                break;
            case R.id.subscription_item_1_cl: {
                subscriptionItem = 1;
                mItem1Layout.setBackgroundResource(R.drawable.subscription_sku_click_bg);
                mItem2Layout.setBackgroundResource(R.drawable.subscription_sku_noclick_bg);
                break;
            }
            case R.id.subscription_item_2_cl: {
                subscriptionItem = 3;
                mItem1Layout.setBackgroundResource(R.drawable.subscription_sku_noclick_bg);
                mItem2Layout.setBackgroundResource(R.drawable.subscription_sku_click_bg);
                break;
            }
            case R.id.pay_title_cancel:
            case R.id.pay_cancel: {
                dismissSetPopupWindow();
                break;
            }
        }

        // Tracking runs for every click, including ids that match no case.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);     // 注入自定义埋点
    }

    private void startPay(){
        // Users who already have VIP are not charged: without login they get the login dialog,
        // with login they get a toast and the page closes. Only non-VIP users reach addOrder.
        if (BaseApplication.isVip()){
            if (!BaseApplication.isLogin()){
                showLoginDialog();
            }else{
                Toast.makeText(this, getText(R.string.wepay_already_vip_hint), Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        } else {
            addOrder();
        }
    }

    /**
     * 新增订单
     */
    private void addOrder() {
        // The loading indicator stays up until a result path dismisses it: the failure callbacks
        // here, the receiver's failure branches, or either queryOrder callback.
        showLoading(getString(R.string.wepaying));
        ClientOrderEntity clientOrderEntity = new ClientOrderEntity();
        clientOrderEntity.setClientId(BaseApplication.getClientId());
        clientOrderEntity.setChannel(mChannel);
        if (subscriptionItem == 1) {
            clientOrderEntity.setTotalFee(ParameterModule.getMONTH());
        } else {
            clientOrderEntity.setTotalFee(ParameterModule.getSEMESTER());
        }
        // For WeChat, success only stores the order id; the payment outcome arrives later as a
        // "WXPay" broadcast carrying errCode, which nothing in this class sends.
        if ("wx".equals(mChannel)) {
            VipModule.addWXOrder(clientOrderEntity, new CallBackListener() {
                @Override
                public void onFail(String msg) {
                    // Failure callbacks post to the UI thread before dismissing the loading view
                    // and showing the toast.
                    SubscriptionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            Toast.makeText(SubscriptionActivity.this, getString(R.string.wepay_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onProcess(String msg) {

                }

                @Override
                public void onSuccess(String... msg) {
                    OrderId = msg[0];
                }
            });
        } else {
            VipModule.addAliOrder(clientOrderEntity, new CallBackListener() {
                @Override
                public void onFail(String msg) {
                    SubscriptionActivity.this.runOnUiThread(() -> {
                        dismissLoading();
                        Toast.makeText(SubscriptionActivity.this, getString(R.string.wepay_error), Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onProcess(String msg) {

                }

                @Override
                public void onSuccess(String... msg) {
                    // msg[0] is the order id and msg[1] the order string handed to the Alipay SDK;
                    // payV2 blocks until the Alipay flow ends. Its status and result are
                    // rebroadcast as "AliPay", so both channels finish in the same receiver.
                    OrderId = msg[0];
                    Map<String, String> result = new PayTask(SubscriptionActivity.this).payV2(msg[1], false);
                    PayResult payResult = new PayResult(result);
                    Intent intent = new Intent("AliPay");
                    Log.i(TAG, "addAliOrder :" + payResult.toString());
                    intent.putExtra("errCode", payResult.getResultStatus());
                    intent.putExtra("result", payResult.getResult());
                    LocalBroadcastManager.getInstance(SubscriptionActivity.this).sendBroadcast(intent);
                }
            });
        }
    }

    private class LocalBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("WXPay")) {
                HashMap<String,Object> paramsMap = new LinkedHashMap<>();
                paramsMap.put("from_source",from_source);
                paramsMap.put("pay_type","微信");
                paramsMap.put("order_id",OrderId);
                paramsMap.put("currency","CNY");
                if(subscriptionItem == 1) {
                    paramsMap.put("original_amount",(float)ParameterModule.getMONTH()/100);
                    paramsMap.put("pay_amount",(float)ParameterModule.getMONTH()/100);
                    paramsMap.put("sku_id","1个月");
                } else {
                    paramsMap.put("original_amount",(float)ParameterModule.getSEMESTER()/100);
                    paramsMap.put("pay_amount",(float)ParameterModule.getSEMESTER()/100);
                    paramsMap.put("sku_id","6个月");
                }
                // usd_revenue is always sent as 0 for these CNY payments.
                float usd_revenue = 0f;
                paramsMap.put("usd_revenue",usd_revenue);
                // A missing errCode defaults to 1 and counts as failure; only 0 is success. The
                // failure branch dismisses loading and tracks Fail without a toast.
                if ((int)intent.getIntExtra("errCode", 1) == 0) {
                    paramsMap.put("result","Success");
                }else{
                    SubscriptionActivity.this.runOnUiThread(() -> dismissLoading());
                    paramsMap.put("result","Fail");
                    SensorsDataUtil.track("ArVipPayment",paramsMap);
                    return;
                }
                SensorsDataUtil.track("ArVipPayment",paramsMap);

                // The same map is reused: after ArVipPayment, from_source and result are removed
                // so ArVipPaymentSucceed carries only the order fields.
                paramsMap.remove("from_source");
                paramsMap.remove("result");
                SensorsDataUtil.track("ArVipPaymentSucceed",paramsMap);
                // The server is told the order is paid; loading stays up until queryOrder's
                // callback.
                queryOrder();
            } else if (intent.getAction().equals("AliPay")) {
                String resultInfo = intent.getStringExtra("result");// 同步返回需要验证的信息
                String resultStatus = intent.getStringExtra("errCode");
                HashMap<String,Object> paramsMap = new LinkedHashMap<>();
                paramsMap.put("from_source",from_source);
                paramsMap.put("pay_type","支付宝");
                paramsMap.put("order_id",OrderId);
                paramsMap.put("currency","CNY");
                float usd_revenue = 0f;
                if(subscriptionItem == 1) {
                    paramsMap.put("original_amount",(float)ParameterModule.getMONTH()/100);
                    paramsMap.put("pay_amount",(float)ParameterModule.getMONTH()/100);
                    paramsMap.put("sku_id","1个月");
                } else {
                    paramsMap.put("original_amount",(float)ParameterModule.getSEMESTER()/100);
                    paramsMap.put("pay_amount",(float)ParameterModule.getSEMESTER()/100);
                    paramsMap.put("sku_id","6个月");
                }
                paramsMap.put("usd_revenue",usd_revenue);
                // Only a status of exactly "9000" reaches the success path; every other status,
                // including a missing one, dismisses loading, shows the error toast and tracks
                // Fail.
                if (!TextUtils.equals(resultStatus, "9000") || TextUtils.equals(resultStatus, "8000") || TextUtils.equals(resultStatus, "6004")) {
                    SubscriptionActivity.this.runOnUiThread(() -> {
                        dismissLoading();
                        Toast.makeText(SubscriptionActivity.this, getString(R.string.wepay_error), Toast.LENGTH_SHORT).show();
                    });
                    paramsMap.put("result","Fail");
                    SensorsDataUtil.track("ArVipPayment",paramsMap);
                    return;
                }
                paramsMap.put("result","Success");
                SensorsDataUtil.track("ArVipPayment",paramsMap);

                paramsMap.remove("from_source");
                paramsMap.remove("result");
                SensorsDataUtil.track("ArVipPaymentSucceed",paramsMap);
                queryOrder();
            } else if (intent.getAction().equals("WXEntry")) {
                // A missing errCode here defaults to 0 and counts as success; any non-zero code
                // just dismisses loading.
                if (intent.getIntExtra("errCode", 0) != 0) {
                    SubscriptionActivity.this.runOnUiThread(() -> dismissLoading());
                    return;
                }
                String code = intent.getStringExtra("code");
                // The code from the WeChat callback goes to LoginModule together with
                // loginBindCallBackListener.
                LoginModule.getWXLoginOpenid(code, loginBindCallBackListener);
            }

        }
    }

    /**
     * 查询订单是否支付
     */
    private void queryOrder() {
        // The update sends status 1 with the stored order id, channel and raw plan price; success
        // caches isVip as true, shows the VIP toast and closes the page, while failure logs the
        // order id and shows the verify-failed toast. Both callbacks post to the UI thread and
        // dismiss loading.
        ClientOrderEntity baseParam = new ClientOrderEntity();
        baseParam.setOrderId(OrderId);
        baseParam.setClientId(BaseApplication.getClientId());
        baseParam.setStatus(1);
        baseParam.setChannel(mChannel);
        if (subscriptionItem == 1) {
            baseParam.setTotalFee(ParameterModule.getMONTH());
        } else {
            baseParam.setTotalFee(ParameterModule.getSEMESTER());
        }
        VipModule.updateOrder(baseParam, new CallBackListener() {
            @Override
            public void onFail(String msg) {
                SubscriptionActivity.this.runOnUiThread(() -> {
                    dismissLoading();
                    Log.e(TAG, "支付成功却未更新订单成功，订单id：" + OrderId);
                    Toast.makeText(SubscriptionActivity.this, getText(R.string.wepay_verify_fail), Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onProcess(String msg) {

            }

            @Override
            public void onSuccess(String... msg) {
                SubscriptionActivity.this.runOnUiThread(() -> {
                    dismissLoading();
                    ACache.staticPut("isVip", true);
                    Toast.makeText(SubscriptionActivity.this, getText(R.string.wepay_already_vip_hint), Toast.LENGTH_SHORT).show();
                    onBackPressed();
                });
            }
        });
    }

}
