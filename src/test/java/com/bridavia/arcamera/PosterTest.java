/*
 * Robolectric tests that walk PosterActivity through its three steps and check the screen at each
 * one. Step 1 takes a photo, step 2 takes a name and a style, and step 3 renders and shows the
 * poster. Step 1's photo comes either from the camera screen's result or from an album pick. The
 * helpers step, details and toStep3 are shared by the tests: toStep3 builds a fresh activity and
 * leaves it on step 3, after which each test picks its own path. VIP status is set with
 * ACache.staticPut("isVip", true) before the action that depends on it. Clicks, test photos and
 * reading a shown bitmap come from FaceTest, and waiting comes from TestSupport.
 */
package com.bridavia.arcamera;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bridavia.arcamera.activity.PosterActivity;
import com.bridavia.arcamera.activity.SimpleCameraActivity;
import com.bridavia.arcamera.activity.SubscriptionActivity;
import com.bridavia.arcamera.ui.posterfragment.Poster3Fragment;
import com.bridavia.arcamera.entity.TXFaceEnum;
import com.bridavia.arcamera.utils.ACache;
import com.bridavia.arcamera.utils.TXFaceManageUtils;
import com.faceunity.utils.Constant;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.bridavia.arcamera.FaceTest.click;
import static com.bridavia.arcamera.TestSupport.idle;
import static com.bridavia.arcamera.FaceTest.photo;
import static com.bridavia.arcamera.FaceTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics gives bitmaps real pixels, so pixel values and the width of a saved PNG can be
 * compared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosterTest {

    @BeforeClass
    public static void startServer() {
        // Runs once before this class's tests; TestServer.start hands back the running instance
        // unless another sandbox's copy replaced it.
        TestServer.start();
    }

    /**
     * Joins the progress number and its hint with one space, e.g. "1 Add a photo"; the tests use
     * this string to tell which step is on screen.
     */
    static String step(PosterActivity poster) {
        return ((TextView) poster.findViewById(R.id.posterbase_progress)).getText() + " "
                + ((TextView) poster.findViewById(R.id.posterbase_progress_hint)).getText();
    }

    /** Step 2 (its fragment added): the name and the style, then next. */
    static void details(PosterActivity poster, String name, int style) {
        // One second lets step 2's fragment be added and settle before its fields are looked up
        // and filled.
        idle(1);
        ((EditText) poster.findViewById(R.id.poster_2_name_edit)).setText(name);
        ((RadioGroup) poster.findViewById(R.id.poster_type)).check(style);
        // With an empty name this click only shows a toast instead (see the first test), so the
        // name must be set first.
        click(poster, R.id.poster_2_next);
        // Gives step 3's fragment time to replace step 2's.
        idle(1);
    }

    /** A poster screen taken to the end of step 3 with a photo from the album. */
    static PosterActivity toStep3(String photo, int style) {
        // setup() runs create, start and resume, so the views exist before the first click.
        PosterActivity poster = Robolectric.buildActivity(PosterActivity.class).setup().get();
        // With no photo yet, tapping the empty preview starts an album pick.
        click(poster, R.id.poster_1_show);
        Intent pick = shadowOf(poster).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the album offers JPEG photos (image/jpeg) as well as PNG
        assertTrue(ClipDescription.compareMimeTypes("image/jpeg", pick.getType()));
        assertTrue(List.of(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("image/jpeg"));
        // Answers the pick with a file Uri, as the album would return.
        shadowOf(poster).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
        // The reselect button is only expected once a photo has been chosen.
        assertEquals(View.VISIBLE, poster.findViewById(R.id.poster_1_reselect).getVisibility());
        // With a photo chosen, the camera button moves on to step 2 instead of opening the camera.
        click(poster, R.id.poster_1_camera);
        details(poster, "Bo", style);
        // Step 3's next button stays hidden for its first seconds (the first test checks it is
        // GONE, then VISIBLE after 3 s), so this wait leaves it clickable.
        idle(3);
        return poster;
    }

    @Test
    public void vipMakesPosterWithNameCyclesTemplatesSharesAndSaves() throws Exception {
        // VIP, so step 3's next leads to the poster rather than to the subscription screen.
        ACache.staticPut("isVip", true);
        PosterActivity poster = Robolectric.buildActivity(PosterActivity.class).setup().get();
        idle(1);
        assertEquals("1 Add a photo", step(poster));
        click(poster, R.id.poster_1_camera);
        // No photo yet, so this click starts SimpleCameraActivity.
        Intent camera = shadowOf(poster).getNextStartedActivity();
        assertEquals(SimpleCameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera screen hands back the photo's path in "FilePath"; a width of 60 shows the
        // chosen bitmap is that photo at its own size.
        shadowOf(poster).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("FilePath", photo(60, 80, false)));
        ImageView chosen = poster.findViewById(R.id.poster_1_show);
        assertEquals(60, shown(chosen).getWidth());

        // The second click, with a photo now chosen, goes to step 2.
        click(poster, R.id.poster_1_camera);
        assertEquals("2 Add your details", step(poster));
        // An empty name stops here with a toast and no step change.
        click(poster, R.id.poster_2_next);
        assertEquals("Please enter a name first", ShadowToast.getTextOfLatestToast());
        // at the limit of 12, a selected letter typed over with another still fits
        EditText nameEdit = poster.findViewById(R.id.poster_2_name_edit);
        nameEdit.setText("Annabelle Lu");
        // Replacing index 11 to 12 ("u" with "i") keeps the length at 12, so a length limit must
        // let it through.
        nameEdit.getText().replace(11, 12, "i");
        assertEquals("Annabelle Li", nameEdit.getText().toString());
        // details replaces the name with "Ann" and picks style 1.
        details(poster, "Ann", R.id.function_type_1);
        assertEquals("3 Rendering", step(poster));
        ImageView blurred = poster.findViewById(R.id.poster_3_iv);
        Bitmap photo = shown(chosen);
        // The bitmap shown by reference must change first; the pixel check then shows it was
        // processed, not just copied.
        TestSupport.await(() -> shown(blurred) != photo, 5000);
        assertNotEquals(photo.getPixel(5, 5), shown(blurred).getPixel(5, 5));
        View next = poster.findViewById(R.id.poster_3_next);
        // Hidden while step 3 renders; the 3 s idle below makes it appear.
        assertEquals(View.GONE, next.getVisibility());
        idle(3);
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        ImageView result = poster.findViewById(R.id.poster_show_body_iv);
        // Up to 10 s for the poster to be made and shown.
        TestSupport.await(() -> shown(result) != null, 10000);
        assertEquals(View.VISIBLE, poster.findViewById(R.id.show_poster_cl).getVisibility());
        TextView name = poster.findViewById(R.id.poster_show_body_name_tv);
        assertEquals("Ann", name.getText().toString());
        // style 1 takes the templates 4..7 (text sizes 30, 28, 15, 14 sp); refresh steps through
        // them in turn and comes round again
        List<Float> sizes = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // getTextSize is in pixels; dividing by scaledDensity gives sp, e.g. 30 sp at a scale
            // of 1.0 reads 30.
            sizes.add(name.getTextSize() / name.getResources().getDisplayMetrics().scaledDensity);
            Bitmap last = shown(result);
            click(poster, R.id.poster_refresh_tv);
            // Waits for a new bitmap each time, or the same template's size would be recorded
            // twice.
            TestSupport.await(() -> shown(result) != last, 10000);
        }
        // The four sizes twice over, so a window of five fits from any start 0..3; e.g. starting
        // at 28 (index 1) expects 28, 15, 14, 30, 28.
        List<Float> group = List.of(30f, 28f, 15f, 14f, 30f, 28f, 15f, 14f);
        int first = group.indexOf(sizes.get(0));
        assertEquals(group.subList(first, first + 5), sizes);

        // as on a device, the pictures folder lies in external storage, which the provider shares
        ShadowEnvironment.setExternalStorageDirectory(new File(Constant.PHOTO_FILE_PATH).getParentFile().getParentFile().toPath());
        click(poster, R.id.poster_show_share);
        // The share is prepared off the main thread; this waits until an activity start has been
        // recorded.
        TestSupport.await(() -> shadowOf(poster).peekNextStartedActivity() != null, 5000);
        // The started intent is a chooser that carries the send intent in EXTRA_INTENT.
        Intent share = shadowOf(poster).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith(".png"));

        // The listing is taken before saving so the new PNG can be told from files already in the
        // folder.
        Set<String> existing = FaceTest.listing();
        click(poster, R.id.poster_show_save_btn);
        // A successful save finishes the activity.
        TestSupport.await(poster::isFinishing, 5000);
        // The saved image is as wide as the on-screen poster body, so it is a capture of that
        // view.
        assertEquals(poster.findViewById(R.id.poster_show_body_cl).getWidth(), FaceTest.savedAfter(existing, ".png").getWidth());
    }

    @Test
    public void nonVipReachesSubscriptionAndVipWithoutUsesGetsHint() throws Exception {
        // Not VIP here, with style 0 and a 40x40 photo.
        PosterActivity poster = toStep3(photo(40, 40, false), R.id.function_type_0);
        click(poster, R.id.poster_3_next);
        Intent sub = shadowOf(poster).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), sub.getComponent().getClassName());
        // The subscription is opened with channel 1.
        assertEquals(1, sub.getIntExtra("channel", 0));
        // A returned subscription alone does not carry on: the screen stays on step 3 with no
        // poster shown.
        shadowOf(poster).receiveResult(sub, Activity.RESULT_OK, null);
        assertEquals("3 Rendering", step(poster));
        assertEquals(View.GONE, poster.findViewById(R.id.show_poster_cl).getVisibility());

        ACache.staticPut("isVip", true);
        // After these ten uses of the face feature, the test expects none left for a VIP.
        for (int i = 0; i < 10; i++) {
            TXFaceManageUtils.use(TXFaceEnum.TXFACE_FACE_SWIPE);
        }
        click(poster, R.id.poster_3_next);
        assertEquals("You have no uses of this feature left", ShadowToast.getTextOfLatestToast());
        assertEquals("3 Rendering", step(poster));
    }

    @Test
    public void failedPosterToastsAndBackWalksTheSteps() throws Exception {
        ACache.staticPut("isVip", true);
        // With photo's last argument true, making the poster is expected to fail.
        PosterActivity poster = toStep3(photo(40, 40, true), R.id.function_type_2);
        click(poster, R.id.poster_3_next);
        TestSupport.await(() -> "The poster could not be made, please try again".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // With no poster made, save only toasts.
        click(poster, R.id.poster_show_save_btn);
        assertEquals("Saving failed", ShadowToast.getTextOfLatestToast());

        // Back from step 3 returns to step 2 and hides the poster layout.
        click(poster, R.id.poster_back);
        assertEquals("2 Add your details", step(poster));
        assertEquals(View.GONE, poster.findViewById(R.id.show_poster_cl).getVisibility());
        click(poster, R.id.poster_back);
        assertEquals("1 Add a photo", step(poster));
        // Lets step 1's fragment come back before its views are checked.
        idle(1);
        // isShown also needs every parent visible, so this proves step 1's fragment is really on
        // screen.
        assertTrue(poster.findViewById(R.id.poster_1_show).isShown());
        // forward to the details again, and back
        click(poster, R.id.poster_1_camera);
        // Lets step 2's fragment settle before it is checked.
        idle(1);
        assertEquals("2 Add your details", step(poster));
        assertTrue(poster.findViewById(R.id.poster_2_name_edit).isShown());
        click(poster, R.id.poster_back);
        // A back on step 1 finishes the activity.
        click(poster, R.id.poster_back);
        assertTrue(poster.isFinishing());
    }

    @Test
    public void renderingStepSurvivesRotation() throws Exception {
        // The controller is kept so the activity can be recreated later.
        ActivityController<PosterActivity> controller = Robolectric.buildActivity(PosterActivity.class).setup();
        PosterActivity poster = controller.get();
        click(poster, R.id.poster_1_camera);
        // Answers the camera screen with a 40x40 photo's path.
        shadowOf(poster).receiveResult(shadowOf(poster).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("FilePath", photo(40, 40, false)));
        // Photo chosen, so this moves to step 2.
        click(poster, R.id.poster_1_camera);
        details(poster, "Bo", R.id.function_type_0);
        assertEquals("3 Rendering", step(poster));
        // recreate destroys and rebuilds the activity as on rotation; controller.get() then
        // returns the new instance, whose restored fragments must include step 3's.
        controller.recreate();
        assertTrue(controller.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof Poster3Fragment));
    }
}
