/*
 * Robolectric tests run the camera's GIF mode and the screen that previews, saves and shares a
 * recorded GIF. A camera test switches modes by clicking tabs, which restart CameraActivity with a
 * "custom" extra. It then feeds synthetic frames through onDrawFrame while stepping the main
 * looper's clock, and decodes the file handed to SaveGifActivity. The save-screen tests open
 * SaveGifActivity on a GIF built by makeGif. They reach the private renderer and decoder by
 * reflection, and check the saved file through the media-scan broadcast and the shared file
 * through its FileProvider URI. The static isNeedProSave flag and the ACache "isVip" value are
 * shared with the app and changed by the subscription test.
 */
package com.bridavia.arcamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;

import com.bridavia.arcamera.activity.CameraActivity;
import com.bridavia.arcamera.activity.SaveGifActivity;
import com.bridavia.arcamera.activity.SubscriptionActivity;
import com.bridavia.arcamera.base.BaseNamaActivity;
import com.bridavia.arcamera.renderer.GifRenderer;
import com.bridavia.arcamera.utils.ACache;
import com.bridavia.arcamera.utils.water.GifWaterMarkUtil;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.faceunity.utils.Constant;
import com.faceunity.utils.FileUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GIF: recorded in the camera, previewed at two speeds, saved and shared with the watermark.
 * The camera samples frames on the wall clock: its package is instrumented so that clock is the
 * test's clock, and the choreographer follows it so the record button's arc runs its 6 s.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.bridavia.arcamera.activity")
