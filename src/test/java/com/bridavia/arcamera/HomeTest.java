/*
 * Tests the home screen of a user who has accepted the privacy terms: its tiles, banner, pro and
 * discount entries, settings popup and policy page, plus what a restart of the application does to
 * consent, login and the audit flag. The tests share static state in ACache and BaseApplication,
 * and that state is not reset between tests. The audit test restores its flag itself for this
 * reason. nextStart reruns the application's onCreate over that state, and asked counts the
 * request paths the shared server recorded. click is also used by the guide tests, and
 * openSettings, tapSetting and loginLabel build on each other to work the settings popup.
 */
package com.bridavia.arcamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bridavia.arcamera.activity.CameraActivity;
import com.bridavia.arcamera.activity.EnhanceShootActivity;
import com.bridavia.arcamera.activity.HtmlActivity;
import com.bridavia.arcamera.activity.NewMainActivity;
import com.bridavia.arcamera.activity.PosterActivity;
import com.bridavia.arcamera.activity.ShowTXActivity;
import com.bridavia.arcamera.activity.SubscriptionActivity;
import com.bridavia.arcamera.activity.TXFaceActivity;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.entity.TXFaceEnum;
import com.bridavia.arcamera.module.ParameterModule;
import com.bridavia.arcamera.server.AppServer;
import com.bridavia.arcamera.ui.dialog.LoginHintDialog;
import com.bridavia.arcamera.utils.ACache;
import com.bridavia.arcamera.utils.UUIDUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static com.bridavia.arcamera.entity.TXFaceEnum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The server is kept so tests can count the request paths it saw and switch its audit answer.
     */
    private static AppServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.start();
    }

    /** The home screen of a user who accepted the privacy terms (no guide on top). */
    private static NewMainActivity home() {
        // The consent flag is written before setup runs, so the activity is built with consent
        // already stored.
        ACache.staticPut("isPrivacy", true);
        return Robolectric.buildActivity(NewMainActivity.class).setup().get();
    }

    /** A tap as a user makes it, past the one-second guard against double taps. */
    static void click(View view) {
        // Advancing the clock 1100 ms clears the one-second window since the last tap, so
        // consecutive clicks in one test are not dropped. The idle that follows runs whatever the
        // click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // performClick returns true only when a click listener ran, so tapping a view without one
        // fails here.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(Activity from, Class<?> screen) {
        // A null intent throws at getComponent, so the test fails when nothing was started. The
        // intent is consumed, so the next call sees the following one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The app's next start: the application is created again over the files the last one left. */
    private static BaseApplication nextStart() {
        BaseApplication app = BaseApplication.getInstance();
        // onCreate runs again on the same instance, and the ACache values and statics from the
        // last run remain in place.
        app.onCreate();
        return app;
    }

    private static long asked(String path) {
        // This counts exact path matches over every request the server has recorded, so callers
        // take a count first and compare against it later.
        return server.requests.stream().filter(path::equals).count();
    }

    @Test
    public void nextStartAsksConsentAgainAfterUpdateAndEndsLoginsOlderThanSevenDays() {
        ACache.staticPut("isPrivacy", true);
        BaseApplication.Login("openid-1");
        ACache.staticPut("isVip", true);
        BaseApplication app = nextStart();
        // A start with no update and a recent login keeps consent, login, VIP and the openid as
        // the client id.
        assertEquals(true, ACache.staticGet("isPrivacy"));
        assertTrue(BaseApplication.isLogin() && BaseApplication.isVip());
        assertEquals("openid-1", BaseApplication.getClientId());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .lastUpdateTime = System.currentTimeMillis();   // the app was updated
        // The login is moved back 8 × 24 × 3600 × 1000 = 691,200,000 ms, which is eight days and
        // past the seven-day limit.
        ACache.staticPut("loginTime", (long) ACache.staticGet("loginTime") - 8 * 24 * 3600 * 1000L);
        nextStart();
        // After the update, consent must be asked again. The old login ends, loginTime is zeroed,
        // and the client id falls back to the Android id.
        assertEquals(false, ACache.staticGet("isPrivacy"));
        assertFalse(BaseApplication.isLogin() || BaseApplication.isVip());
        assertEquals(0L, ACache.staticGet("loginTime"));
        assertEquals(UUIDUtil.getAndroidId(app), BaseApplication.getClientId());
    }

    @Test
    public void auditFlagIsAskedOnXiaomiOnlyAndHidesTheBanner() throws Exception {
        // These are the baseline counts; the server's list only grows, so only increases are
        // compared.
        long skus = asked("/param/sku"), audits = asked("/param/audit");
        nextStart();
        // The sku request shows that the start has reached the network, and the pause gives an
        // audit request time to arrive before its count is checked.
        TestSupport.await(() -> asked("/param/sku") > skus, 5000);
        Thread.sleep(300);   // time for an audit request, were one sent
        assertEquals(audits, asked("/param/audit"));

        server.audit = true;
        // Only with this manufacturer and the server answering true is the audit flag expected to
        // turn on.
        ShadowBuild.setManufacturer("Xiaomi");
        try {
            nextStart();
            TestSupport.await(ParameterModule::isAudit, 5000);
            assertEquals(View.GONE, home().findViewById(R.id.main_banner).getVisibility());
        } finally {   // the flag outlives the test in the app's static state
            server.audit = false;
            // A new request is made after the server is switched back, and the wait until isAudit
            // turns false keeps the banner visible for later tests.
            ParameterModule.getIsAudit();
            TestSupport.await(() -> !ParameterModule.isAudit(), 5000);
        }
    }

    @Test
    public void tilesBannerAndCameraButtonOpenTheirScreens() {
        NewMainActivity home = home();
        View welcome = home.findViewById(R.id.rl_welcome);
        // The welcome overlay shows at first and is gone after one second of idling.
        assertEquals(View.VISIBLE, welcome.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, welcome.getVisibility());

        int[] tiles = {R.id.constraintLayout_main_1, R.id.constraintLayout_main_2, R.id.constraintLayout_main_3,
                R.id.constraintLayout_main_4, R.id.constraintLayout_main_5, R.id.constraintLayout_main_6};
        TXFaceEnum[] types = {TXFACE_IMAGE_ENHANCE, TXFACE_CARTOON, TXFACE_AGE_YOUNG, TXFACE_AGE_OLD,
                TXFACE_SWAP_GENDER, TXFACE_SEGMENT_PORTRAIT};
        // Each tile is paired by index with the face type it must set. Tile 0 opens
        // EnhanceShootActivity, and the other five open TXFaceActivity.
        for (int i = 0; i < tiles.length; i++) {
            click(home.findViewById(tiles[i]));
            started(home, i == 0 ? EnhanceShootActivity.class : TXFaceActivity.class);
            assertEquals(types[i], ShowTXActivity.getTXInterface_type());
        }
        View banner = home.findViewById(R.id.main_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        click(banner);
        started(home, PosterActivity.class);
        // The banner opens the poster screen and sets the face-swipe type in the same static that
        // the tiles set.
        assertEquals(TXFACE_FACE_SWIPE, ShowTXActivity.getTXInterface_type());
        for (int id : new int[]{R.id.main_to_takepic_iv, R.id.main_to_takepic_tv}) {
            click(home.findViewById(id));
            // The -1 default tells a missing START_TYPE apart from the expected 0.
            assertEquals(0, started(home, CameraActivity.class).getIntExtra("START_TYPE", -1));
        }
    }

    @Test
    public void proAndDiscountFollowVipAndLogin() {
        NewMainActivity home = home();
        View pro = home.findViewById(R.id.main_title_pro);
        View discount = home.findViewById(R.id.discounts_lightning);
        click(pro);
        // The two entries open the same screen and differ only in the source label they pass.
        assertEquals("首页会员常驻入口", started(home, SubscriptionActivity.class).getStringExtra("from_source"));
        click(discount);
        assertEquals("首页会员折扣入口", started(home, SubscriptionActivity.class).getStringExtra("from_source"));

        // Once VIP, the discount entry starts nothing. The pro entry asks a logged-out user to log
        // in through a dialog filed under the "PrivacyDialog" tag, and for a logged-in user it
        // shows the already-VIP toast.
        ACache.staticPut("isVip", true);
        click(discount);
        assertNull(shadowOf(home).getNextStartedActivity());
        click(pro);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("PrivacyDialog") instanceof LoginHintDialog);
        BaseApplication.Login("openid-1");
        click(pro);
        assertEquals(home.getString(R.string.wepay_already_vip_hint), ShadowToast.getTextOfLatestToast());
    }

    private static PopupWindow openSettings(NewMainActivity home) {
        return openSettings(home, R.id.main_title_set);
    }

    /**
     * The trigger is tapped with performClick directly, with no clock advance. Opening the popup
     * dims the window to alpha 0.5, checked with zero tolerance.
     */
    private static PopupWindow openSettings(NewMainActivity home, int trigger) {
        home.findViewById(trigger).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(0.5f, home.getWindow().getAttributes().alpha, 0f);
        return popup;
    }

    /** Taps a row of a newly opened settings popup, which closes it and undims the screen. */
    private static void tapSetting(NewMainActivity home, int row) {
        // Each call opens a fresh popup, since tapping a row closes it.
        PopupWindow popup = openSettings(home);
        click(popup.getContentView().findViewById(row));
        assertFalse(popup.isShowing());
        assertEquals(1f, home.getWindow().getAttributes().alpha, 0f);
    }

    /** The login row's label, read from the popup before it is closed with its cancel button. */
    private static String loginLabel(NewMainActivity home) {
        PopupWindow popup = openSettings(home);
        String label = ((TextView) popup.getContentView().findViewById(R.id.set_login_text)).getText().toString();
        click(popup.getContentView().findViewById(R.id.set_cancel));
        assertFalse(popup.isShowing());
        return label;
    }

    @Test
    public void settingsPopupRows() throws Exception {
        NewMainActivity home = home();
        // The footer's settings text opens the same popup, and cancel restores full alpha.
        PopupWindow fromFoot = openSettings(home, R.id.main_foot_set_tv);
        click(fromFoot.getContentView().findViewById(R.id.set_cancel));
        assertFalse(fromFoot.isShowing());
        assertEquals(1f, home.getWindow().getAttributes().alpha, 0f);

        BaseApplication.Login("openid-1");
        ACache.staticPut("isVip", true);
        // With a login stored, the row reads as log out. Tapping it clears login and VIP, restores
        // the Android id and shows a toast, and afterwards the row reads as log in.
        assertEquals(home.getString(R.string.set_logout_title), loginLabel(home));
        tapSetting(home, R.id.set_login_logout);
        assertFalse(BaseApplication.isLogin() || BaseApplication.isVip());
        assertEquals(UUIDUtil.getAndroidId(home), BaseApplication.getClientId());
        assertEquals(home.getString(R.string.welogout), ShadowToast.getTextOfLatestToast());
        assertEquals(home.getString(R.string.set_login_title), loginLabel(home));

        // Each row holds a locale followed by its policy and terms asset names.
        String[][] pages = {{"en", "PrivacyPolicy.html", "Termsofuse.html"}, {"zh", "隐私协议.html", "用户协议.html"}};
        for (String[] locale : pages) {
            // Changing qualifiers switches the locale that the rows use to pick the page.
            RuntimeEnvironment.setQualifiers(locale[0]);
            tapSetting(home, R.id.set_privacy);
            assertEquals("file:///android_asset/html/" + locale[1], started(home, HtmlActivity.class).getStringExtra("url"));
            tapSetting(home, R.id.set_terms_serivce);
            assertEquals("file:///android_asset/html/" + locale[2], started(home, HtmlActivity.class).getStringExtra("url"));
            // Opening the assets proves that the named pages exist, because open throws on a
            // missing asset.
            home.getAssets().open("html/" + locale[1]).close();
            home.getAssets().open("html/" + locale[2]).close();
        }

        // These two rows start nothing.
        for (int row : new int[]{R.id.set_contact, R.id.set_restore_purchase}) {
            tapSetting(home, row);
            assertNull(shadowOf(home).getNextStartedActivity());
        }
        tapSetting(home, R.id.set_contact_us);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped inside the chooser as its extra intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        tapSetting(home, R.id.five_star);
        assertEquals(Uri.parse("market://details?id=" + home.getPackageName()),
                shadowOf(home).getNextStartedActivity().getData());
        // With activity checking on, starting an activity that nothing resolves throws. The second
        // five-star tap therefore has no market app and falls back to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapSetting(home, R.id.five_star);
        assertEquals(home.getString(R.string.toast_appstore_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void policyPageLoadsItsLinksAndWalksBackThroughThem() {
        String page = "file:///android_asset/html/PrivacyPolicy.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlActivity.class).putExtra("url", page);
        HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        WebView web = html.findViewById(R.id.web_webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(page, shadow.getLastLoadedUrl());

        WebViewClient client = shadow.getWebViewClient();
        // A mailto link is handled without loading anything, so the last loaded URL stays the
        // policy page.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:support@contact.example"));
        assertEquals(page, shadow.getLastLoadedUrl());
        // A web link is loaded into the same view.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://pay.example/h5"));
        assertEquals("https://pay.example/h5", shadow.getLastLoadedUrl());

        shadow.pushEntryToHistory(page);
        shadow.pushEntryToHistory("https://pay.example/h5");
        // With two history entries, the back button goes back once and keeps the screen open, and
        // the system back then finishes it.
        click(html.findViewById(R.id.html_back));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(html.isFinishing());
        html.onBackPressed();
        assertTrue(html.isFinishing());
    }
}
