/*
 * Robolectric tests that run the app's screens against a local test server, started once for the
 * class, and judge them by what leaves the app: server request paths, the WeChat SDK's refusal log
 * lines, Alipay task logs, toasts, dialogs and analytics events. Before each test the local
 * broadcast manager is replaced, the test waits for the plan prices, and it marks where its own
 * server requests begin. answerLogin and answerPay launch the entry activities with a built WeChat
 * answer, and their broadcasts reach the screen under test. Login state, the client id and the
 * cached isVip flag are held by the application and its cache, so each test first sets the state
 * it needs.
 */
package com.bridavia.arcamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bridavia.arcamera.activity.GuideActivity;
import com.bridavia.arcamera.activity.NewMainActivity;
import com.bridavia.arcamera.activity.SubscriptionActivity;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.module.ParameterModule;
import com.bridavia.arcamera.server.AppServer;
import com.bridavia.arcamera.utils.ACache;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.bridavia.arcamera.wxapi.WXEntryActivity;
import com.bridavia.arcamera.wxapi.WXPayEntryActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.bridavia.arcamera.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * WeChat login and bind, the subscription page and the pay popups. The tests play the WeChat
 * app's part only: they start the app's entry activities with the intent WeChat sends (the
 * answer in the SDK's bundle form, with the SDK's checksum). WeChat is not installed here, so the
 * app's API (made with checkSignature true) refuses to send requests to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Log tag under which the WeChat SDK reports that it refused a request; refusedRequests counts
     * lines with this tag.
     */
    private static final String SDK_TAG = "MicroMsg.SDK.WXApiImplV10";
    /**
     * One server for the whole class, so its request list keeps growing across tests and each test
     * reads only the part after mark.
     */
    private static AppServer server;
    /**
     * Index into server.requests of this test's first request.
     */
    private int mark;

    @BeforeClass
    public static void startServer() {
        server = TestServer.start();
    }

    /**
     * Each test has its own receivers, as in a new process: screens that earlier test classes left
     * open stay registered with the old manager and get no WeChat or pay answer, nor start a login.
     */
    @Before
    public void freshBroadcasts() {
        // With the singleton field cleared, the next getInstance call builds a new manager, so
        // receivers registered with the old one get nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Before
    public void pricesFetched() throws Exception {
        SensorsDataUtil.init(RuntimeEnvironment.getApplication());
        // Waits up to 5000 ms for the plan prices; the page shows 1800 as ¥18 and 6800 as ¥68, so
        // they are held in hundredths.
        TestSupport.await(() -> ParameterModule.getMONTH() == 1800 && ParameterModule.getSEMESTER() == 6800, 5000);
        // Taken after the prices arrive, so the price fetch is not counted among this test's
        // requests.
        mark = server.requests.size();
    }

    private List<String> requests() {
        // A view over the server's list from mark to its current end, so contains checks see only
        // this test's requests.
        return server.requests.subList(mark, server.requests.size());
    }

    /** What the SDK's handleIntent checks: WeChat's token and the checksum of the SDK's own channel (a.a). */
    private static Intent fromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Bundle answer = new Bundle();
        // Writes the response's fields into the bundle under the keys that handleIntent reads
        // back.
        resp.toBundle(answer);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        String wechat = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;
        return new Intent(RuntimeEnvironment.getApplication(), entry).putExtras(answer)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", wechat)
                .putExtra("_mmessage_checksum", a.a(content, Build.SDK_INT, wechat));
    }

    private static Activity answerLogin(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // setup runs onCreate, where handleIntent dispatches the answer to onResp, and the
        // activity finishes before get returns.
        return Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, resp)).setup().get();
    }

    private static Activity answerPay(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, resp)).setup().get();
    }

    /** Requests the app's WeChat API was given and refused, WeChat's signature not being on this device. */
    private static int refusedRequests() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SDK_TAG)) {
            // Counts only the exact refusal message, so other SDK log lines under the same tag do
            // not change the total.
            n += item.msg.equals("sendReq failed for wechat app signature check failed") ? 1 : 0;
        }
        return n;
    }

    private static View popup(int id) {
        // Reads the most recently shown popup window, so it has to be called after the click that
        // opens the popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static JSONObject lastEvent(String name) throws Exception {
        List<JSONObject> events = SensorsDataAPI.sharedInstance().getEvents();
        // Scans from newest to oldest, so the most recent event with that name wins; null when
        // none has been recorded.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getString("event").equals(name)) {
                return events.get(i).getJSONObject("properties");
            }
        }
        return null;
    }

    @Test
    public void weChatAnswersBecomeLocalBroadcasts() {
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("WXEntry");
        filter.addAction("WXPay");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Registered before the activities start, because each entry activity broadcasts as soon
        // as it is created.
        broadcasts.registerReceiver(receiver, filter);

        Activity entry = answerLogin(0, "code-1");
        Activity pay = answerPay(-2);
        // Started with no WeChat extras, so handleIntent returns false and the activity finishes
        // without broadcasting.
        Activity stranger = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // Local broadcasts are delivered through the main looper, so nothing reaches the receiver
        // until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        broadcasts.unregisterReceiver(receiver);

        // Exactly two, login then pay, because the activity without extras sends nothing.
        assertEquals(2, got.size());
        assertEquals("WXEntry", got.get(0).getAction());
        assertEquals(0, got.get(0).getIntExtra("errCode", -1));
        assertEquals("code-1", got.get(0).getStringExtra("code"));
        assertEquals("WXPay", got.get(1).getAction());
        // The default of 0 would hide a missing extra only if the code were 0; -2 can only come
        // from the broadcast.
        assertEquals(-2, got.get(1).getIntExtra("errCode", 0));
        assertTrue(entry.isFinishing() && pay.isFinishing() && stranger.isFinishing());
    }

    @Test
    public void loginFromSettingsPopupWithTwoCodes() throws Exception {
        // Marks the device as VIP in the cache before login, which leads to the already-VIP toast
        // once login succeeds.
        ACache.staticPut("isVip", true);
        ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class).setup();
        NewMainActivity main = controller.get();
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            idle(2);
            main.findViewById(R.id.main_title_set).performClick();
            popup(R.id.set_login_logout).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // The log count starts at zero in each test and each login click adds one refusal, so
            // pass i expects i + 1.
            assertEquals(i + 1, refusedRequests());

            answerLogin(0, "code-" + i);
            TestSupport.await(() -> !loading.isShowing(), 5000);
            assertTrue(BaseApplication.isLogin());
            assertFalse(BaseApplication.isVip());
            assertEquals(main.getString(R.string.wepay_already_vip_hint), ShadowToast.getTextOfLatestToast());
            ids[i] = BaseApplication.getClientId();
            // The first pass logs out through the same popup, so the second pass logs in again
            // with a different code and can get a different client id.
            if (i == 0) {
                idle(2);
                main.findViewById(R.id.main_title_set).performClick();
                popup(R.id.set_login_logout).performClick();
                assertFalse(BaseApplication.isLogin());
            }
        }
        assertTrue(requests().contains("/login/wx"));
        assertTrue(ids[0].startsWith("o"));
        assertNotEquals(ids[0], ids[1]);
        controller.pause().stop();
    }

    @Test
    public void loginRefusedByWeChatOrServerDismissesLoading() throws Exception {
        ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class).setup();
        NewMainActivity main = controller.get();
        main.findViewById(R.id.main_title_set).performClick();
        popup(R.id.set_login_logout).performClick();
        Dialog denied = ShadowDialog.getLatestDialog();
        // A denied login carries no code, so the loading dialog must close without any /login/wx
        // request.
        answerLogin(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(denied.isShowing());
        assertFalse(requests().contains("/login/wx"));

        idle(2);
        main.findViewById(R.id.main_title_set).performClick();
        popup(R.id.set_login_logout).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        // An empty code does reach the server, which refuses it, producing the login-failure toast
        // and leaving the user logged out.
        answerLogin(0, "");
        TestSupport.await(() -> !refused.isShowing(), 5000);
        assertTrue(requests().contains("/login/wx"));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.welogin_fail)));
        assertFalse(BaseApplication.isLogin());
        controller.pause().stop();
    }

    @Test
    public void vipNotLoggedInLogsInAndBindsBeforeLeaving() throws Exception {
        ACache.staticPut("isVip", true);
        ActivityController<SubscriptionActivity> controller = Robolectric.buildActivity(SubscriptionActivity.class).setup();
        SubscriptionActivity page = controller.get();
        String localId = BaseApplication.getClientId();
        // The empty code runs first, so a failed bind and its logout are seen before the
        // successful bind with "code-bind".
        for (String code : new String[]{"", "code-bind"}) {
            idle(2);
            page.findViewById(R.id.subscription_btn).performClick();
            popup(R.id.pay_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The login dialog is found by the fragment tag under which the page shows it.
            DialogFragment login = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("PrivacyDialog");
            int refused = refusedRequests();
            login.getDialog().findViewById(R.id.dialog_login_confirm).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Confirming login makes one WeChat request, which the SDK refuses because WeChat is
            // absent.
            assertEquals(refused + 1, refusedRequests());
            assertNull(page.getSupportFragmentManager().findFragmentByTag("PrivacyDialog"));

            // Cleared so showedToast below can match only a toast caused by this answer.
            ShadowToast.reset();
            answerLogin(0, code);
            // the server refuses the empty code: the bind-failure toast and a logout
            String toast = page.getString(code.isEmpty() ? R.string.bindfail : R.string.wepay_already_vip_hint);
            TestSupport.await(() -> ShadowToast.showedToast(toast), 5000);
            assertEquals(!code.isEmpty(), BaseApplication.isLogin());
        }
        // After binding, the client id is no longer the one the page started with.
        assertNotEquals(localId, BaseApplication.getClientId());
        assertTrue(requests().contains("/vip/bind"));

        idle(2);
        page.findViewById(R.id.subscription_btn).performClick();
        popup(R.id.pay_btn).performClick();
        // Once bound as a VIP, pressing pay shows the already-VIP toast and closes the page
        // without placing an order.
        assertEquals(page.getString(R.string.wepay_already_vip_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        assertFalse(requests().contains("/order/add"));
        controller.pause().stop().destroy();
    }

    private static String clip(ViewPager2 pager) {
        // ViewPager2's first child is its RecyclerView, whose view holder at the current position
        // holds the page's VideoView.
        View page = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
        String uri = shadowOf((VideoView) page.findViewById(R.id.provideo_video_view)).getVideoURIString();
        // Maps the video URI's raw resource suffix to "ai" or "koutu"; any other URI is returned
        // whole so a failed assertion shows it.
        return uri.endsWith("/" + R.raw.dialog_cartoon) ? "ai" : uri.endsWith("/" + R.raw.dialog_koutu) ? "koutu" : uri;
    }

    @Test
    public void subscriptionPagerOpensOnTheChannelsClipAndFollowsTheRadioGroup() {
        Intent other = new Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity.class);
        // Runs twice: once with channel 1, which should open on the "ai" clip, and once without
        // extras, which should open on "koutu".
        for (Intent intent : new Intent[]{new Intent(other).putExtra("channel", 1), other}) {
            ActivityController<SubscriptionActivity> controller = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup();
            idle(1);
            ViewPager2 pager = controller.get().findViewById(R.id.subscription_viewpager);
            RadioGroup group = controller.get().findViewById(R.id.provideo_type);
            boolean onAi = intent.hasExtra("channel");
            assertEquals(onAi ? "ai" : "koutu", clip(pager));
            assertEquals(onAi ? R.id.function_type_ai : R.id.function_type_koutu, group.getCheckedRadioButtonId());

            // Clicks the radio button that is not checked, and the pager must move to that clip.
            controller.get().findViewById(onAi ? R.id.function_type_koutu : R.id.function_type_ai).performClick();
            idle(1);
            assertEquals(onAi ? "koutu" : "ai", clip(pager));
            // Paging forward by hand must show the starting clip again, and the radio group must
            // follow the pager back.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            idle(1);
            assertEquals(onAi ? "ai" : "koutu", clip(pager));
            assertEquals(onAi ? R.id.function_type_ai : R.id.function_type_koutu, group.getCheckedRadioButtonId());
            controller.pause().stop().destroy();
        }
    }

    private static String payTotal() {
        return ((TextView) popup(R.id.pay_total_tv)).getText().toString();
    }

    private static boolean alipayAsked(String amount) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PayTask")) {
            // The trailing "&" ends the match at the amount, so "18.00" cannot match a longer
            // amount that merely starts with it.
            if (item.msg.contains("total_amount=" + amount + "&")) {
                return true;
            }
        }
        return false;
    }

    private static void payAndAwaitError(Activity activity) throws Exception {
        ShadowToast.reset();
        popup(R.id.pay_btn).performClick();
        // The loading dialog must appear at once and close within 5000 ms with the pay-error
        // toast, since neither channel completes here.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        TestSupport.await(() -> !loading.isShowing(), 5000);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.wepay_error)));
    }

    private static void assertFailRecord(String payType, String sku) throws Exception {
        // Checks the newest ArVipPayment event, so each call must follow the payment attempt it is
        // meant to check.
        JSONObject payment = lastEvent("ArVipPayment");
        assertEquals("Fail", payment.getString("result"));
        assertEquals(payType, payment.getString("pay_type"));
        assertEquals(sku, payment.getString("sku_id"));
    }

    @Test
    public void subscriptionPlansAndBothPayChannelsEndUnpaid() throws Exception {
        ActivityController<SubscriptionActivity> controller = Robolectric.buildActivity(SubscriptionActivity.class).setup();
        SubscriptionActivity page = controller.get();
        assertEquals("¥18 in total", text(page, R.id.subscription_item_1_total_price));
        assertEquals("18", text(page, R.id.subscription_item_1_integer_price));
        assertEquals("¥68 in total", text(page, R.id.subscription_item_2_total_price));
        // The six-month plan costs 6800, that is ¥68, and 68 / 6 = 11.33, so its per-month integer
        // part shows as "11".
        assertEquals("11", text(page, R.id.subscription_item_2_integer_price));

        page.findViewById(R.id.subscription_btn).performClick();
        // With no plan clicked, the pay popup uses the six-month plan.
        assertEquals("Pay ¥68 for 6 months", payTotal());
        popup(R.id.alipay_btn).performClick();
        payAndAwaitError(page);
        assertTrue(alipayAsked("68.00"));
        assertFailRecord("支付宝", "6个月");

        idle(2);
        page.findViewById(R.id.subscription_item_1_cl).performClick();
        page.findViewById(R.id.subscription_btn).performClick();
        assertEquals("Pay ¥18 for 1 month", payTotal());
        popup(R.id.wxpay_btn).performClick();
        // Taken before paying, so the check below sees exactly one new refusal from the WeChat pay
        // request.
        int refused = refusedRequests();
        payAndAwaitError(page);
        assertEquals(refused + 1, refusedRequests());
        // The user-cancel answer arrives through WXPayEntryActivity, and the page records it as a
        // failed payment.
        answerPay(BaseResp.ErrCode.ERR_USER_CANCEL);
        shadowOf(Looper.getMainLooper()).idle();
        assertFailRecord("微信", "1个月");

        // One order per channel, and no update because no payment ever succeeds.
        assertEquals(2, requests().stream().filter("/order/add"::equals).count());
        assertFalse(requests().contains("/order/update"));
        controller.pause().stop().destroy();
    }

    @Test
    public void guidePage4PaysForThePlanChosenThere() throws Exception {
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
        GuideActivity guide = controller.get();
        idle(1);
        ViewPager2 pager = guide.findViewById(R.id.guide_viewpager);
        // The fourth guide page sits at adapter position 3; its own plan choice, one month, must
        // set the popup total.
        View page4 = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(3).itemView;
        page4.findViewById(R.id.guide4_select_1m).performClick();
        page4.findViewById(R.id.guide_stub_btn).performClick();
        assertEquals("Pay ¥18 for 1 month", payTotal());
        popup(R.id.alipay_btn).performClick();
        payAndAwaitError(guide);
        assertTrue(alipayAsked("18.00"));
        assertFailRecord("支付宝", "1个月");
        assertTrue(requests().contains("/order/add"));
        assertFalse(requests().contains("/order/update"));
        controller.pause().stop().destroy();
    }
}
