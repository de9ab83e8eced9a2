/*
 * Robolectric test of the first launch. The shared test server is started once before the
 * application exists, and its request count at that moment is recorded. The test then checks the
 * cache values the application set at startup and waits for the startup requests. Last, it follows
 * the main screen's redirect into the guide screen. sent() slices the server's request log from
 * the recorded count, so requests made by earlier test classes in the same process are left out.
 */
package com.bridavia.arcamera;

import android.content.Intent;
import android.os.Looper;

import com.bridavia.arcamera.activity.GuideActivity;
import com.bridavia.arcamera.activity.NewMainActivity;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.server.AppServer;
import com.bridavia.arcamera.utils.ACache;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Shared across the class. Its request list is read inside await's polling lambda through
     * sent().
     */
    private static AppServer server;
    /** How many requests the server had before this class's application was created. */
    private static int earlier;

    @BeforeClass
    public static void startServer() {
        // runs before Robolectric creates the test's application: its requests come after these
        server = TestServer.start();
        // Marks where this class's requests begin. For example, if earlier classes left 12
        // entries, sent() skips those 12.
        earlier = server.requests.size();
    }

    /** The paths requested since this class's application was created. */
    private static List<String> sent() {
        // The list is copied before slicing, so later appends to server.requests cannot invalidate
        // the subList view that is returned.
        List<String> all = new ArrayList<>(server.requests);
        return all.subList(earlier, all.size());
    }

    @Test
    public void freshInstallAsksServerAndOpensGuideOverMain() throws Exception {
        ACache cache = ACache.get(BaseApplication.getContext());
        assertNotNull(cache.getAsObject("localClientId"));
        assertEquals(false, ACache.staticGet("isPrivacy"));
        // The startup requests are not asserted at once. Both paths must appear in this class's
        // slice within 5000 ms, or the test fails.
        TestSupport.await(() -> sent().contains("/vip/status") && sent().contains("/param/sku"), 5000);

        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // setup() runs create through resume, so a start made during any of those callbacks is
        // already recorded as the next started activity.
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isGuide", false));

        // Outside China the guide asks for no privacy consent.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        // Drains posted work, so a dialog the guide posts during setup would already be added
        // before the fragment lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(guide.getSupportFragmentManager().findFragmentByTag("PrivacyDialog"));
    }
}
