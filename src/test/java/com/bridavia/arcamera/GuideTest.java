/*
 * Drives a fresh install under zh-rCN qualifiers through the guide that the home screen starts,
 * with the privacy dialog on top of the guide. The consent test confirms the dialog and checks
 * three things: consent is stored, the effects renderer is set up once, and one install event is
 * recorded. It then pages through the four guide pages to the payment popup and closes the guide.
 * The refusal test cancels the dialog and checks that both activities finish. Taps go through
 * HomeTest.click, and the guide is taken from the intent the home screen queued.
 */
package com.bridavia.arcamera;

import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bridavia.arcamera.activity.GuideActivity;
import com.bridavia.arcamera.activity.NewMainActivity;
import com.bridavia.arcamera.module.ParameterModule;
import com.bridavia.arcamera.ui.dialog.PrivacyDialog;
import com.bridavia.arcamera.utils.ACache;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A fresh install in China: the guide over the home screen, with the privacy consent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class GuideTest {

    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    /** The guide the home screen opens on a fresh install, laid out. */
    private static GuideActivity guideOver(NewMainActivity home) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each home screen
        // yields its guide only once.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Idling runs pending fragment transactions and posts from setup, so callers can find the
        // privacy dialog by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return guide;
    }

    private static View privacyButton(GuideActivity guide, int id) {
        // If no fragment has this tag, the call on the null dialog throws, and the test fails at
        // this step.
        PrivacyDialog dialog = (PrivacyDialog) guide.getSupportFragmentManager().findFragmentByTag("PrivacyDialog");
        return dialog.getView().findViewById(id);
    }

    private static long effectsSetUps() {
        // ShadowLog keeps the logs of the running test, so this counts every renderer setup since
        // that test began.
        return ShadowLog.getLogsForTag("FURenderer").stream().filter(l -> l.msg.startsWith("initFURenderer")).count();
    }

    private static View page(ViewPager2 pager, int position) {
        // ViewPager2's first child is its internal RecyclerView. A holder exists only for a bound
        // position; for any other position the itemView access throws.
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void consentSetsUpOnceThenFourPagesLeadToThePlans() throws Exception {
        // Polls for up to 5000 ms until ParameterModule reports 6800, before any activity is
        // built.
        TestSupport.await(() -> ParameterModule.getSEMESTER() == 6800, 5000);
        ActivityController<NewMainActivity> homeController = Robolectric.buildActivity(NewMainActivity.class).setup();
        GuideActivity guide = guideOver(homeController.get());
        // Before consent, nothing has set up the renderer.
        assertEquals(0, effectsSetUps());

        // These are the events recorded before the tap; they are removed below so only the events
        // that follow consent are counted.
        List<JSONObject> before = SensorsDataAPI.sharedInstance().getEvents();
        HomeTest.click(privacyButton(guide, R.id.dialog_privacy_confirm));
        assertEquals(true, ACache.staticGet("isPrivacy"));
        assertNull(guide.getSupportFragmentManager().findFragmentByTag("PrivacyDialog"));
        // The count is read after the home screen passes through pause and resume, so consent plus
        // resume must give exactly one setup, not two.
        homeController.pause().resume();
        assertEquals(1, effectsSetUps());
        List<JSONObject> events = SensorsDataAPI.sharedInstance().getEvents();
        events.removeAll(before);
        assertEquals(1, events.stream().filter(e -> "AppInstall".equals(e.optString("event"))).count());

        ViewPager2 pager = guide.findViewById(R.id.guide_viewpager);
        View close = guide.findViewById(R.id.guide_close);
        // On pages 0 to 2, the close button stays hidden and back leaves the guide open. Each
        // page's own button advances the pager, and idling one second lets the page change settle.
        for (int position = 0; position < 3; position++) {
            assertEquals(position, pager.getCurrentItem());
            assertEquals(View.GONE, close.getVisibility());
            guide.onBackPressed();
            assertFalse(guide.isFinishing());
            HomeTest.click(page(pager, position).findViewById(R.id.guide_stub_btn));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, close.getVisibility());
        View plans = page(pager, 3);
        assertEquals("¥18", text(plans, R.id.guide4_1m_price));
        assertEquals("¥11", text(plans, R.id.guide4_6m_price));
        assertEquals("¥68 in total", text(plans, R.id.guide4_6m_total));
        assertEquals("Save ¥6 a month", text(plans, R.id.guide4_discounts_title));
        // paged back to the start and on again, the pages bound anew show their own controls
        for (int position : new int[]{0, 1, 2, 3}) {
            // Without smooth scrolling, each page is rebound at once, and idling lets the binding
            // run before page 3 is read again.
            pager.setCurrentItem(position, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        plans = page(pager, 3);
        assertEquals("¥68 in total", text(plans, R.id.guide4_6m_total));

        // The plan page's button shows a popup rather than starting an activity, so the latest
        // popup is taken from the application shadow.
        HomeTest.click(plans.findViewById(R.id.guide_stub_btn));
        PopupWindow pay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pay.isShowing());
        assertEquals("Pay ¥68 for 6 months", text(pay.getContentView(), R.id.pay_total_tv));
        HomeTest.click(close);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void refusingConsentClosesEveryActivity() {
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        GuideActivity guide = guideOver(home);
        // Refusing consent must finish the home screen under the guide as well, and it stores
        // false rather than leaving the key unset.
        HomeTest.click(privacyButton(guide, R.id.dialog_privacy_cancel));
        assertTrue(home.isFinishing() && guide.isFinishing());
        assertEquals(false, ACache.staticGet("isPrivacy"));
    }
}
