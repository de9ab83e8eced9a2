/*
 * Robolectric tests, with native graphics so bitmaps are really encoded and decoded, of the camera
 * screens. They cover photo capture, the countdown, aspect-ratio restarts, camera switching with
 * tap-to-focus and exposure, and the sticker, filter and beauty panels, plus the simple and
 * face-capture cameras. Each test builds an activity, then plays the GL thread by hand through
 * preview(): surface created, surface changed, one shadow preview frame. A shot is taken only when
 * a later onDrawFrame runs, so shoot() clicks, draws one frame and only then reads the next
 * started activity. Before each test the @Before method grants permissions and registers two
 * shadow cameras.
 */
package com.bridavia.arcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bridavia.arcamera.activity.CameraActivity;
import com.bridavia.arcamera.activity.EnhanceShootActivity;
import com.bridavia.arcamera.activity.SavePhotoActivity;
import com.bridavia.arcamera.activity.ShowTXActivity;
import com.bridavia.arcamera.activity.SimpleCameraActivity;
import com.bridavia.arcamera.activity.TXFaceActivity;
import com.bridavia.arcamera.base.BaseNamaActivity;
import com.bridavia.arcamera.renderer.BaseCameraRenderer;
import com.faceunity.FURenderer;
import com.faceunity.utils.FileUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.bridavia.arcamera.TestSupport.idle;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    @BeforeClass
    public static void startServer() {
        // Started only so the app's requests get answers; these tests never read its request list.
        TestServer.start();
    }

    /** The user allowed the camera; a back camera (id 0, sensor at 90) and a front one (id 1, 270). */
    @Before
    public void cameras() {
        // Granted on the application before any activity is built, so permission checks made
        // during setup pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Ids 0 and 1 are registered before each test. Tests later read
        // ShadowCamera.getLastOpenedCameraId to tell which one a screen opened.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /**
     * Builds the camera screen with the given custom extra, drains posted work, then clicks the
     * photo-mode tab. The ratio test pins the values: 2 for full screen, 1 for "h,9:16" and 3 for
     * "h,3:4".
     */
    private static CameraActivity photoCamera(int custom) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("custom", custom)).setup().get();
        shadowOf(getMainLooper()).idle();
        camera.findViewById(R.id.camera_type_takepic).performClick();
        return camera;
    }

    /** Plays the GL thread: the surface comes, the camera opens and delivers one preview frame. */
    private static BaseCameraRenderer preview(Activity activity) {
        // Read by reflection, so the activity must have a field with exactly this name.
        BaseCameraRenderer renderer = ReflectionHelpers.getField(activity, "mCameraRenderer");
        renderer.onSurfaceCreated(null, null);
        // 1080 x 1920 is only the surface size. The camera frame size used for the buffer below is
        // read from the renderer afterwards.
        renderer.onSurfaceChanged(null, 1080, 1920);
        // A YUV 4:2:0-sized buffer of width x height x 3 / 2 bytes. For a 640 x 480 preview that
        // is 460800 bytes.
        shadowOf(camera(renderer)).invokePreviewCallback(
                new byte[renderer.getCameraWidth() * renderer.getCameraHeight() * 3 / 2]);
        return renderer;
    }

    private static Camera camera(BaseCameraRenderer renderer) {
        // Null until the renderer has opened a camera, which is why the switch test checks for
        // null while polling.
        return ReflectionHelpers.getField(renderer, "mCamera");
    }

    /** Taps the button, lets the next frame be drawn and gives what the screen started. */
    private static Intent shoot(Activity activity, BaseCameraRenderer renderer, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // The click only asks for a shot; this drawn frame is the one taken. The intent is read
        // after the draw and is null when nothing started.
        renderer.onDrawFrame(null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void tap(Activity activity, float x, float y) {
        // Only ACTION_DOWN is sent, with no UP, and down time and event time are both 0. The idle
        // then runs whatever the tap posted.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void tapTakesNextDrawnFrameToSaveScreen() {
        CameraActivity camera = photoCamera(2);
        BaseCameraRenderer renderer = preview(camera);
        // A frame drawn without a tap must start nothing.
        renderer.onDrawFrame(null);
        assertNull(shadowOf(camera).getNextStartedActivity());

        Intent save = shoot(camera, renderer, R.id.control_take_pic);
        assertEquals(SavePhotoActivity.class.getName(), save.getComponent().getClassName());
        File photo = new File(save.getStringExtra("FilePath"));
        // The shot file is written into FileUtils' external cache directory for this activity.
        assertEquals(FileUtils.getExternalCacheDir(camera), photo.getParentFile());
        // Upright: the 640 x 480 preview frame is saved 480 wide and 640 high.
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(480, saved.getWidth());
        assertEquals(640, saved.getHeight());
        assertFalse("full screen: shown cropped as the preview", save.hasExtra("isCrop"));
        // A second frame after the shot must not start another save screen.
        renderer.onDrawFrame(null);
        assertNull("one shot per tap", shadowOf(camera).getNextStartedActivity());

        CameraActivity wide = photoCamera(1);
        // The default of true makes this fail when the extra is missing, so the 9:16 screen must
        // send isCrop explicitly as false.
        assertFalse(shoot(wide, preview(wide), R.id.control_take_pic).getBooleanExtra("isCrop", true));
    }

    @Test
    public void countdownShootsAfterThreeTwoOneOrOnNextTickWhenTurnedOff() {
        CameraActivity camera = photoCamera(2);
        BaseCameraRenderer renderer = preview(camera);
        View countDown = camera.findViewById(R.id.camera_count_down);
        View hint = camera.findViewById(R.id.count_hint_text);
        // Turns the countdown on. From then on a tap starts nothing at once, and each idle(1)
        // advances the clock by one second.
        countDown.performClick();

        assertNull(shoot(camera, renderer, R.id.control_take_pic));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Seconds one and two: frames drawn start nothing, and by the end of the second the hint
        // is gone.
        for (int second = 1; second <= 2; second++) {
            idle(1);
            renderer.onDrawFrame(null);
            assertNull(shadowOf(camera).getNextStartedActivity());
        }
        assertEquals(View.GONE, hint.getVisibility());
        // After the third second, the next drawn frame is taken.
        idle(1);
        renderer.onDrawFrame(null);
        assertEquals(SavePhotoActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());

        // The countdown stays on; turned off while counting, the next tick shoots.
        assertNull(shoot(camera, renderer, R.id.control_take_pic));
        shadowOf(getMainLooper()).idle();
        // Turning the countdown off while counting: the frame drawn straight away still starts
        // nothing, and the shot comes on the frame after the next one-second tick.
        countDown.performClick();
        renderer.onDrawFrame(null);
        assertNull(shadowOf(camera).getNextStartedActivity());
        idle(1);
        renderer.onDrawFrame(null);
        assertEquals(SavePhotoActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratioPopupRestartsTheCameraWithItsCustom() {
        // Pairs of a popup option id and the custom value that the restarted screen must receive.
        int[][] choices = {{R.id.camerascale_full, 2}, {R.id.camerascale_169, 1}, {R.id.camerascale_43, 3}};
        for (int[] choice : choices) {
            CameraActivity camera = photoCamera(2);
            camera.findViewById(R.id.camera_scale_switch).performClick();
            PopupWindow popup = shadowOf(camera.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(choice[0]).performClick();
            Intent next = shadowOf(camera).getNextStartedActivity();
            assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(choice[1], next.getIntExtra("custom", 0));
            // The old screen finishes itself, and the new screen is a fresh CameraActivity
            // carrying the chosen custom.
            assertTrue(camera.isFinishing());
        }
        // The ratio appears as the ConstraintLayout dimensionRatio of the GL surface.
        View wide = photoCamera(1).findViewById(R.id.camera_gl_surface);
        assertEquals("h,9:16", ((ConstraintLayout.LayoutParams) wide.getLayoutParams()).dimensionRatio);
        View fourThree = photoCamera(3).findViewById(R.id.camera_gl_surface);
        assertEquals("h,3:4", ((ConstraintLayout.LayoutParams) fourThree.getLayoutParams()).dimensionRatio);
    }

    @Test
    public void screenLeftForFullScreenIsDestroyedAfterTheNewOneIsLaidOut() {
        // The controller is kept so the 9:16 screen can be paused, stopped and destroyed only
        // after the full-screen one has been built and set up.
        ActivityController<CameraActivity> wide = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("custom", 1)).setup();
        shadowOf(getMainLooper()).idle();
        wide.get().findViewById(R.id.camera_scale_switch).performClick();
        PopupWindow popup = shadowOf(wide.get().getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.camerascale_full).performClick();
        CameraActivity full = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(wide.get()).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
        full.findViewById(R.id.camera_type_takepic).performClick();
        // Destroying the old screen last must not change the new screen's state: its shot still
        // carries no isCrop extra.
        wide.pause().stop().destroy();
        assertFalse(shoot(full, preview(full), R.id.control_take_pic).hasExtra("isCrop"));
    }

    @Test
    public void switchCameraAndTapToFocusWithExposureBar() throws Exception {
        CameraActivity camera = photoCamera(2);
        BaseCameraRenderer renderer = preview(camera);
        // The screen starts on the front camera, id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = camera(renderer);

        camera.findViewById(R.id.camera_change_camera).performClick();
        // the GL thread closes the front camera, then opens, sets up and starts the back one
        TestSupport.await(() -> {
            Camera open = camera(renderer);
            // Done once the field holds a camera other than the front one that is previewing. If
            // that does not happen within 5 s, the test fails.
            return open != null && open != front && shadowOf(open).isPreviewing();
        }, 5000);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        Camera back = camera(renderer);
        Camera.Parameters parameters = back.getParameters();
        // The exposure range -4..4 and one focus area are put on the back camera's shadow
        // parameters after the switch and before the tap that reads them.
        parameters.set("min-exposure-compensation", -4);
        parameters.set("max-exposure-compensation", 4);
        shadowOf(parameters).setMaxNumFocusAreas(1);

        SeekBar light = camera.findViewById(R.id.camera_light_seek);
        View preview = camera.findViewById(R.id.camera_gl_surface);
        // A tap in the centre of the preview shows the exposure bar at its midpoint, 50, and sets
        // exactly one focus area.
        tap(camera, preview.getWidth() / 2f, preview.getHeight() / 2f);
        assertEquals(View.VISIBLE, light.getVisibility());
        assertEquals(50, light.getProgress());
        assertEquals(1, back.getParameters().getFocusAreas().size());

        // On the -4..4 range, progress 75 gives 2, as -4 + 8 x 0.75 = 2. The renderer keeps the
        // fraction 75 / 100 = 0.75.
        light.setProgress(75);
        assertEquals(2, back.getParameters().getExposureCompensation());
        assertEquals(0.75f, renderer.getExposureCompensation(), 0.001f);
        // The bar is still shown after one second and gone after three, so it hides somewhere in
        // between.
        idle(1);
        assertEquals(View.VISIBLE, light.getVisibility());
        idle(2);
        assertEquals(View.GONE, light.getVisibility());
        tap(camera, preview.getWidth() / 2f, preview.getHeight() / 2f);
        // A later tap keeps the last progress, 75, instead of going back to 50.
        assertEquals(75, light.getProgress());
    }

    /**
     * Scrolls to the item and drains layout so its holder exists, clicks it, then idles two
     * seconds so delayed work after the click runs.
     */
    private static void tapItem(Activity activity, int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        // findViewHolderForAdapterPosition gives null for an item that is not laid out, hence the
        // scroll and the idle first.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(2);
    }

    private static void drag(Activity activity, int seekBarId, int progress) {
        SeekBar bar = activity.findViewById(seekBarId);
        bar.setProgress(progress);
        // setProgress alone reports fromUser false. The listener is called again with fromUser
        // true so it sees a user drag.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private static FURenderer openPanel(CameraActivity camera, int tabId) {
        camera.findViewById(tabId).performClick();
        shadowOf(getMainLooper()).idle();
        // The FURenderer is read from the activity only after the panel has opened.
        return ReflectionHelpers.getField(camera, "mFURenderer");
    }

    @Test
    public void stickerAndCartoonChoicesReachRendererAndProMarksTheShot() {
        CameraActivity camera = photoCamera(2);
        BaseCameraRenderer renderer = preview(camera);
        View foot = camera.findViewById(R.id.camera_footview);
        FURenderer fu = openPanel(camera, R.id.control_ar_constraint);
        assertEquals("the panel takes the foot's place", View.INVISIBLE, foot.getVisibility());
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.camera_type).getVisibility());
        camera.findViewById(R.id.radiogroup_ar_sticker).performClick();
        // Item 3 of the sticker list is the white-teeth sticker. Shooting with it selected later
        // sets isNeedProSave.
        tapItem(camera, R.id.recycler_ar_sticker, 3);
        assertEquals("sticker_white_teeth", fu.getEffect().getBundleName());

        openPanel(camera, R.id.control_filter_constraint);
        tapItem(camera, R.id.recycler_cartoon, 1);
        assertEquals(1, fu.getCartoonFilter());
        // isNeedProSave is static on BaseNamaActivity. It is set by this shot and cleared by the
        // later shot taken with the "none" sticker.
        shoot(camera, renderer, R.id.control_take_pic);
        assertTrue("the pro sticker marks the shot", BaseNamaActivity.isNeedProSave());

        openPanel(camera, R.id.control_ar_constraint);
        tapItem(camera, R.id.recycler_ar_sticker, 0);
        assertEquals("none", fu.getEffect().getBundleName());
        shoot(camera, renderer, R.id.control_take_pic);
        assertFalse(BaseNamaActivity.isNeedProSave());

        View preview = camera.findViewById(R.id.camera_gl_surface);
        // A tap on the preview itself, at a third of its height, closes the panel and brings the
        // foot back.
        tap(camera, preview.getWidth() / 2f, preview.getHeight() / 3f);
        assertEquals("a tap on the preview hides the panel", View.VISIBLE, foot.getVisibility());
        assertFalse(camera.findViewById(R.id.recycler_ar_sticker).isShown());
    }

    @Test
    public void styleFilterStrengthIsKeptPerFilter() {
        CameraActivity camera = photoCamera(2);
        FURenderer fu = openPanel(camera, R.id.control_filter_constraint);
        camera.findViewById(R.id.radiogroup_style).performClick();
        SeekBar bar = camera.findViewById(R.id.filter_seek_bar);
        // The strength bar stays hidden until a style is chosen.
        assertEquals(View.GONE, bar.getVisibility());

        // Each style starts at 0.4, shown as progress 40. A drag to 70 sets 0.7 only for that
        // style, and picking it again later restores 0.7 and 70.
        tapItem(camera, R.id.recycler_style, 1);
        assertEquals("whiten", fu.getFilterName());
        assertEquals(0.4f, fu.getFilterLevel(), 0.001f);
        assertEquals(40, bar.getProgress());
        drag(camera, R.id.filter_seek_bar, 70);
        assertEquals(0.7f, fu.getFilterLevel(), 0.001f);

        tapItem(camera, R.id.recycler_style, 2);
        assertEquals("rosy", fu.getFilterName());
        assertEquals(0.4f, fu.getFilterLevel(), 0.001f);
        tapItem(camera, R.id.recycler_style, 1);
        assertEquals(0.7f, fu.getFilterLevel(), 0.001f);
        assertEquals(70, bar.getProgress());
    }

    @Test
    public void beautyLevelsCentredItemsAndReset() {
        CameraActivity camera = photoCamera(2);
        FURenderer fu = openPanel(camera, R.id.control_beauty_constraint);
        SeekBar bar = camera.findViewById(R.id.beauty_seek_bar);

        // Item 8 is a centred shape item: progress 50 stands for 0, so 100 gives 0.5 and 0 gives
        // -0.5 for intensity_chin.
        tapItem(camera, R.id.recycler_beautyshape, 8);
        assertEquals(50, bar.getProgress());
        drag(camera, R.id.beauty_seek_bar, 100);
        assertEquals(0.5f, fu.getBeautyLevel("intensity_chin"), 0.001f);
        drag(camera, R.id.beauty_seek_bar, 0);
        assertEquals(-0.5f, fu.getBeautyLevel("intensity_chin"), 0.001f);
        camera.findViewById(R.id.radiogroup_beautyskin).performClick();
        assertEquals("a tab switch keeps the shape", -0.5f, fu.getBeautyLevel("intensity_chin"), 0.001f);
        // A skin item is not centred. blur_level shows as 70, and a drag to 20 gives 0.2.
        tapItem(camera, R.id.recycler_beautyskin, 1);
        assertEquals(70, bar.getProgress());
        drag(camera, R.id.beauty_seek_bar, 20);
        assertEquals(0.2f, fu.getBeautyLevel("blur_level"), 0.001f);

        // Item 0 of the skin list resets: the bar hides, the chin goes back to 0 and blur goes
        // back to its 0.7 start.
        tapItem(camera, R.id.recycler_beautyskin, 0);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(0f, fu.getBeautyLevel("intensity_chin"), 0.001f);
        assertEquals(0.7f, fu.getBeautyLevel("blur_level"), 0.001f);
    }

    @Test
    public void simpleCameraAnswersWithTheSavedPathOrCancels() {
        // Only built and set up here; preview() is played inside shoot's argument list, before the
        // click.
        SimpleCameraActivity simple = Robolectric.buildActivity(SimpleCameraActivity.class).setup().get();
        shoot(simple, preview(simple), R.id.simplecamera_takepic);
        // The shot ends the screen with RESULT_OK and a FilePath extra naming a file that exists.
        assertEquals(Activity.RESULT_OK, shadowOf(simple).getResultCode());
        assertTrue(new File(shadowOf(simple).getResultIntent().getStringExtra("FilePath")).exists());
        assertTrue(simple.isFinishing());

        SimpleCameraActivity back = Robolectric.buildActivity(SimpleCameraActivity.class).setup().get();
        back.findViewById(R.id.simplecamera_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
    }

    @Test
    public void faceScreensCaptureToShowTx() {
        // The face screen opens the front camera, id 1, while the enhance screen below opens the
        // back one, id 0. Both capture straight to ShowTXActivity.
        TXFaceActivity tx = Robolectric.buildActivity(TXFaceActivity.class).setup().get();
        BaseCameraRenderer renderer = preview(tx);
        assertEquals("front camera", 1, ShadowCamera.getLastOpenedCameraId());
        Intent show = shoot(tx, renderer, R.id.txface_takepic);
        assertEquals(ShowTXActivity.class.getName(), show.getComponent().getClassName());
        assertTrue(new File(show.getStringExtra("FilePath")).exists());

        EnhanceShootActivity enhance = Robolectric.buildActivity(EnhanceShootActivity.class).setup().get();
        renderer = preview(enhance);
        assertEquals("back camera", 0, ShadowCamera.getLastOpenedCameraId());
        show = shoot(enhance, renderer, R.id.txface_takepic);
        assertEquals(ShowTXActivity.class.getName(), show.getComponent().getClassName());
    }
}
