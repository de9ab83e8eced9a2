/*
 * Tests the photo flow on top of NATIVE graphics: saving and sharing a shot with its watermark,
 * the pro gate for non-VIP users, album picks from the camera and face screens, and an imported
 * photo taking an effect before done saves the rendered frame. Each test starts from plainShot,
 * which grants permissions, roots external storage above Constant.PHOTO_FILE_PATH, turns the pro
 * flag off and sets the static screen size. Shots are blue JPEGs written to the external cache.
 * Red channel values then tell the kept photo from the watermark. saved finds the output by its
 * "_" plus original-name suffix.
 */
package com.bridavia.arcamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bridavia.arcamera.activity.CameraActivity;
import com.bridavia.arcamera.activity.SavePhotoActivity;
import com.bridavia.arcamera.activity.ShowPhotoActivity;
import com.bridavia.arcamera.activity.ShowTXActivity;
import com.bridavia.arcamera.activity.SubscriptionActivity;
import com.bridavia.arcamera.activity.TXFaceActivity;
import com.bridavia.arcamera.base.BaseActivity;
import com.bridavia.arcamera.base.BaseNamaActivity;
import com.bridavia.arcamera.renderer.PhotoRenderer;
import com.bridavia.arcamera.utils.ACache;
import com.faceunity.FURenderer;
import com.faceunity.utils.Constant;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * The application under test, set anew before each test.
     */
    private Application app;

    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    /**
     * A plain shot of a user who has allowed storage and seen the main screen (which reads the
     * screen size). The pictures folder stays where it was first made, as on a phone.
     */
    @Before
    public void plainShot() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage root is set two levels above PHOTO_FILE_PATH, so that fixed path lies inside
        // the external storage Robolectric provides.
        ShadowEnvironment.setExternalStorageDirectory(new File(Constant.PHOTO_FILE_PATH).getParentFile().getParentFile().toPath());
        // The static pro flag is reset so every test starts with a plain shot. The pro test sets
        // it to true itself.
        ReflectionHelpers.setStaticField(BaseNamaActivity.class, "isNeedProSave", false);
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // These statics are otherwise filled by the main screen, and the save screen sizes its
        // surface from them.
        BaseActivity.ScreenWidth = metrics.widthPixels;
        BaseActivity.ScreenHeight = metrics.heightPixels;
    }

    /** A blue 600 x 800 photo in the cache, where the camera leaves its shots. */
    private File photo(String name) throws Exception {
        return photo(name, 600, 800);
    }

    private File photo(String name, int width, int height) throws Exception {
        // The file goes in the external cache, which is not PHOTO_FILE_PATH, so saved and shared
        // copies can be told apart from the source.
        File file = new File(FileUtils.getExternalCacheDir(app), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A blue image has a red channel near 0, so any pixel with high red after saving must come
        // from the watermark.
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static ActivityController<SavePhotoActivity> savePhoto(File photo) {
        // isCrop false makes the surface follow the photo's own shape.
        return Robolectric.buildActivity(SavePhotoActivity.class, new Intent()
                .putExtra("FilePath", photo.getPath()).putExtra("isCrop", false)).setup();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The two-second idle runs the work the click posted. It also leaves more than a second
        // before the next click.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The album answers the pick with the file; gives what the screen started. */
    private static Intent picked(Activity activity, Intent pick, File file) {
        // The result is delivered for the pick's request code. The return value is null when the
        // screen started nothing.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static File saved(File photo) {
        // A save names its output with a prefix, an underscore and the original name. The helper
        // returns null unless exactly one file matches, and it throws if the folder is missing.
        File[] files = new File(Constant.PHOTO_FILE_PATH).listFiles((dir, name) -> name.endsWith("_" + photo.getName()));
        return files.length == 1 ? files[0] : null;
    }

    @Test
    public void saveWritesWatermarkedPhotoAsksMediaScannerAndLeaves() throws Exception {
        File photo = photo("ARSnap_save.jpg");
        SavePhotoActivity save = savePhoto(photo).get();
        // Not cropped: the surface takes the photo's shape, as wide as the screen and centred.
        ConstraintLayout.LayoutParams surface = (ConstraintLayout.LayoutParams)
                save.findViewById(R.id.save_photo_gl_surface).getLayoutParams();
        assertEquals(BaseActivity.ScreenWidth, surface.width);
        // Example: on a screen 320 pixels wide, the height is 320 × 800 / 600 = 426 in integer
        // division, and the top margin is half the remaining screen height.
        assertEquals(BaseActivity.ScreenWidth * 800 / 600, surface.height);
        assertEquals((BaseActivity.ScreenHeight - surface.height) / 2, surface.topMargin);

        click(save, R.id.save_onsave_img);
        // Polls until the save finishes the activity.
        TestSupport.await(save::isFinishing, 5000);
        File out = saved(photo);
        Bitmap bitmap = BitmapFactory.decodeFile(out.getPath());
        assertEquals(600, bitmap.getWidth());
        assertEquals(800, bitmap.getHeight());
        // Pixel (10, 10) keeps the blue of the photo. Pixel (510, 760), near the bottom right of
        // the 600 × 800 image, falls in the watermark.
        assertTrue("photo kept", Color.red(bitmap.getPixel(10, 10)) < 40);
        assertTrue("watermark bottom right", Color.red(bitmap.getPixel(510, 760)) > 120);
        // The first broadcast must ask the media scanner to index the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(out), scan.getData());
        assertEquals(app.getString(R.string.save_photo_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWritesWatermarkedCopyOnceAndSaveCopiesIt() throws Exception {
        File photo = photo("ARSnap_share.jpg");
        SavePhotoActivity save = savePhoto(photo).get();
        click(save, R.id.save_onshare_img);
        // peekNextStartedActivity waits without consuming the intent, so the next line can still
        // take it.
        TestSupport.await(() -> shadowOf(save).peekNextStartedActivity() != null, 5000);
        Intent chooser = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is served through the app's file provider, with read permission granted to
        // the receiving app.
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Sharing writes its copy to PHOTO_FILE_PATH under the original name, without the save
        // prefix.
        File shared = new File(Constant.PHOTO_FILE_PATH, photo.getName());
        assertTrue(Color.red(BitmapFactory.decodeFile(shared.getPath()).getPixel(510, 760)) > 120);

        // The modification time is set to 1000 ms so a rewrite by the second share would show.
        assertTrue(shared.setLastModified(1000));
        click(save, R.id.save_onshare_img);
        TestSupport.await(() -> shadowOf(save).peekNextStartedActivity() != null, 5000);
        assertEquals("written once", 1000, shared.lastModified());

        click(save, R.id.save_onsave_img);
        TestSupport.await(save::isFinishing, 5000);
        // Saving after a share copies the shared file byte for byte rather than rendering again.
        assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(saved(photo).toPath()));
    }

    @Test
    public void proShotOfNonVipOpensSubscriptionAndVipHasNoWatermarkButton() throws Exception {
        ReflectionHelpers.setStaticField(BaseNamaActivity.class, "isNeedProSave", true);
        File photo = photo("ARSnap_pro.jpg");
        ActivityController<SavePhotoActivity> controller = savePhoto(photo);
        SavePhotoActivity save = controller.get();
        View removeWatermark = save.findViewById(R.id.save_photo_remove_watermark);
        // For a non-VIP user, each of the three buttons opens the subscription screen and writes
        // nothing.
        for (int id : new int[]{R.id.save_onsave_img, R.id.save_onshare_img, R.id.save_photo_remove_watermark}) {
            click(save, id);
            assertEquals(SubscriptionActivity.class.getName(),
                    shadowOf(save).getNextStartedActivity().getComponent().getClassName());
        }
        assertNull("nothing saved", saved(photo));
        assertFalse(new File(Constant.PHOTO_FILE_PATH, photo.getName()).exists());

        ACache.staticPut("isVip", true);
        // The VIP flag is read again on resume, which hides the remove-watermark button and lets
        // the save go through.
        controller.pause().resume();
        assertEquals(View.GONE, removeWatermark.getVisibility());
        click(save, R.id.save_onsave_img);
        TestSupport.await(save::isFinishing, 5000);
        assertTrue(saved(photo).exists());
    }

    @Test
    public void albumPickOpensPhotoOrSaysWhyNot() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The album control opens a pick whose type also matches video.
        camera.findViewById(R.id.control_photo_constraint).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the album offers videos as well as photos
        assertTrue(ClipDescription.compareMimeTypes("video/mp4", pick.getType()));

        File photo = photo("IMG_0001.JPG");
        Intent show = picked(camera, pick, photo);
        assertEquals(ShowPhotoActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(photo.getPath(), show.getStringExtra("FilePath"));

        File text = new File(app.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not a picture".getBytes());
        // A file that is not an image and a missing file each start nothing and show a different
        // toast. A cancelled pick also starts nothing.
        assertNull(picked(camera, pick, text));
        assertEquals(app.getString(R.string.not_supported_file), ShadowToast.getTextOfLatestToast());
        assertNull(picked(camera, pick, new File(app.getCacheDir(), "gone.jpg")));
        assertEquals(app.getString(R.string.video_file_does_not_exist), ShadowToast.getTextOfLatestToast());
        shadowOf(camera).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(camera).getNextStartedActivity());
        // a preview opened for SHOW that answers IMAGE_RESULT_CODE closes the camera too
        camera.startActivityForResult(show, BaseActivity.IMAGE_REQUEST_CODE_SHOW);
        shadowOf(camera).receiveResult(show, BaseActivity.IMAGE_RESULT_CODE, null);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void faceScreenAlbumPickChecksThePictureSize() throws Exception {
        TXFaceActivity tx = Robolectric.buildActivity(TXFaceActivity.class).setup().get();
        tx.findViewById(R.id.txface_photo_iv).performClick();
        Intent pick = shadowOf(tx).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 2000 × 2000 picture is refused with a toast, and a 1080 × 1920 one opens the face
        // preview with its path.
        assertNull(picked(tx, pick, photo("big.jpg", 2000, 2000)));
        assertEquals("所选图片太大！", ShadowToast.getTextOfLatestToast());
        File small = photo("small.jpg", 1080, 1920);
        Intent show = picked(tx, pick, small);
        assertEquals(ShowTXActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(small.getPath(), show.getStringExtra("FilePath"));
    }

    @Test
    public void importedPhotoTakesEffectsAndDoneSavesTheRenderedFrame() throws Exception {
        File photo = photo("IMG_0002.jpg");
        ShowPhotoActivity show = Robolectric.buildActivity(ShowPhotoActivity.class,
                new Intent().putExtra("FilePath", photo.getPath())).setup().get();
        // Idling lets the screen open the sticker panel before it is checked.
        shadowOf(getMainLooper()).idle();
        RecyclerView avatars = show.findViewById(R.id.recycler_avatar);
        assertTrue("the sticker panel is open", avatars.isShown());
        // The sticker at position 1 selects the round-face avatar bundle on the renderer.
        avatars.findViewHolderForAdapterPosition(1).itemView.performClick();
        FURenderer fu = ReflectionHelpers.getField(show, "mFURenderer");
        assertEquals("avatar_round_face", fu.getEffect().getBundleName());

        PhotoRenderer renderer = ReflectionHelpers.getField(show, "mPhotoRenderer");
        // The GL callbacks are driven by hand on a 320 × 470 surface. The first frame starts
        // nothing. After done, the next frame writes the picture and starts the save screen.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 470);
        renderer.onDrawFrame(null);
        assertNull(shadowOf(show).getNextStartedActivity());
        click(show, R.id.done);
        renderer.onDrawFrame(null);
        Intent save = shadowOf(show).getNextStartedActivity();
        assertEquals(SavePhotoActivity.class.getName(), save.getComponent().getClassName());
        assertFalse(save.getBooleanExtra("isCrop", true));
        Bitmap frame = BitmapFactory.decodeFile(save.getStringExtra("FilePath"));
        // The saved frame has the photo's 600 × 800 size, not the surface's.
        assertEquals(600, frame.getWidth());
        assertEquals(800, frame.getHeight());
    }
}
