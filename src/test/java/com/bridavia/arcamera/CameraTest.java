package com.bridavia.arcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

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
        TestServer.start();
    }

    /**
     * The user allowed camera, microphone and storage; a back camera (id 0, sensor turned 90) and
     * a front one (id 1, 270), as on most phones.
     */
    @Before
    public void cameras() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    private static CameraActivity photoCamera(int custom) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("custom", custom)).setup().get();
        shadowOf(getMainLooper()).idle();
        camera.findViewById(R.id.camera_type_takepic).performClick();
        return camera;
    }

    /** Plays the GL thread: the surface comes, the camera opens and delivers one preview frame. */
    private static BaseCameraRenderer preview(Activity activity) {
        BaseCameraRenderer renderer = ReflectionHelpers.getField(activity, "mCameraRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        shadowOf(openCamera(renderer)).invokePreviewCallback(
                new byte[renderer.getCameraWidth() * renderer.getCameraHeight() * 3 / 2]);
        return renderer;
    }

    private static Camera openCamera(BaseCameraRenderer renderer) {
        return ReflectionHelpers.getField(renderer, "mCamera");
    }

    private static void later(long seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void tapTakesNextDrawnFrameToSaveScreen() {
        CameraActivity camera = photoCamera(2);
        BaseCameraRenderer renderer = preview(camera);
        renderer.onDrawFrame(null);
        assertNull(shadowOf(camera).getNextStartedActivity());

        camera.findViewById(R.id.control_take_pic).performClick();
        renderer.onDrawFrame(null);
        Intent save = shadowOf(camera).getNextStartedActivity();
        assertEquals(SavePhotoActivity.class.getName(), save.getComponent().getClassName());
        File photo = new File(save.getStringExtra("FilePath"));
        assertEquals(FileUtils.getExternalCacheDir(camera), photo.getParentFile());
        // The frame turned upright: the 640 x 480 preview is saved 480 wide, 640 high.
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(480, saved.getWidth());
        assertEquals(640, saved.getHeight());
        assertFalse("full screen shows the photo cropped as the preview", save.hasExtra("isCrop"));
        renderer.onDrawFrame(null);
        assertNull("one shot per tap", shadowOf(camera).getNextStartedActivity());

        // 16:9 shows the whole photo.
        CameraActivity wide = photoCamera(1);
        BaseCameraRenderer wideRenderer = preview(wide);
        wide.findViewById(R.id.control_take_pic).performClick();
        wideRenderer.onDrawFrame(null);
        assertFalse(shadowOf(wide).getNextStartedActivity().getBooleanExtra("isCrop", true));
    }

    @Test
    public void countdownShootsAfterThreeTwoOneOrOnNextTickWhenTurnedOff() {
        CameraActivity camera = photoCamera(2);
        BaseCameraRenderer renderer = preview(camera);
        View countDown = camera.findViewById(R.id.camera_count_down);
        View hint = camera.findViewById(R.id.count_hint_text);
        countDown.performClick();

        camera.findViewById(R.id.control_take_pic).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, hint.getVisibility());
        for (int second = 1; second <= 2; second++) {
            later(1);
            renderer.onDrawFrame(null);
            assertNull(shadowOf(camera).getNextStartedActivity());
        }
        assertEquals(View.GONE, hint.getVisibility());
        later(1);
        renderer.onDrawFrame(null);
        assertEquals(SavePhotoActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());

        // The countdown stays on; turned off while counting, the next tick shoots.
        camera.findViewById(R.id.control_take_pic).performClick();
        shadowOf(getMainLooper()).idle();
        countDown.performClick();
        renderer.onDrawFrame(null);
        assertNull(shadowOf(camera).getNextStartedActivity());
        later(1);
        renderer.onDrawFrame(null);
        assertEquals(SavePhotoActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratioPopupRestartsTheCameraWithItsCustom() {
        int[][] choices = {{R.id.camerascale_full, 2}, {R.id.camerascale_169, 1}, {R.id.camerascale_43, 3}};
        for (int[] choice : choices) {
            CameraActivity camera = photoCamera(2);
            camera.findViewById(R.id.camera_scale_switch).performClick();
            PopupWindow popup = shadowOf(camera.getApplication()).getLatestPopupWindow();
            ((RadioButton) popup.getContentView().findViewById(choice[0])).performClick();
            Intent next = shadowOf(camera).getNextStartedActivity();
            assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(choice[1], next.getIntExtra("custom", 0));
            assertTrue(camera.isFinishing());
        }

        CameraActivity wide = photoCamera(1);
        assertEquals(1, BaseCameraRenderer.getCameraScaleClass());
        assertEquals("h,9:16", ((ConstraintLayout.LayoutParams) wide.findViewById(R.id.camera_gl_surface)
                .getLayoutParams()).dimensionRatio);
        CameraActivity fourThree = photoCamera(3);
        assertEquals("h,3:4", ((ConstraintLayout.LayoutParams) fourThree.findViewById(R.id.camera_gl_surface)
                .getLayoutParams()).dimensionRatio);
    }

    @Test
    public void switchCameraAndTapToFocusWithExposureBar() throws Exception {
        CameraActivity camera = photoCamera(2);
        BaseCameraRenderer renderer = preview(camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = openCamera(renderer);

        camera.findViewById(R.id.camera_change_camera).performClick();
        TestSupport.await(() -> ShadowCamera.getLastOpenedCameraId() == 0, 5000);
        assertTrue(shadowOf(front).isReleased());
        Camera back = openCamera(renderer);
        Camera.Parameters parameters = back.getParameters();
        parameters.set("min-exposure-compensation", -4);
        parameters.set("max-exposure-compensation", 4);
        shadowOf(parameters).setMaxNumFocusAreas(1);

        SeekBar light = camera.findViewById(R.id.camera_light_seek);
        View cover = camera.getWindow().getDecorView();
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cover.getWidth() / 2f, cover.getHeight() / 2f, 0);
        camera.dispatchTouchEvent(tap);
        assertEquals(View.VISIBLE, light.getVisibility());
        assertEquals(50, light.getProgress());
        assertEquals(1, back.getParameters().getFocusAreas().size());

        light.setProgress(75);
        assertEquals(2, back.getParameters().getExposureCompensation());
        assertEquals(0.75f, renderer.getExposureCompensation(), 0.001f);
        later(1);
        assertEquals(View.VISIBLE, light.getVisibility());
        later(2);
        assertEquals(View.GONE, light.getVisibility());
        camera.dispatchTouchEvent(tap);
        assertEquals(75, light.getProgress());
    }

    @Test
    public void panelShownHidesFootAndTapOnPreviewBringsItBack() {
        CameraActivity camera = photoCamera(2);
        View foot = camera.findViewById(R.id.camera_footview);
        View modes = camera.findViewById(R.id.camera_type);
        camera.findViewById(R.id.control_ar_constraint).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.INVISIBLE, foot.getVisibility());
        assertEquals(View.INVISIBLE, modes.getVisibility());
        View panel = camera.findViewById(R.id.recycler_avatar);
        assertTrue(panel.isShown());

        View root = camera.getWindow().getDecorView();
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 3f, 0));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, foot.getVisibility());
        assertEquals(View.VISIBLE, modes.getVisibility());
        assertFalse(panel.isShown());
    }

    private static void tapItem(Activity activity, int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        later(2);
    }

    @Test
    public void stickerAndCartoonChoicesReachRendererAndProMarksTheShot() {
        CameraActivity camera = photoCamera(2);
        BaseCameraRenderer renderer = preview(camera);
        FURenderer fu = ReflectionHelpers.getField(camera, "mFURenderer");
        camera.findViewById(R.id.control_ar_constraint).performClick();
        shadowOf(getMainLooper()).idle();
        tapItem(camera, R.id.recycler_avatar, 1);
        assertEquals("avatar_round_face", fu.getEffect().getBundleName());
        camera.findViewById(R.id.radiogroup_ar_sticker).performClick();
        tapItem(camera, R.id.recycler_ar_sticker, 3);
        assertEquals("sticker_white_teeth", fu.getEffect().getBundleName());

        camera.findViewById(R.id.control_filter_constraint).performClick();
        shadowOf(getMainLooper()).idle();
        tapItem(camera, R.id.recycler_cartoon, 1);
        assertEquals(1, fu.getCartoonFilter());

        camera.findViewById(R.id.control_take_pic).performClick();
        renderer.onDrawFrame(null);
        assertTrue("the pro sticker marks the shot", BaseNamaActivity.isNeedProSave());

        camera.findViewById(R.id.control_ar_constraint).performClick();
        shadowOf(getMainLooper()).idle();
        tapItem(camera, R.id.recycler_ar_sticker, 0);
        assertEquals("none", fu.getEffect().getBundleName());
        camera.findViewById(R.id.control_take_pic).performClick();
        renderer.onDrawFrame(null);
        assertFalse(BaseNamaActivity.isNeedProSave());
    }

    private static void drag(Activity activity, int seekBarId, int progress) {
        SeekBar bar = activity.findViewById(seekBarId);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test
    public void styleFilterStrengthIsKeptPerFilter() {
        CameraActivity camera = photoCamera(2);
        FURenderer fu = ReflectionHelpers.getField(camera, "mFURenderer");
        camera.findViewById(R.id.control_filter_constraint).performClick();
        shadowOf(getMainLooper()).idle();
        camera.findViewById(R.id.radiogroup_style).performClick();
        SeekBar bar = camera.findViewById(R.id.filter_seek_bar);
        assertEquals(View.GONE, bar.getVisibility());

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
        tapItem(camera, R.id.recycler_style, 0);
        assertEquals("origin", fu.getFilterName());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void beautyLevelsCentredItemsAndReset() {
        CameraActivity camera = photoCamera(2);
        FURenderer fu = ReflectionHelpers.getField(camera, "mFURenderer");
        camera.findViewById(R.id.control_beauty_constraint).performClick();
        shadowOf(getMainLooper()).idle();
        SeekBar bar = camera.findViewById(R.id.beauty_seek_bar);

        tapItem(camera, R.id.recycler_beautyshape, 8);
        assertEquals(50, bar.getProgress());
        drag(camera, R.id.beauty_seek_bar, 100);
        assertEquals(0.5f, fu.getBeautyLevel("intensity_chin"), 0.001f);
        drag(camera, R.id.beauty_seek_bar, 0);
        assertEquals(-0.5f, fu.getBeautyLevel("intensity_chin"), 0.001f);
        tapItem(camera, R.id.recycler_beautyshape, 7);
        drag(camera, R.id.beauty_seek_bar, 30);
        assertEquals(0.3f, fu.getBeautyLevel("eye_enlarge"), 0.001f);
        camera.findViewById(R.id.radiogroup_beautyskin).performClick();
        tapItem(camera, R.id.recycler_beautyskin, 1);
        assertEquals(70, bar.getProgress());
        drag(camera, R.id.beauty_seek_bar, 20);
        assertEquals(0.2f, fu.getBeautyLevel("blur_level"), 0.001f);

        tapItem(camera, R.id.recycler_beautyskin, 0);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(0f, fu.getBeautyLevel("intensity_chin"), 0.001f);
        assertEquals(0f, fu.getBeautyLevel("eye_enlarge"), 0.001f);
        assertEquals(0.7f, fu.getBeautyLevel("blur_level"), 0.001f);
    }

    @Test
    public void simpleCameraAnswersWithTheSavedPathOrCancels() {
        SimpleCameraActivity simple = Robolectric.buildActivity(SimpleCameraActivity.class).setup().get();
        BaseCameraRenderer renderer = preview(simple);
        simple.findViewById(R.id.simplecamera_takepic).performClick();
        renderer.onDrawFrame(null);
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
        TXFaceActivity tx = Robolectric.buildActivity(TXFaceActivity.class).setup().get();
        BaseCameraRenderer renderer = preview(tx);
        assertEquals("front camera", 1, ShadowCamera.getLastOpenedCameraId());
        tx.findViewById(R.id.txface_takepic).performClick();
        renderer.onDrawFrame(null);
        Intent show = shadowOf(tx).getNextStartedActivity();
        assertEquals(ShowTXActivity.class.getName(), show.getComponent().getClassName());
        assertTrue(new File(show.getStringExtra("FilePath")).exists());

        EnhanceShootActivity enhance = Robolectric.buildActivity(EnhanceShootActivity.class).setup().get();
        renderer = preview(enhance);
        assertEquals("back camera", 0, ShadowCamera.getLastOpenedCameraId());
        enhance.findViewById(R.id.txface_takepic).performClick();
        renderer.onDrawFrame(null);
        show = shadowOf(enhance).getNextStartedActivity();
        assertEquals(ShowTXActivity.class.getName(), show.getComponent().getClassName());
    }

    private static Uri picture(Activity activity, String name, int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void albumPickOnFaceScreenChecksThePictureSize() throws Exception {
        TXFaceActivity tx = Robolectric.buildActivity(TXFaceActivity.class).setup().get();
        tx.findViewById(R.id.txface_photo_iv).performClick();
        Intent pick = shadowOf(tx).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        shadowOf(tx).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(tx, "big.png", 2000, 2000)));
        assertEquals("所选图片太大！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tx).getNextStartedActivity());

        Uri small = picture(tx, "small.png", 1080, 1920);
        shadowOf(tx).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(small));
        Intent show = shadowOf(tx).getNextStartedActivity();
        assertEquals(ShowTXActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(small.getPath(), show.getStringExtra("FilePath"));

        shadowOf(tx).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(tx.getCacheDir(), "gone.png"))));
        assertEquals(tx.getString(R.string.image_file_does_not_exist), ShadowToast.getTextOfLatestToast());
    }
}
