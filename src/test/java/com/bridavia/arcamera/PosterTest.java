package com.bridavia.arcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bridavia.arcamera.activity.PosterActivity;
import com.bridavia.arcamera.activity.SimpleCameraActivity;
import com.bridavia.arcamera.activity.SubscriptionActivity;
import com.bridavia.arcamera.entity.TXFaceEnum;
import com.bridavia.arcamera.server.AppServer;
import com.bridavia.arcamera.utils.ACache;
import com.bridavia.arcamera.utils.TXFaceManageUtils;
import com.faceunity.utils.Constant;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.bridavia.arcamera.FaceTest.idle;
import static com.bridavia.arcamera.FaceTest.photo;
import static com.bridavia.arcamera.FaceTest.savedSince;
import static com.bridavia.arcamera.FaceTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosterTest {
    private static AppServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.start();
    }

    /** A poster screen taken to step 3 with a photo from the album, the name and style given. */
    static PosterActivity toStep3(String photo, String name, int style) {
        PosterActivity poster = Robolectric.buildActivity(PosterActivity.class).setup().get();
        poster.findViewById(R.id.poster_1_show).performClick();
        Intent pick = shadowOf(poster).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(poster).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
        assertEquals(View.VISIBLE, poster.findViewById(R.id.poster_1_reselect).getVisibility());
        idle(2);
        poster.findViewById(R.id.poster_1_camera).performClick();
        idle(2);
        ((EditText) poster.findViewById(R.id.poster_2_name_edit)).setText(name);
        ((RadioGroup) poster.findViewById(R.id.poster_type)).check(style);
        poster.findViewById(R.id.poster_2_next).performClick();
        idle(3);
        return poster;
    }

    static String step(PosterActivity poster) {
        return ((TextView) poster.findViewById(R.id.posterbase_progress)).getText() + " "
                + ((TextView) poster.findViewById(R.id.posterbase_progress_hint)).getText();
    }

    @Test
    public void vipMakesPosterWithNameCyclesTemplatesAndSaves() throws Exception {
        ACache.staticPut("isVip", true);
        PosterActivity poster = Robolectric.buildActivity(PosterActivity.class).setup().get();
        idle(1);
        assertEquals("1 Add a photo", step(poster));
        poster.findViewById(R.id.poster_1_camera).performClick();
        Intent camera = shadowOf(poster).getNextStartedActivity();
        assertEquals(SimpleCameraActivity.class.getName(), camera.getComponent().getClassName());
        String path = photo(60, 80, false);
        shadowOf(poster).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("FilePath", path));
        ImageView chosen = poster.findViewById(R.id.poster_1_show);
        assertEquals(60, shown(chosen).getWidth());

        idle(2);
        poster.findViewById(R.id.poster_1_camera).performClick();
        idle(1);
        assertEquals("2 Add your details", step(poster));
        poster.findViewById(R.id.poster_2_next).performClick();
        assertEquals("Please enter a name first", ShadowToast.getTextOfLatestToast());
        ((EditText) poster.findViewById(R.id.poster_2_name_edit)).setText("Ann");
        ((RadioGroup) poster.findViewById(R.id.poster_type)).check(R.id.function_type_1);
        idle(2);
        poster.findViewById(R.id.poster_2_next).performClick();
        idle(1);
        assertEquals("3 Rendering", step(poster));
        ImageView blurred = poster.findViewById(R.id.poster_3_iv);
        Bitmap photo = shown(chosen);
        TestSupport.await(() -> shown(blurred) != photo, 5000);
        assertNotEquals(photo.getPixel(5, 5), shown(blurred).getPixel(5, 5));
        View next = poster.findViewById(R.id.poster_3_next);
        assertEquals(View.GONE, next.getVisibility());
        idle(3);
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        ImageView result = poster.findViewById(R.id.poster_show_body_iv);
        TestSupport.await(() -> shown(result) != null, 10000);
        assertEquals(View.VISIBLE, poster.findViewById(R.id.show_poster_cl).getVisibility());
        TextView name = poster.findViewById(R.id.poster_show_body_name_tv);
        assertEquals("Ann", name.getText().toString());
        // style 1 takes the templates 4..7; refresh steps through them and comes round again
        List<Float> sizes = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            sizes.add(name.getTextSize() / name.getResources().getDisplayMetrics().scaledDensity);
            Bitmap last = shown(result);
            idle(2);
            poster.findViewById(R.id.poster_refresh_tv).performClick();
            TestSupport.await(() -> shown(result) != last, 10000);
        }
        List<Float> group = List.of(30f, 28f, 15f, 14f, 30f, 28f, 15f, 14f);
        int first = group.indexOf(sizes.get(0));
        assertEquals(group.subList(first, first + 4), sizes.subList(0, 4));
        assertEquals(sizes.get(0), sizes.get(4));

        // as on a device, the pictures folder lies in external storage, which the provider shares
        ShadowEnvironment.setExternalStorageDirectory(new File(Constant.PHOTO_FILE_PATH).getParentFile().getParentFile().toPath());
        idle(2);
        poster.findViewById(R.id.poster_show_share).performClick();
        TestSupport.await(() -> shadowOf(poster).peekNextStartedActivity() != null, 5000);
        Intent share = shadowOf(poster).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(poster.getPackageName() + ".fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(".png"));

        long start = System.currentTimeMillis() - 1000;
        idle(2);
        poster.findViewById(R.id.poster_show_save_btn).performClick();
        TestSupport.await(poster::isFinishing, 5000);
        Bitmap saved = savedSince(start);
        assertEquals(poster.findViewById(R.id.poster_show_body_cl).getWidth(), saved.getWidth());
    }

    @Test
    public void nonVipReachesSubscriptionAndVipWithoutUsesGetsHint() throws Exception {
        PosterActivity poster = toStep3(photo(40, 40, false), "Bo", R.id.function_type_0);
        poster.findViewById(R.id.poster_3_next).performClick();
        Intent sub = shadowOf(poster).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals(1, sub.getIntExtra("channel", 0));
        shadowOf(poster).receiveResult(sub, Activity.RESULT_OK, null);
        assertEquals("3 Rendering", step(poster));
        assertEquals(View.GONE, poster.findViewById(R.id.show_poster_cl).getVisibility());

        ACache.staticPut("isVip", true);
        for (int i = 0; i < 10; i++) {
            TXFaceManageUtils.use(TXFaceEnum.TXFACE_FACE_SWIPE);
        }
        idle(2);
        poster.findViewById(R.id.poster_3_next).performClick();
        assertEquals("You have no uses of this feature left", ShadowToast.getTextOfLatestToast());
        assertEquals("3 Rendering", step(poster));
    }

    @Test
    public void failedPosterToastsAndBackWalksTheSteps() throws Exception {
        ACache.staticPut("isVip", true);
        PosterActivity poster = toStep3(photo(40, 40, true), "Cy", R.id.function_type_2);
        poster.findViewById(R.id.poster_3_next).performClick();
        TestSupport.await(() -> "The poster could not be made, please try again".equals(ShadowToast.getTextOfLatestToast()), 10000);
        idle(2);
        poster.findViewById(R.id.poster_show_save_btn).performClick();
        assertEquals("Saving failed", ShadowToast.getTextOfLatestToast());

        poster.onBackPressed();
        assertEquals("2 Add your details", step(poster));
        assertEquals(View.GONE, poster.findViewById(R.id.show_poster_cl).getVisibility());
        poster.onBackPressed();
        idle(1);
        assertEquals("1 Add a photo", step(poster));
        assertTrue(poster.findViewById(R.id.poster_1_show).isShown());
        poster.onBackPressed();
        assertTrue(poster.isFinishing());
    }
}
