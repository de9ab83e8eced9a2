/*
 * Robolectric tests that drive the camera, save, import-trim and effects screens end to end and
 * then check the files they write. device() runs before each test: it sets the screen size,
 * empties the public video and photo folders, resets FileProvider and grants permissions.
 * noProShot() runs after each test and clears the static pro flags a test may have set. Each clip
 * is made with ffmpeg by clip(), then handed to the media shadows by register(), and for the trim
 * strip by frames(); this must happen before a screen opens the clip. frame() and difference()
 * compare decoded pixels, and seconds() reads a clip's length. showSurface(), pauseFrames() and
 * playFrames() stand in for the GL thread and the frame clock.
 */
package com.bridavia.arcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridavia.arcamera.activity.CameraActivity;
import com.bridavia.arcamera.activity.ImprotVideoPreviewActivity;
import com.bridavia.arcamera.activity.SaveImportVideoActivity;
import com.bridavia.arcamera.activity.SaveVideoActivity;
import com.bridavia.arcamera.activity.ShowVideoActivity;
import com.bridavia.arcamera.activity.SubscriptionActivity;
import com.bridavia.arcamera.base.BaseActivity;
import com.bridavia.arcamera.base.BaseNamaActivity;
import com.bridavia.arcamera.renderer.VideoRenderer;
import com.bridavia.arcamera.ui.RecordBtn;
import com.bridavia.arcamera.ui.controlfragment.BaseControlFragment;
import com.bridavia.arcamera.utils.ACache;
import com.faceunity.utils.Constant;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video: recording in the camera, saving and sharing it, importing and trimming a clip, effects on
 * it and saving the result. The clips are made with ffmpeg and registered with the media shadows as
 * Android's media framework would read them; the tests drive the renderers' callbacks as the GL
 * thread would. MediaCodec encodes nothing here, so a recording's file is made and dropped as on a
 * device but stays empty.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {

    @BeforeClass
    public static void startServer() {
        // Runs once before this class's tests; TestServer.start reuses the running server.
        TestServer.start();
    }

    @Before
    public void device() {
        // What the main screen reads on its first layout; the public folders, empty.
        BaseActivity.ScreenWidth = 320;
        BaseActivity.ScreenHeight = 470;
        // Later tests take listFiles()[0] as the saved file, so both folders must start empty;
        // mkdirs makes listFiles non-null on a first run.
        for (String folder : new String[]{Constant.VIDEO_FILE_PATH, Constant.PHOTO_FILE_PATH}) {
            new File(folder).mkdirs();
            for (File file : new File(folder).listFiles()) {
                file.delete();
            }
        }
        // The folders were just emptied, so the provider must map its roots again.
        freshFileProvider();
        // Granted up front so no screen stops to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void noProShot() {
        // Tests that set these static flags would otherwise leave them on for the next test.
        ReflectionHelpers.setStaticField(BaseNamaActivity.class, "isNeedProSave", false);
        ReflectionHelpers.setStaticField(BaseControlFragment.class, "IS_USE_PRO_AR", false);
        freshFileProvider();
    }

    /**
     * Frames come only as the test's clock passes, as on a device. Unpaused, Robolectric plays the
     * record button's 15 s arc through in the idle that starts it, so the take stops at once and
     * the indicator may be hidden again before a test sees it.
     */
    static void pauseFrames() {
        // While paused, frame callbacks run only as the looper's clock is advanced.
        ShadowChoreographer.setPaused(true);
    }

    /** Lets the time pass in frames 50 ms apart: a single jump would count as one late frame. */
    static void playFrames(int millis) {
        // E.g. 14000 ms runs 280 steps of 50 ms each.
        for (int t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Each test has its own folders: FileProvider reads its roots afresh, as in a new process. */
    static void freshFileProvider() {
        // Empties FileProvider's static cache so the next Uri lookup builds its roots again.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    // ---- 1. record in the camera

    @Test
    public void recordInCameraOpensSaveScreen() throws Exception {
        // With "custom" 2 the save screen is told isCrop true; the next test uses 1 and expects
        // false.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("custom", 2).putExtra("isTakePic", 2)).setup().get();
        RecordBtn button = camera.findViewById(R.id.control_take_pic);
        // Must come before the click: the click's own idle would otherwise play the whole arc.
        pauseFrames();
        button.performClick();
        // The muxer and encoders start off the UI thread; the GL thread attaches the video encoder.
        View recording = camera.findViewById(R.id.enabled_camera_type);
        // The recording indicator shows once the encoders have started.
        TestSupport.await(() -> recording.getVisibility() == View.VISIBLE, 10000);
        // A second click ends the take.
        button.performClick();
        TestSupport.await(() -> shadowOf(camera).peekNextStartedActivity() != null, 15000);
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(SaveVideoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isCrop", false));
        File file = new File(next.getStringExtra("FilePath"));
        assertTrue(file.exists());
        // The take is written in the external cache, not yet in the public folder.
        assertTrue(file.getPath().startsWith(camera.getExternalCacheDir().getPath()));
        // no encoder thread died on the way (the crash handler keeps a file of each)
        assertFalse(new File(camera.getFilesDir(), "crash").exists());
    }

    @Test
    public void recordingStopsAtMaxAndIsNotCropBesideFullScreen() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("custom", 1).putExtra("isTakePic", 2)).setup().get();
        pauseFrames();
        camera.findViewById(R.id.control_take_pic).performClick();
        View recording = camera.findViewById(R.id.enabled_camera_type);
        TestSupport.await(() -> recording.getVisibility() == View.VISIBLE, 10000);
        // 14 s is short of the 15 s arc, so no save screen yet; the further 2 s pass it and the
        // take stops by itself.
        playFrames(14000);
        assertNull(shadowOf(camera).peekNextStartedActivity());
        playFrames(2000);
        TestSupport.await(() -> shadowOf(camera).peekNextStartedActivity() != null, 15000);
        // The default true means a false here proves the extra was sent as false.
        assertFalse(shadowOf(camera).getNextStartedActivity().getBooleanExtra("isCrop", true));
    }

    // ---- 2. save and share a recorded video

    @Test
    public void saveRecordedVideoDrawsWatermark() throws Exception {
        File clip = clip(2, true);
        SaveVideoActivity save = saveVideo(clip);
        save.findViewById(R.id.save_onsave_img).performClick();
        // Saving encodes the clip again, so it may take up to 20 s.
        TestSupport.await(save::isFinishing, 20000);
        assertEquals(save.getString(R.string.save_video_success), ShadowToast.getTextOfLatestToast());
        // The only file, since device() emptied the folder.
        File saved = new File(Constant.VIDEO_FILE_PATH).listFiles()[0];
        // The saved file is announced to the media scanner.
        Intent scan = shadowOf(save).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        // The watermark covers (20, 20) to (60, 33) of the 160x120 frame; the rest is unchanged but
        // for the re-encoding's loss (which differs between encoder versions), far below the mark's.
        byte[] before = frame(clip, 0), after = frame(saved, 0);
        // The mark's box is 40x13 pixels; the rest is rows 40 to 119 at full width. E.g. a rest of
        // 2 needs a mark above 40, since 5 × 2 = 10 is lower.
        double mark = difference(before, after, 20, 20, 60, 33), rest = difference(before, after, 0, 40, 160, 120);
        assertTrue("watermark " + mark + ", rest " + rest, mark > 40 && mark > 5 * rest);
        // Re-encoding keeps the length to within 0.1 s.
        assertEquals(seconds(clip), seconds(saved), 0.1);
    }

    @Test
    public void shareMakesCacheFileAndLaterSaveCopiesIt() throws Exception {
        SaveVideoActivity save = saveVideo(clip(2, true));
        save.findViewById(R.id.save_onshare_img).performClick();
        // The shared file is encoded first, for up to 20 s.
        TestSupport.await(() -> shadowOf(save).peekNextStartedActivity() != null, 20000);
        Intent chooser = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's FileProvider authority.
        assertEquals("com.bridavia.arcamera.fileprovider", uri.getAuthority());
        // The Uri's last segment is the file's name in the external cache.
        File shared = new File(save.getExternalCacheDir(), uri.getLastPathSegment());
        assertTrue(shared.length() > 0);

        shadowOf(save.getMainLooper()).idleFor(Duration.ofSeconds(2));
        save.findViewById(R.id.save_onsave_img).performClick();
        TestSupport.await(save::isFinishing, 5000);
        File saved = new File(Constant.VIDEO_FILE_PATH).listFiles()[0];
        // Same bytes: the save reuses the watermarked share file rather than encoding again.
        assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void shareThenSubscribeThenSaveGivesPlainCopy() throws Exception {
        File clip = clip(2, true);
        SaveVideoActivity save = saveVideo(clip);
        save.findViewById(R.id.save_onshare_img).performClick();
        TestSupport.await(() -> shadowOf(save).peekNextStartedActivity() != null, 20000);
        // Becoming VIP after the share changes what the save writes.
        ACache.staticPut("isVip", true);
        shadowOf(save.getMainLooper()).idleFor(Duration.ofSeconds(2));
        save.findViewById(R.id.save_onsave_img).performClick();
        TestSupport.await(save::isFinishing, 5000);
        File saved = new File(Constant.VIDEO_FILE_PATH).listFiles()[0];
        // Now the clip's own bytes are saved, not the watermarked share file.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void vipGetsPlainCopyAndProShotNeedsSubscription() throws Exception {
        File clip = clip(2, true);
        // With this flag set, a non-VIP save must go to the subscription; noProShot clears it
        // afterwards.
        ReflectionHelpers.setStaticField(BaseNamaActivity.class, "isNeedProSave", true);
        SaveVideoActivity pro = saveVideo(clip);
        pro.findViewById(R.id.save_onsave_img).performClick();
        Intent next = shadowOf(pro).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        // The screen stays open, waiting on the subscription.
        assertFalse(pro.isFinishing());

        ACache.staticPut("isVip", true);
        SaveVideoActivity vip = saveVideo(clip);
        // A VIP is not offered watermark removal.
        assertEquals(View.GONE, vip.findViewById(R.id.save_video_remove_watermark).getVisibility());
        vip.findViewById(R.id.save_onsave_img).performClick();
        TestSupport.await(vip::isFinishing, 5000);
        File saved = new File(Constant.VIDEO_FILE_PATH).listFiles()[0];
        // Even with the pro flag still set, a VIP gets the clip unchanged.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void failedSaveOrShareToasts() throws Exception {
        File clip = clip(2, true);
        SaveVideoActivity save = saveVideo(clip);
        // The clip is spoiled after the screen has opened, so both the save and the share fail
        // when they read it.
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        save.findViewById(R.id.save_onsave_img).performClick();
        TestSupport.await(() -> save.getString(R.string.save_fail).equals(ShadowToast.getTextOfLatestToast()), 10000);
        shadowOf(save.getMainLooper()).idleFor(Duration.ofSeconds(2));
        save.findViewById(R.id.save_onshare_img).performClick();
        TestSupport.await(() -> save.getString(R.string.toast_share_fail).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(save.isFinishing());
        assertNull(shadowOf(save).getNextStartedActivity());
        // On failure nothing is started, the screen stays open and nothing is saved.
        assertEquals(0, new File(Constant.VIDEO_FILE_PATH).list().length);
    }

    // ---- 3. import and trim

    @Test
    public void pickedVideoIsTrimmedByTheBorders() throws Exception {
        File clip = clip(3, true);
        // Thumbnails must be registered before the trim screen asks for them.
        frames(clip);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // This button starts a video pick.
        camera.findViewById(R.id.control_photo_constraint).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivity();
        // Returning the clip's Uri makes the camera screen open the preview.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        Intent preview = shadowOf(camera).getNextStartedActivity();
        assertEquals(ImprotVideoPreviewActivity.class.getName(), preview.getComponent().getClassName());

        // The preview intent, which carries the Uri as data, builds the trim screen.
        ImprotVideoPreviewActivity trim = Robolectric.buildActivity(ImprotVideoPreviewActivity.class, preview).setup().get();
        showSurface(trim, R.id.import_video_preview_glsurfacevive);
        LinearLayout thumbs = trim.findViewById(R.id.local_imgs_view);
        // One thumbnail per tenth of the clip, as frames() registered.
        TestSupport.await(() -> thumbs.getChildCount() == 10, 5000);
        View strip = trim.findViewById(R.id.local_thumb_view);
        int w = strip.getWidth();
        // Borders at 0.34 and 0.68 of the strip: from 1.02 s for 1.02 s.
        drag(strip, 0, w * 0.34f);
        // The right border is dragged from the strip's end.
        drag(strip, w, w * 0.68f);
        trim.findViewById(R.id.done).performClick();
        TestSupport.await(() -> shadowOf(trim).peekNextStartedActivity() != null, 20000);
        Intent show = shadowOf(trim).getNextStartedActivity();
        assertEquals(ShowVideoActivity.class.getName(), show.getComponent().getClassName());
        File trimmed = new File(show.getStringExtra("FilePath"));
        // Stream-copied: the length and the first frame depend on where the keyframes and packets fall.
        assertEquals(1.02, seconds(trimmed), 0.3);
        // The first frame is one of the clip's from within 0.2 s of the cut, not its start.
        byte[] first = frame(trimmed, 0);
        double nearest = Double.MAX_VALUE;
        // At 25 fps frame i lies at i × 0.04 s: i = 20 is 0.80 s and i = 31 is 1.24 s, around the
        // 1.02 s cut.
        for (int i = 20; i <= 31; i++) {
            nearest = Math.min(nearest, difference(frame(clip, i * 0.04), first, 0, 0, 160, 120));
        }
        // A mean under 1 means the trimmed frame matches one of these frames.
        assertTrue("nearest " + nearest, nearest < 1);
        // Clearly unlike the clip's first frame, so the cut did not start at 0.
        assertTrue(difference(frame(clip, 0), first, 0, 0, 160, 120) > 5);
    }

    @Test
    public void untouchedClipIsCopiedWhole() throws Exception {
        // No borders are moved, so done copies the whole clip.
        File clip = clip(2, false);
        ImprotVideoPreviewActivity trim = Robolectric.buildActivity(ImprotVideoPreviewActivity.class,
                new Intent().setData(Uri.fromFile(clip))).setup().get();
        trim.findViewById(R.id.done).performClick();
        // The start is read at once, with no wait, so it must be recorded by the time the click
        // returns.
        File copy = new File(shadowOf(trim).getNextStartedActivity().getStringExtra("FilePath"));
        // A new file, with the same bytes as the clip.
        assertFalse(copy.equals(clip));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void clipsUnderOneOrOverSixtySecondsGoBack() throws Exception {
        // 0.6 s is too short and 61 s too long; both get the same hint and close the screen.
        for (double seconds : new double[]{0.6, 61}) {
            ImprotVideoPreviewActivity trim = Robolectric.buildActivity(ImprotVideoPreviewActivity.class,
                    new Intent().setData(Uri.fromFile(clip(seconds, false)))).setup().get();
            // Runs the checks the screen posts after opening.
            shadowOf(trim.getMainLooper()).idle();
            // The toast has its own layout; the hint is read from its text view.
            TextView hint = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_hint_text);
            assertEquals(trim.getString(R.string.video_time_long), hint.getText().toString());
            assertTrue(trim.isFinishing());
        }
    }

    // ---- 4. effects on the imported video

    @Test
    public void effectsOnImportLoopAndDoneOpensSaveScreen() throws Exception {
        File clip = clip(2, true);
        ShowVideoActivity show = Robolectric.buildActivity(ShowVideoActivity.class,
                new Intent().putExtra("FilePath", clip.getPath())).setup().get();
        // Creating the surface starts the player.
        VideoRenderer renderer = showSurface(show, R.id.show_video_gl_surface);
        MediaPlayer player = ReflectionHelpers.getField(renderer, "mMediaPlayer");
        assertTrue(player.isPlaying());
        // 2.1 s is past the 2 s clip's end, so still playing means it loops.
        shadowOf(show.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(player.isPlaying());
        // The sticker panel opens first; its fourth avatar is a pro one.
        RecyclerView avatars = show.findViewById(R.id.recycler_avatar);
        // Position 3 is the fourth avatar.
        avatars.findViewHolderForAdapterPosition(3).itemView.performClick();
        // One frame is drawn, as the GL thread would after the choice.
        renderer.onDrawFrame(null);
        show.findViewById(R.id.done).performClick();
        Intent next = shadowOf(show).getNextStartedActivity();
        assertEquals(SaveImportVideoActivity.class.getName(), next.getComponent().getClassName());
        // The save screen gets the original clip's path.
        assertEquals(clip.getPath(), next.getStringExtra("FilePath"));
        // A pro effect by a non-VIP leads to the subscription instead of the save.
        SaveImportVideoActivity save = Robolectric.buildActivity(SaveImportVideoActivity.class, next).setup().get();
        // Pro effect and no VIP: the save opens the subscription.
        save.findViewById(R.id.save_onsave_img).performClick();
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(save).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 5. save and share the processed import

    @Test
    public void processedImportIsRecordedThenSharedAndSaved() throws Exception {
        File clip = clip(2, true);
        SaveImportVideoActivity save = Robolectric.buildActivity(SaveImportVideoActivity.class,
                new Intent().putExtra("FilePath", clip.getPath())).setup().get();
        // Creating the surface starts recording the processed clip into the external cache.
        VideoRenderer renderer = showSurface(save, R.id.save_video_gl_surface);
        // The recording's file, the only one there (see the next test).
        File recording = save.getExternalCacheDir().listFiles()[0];
        for (int i = 0; i < 3; i++) {
            // Three frames are drawn, as the GL thread would while the clip plays.
            renderer.onDrawFrame(null);
        }
        save.findViewById(R.id.save_onshare_img).performClick();
        shadowOf(save.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At 1 s the 2 s clip is still recording, so nothing has started yet.
        assertNull(shadowOf(save).peekNextStartedActivity());
        // The clip ends: the recording stops, then the share goes on.
        TestSupport.await(() -> shadowOf(save).peekNextStartedActivity() != null, 15000);
        Intent send = shadowOf(save).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.bridavia.arcamera.fileprovider", uri.getAuthority());
        // The file shared is the recording itself.
        assertEquals(recording.getName(), uri.getLastPathSegment());

        shadowOf(save.getMainLooper()).idleFor(Duration.ofSeconds(2));
        save.findViewById(R.id.save_onsave_img).performClick();
        // Runs the posted save before it is checked.
        shadowOf(save.getMainLooper()).idle();
        assertTrue(save.isFinishing());
        assertEquals(save.getString(R.string.save_video_success), ShadowToast.getTextOfLatestToast());
        // This save is expected in the photo folder, not the video folder.
        File saved = new File(Constant.PHOTO_FILE_PATH).listFiles()[0];
        assertEquals(Uri.fromFile(saved), shadowOf(save).getBroadcastIntents().get(0).getData());
    }

    @Test
    public void leavingMidRecordingDropsThePartialFile() throws Exception {
        ActivityController<SaveImportVideoActivity> controller = Robolectric.buildActivity(SaveImportVideoActivity.class,
                new Intent().putExtra("FilePath", clip(2, true).getPath())).setup();
        SaveImportVideoActivity save = controller.get();
        showSurface(save, R.id.save_video_gl_surface);
        // Just the recording started with the surface.
        assertEquals(1, save.getExternalCacheDir().list().length);
        save.findViewById(R.id.save_onsave_img).performClick();
        // Leaving while the save waits for the recording to end.
        controller.pause().stop();
        // The partial recording is deleted.
        TestSupport.await(() -> save.getExternalCacheDir().list().length == 0, 15000);
        shadowOf(save.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, new File(Constant.PHOTO_FILE_PATH).list().length);
        // Nothing was saved and the screen did not finish.
        assertFalse(save.isFinishing());
    }

    // ---- the host's part: clips made with ffmpeg, registered as Android's media framework reads them

    private static int clips;

    /** A 160x120 test-pattern clip of the given seconds, with a tone when audio is asked. */
    static File clip(double seconds, boolean audio) throws Exception {
        // A running count keeps each clip's name unique within the run.
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip" + (clips++) + ".mp4");
        // lavfi's testsrc makes a moving pattern at 160x120 and 25 fps.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-nostdin", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=25"));
        if (audio) {
            // A 440 Hz sine, encoded as AAC.
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440", "-c:a", "aac"));
        }
        // -t cuts every input to the length. -g 5 puts a keyframe every 5 frames (0.2 s at 25
        // fps), which bounds how far a stream-copied cut can land from the asked time.
        cmd.addAll(Arrays.asList("-t", String.valueOf(seconds), "-c:v", "libx264", "-preset", "ultrafast", "-g", "5",
                "-pix_fmt", "yuv420p", out.getPath()));
        run(cmd.toArray(new String[0]));
        // Registered before returning, so a screen can read the clip at once.
        register(out);
        return out;
    }

    /** Registers the file's size and length as the media framework would read them, by path and by Uri. */
    static void register(File file) throws Exception {
        // The output is the stream line then the format line, e.g. "160x120" and "2.000000";
        // splitting on white space gives the size first and the length second.
        String[] probe = new String(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "csv=p=0:s=x", file.getPath())).trim().split("\\s+");
        String[] size = probe[0].split("x");
        // E.g. 2.000000 s becomes 2000 ms.
        int ms = (int) Math.round(Double.parseDouble(probe[1]) * 1000);
        // Both the path and the Uri are registered, since screens may open the clip either way.
        for (DataSource source : Arrays.asList(DataSource.toDataSource(file.getPath()),
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)))) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            // The duration as above, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
    }

    /** Registers the frames at the tenths of the clip (the times the strip asks for) by Uri. */
    static void frames(File file) throws Exception {
        long ms = Math.round(seconds(file) * 1000);
        for (int i = 1; i <= 10; i++) {
            // E.g. a 3 s clip: ms = 3000, so us = 300000 × i. The last, 3000000 µs, is the very
            // end, so the seek is capped 50 ms earlier at 2.95 s to land on a real frame.
            long us = ms / 10 * 1000 * i;
            byte[] png = run("ffmpeg", "-v", "error", "-ss", String.valueOf(Math.min(us, ms * 1000 - 50000) / 1e6),
                    "-i", file.getPath(), "-frames:v", "1", "-f", "image2pipe", "-c:v", "png", "-");
            // Registered at the uncapped time, the one the strip asks for.
            ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), Uri.fromFile(file), us,
                    BitmapFactory.decodeByteArray(png, 0, png.length));
        }
    }

    static double seconds(File file) throws Exception {
        // ffprobe prints the length in seconds, e.g. 2.000000.
        return Double.parseDouble(new String(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getPath())).trim());
    }

    /** The frame at the given second as 160x120 RGB bytes. */
    static byte[] frame(File file, double at) throws Exception {
        // -ss after -i decodes up to the time instead of jumping to a keyframe; rgb24 at 160x120
        // gives 57600 bytes.
        return run("ffmpeg", "-v", "error", "-i", file.getPath(), "-ss", String.valueOf(at), "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
    }

    /** The mean difference of the RGB values of two frames inside [left, right) x [top, bottom). */
    static double difference(byte[] a, byte[] b, int left, int top, int right, int bottom) {
        long sum = 0;
        for (int y = top; y < bottom; y++) {
            // A row's bytes start at (y × 160 + left) × 3, e.g. y = 20, left = 20 gives 9660; &
            // 255 reads each byte as 0..255.
            for (int i = (y * 160 + left) * 3; i < (y * 160 + right) * 3; i++) {
                sum += Math.abs((a[i] & 255) - (b[i] & 255));
            }
        }
        // Divided by three channels times the box's pixels, e.g. 3 × 40 × 13 = 1560 for the
        // watermark box.
        return sum / (3.0 * (right - left) * (bottom - top));
    }

    static byte[] run(String... cmd) throws Exception {
        // ffmpeg's errors go to the test's own output.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            // Output is read to the end before waiting, so the process cannot block on a full
            // pipe.
            in.transferTo(out);
        }
        // A non-zero exit fails the test and shows the command.
        assertEquals(Arrays.toString(cmd), 0, p.waitFor());
        return out.toByteArray();
    }

    static SaveVideoActivity saveVideo(File clip) {
        // isCrop true, as a camera take with "custom" 2 arrives.
        SaveVideoActivity save = Robolectric.buildActivity(SaveVideoActivity.class,
                new Intent().putExtra("FilePath", clip.getPath()).putExtra("isCrop", true)).setup().get();
        showSurface(save, R.id.save_video_gl_surface);
        return save;
    }

    /** What the GL thread does once the view's surface is there. */
    static VideoRenderer showSurface(Activity activity, int glView) {
        // Reads the GL view's renderer field so its callbacks can be called from the test thread.
        VideoRenderer renderer = ReflectionHelpers.getField(activity.findViewById(glView), "mRenderer");
        renderer.onSurfaceCreated(null, null);
        // The surface is given a size of 320x240.
        renderer.onSurfaceChanged(null, 320, 240);
        return renderer;
    }

    /** A finger dragging from one place on the view to another. */
    static void drag(View view, float from, float to) {
        long t = android.os.SystemClock.uptimeMillis();
        // Half the view's height keeps the touch inside the strip.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Down, a move to halfway, a move to the end, then up, 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
    }
}