public class GifTest {
    /**
     * The 4 x 4 identity matrix, passed for both matrix arguments of every fed camera frame.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private Application app;

    @BeforeClass
    public static void startServer() {
        // Started once, before any test of the class runs.
        TestServer.start();
    }

    @Before
    public void grantAndFolders() {
        app = RuntimeEnvironment.getApplication();
        // Constant's folders are fixed when first read, as on a device: the storage stays there
        // for the FileProvider.
        ShadowEnvironment.setExternalStorageDirectory(new File(Constant.PHOTO_FILE_PATH).getParentFile().getParentFile().toPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The saved GIF is expected directly in this folder; mkdirs does nothing if it already
        // exists.
        new File(Constant.PHOTO_FILE_PATH).mkdirs();
    }

    @Test
    public void cameraGifModeRecordsSixSecondsAndOpensSaveScreen() throws Exception {
        // Built with an empty intent, so this is the default camera mode, before the GIF tab is
        // clicked.
        CameraActivity full = Robolectric.buildActivity(CameraActivity.class).setup().get();
        full.findViewById(R.id.camera_type_gif).performClick();
        Intent gifMode = shadowOf(full).getNextStartedActivity();
        assertEquals(5, gifMode.getIntExtra("custom", 0));
        // A mode change starts a fresh CameraActivity with the new "custom" value and finishes the
        // current one, rather than switching in place.
        assertTrue(full.isFinishing());

        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, gifMode).setup().get();
        GLSurfaceView preview = cam.findViewById(R.id.camera_gl_surface);
        assertTrue(preview.getWidth() > 0);
        // In GIF mode the preview is laid out square.
        assertEquals(preview.getWidth(), preview.getHeight());

        // Paused, the choreographer runs frame callbacks only as the looper clock is advanced, so
        // the button's animation takes 6 s of test time.
        ShadowChoreographer.setPaused(true);
        cam.findViewById(R.id.control_take_pic).performClick();
        // The GL thread's frames, 50 ms apart for 6.5 s; the button stops the take at 6 s.
        for (int i = 0; i < 130; i++) {
            // Each buffer is 48 x 32 at 1.5 bytes per pixel, 2304 bytes.
            cam.onDrawFrame(new byte[48 * 32 * 3 / 2], 1, 48, 32, IDENTITY, IDENTITY, 0);
            // Advancing 50 ms moves the clock the camera samples and runs any main-thread work
            // that fell due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Polls for up to 20 s until the camera has started its next activity.
        Intent save = awaitStarted(cam);
        assertEquals(SaveGifActivity.class.getName(), save.getComponent().getClassName());
        File gif = new File(save.getStringExtra("FilePath"));
        // The recording lands in the external cache folder, not in the photo folder.
        assertEquals(FileUtils.getExternalCacheDir(cam), gif.getParentFile());
        StandardGifDecoder decoded = GifWaterMarkUtil.openGif(gif.getPath());
        // One frame each 150 ms (the first draw at least 125 ms after the last) from 0 to 6 s,
        // then the last one at the stop.
        assertEquals(6000 / 150 + 2, decoded.getFrameCount());
        // The 48 x 32 input comes out 32 wide and 48 tall: the width and height swap.
        assertEquals(32, decoded.getWidth());
        assertEquals(48, decoded.getHeight());
        assertEquals(130, decoded.getDelay(0)); // 125 ms in GIF's 10 ms steps

        cam.findViewById(R.id.camera_type_takepic).performClick();
        Intent photo = shadowOf(cam).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), photo.getComponent().getClassName());
        // Leaving GIF mode for photos takes "custom" from 5 to 2 and asks for photo taking with
        // isTakePic 1.
        assertEquals(2, photo.getIntExtra("custom", 0));
        assertEquals(1, photo.getIntExtra("isTakePic", 0));
    }

    @Test
    public void leavingGifForVideoUndoesThePlusThree() {
        // The GIF mode codes are the plain ones plus three: here 6 becomes 3 for video, as 5
        // became 2 for photos.
        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("custom", 6)).setup().get();
        cam.findViewById(R.id.camera_type_video).performClick();
        Intent video = shadowOf(cam).getNextStartedActivity();
        assertEquals(3, video.getIntExtra("custom", 0));
        assertEquals(2, video.getIntExtra("isTakePic", 0));
        assertTrue(cam.isFinishing());
    }

    @Test
    public void previewPlaysFramesAtTheSwitchedSpeed() throws Exception {
        SaveGifActivity activity = open(makeGif(Color.RED, Color.GREEN, Color.BLUE));
        // Private fields are read by reflection, through the field helper at the end.
        GifRenderer renderer = field(activity, "mGifRenderer");
        // The GL thread's part.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 300, 600);
        StandardGifDecoder decoder = field(renderer, "mDecoder");
        // Draws after these waits (ms) show these frames; the switch goes fast before draw 3
        // (the frame already due keeps its time) and back to normal before draw 6.
        int[] waits = {0, 124, 1, 125, 61, 1, 62, 124, 1};
        // Traced at 125 ms normal and 62 ms fast: t=0 f0, 124 f0, 125 f1; fast: 250 f2 (its 125 ms
        // kept), 311 f2, 312 f0 (wraps after three frames); normal: 374 f1 (its 62 ms kept), 498
        // f1, 499 f2.
        int[] frames = {0, 0, 1, 2, 2, 0, 1, 1, 2};
        for (int i = 0; i < waits.length; i++) {
            if (i == 3 || i == 6) {
                activity.findViewById(R.id.gif_speed).performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waits[i]));
            renderer.onDrawFrame(null);
            assertEquals("draw " + i, frames[i], decoder.getCurrentFrameIndex());
        }
        // Fast again; a surface made anew (the screen paused and resumed) keeps that speed.
        activity.findViewById(R.id.gif_speed).performClick();
        renderer.onSurfaceCreated(null, null);
        assertEquals(62, renderer.getDelay());
    }

    @Test
    public void saveWritesWatermarkedGifAtChosenSpeedAndGoesBack() throws Exception {
        SaveGifActivity activity = open(makeGif(Color.RED, Color.BLUE));
        // One click toggles the speed from normal to fast.
        activity.findViewById(R.id.gif_speed).performClick(); // fast
        activity.findViewById(R.id.save_onsave_img).performClick();
        // Waits up to 20 s for the save to finish the screen.
        TestSupport.await(activity::isFinishing, 20000);
        assertEquals(app.getString(R.string.save_gif_success), ShadowToast.getTextOfLatestToast());
        // The saved file's path is read from the media-scan broadcast sent after saving.
        Intent scan = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        File saved = new File(scan.getData().getPath());
        assertEquals(new File(Constant.PHOTO_FILE_PATH), saved.getParentFile());

        StandardGifDecoder decoded = GifWaterMarkUtil.openGif(saved.getPath());
        assertEquals(2, decoded.getFrameCount());
        int[] colors = {Color.RED, Color.BLUE};
        for (int color : colors) {
            decoded.advance();
            assertEquals(60, decoded.getNextDelay()); // 62 ms in GIF's 10 ms steps
            Bitmap frame = decoded.getNextFrame();
            // This pixel is far from the bottom-right corner, so it shows the plain source colour.
            assertNear(color, frame.getPixel(20, 20));
            // The watermark (white at alpha 160) a quarter wide at the bottom right.
            int wm = 0xFF000000 | blend(color >> 16) << 16 | blend(color >> 8) << 8 | blend(color);
            // The point (100, 112) of the 120 x 120 frame lies in the bottom-right quarter, where
            // the mark is.
            assertNear(wm, frame.getPixel(100, 112));
            // The same column higher up lies outside the mark.
            assertNear(color, frame.getPixel(100, 80));
        }
    }

    @Test
    public void shareWritesOnceThroughFileProviderAndSaveCopiesIt() throws Exception {
        SaveGifActivity activity = open(makeGif(Color.RED, Color.BLUE));
        activity.findViewById(R.id.save_onshare_img).performClick();
        // Share ends in a chooser that wraps the ACTION_SEND intent.
        Intent chooser = awaitStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] shared;
        // The content URI is resolved through the app's FileProvider and read whole.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            shared = in.readAllBytes();
        }
        // openGif takes a file path, so the shared bytes are written out first.
        File copy = new File(app.getCacheDir(), "shared.gif");
        Files.write(copy.toPath(), shared);
        StandardGifDecoder decoded = GifWaterMarkUtil.openGif(copy.getPath());
        assertEquals(2, decoded.getFrameCount());
        // No speed click was made, so the share is at normal speed.
        assertEquals(130, decoded.getDelay(0)); // normal speed, 125 ms

        // Two seconds of looper time pass, with pending main-thread work run, before the next
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.save_onshare_img).performClick();
        Intent again = awaitStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        // A second share hands out the same URI: the file is written once and reused.
        assertEquals(uri, again.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.save_onsave_img).performClick();
        TestSupport.await(activity::isFinishing, 20000);
        Intent scan = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        // Saving after a share copies the shared bytes as they are, without encoding again.
        assertArrayEquals(shared, Files.readAllBytes(new File(scan.getData().getPath()).toPath()));
    }

    @Test
    public void proRecordingOfNonVipOpensSubscriptionInsteadOfSaving() throws Exception {
        Field pro = BaseNamaActivity.class.getDeclaredField("isNeedProSave");
        pro.setAccessible(true);
        // The flag is static, so it is reset in the finally block to keep it from leaking into
        // other tests.
        pro.set(null, true);
        try {
            SaveGifActivity activity = open(makeGif(Color.RED));
            activity.findViewById(R.id.save_onsave_img).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            activity.findViewById(R.id.save_onshare_img).performClick();
            next = shadowOf(activity).getNextStartedActivity();
            assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
            assertFalse(activity.isFinishing());
            // While blocked, neither button finishes the screen or shows a toast.
            assertNull(ShadowToast.getLatestToast());

            // Once the user counts as VIP, the same save goes through to its success toast.
            ACache.staticPut("isVip", true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            activity.findViewById(R.id.save_onsave_img).performClick();
            TestSupport.await(activity::isFinishing, 20000);
            assertEquals(app.getString(R.string.save_gif_success), ShadowToast.getTextOfLatestToast());
        } finally {
            pro.set(null, false);
        }
    }

    @Test
    public void brokenSourceGifEndsShareAndSaveInFailureToasts() throws Exception {
        File broken = new File(app.getCacheDir(), "broken.gif");
        byte[] gif = Files.readAllBytes(new File(makeGif(Color.RED, Color.BLUE)).toPath());
        // The first 20 bytes of a valid GIF, so the file opens but cannot be decoded.
        Files.write(broken.toPath(), Arrays.copyOf(gif, 20));
        SaveGifActivity activity = open(broken.getPath());
        activity.findViewById(R.id.save_onshare_img).performClick();
        TestSupport.await(() -> ShadowToast.getLatestToast() != null, 20000);
        assertEquals(app.getString(R.string.toast_share_fail), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // After the failure toast, the pending main-thread work is run and no chooser has been
        // started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.save_onsave_img).performClick();
        // The second toast is the save failure; no media-scan broadcast follows, and the screen
        // stays open.
        TestSupport.await(() -> ShadowToast.shownToastCount() == 2, 20000);
        assertEquals(app.getString(R.string.save_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // A one-slot array, because the lambda can only capture effectively final locals.
        Intent[] next = new Intent[1];
        // Once an intent is found the first test short-circuits, so getNextStartedActivity, which
        // consumes the intent, is not called again.
        TestSupport.await(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 20000);
        return next[0];
    }

    private static SaveGifActivity open(String path) {
        // SaveGifActivity reads the GIF's path from its "FilePath" extra.
        return Robolectric.buildActivity(SaveGifActivity.class, new Intent().putExtra("FilePath", path)).setup().get();
    }

    /** A 120 x 120 GIF of one plain frame per colour. */
    private String makeGif(int... colors) {
        // Each call overwrites the same source.gif in the cache folder.
        File file = new File(app.getCacheDir(), "source.gif");
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        // The source's 200 ms differs from both 125 and 62 ms, so the delays checked in the
        // outputs come from the chosen speed.
        encoder.setDelay(200);
        encoder.start(file.getPath());
        for (int color : colors) {
            Bitmap frame = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            encoder.addFrame(frame);
        }
        encoder.finish();
        return file.getPath();
    }

    private static int blend(int channel) {
        // Mixes one channel with white at alpha 160 out of 255: c*95/255 + 160. Red (255, 0, 0)
        // gives (65025/255, 40800/255, 40800/255) = (255, 160, 160).
        return ((channel & 0xFF) * 95 + 255 * 160) / 255;
    }

    private static void assertNear(int expected, int actual) {
        // Compares blue, green and red, with shifts 0, 8 and 16, and ignores alpha. Each channel
        // may differ by up to 12, since GIF's palette can shift a colour a little.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                    Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) <= 12);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
